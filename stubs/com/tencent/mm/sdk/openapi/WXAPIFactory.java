// Stand-in for the WeChat SDK: an api that talks to the WeChat app (package com.tencent.mm) through intents.
// A sign-in stands in for the user approving in WeChat, which answers the app's <package>.wxapi.WXEntryActivity.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.Locale;
import java.util.UUID;

/**
 * createWXAPI builds an Api on the application context; sendReq posts an activity start to the
 * main looper and returns true, and handleIntent turns intents carrying a code into sign-in
 * responses.
 */
public class WXAPIFactory {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * checkSignature is ignored here, whereas the WeChat SDK uses it to check the installed WeChat
     * app's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context.getApplicationContext(), appId);
    }

    private static class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            final Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (req instanceof SendAuth.Req) {
                String packageName = context.getPackageName();
                intent.setClassName(packageName, packageName + ".wxapi.WXEntryActivity")
                        .putExtra("errCode", BaseResp.ErrCode.ERR_OK)
                        .putExtra("code", UUID.randomUUID().toString())
                        .putExtra("state", ((SendAuth.Req) req).state)
                        .putExtra("lang", Locale.getDefault().toString());
            } else {
                SendMessageToWX.Req send = (SendMessageToWX.Req) req;
                intent.setAction(Intent.ACTION_SEND).setPackage(WECHAT_PACKAGE)
                        .putExtra("appId", appId).putExtra("transaction", send.transaction)
                        .putExtra("scene", send.scene).putExtra("title", send.message.title)
                        .putExtra("description", send.message.description)
                        .putExtra("thumbData", send.message.thumbData);
                if (send.message.mediaObject != null) {
                    Bundle media = new Bundle();
                    send.message.mediaObject.serialize(media);
                    intent.putExtras(media);
                }
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    context.startActivity(intent);
                }
            });
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            // Share answers never reach the handler here.
            if (!intent.hasExtra("code")) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra("errCode", 0);
            resp.code = intent.getStringExtra("code");
            resp.state = intent.getStringExtra("state");
            resp.lang = intent.getStringExtra("lang");
            handler.onResp(resp);
            return true;
        }
    }
}
