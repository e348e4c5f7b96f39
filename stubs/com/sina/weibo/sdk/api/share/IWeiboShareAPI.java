// Stand-in for the Weibo SDK: sharing through the Weibo client.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;

public interface IWeiboShareAPI {

    boolean registerApp();

    boolean isWeiboAppInstalled();

    boolean isWeiboAppSupportAPI();

    void sendRequest(Activity activity, SendMessageToWeiboRequest request);
}
