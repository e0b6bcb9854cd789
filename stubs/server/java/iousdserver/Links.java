// Part of the small stand-in for the app's server: shared links and lists (wallet, recipe,
// medicine links, to-do group lists), their members, the sync endpoints and the image uploads.
package iousdserver;

import static iousdserver.StubServer.err;
import static iousdserver.StubServer.now;
import static iousdserver.StubServer.obj;
import static iousdserver.StubServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Links {

    private static final class Member {
        String name, key, joined, seen;
    }

    /** One stored record: its reply object and the watermark of its last change. */
    private static final class Row {
        JsonObject out;
        long seq;
    }

    private static final class Link {
        int id;
        String kind, code, name, icon;
        final Map<String, Member> members = new LinkedHashMap<>();
        /** Records per sync family ("wallet", "fuel", "todo"...), by client id. */
        final Map<String, Map<String, Row>> spaces = new HashMap<>();
    }

    private final StubServer server;
    private final Map<Integer, Link> byId = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private int lastId, lastKey, lastTask;
    /** The watermark: raised by every stored change, handed out as next_since. */
    private long seq;

    Links(StubServer server) {
        this.server = server;
    }

    Object handle(String ep, StubServer.Req r) {
        String kind = ep.substring(0, Math.max(0, ep.indexOf('_')));
        String dev = r.s("device_id");
        int id = r.i(kind.equals("todo") ? "list_id" : "link_id");
        return switch (ep) {
            case "wallet_create_link.php", "recipe_create_link.php", "medicine_create_link.php",
                    "todo_create_list.php" -> dev.isEmpty() ? err("device_required") : create(kind, dev, r);
            case "wallet_join_link.php", "recipe_join_link.php", "medicine_join_link.php",
                    "todo_join_list.php" -> dev.isEmpty() ? err("device_required") : join(kind, dev, r);
            case "wallet_leave_link.php", "recipe_leave_link.php", "medicine_leave_link.php",
                    "todo_leave_list.php" -> leave(member(kind, id, dev), dev);
            case "wallet_link_members.php", "recipe_link_members.php", "medicine_link_members.php",
                    "todo_list_members.php" -> members(member(kind, id, dev), dev);
            // The app has no call that makes a fuel link, and vehicles sync over the wallet link:
            // fuel and vehicle records live beside any link the device belongs to.
            case "wallet_sync.php", "recipe_sync.php", "medicine_sync.php", "fuel_sync.php",
                    "vehicle_sync.php", "todo_sync.php" -> sync(kind,
                    member(kind.equals("fuel") || kind.equals("vehicle") ? null : kind, id, dev), dev, r);
            case "wallet_upload_image.php", "recipe_upload_image.php", "todo_upload_image.php" ->
                    upload(member(kind, id, dev), r);
            case "todo_rename_list.php" -> rename(member(kind, id, dev), r.s("name"));
            case "member_manage.php" -> manage(dev, r);
            case "todo_update_device_name.php" -> renameDevice(dev, r.s("device_name"));
            case "todo_register_token.php" -> token(dev, r.s("fcm_token"));
            default -> null;
        };
    }

    private Link member(String kind, int id, String dev) {
        Link l = byId.get(id);
        return l != null && (kind == null || l.kind.equals(kind)) && l.members.containsKey(dev) ? l : null;
    }

    private Link byCode(String kind, String code) {
        for (Link l : byId.values()) {
            if (l.kind.equals(kind) && l.code.equals(code.toUpperCase(Locale.ROOT))) return l;
        }
        return null;
    }

    private Member add(Link l, String dev, String name) {
        Member m = l.members.computeIfAbsent(dev, d -> {
            Member n = new Member();
            n.key = "m" + (++lastKey);
            n.joined = now();
            return n;
        });
        if (!name.isEmpty() || m.name == null) m.name = name;
        m.seen = now();
        return m;
    }

    private Map<String, Object> reply(Link l, Object... more) {
        Map<String, Object> m = l.kind.equals("todo")
                ? ok("list_id", l.id, "name", l.name, "icon", l.icon, "code", l.code)
                : ok("link_id", l.id, "code", l.code);
        m.putAll(obj(more));
        return m;
    }

    private Object create(String kind, String dev, StubServer.Req r) {
        if (kind.equals("todo") && r.s("name").isEmpty()) return err("name_required");
        Set<String> codes = new HashSet<>();
        for (Link l : byId.values()) codes.add(l.code);
        Link l = new Link();
        l.id = ++lastId;
        l.kind = kind;
        l.code = server.newCode(codes);
        l.name = r.s("name");
        l.icon = r.s("icon");
        byId.put(l.id, l);
        add(l, dev, r.s("device_name"));
        return reply(l);
    }

    private Object join(String kind, String dev, StubServer.Req r) {
        Link l = byCode(kind, r.s("code"));
        if (l == null) return err("not_found");
        add(l, dev, r.s("device_name"));
        return reply(l);
    }

    private Object leave(Link l, String dev) {
        if (l == null) return err("not_a_member");
        l.members.remove(dev);
        if (l.members.isEmpty()) byId.remove(l.id);
        return ok();
    }

    private Object members(Link l, String dev) {
        if (l == null) return err("not_a_member");
        List<Object> list = new ArrayList<>();
        l.members.forEach((d, m) -> list.add(obj("key", m.key, "device_name", m.name,
                "me", d.equals(dev), "joined_at", m.joined, "last_seen", m.seen)));
        return ok("members", list);
    }

    private Object rename(Link l, String name) {
        if (l == null) return err("not_a_member");
        if (name.isEmpty()) return err("name_required");
        l.name = name;
        return ok();
    }

    private Object token(String dev, String token) {
        if (dev.isEmpty() || token.isEmpty()) return err("missing_fields");
        tokens.put(dev, token);
        return ok();
    }

    private Object renameDevice(String dev, String name) {
        if (dev.isEmpty() || name.isEmpty()) return err("missing_fields");
        for (Link l : byId.values()) {
            Member m = l.members.get(dev);
            if (m != null) m.name = name;
        }
        return ok();
    }

    /** action "remove" drops the member with the given key; "takeover" moves a member's place
     *  (found by the link code) from its previous device id to this one. */
    private Object manage(String dev, StubServer.Req r) {
        String kind = r.s("kind");
        if (r.s("action").equals("remove")) {
            Link l = member(kind, r.i("id"), dev);
            if (l == null) return err("not_a_member");
            String gone = null;
            for (Map.Entry<String, Member> e : l.members.entrySet()) {
                if (e.getValue().key.equals(r.s("key"))) gone = e.getKey();
            }
            return gone == null ? err("not_found") : leave(l, gone);
        }
        if (!r.s("action").equals("takeover") || dev.isEmpty()) return err("bad_action");
        Link l = byCode(kind, r.s("code"));
        if (l == null) return err("not_found");
        Member old = l.members.remove(r.s("previous_device_id"));
        boolean tookOver = old != null && !dev.equals(r.s("previous_device_id"));
        if (old != null) l.members.put(dev, old);
        add(l, dev, r.s("device_name"));
        return ok("id", l.id, "code", l.code, "took_over", tookOver);
    }

    /**
     * Stores each pushed change (raising the watermark) and answers with every record changed
     * after {@code since} except the ones this very request wrote.
     */
    private Object sync(String family, Link l, String dev, StubServer.Req r) {
        if (l == null) return err("not_a_member");
        Member me = add(l, dev, r.s("device_name"));
        JsonArray changes;
        try {
            JsonElement e = JsonParser.parseString(r.s("changes_json").isEmpty() ? "[]" : r.s("changes_json"));
            changes = e.getAsJsonArray();
        } catch (RuntimeException e) {
            return err("bad_changes");
        }
        Map<String, Row> space = l.spaces.computeIfAbsent(family, f -> new LinkedHashMap<>());
        boolean todo = family.equals("todo");
        Set<String> written = new HashSet<>();
        for (JsonElement e : changes) {
            JsonObject c = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            String cid = c.has("client_id") && c.get("client_id").isJsonPrimitive()
                    ? c.get("client_id").getAsString() : "";
            if (cid.isEmpty()) continue;
            Row row = space.computeIfAbsent(cid, k -> new Row());
            JsonObject o = todo ? task(c, row.out, me) : record(c, row.out, dev, me);
            row.out = o;
            row.seq = ++seq;
            written.add(cid);
        }
        long since;
        try {
            since = Long.parseLong(r.s("since"));
        } catch (NumberFormatException e) {
            since = 0;
        }
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, Row> e : space.entrySet()) {
            if (e.getValue().seq > since && !written.contains(e.getKey())) out.add(e.getValue().out);
        }
        String next = String.valueOf(seq);
        return todo ? ok("list_name", l.name, "tasks", out, "next_since", next)
                : ok("members", l.members.size(), "records", out, "next_since", next);
    }

    /** A wallet-style record with who made and who last changed it. */
    private static JsonObject record(JsonObject c, JsonObject old, String dev, Member me) {
        JsonObject o = new JsonObject();
        o.addProperty("client_id", c.get("client_id").getAsString());
        boolean deleted = c.has("deleted") && c.get("deleted").getAsBoolean();
        o.addProperty("deleted", deleted);
        if (!deleted && c.has("data") && c.get("data").isJsonObject()) o.add("data", c.get("data"));
        o.addProperty("created_by", old != null ? old.get("created_by").getAsString() : dev);
        o.addProperty("created_by_name", old != null ? old.get("created_by_name").getAsString() : me.name);
        o.addProperty("updated_by", dev);
        o.addProperty("updated_by_name", me.name);
        return o;
    }

    /** A to-do task as pushed, with the server's id, stamp and who ticked it done. */
    private JsonObject task(JsonObject c, JsonObject old, Member me) {
        JsonObject o = c.deepCopy();
        o.addProperty("server_id", old != null ? old.get("server_id").getAsInt() : ++lastTask);
        boolean done = o.has("done") && o.get("done").getAsBoolean();
        boolean wasDone = old != null && old.has("done_by_name");
        o.remove("done_by_name");
        if (done) o.addProperty("done_by_name", wasDone ? old.get("done_by_name").getAsString() : me.name);
        o.addProperty("server_updated_at", now());
        return o;
    }

    private Object upload(Link l, StubServer.Req r) {
        if (l == null) return err("not_a_member");
        StubServer.Upload u = r.file("image");
        if (u == null) return err("no_image");
        String e = StubServer.imageError(u);
        return e != null ? err(e) : ok("url", server.save(u));
    }
}
