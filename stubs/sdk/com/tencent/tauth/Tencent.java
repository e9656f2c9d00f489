/*
 * Stand-in for the QQ open SDK's sign-in service, which no registry serves. There is no QQ app to
 * hand the login to: login completes at once with a JSONObject whose openid is derived from the
 * app id and the scope.
 */
package com.tencent.tauth;

import android.content.Context;
import android.support.v4.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {

    private final String appId;
    private String openId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        return openId != null;
    }

    public int login(Fragment fragment, String scope, IUiListener listener) {
        openId = UUID.nameUUIDFromBytes((appId + ":" + scope).getBytes()).toString().replace("-", "").toUpperCase();
        try {
            JSONObject response = new JSONObject();
            response.put("openid", openId);
            listener.onComplete(response);
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage()));
        }
        return 0;
    }
}
