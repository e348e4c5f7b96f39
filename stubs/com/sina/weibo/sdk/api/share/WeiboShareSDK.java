// Stand-in for the Weibo SDK: gives the share API, which starts the Weibo client (com.sina.weibo)
// with the message's fields as intent extras.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.utils.Utility;

public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return isWeiboAppInstalled();
            }

            @Override
            public boolean isWeiboAppInstalled() {
                return Utility.isWeiboAppInstalled(context);
            }

            // Here any installed Weibo client counts as supporting the API, whereas the real SDK
            // also checks the client's supported API level.
            @Override
            public boolean isWeiboAppSupportAPI() {
                return isWeiboAppInstalled();
            }

            @Override
            public void sendRequest(Activity activity, SendMessageToWeiboRequest request) {
                WebpageObject page = request.message.mediaObject;
                Intent intent = new Intent(Intent.ACTION_SEND).setPackage(Utility.WEIBO_PACKAGE)
                        .putExtra("appKey", appKey).putExtra("appPackage", context.getPackageName())
                        .putExtra("transaction", request.transaction);
                if (page != null) {
                    intent.putExtra("identify", page.identify).putExtra("title", page.title)
                            .putExtra("description", page.description).putExtra("actionUrl", page.actionUrl)
                            .putExtra("thumbData", page.thumbData);
                }
                activity.startActivity(intent);
            }
        };
    }
}
