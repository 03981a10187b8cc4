package org.openweathermap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Open Weather Map web API (the real service can't be had here): a small HTTP
 * server on loopback that answers the two calls the weather widget makes,
 * {@code /weather?id=} and {@code /forecast/daily?id=&cnt=}, in the API's JSON shape. It knows the
 * cities of the widget's city file (id, name, country, latitude, longitude, UTC offset in seconds)
 * and computes each value from the city's position, the date and the hour: temperatures (Kelvin)
 * from latitude, season and time of day, sunrise and sunset from the sun's declination, pressure,
 * humidity, wind and clouds from the city and the day. Unknown cities answer 404, a call without
 * APPID 401.
 * <p>
 * By hand: {@code java -cp app/target/classes org.openweathermap.OpenWeatherMapServer
 * src/main/res/raw/nw__weather_app_widget__cities.csv 8080}.
 */
public class OpenWeatherMapServer {

    private static final class City {
        long id;
        String name, country;
        double lat, lon;
        int timezone;
    }

    private final Map<Long, City> mCities = new HashMap<>();
    private final HttpServer mServer;

    public OpenWeatherMapServer(InputStream citiesCsv, int port) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(citiesCsv, StandardCharsets.UTF_8))) {
            reader.readLine(); // header
            for (String line; (line = reader.readLine()) != null; ) {
                final String[] f = line.split(",");
                if (f.length < 6) continue;
                final City c = new City();
                c.id = Long.parseLong(f[0]);
                c.name = f[1];
                c.country = f[2];
                c.lat = Double.parseDouble(f[3]);
                c.lon = Double.parseDouble(f[4]);
                c.timezone = Integer.parseInt(f[5]);
                mCities.put(c.id, c);
            }
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The address to put in front of {@code /weather} and {@code /forecast/daily}.
     */
    public String getBaseUri() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/data/2.5";
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Only id, cnt and APPID are read; units and lang are ignored, so values stay in Kelvin
        // and English, which the real API changes on request.
        final Map<String, String> params = new HashMap<>();
        final String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
            for (String pair : query.split("&")) {
                final int i = pair.indexOf('=');
                if (i > 0) params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
                        URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }

        final String path = exchange.getRequestURI().getPath();
        City city = null;
        try {
            // Cities are found only by id; the real API also takes q and lat/lon, which answer 404
            // here.
            city = mCities.get(Long.parseLong(params.get("id")));
        } catch (RuntimeException e) {
            // no or bad id: not found
        }

        final long now = System.currentTimeMillis() / 1000;
        int status = 200;
        String body;
        // Any non-empty APPID passes here, and the lower-case appid is not read; the real API
        // checks the key and accepts both spellings.
        if (params.get("APPID") == null || params.get("APPID").isEmpty()) {
            status = 401;
            body = "{\"cod\":401,\"message\":\"Invalid API key.\"}";
        } else if (!path.endsWith("/weather") && !path.endsWith("/forecast/daily")) {
            status = 404;
            body = "{\"cod\":\"404\",\"message\":\"Internal error\"}";
        } else if (city == null) {
            status = 404;
            body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
        } else if (path.endsWith("/weather"))
            body = currentWeather(city, now);
        else {
            int cnt = 7;
            try {
                cnt = Math.max(1, Math.min(16, Integer.parseInt(params.get("cnt"))));
            } catch (RuntimeException e) {
                // default count
            }
            body = dailyForecast(city, now, cnt);
        }

        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---- The city's weather, computed -----------------------------------------------------------

    private static int dayOfYear(long utcSeconds) {
        return (int) ((utcSeconds / 86400) % 365);
    }

    /**
     * Temperature in Kelvin: a yearly mean falling with latitude, a season opposite in the two
     * hemispheres and a day that peaks at 15:00 local time.
     */
    static double temperature(double lat, long utcSeconds, int timezone) {
        final double mean = 28 - 0.4 * Math.abs(lat);
        final double season = 0.25 * lat * Math.cos(2 * Math.PI * (dayOfYear(utcSeconds) - 200) / 365.0);
        final double localHour = ((utcSeconds + timezone) % 86400) / 3600.0;
        final double day = 4 * Math.cos(2 * Math.PI * (localHour - 15) / 24);
        return 273.15 + mean + season + day;
    }

    private static int humidity(long utcSeconds, int timezone) {
        final double localHour = ((utcSeconds + timezone) % 86400) / 3600.0;
        return (int) Math.round(60 + 25 * Math.cos(2 * Math.PI * (localHour - 4) / 24));
    }

    private static int pressure(City city, long utcSeconds) {
        return (int) Math.round(1013 + 9 * Math.sin(2 * Math.PI * (utcSeconds / 86400) / 7.0 + city.id % 17));
    }

    private static double windSpeed(City city, long utcSeconds) {
        return 1 + (city.id % 7) * 0.5 + 3 * Math.abs(Math.sin(2 * Math.PI * (utcSeconds / 86400) / 5.0 + city.lon));
    }

    private static int clouds(City city, long utcSeconds) {
        return (int) Math.round(50 + 50 * Math.sin(city.id * 0.1 + (utcSeconds / 86400) * 0.9));
    }

    /**
     * Sunrise (index 0) and sunset (index 1) of the UTC day holding {@code utcSeconds}, in UTC seconds.
     */
    private static long[] sun(City city, long utcSeconds) {
        final double declination = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + dayOfYear(utcSeconds)) / 365.0);
        final double cos = -Math.tan(Math.toRadians(city.lat)) * Math.tan(declination);
        final double hourAngle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
        final double noon = 12 - city.lon / 15;
        final long midnight = utcSeconds - utcSeconds % 86400;
        return new long[]{midnight + Math.round((noon - hourAngle / 15) * 3600),
                midnight + Math.round((noon + hourAngle / 15) * 3600)};
    }

    private static String weather(int clouds, double temperature, boolean day) {
        final String[] w;
        if (clouds < 20) w = new String[]{"800", "Clear", "clear sky", "01"};
        else if (clouds < 40) w = new String[]{"801", "Clouds", "few clouds", "02"};
        else if (clouds < 60) w = new String[]{"802", "Clouds", "scattered clouds", "03"};
        else if (clouds < 85) w = new String[]{"804", "Clouds", "overcast clouds", "04"};
        else if (temperature < 273.15) w = new String[]{"600", "Snow", "light snow", "13"};
        else w = new String[]{"500", "Rain", "light rain", "10"};
        return String.format(Locale.ROOT, "[{\"id\":%s,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s%c\"}]",
                w[0], w[1], w[2], w[3], day ? 'd' : 'n');
    }

    String currentWeather(City city, long now) {
        final double temp = temperature(city.lat, now, city.timezone);
        final long[] sun = sun(city, now);
        final int clouds = clouds(city, now);
        return String.format(Locale.ROOT,
                "{\"coord\":{\"lon\":%.4f,\"lat\":%.4f},\"weather\":%s,\"base\":\"stations\","
                        + "\"main\":{\"temp\":%.2f,\"feels_like\":%.2f,\"temp_min\":%.2f,\"temp_max\":%.2f,"
                        + "\"pressure\":%d,\"humidity\":%d},\"visibility\":10000,"
                        + "\"wind\":{\"speed\":%.2f,\"deg\":%d},\"clouds\":{\"all\":%d},\"dt\":%d,"
                        + "\"sys\":{\"country\":\"%s\",\"sunrise\":%d,\"sunset\":%d},\"timezone\":%d,"
                        + "\"id\":%d,\"name\":\"%s\",\"cod\":200}",
                city.lon, city.lat, weather(clouds, temp, now >= sun[0] && now < sun[1]),
                temp, temp - windSpeed(city, now) * 0.3, temp - 1, temp + 1,
                pressure(city, now), humidity(now, city.timezone),
                windSpeed(city, now), (int) ((city.id * 37) % 360), clouds, now,
                city.country, sun[0], sun[1], city.timezone, city.id, city.name);
    }

    String dailyForecast(City city, long now, int cnt) {
        final StringBuilder list = new StringBuilder();
        // Local midnight of today, in UTC seconds.
        final long localMidnight = now - ((now + city.timezone) % 86400 + 86400) % 86400;
        for (int i = 0; i < cnt; i++) {
            final long midnight = localMidnight + i * 86400L;
            final long dt = midnight + 12 * 3600;
            final double[] t = new double[6];
            final int[] hours = {14, 4, 15, 0, 18, 8}; // day, min, max, night, eve, morn
            for (int k = 0; k < t.length; k++)
                t[k] = temperature(city.lat, midnight + hours[k] * 3600L, city.timezone);
            final long[] sun = sun(city, dt);
            final int clouds = clouds(city, dt);
            if (i > 0) list.append(',');
            list.append(String.format(Locale.ROOT,
                    "{\"dt\":%d,\"sunrise\":%d,\"sunset\":%d,"
                            + "\"temp\":{\"day\":%.2f,\"min\":%.2f,\"max\":%.2f,\"night\":%.2f,\"eve\":%.2f,\"morn\":%.2f},"
                            + "\"pressure\":%d,\"humidity\":%d,\"weather\":%s,\"speed\":%.2f,\"deg\":%d,\"clouds\":%d}",
                    dt, sun[0], sun[1], t[0], t[1], t[2], t[3], t[4], t[5],
                    pressure(city, dt), humidity(dt, city.timezone), weather(clouds, t[0], true),
                    windSpeed(city, dt), (int) ((city.id * 37 + i * 11) % 360), clouds));
        }
        return String.format(Locale.ROOT,
                "{\"city\":{\"id\":%d,\"name\":\"%s\",\"coord\":{\"lon\":%.4f,\"lat\":%.4f},\"country\":\"%s\","
                        + "\"timezone\":%d},\"cod\":\"200\",\"message\":0,\"cnt\":%d,\"list\":[%s]}",
                city.id, city.name, city.lon, city.lat, city.country, city.timezone, cnt, list);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: OpenWeatherMapServer <cities.csv> [port]");
            System.exit(2);
        }
        final OpenWeatherMapServer server = new OpenWeatherMapServer(new FileInputStream(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        server.start();
        System.out.println("Open Weather Map stand-in at " + server.getBaseUri()
                + " (start the app with -Dopenweathermap.uri=" + server.getBaseUri() + ")");
    }
}
