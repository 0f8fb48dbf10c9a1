/*
 * The stand-in server's endpoints for scheduled visits (see StandInServer): schedule.php, schedulesync.php (sync and
 * del) and invite_form.php, the invite form page. Each is written from the app's callers (ScheduleVisit,
 * ScheduleFragment, VisitsResponseHandler).
 */
package standin.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.server.StandInServer.Host;
import standin.server.StandInServer.Invite;

import static standin.server.StandInServer.b64;
import static standin.server.StandInServer.obj;

final class InviteEndpoints {
    private InviteEndpoints() {
    }

    static void register(StandInServer s) {
        // A new invite (type "insert": rid = txid, id = sid, the invite code) or a change to a pending one
        // (type "update").
        s.on("schedule.php", call -> {
            JSONObject body = call.json();
            Host host = s.host(body.optString("hostmb"));
            if (host == null) {
                return obj("result", "false", "msg", "Unknown host");
            }
            String name = body.optString("vname");
            long start;
            try {
                start = parse(body.optString("schdate"));
            } catch (ParseException e) {
                return obj("result", "false", "msg", "Date and time are not valid");
            }
            Invite invite = s.invites.get(body.optString("sid"));
            boolean update = invite != null && invite.hostMobile.equals(host.mobile) && !invite.done;
            if (!update) {
                invite = new Invite();
                invite.hostMobile = host.mobile;
                invite.sid = s.newInviteCode();
                invite.txid = "TX" + System.currentTimeMillis() + s.next();
            }
            invite.name = name;
            invite.mobile = body.optString("vphone");
            invite.address = body.optString("company");
            invite.reason = body.optString("vreason");
            invite.email = body.optString("email");
            invite.start = body.optString("schdate");
            invite.end = body.optString("enddate");
            invite.date = start;
            s.invites.put(invite.sid, invite);
            if (update) {
                return obj("result", "success", "type", "update", "id", invite.sid, "msg", "Invite updated for " + name);
            }
            return obj("result", "success", "type", "insert", "rid", invite.txid, "id", invite.sid,
                    "msg", "Invite sent to " + name + ", invite code " + invite.sid);
        });

        // sync: the host's invites, newest visit first (isdone "1" once the guest came); del: cancel a pending one.
        s.on("schedulesync.php", call -> {
            JSONObject body = call.json();
            Host host = s.host(body.optString("hid"));
            String type = body.optString("type", call.q("type"));
            if (host == null) {
                return obj("result", "false");
            }
            if (type.equals("sync")) {
                List<Invite> list = new ArrayList<>();
                for (Invite invite : s.invites.values()) {
                    if (invite.hostMobile.equals(host.mobile)) {
                        list.add(invite);
                    }
                }
                list.sort((a, b) -> Long.compare(b.date, a.date));
                JSONArray out = new JSONArray();
                for (Invite invite : list) {
                    out.put(obj("txid", invite.txid, "name", invite.name, "sid", invite.sid, "address", invite.address,
                            "isdone", invite.done ? "1" : "0", "mobile", invite.mobile,
                            "date", String.valueOf(invite.date), "img", invite.face, "reason", invite.reason));
                }
                return obj("result", "success", "output", out);
            }
            if (type.equals("del")) {
                Invite invite = s.invites.get(body.optString("sid"));
                if (invite == null || !invite.hostMobile.equals(host.mobile) || invite.done) {
                    return obj("result", "false");
                }
                s.invites.remove(invite.sid);
                return obj("result", "success", "sid", invite.sid);
            }
            return obj("result", "false");
        });

        // The invite form page, Base64-encoded: ScheduleVisit gives it to WebView.loadData(..., "base64").
        s.on("invite_form.php", call -> {
            Host host = s.host(call.q("uid"));
            String title = host != null && host.apptype.equals("house") ? "Invite a guest" : "Schedule a visit";
            return b64(form(title));
        });
    }

    static long parse(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setLenient(false);
        return format.parse(date).getTime();
    }

    /**
     * The form: fields name, purpose, mobile, address, email, start_date, end_date. The dates come from the app's
     * pickers (android.calendar), the guest from the contacts (android.callNative("contact")), and SEND INVITE gives
     * the form to android.performClick as JSON. The app calls setValues(field, value) (startdate, enddate, name,
     * phone, email) and init(json).
     */
    static String form(String title) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + title + "</title>"
                + "<script>"
                + "var fields={startdate:'start_date',enddate:'end_date',name:'name',phone:'mobile',email:'email'};"
                + "function el(id){return document.getElementById(id);}"
                + "function setValues(field,value){var id=fields[field]||field;if(el(id)){el(id).value=value;}}"
                + "function init(data){try{var d=typeof data==='string'?(data===''?{}:JSON.parse(data)):data;"
                + "for(var k in d){if(el(k)){el(k).value=d[k];}}}catch(e){}}"
                + "function pickDate(which){android.calendar(which);}"
                + "function pickContact(){android.callNative('contact','');}"
                + "function sendInvite(){var keys=['name','purpose','mobile','address','email','start_date',"
                + "'end_date'];var d={};for(var i=0;i<keys.length;i++){d[keys[i]]=el(keys[i]).value;}"
                + "android.performClick(JSON.stringify(d));}"
                + "</script></head><body>"
                + "<h3>" + title + "</h3>"
                + "<label for=\"name\">Guest name</label><input id=\"name\" type=\"text\">"
                + "<label for=\"mobile\">Mobile</label><input id=\"mobile\" type=\"tel\">"
                + "<button type=\"button\" onclick=\"pickContact()\">PICK FROM CONTACTS</button>"
                + "<label for=\"email\">Email</label><input id=\"email\" type=\"email\">"
                + "<label for=\"address\">Company or address</label><input id=\"address\" type=\"text\">"
                + "<label for=\"purpose\">Purpose</label><input id=\"purpose\" type=\"text\">"
                + "<label for=\"start_date\">Visit starts</label>"
                + "<input id=\"start_date\" type=\"text\" readonly onclick=\"pickDate('startdate')\">"
                + "<label for=\"end_date\">Visit ends</label>"
                + "<input id=\"end_date\" type=\"text\" readonly onclick=\"pickDate('enddate')\">"
                + "<button type=\"button\" onclick=\"sendInvite()\">SEND INVITE</button>"
                + "</body></html>";
    }
}
