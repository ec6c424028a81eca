// Stand-in for the app's backend server, written from the app's requests and parsers (see
// shared DESIGN.md "Backend stand-in" and GAPS.md §4). The real server is not available, so this
// one keeps its state in memory, seeded from backend-seed.json, on http://127.0.0.1:8910.
// Test class path only. Tests call start(), reset() and stop(); main() starts it for manual runs.
package stubs.backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.IntBinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {

    public static final int PORT = 8910;
    public static final String BASE = "http://localhost:" + PORT;
    public static final String EXPIRED = "La sesión ha caducado";

    // The running server's reset and stop actions live in the system properties, so that every
    // class loader (Robolectric makes one per sandbox) sees the one server bound to the port.
    private static final String KEY = "stubs.backend.control";
    private static final String GETS = " /splashurl /eventnumberurl /getlocationsurl /getonelocationsurl /getforumquestionurl /obteneragenda /gettransferallurl /getflightinfourl ";
    private static final String POSTS = " /loginurl /sendcheckdurl /newpassurl /sendimageurl /createforumquestionurl /sendratingurl /sendquestionurl /updatevehicleurl /newvehicleurl /editpassengerurl /updatepassengerstatsurl /updatevehicledataurl /createchaturl ";
    private static final String[] AGENDA_NULLS = {"description", "location", "locationName", "locationId", "buttonname", "buttonurl",
            "speakersId", "speakersName", "speakersLastName", "speakersCompany", "comments", "speakersImage", "locationImage"};
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    private JSONObject db;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();

    /** An answer with a status other than 200 and a plain-text body. */
    static class Reply extends Exception {
        final int code;

        Reply(int code, String body) {
            super(body);
            this.code = code;
        }
    }

    public static void main(String[] args) {
        start();
    }

    /** Starts the server with freshly loaded seed data, unless it is already running. */
    public static synchronized void start() {
        if (control() != null) return;
        try {
            final BackendServer backend = new BackendServer();
            backend.load();
            final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", backend::handle);
            server.start();
            // Index 0 reloads the seed and index 1 stops the server; Runnable comes from the boot
            // class loader, so every sandbox can cast and run them.
            System.getProperties().put(KEY, new Runnable[]{backend::load, () -> server.stop(0)});
            System.out.println("Backend stand-in on " + BASE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops all sessions and changes: the state is the seed again. */
    public static synchronized void reset() {
        if (control() == null) start();
        else control()[0].run();
    }

    public static synchronized void stop() {
        if (control() == null) return;
        control()[1].run();
        System.getProperties().remove(KEY);
    }

    private static Runnable[] control() {
        return (Runnable[]) System.getProperties().get(KEY);
    }

    /**
     * Seed dates are day offsets from today, written out here in the formats the app parses, so
     * startDay -1 becomes yesterday as dd/MM/yyyy and the data never goes stale.
     */
    private synchronized void load() {
        try {
            db = new JSONObject(new String(readAll(BackendServer.class.getResourceAsStream("/backend-seed.json")), UTF_8));
            sessions.clear();
            images.clear();
            db.put("chats", new JSONArray());
            for (JSONObject u : rows("users")) {
                // Only the SHA-512 hex of the seed password is kept; login and password change
                // compare it, ignoring case, with what the app sends.
                if (u.has("password")) u.put("passHash", sha512((String) u.remove("password")));
                u.put("ratings", new JSONObject()).put("questions", new JSONArray());
            }
            for (JSONObject e : rows("events")) {
                e.put("start", day(e.getInt("startDay"), DMY)).put("end", day(e.getInt("endDay"), DMY))
                        .put("image", BASE + "/images/event" + e.get("id") + ".png").put("logo", BASE + "/images/logo" + e.get("id") + ".png");
            }
            for (JSONObject l : rows("locations")) l.put("image", BASE + "/images/location" + l.get("id") + ".png");
            for (JSONObject a : rows("agenda")) {
                for (String k : AGENDA_NULLS) if (!a.has(k)) a.put(k, JSONObject.NULL);
                String d = day(a.getInt("day"), ISO);
                a.put("start", stamp(d, a.getString("start"))).put("end", stamp(d, a.getString("end")))
                        .put("date", day(a.getInt("day"), DMY)).put("askView", a.optBoolean("askView")).put("starsView", a.optBoolean("starsView"));
            }
            for (JSONObject q : rows("forum")) q.put("dateAt", day(q.getInt("day"), DMY));
            for (JSONObject t : rows("travels")) {
                t.put("departureDate", day(t.getInt("departureDay"), DMY)).put("arrivalDate", day(t.getInt("arrivalDay"), DMY));
            }
            for (JSONObject v : rows("vehicles")) {
                v.put("dateAt", day(v.getInt("day"), YMD));
                for (JSONObject p : list(v.getJSONArray("passengers"))) {
                    // A passenger without its own type, terminal, airport or hour takes the
                    // vehicle's.
                    for (String k : new String[]{"type", "terminal", "airport", "hour"}) if (!p.has(k)) p.put(k, v.get(k));
                    p.put("date", p.optString("date", v.getString("dateAt"))).put("status", p.optInt("status")).put("statusTime", p.optString("statusTime", ""));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized, so requests run one at a time over the shared db, sessions and images.
     */
    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Object r = route(ex, path, form(ex));
            if (r instanceof byte[]) {
                out = (byte[]) r;
                type = path.endsWith(".pdf") ? "application/pdf" : "image/png";
            } else {
                out = r.toString().getBytes(UTF_8);
                if (r instanceof String) type = "text/html; charset=utf-8";
            }
        } catch (Reply e) {
            code = e.code;
            out = e.getMessage().getBytes(UTF_8);
            type = "text/plain; charset=utf-8";
        } catch (Exception e) {
            code = 400;
            out = String.valueOf(e).getBytes(UTF_8);
            type = "text/plain; charset=utf-8";
        }
        System.out.println("Backend: " + ex.getRequestMethod() + " " + path + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        // For HttpExchange, -1 means no body, while 0 would mean a chunked one.
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(HttpExchange ex, String p, Map<String, String> f) throws Exception {
        Headers h = ex.getRequestHeaders();
        if (p.startsWith("/images/")) {
            String name = p.substring(8);
            if (images.containsKey(name)) return images.get(name);
            if (!name.endsWith(".png")) throw new Reply(404, "no encontrado");
            // Unknown .png names get a drawn 256x256 picture: a darker disc of radius 64 (64² =
            // 4096) on a lighter square, both colours taken from the name's hash, so a name always
            // gives the same picture.
            final int hue = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.9f);
            final int dark = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.7f, 0.6f);
            return png(256, 256, (x, y) -> (x - 128) * (x - 128) + (y - 128) * (y - 128) < 4096 ? dark : hue);
        }
        if (p.startsWith("/qr/") && p.endsWith(".png")) {
            JSONObject u = find("users", "userName", p.substring(4, p.length() - 4));
            final BitMatrix m = new QRCodeWriter().encode("MECARD:N:" + u.getString("fullUserName") + ";EMAIL:" + u.getString("email") + ";;",
                    BarcodeFormat.QR_CODE, 300, 300, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            return png(m.getWidth(), m.getHeight(), (x, y) -> m.get(x, y) ? 0 : 0xFFFFFF);
        }
        if (p.startsWith("/boarding/") && p.endsWith(".pdf")) {
            JSONObject t = find("travels", "idf", p.substring(10, p.length() - 4));
            return pdf(find("users", "userName", t.getString("user")).getString("fullUserName") + " - " + t.getString("company") + " "
                    + t.getString("flightCode") + " - PNR " + t.getString("PNR") + " - " + t.getString("departureDate") + " " + t.getString("departureHour"));
        }
        if (p.startsWith("/providersmap/")) {
            JSONObject e = find("events", "registerToken", p.substring(14));
            StringBuilder s = new StringBuilder("<html><body><h2>" + e.getString("name") + "</h2><ul>");
            for (JSONObject pr : rows("providers", "eid", e.get("id"))) {
                s.append("<li><a href=\"#").append(pr.get("id")).append('-').append(pr.getString("name").replace(' ', '_'))
                        .append("\">").append(pr.getString("name")).append("</a></li>");
            }
            return s.append("</ul></body></html>").toString();
        }
        boolean post = "POST".equals(ex.getRequestMethod());
        // The lists are padded with spaces so only whole paths match; a known path with the other
        // method gives 405, anything else 404.
        if (!(post ? POSTS : GETS).contains(" " + p + " ")) {
            throw (POSTS + GETS).contains(" " + p + " ") ? new Reply(405, "método no permitido") : new Reply(404, "no encontrado");
        }
        if (p.equals("/splashurl")) {
            JSONArray ids = new JSONArray(h.getFirst("eventsArray"));
            JSONArray data = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                for (JSONObject e : rows("events", "id", ids.getJSONObject(i).get("id"))) {
                    data.put(new JSONObject().put("id", e.getInt("id")).put("token", e.getString("registerToken")).put("picture", e.getString("image"))
                            .put("register", e.getBoolean("register")).put("name", e.getString("name")));
                }
            }
            return new JSONObject().put("data", data);
        }
        if (p.equals("/loginurl")) {
            List<JSONObject> found = rows("users", "userName", f.get("username"));
            if (found.isEmpty() || !found.get(0).getString("passHash").equalsIgnoreCase(f.get("pass"))) throw new Reply(401, "no autorizado");
            JSONObject u = found.get(0);
            String token = UUID.randomUUID().toString();
            sessions.put(token, u);
            u.put("playerId", f.containsKey("playerId") ? f.get("playerId") : JSONObject.NULL);
            JSONObject user = new JSONObject().put("qr", BASE + "/qr/" + u.getString("userName") + ".png");
            for (String k : new String[]{"email", "imageUrl", "userName", "fullUserName", "role", "share"}) user.put(k, u.get(k));
            return new JSONObject().put("uid", u.get("id").toString()).put("token", token).put("refresh_token", UUID.randomUUID().toString()).put("user", user);
        }
        String token = h.getFirst("token") != null ? h.getFirst("token") : f.get("token");
        JSONObject u = token == null ? null : sessions.get(token);
        // Sessions live only in memory, so after reset() or a restart every token gives 401 with
        // EXPIRED.
        if (u == null) throw new Reply(401, EXPIRED);
        String eid = h.getFirst("eid") != null ? h.getFirst("eid") : f.get("eid");
        switch (p) {
            case "/eventnumberurl": {
                JSONArray data = new JSONArray();
                JSONArray ids = u.getJSONArray("events");
                for (int i = 0; i < ids.length(); i++) data.put(find("events", "id", ids.get(i)));
                return new JSONObject().put("meta", new JSONObject().put("count", data.length())).put("data", data);
            }
            case "/sendcheckdurl":
                u.put("share", !u.getBoolean("share"));
                return new JSONObject().put("share", u.getBoolean("share"));
            case "/newpassurl":
                if (!u.getString("passHash").equalsIgnoreCase(f.get("oldpass"))) throw new Reply(400, "contraseña incorrecta");
                u.put("passHash", need(f, "newpass").toLowerCase());
                return new JSONObject().put("msg", "ok");
            case "/sendimageurl": {
                byte[] img = Base64.getMimeDecoder().decode(need(f, "imagebase64"));
                // A PNG file begins with one byte and then the letters PNG, which is all that is
                // checked here.
                if (img.length < 8 || img[1] != 'P' || img[2] != 'N' || img[3] != 'G') throw new Reply(400, "la imagen no es PNG");
                String name = "user_" + u.getString("userName") + ".png";
                images.put(name, img);
                u.put("imageUrl", BASE + "/images/" + name);
                return new JSONObject().put("imageUrl", u.get("imageUrl"));
            }
            case "/getlocationsurl":
                return new JSONObject().put("data", new JSONArray(rows("locations", "eid", eid))).put("categoryTwo", new JSONArray(rows("categories", "eid", eid)));
            case "/getonelocationsurl":
                return new JSONObject().put("data", new JSONArray(rows("locations", "id", h.getFirst("id"))));
            case "/getforumquestionurl":
                return new JSONObject().put("data", new JSONArray(rows("forum", "tid", h.getFirst("tid"))));
            case "/createforumquestionurl": {
                JSONObject q = new JSONObject().put("id", nextId("forum", "id")).put("tid", Integer.parseInt(need(f, "tid"))).put("uid", u.getInt("id"))
                        .put("user", u.getString("fullUserName")).put("question", need(f, "question"))
                        .put("dateAt", LocalDate.now().format(DMY)).put("hour", LocalTime.now().format(HM));
                db.getJSONArray("forum").put(q);
                return new JSONObject().put("data", q);
            }
            case "/obteneragenda": {
                JSONObject ev = find("events", "id", eid);
                JSONArray data = new JSONArray();
                TreeMap<Integer, String> dates = new TreeMap<>();
                for (JSONObject a : rows("agenda", "eid", eid)) {
                    String aid = a.get("id").toString();
                    StringBuilder asked = new StringBuilder();
                    for (JSONObject q : rows(u.getJSONArray("questions"), "aid", aid)) {
                        asked.append(asked.length() > 0 ? "\n" : "").append(q.getString("question"));
                    }
                    data.put(new JSONObject(a.toString()).put("rating", u.getJSONObject("ratings").optString(aid, "")).put("comments", asked.toString()));
                    dates.put(a.getInt("day"), a.getString("date"));
                }
                return new JSONObject().put("data", data).put("dates", new JSONArray(dates.values()))
                        .put("evento", ev.getString("name")).put("questions", ev.getBoolean("questions"));
            }
            case "/sendratingurl": {
                String aid = find("agenda", "id", need(f, "aid")).get("id").toString();
                int rate = Integer.parseInt(need(f, "rate"));
                u.getJSONObject("ratings").put(aid, String.valueOf(rate));
                return new JSONObject().put("data", new JSONObject().put("aid", Integer.parseInt(aid)).put("rate", rate));
            }
            case "/sendquestionurl": {
                find("agenda", "id", need(f, "aid"));
                JSONObject q = new JSONObject().put("aid", need(f, "aid")).put("question", need(f, "question"));
                u.getJSONArray("questions").put(q);
                return new JSONObject().put("data", q);
            }
            case "/getflightinfourl": {
                List<JSONObject> contact = rows("contacts", "user", u.getString("userName"), "eid", eid);
                JSONObject transfer = new JSONObject();
                for (String k : new String[]{"image", "name", "telephone", "email", "idUser"}) {
                    transfer.put(k, contact.isEmpty() ? JSONObject.NULL : contact.get(0).get(k));
                }
                return new JSONObject().put("data", new JSONArray(rows("travels", "user", u.getString("userName"), "eid", eid))).put("transfer", transfer);
            }
            case "/createchaturl": {
                String receiver = need(f, "receiver");
                List<JSONObject> chats = rows("chats", "from", u.get("id"), "to", receiver, "eid", eid);
                JSONObject chat = chats.isEmpty() ? null : chats.get(0);
                if (chat == null) {
                    chat = new JSONObject().put("id", nextId("chats", "id")).put("from", u.getInt("id")).put("to", Integer.parseInt(receiver)).put("eid", Integer.parseInt(eid));
                    db.getJSONArray("chats").put(chat);
                }
                return new JSONObject().put("data", chat.getInt("id"));
            }
            case "/gettransferallurl": {
                String terminal = h.getFirst("terminal");
                JSONArray data = new JSONArray();
                for (JSONObject v : rows("vehicles", "eid", eid, "type", h.getFirst("current"))) {
                    if ("ALTTODO".equalsIgnoreCase(terminal) || v.getString("terminal").equalsIgnoreCase(terminal)) data.put(v);
                }
                return new JSONObject().put("data", data).put("typevehicle", db.getJSONArray("typevehicle"));
            }
            case "/updatevehicleurl": {
                JSONObject v = find("vehicles", "eid", eid, "idvehicle", need(f, "tvid"));
                find("typevehicle", "id", need(f, "type"));
                v.put("hour", need(f, "hora")).put("dateAt", need(f, "date")).put("vehicleType", f.get("type")).put("observations", need(f, "observations"));
                return new JSONObject().put("data", v);
            }
            case "/newvehicleurl": {
                JSONObject[] vp = passenger(eid, need(f, "id"));
                find("typevehicle", "id", need(f, "vtype"));
                takeOut(vp[0], vp[1]);
                JSONObject v = new JSONObject(vp[0].toString()).put("idvehicle", nextId("vehicles", "idvehicle")).put("type", need(f, "type"))
                        .put("vehicleType", f.get("vtype")).put("hour", vp[1].getString("hour")).put("observations", "").put("passengers", new JSONArray().put(vp[1]));
                v.remove("phone");
                db.getJSONArray("vehicles").put(v);
                return new JSONObject().put("data", v);
            }
            case "/editpassengerurl": {
                JSONObject pm = passenger(eid, need(f, "id"))[1];
                for (String k : new String[]{"airport", "terminal", "flight", "date", "hour"}) pm.put(k, need(f, k));
                return new JSONObject().put("data", pm);
            }
            case "/updatepassengerstatsurl": {
                JSONObject pm = passenger(eid, need(f, "id"))[1];
                pm.put("status", Integer.parseInt(need(f, "status"))).put("statusTime", LocalTime.now().format(HM));
                return new JSONObject().put("data", pm);
            }
            default: { // "/updatevehicledataurl": moves the passenger from vehicle otvid to vehicle dtvid
                JSONObject[] vp = passenger(eid, need(f, "id"));
                if (!vp[0].get("idvehicle").toString().equals(need(f, "otvid"))) throw new Reply(409, "el pasajero no va en ese vehículo");
                JSONObject dest = find("vehicles", "eid", eid, "idvehicle", need(f, "dtvid"));
                takeOut(vp[0], vp[1]);
                dest.getJSONArray("passengers").put(vp[1]);
                return new JSONObject().put("data", dest);
            }
        }
    }

    private JSONObject[] passenger(String eid, String id) throws Exception {
        for (JSONObject v : rows("vehicles", "eid", eid)) {
            for (JSONObject pm : rows(v.getJSONArray("passengers"), "id", id)) return new JSONObject[]{v, pm};
        }
        throw new Reply(404, "no encontrado");
    }

    private static void takeOut(JSONObject vehicle, JSONObject passenger) throws Exception {
        JSONArray list = vehicle.getJSONArray("passengers");
        for (int i = list.length() - 1; i >= 0; i--) if (list.get(i) == passenger) list.remove(i);
    }

    private List<JSONObject> rows(String table, Object... kv) throws Exception {
        return rows(db.getJSONArray(table), kv);
    }

    /** The objects of the array whose values equal the given ones (key, value, key, value...), compared as text. */
    private static List<JSONObject> rows(JSONArray array, Object... kv) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        next:
        for (JSONObject o : list(array)) {
            // Values compare as text, so 3 and "3" match, and a missing key matches only a null
            // value or the text "null".
            for (int k = 0; k < kv.length; k += 2) if (!String.valueOf(o.opt((String) kv[k])).equals(String.valueOf(kv[k + 1]))) continue next;
            out.add(o);
        }
        return out;
    }

    private JSONObject find(String table, Object... kv) throws Exception {
        List<JSONObject> r = rows(table, kv);
        if (r.isEmpty()) throw new Reply(404, "no encontrado");
        return r.get(0);
    }

    private static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    private int nextId(String table, String key) throws Exception {
        int max = 0;
        for (JSONObject o : rows(table)) max = Math.max(max, o.getInt(key));
        return max + 1;
    }

    private static String need(Map<String, String> f, String key) throws Reply {
        if (f.get(key) == null) throw new Reply(400, "falta el campo " + key);
        return f.get(key);
    }

    private static String day(int offset, DateTimeFormatter format) {
        return LocalDate.now().plusDays(offset).format(format);
    }

    private static JSONObject stamp(String isoDay, String hourMinute) throws Exception {
        return new JSONObject().put("date", isoDay + " " + hourMinute + ":00.000000").put("timezone_type", 3).put("timezone", "Europe/Madrid");
    }

    /** The text fields of a multipart/form-data body as OkHttp's MultipartBody writes it. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        if (type == null || !type.startsWith("multipart/form-data")) return f;
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int start = part.indexOf("\r\n\r\n");
            Matcher m = NAME.matcher(part);
            if (start < 0 || !m.find() || m.start() > start || !part.endsWith("\r\n")) continue;
            // Parts are split as ISO-8859-1 so each char is one byte, then the value is turned
            // back into bytes and read as UTF-8; the CRLF before the next boundary is dropped.
            f.put(m.group(1), new String(part.substring(start + 4, part.length() - 2).getBytes(ISO_8859_1), UTF_8));
        }
        return f;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static String sha512(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(UTF_8))) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static byte[] png(int width, int height, IntBinaryOperator rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb.applyAsInt(x, y));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF (the boarding pass) showing one line of text. */
    private static byte[] pdf(String text) {
        String content = "BT /F1 14 Tf 50 780 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                "<</Length " + content.length() + ">>stream\n" + content + "\nendstream",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>"};
        StringBuilder s = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each xref entry records where its object starts in the file, taken before that
            // object is appended.
            xref.append(String.format("%010d 00000 n \n", s.length()));
            s.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = s.length();
        s.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return s.toString().getBytes(ISO_8859_1);
    }
}
