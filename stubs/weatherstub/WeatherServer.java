package weatherstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the weather service the app calls (which can't be reached from here): a small HTTP
 * server on this machine answering the three calls NetUtils makes, current weather and a 3-hourly
 * forecast by locality id in metric or imperial units, and the locality search by name (like,
 * by population) or by coordinates (nearest first). Its answers are computed from a data file of
 * localities and their conditions (localities.txt beside this file), in metric units.
 *
 * Start: java -cp target/classes weatherstub.WeatherServer PORT stubs/weatherstub/localities.txt
 * and point the app at it with the system property weather.url=http://127.0.0.1:PORT.
 */
public class WeatherServer {

    private static final class Day {
        String condition, icon;
        double min, max;
    }

    private static final class Place {
        long id, population;
        String name, country, condition, icon, sunrise, sunset;
        double lat, lon, temp, min, max, pressure, humidity, windSpeed, windDeg;
        final List<Day> days = new ArrayList<>();
    }

    private final List<Place> places = new ArrayList<>();
    private final HttpServer server;

    public WeatherServer(int port, File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split(";");
            Place p = new Place();
            p.id = Long.parseLong(f[0]);
            p.name = f[1];
            p.country = f[2];
            p.lat = Double.parseDouble(f[3]);
            p.lon = Double.parseDouble(f[4]);
            p.population = Long.parseLong(f[5]);
            p.temp = Double.parseDouble(f[6]);
            p.min = Double.parseDouble(f[7]);
            p.max = Double.parseDouble(f[8]);
            p.pressure = Double.parseDouble(f[9]);
            p.humidity = Double.parseDouble(f[10]);
            p.windSpeed = Double.parseDouble(f[11]);
            p.windDeg = Double.parseDouble(f[12]);
            p.condition = f[13];
            p.icon = f[14];
            p.sunrise = f[15];
            p.sunset = f[16];
            for (String d : f[17].split(",")) {
                String[] v = d.split("/");
                Day day = new Day();
                day.condition = v[0];
                day.icon = v[1];
                day.min = Double.parseDouble(v[2]);
                day.max = Double.parseDouble(v[3]);
                p.days.add(day);
            }
            places.add(p);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Only the ending of the path is checked, and the appid key that the public service
        // requires is never read, so requests without a key are answered here.
        server.createContext("/data/2.5/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WeatherServer s = new WeatherServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Weather stand-in on http://127.0.0.1:" + s.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        boolean imperial = "imperial".equals(q.get("units"));
        String body = null;
        if (path.endsWith("/find")) {
            body = find(q);
        } else {
            Place p = q.containsKey("id") ? byId(q.get("id")) : null;
            if (p != null && path.endsWith("/weather")) body = weather(p, imperial);
            if (p != null && path.endsWith("/forecast")) body = forecast(p, imperial);
        }
        int status = body == null ? 404 : 200;
        if (body == null) body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Place byId(String id) {
        for (Place p : places) {
            if (String.valueOf(p.id).equals(id)) return p;
        }
        return null;
    }

    private String find(Map<String, String> q) {
        List<Place> found = new ArrayList<>();
        if (q.containsKey("q")) {
            String name = q.get("q").split(",")[0].trim().toLowerCase(Locale.ROOT);
            for (Place p : places) {
                if (p.name.toLowerCase(Locale.ROOT).contains(name)) found.add(p);
            }
            found.sort(Comparator.comparingLong((Place p) -> p.population).reversed());
        } else {
            double lat = Double.parseDouble(q.get("lat"));
            double lon = Double.parseDouble(q.get("lon"));
            found.addAll(places);
            found.sort(Comparator.comparingDouble((Place p) -> (p.lat - lat) * (p.lat - lat) + (p.lon - lon) * (p.lon - lon)));
        }
        int cnt = q.containsKey("cnt") ? Integer.parseInt(q.get("cnt")) : 10;
        if (found.size() > cnt) found = found.subList(0, cnt);
        // Each find entry carries only id, name, coordinates and country, while the public service
        // also sends the current weather of each locality.
        StringBuilder sb = new StringBuilder("{\"count\":" + found.size() + ",\"list\":[");
        for (int i = 0; i < found.size(); i++) {
            Place p = found.get(i);
            sb.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT,
                    "{\"id\":%d,\"name\":\"%s\",\"coord\":{\"lat\":%.3f,\"lon\":%.3f},\"sys\":{\"country\":\"%s\"}}",
                    p.id, p.name, p.lat, p.lon, p.country));
        }
        return sb.append("]}").toString();
    }

    private static double temp(double celsius, boolean imperial) {
        return imperial ? celsius * 9 / 5 + 32 : celsius;
    }

    /** Unix seconds of today's HH:mm in this machine's time zone. */
    private static long today(String time) {
        Calendar c = Calendar.getInstance();
        String[] hm = time.split(":");
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private String weather(Place p, boolean imperial) {
        long now = System.currentTimeMillis() / 1000;
        long rise = today(p.sunrise), set = today(p.sunset);
        String icon = p.icon + (now >= rise && now < set ? "d" : "n");
        // This answer lacks fields the public service sends, such as coord, dt and timezone, and
        // sunrise and sunset are fixed clock times placed on today in this machine's time zone.
        return String.format(Locale.ROOT, "{\"id\":%d,\"name\":\"%s\",\"sys\":{\"country\":\"%s\",\"sunrise\":%d,\"sunset\":%d},"
                        + "\"weather\":[{\"main\":\"%s\",\"icon\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.1f,\"temp_min\":%.1f,\"temp_max\":%.1f,\"pressure\":%.0f,\"humidity\":%.0f},"
                        + "\"wind\":{\"speed\":%.1f,\"deg\":%.0f}}",
                p.id, p.name, p.country, rise, set, p.condition, icon,
                temp(p.temp, imperial), temp(p.min, imperial), temp(p.max, imperial), p.pressure, p.humidity,
                imperial ? p.windSpeed * 2.23694 : p.windSpeed, p.windDeg);
    }

    /** Eight 3-hourly slots a day from today on: the day's maximum at noon and 15:00, its minimum in the morning and evening, colder at night. */
    private String forecast(Place p, boolean imperial) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        Calendar c = Calendar.getInstance();
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Day d : p.days) {
            String date = fmt.format(new Date(c.getTimeInMillis()));
            // Slots start at 00:00 today in local time, eight for each data day, while the public
            // service gives 40 slots from the next 3-hour mark with dt_txt in UTC and a dt field,
            // which is absent here.
            for (int hour = 0; hour < 24; hour += 3) {
                double t = (hour == 12 || hour == 15) ? d.max : (hour >= 9 && hour <= 18) ? d.min : d.min - 2;
                String icon = d.icon + (hour >= 6 && hour < 21 ? "d" : "n");
                sb.append(n++ == 0 ? "" : ",").append(String.format(Locale.ROOT,
                        "{\"dt_txt\":\"%s %02d:00:00\",\"main\":{\"temp\":%.1f,\"temp_min\":%.1f,\"temp_max\":%.1f},"
                                + "\"weather\":[{\"main\":\"%s\",\"icon\":\"%s\"}]}",
                        date, hour, temp(t, imperial), temp(t, imperial), temp(t, imperial), d.condition, icon));
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return "{\"cnt\":" + n + ",\"list\":[" + sb + "]}";
    }
}
