/*
 * The stand-in server's endpoints for the host's security code (see StandInServer): getcode.php, which registers
 * the code MainActivity's quick profile and ProfileActivity make, and qrlogin.php, the QR login that VisitorFragment's
 * scan sends with it. Each is written from the app's callers.
 */
package standin.server;

import org.json.JSONObject;

import standin.server.StandInServer.Host;

import static standin.server.StandInServer.obj;
import static standin.server.StandInServer.unb64;

final class ProfileEndpoints {
    private ProfileEndpoints() {
    }

    static void register(StandInServer s) {
        // The host's new security code, which QR logins and the kiosk check.
        s.on("getcode.php", call -> {
            JSONObject body = call.json();
            Host host;
            try {
                host = s.host(unb64(body.optString("mobile")));
            } catch (IllegalArgumentException e) {
                host = null;
            }
            if (host == null) {
                return obj("output", "false");
            }
            host.securityCode = body.optString("ps");
            return obj("output", "success", "type", "code");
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
    }
}
