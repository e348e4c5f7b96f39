/*
 * Shared base of the open-API request classes: it holds the app key for subclasses to put in their
 * parameters and the token that every request carries.
 */
package cn.renvinex.cordova.plugins.sinaweibo;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncRequestRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * Base of the Weibo open-API calls: sends a request with the access token added.
 */
public abstract class AbsOpenAPI {

    protected String mAppKey;
    protected Oauth2AccessToken mAccessToken;

    public AbsOpenAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        mAppKey = appKey;
        mAccessToken = accessToken;
    }

    protected void requestAsync(String url, WeiboParameters params, String httpMethod, RequestListener listener) {
        // Writes into the caller's params and reads the token at send time, so mAccessToken must
        // be set. A token revoked by logout is still sent and refused, as SinaWeiboTest shows.
        params.put("access_token", mAccessToken.getToken());
        AsyncRequestRunner.requestAsync(url, params, httpMethod, listener);
    }
}
