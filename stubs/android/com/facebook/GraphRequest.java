/*
 * Stand-in for the Facebook SDK's GraphRequest (a sign-in service; the SDK is not served here).
 * Only the "me" request: it answers, on the main thread, with the fields asked for ("fields"
 * parameter, default id and name) that the token's user shares; an expired or missing token
 * gets a null object, as a failed request would.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void executeAsync() {
        final JSONObject me = me();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }

    private JSONObject me() {
        if (accessToken == null || accessToken.isExpired()) {
            return null;
        }
        String fields = parameters.getString("fields", "id,name");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                String name = field.trim();
                String value = "id".equals(name) ? accessToken.getUserId()
                        : "name".equals(name) ? accessToken.getName()
                        : "email".equals(name) && accessToken.getPermissions().contains("email") ? accessToken.getEmail()
                        : null;
                if (value != null) {
                    me.put(name, value);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return me;
    }
}
