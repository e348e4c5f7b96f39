/*
 * Wraps the Weibo token-revocation endpoint: logout sends an asynchronous POST through
 * requestAsync, with parameters built from the app key, and reports the outcome to the given
 * listener.
 */
package cn.renvinex.cordova.plugins.sinaweibo;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

public class LogoutAPI extends AbsOpenAPI {

	private static final String REVOKE_OAUTH_URL = "https://api.weibo.com/oauth2/revokeoauth2";
	
	public LogoutAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		super(context, appKey, accessToken);
	}
	public void logout(RequestListener listener) {
		requestAsync(REVOKE_OAUTH_URL, new WeiboParameters(mAppKey),
				"POST", listener);
	}
}
