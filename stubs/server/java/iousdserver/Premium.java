// Part of the small stand-in for the app's server: premium. premium_status is a licence server
// and this stand-in holds no licence, so it always refuses; requests are kept and answered
// unpaid; a referrer code is accepted when it is another known device's code.
package iousdserver;

import static iousdserver.StubServer.err;
import static iousdserver.StubServer.now;
import static iousdserver.StubServer.obj;
import static iousdserver.StubServer.ok;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Premium {

    private final StubServer server;
    private final List<Map<String, Object>> requests = new ArrayList<>();
    private final Map<String, String> referrers = new HashMap<>();

    Premium(StubServer server) {
        this.server = server;
    }

    /** A device's referral code, derived from its id. */
    static String code(String device) {
        return Long.toString(device.hashCode() & 0xFFFFFFFFL, 36).toUpperCase(Locale.ROOT);
    }

    Object handle(String ep, StubServer.Req r) {
        String dev = r.s("device_id");
        switch (ep) {
            case "premium_status.php":
                return err("no_licence");
            case "premium_request.php":
                if (dev.isEmpty() || r.s("kind").isEmpty()) return err("missing_fields");
                Map<String, Object> req = obj("id", requests.size() + 1, "kind", r.s("kind"), "plan", r.s("plan"),
                        "price", r.s("price"), "status", "unpaid");
                requests.add(obj("request", req, "device_id", dev, "offer_id", r.i("offer_id"), "at", now()));
                return ok("request", req);
            case "premium_set_referrer.php":
                String code = r.s("code").toUpperCase(Locale.ROOT);
                if (dev.isEmpty()) return err("missing_fields");
                if (code.equals(code(dev))) return err("self");
                for (String other : server.devices.keySet()) {
                    if (code(other).equals(code)) {
                        referrers.put(dev, other);
                        return ok();
                    }
                }
                return err("not_found");
            default:
                return null;
        }
    }
}
