/*
 * Robolectric tests of the push plugin through Console. They check that binding answers numeric
 * ids, that tags round-trip through set, list and delete, and that tag actions fail with -1 once
 * push is stopped. They also check that a clicked notification reaches the page only once and that
 * clearing removes posted notifications. Answer numbers keep counting across calls within a test,
 * so they show each call's place in the sequence.
 */
package cn.renvinex.cordova.plugins.baidupush;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import cn.renvinex.kelaitetp.Console;

import com.baidu.android.pushservice.PushMessageReceiver;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaiduPushTest {

    private final Console app = new Console();

    @Before
    public void start() throws Exception {
        app.start();
    }

    private List<String> call(String action, String args) throws Exception {
        return app.call("BaiduPush", action, args);
    }

    @Test
    public void startWork() throws Exception {
        String answer = call("startWork", "[]").get(0);
        assertTrue(answer, answer.matches("OK BaiduPush0 \\{\"userId\":\"\\d+\",\"channelId\":\"\\d+\"}"));
        // Blanks the api_key manifest meta-data through Robolectric's package manager shadow; the
        // next startWork must then answer error 10001.
        shadowOf(app.activity.getPackageManager()).getInternalMutablePackageInfo(app.activity.getPackageName())
                .applicationInfo.metaData.putString("api_key", "");
        assertEquals(asList("ERROR BaiduPush1 10001"), call("startWork", "[]"));
    }

    @Test
    public void setTagsListTagsDelTags() throws Exception {
        call("startWork", "[]");
        // "a,b" becomes two tags, so listTags answers the list's text "[a, b]"; deleting "a" then
        // leaves "[b]".
        assertEquals(asList("OK BaiduPush1 \"OK\""), call("setTags", "[\"a,b\"]"));
        assertEquals(asList("OK BaiduPush2 \"[a, b]\""), call("listTags", "[]"));
        assertEquals(asList("OK BaiduPush3 \"OK\""), call("delTags", "[\"a\"]"));
        assertEquals(asList("OK BaiduPush4 \"[b]\""), call("listTags", "[]"));
    }

    @Test
    public void tagsWhilePushIsDisabledAnswerMinusOne() throws Exception {
        call("startWork", "[]");
        // After stopWork, each tag action is expected to answer error -1.
        assertEquals(asList("OK BaiduPush1 \"OK\""), call("stopWork", "[]"));
        assertEquals(asList("ERROR BaiduPush2 -1"), call("setTags", "[\"a\"]"));
        assertEquals(asList("ERROR BaiduPush3 -1"), call("delTags", "[\"a\"]"));
        assertEquals(asList("ERROR BaiduPush4 -1"), call("listTags", "[]"));
    }

    @Test
    public void getNotificationDataFiresClickedNotificationOnce() throws Exception {
        // Sends the push service's broadcast for a clicked notification whose custom content is a
        // small JSON text.
        app.broadcast(PushMessageReceiver.ACTION, "{method:'onNotificationClicked',title:'Sale',description:'Today',"
                + "customContentString:'{\\\"id\\\":7}'}");
        // The first read fires the baidupush.requestcallback event with the stored data before its
        // OK answer. The second read answers only OK, so the data is delivered once.
        assertEquals(asList("JS cordova.fireDocumentEvent('baidupush.requestcallback',{\"pushBackData\":"
                + "{\"title\":\"Sale\",\"description\":\"Today\",\"customContentString\":\"{\\\"id\\\":7}\"}})",
                "OK BaiduPush0 \"OK\""), call("getNotificationData", "[]"));
        assertEquals(asList("OK BaiduPush1 \"OK\""), call("getNotificationData", "[]"));
    }

    @Test
    public void clearNotification() throws Exception {
        NotificationManager manager = app.activity.getSystemService(NotificationManager.class);
        // Posts one notification on channel "push" so the clear has something to remove; the count
        // must drop from 1 to 0.
        manager.notify(1, new Notification.Builder(app.activity, "push")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build());
        assertEquals(1, shadowOf(manager).size());
        assertEquals(asList("OK BaiduPush0 \"OK\""), call("clearNotification", "[]"));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void unknownActionAnswersMinusOne() throws Exception {
        assertEquals(asList("ERROR BaiduPush0 -1"), call("ping", "[]"));
    }
}
