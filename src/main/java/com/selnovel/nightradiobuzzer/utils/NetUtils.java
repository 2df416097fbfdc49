/*
 * Downloads text over HTTP and turns it into two kinds of results: stream URLs read from PLS, ASX
 * and M3U playlists, and OpenWeatherMap locality searches and current weather with a multi-day
 * forecast. Every download goes through getWebFileContentBlocking, which shares one OkHttp client,
 * passes the URL through weatherLink and blocks the calling thread. getForecastBlocking stores the
 * last current-weather and forecast JSON in SimplePrefs, together with the request time and a
 * location key. It parses that stored data again instead of downloading while the key matches and
 * the refresh period from preferences has not passed. parseForecast folds the timestamped forecast
 * entries into at most five daily summaries, and ping reports whether a host answers most of
 * several reachability probes.
 */
package com.selnovel.nightradiobuzzer.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selnovel.nightradiobuzzer.datamodel.Locality;
import com.selnovel.nightradiobuzzer.datamodel.Weather;
import com.selnovel.nightradiobuzzer.free.R;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class NetUtils {

    /**
     * Playlists are split on exactly this string, so any other line-ending characters stay inside
     * the split pieces; PLS values are trimmed, M3U lines are not.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Matched case-sensitively at the start of a line, so "File1=..." counts and "file1=..." does
     * not.
     */
    private static final String PLS_LINE_PREFIX = "File";
    private static final String PLS_DATA_SEPARATOR = "=";
    private static final String ASX_VALUE_REGEXP = "(<ref\\s+href\\s*=\\s*\")([^\"]+)(\")";

    public static final String EXTENSION_PLS = "pls";
    public static final String EXTENSION_ASX = "asx";
    public static final String EXTENSION_M3U = "m3u";

    /**
     * Milliseconds, used for both the connect and read timeouts and for each probe in ping.
     */
    private static final int TIMEOUT = 2000;
    /**
     * Built on the first download and reused for every later request.
     */
    private static OkHttpClient sClient;


    /**
     * Placeholders in order: the location query, the units word (metric or imperial) and the API
     * key.
     */
    private static final String OPEN_WEATHER_LINK_NOW = "http://api.openweathermap.org/data/2.5/weather?%s&units=%s&APPID=%s";
    private static final String OPEN_WEATHER_LINK_FORECAST = "http://api.openweathermap.org/data/2.5/forecast?%s&units=%s&APPID=%s";

    /**
     * Placeholders in order: the search query and the API key; results come back sorted by
     * population, at most ten.
     */
    private static final String OPEN_WEATHER_SEARCH = "http://api.openweathermap.org/data/2.5/find?&%s&type=like&sort=population&cnt=10&APPID=%s";
    private static final String OPEN_WEATHER_SEARCH_LAT_LON = "http://api.openweathermap.org/data/2.5/find?&%s&type=like&sort=population&cnt=10&APPID=%s";

    /**
     * Seeded with the current time and used only to pick one key per request.
     */
    private static final Random RANDOM = new Random(System.currentTimeMillis());
    /**
     * Each weather or locality request picks one of these at random, which spreads calls across
     * the keys.
     */
    private static final String[] OPEN_WEATHER_KEYS = new String[]{
            "YOUR_OPENWEATHER_API_KEY_1",
            "YOUR_OPENWEATHER_API_KEY_2",
            "YOUR_OPENWEATHER_API_KEY_3",
            "YOUR_OPENWEATHER_API_KEY_4",
            "YOUR_OPENWEATHER_API_KEY_5",
    };

    /**
     * Only 'c' requests metric units from the service; any other char, not only 'f', requests
     * imperial.
     */
    public static final char UNIT_CELSIA = 'c';
    public static final char UNIT_FAHRENHEIT = 'f';

    private static final Gson GSON = new Gson();
    /**
     * Created by the first getForecastBlocking call from the application context; it holds the
     * weather cache between calls.
     */
    private static SimplePrefs sPrefs;

    private static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Sends a GET request and returns the entire response body as a string. The status code is not
     * checked, so an error response's body is returned like any other, and the JSON parsers decide
     * whether it can be used.
     */
    public static String getWebFileContentBlocking(String fileLocation) throws IOException {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .build();
        }
        // Every URL passes through weatherLink, including playlist URLs, though only those
        // containing the weather host change.
        Request request = new Request.Builder()
                .url(weatherLink(fileLocation))
                .build();

        Response response = sClient.newCall(request).execute();

        return response.body().string();
    }

    /**
     * The system property weather.url (for example http://127.0.0.1:8089) points the weather
     * service's links at another server, such as the stand-in in stubs/; unset, links stay as
     * they are.
     */
    private static String weatherLink(String link) {
        String base = System.getProperty("weather.url");
        return base == null ? link : link.replace("http://api.openweathermap.org", base);
    }

    public static List<String> getStreams(String listFile) throws IOException {
        try {
            String path = new URL(listFile).getPath();
            return getStreamsSimple(listFile, path);
        } catch (MalformedURLException mfex) {
            return getStreamsSimple(listFile, null);
        }
    }

    /**
     * toCompare only decides the playlist type; the download always uses listFile. The type is the
     * text after the last dot of the file name, lowercased, so "Radio.M3U" is read as m3u. Any
     * other type throws InvalidParameterException carrying listFile.
     */
    public static List<String> getStreamsSimple(final String listFile, String toCompare) throws IOException {
        if (toCompare == null) {
            toCompare = listFile;
        }
        File f = new File(toCompare);
        String[] fs = f.getName().split("\\.");
        String ext = fs[fs.length - 1].toLowerCase();
        List<String> result;
        if (ext.equals(EXTENSION_PLS)) {
            result = getStreamsFromPLS(listFile);
        } else if (ext.equals(EXTENSION_ASX)) {
            result = getStreamsFromASX(listFile);
        } else if (ext.equals(EXTENSION_M3U)) {
            result = getStreamsFromM3U(listFile);
        } else {
            throw new InvalidParameterException(listFile);
        }
        return result;
    }

    /**
     * Same path-then-whole-string fallback as getStreams, but it only reports whether the
     * extension is one of the three supported types.
     */
    public static boolean isSupportedStreamList(String file) {
        try {
            String urlFile = new URL(file).getPath();
            return isSupportedStreamListSimple(urlFile);
        } catch (MalformedURLException mfex) {
            return isSupportedStreamListSimple(file);
        }
    }

    /**
     * Compares the text after the last dot in the whole string, case-insensitively; a string with
     * no dot is compared whole.
     */
    public static boolean isSupportedStreamListSimple(String file) {
        String[] fs = file.split("\\.");
        String ext = fs[fs.length - 1].toLowerCase();
        return ext.equals(EXTENSION_PLS) || ext.equals(EXTENSION_ASX) || ext.equals(EXTENSION_M3U);
    }

    public static List<String> getStreamsFromPLS(String pls) throws IOException {
        List<String> result = new ArrayList<String>();
        String data = getWebFileContentBlocking(pls);
        String[] lines = data.split(LINE_SEPARATOR);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith(PLS_LINE_PREFIX)) {
                String[] subData = line.split(PLS_DATA_SEPARATOR);
                if (subData.length > 1) {
                    String v = line.substring(subData[0].length() + 1).trim();
                    if (v.length() > 0) {
                        result.add(v);
                    }

                }
            }
        }
        return result;
    }

    public static List<String> getStreamsFromASX(String pls) throws IOException {
        List<String> result = new ArrayList<String>();
        String data = getWebFileContentBlocking(pls);
        Pattern p = Pattern.compile(ASX_VALUE_REGEXP, Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(data);
        // Refs are returned in document order, and a value that is empty after trimming is
        // dropped.
        while (matcher.find()) {
            String value = matcher.group(2).trim();
            if (value.length() > 0) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Downloads M3U file and returns its non-comment lines
     *
     * @param m3uFile
     * @return stream lines
     */
    private static List<String> getStreamsFromM3U(String m3uFile) throws IOException {
        List<String> result = new ArrayList<String>();
        String data = getWebFileContentBlocking(m3uFile);
        String[] lines = data.split(LINE_SEPARATOR);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Blank lines in the middle of the file do not start with "#", so they are returned as
            // empty strings; trailing empty pieces are already dropped by split.
            if (!line.startsWith("#")) {
                result.add(line);
            }
        }
        return result;
    }

    public static List<Locality> getLocalityBlocking(double lat, double lon) throws IOException {
        // Coordinates are sent with three decimals, so 52.52 and 13.405 become
        // lat=52.520&lon=13.405.
        String url = String.format(OPEN_WEATHER_SEARCH_LAT_LON, String.format("lat=%.3f&lon=%.3f", lat, lon),
                OPEN_WEATHER_KEYS[RANDOM.nextInt(OPEN_WEATHER_KEYS.length)]);
        String data = getWebFileContentBlocking(url);
        return parseLocalities(data);
    }

    public static List<Locality> getLocalityBlocking(String expression) throws IOException {
        // The free-text query is URL-encoded, so "New York" is sent as q=New+York.
        String url = String.format(OPEN_WEATHER_SEARCH, "q=" + URLEncoder.encode(expression),
                OPEN_WEATHER_KEYS[RANDOM.nextInt(OPEN_WEATHER_KEYS.length)]);
        String data = getWebFileContentBlocking(url);
        return parseLocalities(data);
    }

    @NonNull
    private static List<Locality> parseLocalities(String data) {
        JsonParser jsonParser = new JsonParser();
        JsonElement je = jsonParser.parse(data);
        JsonObject result = je.getAsJsonObject();
        // A count of zero returns an empty list without reading "list". Otherwise exactly count
        // entries are read, so count must not exceed the array length. A missing field throws an
        // unchecked Gson or null-pointer exception, not IOException.
        int count = result.get("count").getAsInt();
        List<Locality> list = new ArrayList<Locality>();
        if (count > 0) {
            JsonArray items = result.get("list").getAsJsonArray();
            for (int i = 0; i < count; i++) {
                JsonObject obj = items.get(i).getAsJsonObject();
                Locality l = new Locality();
                l.city = obj.getAsJsonPrimitive("name").getAsString();
                l.country = obj.get("sys").getAsJsonObject().get("country").getAsString();
                l.id = obj.get("id").getAsInt();
                list.add(l);
            }
        }
        return list;
    }

    private static String getRegexpValue(final String source, final String pattern, final int group) {
        String result = null;
        Pattern p = Pattern.compile(pattern);
        Matcher matcher = p.matcher(source);
        if (matcher.find()) {
            result = matcher.group(group);
        }
        return result;
    }

    /**
     * 12-hour clock for sunrise and sunset, for example "06:05 AM"; the other two parse the date
     * part of dt_txt and turn it into a short English day name such as "Mon". All three use the
     * device's default time zone.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
    private static SimpleDateFormat FORECAST_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private static SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("EEE", Locale.ENGLISH);

    /**
     * Returns current weather with its Forecast list, taken from cache or the network. It returns
     * null when the current-weather body cannot be parsed, and throws IOException when a download
     * fails.
     */
    public static Weather getForecastBlocking(@NonNull Context context, @NonNull String location, char unit) throws IOException {

        int hours = PropertyProvider.getProvider(context).getInt(R.string.PREF_WEATHER_REFRESH_HOURS, 1);

        if (sPrefs == null) {
            synchronized (NetUtils.class) {
                if (sPrefs == null) {
                    sPrefs = new SimplePrefs(context.getApplicationContext());
                }
            }
        }

        long lastCall = sPrefs.getLastNetRequest();
        long now = System.currentTimeMillis();
        String urlLocation = String.format("id=" + URLEncoder.encode(location));
        // The key uses "STORE" in place of a real API key, so it stays the same whichever key is
        // picked. It contains the location and the unit word, so changing either one forces a
        // download.
        String storeLink = String.format(OPEN_WEATHER_LINK_NOW, urlLocation, ((UNIT_CELSIA == unit) ? "metric" : "imperial"), "STORE");

        boolean sameLocation = storeLink.equalsIgnoreCase(sPrefs.getLastLocation());
        // The period is computed in int milliseconds, which is exact up to 596 hours. With the
        // default of 1 hour, a call 30 minutes after the last request counts as too soon and tries
        // the cache.
        boolean waitedEnough = (lastCall + hours * 3600 * 1000 < now);

        if (sameLocation && !waitedEnough) {
            //try cached data first, download if it can't be used
            String dataWeather = sPrefs.getLastWeather();
            String dataForecast = sPrefs.getLastForecast();

            // The cache is used only when both stored bodies exist and the current weather parses.
            // A parse that returns null or throws falls through to a fresh download.
            if (dataWeather != null && dataForecast != null) {
                try {
                    Weather weather = parseWeather(dataWeather, unit);
                    if (weather != null) {
                        weather.Forecast = parseForecast(dataForecast);
                        log("NetUtils", "Reusing cache");
                        return weather;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        log("NetUtils", "Downloading from inet");

        String link = String.format(OPEN_WEATHER_LINK_NOW, urlLocation, ((UNIT_CELSIA == unit) ? "metric" : "imperial"),
                OPEN_WEATHER_KEYS[RANDOM.nextInt(OPEN_WEATHER_KEYS.length)]);
        // The forecast is requested only when current weather parsed. Otherwise dataForecast stays
        // null and is stored as null.
        String dataWeather = getWebFileContentBlocking(link);
        Weather weather = parseWeather(dataWeather, unit);
        String dataForecast = null;

        if (weather != null) {
            link = String.format(OPEN_WEATHER_LINK_FORECAST, urlLocation, ((UNIT_CELSIA == unit) ? "metric" : "imperial"),
                    OPEN_WEATHER_KEYS[RANDOM.nextInt(OPEN_WEATHER_KEYS.length)]);

            dataForecast = getWebFileContentBlocking(link);
            weather.Forecast = parseForecast(dataForecast);
        }

        // Reached only after both downloads returned, so a thrown IOException leaves the previous
        // cache untouched. A stored null forecast makes the next call within the period skip the
        // cache and download again.
        sPrefs.setLastNetRequest(now);
        sPrefs.setLastLocation(storeLink);
        sPrefs.setLastWeather(dataWeather);
        sPrefs.setLastForecast(dataForecast);

        return weather;
    }

    /**
     * Returns an empty list for empty input or for any error during parsing. The first pass reads
     * entries until cnt is reached or five distinct dates are seen. The second pass fills each
     * day's summary.
     */
    private static List<Weather.Forecast> parseForecast(String data) {
        if (TextUtils.isEmpty(data)) {
            return Collections.emptyList();
        }

        try {
            JSONObject obj = new JSONObject(data);
            JSONArray items = obj.getJSONArray("list");
            List<Weather.Forecast> subresult = new ArrayList<>();
            // The map is keyed by yyyy-MM-dd strings, which sort chronologically, so values()
            // comes out in date order.
            TreeMap<String, Weather.Forecast> dates = new TreeMap<>();

            // n is read from the top-level object before obj is reassigned to each entry. The size
            // check runs before each entry, so once the fifth date appears, that day has seen only
            // its first entry.
            for (int i = 0, n = obj.getInt("cnt"); i < n && dates.size() < 5; i++) {
                Weather.Forecast f = new Weather.Forecast();
                subresult.add(f);
                obj = items.getJSONObject(i);
                JSONObject wo = obj.getJSONArray("weather").getJSONObject(0); //first weather

                JSONObject main = obj.getJSONObject("main");

                String dateTime = obj.getString("dt_txt");
                // dt_txt has the form "yyyy-MM-dd HH:mm:ss". The part before the space becomes
                // DayDate, and the rest, for example "12:00:00", becomes DayTime.
                f.DayDate = dateTime.substring(0, dateTime.indexOf(" "));
                f.DayTime = dateTime.substring(dateTime.indexOf(" ") + 1);

                // Rounded to the nearest degree: 21.6 gives 22, -2.7 gives -3.
                f.iLow = (int) Math.round(main.getDouble("temp_min"));
                f.iHigh = (int) Math.round(main.getDouble("temp_max"));

                f.Text = wo.getString("main");

                String icon = wo.getString("icon");
                // The icon string minus its last character is parsed as the code, so "10d" gives
                // 10.
                f.Code = Integer.parseInt(icon.substring(0, icon.length() - 1));

                // The first entry seen for each date seeds that day's summary. Later entries of
                // the same date only feed the second pass through subresult.
                if (!dates.containsKey(f.DayDate)) {
                    dates.put(f.DayDate, new Weather.Forecast(f));
                }

            }

            for (String dateDay : dates.keySet()) {
                Weather.Forecast item = dates.get(dateDay);

                // Sentinels that stay in place if the day has no daylight entries, which the check
                // after the loop detects.
                item.iLow = Integer.MAX_VALUE;
                item.iHigh = Integer.MIN_VALUE;

                Date dt_txt = FORECAST_DATE_FORMAT.parse(item.DayDate);
                item.Day = DAY_FORMAT.format(dt_txt);

                Weather.Forecast first = null;
                boolean found = false;

                int min = Integer.MAX_VALUE;
                int max = Integer.MIN_VALUE;

                // subresult is in feed order. Scanning stops at the first entry of another date
                // after this day's entries, so it relies on entries being grouped by date.
                for (Weather.Forecast f : subresult) {
                    if (dateDay.equals(f.DayDate)) {
                        found = true;
                        if (first == null) {
                            first = f;
                        }
                        // low high only on daylight
                        int hourDay = Integer.parseInt(f.DayTime.substring(0, f.DayTime.indexOf(":")));
                        if (hourDay >= 9 && hourDay <= 18) {
                            item.iLow = Math.min(item.iLow, f.iLow);
                            item.iHigh = Math.max(item.iHigh, f.iHigh);
                        }
                        min = Math.min(min, f.iLow);
                        max = Math.max(max, f.iHigh);
                        // Text and Code come from the 12:00:00 entry when the day has one.
                        if ("12:00:00".equals(f.DayTime)) {
                            //prefer middle
                            item.Text = f.Text;
                            item.Code = f.Code;
                        }
                    } else if (found) {
                        //break for if in different day
                        break;
                    }
                }

                // A day with only night entries, for example a single 21:00 entry, takes its low
                // and high from all of its entries instead.
                if (item.iLow == Integer.MAX_VALUE || item.iHigh == Integer.MIN_VALUE) {
                    item.iLow = min;
                    item.iHigh = max;
                }

                // Falls back to the day's first entry only when Text is still null.
                if (item.Text == null && first != null) {
                    item.Text = first.Text;
                    item.Code = first.Code;
                }
            }

            return new ArrayList<Weather.Forecast>(dates.values());
        } catch (Throwable e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Returns null for empty input or when any required field is missing. Only the wind direction
     * is optional and defaults to "-". Numeric fields are kept as strings, temperatures are
     * rounded to whole degrees, and pressure is always labelled hPa. A non-numeric icon prefix
     * throws NumberFormatException, which is not caught here.
     */
    private static Weather parseWeather(String data, char unit) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        Weather w = new Weather();
        try {

            JSONObject obj = new JSONObject(data);
            JSONObject wo = obj.getJSONArray("weather").getJSONObject(0); //first weather
            JSONObject main = obj.getJSONObject("main");
            JSONObject wind = obj.getJSONObject("wind");
            JSONObject sys = obj.getJSONObject("sys");

            w.City = obj.getString("name");
            w.Country = sys.getString("country");

            w.windSpeed = wind.getString("speed");
            w.windDirection = wind.optString("deg", "-");

            w.atmHumidity = main.getString("humidity");
            w.atmPressure = main.getString("pressure");

            // The service sends seconds since the epoch, so the value is multiplied by 1000 for
            // Date and then formatted in the device time zone.
            w.astrSunrise = DATE_FORMAT.format(new Date(sys.getLong("sunrise") * 1000L));
            w.astrSunset = DATE_FORMAT.format(new Date(sys.getLong("sunset") * 1000L));

            w.conTemperature = String.valueOf((int) Math.round(main.getDouble("temp")));
            w.conTemperatureMin = String.valueOf((int) Math.round(main.getDouble("temp_min")));
            w.conTemperatureMax = String.valueOf((int) Math.round(main.getDouble("temp_max")));

            String icon = wo.getString("icon");
            w.conCode = Integer.parseInt(icon.substring(0, icon.length() - 1));
            w.conText = wo.getString("main");

            if (UNIT_CELSIA == unit) {
                w.unitSpeed = "m/s";
                w.unitPressure = "hPa";
            } else if (UNIT_FAHRENHEIT == unit) {
                w.unitSpeed = "mi/h";
                w.unitPressure = "hPa";
            } else {
                w.unitSpeed = "m/s";
                w.unitPressure = "hPa";
            }

        } catch (JSONException e) {
            e.printStackTrace();
            w = null;
        }

        return w;
    }

    private static void handleWeatherParse(Weather w, XmlPullParser parser) {
        String tagName = parser.getName();
        if (tagName.equals("location")) {
            w.City = parser.getAttributeValue(null, "city");
            w.Region = parser.getAttributeValue(null, "region");
            w.Country = parser.getAttributeValue(null, "country");
        } else if (tagName.equals("units")) {
            w.unitDistance = parser.getAttributeValue(null, "distance");
            w.unitPressure = parser.getAttributeValue(null, "pressure");
            w.unitSpeed = parser.getAttributeValue(null, "speed");
            w.unitTemperature = parser.getAttributeValue(null, "temperature");
        } else if (tagName.equals("wind")) {
            w.windChill = parser.getAttributeValue(null, "chill");
            w.windDirection = parser.getAttributeValue(null, "direction");
            w.windSpeed = parser.getAttributeValue(null, "speed");
        } else if (tagName.equals("atmosphere")) {
            w.atmHumidity = parser.getAttributeValue(null, "humidity");
            w.atmPressure = parser.getAttributeValue(null, "pressure");
            tryFixPressure(w);
            w.atmRising = parser.getAttributeValue(null, "rising");
            w.atmVisibility = parser.getAttributeValue(null, "visibility");
        } else if (tagName.equals("astronomy")) {
            w.astrSunrise = parser.getAttributeValue(null, "sunrise");
            w.astrSunset = parser.getAttributeValue(null, "sunset");
        } else if (tagName.equals("condition")) {
            w.conCode = Integer.parseInt(parser.getAttributeValue(null, "code"));
            w.conDate = parser.getAttributeValue(null, "date");
            w.conTemperature = parser.getAttributeValue(null, "temp");
            w.conText = parser.getAttributeValue(null, "text");
        } else if (tagName.equals("forecast")) {
            Weather.Forecast forecast = new Weather.Forecast();
            forecast.Code = Integer.parseInt(parser.getAttributeValue(null, "code"));
            forecast.Date = parser.getAttributeValue(null, "date");
            forecast.Day = parser.getAttributeValue(null, "day");
            forecast.Text = parser.getAttributeValue(null, "text");
            w.Forecast.add(forecast);
        }
    }

    /**
     * Resolves the name, then probes it five times with a TIMEOUT each, so it can block for about
     * ten seconds. It returns true when at least three probes succeed, since 5 × 0.6 = 3.0. A
     * resolution failure or any other exception returns false.
     */
    public static boolean ping(String ipv4) {
        boolean result = false;
        try {
            InetAddress ia = InetAddress.getByName(ipv4);
            final int count = 5;
            int ok = 0;
            for (int i = 0; i < count; i++) {
                if (ia.isReachable(TIMEOUT)) {
                    ok++;
                }
            }
            result = ok >= count * 0.6;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    @SuppressLint("DefaultLocale")
    private static void tryFixPressure(Weather w) {
        if (w.atmPressure != null) {
            try {
                float pressure = Float.parseFloat(w.atmPressure);
                boolean convert = "C".equals(w.unitTemperature) && "mb".equals(w.unitPressure);
                convert |= "F".equals(w.unitTemperature) && "in".equals(w.unitPressure);
                if (convert) {
                    pressure = pressure * 0.02953f; //convert to inHg
                    w.atmPressure = String.format("%.2f", pressure);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }
}
