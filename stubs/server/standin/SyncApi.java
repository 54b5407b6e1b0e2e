/*
 * Part of the stand-in server (see StandIn): the offline registrations cache of the app API and the data center's file
 * upload. It serves an event's registrations for offline use (all of them, or those changed since a timeStamp, a page
 * at a time), its signed waivers and its images, stores the changes the app uploads (check-in, waivers, bib, answers,
 * name, wave, add-ons) into the data set's "registrations", and keeps uploaded head shots and fingerprints in
 * "uploadedFiles". On load it adds the registrations that "generatedRegistrations" describes (a compact rule, to give
 * one event several pages). Each registration carries the time it last changed ("syncStamp", millis, never served); a
 * record without one (added or changed by another part of the stand-in) counts as changed when it is next looked at.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SyncApi {

    /** The time stamps of the offline download and the signed waivers, in UTC. */
    static final String TIME_STAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    static final String STAMP = "syncStamp";

    private final StandIn server;
    private final DataSet data;
    /** The last change time handed out, so that every change is later than every time stamp answered before it. */
    private long lastStamp;

    SyncApi(StandIn server) {
        this.server = server;
        this.data = server.data;
        generateRegistrations();
        for (JsonElement e : EventsApi.list(data, "registrations")) changedAt(e.getAsJsonObject());
    }

    void register() {
        server.route("/api?action=getRegistrationsForOfflineMode", this::registrations);
        server.route("/api?action=findRegistrationSignedWaiver", this::signedWaivers);
        server.route("/api?action=getImagesForOfflineMode", this::images);
        server.route("/offline-image", this::image);
        server.route("/api?action=updateRegistrationStatus", this::updateStatus);
        server.route("/apis/onsite/nfs/uploadMultipleFile", this::uploadFiles);
    }

    // ---- time stamps ----

    private synchronized long stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    static SimpleDateFormat timeStampFormat() {
        SimpleDateFormat format = new SimpleDateFormat(TIME_STAMP_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** When the registration last changed; one without a stamp is stamped now. */
    private long changedAt(JsonObject registration) {
        if (!registration.has(STAMP)) registration.addProperty(STAMP, stamp());
        return registration.get(STAMP).getAsLong();
    }

    /** The queryAfter of a request in millis, -1 without one; throws ParseException for another format. */
    private static long queryAfter(JsonObject body) throws ParseException {
        JsonElement after = body.get("queryAfter");
        if (after == null || after.isJsonNull() || after.getAsString().isEmpty()) return -1;
        return timeStampFormat().parse(after.getAsString()).getTime();
    }

    // ---- helpers ----

    private boolean signedIn(StandIn.Request r) {
        return data.sessionAccount(r.cookie("ACTIVEPASSPORTID")) != null;
    }

    /** The root event id of the registration's sub-event, or -1. */
    private long rootEventOf(JsonObject registration) {
        JsonObject event = EventsApi.eventOfSubEvent(data, registration.get("eventId").getAsLong());
        return event == null ? -1 : event.getAsJsonObject("rootEvent").get("id").getAsLong();
    }

    /** The registrations of a root event changed after the given time (all for -1), by id. */
    private List<JsonObject> registrationsOf(long rootEventId, long after) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : EventsApi.list(data, "registrations")) {
            JsonObject registration = e.getAsJsonObject();
            if (rootEventOf(registration) == rootEventId && changedAt(registration) > after) found.add(registration);
        }
        found.sort(Comparator.comparingLong(o -> o.get("id").getAsLong()));
        return found;
    }

    private JsonObject registration(long id) {
        for (JsonElement e : EventsApi.list(data, "registrations")) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        }
        return null;
    }

    // ---- generated registrations ----

    /** Adds the registrations of each rule: count records from firstId, names taken in turn from the rule's lists. */
    private void generateRegistrations() {
        JsonElement rules = data.root.get("generatedRegistrations");
        if (rules == null) return;
        JsonArray registrations = EventsApi.list(data, "registrations");
        for (JsonElement r : rules.getAsJsonArray()) {
            JsonObject rule = r.getAsJsonObject();
            JsonArray firstNames = rule.getAsJsonArray("firstNames");
            JsonArray lastNames = rule.getAsJsonArray("lastNames");
            long firstId = rule.get("firstId").getAsLong();
            int count = rule.get("count").getAsInt();
            for (int i = 0; i < count; i++) {
                String first = firstNames.get(i % firstNames.size()).getAsString();
                String last = lastNames.get((i / firstNames.size()) % lastNames.size()).getAsString();
                JsonObject registration = new JsonObject();
                registration.addProperty("id", firstId + i);
                registration.addProperty("firstName", first);
                registration.addProperty("lastName", last);
                registration.addProperty("email", (first + "." + last + "." + (i + 1) + "@example.com").toLowerCase(Locale.US));
                registration.addProperty("gender", i % 2 == 0 ? "FEMALE" : "MALE");
                registration.add("eventId", rule.get("eventId"));
                registration.add("productId", rule.get("productId"));
                registration.addProperty("registrationStatus", "CONFIRMED");
                registration.addProperty("checkedIn", i % rule.get("checkedInEvery").getAsInt() == 0);
                registration.addProperty("bibNumber", String.valueOf(rule.get("firstBib").getAsInt() + i));
                registration.addProperty("teeShirtSize", "M");
                if (i % rule.get("waiverEvery").getAsInt() == 0) registration.add("signedWaiverIds", rule.get("signedWaiverIds").deepCopy());
                if (i % rule.get("addonEvery").getAsInt() == 0) {
                    registration.addProperty("purchasedAddon", true);
                    registration.add("purchasedAddons", rule.get("purchasedAddons").deepCopy());
                }
                registrations.add(registration);
            }
        }
    }

    // ---- downloads ----

    /** A registration as the offline download gives it: the record's fields with the ones the app reads derived. */
    private JsonObject offlineRegistration(JsonObject record) {
        JsonObject out = new JsonObject();
        for (String key : record.keySet()) {
            if (!key.equals(STAMP) && !key.equals("signedWaiverIds")) out.add(key, record.get(key));
        }
        String middle = EventsApi.text(record, "middleName");
        out.addProperty("participantName", EventsApi.text(record, "lastName") + ", " + EventsApi.text(record, "firstName") + (middle.isEmpty() ? "" : " " + middle));
        if (!out.has("regNumber")) out.addProperty("regNumber", record.get("id").getAsString());
        if (!out.has("categoryName")) {
            JsonObject event = EventsApi.eventOfSubEvent(data, record.get("eventId").getAsLong());
            for (JsonElement s : event.getAsJsonArray("subEvents")) {
                if (s.getAsJsonObject().get("id").equals(record.get("eventId"))) out.add("categoryName", s.getAsJsonObject().get("name"));
            }
        }
        out.addProperty("signWaiver", record.has("signedWaiverIds") && !record.getAsJsonArray("signedWaiverIds").isEmpty());
        if (!out.has("questions")) out.add("questions", new JsonArray());
        if (!out.has("onSiteCustomContent")) out.add("onSiteCustomContent", new JsonArray());
        if (!out.has("purchasedAddons")) out.add("purchasedAddons", new JsonArray());
        return out;
    }

    /**
     * One page of an event's registrations, all or those changed after queryAfter. The app reads the answer as a stream,
     * so the keys go in this order: success, results.participants.{timeStamp, total, startIndex, registrations}.
     */
    private StandIn.Response registrations(StandIn.Request r) throws ParseException {
        if (!signedIn(r)) return EventsApi.failure("Not signed in.");
        JsonObject body = EventsApi.body(r);
        long rootEventId = body.get("rootEventId").getAsLong();
        if (EventsApi.event(data, rootEventId) == null) return EventsApi.failure("No such event.");
        int startIndex = body.get("startIndex").getAsInt();
        int pageSize = body.get("pageSize").getAsInt();
        long after = queryAfter(body);
        JsonArray page = new JsonArray();
        String timeStamp;
        int total;
        synchronized (data) {
            timeStamp = timeStampFormat().format(new Date(stamp()));
            List<JsonObject> changed = registrationsOf(rootEventId, after);
            total = changed.size();
            for (int i = startIndex; i < Math.min(total, startIndex + pageSize); i++) {
                page.add(offlineRegistration(changed.get(i)));
            }
        }
        JsonObject participants = new JsonObject();
        participants.addProperty("timeStamp", timeStamp);
        participants.addProperty("total", total);
        participants.addProperty("startIndex", startIndex);
        participants.add("registrations", page);
        JsonObject results = new JsonObject();
        results.add("participants", participants);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("results", results);
        return StandIn.Response.json(answer);
    }

    /** The waiver ids each registration of the event has signed, of those changed after queryAfter; m_length gives the size. */
    private StandIn.Response signedWaivers(StandIn.Request r) throws ParseException {
        if (!signedIn(r)) return EventsApi.failure("Not signed in.");
        JsonObject body = EventsApi.body(r);
        long rootEventId = body.get("rootEventId").getAsLong();
        if (EventsApi.event(data, rootEventId) == null) return EventsApi.failure("No such event.");
        JsonObject signed = new JsonObject();
        synchronized (data) {
            for (JsonObject registration : registrationsOf(rootEventId, queryAfter(body))) {
                JsonArray ids = registration.getAsJsonArray("signedWaiverIds");
                if (ids != null && !ids.isEmpty()) signed.add(registration.get("id").getAsString(), ids.deepCopy());
            }
        }
        JsonObject results = new JsonObject();
        results.add("signedWaiverIdsOfRegistrations", signed);
        StandIn.Response response = EventsApi.ok(results);
        return response.header("m_length", String.valueOf(response.body.length));
    }

    /** The event's images as {url, id} pairs; the urls point back at this server. */
    private StandIn.Response images(StandIn.Request r) {
        if (!signedIn(r)) return EventsApi.failure("Not signed in.");
        long rootEventId = EventsApi.body(r).get("rootEventId").getAsLong();
        if (EventsApi.event(data, rootEventId) == null) return EventsApi.failure("No such event.");
        String host = r.headers.get("Host").get(0);
        JsonArray pairs = new JsonArray();
        for (JsonElement e : EventsApi.list(data, "offlineImages")) {
            JsonObject image = e.getAsJsonObject();
            if (image.get("eventId").getAsLong() != rootEventId) continue;
            JsonObject pair = new JsonObject();
            pair.addProperty("url", "http://" + host + "/offline-image?id=" + image.get("id").getAsString());
            pair.add("id", image.get("id"));
            pairs.add(pair);
        }
        JsonObject images = new JsonObject();
        images.add("imagePairs", pairs);
        JsonObject results = new JsonObject();
        results.add("images", images);
        return EventsApi.ok(results);
    }

    /** One image's bytes. Sent as octet-stream: the app reads URL.getContent() as a stream, which the JVM's image types would not give. */
    private StandIn.Response image(StandIn.Request r) {
        for (JsonElement e : EventsApi.list(data, "offlineImages")) {
            JsonObject image = e.getAsJsonObject();
            if (image.get("id").getAsString().equals(r.param("id"))) {
                return new StandIn.Response(200, "application/octet-stream", Base64.getDecoder().decode(image.get("png").getAsString()));
            }
        }
        return StandIn.Response.text(404, "no such image");
    }

    // ---- uploads ----

    /** Applies the changes made on a device to the event's registrations. */
    private StandIn.Response updateStatus(StandIn.Request r) {
        if (!signedIn(r)) return EventsApi.failure("Not signed in.");
        JsonObject body = EventsApi.body(r);
        long rootEventId = Long.parseLong(EventsApi.text(body, "eventId"));
        synchronized (data) {
            for (JsonElement e : body.getAsJsonArray("registrations")) {
                JsonObject change = e.getAsJsonObject();
                JsonObject registration = registration(Long.parseLong(EventsApi.text(change, "id")));
                if (registration == null || rootEventOf(registration) != rootEventId) {
                    return EventsApi.failure("No such registration in this event: " + EventsApi.text(change, "id"));
                }
            }
            for (JsonElement e : body.getAsJsonArray("registrations")) {
                JsonObject change = e.getAsJsonObject();
                apply(registration(Long.parseLong(EventsApi.text(change, "id"))), change);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("errorString", JsonNull.INSTANCE);
        return StandIn.Response.json(answer);
    }

    private void apply(JsonObject registration, JsonObject change) {
        if (change.has("checkin")) {
            registration.addProperty("checkedIn", true);
            registration.add("checkinTimestamp", change.get("checkinTimestamp"));
            registration.add("checkInByEmail", change.get("checkInByEmail"));
            registration.add("checkInDevice", change.get("deviceName"));
        } else if (change.has("uncheckin")) {
            registration.addProperty("checkedIn", false);
        }
        if (change.has("waiverIds")) {
            JsonArray ids = registration.has("signedWaiverIds") ? registration.getAsJsonArray("signedWaiverIds") : new JsonArray();
            for (JsonElement id : change.getAsJsonArray("waiverIds")) {
                if (!ids.contains(id)) ids.add(id);
            }
            registration.add("signedWaiverIds", ids);
            registration.add("signWaiversTimestamp", change.get("signWaiversTimestamp"));
            if (change.has("signatory_initials")) registration.add("signatoryInitials", change.get("signatory_initials"));
        }
        if (change.has("bibNumber")) registration.add("bibNumber", change.get("bibNumber"));
        if (change.has("questions")) registration.add("questions", change.get("questions"));
        if (change.has("wave")) registration.add("wave", change.get("wave"));
        if (change.has("participantName")) {
            // "Last, First Middle"
            String[] name = change.get("participantName").getAsString().split(",", 2);
            String[] given = name.length > 1 ? name[1].trim().split("\\s+", 2) : new String[] {""};
            registration.addProperty("lastName", name[0].trim());
            registration.addProperty("firstName", given[0]);
            registration.addProperty("middleName", given.length > 1 ? given[1] : "");
        }
        if (change.has("addonFulfillments") && registration.has("purchasedAddons")) {
            for (JsonElement f : change.getAsJsonArray("addonFulfillments")) {
                JsonObject fulfillment = f.getAsJsonObject();
                for (JsonElement a : registration.getAsJsonArray("purchasedAddons")) {
                    JsonObject addon = a.getAsJsonObject();
                    if (!EventsApi.text(addon, "productId").equals(EventsApi.text(fulfillment, "productId"))) continue;
                    int given = fulfillment.has("given") ? fulfillment.get("given").getAsInt()
                            : Integer.parseInt(EventsApi.text(addon, "given").isEmpty() ? "0" : EventsApi.text(addon, "given")) + fulfillment.get("fulfillOffset").getAsInt();
                    addon.add("given", new JsonPrimitive(String.valueOf(given)));
                }
            }
        }
        registration.addProperty(STAMP, stamp());
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Keeps each file of a multipart upload in "uploadedFiles" (name, size, Base64 content). */
    private StandIn.Response uploadFiles(StandIn.Request r) {
        if (!signedIn(r)) return EventsApi.failure("Not signed in.");
        Matcher boundary = BOUNDARY.matcher(String.valueOf(r.headers.get("Content-Type").get(0)));
        if (!boundary.find()) return EventsApi.failure("multipart/form-data is required.");
        byte[] body = r.bytes;
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        JsonObject errors = new JsonObject();
        List<JsonObject> files = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            String part = new String(body, start, next - start, StandardCharsets.ISO_8859_1);
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = FILE_NAME.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
            if (name.find()) {
                // the content ends before the CRLF that precedes the next delimiter
                int contentStart = start + headersEnd + 4;
                byte[] content = java.util.Arrays.copyOfRange(body, contentStart, Math.max(contentStart, next - 2));
                JsonObject file = new JsonObject();
                file.addProperty("name", name.group(1));
                file.addProperty("size", content.length);
                file.addProperty("content", Base64.getEncoder().encodeToString(content));
                if (content.length == 0) errors.addProperty(name.group(1), "empty file");
                else files.add(file);
            }
            at = next;
        }
        synchronized (data) {
            JsonArray uploaded = EventsApi.list(data, "uploadedFiles");
            for (JsonObject file : files) uploaded.add(file);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("errors", errors);
        return StandIn.Response.json(answer);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
