/*
 * Converts between the formats the alarm and weather screens use. It turns a seven-slot day mask
 * into its integer bit form and back, seconds-of-day into "h:mm" or 12-hour strings and back, and
 * weather condition codes plus sunrise and sunset times into drawable ids. All methods are static
 * and keep no state. isDay parses the weather's sunrise and sunset with convertTime12ToNumber and
 * the clock time with convertTimeToNumber, then compares seconds-of-day; getPictureId and
 * getPictureIdOpenWeather pass that result to the private day or night code tables. The parsers
 * throw on malformed or out-of-range input, which isDay swallows.
 */
package com.selnovel.nightradiobuzzer.utils;

import com.selnovel.nightradiobuzzer.N;
import com.selnovel.nightradiobuzzer.datamodel.Weather;
import com.selnovel.nightradiobuzzer.free.R;

import java.util.Calendar;
import java.util.Date;

public class MainUtils {

    /**
     * Builds a seven-element 0/1 array in which index i holds bit i of number, so the lowest bit
     * lands at index 0. Example: 5 is "101", padded to "0000101"; c[6] fills result[0] and c[4]
     * fills result[2], giving [1,0,1,0,0,0,0]. Values from 0 to 127 fit in the seven digits.
     */
    public static short[] convertNumberToDays(int number) {

        StringBuilder data = new StringBuilder(Integer.toBinaryString(number));

        int len = 7;

        // Left-pads with '0' so the string has at least seven digits before it is read from the
        // left.
        for (int i = data.length(); i < len; i++) {
            data.insert(0, 0);
        }

        char[] c = data.toString().toCharArray();

        short[] result = new short[len];
        for (int i = 0; i < len; i++) {
            // Reverses the order, so the rightmost character, the lowest bit, goes to result[0].
            result[len - i - 1] = (short) (c[i] - '0');
        }

        return result;
    }

    /**
     * Inverse of convertNumberToDays: each slot holding exactly 1 adds 2^i, and any other value
     * counts as 0. A null array gives 0. Only the first seven slots are read, or fewer if the
     * array is shorter. Example: [1,0,1] gives 1 + 4 = 5.
     */
    public static int convertDaysToNumber(short[] days) {
        int result = 0;
        int len = 7;
        if (days != null) {
            if (days.length < len) {
                len = days.length;
            }
            for (int i = 0; i < len; i++) {
                // The compound += narrows the double from Math.pow back to int, which is exact for
                // these small powers.
                if (days[i] == 1)
                    result += Math.pow(2, i);
            }
        }
        return result;
    }

    /**
     * Formats seconds-of-day as unpadded hours and two-digit minutes, dropping any leftover
     * seconds; values outside 0 to 86399 throw IllegalArgumentException. Example: 3725 loses one
     * hour (125 left) and then two minutes (5 left), giving "1:02".
     */
    public static String convertNumberToTime(int time) {
        if (time >= (60 * 60 * 24) || time < 0)
            throw new IllegalArgumentException(String.valueOf(time));

        int hours = 0;
        int minutes = 0;

        while (time >= (60 * 60)) {
            hours++;
            time -= (60 * 60);
        }

        while (time >= 60) {
            minutes++;
            time -= 60;
        }

        String s = minutes < 10 ? "0" + minutes : String.valueOf(minutes);

        return String.format("%s:%s", hours, s);
    }

    /**
     * Uses 24-hour style when timeFormat equals TIME_FORMAT_24H, and 12-hour style with the
     * N.Constants AM or PM marker for any other value. The seconds are added to a midnight
     * Calendar, so values past one day wrap around the clock instead of throwing.
     */
    public static String convertNumberToFormattedTime(int time, int timeFormat) {
        Calendar c = Calendar.getInstance();
        //Set to date 1.1.100 0:0:0
        c.set(100, 0, 1, 0, 0, 0);
        //add time
        c.add(Calendar.SECOND, time);
        String result;
        if (timeFormat == MobileSettingsProvider.TIME_FORMAT_24H) {
            result = String.format("%s:%s", c.get(Calendar.HOUR_OF_DAY), getTwoDecimalNumber(c.get(Calendar.MINUTE)));
        } else {
            // Calendar.HOUR runs from 0 to 11, so noon and midnight come back as 0 and are shown
            // as 12. Example: 45000 seconds is hour 0 with PM, shown as "12:30" followed by the PM
            // constant.
            int hours = c.get(Calendar.HOUR);
            boolean pm = c.get(Calendar.AM_PM) == Calendar.PM;
            if (hours == 0) {
                hours = 12;
            }
            result = String.format("%s:%s %s", hours, getTwoDecimalNumber(c.get(Calendar.MINUTE)), (pm ? N.Constants.PM : N.Constants.AM));
        }
        return result;
    }

