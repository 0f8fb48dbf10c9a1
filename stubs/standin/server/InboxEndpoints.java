/*
 * The stand-in server's endpoints for the inbox and subscriptions (see StandInServer): sync_notification.php,
 * sn.php (the welcome card), notifyresp.php (a card's ACCEPT or REJECT) and subscriptions.php (the Subscribe
 * screen's list and its SUBSCRIBE / UNSUBSCRIBE). Each is written from the app's callers.
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.server.StandInServer.Host;
import standin.server.StandInServer.Notification;
import standin.server.StandInServer.Subscription;

import static standin.server.StandInServer.b64;
import static standin.server.StandInServer.md5;
import static standin.server.StandInServer.obj;
import static standin.server.StandInServer.unb64;

final class InboxEndpoints {
    private static final long DAY = 24L * 3600 * 1000;

    private InboxEndpoints() {
    }

    static void register(StandInServer s) {
        // The host's cards, newest first, at most l; cards that expire are gone after 24 hours.
        s.on("sync_notification.php", call -> {
            Host host = s.host(call.json().optString("uid"));
            if (host == null) {
                return obj("result", "false");
            }
            int limit;
            try {
                limit = Integer.parseInt(call.q("l"));
            } catch (NumberFormatException e) {
                limit = 15;
            }
            long now = System.currentTimeMillis();
            List<Notification> list = new ArrayList<>();
            for (Notification note : s.notifications.values()) {
                if (note.to.equals(host.mobile) && !(note.expires && now - note.dateTime >= DAY)) {
                    list.add(note);
                }
            }
            list.sort((a, b) -> Long.compare(b.dateTime, a.dateTime));
            JSONArray data = new JSONArray();
            for (Notification note : list.subList(0, Math.min(limit, list.size()))) {
                data.put(obj("nId", note.nId, "title", note.title, "message", note.message, "from", note.from,
                        "dateTime", String.valueOf(note.dateTime), "bigImg", note.bigImg, "smallImg", note.smallImg,
                        "action_btn", String.valueOf(note.actions), "btn_names", note.btnNames,
                        "isExpire", String.valueOf(note.expires)));
            }
            return obj("result", "success", "data", data);
        });

        // The welcome card, made once per host (auth = md5(base64(hostid))); it is pushed and comes with the next sync.
        s.on("sn.php", call -> {
            Host host = s.host(call.q("hostid"));
            if (host == null || !call.q("type").equals("welcome") || !call.q("auth").equals(md5(b64(host.mobile)))) {
                return obj("result", "false");
            }
            Notification note = s.notifications.get(host.welcomeNid);
            if (note == null) {
                String from = host.location.isEmpty() ? "Admin" : host.location;
                note = s.newNotification(host.mobile, "Welcome " + host.name,
                        "Notices from " + from + " and from the services you subscribe to will show here.",
                        from, false, "", "");
                host.welcomeNid = note.nId;
                s.push(host.mobile, StandInServer.map("callAction", "notification", "title", note.title,
                        "message", note.message, "from", note.from, "type", "welcome",
                        "dateTime", String.valueOf(note.dateTime), "bigImg", note.bigImg, "smallImg", note.smallImg,
                        "action_btn", "false", "btn_names", "", "isExpire", "false", "nId", note.nId));
            }
            return obj("result", "success", "key", note.nId, "status", note.status);
        });

        // The host's answer to a card with buttons (auth = md5(base64(userid))).
        s.on("notifyresp.php", call -> {
            JSONObject body = call.json();
            String userid = body.optString("userid");
            Notification note = s.notifications.get(body.optString("nid"));
            if (note == null || !note.to.equals(userid) || !body.optString("auth").equals(md5(b64(userid)))) {
                return obj("result", "false");
            }
            note.status = body.optString("action");
            return obj("result", "success", "key", note.nId, "status", note.status);
        });

        // list: every service with this host's status (yes/no); subscribe: the row's label after its toggle
        // ("UNSUBSCRIBE" once subscribed, "SUBSCRIBE" once left) sets the status. userkey = base64(host mobile).
        s.on("subscriptions.php", call -> {
            JSONObject body = call.json();
            Host host;
            try {
                host = s.host(unb64(body.optString("userkey")));
            } catch (IllegalArgumentException e) {
                host = null;
            }
            if (host == null) {
                return obj("result", "false", "msg", "Unknown host");
            }
            if (body.optString("type").equals("list")) {
                List<Subscription> list = new ArrayList<>(s.subscriptions.values());
                list.sort((a, b) -> a.title.compareToIgnoreCase(b.title));
                JSONArray output = new JSONArray();
                for (Subscription sub : list) {
                    output.put(obj("title", sub.title, "msg", sub.msg, "img", sub.img, "sid", sub.sid,
                            "stype", sub.stype, "status", sub.subscribers.contains(host.mobile) ? "yes" : "no"));
                }
                return obj("result", "success", "output", output);
            }
            if (body.optString("type").equals("subscribe")) {
                Subscription sub = s.subscriptions.get(body.optString("sid"));
                String action = body.optString("action");
                if (sub == null) {
                    return obj("result", "false", "msg", "Unknown service");
                }
                if (action.equalsIgnoreCase("UNSUBSCRIBE")) {
                    sub.subscribers.add(host.mobile);
                } else if (action.equalsIgnoreCase("SUBSCRIBE")) {
                    sub.subscribers.remove(host.mobile);
                } else {
                    return obj("result", "false", "msg", "Unknown action");
                }
                String status = sub.subscribers.contains(host.mobile) ? "yes" : "no";
                return obj("result", "success", "sid", sub.sid, "status", status,
                        "msg", status.equals("yes") ? "Subscribed to " + sub.title : "Unsubscribed from " + sub.title);
            }
            return obj("result", "false", "msg", "Unknown request");
        });
    }
}
