/*
 * Part of the stand-in server (see StandIn): the registration sale from the cart on. It prices a cart (the data set's
 * "prices" of sub-events and included products, the add-ons' own prices, "coupons", and the places left of each
 * sub-event: a full one answers errorCode 100001), hands out payment session ids and its RSA public key, serves the
 * card-encryption page with its script and takes the encrypted card at /save, and takes the order: it stores the
 * registrations in "registrations" and the order in "orders". A card is charged through the billing stand-in, which
 * declines (unpaid) unless a test switches it to paid (StandIn.billing.paid). Cash needs no charge.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

public final class PaymentApi {

    /** What the app reads as sold out at pricing. */
    static final int SOLD_OUT = 100001;

    /**
     * The card-charging side: it answers unpaid (the card is declined) unless paid is set, which only tests do. Every
     * charge tried is kept in charges: {amount, cardType, last4, approved}.
     */
    public static final class Billing {
        public volatile boolean paid;
        public final List<JsonObject> charges = java.util.Collections.synchronizedList(new ArrayList<>());

        boolean charge(JsonObject card, double amount) {
            JsonObject charge = new JsonObject();
            charge.addProperty("amount", amount);
            charge.add("cardType", card.get("cardType"));
            String number = card.get("number").getAsString();
            charge.addProperty("last4", number.substring(Math.max(0, number.length() - 4)));
            charge.addProperty("approved", paid);
            charges.add(charge);
            return paid;
        }
    }

    private final StandIn server;
    private final DataSet data;
    private KeyPair key;
    /** Payment session id -> the card saved for it (null until /save). */
    private final Map<String, JsonObject> sessions = new HashMap<>();

    PaymentApi(StandIn server) {
        this.server = server;
        this.data = server.data;
    }

    void register() {
        server.route("/api?action=priceMobileRegistration", r -> price(r, false));
        server.route("/api?action=applyCoupon", r -> price(r, true));
        server.route("/api?action=submitRegistration", this::submit);
        server.route("/api?action=getSessionId", this::sessionId);
        server.route("/api?action=getPublicKeyToken", this::publicKey);
        server.route("/encryption", r -> new StandIn.Response(200, "text/html; charset=UTF-8", PAGE.getBytes(StandardCharsets.UTF_8)));
        server.route("/encryption.js", r -> new StandIn.Response(200, "application/javascript; charset=UTF-8", SCRIPT.getBytes(StandardCharsets.UTF_8)));
        server.route("/save", this::save);
    }

    // ---- helpers ----

    private boolean signedIn(StandIn.Request r) {
        return data.sessionAccount(r.cookie("ACTIVEPASSPORTID")) != null;
    }

    private static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /** {price, fee, name} of a product: a "prices" record, or an add-on product; null if the event sells no such product. */
    private JsonObject product(long rootEventId, long productId) {
        for (JsonElement e : EventsApi.list(data, "prices")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("rootEventId").getAsLong() == rootEventId && p.get("productId").getAsLong() == productId) return p;
        }
        for (JsonElement e : EventsApi.list(data, "addons")) {
            JsonObject group = e.getAsJsonObject();
            if (group.get("rootEventId").getAsLong() != rootEventId || !group.has("products")) continue;
            for (JsonElement p : group.getAsJsonArray("products")) {
                if (p.getAsJsonObject().get("id").getAsLong() != productId) continue;
                JsonObject found = p.getAsJsonObject().deepCopy();
                found.addProperty("fee", 0);
                found.addProperty("group", group.get("name").getAsString());
                return found;
            }
        }
        return null;
    }

    private JsonObject coupon(long rootEventId, String code) {
        for (JsonElement e : EventsApi.list(data, "coupons")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("rootEventId").getAsLong() == rootEventId && c.get("code").getAsString().equalsIgnoreCase(code)) return c;
        }
        return null;
    }

    private static JsonObject subEvent(JsonObject rootEvent, long subEventId) {
        for (JsonElement s : rootEvent.getAsJsonArray("subEvents")) {
            if (s.getAsJsonObject().get("id").getAsLong() == subEventId) return s.getAsJsonObject();
        }
        return null;
    }

    // ---- pricing ----

    /** Thrown with what the app is answered when a cart can't be priced. */
    private static final class Refused extends Exception {
        final StandIn.Response response;

        Refused(StandIn.Response response) {
            super(null, null, false, false);
            this.response = response;
        }
    }

    /**
     * Prices the cart of a request: one productPrices line a registration's product, the card fee of each, the coupons
     * (those applied before and the one to apply) as a discount on the lines of their products. Refuses a sub-event with
     * fewer places left than the cart holds (100001), a product the event does not sell, and an unknown coupon.
     */
    private JsonObject pricing(JsonObject body, boolean applyCoupon) throws Refused {
        JsonArray registrations = body.getAsJsonArray("registrations");
        if (registrations == null || registrations.isEmpty()) throw new Refused(EventsApi.failure("The cart is empty."));
        JsonObject rootEvent = null;
        Map<Long, Integer> wanted = new LinkedHashMap<>();
        for (JsonElement e : registrations) {
            long subEventId = e.getAsJsonObject().getAsJsonObject("event").get("event_id").getAsLong();
            rootEvent = EventsApi.eventOfSubEvent(data, subEventId);
            if (rootEvent == null) throw new Refused(EventsApi.failure("No such event: " + subEventId));
            wanted.merge(subEventId, 1, Integer::sum);
        }
        long rootEventId = rootEvent.getAsJsonObject("rootEvent").get("id").getAsLong();
        for (Map.Entry<Long, Integer> w : wanted.entrySet()) {
            int left = EventsApi.subEventTotals(data, subEvent(rootEvent, w.getKey()))[2];
            if (left != EventsApi.UNLIMITED_LEFT && left < w.getValue()) {
                JsonObject answer = new JsonObject();
                answer.addProperty("success", false);
                answer.addProperty("errorCode", SOLD_OUT);
                answer.addProperty("errorString", "Sold out: " + w.getKey());
                throw new Refused(StandIn.Response.json(answer));
            }
        }
        List<JsonObject> coupons = new ArrayList<>();
        JsonArray requested = new JsonArray();
        JsonObject couponInfo = body.getAsJsonObject("coupon");
        List<String> codes = new ArrayList<>();
        if (couponInfo != null && couponInfo.has("requestedCoupons")) {
            for (JsonElement c : couponInfo.getAsJsonArray("requestedCoupons")) codes.add(c.getAsString());
        }
        String toApply = EventsApi.text(couponInfo, "toApplyCoupon");
        if (applyCoupon && !toApply.isEmpty()) codes.add(toApply);
        for (String code : codes) {
            JsonObject coupon = coupon(rootEventId, code);
            if (coupon == null) throw new Refused(EventsApi.failure("No such coupon: " + code));
            coupons.add(coupon);
            requested.add(coupon.get("code"));
        }

        JsonObject lines = new JsonObject();
        double base = 0;
        double fees = 0;
        double discount = 0;
        int line = 0;
        for (JsonElement e : registrations) {
            JsonObject entry = e.getAsJsonObject();
            List<long[]> items = new ArrayList<>();
            items.add(new long[] {entry.getAsJsonObject("event").get("product_id").getAsLong(), 1});
            for (JsonElement p : entry.getAsJsonObject("registration").getAsJsonArray("products")) {
                items.add(new long[] {p.getAsJsonObject().get("productId").getAsLong(), p.getAsJsonObject().get("quantity").getAsInt()});
            }
            for (long[] item : items) {
                JsonObject product = product(rootEventId, item[0]);
                if (product == null) throw new Refused(EventsApi.failure("No such product: " + item[0]));
                double amount = cents(product.get("price").getAsDouble() * item[1]);
                JsonObject price = new JsonObject();
                price.addProperty("productId", item[0]);
                price.addProperty("name", EventsApi.text(product, "name"));
                price.addProperty("quantity", item[1]);
                price.addProperty("basePrice", amount);
                price.addProperty("amount", amount);
                for (JsonObject coupon : coupons) {
                    if (!coupon.getAsJsonArray("productIds").contains(new com.google.gson.JsonPrimitive(item[0]))) continue;
                    double off = cents(Math.min(amount, coupon.get("amount").getAsDouble() * item[1]));
                    JsonObject c = new JsonObject();
                    c.addProperty("amount", off / item[1]);
                    c.add("name", coupon.get("name"));
                    price.add("coupon", c);
                    discount += off;
                }
                lines.add("line" + line++, price);
                base += amount;
                fees += product.get("fee").getAsDouble() * item[1];
            }
        }
        if (applyCoupon && !toApply.isEmpty() && discount == 0) throw new Refused(EventsApi.failure("The coupon applies to nothing in the cart: " + toApply));
        JsonObject pricing = new JsonObject();
        pricing.addProperty("orderId", orderId(body));
        pricing.addProperty("baseOrderPrice", cents(base));
        pricing.add("productPrices", lines);
        pricing.add("surcharges", new JsonArray());
        pricing.addProperty("totalAmountOfDiscount", cents(discount));
        pricing.addProperty("totalAmountOfFeesAdded", cents(fees));
        pricing.add("requestedCoupons", requested);
        pricing.addProperty("inventoryReservation", false);
        return pricing;
    }

    private JsonObject order(long orderId) {
        for (JsonElement e : EventsApi.list(data, "orders")) {
            if (e.getAsJsonObject().get("orderId").getAsLong() == orderId) return e.getAsJsonObject();
        }
        return null;
    }

    /** The cart's order: the one it names if that was not taken yet, else a new one. */
    private long orderId(JsonObject body) {
        synchronized (data) {
            JsonElement id = body.get("order_id");
            if (id != null && !id.isJsonNull() && id.getAsLong() != 0) {
                JsonObject order = order(id.getAsLong());
                if (order != null && !order.has("registrationIds")) return id.getAsLong();
            }
            long next = 30001;
            for (JsonElement e : EventsApi.list(data, "orders")) next = Math.max(next, e.getAsJsonObject().get("orderId").getAsLong() + 1);
            JsonObject order = new JsonObject();
            order.addProperty("orderId", next);
            EventsApi.list(data, "orders").add(order);
            return next;
        }
    }

    private StandIn.Response price(StandIn.Request r, boolean applyCoupon) {
        if (!signedIn(r)) return EventsApi.failure("Not signed in.");
        try {
            JsonObject results = new JsonObject();
            results.add("registration_pricing", pricing(EventsApi.body(r), applyCoupon));
            return EventsApi.ok(results);
        } catch (Refused refused) {
            return refused.response;
        }
    }

    // ---- card encryption ----

    private synchronized KeyPair key() throws Exception {
        if (key == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            key = generator.generateKeyPair();
        }
        return key;
    }

    private StandIn.Response sessionId(StandIn.Request r) {
        if (!signedIn(r)) return EventsApi.failure("Not signed in.");
        String id = UUID.randomUUID().toString();
        synchronized (sessions) {
            sessions.put(id, null);
        }
        JsonObject results = new JsonObject();
        results.addProperty("sessionId", id);
        return EventsApi.ok(results);
    }

    private StandIn.Response publicKey(StandIn.Request r) throws Exception {
        if (!signedIn(r)) return EventsApi.failure("Not signed in.");
        RSAPublicKey publicKey = (RSAPublicKey) key().getPublic();
        JsonObject token = new JsonObject();
        token.addProperty("modulus", publicKey.getModulus().toString(16));
        token.addProperty("exponent", publicKey.getPublicExponent().toString(16));
        token.addProperty("hoursUntilExpiry", "24");
        JsonObject results = new JsonObject();
        results.add("token", token);
        return EventsApi.ok(results);
    }

    /**
     * Takes the card the page encrypted for a payment session: the cipher text (hex) of
     * "cardType|number|expMonth|expYY|nameOnCard|cvv" under this server's key, whose modulus the request names.
     * Answers SUCCESS or ERROR on the first line.
     */
    private StandIn.Response save(StandIn.Request r) {
        try {
            String session = r.param("SessionID");
            synchronized (sessions) {
                if (session == null || !sessions.containsKey(session)) return StandIn.Response.text(200, "ERROR\nno such session");
            }
            RSAPublicKey publicKey = (RSAPublicKey) key().getPublic();
            if (!publicKey.getModulus().equals(new BigInteger(r.param("modulus"), 16))) return StandIn.Response.text(200, "ERROR\nunknown key");
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key().getPrivate());
            byte[] plain = cipher.doFinal(unhex(r.param("CipherText"), (publicKey.getModulus().bitLength() + 7) / 8));
            String[] parts = new String(plain, StandardCharsets.UTF_8).split("\\|", -1);
            if (parts.length != 6 || !parts[1].matches("\\d{12,19}")) return StandIn.Response.text(200, "ERROR\nunreadable card");
            JsonObject card = new JsonObject();
            card.addProperty("cardType", parts[0]);
            card.addProperty("number", parts[1]);
            card.addProperty("expMonth", parts[2]);
            card.addProperty("expYear", parts[3]);
            card.addProperty("nameOnCard", parts[4]);
            card.addProperty("cvv", parts[5]);
            synchronized (sessions) {
                sessions.put(session, card);
            }
            return StandIn.Response.text(200, "SUCCESS");
        } catch (Exception e) {
            return StandIn.Response.text(200, "ERROR\n" + e);
        }
    }

    private static byte[] unhex(String hex, int length) {
        byte[] bytes = new BigInteger(hex, 16).toByteArray();
        byte[] out = new byte[length];
        int copy = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - copy, out, length - copy, copy);
        return out;
    }

    // ---- the order ----

    /**
     * Takes the order: prices it again (it must come to order_amount, with the card fees when paid by card), charges a
     * card, stores the registrations and answers them as the app reads a registration. An order taken before answers
     * SubmitRegistrationFailed_GhostRegistration; a card that is missing or declined SubmitRegistrationFailed_InvalidCC.
     */
    private StandIn.Response submit(StandIn.Request r) {
        if (!signedIn(r)) return EventsApi.failure("Not signed in.");
        JsonObject body = EventsApi.body(r);
        JsonObject payment = body.getAsJsonObject("payment");
        long orderId = body.has("order_id") ? body.get("order_id").getAsLong() : 0;
        synchronized (data) {
            JsonObject order = order(orderId);
            if (order == null) return EventsApi.failure("SubmitRegistrationFailed_NoSuchOrder");
            if (order.has("registrationIds")) return EventsApi.failure("SubmitRegistrationFailed_GhostRegistration");
            JsonObject pricing;
            try {
                pricing = pricing(body, false);
            } catch (Refused refused) {
                return EventsApi.failure("SubmitRegistrationFailed_NotPriced");
            }
            boolean card = "credit_card".equals(EventsApi.text(payment, "payment_type"));
            double amount = pricing.get("baseOrderPrice").getAsDouble() - pricing.get("totalAmountOfDiscount").getAsDouble()
                    + (card ? pricing.get("totalAmountOfFeesAdded").getAsDouble() : 0);
            if (Math.abs(amount - body.get("order_amount").getAsDouble()) > 0.005) return EventsApi.failure("SubmitRegistrationFailed_Amount");
            if (card) {
                JsonObject saved;
                synchronized (sessions) {
                    saved = sessions.get(EventsApi.text(payment, "session_id"));
                }
                if (saved == null || !server.billing.charge(saved, cents(amount))) return EventsApi.failure("SubmitRegistrationFailed_InvalidCC");
            } else if (!"offline".equals(EventsApi.text(payment, "payment_type"))) {
                return EventsApi.failure("SubmitRegistrationFailed_PaymentType");
            }
            JsonArray answered = new JsonArray();
            JsonArray ids = new JsonArray();
            for (JsonElement e : body.getAsJsonArray("registrations")) {
                JsonObject record = store(e.getAsJsonObject(), pricing.get("requestedCoupons").getAsJsonArray());
                ids.add(record.get("id"));
                answered.add(appRegistration(record, e.getAsJsonObject()));
            }
            order.add("registrationIds", ids);
            order.addProperty("amount", cents(amount));
            order.addProperty("paymentType", card ? "credit_card" : "offline");
            JsonObject registration = new JsonObject();
            registration.add("registrations", answered);
            JsonObject results = new JsonObject();
            results.add("registration", registration);
            return EventsApi.ok(results);
        }
    }

    /** Adds a cart entry to the data set's registrations, in their shape; returns the record. */
    private JsonObject store(JsonObject entry, JsonArray coupons) {
        JsonObject event = entry.getAsJsonObject("event");
        JsonObject reg = entry.getAsJsonObject("registration");
        long rootEventId = EventsApi.eventOfSubEvent(data, event.get("event_id").getAsLong()).getAsJsonObject("rootEvent").get("id").getAsLong();
        long id = 60001;
        for (JsonElement e : EventsApi.list(data, "registrations")) id = Math.max(id, e.getAsJsonObject().get("id").getAsLong() + 1);
        JsonObject record = new JsonObject();
        record.addProperty("id", id);
        record.addProperty("firstName", EventsApi.text(reg, "first_name"));
        record.addProperty("lastName", EventsApi.text(reg, "last_name"));
        if (!EventsApi.text(reg, "middle_name").isEmpty()) record.addProperty("middleName", EventsApi.text(reg, "middle_name"));
        record.addProperty("email", EventsApi.text(reg, "email"));
        record.addProperty("gender", EventsApi.text(reg, "gender"));
        record.addProperty("dob", isoDate(EventsApi.text(reg, "dob")));
        record.add("eventId", event.get("event_id"));
        record.add("productId", event.get("product_id"));
        record.addProperty("registrationStatus", "CONFIRMED");
        record.addProperty("checkedIn", false);
        record.addProperty("bibNumber", "");
        JsonArray questions = new JsonArray();
        for (JsonElement q : reg.getAsJsonArray("custom_questions")) {
            JsonObject answer = new JsonObject();
            answer.add("label", q.getAsJsonObject().get("label"));
            answer.addProperty("answer", EventsApi.text(q.getAsJsonObject(), "answer").trim());
            questions.add(answer);
            if (EventsApi.text(q.getAsJsonObject(), "label").toLowerCase(Locale.US).startsWith("t-shirt")) {
                record.addProperty("teeShirtSize", EventsApi.text(q.getAsJsonObject(), "answer"));
            }
        }
        record.add("questions", questions);
        JsonArray addons = new JsonArray();
        for (JsonElement p : reg.getAsJsonArray("products")) {
            JsonObject product = product(rootEventId, p.getAsJsonObject().get("productId").getAsLong());
            if (product == null || !product.has("group")) continue;
            JsonObject addon = new JsonObject();
            addon.addProperty("productId", p.getAsJsonObject().get("productId").getAsString());
            addon.addProperty("quantity", p.getAsJsonObject().get("quantity").getAsString());
            addon.addProperty("given", "0");
            addon.add("name", product.get("group"));
            addon.add("productName", product.get("name"));
            addons.add(addon);
        }
        record.addProperty("purchasedAddon", !addons.isEmpty());
        record.add("purchasedAddons", addons);
        JsonArray signed = new JsonArray();
        for (JsonElement w : reg.getAsJsonArray("waivers")) {
            if (w.getAsJsonObject().get("is_signed").getAsBoolean()) signed.add(w.getAsJsonObject().get("id"));
        }
        if (!signed.isEmpty()) record.add("signedWaiverIds", signed);
        EventsApi.list(data, "registrations").add(record);
        return record;
    }

    /** The app sends the dob as MM/dd/yyyy; the data set keeps yyyy-MM-dd. */
    private static String isoDate(String dob) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(dob));
        } catch (java.text.ParseException e) {
            return dob;
        }
    }

    /** A stored registration as the app reads one: the record with its sub-event's name and the included products. */
    private JsonObject appRegistration(JsonObject record, JsonObject entry) {
        JsonObject out = record.deepCopy();
        out.add("categoryName", entry.getAsJsonObject("event").get("event_name"));
        out.add("priceCategoryId", record.get("eventId"));
        out.addProperty("signWaiver", record.has("signedWaiverIds"));
        out.remove("signedWaiverIds");
        JsonArray included = new JsonArray();
        for (JsonElement p : entry.getAsJsonObject("registration").getAsJsonArray("products")) {
            boolean addon = false;
            for (JsonElement a : record.getAsJsonArray("purchasedAddons")) {
                addon |= a.getAsJsonObject().get("productId").getAsString().equals(p.getAsJsonObject().get("productId").getAsString());
            }
            if (!addon) included.add(p);
        }
        out.add("products", included);
        return out;
    }

    // ---- the card-encryption page (run by a device's WebView; see README for how the tests play its part) ----

    static final String PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Card encryption</title>"
            + "<script src=\"/encryption.js\"></script></head><body></body></html>\n";

    /**
     * encrypt(cardType, number, expMonth, expYY, nameOnCard, cvv, modulusHex, exponentHex): RSA with PKCS#1 v1.5
     * padding of "cardType|number|expMonth|expYY|nameOnCard|cvv", handed to JSInterface.onEncryptSuccess as hex.
     */
    static final String SCRIPT = String.join("\n",
            "function encrypt(cardType, number, expMonth, expYear, nameOnCard, cvv, modulus, exponent) {",
            "  try {",
            "    var n = BigInt('0x' + modulus), e = BigInt('0x' + exponent);",
            "    var k = Math.ceil(n.toString(16).length / 2);",
            "    var msg = new TextEncoder().encode([cardType, number, expMonth, expYear, nameOnCard, cvv].join('|'));",
            "    if (msg.length > k - 11) throw new Error('too long');",
            "    var block = new Uint8Array(k), pad = new Uint8Array(k - 3 - msg.length);",
            "    crypto.getRandomValues(pad);",
            "    block[1] = 2;",
            "    for (var i = 0; i < pad.length; i++) block[2 + i] = pad[i] || 1;",
            "    block.set(msg, 3 + pad.length);",
            "    var m = BigInt('0x' + Array.from(block, function (b) { return ('0' + b.toString(16)).slice(-2); }).join(''));",
            "    var c = 1n;",
            "    for (var b = m % n; e > 0n; e >>= 1n, b = b * b % n) if (e & 1n) c = c * b % n;",
            "    JSInterface.onEncryptSuccess(c.toString(16).padStart(2 * k, '0'));",
            "  } catch (err) {",
            "    JSInterface.onEncryptFailed('1');",
            "  }",
            "}",
            "");
}
