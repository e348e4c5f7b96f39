// Stand-in for the Weibo SDK: an error from sign-in or the open API; the open API's message is a JSON error.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
