// Stand-in for the Weibo SDK: the parameters of an open-API request.
package com.sina.weibo.sdk.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {

    final Map<String, String> values = new LinkedHashMap<>();

    public WeiboParameters(String appKey) {
        values.put("app_key", appKey);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }
}
