// Part of the small stand-in for the app's server: feedback threads per device (list, send with
// up to three images, edit one's own message). Every reply carries the device's whole thread list.
package iousdserver;

import static iousdserver.StubServer.err;
import static iousdserver.StubServer.now;
import static iousdserver.StubServer.ok;

import java.util.ArrayList;
import java.util.List;

final class Feedback {

    private static final List<String> TYPES = List.of("suggestion", "problem", "question", "opinion", "other");

    private static final class Message {
        long id;
        String from, body, at, edited_at;
        List<String> images = new ArrayList<>();
        transient String crashLog;
    }

    private static final class Thread {
        long id;
        String type, status = "open", created_at, updated_at;
        int unread;
        List<Message> messages = new ArrayList<>();
        transient String device, appVersion, model;
    }

    private final StubServer server;
    private final List<Thread> threads = new ArrayList<>();
    private long lastMessage;

    Feedback(StubServer server) {
        this.server = server;
    }

    Object handle(String ep, StubServer.Req r) {
        String dev = r.s("device_id");
        if (!ep.startsWith("feedback_")) return null;
        if (dev.isEmpty()) return err("device_required");
        switch (ep) {
            case "feedback_list.php":
                return ok("threads", mine(dev, r.l("after_id")));
            case "feedback_send.php":
                return send(dev, r);
            case "feedback_edit.php":
                for (Thread t : threads) {
                    for (Message m : t.messages) {
                        if (m.id != r.l("message_id") || !t.device.equals(dev) || !"user".equals(m.from)) continue;
                        if (r.s("message").isEmpty()) return err("empty");
                        m.body = r.s("message");
                        m.edited_at = t.updated_at = now();
                        return ok("thread_id", t.id, "threads", mine(dev, 0));
                    }
                }
                return err("not_found");
            default:
                return null;
        }
    }

    /** The device's threads, newest activity first; unread counts replies after {@code afterId}. */
    private List<Thread> mine(String dev, long afterId) {
        List<Thread> out = new ArrayList<>();
        for (Thread t : threads) {
            if (!t.device.equals(dev)) continue;
            t.unread = 0;
            for (Message m : t.messages) if ("admin".equals(m.from) && m.id > afterId) t.unread++;
            out.add(t);
        }
        out.sort((a, b) -> b.updated_at.compareTo(a.updated_at));
        return out;
    }

    private Object send(String dev, StubServer.Req r) {
        if (r.files.size() > 3) return err("too_many_images");
        for (StubServer.Upload u : r.files) {
            String e = StubServer.imageError(u);
            if (e != null) return err(e.equals("too_large") ? "image_too_large" : e);
        }
        if (r.s("message").isEmpty() && r.files.isEmpty()) return err("empty");
        Thread t = null;
        for (Thread x : threads) if (x.id == r.l("thread_id") && x.device.equals(dev)) t = x;
        if (t == null && r.l("thread_id") > 0) return err("not_found");
        if (t != null && "closed".equals(t.status)) return err("closed");
        if (t == null) {
            if (!TYPES.contains(r.s("type"))) return err("bad_type");
            t = new Thread();
            t.id = threads.size() + 1;
            t.type = r.s("type");
            t.device = dev;
            t.created_at = now();
            threads.add(t);
        }
        t.appVersion = r.s("app_version");
        t.model = r.s("device");
        Message m = new Message();
        m.id = ++lastMessage;
        m.from = "user";
        m.body = r.s("message");
        m.at = t.updated_at = now();
        m.crashLog = r.s("crash_log");
        for (StubServer.Upload u : r.files) m.images.add(server.save(u));
        t.messages.add(m);
        return ok("thread_id", t.id, "threads", mine(dev, 0));
    }
}
