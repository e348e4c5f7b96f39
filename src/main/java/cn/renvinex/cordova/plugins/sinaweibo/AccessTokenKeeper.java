/*
 * Saves, loads and wipes one Weibo token as five entries in a private preferences file. A token
 * written here is what a later run reads back, which SinaWeiboTest's restart test relies on.
 */
package cn.renvinex.cordova.plugins.sinaweibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token in SharedPreferences.
 */
public class AccessTokenKeeper {

    private static final String PREFERENCES_NAME = "sinaweibo_access_token";
    private static final String KEY_UID = "uid";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_PHONE_NUM = "phone_num";
    private static final String KEY_EXPIRES_TIME = "expires_time";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after sees the new values.
        preferences(context).edit()
                .putString(KEY_UID, token.getUid())
                .putString(KEY_ACCESS_TOKEN, token.getToken())
                .putString(KEY_REFRESH_TOKEN, token.getRefreshToken())
                .putString(KEY_PHONE_NUM, token.getPhoneNum())
                .putLong(KEY_EXPIRES_TIME, token.getExpiresTime())
                .apply();
    }

    public static Oauth2AccessToken readAccessToken(Context context) {
        SharedPreferences preferences = preferences(context);
        // Never returns null: keys never written or since cleared fall back to defaults, with an
        // expiry of 0. SinaWeiboTest expects such a token to fail isSessionValid.
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setUid(preferences.getString(KEY_UID, ""));
        token.setToken(preferences.getString(KEY_ACCESS_TOKEN, ""));
        token.setRefreshToken(preferences.getString(KEY_REFRESH_TOKEN, ""));
        token.setPhoneNum(preferences.getString(KEY_PHONE_NUM, ""));
        token.setExpiresTime(preferences.getLong(KEY_EXPIRES_TIME, 0));
        return token;
    }

    public static void clear(Context context) {
        // Removes every entry of this preferences file and nothing else.
        preferences(context).edit().clear().apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
