// Part of the small stand-in for the app's server: recipe share codes and the public recipe
// catalogue (paging, search and filters over catalog.json, add counts, submissions for review).
package iousdserver;

import static iousdserver.StubServer.err;
import static iousdserver.StubServer.now;
import static iousdserver.StubServer.obj;
import static iousdserver.StubServer.ok;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Recipes {

    private record Share(JsonObject data, String imageUrl, String by) {}

    private final StubServer server;
    private final Map<String, Share> shares = new HashMap<>();
    /** Adds counted since start, by catalogue id (on top of the data file's counts). */
    private final Map<Integer, Integer> adds = new HashMap<>();
    /** Submissions waiting for review; they don't enter the catalogue by themselves. */
    private final List<Map<String, Object>> submissions = new ArrayList<>();

    Recipes(StubServer server) {
        this.server = server;
    }

    Object handle(String ep, StubServer.Req r) {
        switch (ep) {
            case "recipe_share_create.php", "recipe_catalog_submit.php": {
                JsonObject data = recipe(r.s("data_json"));
                if (data == null) return err("bad_data");
                StubServer.Upload img = r.file("image");
                String error = img == null ? null : StubServer.imageError(img);
                if (error != null) return err(error);
                String url = img == null ? null : server.save(img);
                if (ep.startsWith("recipe_catalog")) {
                    int id = 100000 + submissions.size() + 1;
                    submissions.add(obj("id", id, "data", data, "image_url", url, "by", r.s("device_name"),
                            "device_id", r.s("device_id"), "at", now(), "status", "review"));
                    return ok("id", id);
                }
                String code = server.newCode(shares.keySet());
                shares.put(code, new Share(data, url, r.s("device_name")));
                return ok("code", code, "url", server.baseUrl() + "files/recipe_share_get.php?c=" + code);
            }
            case "recipe_share_get.php": {
                String code = r.s("c").toUpperCase(Locale.ROOT);
                Share s = shares.get(code);
                return s == null ? err("not_found")
                        : ok("code", code, "data", s.data, "image_url", s.imageUrl, "shared_by", s.by);
            }
            case "recipe_catalog_added.php": {
                JsonObject item = find(r.i("id"));
                if (item == null) return err("not_found");
                adds.merge(r.i("id"), 1, Integer::sum);
                return ok();
            }
            case "recipe_catalog_list.php":
                return list(r);
            default:
                return null;
        }
    }

    /** The recipe JSON a device sent, or null when it isn't a recipe with a title. */
    private static JsonObject recipe(String json) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            return o.has("title") && !o.get("title").getAsString().trim().isEmpty() ? o : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JsonObject catalog() {
        return server.data("catalog.json").getAsJsonObject();
    }

    private JsonObject find(int id) {
        for (JsonElement e : catalog().getAsJsonArray("recipes")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static String text(JsonObject d, String key) {
        return d.has(key) && d.get(key).isJsonPrimitive() ? d.get(key).getAsString() : "";
    }

    /** One page of the catalogue items matching q (title, notes, ingredients), category and
     *  country; the "other" country key matches every country without a chip of its own. */
    private Object list(StubServer.Req r) {
        JsonObject cat = catalog();
        List<String> featured = new ArrayList<>();
        cat.getAsJsonArray("featured_countries").forEach(e -> featured.add(e.getAsString()));
        String q = r.s("q").toLowerCase(Locale.ROOT), category = r.s("category"), country = r.s("country");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : cat.getAsJsonArray("recipes")) {
            JsonObject d = e.getAsJsonObject().getAsJsonObject("data");
            StringBuilder words = new StringBuilder(text(d, "title")).append(' ').append(text(d, "notes"));
            if (d.has("ingredients")) d.getAsJsonArray("ingredients")
                    .forEach(i -> words.append(' ').append(text(i.getAsJsonObject(), "name")));
            String c = text(d, "country");
            if ((category.isEmpty() || category.equals(text(d, "category")))
                    && (country.isEmpty() || (country.equals(text(cat, "other_key"))
                            ? !featured.contains(c) : country.equals(c)))
                    && words.toString().toLowerCase(Locale.ROOT).contains(q)) {
                hits.add(e.getAsJsonObject());
            }
        }
        int offset = Math.max(0, r.i("offset"));
        int limit = r.i("limit") <= 0 ? 20 : Math.min(50, r.i("limit"));
        List<Object> page = new ArrayList<>();
        for (JsonObject item : hits.subList(Math.min(offset, hits.size()), Math.min(offset + limit, hits.size()))) {
            int id = item.get("id").getAsInt();
            page.add(obj("id", id, "data", item.get("data"),
                    "image_url", server.baseUrl() + "files/images/catalog/" + id + ".png",
                    "by", text(item, "by"), "adds", item.get("adds").getAsInt() + adds.getOrDefault(id, 0)));
        }
        return ok("total", hits.size(), "has_more", offset + limit < hits.size(), "recipes", page);
    }
}
