// Stand-in for the Weibo SDK: makes unique ids and tells whether the Weibo client is installed.
package com.sina.weibo.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.UUID;

public class Utility {

    public static final String WEIBO_PACKAGE = "com.sina.weibo";

    public static String generateGUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static boolean isWeiboAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
