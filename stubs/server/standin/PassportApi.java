/*
 * Part of the stand-in server (see StandIn): the sign-in server's endpoints, checked against the accounts of the data
 * set. Auth codes, tokens and session cookies are issued per sign-in and kept in the data set's state. An account
 * with "waiversAccepted": false gets WAIVER_EXPIRED until a sign-in agrees again (reagree=true).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class PassportApi {

    /** The password rule: at least 8 characters with a letter and a digit. */
    static boolean qualified(String password) {
        return password.length() >= 8 && password.matches(".*[A-Za-z].*") && password.matches(".*[0-9].*");
    }

    private final StandIn server;
    private final DataSet data;

    PassportApi(StandIn server) {
        this.server = server;
        this.data = server.data;
    }

    void register() {
        server.route("/oauth2/authorize", this::authorize);
        server.route("/oauth2/token", this::token);
        server.route("/oauth2/revoke", this::revoke);
        server.route("/logout", r -> StandIn.Response.text(200, "").header("Location", String.valueOf(r.param("redirect_uri"))));
        server.route("/api/forgotPassword", this::forgotPassword);
        server.route("/api/createAccount", this::createAccount);
        server.route("/api/fblogin", this::facebookLogin);
        server.route("/facade", this::facade);
        server.route("/waiver", this::waiverPage);
        server.route("/api?action=getLoggedInUser", this::loggedInUser);
        server.route("/fitness/getLoggedInUser", this::loggedInUser);
    }

    private StandIn.Response authorize(StandIn.Request r) {
        JsonObject account = data.account(r.param("username"));
        JsonObject answer = new JsonObject();
        if (account == null || !account.get("password").getAsString().equals(r.param("password"))) {
            answer.addProperty("status", "FAILURE");
            answer.addProperty("message", "The email address or password is incorrect.");
            return callback(r, answer);
        }
        if (!qualified(r.param("password"))) {
            answer.addProperty("status", "PSW_NOT_QUALFIED");
            return callback(r, answer);
        }
        if (account.has("waiversAccepted") && !account.get("waiversAccepted").getAsBoolean()) {
            // The waivers changed since the account accepted them: it signs in only agreeing again.
            if (!"true".equals(r.param("reagree"))) {
                answer.addProperty("status", "WAIVER_EXPIRED");
                return callback(r, answer);
            }
            account.addProperty("waiversAccepted", true);
        }
        String code = DataSet.newId();
        data.authCodes.put(code, account.get("email").getAsString());
        answer.addProperty("status", "SUCCESS");
        answer.addProperty("loginURL", r.param("redirect_uri") + "/?code=" + code);
        String session = startSession(account);
        return callback(r, answer)
                .header("Set-Cookie", "ACTIVEPASSPORTID=" + session + "; Path=/")
                .header("Set-Cookie", "ACTIVEWORKSCOOKIE=" + session + "; Path=/")
                .header("Set-Cookie", "Expires=" + cookieExpiry());
    }

    /** A new session cookie value for the account, good for the app's later requests. */
    private String startSession(JsonObject account) {
        String session = DataSet.newId();
        data.sessions.put(session, account.get("email").getAsString());
        return session;
    }

    private StandIn.Response token(StandIn.Request r) {
        // As OAuth2 asks of a token endpoint: the client secret and grant come in a POST body.
        if (!"POST".equals(r.method)) {
            return error("invalid_request", "The token endpoint takes POST only.");
        }
        String email;
        if ("authorization_code".equals(r.param("grant_type"))) {
            email = r.param("code") == null ? null : data.authCodes.remove(r.param("code"));
        } else if ("refresh_token".equals(r.param("grant_type"))) {
            email = r.param("refresh_token") == null ? null : data.refreshTokens.get(r.param("refresh_token"));
        } else {
            return error("unsupported_grant_type", "grant_type must be authorization_code or refresh_token");
        }
        if (email == null) {
            return error("invalid_grant", "The code or refresh token is not valid.");
        }
        JsonObject account = data.account(email);
        String refresh = r.param("refresh_token");
        if (refresh == null) {
            refresh = DataSet.newId();
            data.refreshTokens.put(refresh, email);
        }
        JsonObject token = new JsonObject();
        token.addProperty("access_token", DataSet.newId());
        token.addProperty("token_type", "bearer");
        token.addProperty("refresh_token", refresh);
        token.addProperty("application_id", r.param("client_id"));
        token.addProperty("active_eid", account.get("enterprisePersonUuid").getAsString());
        token.addProperty("active_username", email);
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'UTC' yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        token.addProperty("active_expired_datetime", format.format(new Date(System.currentTimeMillis() + 3600_000L)));
        return StandIn.Response.json(token);
    }

    private StandIn.Response revoke(StandIn.Request r) {
        String token = r.param("refresh_token");
        if (token == null || data.refreshTokens.remove(token) == null) {
            return error("invalid_token", "The refresh token is not valid.");
        }
        JsonObject info = new JsonObject();
        info.addProperty("info", "The refresh token was revoked.");
        return StandIn.Response.json(info);
    }

    private StandIn.Response forgotPassword(StandIn.Request r) {
        if (data.account(r.param("email")) == null) {
            return status("FAILURE", "EMAIL_ADDRESS_NOT_FOUND", "No account has this email address.");
        }
        return status("SUCCESS", null, "A link to reset the password was sent.");
    }

    private StandIn.Response createAccount(StandIn.Request r) throws Exception {
        String email = r.param("email");
        String password = String.valueOf(r.param("password"));
        if (email == null || email.isEmpty()) {
            return status("FAILURE", "EMAIL_CANNOT_BE_EMPTY", "An email address is required.");
        }
        if (data.account(email) != null) {
            return status("FAILURE", "EMAIL_ALREADY_EXISTS", "An account with this email address exists.");
        }
        if (!password.equals(r.param("passwordrepeat"))) {
            return status("FAILURE", "PASSWORDS_DO_NOT_MATCH", "The passwords do not match.");
        }
        if (!qualified(password)) {
            return status("FAILURE", "PSW_NOT_QUALFIED", "The password needs 8 characters with a letter and a digit.");
        }
        Calendar born = Calendar.getInstance();
        born.setTime(new SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(r.param("dob")));
        Calendar thirteen = Calendar.getInstance();
        thirteen.add(Calendar.YEAR, -13);
        if (born.after(thirteen)) {
            return status("PENDING", null, "The account waits for a parent's consent.");
        }
        data.addAccount(email, password, r.param("firstname"), r.param("lastname"), r.param("dob"));
        return status("SUCCESS", null, "The account was created.");
    }

    private StandIn.Response facebookLogin(StandIn.Request r) {
        JsonObject tokens = data.root.getAsJsonObject("facebookTokens");
        JsonElement email = tokens == null || r.param("fbat") == null ? null : tokens.get(r.param("fbat"));
        JsonObject account = email == null ? null : data.account(email.getAsString());
        if (account == null) {
            return status("FAILURE", "FACEBOOK_TOKEN_NOT_VALID", "The Facebook token is not known.");
        }
        String session = startSession(account);
        return StandIn.Response.text(200, "login successfully!").header("Set-Cookie",
                "ACTIVEPASSPORTID=" + session + "; ACTIVEWORKSCOOKIE=" + session + "; Expires=" + cookieExpiry());
    }

    private StandIn.Response facade(StandIn.Request r) {
        JsonObject answer = new JsonObject();
        if (!"getClientConfig".equals(r.param("feature"))) {
            answer.addProperty("status", "FAILURE");
            answer.addProperty("message", "Unknown feature " + r.param("feature"));
            return callback(r, answer);
        }
        JsonArray infos = new JsonArray();
        for (JsonElement waiver : passportWaivers()) {
            JsonObject info = new JsonObject();
            info.add("waiverType", waiver.getAsJsonObject().get("waiverType"));
            info.add("waiverId", waiver.getAsJsonObject().get("waiverId"));
            info.add("waiverLocale", waiver.getAsJsonObject().get("waiverLocale"));
            infos.add(info);
        }
        JsonObject config = new JsonObject();
        config.add("waiverInfos", infos);
        answer.addProperty("status", "SUCCESS");
        answer.addProperty("config", config.toString());
        return callback(r, answer);
    }

    private StandIn.Response waiverPage(StandIn.Request r) {
        for (JsonElement waiver : passportWaivers()) {
            JsonObject w = waiver.getAsJsonObject();
            if (w.get("waiverId").getAsString().equals(r.param("waiverId"))) {
                String html = "<html><body><h1>" + w.get("title").getAsString() + "</h1><p>"
                        + w.get("text").getAsString() + "</p></body></html>";
                return new StandIn.Response(200, "text/html; charset=UTF-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return StandIn.Response.text(404, "no waiver " + r.param("waiverId"));
    }

    private StandIn.Response loggedInUser(StandIn.Request r) {
        JsonObject account = data.sessionAccount(r.cookie("ACTIVEPASSPORTID"));
        JsonObject answer = new JsonObject();
        answer.addProperty("success", account != null);
        if (account == null) {
            answer.addProperty("errorString", "Not signed in.");
            return StandIn.Response.json(answer);
        }
        JsonObject user = new JsonObject();
        user.add("userId", account.get("userId"));
        user.add("firstName", account.get("firstName"));
        user.add("lastName", account.get("lastName"));
        user.add("enterprisePersonUuid", account.get("enterprisePersonUuid"));
        JsonObject results = new JsonObject();
        results.add("mobileUser", user);
        answer.add("results", results);
        return StandIn.Response.json(answer);
    }

    private JsonArray passportWaivers() {
        JsonArray waivers = data.root.getAsJsonArray("passportWaivers");
        return waivers == null ? new JsonArray() : waivers;
    }

    private static StandIn.Response callback(StandIn.Request r, JsonObject answer) {
        String callback = r.param("callback") == null ? "handleCallback" : r.param("callback");
        return StandIn.Response.text(200, callback + "(" + answer + ")");
    }

    private static StandIn.Response status(String status, String error, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        if (error != null) answer.addProperty("error", error);
        answer.addProperty("message", message);
        return StandIn.Response.json(answer);
    }

    private static StandIn.Response error(String error, String description) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        answer.addProperty("error_description", description);
        return StandIn.Response.json(answer);
    }

    /** The session cookie's expiry, a day ahead, as the sign-in server writes it. */
    private static String cookieExpiry() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(System.currentTimeMillis() + 24 * 3600_000L));
    }
}
