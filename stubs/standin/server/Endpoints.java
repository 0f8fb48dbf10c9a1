/*
 * The stand-in server's endpoints (see StandInServer), each written from the app's callers: what the app sends,
 * what it reads from the answer. State is kept in the StandInServer instance.
 */
package standin.server;

import java.util.UUID;

import org.json.JSONObject;

import standin.server.StandInServer.Host;
import standin.server.StandInServer.Organisation;

import static standin.server.StandInServer.obj;

final class Endpoints {
    private Endpoints() {
    }

    static void register(StandInServer s) {
        // The labels of the app type the host's organisation uses (AppstartActivity stores them, ScheduleVisit reads
        // schedule_title).
        s.on("apptype.php", call -> {
            boolean house = call.q("type").equals("house");
            return obj("result", "success", "data", obj("schedule_title", house ? "Invite a guest" : "Schedule a visit"));
        });

        s.on("login.php", call -> {
            Host host = s.host(call.q("mobile"));
            String type = call.q("type");
            if (type.equals("check")) {
                return obj("result", host == null ? "false" : "success", "type", "check");
            }
            if (host == null) {
                return obj("result", "false", "type", "check");
            }
            if (type.equals("forgot")) {
                host.otpSent++;
                return obj("result", "success", "type", "forgot");
            }
            if (type.equals("login")) {
                if (!host.pin.equals(call.json().optString("pin"))) {
                    return obj("result", "false", "type", "pin");
                }
                // img: the photo's plain URL (the app downloads it as it comes, into the main screen's face)
                return obj("result", "success", "type", "login", "about", host.about,
                        "img", host.img.isEmpty() ? "" : StandInServer.unb64(host.img),
                        "kioskid", host.kioskid, "key", host.key, "location", host.location,
                        "blockstatus", host.blockstatus, "mobile", host.mobile, "company", host.company,
                        "name", host.name, "custom_app", host.customApp, "apptype", host.apptype);
            }
            return obj("result", "false", "type", type);
        });

        s.on("checkacid.php", call -> {
            Organisation org = s.organisations.get(call.q("cid"));
            if (org == null) {
                // the app reads "type" before "msg" ("0" would mean an organisation without houses)
                return obj("result", "false", "type", "acid", "msg", "Unknown account key");
            }
            if (org.houses.length() == 0) {
                return obj("result", "false", "type", "0", "apptype", org.apptype);
            }
            return obj("result", "success", "name", org.name, "apptype", org.apptype, "buildings", org.buildings,
                    "houses", org.houses, "usertypes", org.usertypes,
                    "spinner_1", "Select building", "spinner_2", "Select house", "spinner_3", "Select user type");
        });

        s.on("reguser.php", call -> {
            JSONObject body = call.json();
            String mobile = body.optString("mobile");
            Host host = new Host();
            host.mobile = mobile;
            host.name = body.optString("name");
            host.company = body.optString("company");
            host.pin = body.optString("pin");
            host.about = body.optString("about");
            host.accountId = body.optString("accountid");
            host.deptId = body.optString("deptid");
            host.houseId = body.optString("subdept");
            host.userType = body.optString("usertype");
            host.key = UUID.randomUUID().toString().replace("-", "");
            host.kioskid = "K" + Math.abs(mobile.hashCode() % 100000);
            Organisation org = s.organisations.get(host.accountId);
            host.apptype = org != null ? org.apptype : body.optString("apptype", "company");
            host.location = org != null ? org.name : host.company;
            if (org != null && org.needsApproval) {
                host.blockstatus = "true";
                host.text = "Your request to join " + org.name + " is waiting for approval.";
            }
            s.hosts.put(mobile, host);
            return obj("result", "success", "type", "reg", "key", host.key, "apptype", host.apptype,
                    "custom_app", host.customApp, "kioskid", host.kioskid, "location", host.location,
                    "blockstatus", host.blockstatus, "text", host.text);
        });

        s.on("updateuser.php", call -> {
            Host host = s.host(call.q("uid"));
            if (host == null) {
                return obj("output", "false", "text", "Unknown host");
            }
            JSONObject body = call.json();
            switch (call.q("type")) {
                case "devicetk":
                    host.deviceToken = body.optString("notification", host.deviceToken);
                    return obj("output", "success", "blockstatus", host.blockstatus, "text", host.text,
                            "custom_app", host.customApp, "ip", s.socketIp(), "port", String.valueOf(s.socket.port()),
                            "dns", s.dns, "urltype", s.urlType, "key", host.key,
                            "kioskid", host.kioskid, "acid", host.accountId);
                case "nup":
                    host.name = body.optString("name", host.name);
                    return obj("output", "success");
                case "udept":
                    host.deptId = body.optString("deptid");
                    host.houseId = body.optString("houseid");
                    host.userType = body.optString("usertype");
                    return obj("output", "success");
                case "bimg":
                    byte[] png = java.util.Base64.getMimeDecoder().decode(body.optString("proImg"));
                    host.img = s.storeImage("host_" + host.mobile, png);
                    return obj("output", "success");
                default:
                    return obj("output", "false");
            }
        });
    }
}
