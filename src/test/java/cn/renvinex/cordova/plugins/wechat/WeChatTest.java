/*
 * Robolectric tests of the WeChat plugin through Console. They cover the client check, login with
 * scope and state, and sharing of text, a web page and images; each share ends in an intent to the
 * client whose extras are inspected. Pictures are copies of the project's icon placed under
 * external storage. Invalid share arguments answer "Argument Error" and send no intent.
 */
package cn.renvinex.cordova.plugins.wechat;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import cn.renvinex.kelaitetp.Console;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    /**
     * Expected answer when the client is absent. Its number is 0, so it only fits a test's first
     * call.
     */
    private static final String NOT_INSTALLED = "ERROR WeChat0 \"client not installed\"";
    private final Console app = new Console();

    @Before
    public void start() throws Exception {
        app.start();
    }

    private List<String> call(String action, String args) throws Exception {
        return app.call("WeChat", action, args);
    }

    private Intent share(String params) throws Exception {
        app.install("com.tencent.mm");
        // Only requires the OK answer to be among the returned lines. The first captured intent
        // must target the client package.
        assertTrue(call("share", "[" + params + "]").contains("OK WeChat0 \"OK\""));
        Intent intent = app.intents.get(0);
        assertEquals("com.tencent.mm", intent.getPackage());
        return intent;
    }

    private static Bitmap picture(Intent intent, String key) {
        byte[] bytes = intent.getByteArrayExtra(key);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static String writePicture(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "img/" + name);
        file.getParentFile().mkdirs();
        // The source path is resolved against the working directory.
        Files.copy(Paths.get("src/main/res/drawable/icon.png"), file.toPath());
        return file.getPath();
    }

    @Test
    public void checkClientInstalled() throws Exception {
        assertEquals(asList(NOT_INSTALLED), call("checkClientInstalled", "[]"));
        app.install("com.tencent.mm");
        assertEquals(asList("OK WeChat1 \"OK\""), call("checkClientInstalled", "[]"));
    }

    @Test
    public void login() throws Exception {
        app.install("com.tencent.mm");
        List<String> answers = call("login", "[\"snsapi_userinfo\",\"state1\"]");
        assertEquals(1, answers.size());
        // Strips the answer prefix to read errCode, the echoed state, and the code and language,
        // which must not be empty.
        JSONObject answer = new JSONObject(answers.get(0).substring("OK WeChat0 ".length()));
        assertEquals(0, answer.getInt("errCode"));
        assertEquals("state1", answer.getString("state"));
        assertFalse(answer.getString("code").isEmpty() || answer.getString("language").isEmpty());
    }

    @Test
    public void loginWithoutWeChat() throws Exception {
        assertEquals(asList(NOT_INSTALLED), call("login", "[\"snsapi_userinfo\",\"state1\"]"));
    }

    @Test
    public void shareText() throws Exception {
        assertEquals("hello", share("{text:'hello'}").getStringExtra("text"));
    }

    @Test
    public void shareWebpage() throws Exception {
        Intent intent = share("{scene:0,message:{title:'T',description:'D',thumb:'logo',media:{webpageUrl:'https://a.cn/'}}}");
        assertEquals("T", intent.getStringExtra("title"));
        assertEquals("D", intent.getStringExtra("description"));
        // The thumb named 'logo' must decode to a bitmap whose pixel at (9, 9) equals the expected
        // value. Scene 0 is passed through as an int extra.
        assertEquals(0xff07c160, picture(intent, "thumbData").getPixel(9, 9));
        assertEquals("https://a.cn/", intent.getStringExtra("webpageUrl"));
        assertEquals(0, intent.getIntExtra("scene", -1));
    }

    @Test
    public void shareImage() throws Exception {
        Intent intent = share("{message:{title:'P',description:'D',media:{type:4,image:'file://" + writePicture("a.png") + "'}}}");
        Bitmap image = picture(intent, "imageData");
        assertEquals(48, image.getWidth());
        assertEquals(0xff07c160, image.getPixel(9, 9));
    }

    @Test
    public void shareWithoutMessageOrPictureAnswersArgumentError() throws Exception {
        app.install("com.tencent.mm");
        assertEquals(asList("ERROR WeChat0 \"Argument Error\""), call("share", "[{scene:0}]"));
        // A missing message and a temp: picture that was never written both answer "Argument
        // Error", numbered 0 and 1.
        assertEquals(asList("ERROR WeChat1 \"Argument Error\""),
                call("share", "[{message:{title:'P',description:'D',media:{type:4,image:'temp:none.png'}}}]"));
        assertTrue(app.intents.isEmpty());
    }

    @Test
    public void shareReadsTempPicturesFromExternalImgFolder() throws Exception {
        writePicture("b.png");
        // temp:b.png is read from img/b.png under external storage. The thumb comes out 150 pixels
        // wide while the image stays 48.
        Intent intent = share("{message:{title:'P',description:'D',thumb:'temp:b.png',media:{type:4,image:'temp:b.png'}}}");
        assertEquals(150, picture(intent, "thumbData").getWidth());
        assertEquals(48, picture(intent, "imageData").getWidth());
    }
}
