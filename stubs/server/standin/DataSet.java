/*
 * Part of the stand-in server (see StandIn): its in-memory data set, loaded from stubs/server/standin-data.json, and
 * the state that requests change (accounts created, sessions, tokens).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DataSet {

    static final String FILE = "standin-data.json";

    public final JsonObject root;
    /** Issued auth codes, access/refresh tokens and session cookies, each to the account's email. */
    final Map<String, String> authCodes = new ConcurrentHashMap<>();
    final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>();

    private DataSet(JsonObject root) {
        this.root = root;
    }

    /** Loads the data file stubs/server/standin-data.json (the working directory is the project's). */
    static DataSet load() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs", "server", FILE), StandardCharsets.UTF_8)) {
            return new DataSet(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    public synchronized JsonArray accounts() {
        return root.getAsJsonArray("accounts");
    }

    /** The account with this email (any case), or null. */
    public synchronized JsonObject account(String email) {
        if (email == null) return null;
        for (JsonElement account : accounts()) {
            if (email.equalsIgnoreCase(account.getAsJsonObject().get("email").getAsString())) {
                return account.getAsJsonObject();
            }
        }
        return null;
    }

    synchronized JsonObject addAccount(String email, String password, String firstName, String lastName, String dob) {
        JsonObject account = new JsonObject();
        account.addProperty("email", email);
        account.addProperty("password", password);
        account.addProperty("firstName", firstName);
        account.addProperty("lastName", lastName);
        account.addProperty("dob", dob);
        account.addProperty("userId", 1000 + accounts().size() + 1);
        account.addProperty("enterprisePersonUuid", UUID.randomUUID().toString());
        accounts().add(account);
        return account;
    }

    /** The account signed in with this session cookie value, or null. */
    public JsonObject sessionAccount(String activePassportId) {
        String email = activePassportId == null ? null : sessions.get(activePassportId);
        return account(email);
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
