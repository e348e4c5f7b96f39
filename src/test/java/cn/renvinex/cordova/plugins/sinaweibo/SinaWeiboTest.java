/*
 * Robolectric tests of the Weibo plugin through Console. They cover the client check, login and
 * the token it persists, user lookup with a fresh or restored token, and logout with and without a
 * valid token. They also cover sharing, where a local HTTP server supplies the picture and the
 * intent sent to the client is inspected. Answer numbers keep counting after app.start is called
 * again within a test.
 */
package cn.renvinex.cordova.plugins.sinaweibo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.renvinex.kelaitetp.Console;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SinaWeiboTest {

    private final Console app = new Console();

    @Before
    public void start() throws Exception {
        app.start();
    }

    private List<String> call(String action, String args) throws Exception {
        return app.call("SinaWeibo", action, args);
    }

    private JSONObject login() throws Exception {
        List<String> answer = call("login", "[]");
        assertEquals(1, answer.size());
        assertTrue(answer.get(0), answer.get(0).startsWith("OK SinaWeibo0 {"));
        // 14 is the length of "OK SinaWeibo0 ", so what remains is the login JSON.
        return new JSONObject(answer.get(0).substring(14));
    }

    private String share(String imageUrl) throws Exception {
        // Builds the one-object argument array that share expects, with title, description,
        // picture and link.
        return "[{\"title\":\"T\",\"description\":\"D\",\"imageUrl\":\"" + imageUrl + "\",\"url\":\"https://example.com/p\"}]";
    }

    @Test
    public void checkClientInstalled() throws Exception {
        assertEquals(asList("ERROR SinaWeibo0 \"client not installed\""), call("checkClientInstalled", "[]"));
        app.install("com.sina.weibo");
        assertEquals(asList("OK SinaWeibo1 \"OK\""), call("checkClientInstalled", "[]"));
    }

    @Test
    public void loginKeepsToken() throws Exception {
        JSONObject answer = login();
        assertTrue(Long.parseLong(answer.getString("openId")) > 0);
        assertTrue(answer.getLong("expiresTime") > System.currentTimeMillis());
        assertFalse(answer.getString("refreshToken").isEmpty());
        // Both fields are expected to be empty; concatenating them lets one assert check the pair.
        assertEquals("", answer.getString("PhoneNum") + answer.getString("code"));
        // The persisted token must match the one answered and must still be valid.
        Oauth2AccessToken kept = AccessTokenKeeper.readAccessToken(app.activity);
        assertEquals(answer.getString("token"), kept.getToken());
        assertEquals(answer.getString("openId"), kept.getUid());
        assertTrue(kept.isSessionValid());
    }

    @Test
    public void getUserInfo() throws Exception {
        String uid = login().getString("openId");
        List<String> answer = call("getUserInfo", "[]");
        assertEquals(1, answer.size());
        assertTrue(answer.get(0), answer.get(0).startsWith("OK SinaWeibo1 \""));
        // The answer is a JSON string literal holding the user JSON. Wrapping it in brackets and
        // reading element 0 with JSONArray undoes the quoting.
        JSONObject user = new JSONObject(new JSONArray("[" + answer.get(0).substring(14) + "]").getString(0));
        assertEquals(uid, user.getString("idstr"));
    }

    @Test
    public void getUserInfoInANewRunReadsTheSavedToken() throws Exception {
        String uid = login().getString("openId");
        // Restarts the app, so getUserInfo must use the token AccessTokenKeeper saved. After a
        // clear and a second restart it answers "login error".
        app.start();
        List<String> answer = call("getUserInfo", "[]");
        assertTrue(answer.toString(), answer.size() == 1 && answer.get(0).contains("\\\"idstr\\\":\\\"" + uid));
        AccessTokenKeeper.clear(app.activity);
        app.start();
        assertEquals(asList("ERROR SinaWeibo2 \"login error\""), call("getUserInfo", "[]"));
    }

    @Test
    public void logoutRevokesAndClearsToken() throws Exception {
        login();
        // A logout with a valid token answers 0 and leaves no valid stored token.
        assertEquals(asList("OK SinaWeibo1 0"), call("logout", "[]"));
        assertFalse(AccessTokenKeeper.readAccessToken(app.activity).isSessionValid());
        // The plugin still holds the revoked token: the open API refuses it.
        List<String> answer = call("getUserInfo", "[]");
        assertEquals(1, answer.size());
        assertTrue(answer.get(0), answer.get(0).startsWith("ERROR SinaWeibo2 {\"error\":\"invalid_access_token\""));
    }

    @Test
    public void logoutWithoutValidToken() throws Exception {
        // With no token stored, and again with an expired one written directly, logout answers
        // plain OK.
        assertEquals(asList("OK SinaWeibo0 \"OK\""), call("logout", "[]"));
        Oauth2AccessToken expired = new Oauth2AccessToken();
        expired.setToken("stale");
        expired.setUid("1");
        expired.setExpiresTime(System.currentTimeMillis() - 1000);
        AccessTokenKeeper.writeAccessToken(app.activity, expired);
        assertEquals(asList("OK SinaWeibo1 \"OK\""), call("logout", "[]"));
    }

    @Test
    public void shareStartsClient() throws Exception {
        app.install("com.sina.weibo");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 6x4 PNG, whose size the thumb extra must keep.
        Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/t.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            call("share", share("http://127.0.0.1:" + server.getAddress().getPort() + "/t.png"));
        } finally {
            // Stopped in finally so that a failing call does not leave the server bound.
            server.stop(0);
        }
        assertEquals(1, app.intents.size());
        Intent intent = app.intents.get(0);
        assertEquals("com.sina.weibo", intent.getPackage());
        // Title, description and link are joined into one string so that a single assert covers
        // all three.
        assertEquals("T D https://example.com/p", intent.getStringExtra("title") + " "
                + intent.getStringExtra("description") + " " + intent.getStringExtra("actionUrl"));
        byte[] thumb = intent.getByteArrayExtra("thumbData");
        Bitmap bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        assertEquals("6x4", bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void shareWithoutTitleAnswersParamError() throws Exception {
        app.install("com.sina.weibo");
        // A share object with only a url fails with "param incorrect" and sends no intent.
        assertEquals(asList("ERROR SinaWeibo0 \"param incorrect\""), call("share", "[{\"url\":\"https://example.com/p\"}]"));
        assertTrue(app.intents.isEmpty());
    }

    @Test
    public void shareWithoutClient() throws Exception {
        // The picture URL points at a port nothing serves. The missing client is reported and no
        // intent is sent.
        assertEquals(asList("ERROR SinaWeibo0 \"client not installed\""), call("share", share("http://127.0.0.1:1/t.png")));
        assertTrue(app.intents.isEmpty());
    }
}
