/*
 * Receives WeChat's reply. The SDK hands the launching intent to this handler, which stores the
 * response in WeChat.RESULT_LOGIN and then releases WeChat.SEM_LOGIN. The activity closes after
 * each response.
 */
package cn.renvinex.kelaitetp.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import cn.renvinex.cordova.plugins.wechat.WeChat;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "Renvinex-WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, WeChat.APP_ID, false).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onResp errCode:" + resp.errCode);
        // Stored first, because the release lets the waiting side read it.
        WeChat.RESULT_LOGIN = resp;
        WeChat.SEM_LOGIN.release();
        finish();
    }
}
