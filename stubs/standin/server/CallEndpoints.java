/*
 * The stand-in server's endpoints for calls and what runs beside them (see StandInServer): callstate.php (CAL and
 * REC; the call's state follows the host's socket lines, see StandInServer.visit), alive.php, callcheck.php (caller
 * id), the visitor link (visit.php) and log.php on logs.example. Each is written from the app's callers
 * (MessageService, CallerActivity, GsmCallReceiver, NewVisitor, VisitorLinkThread, LogWriter).
 */
package standin.server;

import java.text.SimpleDateFormat;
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

final class CallEndpoints {
    private CallEndpoints() {
    }

    static void register(StandInServer s) {
        // CAL (MessageService, on the call push) and REC (CallerActivity, on screen): is the call still open, and
        // if not, how it ended (ALW, DEC, or END for missed) and when.
        s.on("callstate.php", call -> {
            Visit visit = s.visit(call.q("vk"));
            if (visit == null) {
                return obj("result", "false");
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
            s.alive.put(call.json().optString("uuid"), System.currentTimeMillis());
            return obj("result", "success");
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
                            "calltype", "Host", "img", s.hostImage(host));
                }
            }
            for (Thing thing : s.things.values()) {
                if (thing.widgettype.equals("member") && digits(thing.number).equals(number)) {
                    Host owner = s.host(thing.owner);
                    return obj("result", "success", "name", thing.name, "loc", owner == null ? "" : owner.location,
                            "isspam", String.valueOf(!thing.valid.equals("true")), "calltype", "Member",
                            "img", s.storeImage("member_" + thing.key, StandInServer.face()));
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
            String mobile = unb64(call.q("u").replace(' ', '+'));
            if (visit == null || !mobile.equals(visit.hostMobile) || !call.q("authkey").equals(md5(b64(mobile)))
                    || System.currentTimeMillis() >= visit.linkExpires) {
                return obj("output", "false");
            }
            Host host = s.host(visit.hostMobile);
            return obj("output", "success", "type", "new", "name", visit.name, "company", visit.company,
                    "msg", visit.message, "img", visit.face,
                    "time", new SimpleDateFormat("dd MMM yyyy, HH:mm").format(new Date(visit.time)),
                    "vmb", visit.mobile, "title", host == null || host.location.isEmpty() ? "New visitor"
                            : "Visitor at " + host.location);
        });

        // The app's log upload (logs.example): [{"data": ...}, ...] kept by device; {"r": "success"} lets it delete.
        s.on("log.php", call -> {
            JSONArray lines = call.array();
            if (lines.length() == 0) {
                return obj("r", "false");
            }
            List<String> kept = s.logs.computeIfAbsent(call.q("uuid"), k -> new java.util.concurrent.CopyOnWriteArrayList<>());
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.optJSONObject(i);
                if (line != null) {
                    kept.add(line.optString("data"));
                }
            }
            return obj("r", "success");
        });
    }
}
