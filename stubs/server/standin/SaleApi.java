/*
 * Part of the stand-in server (see StandIn): what the registration sale reads before the cart, from the data set's
 * "questions", "addons" and "waivers" (each record names its root event by "rootEventId"): the registration questions
 * of an event, its add-ons with the quantity left of each product (its "stock" less what the registrations bought),
 * its waivers in the asked locale, and the pages the waivers link to.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

public final class SaleApi {

    private final StandIn server;
    private final DataSet data;

    SaleApi(StandIn server) {
        this.server = server;
        this.data = server.data;
    }

    void register() {
        server.route("/api?action=getMobileQuestionsForEventV2", this::questions);
        server.route("/api?action=findRegistrationAddOnsV2", this::addons);
        server.route("/api?action=findMobileWaiverInfoV2", this::waivers);
        for (JsonElement w : EventsApi.list(data, "waivers")) {
            JsonObject page = w.getAsJsonObject().getAsJsonObject("linkedPage");
            if (page == null) continue;
            byte[] html = page.get("html").getAsString().getBytes(StandardCharsets.UTF_8);
            server.route(page.get("path").getAsString(), r -> new StandIn.Response(200, "text/html; charset=UTF-8", html));
        }
    }

    private static long eventId(JsonObject body) {
        JsonElement value = body.get("event_id");
        return value == null || value.isJsonNull() || value.getAsString().isEmpty() ? -1 : value.getAsLong();
    }

    private static StandIn.Response ok(String key, JsonArray list) {
        JsonObject results = new JsonObject();
        results.add(key, list);
        return EventsApi.ok(results);
    }

    /** The records of a data set list that belong to the root event, copied without the keys the app is not sent. */
    private JsonArray ofEvent(String key, long rootEventId, String... hidden) {
        JsonArray out = new JsonArray();
        synchronized (data) {
            for (JsonElement e : EventsApi.list(data, key)) {
                JsonObject record = e.getAsJsonObject();
                if (record.get("rootEventId").getAsLong() != rootEventId) continue;
                JsonObject copy = record.deepCopy();
                copy.remove("rootEventId");
                for (String h : hidden) copy.remove(h);
                out.add(copy);
            }
        }
        return out;
    }

    /** A request of the signed-in staff about a root event of the data set: its id, else -1. */
    private long rootEvent(StandIn.Request r) {
        if (data.sessionAccount(r.cookie("ACTIVEPASSPORTID")) == null) return -1;
        long id = eventId(EventsApi.body(r));
        return EventsApi.event(data, id) == null ? -1 : id;
    }

    private StandIn.Response questions(StandIn.Request r) {
        long id = rootEvent(r);
        if (id < 0) return EventsApi.failure("No such event, or not signed in.");
        return ok("questions", ofEvent("questions", id));
    }

    /** How many of a product the registrations of the data set bought. */
    private int sold(long productId) {
        int sold = 0;
        for (JsonElement e : EventsApi.list(data, "registrations")) {
            JsonObject registration = e.getAsJsonObject();
            if (!registration.has("purchasedAddons") || !EventsApi.counts(registration)) continue;
            for (JsonElement p : registration.getAsJsonArray("purchasedAddons")) {
                JsonObject purchase = p.getAsJsonObject();
                if (purchase.get("productId").getAsLong() == productId) {
                    sold += purchase.has("quantity") ? purchase.get("quantity").getAsInt() : 1;
                }
            }
        }
        return sold;
    }

    private StandIn.Response addons(StandIn.Request r) {
        long id = rootEvent(r);
        if (id < 0) return EventsApi.failure("No such event, or not signed in.");
        JsonArray addons = ofEvent("addons", id);
        synchronized (data) {
            for (JsonElement a : addons) {
                JsonArray products = a.getAsJsonObject().getAsJsonArray("products");
                if (products == null) continue;
                for (JsonElement p : products) {
                    JsonObject product = p.getAsJsonObject();
                    int stock = product.remove("stock").getAsInt();
                    product.addProperty("availableQuantity", Math.max(0, stock - sold(product.get("id").getAsLong())));
                }
            }
        }
        return ok("addOns", addons);
    }

    /** The waivers of the event in the asked locale; links to the stand-in's own pages get its address. */
    private StandIn.Response waivers(StandIn.Request r) {
        long id = rootEvent(r);
        if (id < 0) return EventsApi.failure("No such event, or not signed in.");
        JsonElement locale = EventsApi.body(r).get("locale");
        String base = "http://" + r.headers.get("Host").get(0);
        JsonArray waivers = new JsonArray();
        for (JsonElement w : ofEvent("waivers", id, "linkedPage")) {
            JsonObject waiver = w.getAsJsonObject();
            if (locale != null && !locale.getAsString().equalsIgnoreCase(waiver.get("locale").getAsString())) continue;
            waiver.addProperty("content", waiver.get("content").getAsString().replace("{server}", base));
            waivers.add(waiver);
        }
        return ok("waiverInfo", waivers);
    }
}
