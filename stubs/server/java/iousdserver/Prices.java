// Part of the small stand-in for the app's server: fuel prices, exchange rates, restaurants and
// hospitals (getfuel.php, my_rate.php), gold/silver spot prices and their chart, the app version
// file, all computed from the data files' price histories.
package iousdserver;

import static iousdserver.StubServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Prices {

    private final StubServer server;

    Prices(StubServer server) {
        this.server = server;
    }

    Object handle(String ep) {
        return switch (ep) {
            case "getfuel.php" -> fuel();
            case "my_rate.php" -> List.of(obj("exchange_rates", rates(), "fuel", fuelItems(),
                    "restaurants", server.data("restaurants.json"), "hospitals", server.data("hospitals.json")));
            case "versions/dawwen.json" -> server.data("version.json");
            default -> null;
        };
    }

    private static String trend(long now, long before) {
        return now > before ? "up" : now < before ? "down" : "equal";
    }

    /** The weekly fuel rows, newest first, each with its change against the week before. */
    private List<Object> fuel() {
        JsonObject f = server.data("fuel.json").getAsJsonObject();
        JsonArray weeks = f.getAsJsonArray("weeks");
        List<Object> out = new ArrayList<>();
        for (int i = weeks.size() - 1; i >= 0; i--) {
            JsonObject w = weeks.get(i).getAsJsonObject();
            JsonObject prev = weeks.get(Math.max(0, i - 1)).getAsJsonObject();
            Map<String, Object> row = obj("id", i + 1, "f_date", w.get("f_date").getAsString(),
                    "date", w.get("f_date").getAsString(), "show", "1");
            for (JsonElement k : f.getAsJsonArray("kinds")) {
                JsonObject kind = k.getAsJsonObject();
                String key = kind.get("key").getAsString();
                row.put(key, w.get(key).getAsString());
                if (kind.has("indicator")) row.put(kind.get("indicator").getAsString(),
                        trend(w.get(key).getAsLong(), prev.get(key).getAsLong()));
            }
            out.add(row);
        }
        return out;
    }

    /** One item per fuel kind from the latest week (my_rate.php "fuel"). */
    private List<Object> fuelItems() {
        JsonObject f = server.data("fuel.json").getAsJsonObject();
        JsonArray weeks = f.getAsJsonArray("weeks");
        JsonObject last = weeks.get(weeks.size() - 1).getAsJsonObject();
        JsonObject prev = weeks.get(Math.max(0, weeks.size() - 2)).getAsJsonObject();
        List<Object> out = new ArrayList<>();
        JsonArray kinds = f.getAsJsonArray("kinds");
        for (int i = 0; i < kinds.size(); i++) {
            JsonObject kind = kinds.get(i).getAsJsonObject();
            String key = kind.get("key").getAsString();
            out.add(obj("f_id", String.valueOf(i + 1), "f_name", kind.get("en").getAsString(),
                    "f_name_ar", kind.get("ar").getAsString(), "f_price", last.get(key).getAsString(),
                    "f_date", last.get("f_date").getAsString(),
                    "f_indicator", trend(last.get(key).getAsLong(), prev.get(key).getAsLong())));
        }
        return out;
    }

    /** Each currency's latest buy/sell against the previous one; the first is the headline rate. */
    private List<Object> rates() {
        List<Object> out = new ArrayList<>();
        for (JsonElement e : server.data("rates.json").getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            JsonArray h = c.getAsJsonArray("history");
            JsonArray last = h.get(h.size() - 1).getAsJsonArray(), prev = h.get(Math.max(0, h.size() - 2)).getAsJsonArray();
            long buy = last.get(1).getAsLong(), sell = last.get(2).getAsLong();
            out.add(obj("id", c.get("id").getAsInt(), "l_id", c.get("l_id").getAsString(),
                    "l_name", c.get("l_name").getAsString(), "l_icon", c.get("l_icon").getAsString(),
                    "r_buy", String.valueOf(buy), "r_sell", String.valueOf(sell),
                    "r_date", last.get(0).getAsString(), "r_old_buy", prev.get(1).getAsString(),
                    "r_old_sell", prev.get(2).getAsString(), "exchange_rate", String.valueOf((buy + sell) / 2),
                    "active", "1"));
        }
        return out;
    }

    private JsonArray points(String symbol) {
        JsonObject m = server.data("metals.json").getAsJsonObject();
        return m.has(symbol) ? m.getAsJsonObject(symbol).getAsJsonArray("points") : null;
    }

    private static Instant at(JsonArray point) {
        return LocalDate.parse(point.get(0).getAsString()).atTime(12, 0).toInstant(ZoneOffset.UTC);
    }

    /** price/{symbol}: the latest point of the metal's history (USD per ounce). */
    Object gold(String symbol) {
        JsonArray p = points(symbol);
        if (p == null) return StubServer.json(404, obj("error", "Invalid symbol"));
        JsonArray last = p.get(p.size() - 1).getAsJsonArray();
        long hours = Duration.between(at(last), Instant.now()).toHours();
        return obj("name", server.data("metals.json").getAsJsonObject().getAsJsonObject(symbol)
                        .get("name").getAsString(), "price", last.get(1).getAsDouble(), "symbol", symbol,
                "updatedAt", at(last).toString(),
                "updatedAtReadable", hours < 24 ? hours + " hours ago" : hours / 24 + " days ago");
    }

    /** historical.php?from=XAU&to=usd: [unix seconds, price] pairs, oldest first. */
    Object history(StubServer.Req r) {
        JsonArray p = points(r.s("from"));
        List<String[]> out = new ArrayList<>();
        if (p == null || !r.s("to").equalsIgnoreCase("usd")) return out;
        for (JsonElement e : p) {
            out.add(new String[]{String.valueOf(at(e.getAsJsonArray()).getEpochSecond()),
                    e.getAsJsonArray().get(1).getAsString()});
        }
        return out;
    }
}
