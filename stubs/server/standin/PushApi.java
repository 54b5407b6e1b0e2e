/*
 * Part of the stand-in server (see StandIn): the push-notification registration of devices. A device (its push token)
 * is registered for an event configuration (profile) by the signed-in user, subscribed on the app API, and
 * unregistered again; the devices are kept in the data set's "pushDevices", each with the organization whose event the
 * configuration ("mobileConfigs") belongs to.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class PushApi {

    private final StandIn server;
    private final DataSet data;

    PushApi(StandIn server) {
        this.server = server;
        this.data = server.data;
    }

    void register() {
        server.route("/notification?action=registerAndroid", this::registerAndroid);
        server.route("/api?action=onSiteRegister", this::onSiteRegister);
        server.route("/secure_notification/unregisterAndroid", this::unregisterAndroid);
    }

    /** GET ausId (the configuration) and registrationId (the push token): the device is active for that profile. */
    private StandIn.Response registerAndroid(StandIn.Request r) {
        JsonObject account = data.sessionAccount(r.cookie("ACTIVEPASSPORTID"));
        if (account == null) {
            return StandIn.Response.text(401, "Not signed in.");
        }
        String token = r.param("registrationId");
        JsonObject profile = profile(r.param("ausId"));
        String status = "inactive";
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
        if (token != null && !token.isEmpty() && profile != null) {
            synchronized (data) {
                JsonObject device = device(token);
                if (device == null) {
                    device = new JsonObject();
                    device.addProperty("registrationId", token);
                    data.root.getAsJsonArray("pushDevices").add(device);
                }
                device.addProperty("appName", r.param("appName"));
                device.add("userId", account.get("userId"));
                device.add("profileId", profile.get("profileId"));
                device.add("organizationId", profile.get("organizationId"));
                device.addProperty("subscribed", false);
                device.addProperty("active", true);
                device.addProperty("registrationDate", date);
            }
            status = "active";
        }
        JsonObject registration = new JsonObject();
        registration.addProperty("registrationDate", date);
        registration.addProperty("status", status);
        JsonObject answer = new JsonObject();
        answer.add("registerAndroid", registration);
        return StandIn.Response.json(answer);
    }

    /** POST {"profile_id": id}: the user's active devices of that profile are subscribed to its messages. */
    private StandIn.Response onSiteRegister(StandIn.Request r) {
        JsonObject account = data.sessionAccount(r.cookie("ACTIVEPASSPORTID"));
        if (account == null) {
            return result(false, "Not signed in.");
        }
        JsonElement profileId = JsonParser.parseString(r.body).getAsJsonObject().get("profile_id");
        int subscribed = 0;
        synchronized (data) {
            for (JsonElement element : data.root.getAsJsonArray("pushDevices")) {
                JsonObject device = element.getAsJsonObject();
                if (device.get("active").getAsBoolean() && device.get("userId").equals(account.get("userId"))
                        && device.get("profileId").equals(profileId)) {
                    device.addProperty("subscribed", true);
                    subscribed++;
                }
            }
        }
        return subscribed > 0 ? result(true, null) : result(false, "No active device of this profile.");
    }

    /** POST {"appName", "registrationId"}: the device is no longer active. */
    private StandIn.Response unregisterAndroid(StandIn.Request r) {
        JsonObject account = data.sessionAccount(r.cookie("ACTIVEPASSPORTID"));
        if (account == null) {
            return result(false, "Not signed in.");
        }
        JsonElement token = JsonParser.parseString(r.body).getAsJsonObject().get("registrationId");
        synchronized (data) {
            JsonObject device = token == null || token.isJsonNull() ? null : device(token.getAsString());
            if (device == null || !device.get("userId").equals(account.get("userId"))) {
                return result(false, "No device has this registration id.");
            }
            device.addProperty("active", false);
            device.addProperty("subscribed", false);
        }
        return result(true, null);
    }

    private JsonObject device(String token) {
        for (JsonElement device : data.root.getAsJsonArray("pushDevices")) {
            if (token.equals(device.getAsJsonObject().get("registrationId").getAsString())) {
                return device.getAsJsonObject();
            }
        }
        return null;
    }

    /** The configuration (profile) with this id and the organization it belongs to, or null. */
    private JsonObject profile(String profileId) {
        for (JsonElement config : EventsApi.list(data, "mobileConfigs")) {
            if (config.getAsJsonObject().get("id").getAsString().equals(profileId)) {
                JsonObject event = EventsApi.event(data, config.getAsJsonObject().get("eventId").getAsLong());
                JsonObject profile = new JsonObject();
                profile.add("profileId", config.getAsJsonObject().get("id"));
                profile.add("organizationId", event.get("organizationId"));
                return profile;
            }
        }
        return null;
    }

    private static StandIn.Response result(boolean success, String error) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        answer.add("errorString", error == null ? JsonNull.INSTANCE : new JsonPrimitive(error));
        answer.add("results", JsonNull.INSTANCE);
        return StandIn.Response.json(answer);
    }
}