    /**
     * Converts seconds of a day to time. Time in array is [hour,minutes,seconds]
     */
    public static void convertNumberToTime(int time, int[] outValues) {

        // Uses the same range check and hour/minute peeling as the string version. outValues needs
        // at least two slots, and seconds are written only when a third slot exists. Example: 3725
        // gives [1,2,5].
        if (time >= (60 * 60 * 24) || time < 0)
            throw new IllegalArgumentException(String.valueOf(time));

        int hours = 0;
        int minutes = 0;
        int seconds;

        while (time >= (60 * 60)) {
            hours++;
            time -= (60 * 60);
        }

        while (time >= 60) {
            minutes++;
            time -= 60;
        }

        seconds = time;

        outValues[0] = hours;
        outValues[1] = minutes;
        if (outValues.length > 2) {
            outValues[2] = seconds;
        }
    }

    /**
     * Expect format h:mm, ex. 12:30
     */
    public static int convertTimeToNumber(String time) {
        // Only the first two colon-separated parts are read. A missing colon throws
        // ArrayIndexOutOfBoundsException and non-digits throw NumberFormatException. The result is
        // always whole minutes; example: "12:30" gives 43200 + 1800 = 45000.
        String[] times = time.split(":");
        int hours = Integer.parseInt(times[0]);
        int minutes = Integer.parseInt(times[1]);

        if (hours > 23 || hours < 0 || minutes < 0 || minutes > 59)
            throw new IllegalArgumentException(time);

        return hours * 60 * 60 + minutes * 60;
    }

    /**
     * Expects "h:mm" and a marker separated by a single space. Only "pm", in any case, adds 12
     * hours; any other marker counts as AM, where 12 is the midnight hour. Example: "7:15 pm"
     * gives 69300.
     */
    public static int convertTime12ToNumber(String time) {
        // A string without a space makes parts[1] throw ArrayIndexOutOfBoundsException, and
        // anything after a second space is ignored.
        String[] parts = time.split(" ");

        String[] times = parts[0].split(":");
        int hours = Integer.parseInt(times[0]);
        int minutes = Integer.parseInt(times[1]);

        boolean isPm = parts[1].trim().equalsIgnoreCase("pm");


        // "12 pm" keeps hour 12 and "12 am" drops to 0, so the range check below runs on the
        // 24-hour value; an hour of 13 with pm stays 13.
        if (isPm && hours < 12) {
            hours += 12;
        }
        if (!isPm && hours == 12) {
            hours = 0;
        }

        if (hours > 23 || hours < 0 || minutes < 0 || minutes > 59)
            throw new IllegalArgumentException(time);

        return hours * 60 * 60 + minutes * 60;
    }

    /**
     * Pads a single-character string with a leading zero and passes longer strings through, so 7
     * gives "07" and 12 stays "12".
     */
    private static String getTwoDecimalNumber(String digit) {
        if (digit.length() == 1) {
            return "0" + digit;
        }
        return digit;
    }

    public static String getTwoDecimalNumber(int digit) {
        return getTwoDecimalNumber(String.valueOf(digit));
    }

    /**
     * Reads the clock through isDay and uses the getPictureIdDayOpenWeather or
     * getPictureIdNightOpenWeather table, the same path as getPictureIdOpenWeather.
     */
    public static int getPictureId(Weather w) {
        return isDay(w) ? getPictureIdDayOpenWeather(w.conCode) : getPictureIdNightOpenWeather(w.conCode);
    }

    /**
     * Lets the caller choose day or night instead of reading the clock.
     */
    public static int getPictureId(boolean day, int conCode) {
        return day ? getPictureIdDayOpenWeather(conCode) : getPictureIdNightOpenWeather(conCode);
    }

    /**
     * Maps codes to day drawables through a code table separate from the OpenWeather ones; a code
     * with no case returns 0, which Android never assigns to a resource.
     */
    public static int getPictureIdDay(int conCode) {
        int result = 0;

        switch (conCode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 17:
            case 35:
                result = R.drawable.weather_0d;
                break;
            case 5:
                result = R.drawable.weather_5d;
                break;
            case 6:
            case 7:
            case 18:
                result = R.drawable.weather_6d;
                break;
            case 8:
            case 9:
            case 11:
                result = R.drawable.weather_8d;
                break;
            case 10:
            case 12:
            case 40:
                result = R.drawable.weather_10d;
                break;
            case 13:
                result = R.drawable.weather_13d;
                break;
            case 14:
            case 16:
            case 41:
            case 42:
            case 43:
            case 46:
                result = R.drawable.weather_14d;
                break;
            case 15:
            case 25:
                result = R.drawable.weather_15d;
                break;
            case 19:
            case 21:
            case 22:
                result = R.drawable.weather_19d;
                break;
            case 20:
                result = R.drawable.weather_20d;
                break;
            case 23:
            case 24:
                result = R.drawable.weather_23d;
                break;
            case 26:
                result = R.drawable.weather_26d;
                break;
            case 27:
            case 28:
            case 29:
            case 30:
                result = R.drawable.weather_27d;
                break;

            case 31:
            case 32:
            case 36:
                result = R.drawable.weather_31d;
                break;
            case 33:
            case 34:
                result = R.drawable.weather_33d;
                break;

            case 37:
            case 38:
                result = R.drawable.weather_37d;
                break;

            case 39:
            case 45:
                result = R.drawable.weather_39d;
                break;

            case 44:
            case 3200:
                result = R.drawable.weather_44d;
                break;
            case 47:
                result = R.drawable.weather_47d;
                break;
            case 48:
                result = R.drawable.weather_48d;
                break;
        }

        return result;
    }

