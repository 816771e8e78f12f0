// Stand-in for the Facebook SDK (com.facebook.GraphRequest): answers the "me" request from the
// signed-in user's token, without network. The picture URL points at the local stand-in server
// (it is not fetched here).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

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

    public void executeAsync() {
        final JSONObject me = new JSONObject();
        try {
            // "fields" as the caller lists them, e.g. "id,picture.type(normal)"
            for (String field : parameters.getString("fields", "id").split(",")) {
                field = field.trim();
                // Only id and picture are answered here; the Graph API returns every listed field
                // the token may read, such as name.
                if (field.equals("id")) {
                    me.put("id", accessToken.getUserId());
                } else if (field.startsWith("picture")) {
                    String port = System.getProperty("artduel.server.port", "18905");
                    JSONObject data = new JSONObject().put("url", "http://127.0.0.1:" + port + "/avatar/fb" + accessToken.getUserId() + ".png");
                    me.put("picture", new JSONObject().put("data", data));
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, new GraphResponse()));
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
