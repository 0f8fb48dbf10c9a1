/*
 * The stand-in server's endpoints for the Home and Community tabs (see StandInServer): search.php (ph and vh),
 * thingsadd.php (getlist, member, vehicle, remove, block, img), customview.php (a section's page) and savedata.php
 * (what a page saves, iagree among it). Each is written from the app's callers (SearchFragment, AddMembers,
 * MemberSyncCallback, CardAdapter, WebViewActivity).
 */
package standin.server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.server.StandInServer.Host;
import standin.server.StandInServer.Thing;

import static standin.server.StandInServer.digits;
import static standin.server.StandInServer.obj;
import static standin.server.StandInServer.page;
import static standin.server.StandInServer.unb64;

final class HomeEndpoints {
    private HomeEndpoints() {
    }

    static void register(StandInServer s) {
        // ph: people by number or name (hosts, and the members hosts listed); vh: a vehicle's owner by its number.
        s.on("search.php", call -> {
            String q = call.q("q").trim();
            JSONArray data = new JSONArray();
            if (call.q("type").equals("ph") && !q.isEmpty()) {
                String qDigits = q.replaceAll("[^0-9]", "");
                boolean byNumber = qDigits.length() >= 4 && qDigits.length() * 2 >= q.replaceAll("\\s", "").length();
                for (Host host : s.hosts.values()) {
                    if (byNumber ? digits(host.mobile).contains(digits(qDigits)) : contains(host.name, q)) {
                        data.put(obj("name", host.name, "company", host.company.isEmpty() ? host.location : host.company,
                                "img", s.hostImage(host), "mobile", host.mobile));
                    }
                }
                for (Thing thing : s.things.values()) {
                    if (thing.widgettype.equals("member") && thing.valid.equals("true")
                            && (byNumber ? digits(thing.number).contains(digits(qDigits)) : contains(thing.name, q))) {
                        Host owner = s.host(thing.owner);
                        data.put(obj("name", thing.name, "company", owner == null ? "" : owner.location,
                                "img", s.storeImage("member_" + thing.key, StandInServer.face()),
                                "mobile", thing.number));
                    }
                }
            } else if (call.q("type").equals("vh")) {
                String plate = plate(q);
                for (Thing thing : s.things.values()) {
                    Host owner = s.host(thing.owner);
                    if (thing.widgettype.equals("vehicle") && thing.number.contains(plate)
                            && owner != null) {
                        data.put(obj("name", thing.number, "hname", owner.name, "himg", s.hostImage(owner),
                                "vhtype", thing.type, "hostid", owner.mobile));
                    }
                }
            } else {
                return obj("result", "false");
            }
            if (data.length() == 0) {
                return obj("result", "false");
            }
            return obj("result", "success", "data", data);
        });

        // A host's household members and vehicles.
        s.on("thingsadd.php", call -> {
            JSONObject body = call.json();
            Host host = s.host(body.optString("uid"));
            String type = body.optString("type");
            if (host == null) {
                return obj("result", "false", "msg", "Unknown user");
            }
            JSONObject data = parse(body.optString(type.equals("img") ? "vhdata" : "data"));
            Thing thing = s.things.get(data.optString("key"));
            boolean mine = thing != null && thing.owner.equals(host.mobile);
            switch (type) {
                case "getlist": {
                    JSONArray members = new JSONArray(), vehicles = new JSONArray();
                    List<Thing> list = new ArrayList<>(s.things.values());
                    list.sort((a, b) -> Long.compare(a.addedOn, b.addedOn));
                    for (Thing t : list) {
                        if (!t.owner.equals(host.mobile)) {
                            continue;
                        }
                        if (t.widgettype.equals("member")) {
                            members.put(obj("name", t.name, "mb", t.number, "usertype", t.type, "img", t.img,
                                    "key", t.key, "valid", t.valid, "addedon", String.valueOf(t.addedOn)));
                        } else {
                            vehicles.put(obj("vhnumber", t.number, "vhtype", t.type, "key", t.key,
                                    "addedon", String.valueOf(t.addedOn)));
                        }
                    }
                    return obj("result", "success", "members", members, "vehicles", vehicles);
                }
                case "member":
                case "vehicle": {
                    String name = data.optString("text1").trim();
                    String number = data.optString("text2").trim();
                    if (type.equals("vehicle")) {
                        number = plate(number);
                        for (Thing t : s.things.values()) {
                            if (t.owner.equals(host.mobile) && t.widgettype.equals("vehicle") && t.number.equals(number)) {
                                return obj("result", "false", "msg", "Vehicle " + number + " is already added");
                            }
                        }
                    }
                    Thing added = s.addThing(host.mobile, type, name, number, data.optString("type"),
                            data.optString("key"));
                    return obj("result", "success", "msg", (type.equals("member") ? name : number) + " added",
                            "key", added.key);
                }
                case "remove":
                    if (!mine) {
                        return obj("result", "false", "msg", "Not found");
                    }
                    s.things.remove(thing.key);
                    return obj("result", "success", "msg", (thing.name.isEmpty() ? thing.number : thing.name) + " removed");
                case "block":
                    if (!mine || !thing.widgettype.equals("member")) {
                        return obj("result", "false", "msg", "Not found", "isvalid", "");
                    }
                    thing.valid = thing.valid.equals("true") ? "false" : "true";
                    return obj("result", "success", "isvalid", thing.valid,
                            "msg", thing.name + (thing.valid.equals("true") ? " unblocked" : " blocked"));
                case "img":
                    if (!mine || !thing.widgettype.equals("vehicle")) {
                        return obj("result", "false", "msg", "Vehicle not found");
                    }
                    thing.img = s.storeImage("vehicle_" + thing.key, Base64.getMimeDecoder().decode(body.optString("imgdata")));
                    return obj("result", "success", "msg", "Photo of " + thing.number + " saved");
                default:
                    return obj("result", "false", "msg", "Unknown request");
            }
        });

        // A section's page: ?key=base64({uid, type, uuid, pt}); "iagree" is the agreement page. The app calls the
        // page's init(saved) and the page gives its answer to android.performClick.
        s.on("customview.php", call -> {
            JSONObject key = new JSONObject(unb64(call.q("key").replace(' ', '+')));
            if (key.optString("type").equals("iagree")) {
                return page("Terms of use", "<p>Your details are shared with the administration of your premises.</p>"
                                + "<button onclick=\"android.performClick('true')\">I AGREE</button>"
                                + "<button onclick=\"android.performClick('false')\">I DO NOT AGREE</button>",
                        "function init(saved){}");
            }
            return page(label(key.optString("type")) + " details", "Name <input id=\"name\"> Email <input id=\"email\">"
                            + "<button onclick=\"save()\">SAVE</button>",
                    "var keys=['name','email'];"
                            + "function init(saved){var d=saved?JSON.parse(saved):{};for(var i=0;i<keys.length;i++)"
                            + "{if(d[keys[i]]!==undefined){document.getElementById(keys[i]).value=d[keys[i]];}}}"
                            + "function save(){var d={};for(var i=0;i<keys.length;i++){d[keys[i]]="
                            + "document.getElementById(keys[i]).value;}android.performClick(JSON.stringify(d));}");
        });

        // What a page saves: {"iagree": "true"|"false"} for the agreement, the form's JSON for a section.
        s.on("savedata.php", call -> {
            Host host = s.host(call.q("uid"));
            String type = call.q("type");
            if (host == null) {
                return obj("result", "false", "msg", "Unknown user");
            }
            if (type.equals("iagree")) {
                host.saved.put("iagree", call.json().optString("iagree"));
                return obj("result", "success", "msg", "Your response saved");
            }
            host.saved.put(type, call.body);
            return obj("result", "success", "msg", label(type) + " details saved");
        });
    }

    static boolean contains(String text, String q) {
        return text.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT));
    }

    /** A vehicle number as the app sends it: letters and digits only, upper case ("mh 12-ab 1234" is MH12AB1234). */
    static String plate(String number) {
        return number.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
    }

    static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** "personal" reads "Personal". */
    static String label(String type) {
        return type.isEmpty() ? type : type.substring(0, 1).toUpperCase(Locale.ROOT) + type.substring(1);
    }
}