    /**
     * Night counterpart of getPictureIdDay with the same fallback of 0. Its table differs in
     * places: for example, 40 has its own night image and 47 shares the image of 37.
     */
    public static int getPictureIdNight(int conCode) {
        int result = 0;

        switch (conCode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 17:
            case 35:
                result = R.drawable.weather_0n;
                break;
            case 5:
                result = R.drawable.weather_5n;
                break;
            case 6:
            case 7:
            case 18:
                result = R.drawable.weather_6n;
                break;
            case 8:
            case 9:
            case 11:
                result = R.drawable.weather_8n;
                break;
            case 10:
            case 12:
                result = R.drawable.weather_10n;
                break;
            case 13:
                result = R.drawable.weather_13n;
                break;
            case 14:
            case 16:
            case 41:
            case 42:
            case 43:
            case 46:
                result = R.drawable.weather_14n;
                break;
            case 15:
            case 25:
                result = R.drawable.weather_15n;
                break;
            case 19:
            case 21:
            case 22:
                result = R.drawable.weather_19n;
                break;
            case 20:
                result = R.drawable.weather_20n;
                break;
            case 23:
            case 24:
                result = R.drawable.weather_23n;
                break;
            case 26:
                result = R.drawable.weather_26n;
                break;
            case 27:
            case 28:
            case 29:
            case 30:
                result = R.drawable.weather_27n;
                break;

            case 31:
            case 32:
            case 36:
                result = R.drawable.weather_31n;
                break;
            case 33:
            case 34:
                result = R.drawable.weather_33n;
                break;

            case 37:
            case 47:
                result = R.drawable.weather_37n;
                break;
            case 39:
            case 45:
                result = R.drawable.weather_39n;
                break;
            case 40:
                result = R.drawable.weather_40n;
                break;

            case 44:
            case 3200:
                result = R.drawable.weather_44n;
                break;
            case 48:
                result = R.drawable.weather_48n;
                break;
        }

        return result;
    }

    public static int getPictureIdOpenWeather(Weather w) {
        return isDay(w) ? getPictureIdDayOpenWeather(w.conCode) : getPictureIdNightOpenWeather(w.conCode);
    }

    /**
     * A code with no case falls back to weather_44d, so unlike getPictureIdDay this never returns
     * 0.
     */
    private static int getPictureIdDayOpenWeather(int conCode) {
        int result;
        switch (conCode) {
            case 1:
                result = R.drawable.weather_31d;
                break;
            case 2:
                result = R.drawable.weather_27d;
                break;
            case 3:
            case 4:
                result = R.drawable.weather_26d;
                break;
            case 9:
                result = R.drawable.weather_40n;
                break;
            case 10:
                result = R.drawable.weather_39d;
                break;
            case 11:
                result = R.drawable.weather_0d;
                break;
            case 13:
                result = R.drawable.weather_13d;
                break;
            case 50:
                result = R.drawable.weather_19d;
                break;
            default:
                result = R.drawable.weather_44d;
                break;
        }
        return result;
    }

    /**
     * Night counterpart; unlisted codes fall back to the same weather_44d drawable.
     */
    private static int getPictureIdNightOpenWeather(int conCode) {
        int result;
        switch (conCode) {
            case 1:
                result = R.drawable.weather_31n;
                break;
            case 2:
                result = R.drawable.weather_27n;
                break;
            case 3:
            case 4:
                result = R.drawable.weather_26n;
                break;
            case 9:
                result = R.drawable.weather_40n;
                break;

            case 10:
                result = R.drawable.weather_39n;
                break;
            case 11:
                result = R.drawable.weather_0n;
                break;
            case 13:
                result = R.drawable.weather_13n;
                break;
            case 50:
                result = R.drawable.weather_19n;
                break;
            default:
                result = R.drawable.weather_44d;
                break;
        }
        return result;
    }

    /**
     * Compares against the device's current time.
     */
    public static boolean isDay(Weather w) {
        return isDay(w, new Date(System.currentTimeMillis()));
    }

    /* check if the given time is between sunrise and sunset, defaults to day */
    public static boolean isDay(Weather w, Date date) {
        // The result stays true if any step throws, for example on a null or malformed sunrise or
        // sunset string. Both ends are exclusive: with sunrise "6:30 am" (23400) and sunset "8:00
        // pm" (72000), 23400 itself counts as night while 23460 counts as day. Only the hours and
        // minutes of date are used.
        boolean result = true;
        try {
            int start = convertTime12ToNumber(w.astrSunrise);
            int end = convertTime12ToNumber(w.astrSunset);

            // Building an "h:m" string lets convertTimeToNumber apply its range check; a
            // single-digit minute still parses.
            String sNow = String.format("%s:%s", date.getHours(), date.getMinutes());
            int now = convertTimeToNumber(sNow);

            // check if time is in specified range
            if (start < now && now < end)
                result = true;
            else result = false;
        } catch (Exception e) {
        }
        return result;
    }
}
