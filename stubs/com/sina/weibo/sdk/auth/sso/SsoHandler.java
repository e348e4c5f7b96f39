// Stand-in for the Weibo SDK: signs the app in through the stand-in sign-in service (WeiboServer),
// answering on the UI thread, and tells whether the Weibo client is installed.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.WeiboServer;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.utils.Utility;

public class SsoHandler {

    /** Request code of the sign-in activity; only its results are handed on. */
    public static final int REQUEST_CODE = 0x5B0;
    private final Activity activity;
    private final AuthInfo authInfo;
    private WeiboAuthListener listener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        this.listener = listener;
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(WeiboServer.grant(authInfo.getAppKey())));
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (listener == null || requestCode != REQUEST_CODE) return;
        if (resultCode == Activity.RESULT_OK && data != null) {
            listener.onComplete(data.getExtras() != null ? data.getExtras() : new Bundle());
        } else {
            listener.onCancel();
        }
    }

    public boolean isWeiboAppInstalled() {
        return Utility.isWeiboAppInstalled(activity);
    }
}
