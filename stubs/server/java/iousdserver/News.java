// Part of the small stand-in for the app's server: the news server's weather (full forecast by
// city or nearest to lat/lon, and the text bulletin), worked out from weather.json for today's
// dates, and send_msg, which keeps the messages sent to the editors.
package iousdserver;

import static iousdserver.StubServer.ZONE;
import static iousdserver.StubServer.err;
import static iousdserver.StubServer.obj;
import static iousdserver.StubServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class News {

    private final StubServer server;
    private final List<Map<String, Object>> messages = new ArrayList<>();

    News(StubServer server) {
        this.server = server;
    }

    Object handle(String ep, StubServer.Req r) {
        JsonObject w = server.data("weather.json").getAsJsonObject();
        switch (ep) {
            case "get_weather_full.php":
                return full(w, r);
            case "get_weather.php":
                return bulletin(w);
            case "send_msg.php":
                if (r.s("name").isEmpty() || r.s("action").isEmpty())
                    return StubServer.json(400, err("missing_fields"));
                messages.add(obj("name", r.s("name"), "details", r.s("details"), "links", r.s("links"),
                        "source", r.s("source"), "action", r.s("action"), "at", StubServer.now()));
                return ok("id", messages.size());
            default:
                return null;
        }
    }

    private static double d(JsonObject o, String k) {
        return o.get(k).getAsDouble();
    }

    private static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    /** The city by key, else the nearest to lat/lon, else the first one. */
    private static JsonObject city(JsonArray cities, StubServer.Req r) {
        JsonObject best = null;
        double bestDist = Double.MAX_VALUE;
        for (JsonElement e : cities) {
            JsonObject c = e.getAsJsonObject();
            if (!r.s("city").isEmpty()) {
                if (c.get("key").getAsString().equals(r.s("city"))) return c;
                continue;
            }
            try {
                double dLat = Double.parseDouble(r.s("lat")) - d(c, "lat");
                double dLon = (Double.parseDouble(r.s("lon")) - d(c, "lon")) * Math.cos(Math.toRadians(d(c, "lat")));
                if (dLat * dLat + dLon * dLon < bestDist) {
                    bestDist = dLat * dLat + dLon * dLon;
                    best = c;
                }
            } catch (NumberFormatException ex) {
                return c;
            }
        }
        return best;
    }

    private static long epoch(LocalDate day, String hhmm) {
        return day.atTime(LocalTime.parse(hhmm)).atZone(ZONE).toEpochSecond();
    }

    /** Temperature of a day at an hour: coolest at 03:00, warmest at 15:00. */
    private static double temp(JsonObject day, int hour) {
        return d(day, "min") + (d(day, "max") - d(day, "min")) * (0.5 - 0.5 * Math.cos(Math.PI * (hour - 3) / 12));
    }

    private Object full(JsonObject w, StubServer.Req r) {
        JsonObject c = city(w.getAsJsonArray("cities"), r);
        if (c == null) return err("unknown_city");
        JsonArray days = c.getAsJsonArray("days");
        ZonedDateTime hour = ZonedDateTime.now(ZONE).truncatedTo(ChronoUnit.HOURS);
        LocalDate today = hour.toLocalDate();
        List<Object> daily = new ArrayList<>();
        for (int i = 0; i < days.size(); i++) {
            JsonObject day = days.get(i).getAsJsonObject();
            daily.add(obj("date", today.plusDays(i).toString(), "symbol", day.get("symbol").getAsString(),
                    "min", d(day, "min"), "max", d(day, "max"), "rain", d(day, "rain"),
                    "pop", day.get("pop").getAsInt(), "wind", day.get("wind").getAsInt(),
                    "sunrise", epoch(today.plusDays(i), c.get("sunrise").getAsString()),
                    "sunset", epoch(today.plusDays(i), c.get("sunset").getAsString())));
        }
        List<Object> hourly = new ArrayList<>();
        for (int k = 0; k < 24; k++) {
            ZonedDateTime t = hour.plusHours(k);
            JsonObject day = days.get((int) Math.min(days.size() - 1,
                    ChronoUnit.DAYS.between(today, t.toLocalDate()))).getAsJsonObject();
            long s = t.toEpochSecond();
            boolean light = s >= epoch(t.toLocalDate(), c.get("sunrise").getAsString())
                    && s < epoch(t.toLocalDate(), c.get("sunset").getAsString());
            hourly.add(obj("t", s, "symbol", day.get("symbol").getAsString() + (light ? "_day" : "_night"),
                    "temp", round1(temp(day, t.getHour())), "rain", round1(d(day, "rain") / 24),
                    "pop", day.get("pop").getAsInt()));
        }
        JsonObject today0 = days.get(0).getAsJsonObject();
        double t = round1(temp(today0, hour.getHour())), rh = d(c, "humidity");
        int wind = today0.get("wind").getAsInt();
        // Water vapour pressure (hPa), dew point (Magnus) and apparent temperature (Steadman).
        double vapour = rh / 100 * 6.105 * Math.exp(17.27 * t / (237.7 + t));
        double gamma = Math.log(rh / 100) + 17.27 * t / (237.7 + t);
        Map<String, Object> current = obj("symbol", ((Map<?, ?>) hourly.get(0)).get("symbol"), "temp", t,
                "feels", round1(t + 0.33 * vapour - 0.7 * wind / 3.6 - 4), "wind", wind,
                "gust", Math.round(wind * 1.5), "wind_dir", c.get("wind_dir").getAsInt(),
                "humidity", (int) rh, "dew", round1(237.7 * gamma / (17.27 - gamma)),
                "uv", round1(Math.max(0, d(c, "uv") * Math.sin(Math.PI * (hour.getHour() - 6) / 12))),
                "clouds", c.get("clouds").getAsInt(), "pressure", c.get("pressure").getAsInt());
        // The app shows a fixed text per alert key, so each key is sent once if any day reaches it.
        List<String> alerts = new ArrayList<>();
        for (JsonElement a : w.getAsJsonArray("alerts")) {
            JsonObject rule = a.getAsJsonObject();
            for (JsonElement day : days) {
                if (d(day.getAsJsonObject(), rule.get("field").getAsString()) >= d(rule, "at_least")) {
                    alerts.add(rule.get("key").getAsString());
                    break;
                }
            }
        }
        List<Object> cities = new ArrayList<>();
        for (JsonElement e : w.getAsJsonArray("cities")) cities.add(place(e.getAsJsonObject()));
        return obj("success", true, "city", place(c), "stale", false, "updated_at", hour.toEpochSecond(),
                "current", current, "hourly", hourly, "daily", daily, "alerts", alerts, "cities", cities);
    }

    private static Map<String, Object> place(JsonObject c) {
        return obj("key", c.get("key").getAsString(), "ar", c.get("ar").getAsString(), "en", c.get("en").getAsString());
    }

    private static String dayName(LocalDate day) {
        return day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.forLanguageTag("ar"));
    }

    /** The text bulletin of the latest issue (07:00 or 19:00): every city today, then the
     *  reference city over the next four days. */
    private Object bulletin(JsonObject w) {
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        ZonedDateTime issue = now.truncatedTo(ChronoUnit.DAYS).plusHours(now.getHour() >= 19 ? 19 : 7);
        if (now.getHour() < 7) issue = issue.minusHours(12);
        JsonObject labels = w.getAsJsonObject("labels");
        StringBuilder general = new StringBuilder(w.get("bulletin_intro").getAsString());
        JsonObject ref = null;
        for (JsonElement e : w.getAsJsonArray("cities")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("key").getAsString().equals(w.get("bulletin_city").getAsString())) ref = c;
            JsonObject day = c.getAsJsonArray("days").get(0).getAsJsonObject();
            general.append(String.format(Locale.ROOT, "\n%s: %s، %d°–%d°", c.get("ar").getAsString(),
                    labels.get(day.get("symbol").getAsString()).getAsString(),
                    Math.round(d(day, "min")), Math.round(d(day, "max"))));
        }
        String[] texts = new String[4];
        for (int i = 0; i < 4; i++) {
            JsonObject day = ref.getAsJsonArray("days").get(i).getAsJsonObject();
            texts[i] = String.format(Locale.ROOT, w.get("bulletin_day").getAsString(),
                    labels.get(day.get("symbol").getAsString()).getAsString(),
                    Math.round(d(day, "min")), Math.round(d(day, "max")), day.get("pop").getAsInt());
        }
        return obj("general", general.toString(),
                "time", issue.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                "nashra_time", issue.format(DateTimeFormatter.ofPattern("HH:mm")),
                "dayname", dayName(issue.toLocalDate()), "day", texts[0],
                "day2", dayName(issue.toLocalDate().plusDays(1)) + ": " + texts[1],
                "day3", dayName(issue.toLocalDate().plusDays(2)) + ": " + texts[2],
                "day4", dayName(issue.toLocalDate().plusDays(3)) + ": " + texts[3]);
    }
}
