/*
 * Robolectric tests of the statistics plugin. Each case sends an action through Console, expects
 * its OK answer, and compares the StatService log records the action produced. Start and end
 * actions are checked by timing, with a sleep between them bounding the reported duration from
 * both sides. Unknown actions answer error -1.
 */
package cn.renvinex.cordova.plugins.baidumobstat;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import cn.renvinex.kelaitetp.Console;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BaiduMobStatTest {

    private final Console app = new Console();
    /**
     * Predicts the callback number in each answer. It starts at 0 in every test, since JUnit
     * builds a new instance per test, and must rise once per call like Console's own count.
     */
    private int calls;

    @Before
    public void start() throws Exception {
        app.start();
    }

    /** Sends the call, checks that it answered ok, and returns the statistics records it made. */
    private List<String> records(String action, String args) throws Exception {
        // Counted before the call so that only the records this call adds are returned.
        int from = ShadowLog.getLogsForTag("StatService").size();
        assertEquals(asList("OK BaiduMobStat" + calls++ + " \"OK\""), app.call("BaiduMobStat", action, args));
        List<String> records = new ArrayList<>();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("StatService");
        for (ShadowLog.LogItem item : logs.subList(from, logs.size())) records.add(item.msg);
        return records;
    }

    @Test
    public void initialization() throws Exception {
        // Both calls pass false as the third argument, yet the expected saveChannel differs
        // between them.
        assertEquals(asList("appChannel : web, saveChannel : true", "appKey : key1"),
                records("initialization", "[\"key1\",\"web\",false]"));
        assertEquals(asList("appChannel : , saveChannel : false", "appKey : key2"),
                records("initialization", "[\"key2\",\"\",false]"));
    }

    @Test
    public void event() throws Exception {
        // With no count argument, the record shows a count of 1.
        assertEquals(asList("event : buy, label : shoes, count : 1"), records("event", "[\"buy\",\"shoes\"]"));
    }

    /** Checks that the end record's duration spans the 1500 ms slept between start and end, and no more. */
    private void assertEndsAfterSleep(String start, String end, String args) throws Exception {
        long from = SystemClock.elapsedRealtime();
        // The record's first word is the action name, so "eventStart : play, label : song" sends
        // eventStart.
        assertEquals(asList(start), records(start.split(" ")[0], args));
        SystemClock.sleep(1500);
        List<String> records = records(end.split(" ")[0], args);
        // Strips the expected prefix so that, for example, "pageEnd : home, duration : 1502"
        // leaves 1502. Any other text makes parseLong throw.
        long duration = Long.parseLong(records.get(0).replace(end + ", duration : ", ""));
        assertTrue(records.toString(), duration >= 1500 && duration <= SystemClock.elapsedRealtime() - from);
    }

    @Test
    public void eventStartAndEnd() throws Exception {
        assertEndsAfterSleep("eventStart : play, label : song", "eventEnd : play, label : song", "[\"play\",\"song\"]");
    }

    @Test
    public void eventDuration() throws Exception {
        assertEquals(asList("eventDuration : play, label : song, duration : 300"),
                records("eventDuration", "[\"play\",\"song\",300]"));
    }

    @Test
    public void pageStartAndEnd() throws Exception {
        assertEndsAfterSleep("pageStart : home", "pageEnd : home", "[\"home\"]");
    }

    @Test
    public void unknownActionAnswersMinusOne() throws Exception {
        assertEquals(asList("ERROR BaiduMobStat0 -1"), app.call("BaiduMobStat", "ping", "[]"));
    }
}
