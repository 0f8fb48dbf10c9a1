/*
 * The stand-in server's endpoints for the Visitors tab and a visitor's details (see StandInServer):
 * syncvisitors.php, testcall.php, co.php (exit code), report.php (block, whitelist, report), rate.php and appset.php
 * (a page). Each is written from the app's callers (VisitorFragment, MessageService, DemoVisitorDialogListener,
 * VisitorDetails, VisitorExitThread, RatingActivity, AppSettingsClickListener).
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.server.StandInServer.Host;
import standin.server.StandInServer.Visit;

import static standin.server.StandInServer.b64;
import static standin.server.StandInServer.obj;
import static standin.server.StandInServer.page;
import static standin.server.StandInServer.unb64;

final class VisitorEndpoints {
    private VisitorEndpoints() {
    }

    static void register(StandInServer s) {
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
                return obj("result", "false");
            }
            Visit visit = s.newVisit(host.mobile, "Demo Visitor", "Demo Company", host.mobile,
                    "Hello, this is a test visit. Allow or deny me to try it out.");
            visit.vtype = "testcall";
            visit.push = s.push(host.mobile, s.callData("testcall", visit));
            host.testCalls++;
            return obj("result", "success");
        });

        // The exit code of a visit the host allowed: the visitor shows it at the gate to leave.
        s.on("co.php", call -> {
            JSONObject body = call.json();
            Visit visit = s.visit(body.optString("vk"));
            if (visit == null || !visit.hostMobile.equals(body.optString("h")) || !visit.state.equals("allow")) {
                return obj("output", "false");
            }
            visit.exitCode = body.optString("coc");
            return obj("output", "success");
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
                return obj("output", "false");
            }
            String mobile = body.optString("mb").isEmpty() && visit != null ? visit.mobile : body.optString("mb");
            String who = StandInServer.visitorKeyOf(mobile, body.optString("vk"));
            s.ratings.computeIfAbsent(who, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(rating);
            return obj("output", "success");
        });

        // The page AppSettingsClickListener opens: what to allow on this maker's phones (n = base64(manufacturer)).
        s.on("appset.php", call -> {
            String maker;
            try {
                maker = unb64(call.q("n").replace(' ', '+')).trim();
            } catch (IllegalArgumentException e) {
                maker = "";
            }
            String name = maker.isEmpty() ? "your phone" : maker.substring(0, 1).toUpperCase(Locale.ROOT) + maker.substring(1);
            return page("App settings", "<p>To ring you for every visitor, " + name + " must let the app run:</p><ol>"
                    + "<li>Settings, Apps, this app, Battery: do not optimise (no restriction).</li>"
                    + "<li>Allow auto start (start on boot) for this app.</li>"
                    + "<li>Notifications: allow, and show on the lock screen.</li>"
                    + "<li>Allow display over other apps.</li></ol>", "function init(saved){}");
        });
    }
}
