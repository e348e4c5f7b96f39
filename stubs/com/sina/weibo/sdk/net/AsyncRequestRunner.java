// Stand-in for the Weibo SDK: sends an open-API request to the stand-in server (WeiboServer) and
// answers the listener on a worker thread.
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.WeiboServer;
import com.sina.weibo.sdk.exception.WeiboException;

public class AsyncRequestRunner {

    public static void requestAsync(String url, WeiboParameters params, String httpMethod, RequestListener listener) {
        new Thread(() -> {
            String response;
            try {
                response = WeiboServer.answer(url, httpMethod, params.values);
            } catch (WeiboException e) {
                listener.onWeiboException(e);
                return;
            }
            listener.onComplete(response);
        }).start();
    }
}
