/*
 * Part of the stand-in server (see StandIn): the diagnostics endpoint, getSecurityInfo, which hands a signed-in app
 * the SFTP account (host, username, password) of the data set's "sftp" key, the account SftpStandIn lets in.
 */
package standin;

import com.google.gson.JsonObject;

final class DiagnosticsApi {

    private final StandIn server;
    private final DataSet data;

    DiagnosticsApi(StandIn server) {
        this.server = server;
        this.data = server.data;
    }

    void register() {
        server.route("/rest/common/getSecurityInfo", this::securityInfo);
    }

    /** Body {"type":"FTP","appName":…}; answers {"success":true,"results":{"host","username","password"}}. */
    private StandIn.Response securityInfo(StandIn.Request r) {
        JsonObject answer = new JsonObject();
        JsonObject account = data.sessionAccount(r.cookie("ACTIVEPASSPORTID"));
        JsonObject request = EventsApi.body(r);
        if (account == null) {
            answer.addProperty("success", false);
            answer.addProperty("errorString", "Not signed in.");
        } else if (!request.has("type") || !"FTP".equals(request.get("type").getAsString())) {
            answer.addProperty("success", false);
            answer.addProperty("errorString", "No security info of type " + request.get("type"));
        } else {
            JsonObject sftp = data.root.getAsJsonObject("sftp");
            JsonObject results = new JsonObject();
            results.add("host", sftp.get("host"));
            results.add("username", sftp.get("username"));
            results.add("password", sftp.get("password"));
            answer.addProperty("success", true);
            answer.add("results", results);
        }
        return StandIn.Response.json(answer);
    }
}
