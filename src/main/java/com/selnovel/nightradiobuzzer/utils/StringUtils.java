/*
 * Converts app data to and from text for storage and display. It turns a seven-day on/off array
 * into "index:flag" pairs joined by N.Constants.ITEM_SEPARATOR and back, and turns selected days
 * into localized short names. It also maps wind angles to compass labels and builds
 * comma-separated search text from Android Address fields. Day arrays are indexed with 0 as
 * Sunday, matching both resource arrays below.
 */
package com.selnovel.nightradiobuzzer.utils;

import android.content.Context;
import android.location.Address;

import com.selnovel.nightradiobuzzer.N;
import com.selnovel.nightradiobuzzer.free.R;

import java.security.InvalidParameterException;
import java.util.HashMap;

public final class StringUtils {

    private static final String SEPARATOR = ", ";

    /**
     * Full localized day names indexed 0 (Sunday) to 6 (Saturday), the same order the day arrays
     * use.
     */
    public static final int[] DAYS_REFERENCE_ARRAY = {
            R.string.lblSunday,
            R.string.lblMonday,
            R.string.lblTuesday,
            R.string.lblWednesday,
            R.string.lblThursday,
            R.string.lblFriday,
            R.string.lblSaturday};

    public static final int[] DAYS_MID_REFERENCE_ARRAY = {
            R.string.lblSundayMid,
            R.string.lblMondayMid,
            R.string.lblTuesdayMid,
            R.string.lblWednesdayMid,
            R.string.lblThursdayMid,
            R.string.lblFridayMid,
            R.string.lblSaturdayMid};

    /**
     * Exactly seven entries are required or InvalidParameterException is thrown; only a value of 1
     * is written as on, and any other value is written as off.
     */
    public static String convertDaysToPrefString(short[] days) {
        if (days == null || days.length != 7) {
            throw new InvalidParameterException(N.Errors.INVALID_INPUT_ARGUMENT);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < days.length; i++) {
            sb.append(String.format("%s%s%s%s", i, ":", (days[i] == 1) ? N.Constants.TRUE : N.Constants.FALSE, N.Constants.ITEM_SEPARATOR));
        }
        // Every pair gets a trailing separator, so the last one is cut off here.
        String st = N.Constants.ITEM_SEPARATOR;
        return sb.substring(0, sb.length() - st.length());
    }

    /**
     * Null or empty input yields all seven days off instead of an error. Each item is split on ':'
     * into an index and a flag read with Boolean.parseBoolean, so the flag is true only when it is
     * "true" in any case.
     */
    public static short[] convertPrefStringToDays(String data) {
        short[] result = null;
        if (data == null || data.length() == 0) {
            return new short[]{0, 0, 0, 0, 0, 0, 0};
        } else {
            String[] items = data.split(N.Constants.ITEM_SEPARATOR);
            HashMap<Integer, Boolean> subValues = new HashMap<Integer, Boolean>();
            try {
                for (int i = 0; i < items.length; i++) {
                    String[] datas = items[i].split(":");
                    subValues.put(Integer.parseInt(datas[0]), Boolean.parseBoolean(datas[1]));
                }
            } catch (Exception ex) {
                // Covers items with no ':' or an index that is not a number, and keeps the cause's
                // message.
                throw new InvalidParameterException(String.format("%s (%s)", N.Errors.INVALID_INPUT_ARGUMENT, ex.getMessage()));
            }
            // Repeated indices collapse into one map key, so input with duplicates fails this
            // check.
            if (subValues.size() != 7) {
                throw new InvalidParameterException(N.Errors.INVALID_INPUT_ARGUMENT);
            } else {
                result = new short[7];
                for (int i = 0; i < 7; i++) {
                    result[i] = (short) (subValues.get(i) ? 1 : 0);
                }
            }
        }
        return result;
    }

    /**
     * Joins the short names of days marked 1, e.g. {0,1,0,1,0,0,0} gives the Monday and Wednesday
     * names separated by ", ". The trailing ", " is removed, and no marked day gives "".
     */
    public static String getDayString(short[] days, Context c) {
        if (days == null || days.length == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < days.length; i++) {
            if (days[i] == 1) {
                sb.append(String.format("%s, ", c.getString(DAYS_MID_REFERENCE_ARRAY[i])));
            }
        }
        return (sb.length() > 2) ? sb.substring(0, sb.length() - 2) : "";
    }

    public static String getAlarmVolumeValue(int value, Context c) {
        String[] result = c.getResources().getStringArray(R.array.VolumeTypeLabels);
        // value indexes the resource array directly, so it must lie within that array's bounds.
        return result[value];
    }

