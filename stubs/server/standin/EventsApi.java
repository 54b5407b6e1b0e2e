/*
 * Part of the stand-in server (see StandIn): the app API's organizations, events, event configurations, event reports
 * and inventory, the data center's agency report, and the version checks. Everything is answered from the data set's
 * "organizations", "events", "mobileConfigs", "registrations" and "appRelease": the totals are counted from the
 * registrations each time they are asked for.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class EventsApi {

    /** What an unlimited sub-event reports as places left, and what the root report adds for it. */
    static final int UNLIMITED_LEFT = -1;
    static final int UNLIMITED_ROOT_LEFT = 999999;

    private final StandIn server;
    private final DataSet data;

    EventsApi(StandIn server) {
        this.server = server;
        this.data = server.data;
    }

    void register() {
        server.route("/api?action=getRacedayAgenciesForUsername", this::organizations);
        server.route("/api?action=getRacedayEventsForAgency2", this::events);
        server.route("/api?action=findMobileConfigs", this::configs);
        server.route("/api?action=findEventPrimaryInfo", this::primaryInfo);
        server.route("/api?action=newGetReportForEvent", this::eventReport);
        server.route("/api?action=getSubEventsForRootEvent", this::inventory);
        server.route("/api?action=onSiteAgencyReport", this::agencyReport);
        server.route("/api?action=isVersionSupported", this::versionSupported);
        server.route("/rest/common/checkVersionUpgrade", this::versionUpgrade);
    }

    // ---- data set look-ups, for the other parts of the stand-in too ----

    public static JsonArray list(DataSet data, String key) {
        JsonArray list = data.root.getAsJsonArray(key);
        if (list == null) {
            list = new JsonArray();
            data.root.add(key, list);
        }
        return list;
    }

    /** The root event (as the app reads it: rootEvent, subEvents, onSiteCustomContent) with this id, or null. */
    public static JsonObject event(DataSet data, long rootEventId) {
        for (JsonElement e : list(data, "events")) {
            if (e.getAsJsonObject().getAsJsonObject("rootEvent").get("id").getAsLong() == rootEventId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The root event one of whose sub-events has this id, or null. */
    public static JsonObject eventOfSubEvent(DataSet data, long subEventId) {
        for (JsonElement e : list(data, "events")) {
            for (JsonElement sub : e.getAsJsonObject().getAsJsonArray("subEvents")) {
                if (sub.getAsJsonObject().get("id").getAsLong() == subEventId) return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A registration counts toward the totals unless it was cancelled or transferred. */
    public static boolean counts(JsonObject registration) {
        JsonElement status = registration.get("registrationStatus");
        String s = status == null || status.isJsonNull() ? "CONFIRMED" : status.getAsString().toUpperCase(Locale.US);
        return !s.equals("CANCELLED") && !s.equals("CANCELED") && !s.equals("TRANSFERRED");
    }

    /** {registrations, check-ins, places left (UNLIMITED_LEFT without a capacity)} of one sub-event. */
    public static int[] subEventTotals(DataSet data, JsonObject subEvent) {
        long id = subEvent.get("id").getAsLong();
        int registrations = 0;
        int checkIns = 0;
        synchronized (data) {
            for (JsonElement e : list(data, "registrations")) {
                JsonObject registration = e.getAsJsonObject();
                if (registration.get("eventId").getAsLong() != id || !counts(registration)) continue;
                registrations++;
                if (registration.has("checkedIn") && registration.get("checkedIn").getAsBoolean()) checkIns++;
            }
        }
        JsonElement capacity = subEvent.get("capacity");
        int left = capacity == null || capacity.isJsonNull() ? UNLIMITED_LEFT : Math.max(0, capacity.getAsInt() - registrations);
        return new int[] {registrations, checkIns, left};
    }

    // ---- helpers ----

    /** The account of the request's session cookie, or null. */
    private JsonObject account(StandIn.Request r) {
        return data.sessionAccount(r.cookie("ACTIVEPASSPORTID"));
    }

    /** The request's JSON body, empty when it has none: for every part of the stand-in. */
    static JsonObject body(StandIn.Request r) {
        return r.body.isEmpty() ? new JsonObject() : JsonParser.parseString(r.body).getAsJsonObject();
    }

    /** A field of a JSON object as text, "" when the object or the field is missing or null: for every part of the stand-in. */
    static String text(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long longValue(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() || value.getAsString().isEmpty() ? -1 : value.getAsLong();
    }

    /** The app API's answer {"success":true,"errorString":null,"results":…}, for every part of the stand-in. */
    static StandIn.Response ok(JsonObject results) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("errorString", JsonNull.INSTANCE);
        answer.add("results", results);
        return StandIn.Response.json(answer);
    }

    /** The app API's answer {"success":false,"errorString":…}, for every part of the stand-in. */
    static StandIn.Response failure(String error) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("errorString", error);
        return StandIn.Response.json(answer);
    }

    private static StandIn.Response notSignedIn() {
        return failure("Not signed in.");
    }

    private boolean isStaff(JsonObject account, long organizationId) {
        for (JsonElement o : list(data, "organizations")) {
            JsonObject org = o.getAsJsonObject();
            if (org.get("id").getAsLong() != organizationId) continue;
            for (JsonElement staff : org.getAsJsonArray("staff")) {
                if (staff.getAsString().equalsIgnoreCase(account.get("email").getAsString())) return true;
            }
        }
        return false;
    }

    // ---- organizations, events, configurations ----

    private StandIn.Response organizations(StandIn.Request r) {
        JsonObject account = account(r);
        if (account == null) return notSignedIn();
        JsonArray agencies = new JsonArray();
        for (JsonElement o : list(data, "organizations")) {
            JsonObject org = o.getAsJsonObject();
            if (!isStaff(account, org.get("id").getAsLong())) continue;
            JsonObject agency = new JsonObject();
            agency.add("id", org.get("id"));
            agency.add("name", org.get("name"));
            agency.add("description", org.get("description"));
            agencies.add(agency);
        }
        JsonObject results = new JsonObject();
        results.add("agencies", agencies);
        return ok(results);
    }

    private StandIn.Response events(StandIn.Request r) {
        JsonObject account = account(r);
        if (account == null) return notSignedIn();
        long organizationId = longValue(body(r), "aid");
        if (!isStaff(account, organizationId)) return failure("No such organization for this account.");
        JsonArray events = new JsonArray();
        for (JsonElement e : list(data, "events")) {
            JsonObject event = e.getAsJsonObject();
            if (event.get("organizationId").getAsLong() != organizationId) continue;
            JsonObject answer = new JsonObject();
            answer.add("rootEvent", event.get("rootEvent"));
            answer.add("subEvents", event.get("subEvents"));
            answer.add("onSiteCustomContent", event.get("onSiteCustomContent"));
            events.add(answer);
        }
        JsonObject results = new JsonObject();
        results.add("events", events);
        return ok(results);
    }

    private StandIn.Response configs(StandIn.Request r) {
        if (account(r) == null) return notSignedIn();
        long rootEventId = longValue(body(r), "rootEventId");
        JsonArray configs = new JsonArray();
        for (JsonElement c : list(data, "mobileConfigs")) {
            JsonObject config = c.getAsJsonObject();
            if (config.get("eventId").getAsLong() != rootEventId) continue;
            JsonObject answer = new JsonObject();
            answer.add("id", config.get("id"));
            answer.add("name", config.get("name"));
            answer.add("eventId", config.get("eventId"));
            // The app reads the configuration as JSON text inside the record.
            answer.addProperty("config", config.get("config").toString());
            configs.add(answer);
        }
        JsonObject admin = new JsonObject();
        JsonObject event = event(data, rootEventId);
        admin.addProperty("allowMerchandiseFulfillment", event != null && event.has("allowMerchandiseFulfillment")
                && event.get("allowMerchandiseFulfillment").getAsBoolean());
        JsonObject results = new JsonObject();
        results.add("admin", admin);
        results.add("result", configs);
        return ok(results);
    }

    private StandIn.Response primaryInfo(StandIn.Request r) {
        if (account(r) == null) return notSignedIn();
        JsonObject event = event(data, longValue(body(r), "eventId"));
        if (event == null) return failure("No such event.");
        JsonObject info = new JsonObject();
        info.add("currency", event.get("currency"));
        info.add("language", event.get("language"));
        JsonObject results = new JsonObject();
        results.add("primary_info", info);
        return ok(results);
    }

    // ---- reports and inventory ----

    private static JsonObject subEventRow(JsonObject subEvent, int[] totals) {
        JsonObject row = new JsonObject();
        row.addProperty("eventId", subEvent.get("id").getAsString());
        row.addProperty("productId", subEvent.get("productId").getAsString());
        row.addProperty("totalRegistrations", totals[0]);
        row.addProperty("totalCheckins", totals[1]);
        row.addProperty("registrationsAvailable", totals[2]);
        return row;
    }

    /** The report of the sub-events named in event_info, with the summary of their root event. */
    private StandIn.Response eventReport(StandIn.Request r) {
        if (account(r) == null) return notSignedIn();
        JsonArray eventInfo = body(r).getAsJsonArray("event_info");
        if (eventInfo == null || eventInfo.isEmpty()) return failure("event_info is required.");
        JsonObject root = null;
        JsonArray rows = new JsonArray();
        int registrations = 0;
        int checkIns = 0;
        int left = 0;
        for (JsonElement info : eventInfo) {
            long subEventId = longValue(info.getAsJsonObject(), "event_id");
            JsonObject event = eventOfSubEvent(data, subEventId);
            if (event == null) return failure("No such event: " + subEventId);
            root = event;
            for (JsonElement s : event.getAsJsonArray("subEvents")) {
                JsonObject subEvent = s.getAsJsonObject();
                if (subEvent.get("id").getAsLong() != subEventId) continue;
                int[] totals = subEventTotals(data, subEvent);
                rows.add(subEventRow(subEvent, totals));
                registrations += totals[0];
                checkIns += totals[1];
                left = left == UNLIMITED_ROOT_LEFT || totals[2] == UNLIMITED_LEFT ? UNLIMITED_ROOT_LEFT : left + totals[2];
            }
        }
        JsonObject summary = new JsonObject();
        summary.addProperty("eventId", root.getAsJsonObject("rootEvent").get("id").getAsString());
        summary.addProperty("productId", root.getAsJsonObject("rootEvent").get("id").getAsString());
        summary.addProperty("totalRegistration", registrations);
        summary.addProperty("totalCheckin", checkIns);
        summary.addProperty("registrationLeft", left);
        JsonObject report = new JsonObject();
        report.add("eventSummary", summary);
        report.add("results", rows);
        JsonObject results = new JsonObject();
        results.add("report", report);
        return ok(results);
    }

    /** Whether each sub-event of a root event still has places. */
    private StandIn.Response inventory(StandIn.Request r) {
        if (account(r) == null) return notSignedIn();
        JsonObject event = event(data, longValue(body(r), "rootEventId"));
        if (event == null) return failure("No such event.");
        JsonArray subEvents = new JsonArray();
        for (JsonElement s : event.getAsJsonArray("subEvents")) {
            int[] totals = subEventTotals(data, s.getAsJsonObject());
            JsonObject inventory = new JsonObject();
            inventory.addProperty("productId", s.getAsJsonObject().get("productId").getAsString());
            inventory.addProperty("inventoryAvailable", totals[2] == UNLIMITED_LEFT || totals[2] > 0);
            subEvents.add(inventory);
        }
        JsonObject results = new JsonObject();
        results.add("subEvents", subEvents);
        return ok(results);
    }

    private static JsonObject shortSummary(String eventId, String productId, int registrations, int checkIns, int left) {
        JsonObject summary = new JsonObject();
        summary.addProperty("ei", eventId);
        summary.addProperty("pi", productId);
        summary.addProperty("tr", registrations);
        summary.addProperty("ci", checkIns);
        summary.addProperty("rl", left);
        return summary;
    }

    /** The agency report: every root event of an organization with its sub-events, as JSON text. */
    private StandIn.Response agencyReport(StandIn.Request r) {
        JsonObject account = account(r);
        if (account == null) return notSignedIn();
        long organizationId = longValue(body(r), "agency_id");
        if (!isStaff(account, organizationId)) return failure("No such organization for this account.");
        JsonArray eventSummaries = new JsonArray();
        for (JsonElement e : list(data, "events")) {
            JsonObject event = e.getAsJsonObject();
            if (event.get("organizationId").getAsLong() != organizationId) continue;
            JsonArray subSummaries = new JsonArray();
            int registrations = 0;
            int checkIns = 0;
            int left = 0;
            for (JsonElement s : event.getAsJsonArray("subEvents")) {
                JsonObject subEvent = s.getAsJsonObject();
                int[] totals = subEventTotals(data, subEvent);
                subSummaries.add(shortSummary(subEvent.get("id").getAsString(), subEvent.get("productId").getAsString(),
                        totals[0], totals[1], totals[2]));
                registrations += totals[0];
                checkIns += totals[1];
                left = left == UNLIMITED_ROOT_LEFT || totals[2] == UNLIMITED_LEFT ? UNLIMITED_ROOT_LEFT : left + totals[2];
            }
            String rootId = event.getAsJsonObject("rootEvent").get("id").getAsString();
            JsonObject summary = new JsonObject();
            summary.add("rs", shortSummary(rootId, rootId, registrations, checkIns, left));
            summary.add("ps", subSummaries);
            eventSummaries.add(summary);
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject report = new JsonObject();
        report.addProperty("ts", utc.format(new Date()));
        report.addProperty("ai", String.valueOf(organizationId));
        report.add("es", eventSummaries);
        JsonObject results = new JsonObject();
        // The report travels as JSON text inside the answer.
        results.addProperty("report", report.toString());
        return ok(results);
    }

    // ---- versions ----

    /** Compares dotted version numbers part by part: negative, zero or positive. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private JsonObject release() {
        return data.root.getAsJsonObject("appRelease");
    }

    /** Whether the app's version is at least the minimum supported one: results.result "true" or "false". */
    private StandIn.Response versionSupported(StandIn.Request r) {
        JsonElement version = body(r).get("currentVersion");
        if (version == null) return failure("currentVersion is required.");
        boolean supported = compareVersions(version.getAsString(), release().get("minimumSupportedVersion").getAsString()) >= 0;
        JsonObject results = new JsonObject();
        results.addProperty("result", String.valueOf(supported));
        return ok(results);
    }

    /** The upgrade rule, with needUpgrade when the app's version is older than the latest. */
    private StandIn.Response versionUpgrade(StandIn.Request r) {
        JsonObject request = body(r);
        JsonObject release = release();
        JsonElement params = request.get("params");
        if (params == null || !params.getAsJsonObject().has("appVersion")) return failure("params.appVersion is required.");
        if (!release.get("appName").getAsString().equals(String.valueOf(request.has("appName") ? request.get("appName").getAsString() : null))
                || !release.get("platform").getAsString().equals(String.valueOf(request.has("platform") ? request.get("platform").getAsString() : null))) {
            return failure("Unknown app or platform.");
        }
        String appVersion = params.getAsJsonObject().get("appVersion").getAsString();
        JsonObject rule = release.getAsJsonObject("upgradeRule").deepCopy();
        rule.addProperty("needUpgrade", compareVersions(appVersion, release.get("latestVersion").getAsString()) < 0);
        JsonObject results = new JsonObject();
        results.add("rule", rule);
        return ok(results);
    }
}
