package cn.renvinex.cordova.plugins.sinaweibo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Weibo user, parsed from the open API's user JSON.
 */
public class User {

    public String id;

    /**
     * Returns null when the JSON is not a user (no "id").
     */
    public static User parse(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            if (!json.has("id")) {
                return null;
            }
            User user = new User();
            user.id = json.getString("id");
            return user;
        } catch (JSONException e) {
            return null;
        }
    }
}
