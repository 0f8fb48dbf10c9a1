/*
 * Stand-in server: the app's backend (https://app-server.example/api/v1/<name>.php, the log endpoint
 * https://logs.example/api/v1/log.php and the call socket at the preferences SERVER_IP/SERVER_PORT) is a host that
 * is not here. This is a small working replacement written from the app's callers: an HTTPS server on port 443 and a
 * text-line socket server, with in-memory state. The JVM that runs the app maps both names to 127.0.0.1
 * (-Djdk.net.hosts.file) and trusts the certificate that the build makes with keytool (target/standin.jks).
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {
    public static final String HOST = "app-server.example";
    /** This machine's address that the names map to (build/hosts); 127.0.0.1 unless -Dstandin.ip says another. */
    public static final String IP = System.getProperty("standin.ip", "127.0.0.1");
    private static StandInServer running;

    /** A signed-up host (the app's user). */
    public static class Host {
        public String mobile, name = "", company = "", pin = "", key, kioskid = "", location = "", about = "";
        public String img = "", apptype = "company", customApp = "", accountId = "", deptId = "", houseId = "";
        public String userType = "", blockstatus = "false", text = "", deviceToken = "";
        public int otpSent;
        /** The 6-digit code the app last registered with getcode.php (the kiosk and QR login check it). */
        public String securityCode = "";
        /** Visitor mobiles this host blocked, and those it always allows (report.php). */
        public final Set<String> blocked = ConcurrentHashMap.newKeySet(), alwaysAllowed = ConcurrentHashMap.newKeySet();
        /** What the host saved through the web pages (savedata.php), by data type; "iagree" among them. */
        public final Map<String, String> saved = new ConcurrentHashMap<>();
        public String welcomeNid = "";
        public int testCalls;
    }

    /**
     * A visitor's call at a host (a kiosk call, a test call, a scheduled guest's arrival or a visitor link). Its
     * state moves with what the host's app does: ringing, then received (REC, MSG, MCL on the socket or callstate.php
     * action=REC), then allow (ALW) or reject (DEC); end when it closes unanswered (the host's END, the visitor
     * leaving, or the time out); blocked when the host blocked the visitor.
     */
    public static class Visit {
        public String vk, key, hostMobile, name = "", company = "", mobile = "", message = "", face = "";
        public String vtype = "call", state = "ringing", reply = "", exitCode = "", endedBy = "";
        public long time;
        /** The FCM data the real server pushes to the host for this visit; null when it pushes nothing. */
        public Map<String, String> push;
        /** For a visitor link: when it stops answering (a day after it is made). */
        public long linkExpires;

        public boolean open() {
            return state.equals("ringing") || state.equals("received");
        }

        /** The action word syncvisitors.php gives: allow, reject or receive. */
        public String action() {
            return state.equals("allow") ? "allow" : state.equals("reject") || state.equals("blocked") ? "reject" : "receive";
        }
    }

    /** A visit a host scheduled (schedule.php): sid is the invite code, txid the transaction id. */
    public static class Invite {
        public String sid, txid, hostMobile, name = "", mobile = "", address = "", reason = "", email = "";
        public String start = "", end = "", face = "";
        public long date;
        public boolean done;
    }

    /** A card in a host's inbox (sync_notification.php, the "notification" push). */
    public static class Notification {
        public String nId, to, title = "", message = "", from = "", bigImg = "", smallImg = "", btnNames = "";
        public boolean actions, expires;
        public long dateTime;
        public String status = "";
    }

    /** A service hosts can subscribe to (the Subscribe screen). */
    public static class Subscription {
        public String sid, title = "", msg = "", img = "", stype = "";
        public final Set<String> subscribers = ConcurrentHashMap.newKeySet();
    }

    /** A host's household member or vehicle (thingsadd.php). */
    public static class Thing {
        public String key, owner, widgettype, name = "", number = "", type = "", img = "", valid = "true";
        public long addedOn;
    }

    /** A number the caller-id lookup knows from the operator: a spammer or a known caller. */
    public static class Caller {
        public String number, name = "", place = "", calltype = "", img = "";
        public boolean spam;
    }

    /** One FCM message the real server would send to a host's device. */
    public static class Push {
        public final String to;
        public final Map<String, String> data;

        Push(String to, Map<String, String> data) {
            this.to = to;
            this.data = data;
        }
    }

    /** An organisation that hosts register into with its account key. */
    public static class Organisation {
        public String name, apptype;
        public final JSONArray buildings = new JSONArray(), houses = new JSONArray(), usertypes = new JSONArray();
        /** Hosts who join it wait for approval (blocked with a pending text) until approve() is called. */
        public boolean needsApproval;

        public Organisation addBuilding(String id, String name) {
            buildings.put(obj("id", id, "name", name));
            return this;
        }

        public Organisation addHouse(String id, String name, String buildingId) {
            houses.put(obj("id", id, "name", name, "buildingid", buildingId));
            return this;
        }

        public Organisation addUserType(String id, String name) {
            usertypes.put(obj("id", id, "name", name));
            return this;
        }
    }

    public final Map<String, Host> hosts = new ConcurrentHashMap<>();
    public final Map<String, Organisation> organisations = new ConcurrentHashMap<>();
    public final Map<String, byte[]> images = new ConcurrentHashMap<>();
    public final Map<String, Visit> visits = new ConcurrentHashMap<>();
    public final Map<String, Invite> invites = new ConcurrentHashMap<>();
    public final Map<String, Notification> notifications = new ConcurrentHashMap<>();
    public final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    public final Map<String, Thing> things = new ConcurrentHashMap<>();
    public final Map<String, Caller> callers = new ConcurrentHashMap<>();
    /** Visitor ratings by the visitor's mobile (rate.php). */
    public final Map<String, List<Float>> ratings = new ConcurrentHashMap<>();
    /** Reports hosts sent about visitors (report.php), as JSON objects {vk, h, mb, report}. */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    /** QR login tokens (a web or kiosk session waiting for a host's scan) and the host that signed them in. */
    public final Map<String, String> qrLogins = new ConcurrentHashMap<>();
    /** Visitor links by their token. */
    public final Map<String, Visit> links = new ConcurrentHashMap<>();
    /** Log lines the app uploaded (log.php), by the device's uuid. */
    public final Map<String, List<String>> logs = new ConcurrentHashMap<>();
    /** Devices that answered an alive push (alive.php), with the time. */
    public final Map<String, Long> alive = new ConcurrentHashMap<>();
    /** Every push the server would have sent, oldest first. */
    public final List<Push> pushes = new CopyOnWriteArrayList<>();
    /** The server name and scheme updateuser.php type=devicetk tells the app to use from then on. */
    public String dns = HOST, urlType = "https";
    private int socketLinesRead;
    /** Makes every key unique even when the clock stands still (Robolectric's clock is paused in tests). */
    private final java.util.concurrent.atomic.AtomicInteger sequence = new java.util.concurrent.atomic.AtomicInteger();
    /** Every request the server answered, as "name.php?query", for a test to read. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    private HttpsServer https;
    public final CallSocketServer socket = new CallSocketServer();

    /** One request: the query, the body as text and, where it is JSON, parsed. */
    public static class Call {
        public final Map<String, String> query;
        public final String body;

        Call(Map<String, String> query, String body) {
            this.query = query;
            this.body = body;
        }

        public String q(String name) {
            String v = query.get(name);
            return v == null ? "" : v;
        }

        public JSONObject json() {
            try {
                return body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        public JSONArray array() {
            try {
                return new JSONArray(body);
            } catch (Exception e) {
                return new JSONArray();
            }
        }
    }

    /** Answers one endpoint: a JSONObject, a JSONArray or a String (a page). */
    public interface Endpoint {
        Object answer(Call call) throws Exception;
    }

    /** Starts the server once for this JVM and gives it back; later calls give the running one. */
    public static synchronized StandInServer start() {
        if (running == null) {
            StandInServer server = new StandInServer();
            try {
                server.listen(Integer.getInteger("standin.port", 443));
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
            running = server;
        }
        return running;
    }

    public StandInServer() {
        Endpoints.register(this);
        ProfileEndpoints.register(this);
        VisitorEndpoints.register(this);
        CallEndpoints.register(this);
        InviteEndpoints.register(this);
        InboxEndpoints.register(this);
        HomeEndpoints.register(this);
    }

    public void on(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    void listen(int port) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        char[] pass = System.getProperty("standin.storepass", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.jks"))) {
            store.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(IP, port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        socket.start();
    }

    public void stop() {
        https.stop(0);
        socket.stop();
    }

    /** The address the app is told to use for the socket (this machine). */
    public String socketIp() {
        return IP;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        requests.add(name + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
        byte[] out;
        String type = "application/json";
        int status = 200;
        try {
            if (path.startsWith("/img/") && images.containsKey(name)) {
                out = images.get(name);
                type = "image/png";
            } else {
                Endpoint endpoint = endpoints.get(name);
                if (endpoint == null) {
                    status = 404;
                    out = "{}".getBytes(StandardCharsets.UTF_8);
                } else {
                    Object answer = endpoint.answer(new Call(query, body));
                    if (answer instanceof String) {
                        type = "text/html";
                    }
                    out = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            status = 500;
            out = ("{\"result\":\"false\",\"msg\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    // ---- helpers the endpoints share ----

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String unb64(String text) {
        return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
    }

    /** Keeps an image and gives the base64 of its URL, the form the app reads image fields in. */
    public String storeImage(String id, byte[] png) {
        images.put(id + ".png", png);
        return b64("https://" + HOST + "/img/" + id + ".png");
    }

    public Host host(String mobile) {
        return mobile == null ? null : hosts.get(mobile);
    }

    public static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                o.put(String.valueOf(pairs[i]), pairs[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** The host's photo (uploaded with updateuser.php type=bimg), or a plain square. */
    public String hostImage(Host host) {
        return host.img.isEmpty() ? storeImage("host_" + host.mobile, face()) : host.img;
    }

    /** A small page for the app's WebView: its script defines what the app calls (init) and calls android.*. */
    public static String page(String title, String body, String script) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + title + "</title>"
                + "<script>" + script + "</script></head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    public List<String> requestsTo(String name) {
        List<String> found = new ArrayList<>();
        for (String r : requests) {
            if (r.equals(name) || r.startsWith(name + "?")) {
                found.add(r);
            }
        }
        return found;
    }

    // ---- what the visitor, the organisation's admin and the server's operator do (a test calls these) ----

    /** Forgets everything (hosts, visits, invites, cards ...), for a test that starts from an empty server. */
    public synchronized void reset() {
        hosts.clear();
        organisations.clear();
        images.clear();
        visits.clear();
        invites.clear();
        notifications.clear();
        subscriptions.clear();
        things.clear();
        callers.clear();
        ratings.clear();
        reports.clear();
        qrLogins.clear();
        links.clear();
        logs.clear();
        alive.clear();
        pushes.clear();
        requests.clear();
        dns = HOST;
        urlType = "https";
        socket.received.clear();
        socket.dropHosts();
        socketLinesRead = 0;
    }

    /** A host signed up on the server, as reguser.php leaves it (for a test that starts with a known host). */
    public Host addHost(String mobile, String name, String company, String pin) {
        Host host = new Host();
        host.mobile = mobile;
        host.name = name;
        host.company = company;
        host.pin = pin;
        host.location = company;
        host.key = UUID.randomUUID().toString().replace("-", "");
        host.kioskid = "K" + Math.abs(mobile.hashCode() % 100000);
        hosts.put(mobile, host);
        return host;
    }

    /** An organisation hosts join with its account key; add its buildings, houses and user types on the result. */
    public Organisation addOrganisation(String key, String name, String apptype, boolean needsApproval) {
        Organisation org = new Organisation();
        org.name = name;
        org.apptype = apptype;
        org.needsApproval = needsApproval;
        organisations.put(key, org);
        return org;
    }

    /** The admin approves a host (or lifts a block): the account opens and the "blockstatus_1" push goes out. */
    public Map<String, String> approve(String mobile) {
        Host host = requireHost(mobile);
        host.blockstatus = "false";
        host.text = "";
        return notify(mobile, "Account active", "Your account is active now.", "Admin", false, "", "", "blockstatus_1");
    }

    /** The admin blocks a host's account, with the reason ActivityBlocked shows: the "blockstatus_0" push. */
    public Map<String, String> blockAccount(String mobile, String reason) {
        Host host = requireHost(mobile);
        host.blockstatus = "true";
        host.text = reason;
        return notify(mobile, "Account blocked", reason, "Admin", false, "", "", "blockstatus_0");
    }

    /**
     * A visitor at the host's kiosk rings the host. The call gets a new visitor key; its push is the "call" message
     * (or, for a visitor the host always allows, the "vcheck" message of a visit let in; for a blocked visitor,
     * none: the visit is stored as rejected).
     */
    public Visit ring(String hostMobile, String visitorName, String company, String mobile, String message) {
        Host host = requireHost(hostMobile);
        Visit visit = newVisit(hostMobile, visitorName, company, mobile, message);
        if (host.blocked.contains(visitorKeyOf(mobile, visit.vk))) {
            visit.state = "blocked";
            visit.reply = "Blocked by host";
            return visit;
        }
        if (!mobile.isEmpty() && host.alwaysAllowed.contains(mobile)) {
            visit.state = "allow";
            visit.reply = "Always allowed";
            visit.push = push(hostMobile, map("callAction", "vcheck", "name", visitorName, "company", company,
                    "face", visit.face, "issync", "true"));
            return visit;
        }
        visit.push = push(hostMobile, callData("call", visit));
        return visit;
    }

    /**
     * The visit with this key, with every line the host's app sent on the socket applied first; a call that rang
     * 120 s unanswered is missed (the app's own CallTimer is 120 s).
     */
    public synchronized Visit visit(String vk) {
        List<String> lines = socket.received;
        for (; socketLinesRead < lines.size(); socketLinesRead++) {
            apply(lines.get(socketLinesRead));
        }
        Visit visit = visits.get(vk);
        if (visit != null && visit.open() && System.currentTimeMillis() - visit.time >= 120000) {
            visit.state = "end";
            visit.endedBy = "TIMEOUT";
        }
        return visit;
    }

    /** One socket line: ACTION:field:...:vk. */
    private void apply(String line) {
        String[] f = line.split(":");
        if (f.length < 2) {
            return;
        }
        Visit visit = visits.get(f[f.length - 1]);
        if (visit == null) {
            return;
        }
        switch (f[0]) {
            case "REC":
            case "MSG":
            case "MCL":
                if (visit.state.equals("ringing")) {
                    visit.state = "received";
                }
                break;
            case "ALW":
            case "DEC":
                if (visit.open()) {
                    visit.state = f[0].equals("ALW") ? "allow" : "reject";
                    visit.reply = f.length > 3 ? replyText(f[2]) : "";
                }
                break;
            case "END":
                if (visit.open()) {
                    visit.state = "end";
                    visit.endedBy = f.length > 2 ? f[2] : "";
                }
                break;
            default:
                break;
        }
    }

    /** The reply the host sent with ALW or DEC: Base64 text, "NO_MESSAGE" for none, or a plain auto reply. */
    private static String replyText(String field) {
        try {
            String text = unb64(field);
            if (text.equals("NO_MESSAGE")) {
                return "";
            }
            return b64(text).equals(field.trim()) ? text : field;
        } catch (Exception e) {
            return field;
        }
    }

    /**
     * The visitor walks away from the kiosk: an unanswered call ends (missed), the server sends END:vk on the socket
     * and the "endcall" push (given back, also kept in pushes).
     */
    public Map<String, String> endCall(String vk) {
        Visit visit = visit(vk);
        if (visit != null && visit.open()) {
            visit.state = "end";
            visit.endedBy = "VISITOR";
        }
        socket.send("END:" + vk);
        return push(visit == null ? "" : visit.hostMobile, map("callAction", "endcall", "visitorKey", vk));
    }

    /** The server's keep-alive push to a host's device. */
    public Map<String, String> alivePush(String hostMobile) {
        return push(hostMobile, map("callAction", "alive"));
    }

    /** A card for a host's inbox (no buttons when btnNames is empty; "Yes,No" gives two): the "notification" push. */
    public Map<String, String> addNotification(String hostMobile, String title, String message, String from,
                                               boolean expires, String btnNames) {
        return notify(hostMobile, title, message, from, expires, btnNames, "", "card");
    }

    /** The same with a big image. */
    public Map<String, String> addNotification(String hostMobile, String title, String message, String from,
                                               boolean expires, String btnNames, byte[] bigPng) {
        String id = "note_big_" + next();
        return notify(hostMobile, title, message, from, expires, btnNames, storeImage(id, bigPng), "card");
    }

    Notification newNotification(String hostMobile, String title, String message, String from, boolean expires,
                                 String btnNames, String bigImg) {
        requireHost(hostMobile);
        Notification note = new Notification();
        note.nId = "N" + System.currentTimeMillis() + next();
        note.to = hostMobile;
        note.title = title;
        note.message = message;
        note.from = from;
        note.expires = expires;
        note.btnNames = btnNames;
        note.actions = !btnNames.isEmpty();
        note.bigImg = bigImg;
        note.smallImg = storeImage("note_" + note.nId, face());
        note.dateTime = System.currentTimeMillis();
        notifications.put(note.nId, note);
        return note;
    }

    private Map<String, String> notify(String hostMobile, String title, String message, String from, boolean expires,
                                       String btnNames, String bigImg, String type) {
        Notification note = newNotification(hostMobile, title, message, from, expires, btnNames, bigImg);
        return push(hostMobile, map("callAction", "notification", "title", note.title, "message", note.message,
                "from", note.from, "type", type, "dateTime", String.valueOf(note.dateTime), "bigImg", note.bigImg,
                "smallImg", note.smallImg, "action_btn", String.valueOf(note.actions), "btn_names", note.btnNames,
                "isExpire", String.valueOf(note.expires), "nId", note.nId));
    }

    /** A service hosts can subscribe to. */
    public Subscription addSubscription(String title, String msg, String stype) {
        Subscription sub = new Subscription();
        sub.sid = "S" + next();
        sub.title = title;
        sub.msg = msg;
        sub.stype = stype;
        sub.img = storeImage("sub_" + sub.sid, face());
        subscriptions.put(sub.sid, sub);
        return sub;
    }

    /** A visit scheduled for a host from elsewhere (the organisation's portal), for the host's next sync. */
    public Invite addInvite(String hostMobile, String name, String mobile, String address, String reason, long date) {
        requireHost(hostMobile);
        Invite invite = new Invite();
        invite.hostMobile = hostMobile;
        invite.name = name;
        invite.mobile = mobile;
        invite.address = address;
        invite.reason = reason;
        invite.date = date;
        invite.start = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(date));
        invite.sid = newInviteCode();
        invite.txid = "TX" + System.currentTimeMillis() + next();
        invites.put(invite.sid, invite);
        return invite;
    }

    /** The invited guest arrives at the kiosk with the invite code: the invite is done, the visit is let in, and
     * the "scheduled" push goes to the host. */
    public Map<String, String> arrive(String sid) {
        Invite invite = invites.get(sid);
        if (invite == null) {
            throw new IllegalArgumentException("no invite " + sid + " on the stand-in server");
        }
        invite.done = true;
        Visit visit = newVisit(invite.hostMobile, invite.name, invite.address, invite.mobile, invite.reason);
        visit.vtype = "scheduled";
        visit.state = "allow";
        invite.face = visit.face;
        visit.push = push(invite.hostMobile, map("callAction", "scheduled", "name", invite.name,
                "company", invite.address, "i", visit.face, "sid", invite.sid, "time", String.valueOf(visit.time),
                "vk", invite.txid));
        return visit.push;
    }

    /** A household member the organisation already lists for a host. */
    public Thing addMember(String hostMobile, String name, String mobile, String usertype) {
        return addThing(hostMobile, "member", name, mobile, usertype, null);
    }

    /** A vehicle the organisation already lists for a host. */
    public Thing addVehicle(String hostMobile, String plate, String vhtype) {
        return addThing(hostMobile, "vehicle", "", plate, vhtype, null);
    }

    Thing addThing(String owner, String widgettype, String name, String number, String type, String key) {
        requireHost(owner);
        Thing thing = new Thing();
        thing.key = key == null || key.isEmpty() || things.containsKey(key) ? md5(owner + next()) : key;
        thing.owner = owner;
        thing.widgettype = widgettype;
        thing.name = name;
        thing.number = widgettype.equals("vehicle") ? number.replaceAll("[^A-Za-z0-9]", "").toUpperCase() : number;
        thing.type = type;
        thing.addedOn = System.currentTimeMillis();
        things.put(thing.key, thing);
        return thing;
    }

    /** A number the operator knows as spam, for the caller-id lookup. */
    public Caller markSpam(String number, String name, String place) {
        Caller caller = addCaller(number, name, place, "Spam");
        caller.spam = true;
        return caller;
    }

    /** A number the operator knows (a delivery service, a bank ...), for the caller-id lookup. */
    public Caller addCaller(String number, String name, String place, String calltype) {
        Caller caller = new Caller();
        caller.number = digits(number);
        caller.name = name;
        caller.place = place;
        caller.calltype = calltype;
        caller.img = storeImage("caller_" + caller.number, face());
        callers.put(caller.number, caller);
        return caller;
    }

    /**
     * A visitor who found the host away leaves a visit through the kiosk; the host gets this link (the SMS the real
     * server sends), which NewVisitor opens.
     */
    public String createVisitorLink(String hostMobile, String visitorName, String company, String mobile, String message) {
        requireHost(hostMobile);
        Visit visit = newVisit(hostMobile, visitorName, company, mobile, message);
        visit.vtype = "link";
        visit.state = "end";
        visit.linkExpires = System.currentTimeMillis() + 24L * 3600 * 1000;
        String token = md5(visit.vk).substring(0, 12);
        links.put(token, visit);
        return "https://" + HOST + "/v/visit.php?id=" + token;
    }

    /** The link stops answering. */
    public void expireLink(String link) {
        Visit visit = links.get(link.substring(link.indexOf("id=") + 3));
        if (visit != null) {
            visit.linkExpires = 0;
        }
    }

    /** A web or kiosk session waiting to be signed in by a host's scan: the QR text ("l,<token>"). */
    public String qrLoginCode() {
        String token = UUID.randomUUID().toString().replace("-", "");
        qrLogins.put(token, "");
        return "l," + token;
    }

    /** The pushes sent to one host, oldest first. */
    public List<Map<String, String>> pushesTo(String mobile) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Push p : pushes) {
            if (p.to.equals(mobile)) {
                found.add(p.data);
            }
        }
        return found;
    }

    private Host requireHost(String mobile) {
        Host host = host(mobile);
        if (host == null) {
            throw new IllegalArgumentException("no host with mobile " + mobile + " on the stand-in server");
        }
        return host;
    }

    int next() {
        return sequence.incrementAndGet();
    }

    /** A 6-digit invite code no other invite has. */
    String newInviteCode() {
        String sid;
        do {
            sid = String.valueOf(100000 + new java.security.SecureRandom().nextInt(900000));
        } while (invites.containsKey(sid));
        return sid;
    }

    Map<String, String> push(String to, Map<String, String> data) {
        pushes.add(new Push(to, data));
        return data;
    }

    Visit newVisit(String hostMobile, String name, String company, String mobile, String message) {
        Visit visit = new Visit();
        // Longer than 13 characters: the app only matches a socket END whose key is.
        visit.vk = "vk" + String.format("%013d%04d", System.currentTimeMillis(), next());
        visit.key = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        visit.hostMobile = hostMobile;
        visit.name = name;
        visit.company = company;
        visit.mobile = mobile;
        visit.message = message;
        visit.time = System.currentTimeMillis();
        visit.face = storeFace(visit.vk, face());
        visits.put(visit.vk, visit);
        return visit;
    }

    /** The push data of a call or a test call (MessageService reads these keys). */
    Map<String, String> callData(String action, Visit visit) {
        return map("callAction", action, "name", visit.name, "company", visit.company, "face", visit.face,
                "mobile", visit.mobile, "msg", visit.message, "visitorKey", visit.vk, "key", visit.key,
                "rating", rating(visit.mobile), "time", String.valueOf(visit.time));
    }

    /** The visitor's mean rating over every host's rate.php, "0" when none. */
    public String rating(String mobile) {
        List<Float> list = ratings.get(mobile);
        if (mobile.isEmpty() || list == null || list.isEmpty()) {
            return "0";
        }
        float sum = 0;
        for (float r : list) {
            sum += r;
        }
        return String.format(java.util.Locale.US, "%.1f", sum / list.size());
    }

    /** What block and always-allow key a visitor by: the mobile, or the visit key for a visitor without one. */
    static String visitorKeyOf(String mobile, String vk) {
        return mobile == null || mobile.isEmpty() ? vk : mobile;
    }

    /** The last ten digits of a phone number ("+91 98765-43210" and "9876543210" are one number). */
    public static String digits(String number) {
        String d = number == null ? "" : number.replaceAll("[^0-9]", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    static Map<String, String> map(String... pairs) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
        }
        return m;
    }

    /**
     * Keeps a visitor's photo as the server names them: <id>_thumb.jpg with the full size at <id>.jpg (CallerActivity
     * derives one from the other); gives the base64 of the thumbnail's URL.
     */
    public String storeFace(String id, byte[] png) {
        images.put(id + "_thumb.jpg", png);
        images.put(id + ".jpg", png);
        return b64("https://" + HOST + "/img/" + id + "_thumb.jpg");
    }

    /** A plain solid square PNG, where a card or a face needs a picture. */
    public static byte[] face() {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }
}
