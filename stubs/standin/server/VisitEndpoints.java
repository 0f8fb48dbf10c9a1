/*
 * The stand-in server's endpoints for visitors and calls (see StandInServer): callstate.php, alive.php,
 * syncvisitors.php, testcall.php, co.php, report.php, rate.php, qrlogin.php, getcode.php, callcheck.php and the
 * visitor link (visit.php). Each is written from the app's callers: what the app sends, what it reads from the answer.
 */
package standin.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.server.StandInServer.Caller;
import standin.server.StandInServer.Host;
import standin.server.StandInServer.Thing;
import standin.server.StandInServer.Visit;

import static standin.server.StandInServer.b64;
import static standin.server.StandInServer.digits;
import static standin.server.StandInServer.md5;
import static standin.server.StandInServer.obj;
import static standin.server.StandInServer.unb64;

final class VisitEndpoints {
    private VisitEndpoints() {
    }

    static void register(StandInServer s) {
        // CAL (MessageService, on the call push) and REC (CallerActivity, on screen): is the call still open, and
        // if not, how it ended (ALW, DEC, or END for missed) and when.
        s.on("callstate.php", call -> {
            Visit visit = s.visit(call.q("vk"));
            if (visit == null) {
                return obj("result", "false", "isvalid", "false", "time", "", "callaction", "", "msg", "Unknown call");
            }
            if (call.q("action").equals("REC") && visit.state.equals("ringing")) {
                visit.state = "received";
            }
            String action = visit.state.equals("allow") ? "ALW" : visit.action().equals("reject") ? "DEC" : "END";
            return obj("result", "success", "isvalid", String.valueOf(visit.open()), "time", String.valueOf(visit.time),
                    "callaction", action);
        });

        // The answer to the alive push: the device is reachable.
        s.on("alive.php", call -> {
            String uuid = call.json().optString("uuid", call.q("uuid"));
            s.alive.put(uuid, System.currentTimeMillis());
            return obj("result", "success");
        });

        // The host's visitors, newest first, at most l; calls still ringing and test calls are left out.
        s.on("syncvisitors.php", call -> {
            JSONObject body = call.json();
            String mobile = body.optString("mobile");
            int limit = body.optInt("l", 10);
            List<Visit> list = new ArrayList<>();
            for (Visit visit : s.visits.values()) {
                if (visit.hostMobile.equals(mobile) && !visit.vtype.equals("testcall") && s.visit(visit.vk) != null
                        && !visit.open()) {
                    list.add(visit);
                }
            }
            list.sort((a, b) -> Long.compare(b.time, a.time));
            JSONArray out = new JSONArray();
            for (Visit visit : list.subList(0, Math.min(limit, list.size()))) {
                out.put(obj("name", visit.name, "company", visit.company, "mobile", visit.mobile, "face", visit.face,
                        "action", visit.action(), "visitormsg", visit.message.isEmpty() ? "" : b64(visit.message),
                        "vtype", visit.vtype, "visitorkey", visit.vk, "exitcode", visit.exitCode,
                        "dateTime", String.valueOf(visit.time)));
            }
            return out;
        });

        // A demo visitor calls the host: the "testcall" push, whose mobile is the host's own.
        s.on("testcall.php", call -> {
            JSONObject body = call.json();
            Host host = s.host(body.optString("hostid"));
            if (host == null || !body.optString("type").equals("testcall")) {
                return obj("result", "false", "msg", "Unknown host");
            }
            Visit visit = s.newVisit(host.mobile, "Demo Visitor", "Demo Company", host.mobile,
                    "Hello, this is a test visit. Allow or deny me to try it out.");
            visit.vtype = "testcall";
            visit.push = s.push(host.mobile, s.callData("testcall", visit));
            host.testCalls++;
            return obj("result", "success", "msg", "Test call is on its way");
        });

        // The exit code of a visit the host allowed: the visitor shows it at the gate to leave.
        s.on("co.php", call -> {
            JSONObject body = call.json();
            Visit visit = s.visit(body.optString("vk"));
            String code = body.optString("coc");
            if (visit == null || !visit.hostMobile.equals(body.optString("h"))) {
                return obj("output", "false", "msg", "Unknown visit");
            }
            if (!visit.state.equals("allow") || !code.matches("[0-9]{4}")) {
                return obj("output", "false", "msg", "No exit for this visit");
            }
            visit.exitCode = code;
            return obj("output", "success", "msg", "Exit code set");
        });

        // block and whitelist toggle the visitor for this host (btntype "0": now on, with the button's next label);
        // report keeps the host's text.
        s.on("report.php", call -> {
            JSONObject body = call.json();
            Host host = s.host(body.optString("h"));
            String vk = body.optString("vk");
            Visit visit = s.visit(vk);
            String mobile = body.optString("mb").isEmpty() && visit != null ? visit.mobile : body.optString("mb");
            if (host == null) {
                return obj("result", "false", "msg", "Unknown host");
            }
            switch (body.optString("type")) {
                case "block": {
                    String who = StandInServer.visitorKeyOf(mobile, vk);
                    if (host.blocked.add(who)) {
                        return obj("result", "success", "msg", "Visitor blocked", "btntype", "0", "btnname", "UNBLOCK");
                    }
                    host.blocked.remove(who);
                    return obj("result", "success", "msg", "Visitor unblocked", "btntype", "1", "btnname", "BLOCK");
                }
                case "whitelist":
                    if (mobile.isEmpty()) {
                        return obj("result", "false", "msg", "Visitor has no mobile");
                    }
                    if (host.alwaysAllowed.add(mobile)) {
                        return obj("result", "success", "msg", "Visitor will be allowed always", "btntype", "0",
                                "btnname", "APPROVAL REQ");
                    }
                    host.alwaysAllowed.remove(mobile);
                    return obj("result", "success", "msg", "Visitor needs approval again", "btntype", "1",
                            "btnname", "ALWAYS ALLOW");
                case "report":
                    if (body.optString("report").trim().isEmpty()) {
                        return obj("result", "false", "msg", "Report text is missing");
                    }
                    s.reports.add(obj("vk", vk, "h", host.mobile, "mb", mobile, "report", body.optString("report")));
                    return obj("result", "success", "msg", "Report submitted");
                default:
                    return obj("result", "false", "msg", "Unknown request");
            }
        });

        // A host rates a visitor (0.5 to 5); the mean goes out with the visitor's next calls.
        s.on("rate.php", call -> {
            JSONObject body = call.json();
            Host host = s.host(body.optString("h"));
            Visit visit = s.visit(body.optString("vk"));
            float rating;
            try {
                rating = Float.parseFloat(body.optString("r"));
            } catch (NumberFormatException e) {
                rating = 0;
            }
            if (host == null || rating <= 0 || rating > 5) {
                return obj("output", "false", "msg", "Rating not applied");
            }
            String mobile = body.optString("mb").isEmpty() && visit != null ? visit.mobile : body.optString("mb");
            String who = StandInServer.visitorKeyOf(mobile, body.optString("vk"));
            s.ratings.computeIfAbsent(who, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(rating);
            return obj("output", "success", "msg", "Rating applied");
        });

        // A scanned "l,<token>" signs the waiting session in, when the host's current security code comes with it.
        s.on("qrlogin.php", call -> {
            Host host = s.host(call.q("uid"));
            JSONObject body = call.json();
            String[] data = body.optString("data").split(",");
            String token = data.length > 1 ? data[1].trim() : "";
            if (host == null) {
                return obj("result", "false", "msg", "Unknown host");
            }
            if (host.securityCode.isEmpty() || !host.securityCode.equals(body.optString("code"))) {
                return obj("result", "false", "msg", "Security code does not match, refresh your code");
            }
            if (!call.q("cmd").equals("l") || !"".equals(s.qrLogins.get(token))) {
                return obj("result", "false", "msg", "QR code expired, reload it and scan again");
            }
            s.qrLogins.put(token, host.mobile);
            return obj("result", "success", "msg", "Login successful");
        });

        // The host's new security code (6 digits), which QR logins and the kiosk check.
        s.on("getcode.php", call -> {
            JSONObject body = call.json();
            Host host;
            try {
                host = s.host(unb64(body.optString("mobile")));
            } catch (IllegalArgumentException e) {
                host = null;
            }
            String code = body.optString("ps");
            if (host == null || !call.q("type").equals("code") || !code.matches("[0-9]{6}")) {
                return obj("output", "false", "type", call.q("type"), "msg", "Invalid code");
            }
            host.securityCode = code;
            return obj("output", "success", "type", "code");
        });

        // Caller id for a number not in the host's contacts: the operator's list (spam among it), then hosts,
        // members and visitors the server knows.
        s.on("callcheck.php", call -> {
            String number;
            try {
                number = digits(unb64(call.q("p").replace(' ', '+')));
            } catch (IllegalArgumentException e) {
                number = "";
            }
            if (number.isEmpty()) {
                return obj("result", "false");
            }
            Caller caller = s.callers.get(number);
            if (caller != null) {
                return obj("result", "success", "name", caller.name, "loc", caller.place,
                        "isspam", String.valueOf(caller.spam), "calltype", caller.calltype, "img", caller.img);
            }
            for (Host host : s.hosts.values()) {
                if (digits(host.mobile).equals(number)) {
                    return obj("result", "success", "name", host.name, "loc", host.location, "isspam", "false",
                            "calltype", "Host", "img", hostImage(s, host));
                }
            }
            for (Thing thing : s.things.values()) {
                if (thing.widgettype.equals("member") && digits(thing.number).equals(number)) {
                    Host owner = s.host(thing.owner);
                    return obj("result", "success", "name", thing.name, "loc", owner == null ? "" : owner.location,
                            "isspam", String.valueOf(!thing.valid.equals("true")), "calltype", "Member",
                            "img", s.storeImage("member_" + thing.key, StandInServer.face(thing.name)));
                }
            }
            Visit last = null;
            for (Visit visit : s.visits.values()) {
                if (!visit.mobile.isEmpty() && digits(visit.mobile).equals(number)
                        && (last == null || visit.time > last.time)) {
                    last = visit;
                }
            }
            if (last != null) {
                return obj("result", "success", "name", last.name, "loc", last.company, "isspam", "false",
                        "calltype", "Visitor", "img", last.face);
            }
            return obj("result", "false");
        });

        // The visitor link (https://app-server.example/v/visit.php?id=...), opened by the host it was sent to:
        // NewVisitor adds uuid, authkey = md5(base64(mobile)) and u = base64(mobile).
        s.on("visit.php", call -> {
            Visit visit = s.links.get(call.q("id"));
            if (visit == null) {
                return obj("output", "false", "msg", "Invalid link");
            }
            String mobile;
            try {
                mobile = unb64(call.q("u").replace(' ', '+'));
            } catch (IllegalArgumentException e) {
                mobile = "";
            }
            if (!mobile.equals(visit.hostMobile) || !call.q("authkey").equals(md5(b64(mobile)))) {
                return obj("output", "false", "msg", "This link is for another host");
            }
            if (System.currentTimeMillis() >= visit.linkExpires) {
                return obj("output", "expired", "msg", "Link has been expired");
            }
            Host host = s.host(visit.hostMobile);
            return obj("output", "success", "type", "new", "name", visit.name, "company", visit.company,
                    "msg", visit.message, "img", visit.face,
                    "time", new SimpleDateFormat("dd MMM yyyy, HH:mm").format(new Date(visit.time)),
                    "vmb", visit.mobile, "title", host == null || host.location.isEmpty() ? "New visitor"
                            : "Visitor at " + host.location);
        });
    }

    /** The host's photo (uploaded with updateuser.php type=bimg), or a drawn face. */
    static String hostImage(StandInServer s, Host host) {
        return host.img.isEmpty() ? s.storeImage("host_" + host.mobile, StandInServer.face(host.name)) : host.img;
    }
}
