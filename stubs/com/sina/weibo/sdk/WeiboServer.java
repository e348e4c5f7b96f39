// Stand-in for the Weibo sign-in service and open-API server: keeps its account and the tokens it
// issued in memory and answers from them, with no network.
package com.sina.weibo.sdk;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboServer {

    private static final long EXPIRES_IN = 30L * 24 * 3600;
    private static final long FIRST_UID = 5000000001L;
    private static final Map<String, String> accounts = new HashMap<>();
    private static final Map<String, String[]> tokens = new HashMap<>();
    private static String signedIn;

    /** Signs the phone's user in (creating the account at first) and grants the app a fresh token. */
    public static synchronized Bundle grant(String appKey) {
        if (signedIn == null) {
            signedIn = String.valueOf(FIRST_UID + accounts.size());
            accounts.put(signedIn, "user" + signedIn);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        String refreshToken = UUID.randomUUID().toString().replace("-", "");
        long expiresAt = System.currentTimeMillis() + EXPIRES_IN * 1000;
        tokens.put(token, new String[] {signedIn, appKey, String.valueOf(expiresAt)});
        Bundle values = new Bundle();
        values.putString("uid", signedIn);
        values.putString("access_token", token);
        values.putString("refresh_token", refreshToken);
        values.putString("expires_in", String.valueOf(EXPIRES_IN));
        return values;
    }

    public static synchronized String answer(String url, String httpMethod, Map<String, String> params) {
        String path = url.substring(url.indexOf('/', url.indexOf("//") + 2));
        String token = params.get("access_token");
        String[] grant = tokens.get(token);
        if (grant == null || Long.parseLong(grant[2]) < System.currentTimeMillis()) {
            throw error("invalid_access_token", path);
        }
        if ((httpMethod + " " + path).equals("POST /oauth2/revokeoauth2")) {
            tokens.remove(token);
            return "{\"result\":\"true\"}";
        }
        if (!(httpMethod + " " + path).equals("GET /2/users/show.json")) {
            throw error("request_api_not_found", path);
        }
        String uid = params.get("uid");
        if (!accounts.containsKey(uid)) {
            throw error("user_does_not_exist", path);
        }
        try {
            // The user JSON holds only id, idstr, screen_name and name, whereas the real
            // users/show.json answer carries many more user fields.
            return new JSONObject().put("id", Long.parseLong(uid)).put("idstr", uid)
                    .put("screen_name", accounts.get(uid)).put("name", accounts.get(uid)).toString();
        } catch (JSONException e) {
            throw new WeiboException(e.toString());
        }
    }

    private static WeiboException error(String error, String path) {
        try {
            // Errors carry only error and request, without the numeric error_code that the real
            // open API adds to its error JSON.
            return new WeiboException(new JSONObject().put("error", error).put("request", path).toString());
        } catch (JSONException e) {
            return new WeiboException(error);
        }
    }
}
