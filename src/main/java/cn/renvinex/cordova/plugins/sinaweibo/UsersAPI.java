/*
 * Requests one Weibo user's profile by uid through the base class's token-adding request path.
 */
package cn.renvinex.cordova.plugins.sinaweibo;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

public class UsersAPI extends AbsOpenAPI {

    private static final String SHOW_URL = "https://api.weibo.com/2/users/show.json";

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        super(context, appKey, accessToken);
    }

    /**
     * Asks for the user with this uid; the user JSON arrives asynchronously through listener.
     */
    public void show(long uid, RequestListener listener) {
        // The app key goes into the parameters here and requestAsync adds the token. The uid is
        // sent as decimal text, so 123 becomes "123".
        WeiboParameters params = new WeiboParameters(mAppKey);
        params.put("uid", String.valueOf(uid));
        requestAsync(SHOW_URL, params, "GET", listener);
    }
}
