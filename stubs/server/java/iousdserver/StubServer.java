// A small stand-in for the app's own servers: the main API (files/*.php), gold prices (price/),
// the metal chart (api/historical.php), the news server (news/) and the restaurant images, on the
// JDK's HttpServer with Gson. Everything it answers is computed from what devices sent it (kept in
// memory) or from its data files (classpath iousdserver/data/).
package iousdserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** The server zone the app assumes for its "yyyy-MM-dd HH:mm:ss" stamps. */
    static final ZoneId ZONE = ZoneId.of("Asia/Beirut");
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int MAX_IMAGE = 5 * 1024 * 1024;

    private final HttpServer http;
    private final Random random = new Random();
    private final Map<String, JsonElement> dataFiles = new HashMap<>();
    /** Uploaded files by name, served back under files/uploads/. */
    private final Map<String, byte[]> uploads = new HashMap<>();
    /** Every device id seen, with its last device name. */
    final Map<String, String> devices = new HashMap<>();
    private final Links links = new Links(this);
    private final Recipes recipes = new Recipes(this);
    private final Prices prices = new Prices(this);
    private final News news = new News(this);
    private final Feedback feedback = new Feedback(this);
    private final Premium premium = new Premium(this);

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("iousd server stand-in at " + s.baseUrl()
                + "  (run the app with -Diousd.server=" + s.baseUrl() + ")");
        Thread.currentThread().join();
    }

    /** A raw reply: status, content type and body. */
    record Reply(int status, String type, byte[] body) {}

    /** One uploaded file part. */
    record Upload(String name, String filename, byte[] data) {}

    /** The request's query, form and multipart text fields, and its file parts. */
    static final class Req {
        final Map<String, String> f = new HashMap<>();
        final List<Upload> files = new ArrayList<>();

        String s(String k) { return f.getOrDefault(k, "").trim(); }

        long l(String k) {
            try { return Long.parseLong(s(k)); } catch (NumberFormatException e) { return 0; }
        }

        int i(String k) { return (int) l(k); }

        Upload file(String name) {
            for (Upload u : files) if (u.name.equals(name)) return u;
            return null;
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req();
            form(ex.getRequestURI().getRawQuery(), r);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                form(new String(body, StandardCharsets.UTF_8), r);
            } else if (type.startsWith("multipart/form-data")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), r);
            }
            Object out;
            synchronized (this) {
                out = route(ex.getRequestURI().getPath().substring(1), r);
            }
            reply = out instanceof Reply ? (Reply) out : out == null
                    ? json(404, err("not_found")) : json(200, out);
        } catch (RuntimeException e) {
            reply = json(500, err(String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private Object route(String path, Req r) {
        String dev = r.s("device_id");
        if (!dev.isEmpty()) {
            String name = r.s("device_name");
            devices.put(dev, name.isEmpty() ? devices.getOrDefault(dev, "") : name);
        }
        if (path.startsWith("price/")) return prices.gold(path.substring(6));
        if (path.equals("api/historical.php")) return prices.history(r);
        if (path.startsWith("news/")) return news.handle(path.substring(5), r);
        if (!path.startsWith("files/")) return null;
        String ep = path.substring(6);
        if (ep.startsWith("uploads/")) {
            byte[] b = uploads.get(ep.substring(8));
            return b == null ? null : new Reply(200, ep.endsWith(".png") ? "image/png" : "image/jpeg", b);
        }
        if (ep.startsWith("images/")) return new Reply(200, "image/png", png(ep));
        Object out = links.handle(ep, r);
        if (out == null) out = recipes.handle(ep, r);
        if (out == null) out = prices.handle(ep);
        if (out == null) out = feedback.handle(ep, r);
        if (out == null) out = premium.handle(ep, r);
        return out;
    }

    // ---- Shared helpers -----------------------------------------------------------------

    /** A JSON object from key/value pairs, in order. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("success", true);
        m.putAll(obj(kv));
        return m;
    }

    static Map<String, Object> err(String error) {
        return obj("success", false, "error", error);
    }

    static Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=utf-8",
                GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static String now() {
        return ZonedDateTime.now(ZONE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** A fresh share code not in {@code taken}; codes are compared upper-case. */
    String newCode(Set<String> taken) {
        while (true) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) b.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            if (!taken.contains(b.toString())) return b.toString();
        }
    }

    /** A data file from the classpath folder iousdserver/data/, parsed once. */
    JsonElement data(String name) {
        return dataFiles.computeIfAbsent(name, n -> {
            InputStream in = StubServer.class.getResourceAsStream("/iousdserver/data/" + n);
            if (in == null) throw new IllegalStateException("missing data file " + n);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        });
    }

    /** Why an upload can't be kept as an image ("not_an_image", "too_large"), or null. */
    static String imageError(Upload u) {
        byte[] b = u.data;
        boolean jpeg = b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8;
        boolean png = b.length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
        boolean webp = b.length > 12 && new String(b, 8, 4, StandardCharsets.ISO_8859_1).equals("WEBP");
        if (!jpeg && !png && !webp) return "not_an_image";
        return b.length > MAX_IMAGE ? "too_large" : null;
    }

    /** Keeps an upload and returns the URL it is served at. */
    String save(Upload u) {
        String ext = (u.data[0] & 0xFF) == 0x89 ? ".png" : ".jpg";
        String name = "u" + (uploads.size() + 1) + ext;
        uploads.put(name, u.data);
        return baseUrl() + "files/uploads/" + name;
    }

    private static void form(String s, Req r) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) r.f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static final Pattern NAME = Pattern.compile(" name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Splits a multipart body into text fields and file parts. */
    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] b = new byte[body.length + 2];
        b[0] = '\r';
        b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        byte[] sep = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, sep, 0);
        while (pos >= 0 && pos + sep.length + 2 <= b.length && b[pos + sep.length] != '-') {
            int start = pos + sep.length + 2;
            int next = indexOf(b, sep, start);
            int head = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(b, start, head - start, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers);
            Matcher file = FILENAME.matcher(headers);
            byte[] content = Arrays.copyOfRange(b, head + 4, next);
            if (name.find()) {
                if (file.find()) r.files.add(new Upload(name.group(1), file.group(1), content));
                else r.f.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = from; i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A plain placeholder PNG: a two-tone gradient whose colour comes from the name. */
    static byte[] png(String seed) {
        int w = 240, h = 160, c = seed.hashCode();
        int red = 90 + (c & 0x7F), green = 90 + ((c >> 8) & 0x7F), blue = 90 + ((c >> 16) & 0x7F);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int light = (x + y) * 60 / (w + h);
                raw.write(Math.min(255, red + light));
                raw.write(Math.min(255, green + light));
                raw.write(Math.min(255, blue + light));
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            raw.writeTo(d);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int n = data.length;
        long v = crc.getValue();
        out.writeBytes(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
    }
}
