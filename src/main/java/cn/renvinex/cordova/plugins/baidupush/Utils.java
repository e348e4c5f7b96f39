package cn.renvinex.cordova.plugins.baidupush;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    /** The app's manifest meta-data named metaKey, or null when absent. */
    public static String getMetaValue(Context context, String metaKey) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString(metaKey);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The tags of a comma-separated string such as "a,b", trimmed, without empty ones. */
    public static List<String> getTagsList(String originalText) {
        List<String> tags = new ArrayList<String>();
        for (String tag : originalText.split(",")) {
            if (!tag.trim().isEmpty()) tags.add(tag.trim());
        }
        return tags;
    }
}