    public static String getStreamPlayerValue(int value, Context c) {
        String[] result = c.getResources().getStringArray(R.array.StreamPlayersLabels);
        return result[value];
    }

    /**
     * Angles above 180 are mirrored to 360 - angle and flagged as reversed, so the west-side label
     * is picked. For example, 300 becomes 60 and falls in the under-70 band, giving WNW. Both 0
     * and 360 give N.
     */
    public static String convertAngleToCardinalWay(int angle, Context c) {
        String result = "";
        boolean reverse = false;
        if (angle < 0 || angle > 360) {
            throw new IllegalArgumentException(N.Errors.WRONG_ANGLE);
        }
        if (angle > 180) {
            reverse = true;
            angle = 360 - angle;
        }

        if (angle <= 20) {
            result = c.getString(R.string.cdN);
        } else if (angle < 30) {
            result = (reverse) ? c.getString(R.string.cdNNW) : c.getString(R.string.cdNNE);
        } else if (angle < 60) {
            result = (reverse) ? c.getString(R.string.cdNW) : c.getString(R.string.cdNE);
        } else if (angle < 70) {
            result = (reverse) ? c.getString(R.string.cdWNW) : c.getString(R.string.cdENE);
        } else if (angle <= 110) {
            result = (reverse) ? c.getString(R.string.cdW) : c.getString(R.string.cdE);
        } else if (angle < 120) {
            result = (reverse) ? c.getString(R.string.cdWSW) : c.getString(R.string.cdESE);
        } else if (angle < 150) {
            result = (reverse) ? c.getString(R.string.cdSW) : c.getString(R.string.cdSE);
        } else if (angle < 160) {
            result = (reverse) ? c.getString(R.string.cdSSW) : c.getString(R.string.cdSSE);
        } else if (angle <= 180) {
            result = c.getString(R.string.cdS);
        }
        return result;
    }

    /**
     * Joins locality, admin area and country in that order, skipping null parts and putting ", "
     * only between parts that are present; if all three are null the result is "".
     */
    public static String getSearchString(Address adr) {
        StringBuilder toSearch = new StringBuilder();

        if (adr.getLocality() != null) {
            toSearch.append(adr.getLocality());
        }

        if (adr.getAdminArea() != null) {
            if (toSearch.length() > 0)
                toSearch.append(SEPARATOR);
            toSearch.append(adr.getAdminArea());
        }

        if (adr.getCountryName() != null) {
            if (toSearch.length() > 0)
                toSearch.append(SEPARATOR);
            toSearch.append(adr.getCountryName());
        }

        return toSearch.toString();
    }

    public static String getSearchStringByAddressLines(Address adr) {

        StringBuilder toSearch = new StringBuilder();
        // getMaxAddressLineIndex() is -1 when there are no lines, so n is 0 and the result is "".
        int n = adr.getMaxAddressLineIndex() + 1;
        for (int i = 0; i < n; i++) {
            toSearch.append(adr.getAddressLine(i) + SEPARATOR);
        }
        // Removes the separator added after the last line.
        if (toSearch.length() > 0)
            toSearch.setLength(toSearch.length() - SEPARATOR.length());

        return toSearch.toString();
    }

    public static boolean isNullOrEmpty(String value) {
        // A string of only whitespace counts as empty.
        return value == null || "".equals(value.trim());
    }

    public static boolean checkIfArrayContainsString(String data, String toCheck) {
        // The separator is passed to split as a regular expression, and each item must equal
        // toCheck exactly, with case sensitivity.
        String[] array = data.split(N.Constants.ITEM_SEPARATOR);
        for (String s : array) {
            if (s.equals(toCheck)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a three-letter English day abbreviation, in any case, to the localized full name. resId
     * stays 0 when nothing matches, and the input is then returned in lowercase.
     */
    public static String getFulldayName(Context c, String enMid) {
        enMid = enMid.toLowerCase();
        int resId = 0;
        if ("mon".equals(enMid)) {
            resId = DAYS_REFERENCE_ARRAY[1];
        } else if ("tue".equals(enMid)) {
            resId = DAYS_REFERENCE_ARRAY[2];
        } else if ("wed".equals(enMid)) {
            resId = DAYS_REFERENCE_ARRAY[3];
        } else if ("thu".equals(enMid)) {
            resId = DAYS_REFERENCE_ARRAY[4];
        } else if ("fri".equals(enMid)) {
            resId = DAYS_REFERENCE_ARRAY[5];
        } else if ("sat".equals(enMid)) {
            resId = DAYS_REFERENCE_ARRAY[6];
        } else if ("sun".equals(enMid)) {
            resId = DAYS_REFERENCE_ARRAY[0];
        }

        return (resId != 0) ? c.getString(resId) : enMid;
    }
}
