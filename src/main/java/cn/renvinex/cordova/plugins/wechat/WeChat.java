/*
 * Bridges three JavaScript actions (login, share, checkClientInstalled) to the WeChat Open SDK
 * through a single IWXAPI that initialize creates and execute uses. Login sends an auth request,
 * then starts a background thread that blocks on SEM_LOGIN until other code stores the response in
 * RESULT_LOGIN and releases the semaphore. That thread turns the response into JSON for the
 * JavaScript callback. Share maps the plugin's scene code to an SDK scene and builds a
 * WXMediaMessage on Cordova's thread pool. Building the message may read thumbnails and images
 * from files, URLs, base64 data or the app icon before the request is sent.
 */
package cn.renvinex.cordova.plugins.wechat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import cn.renvinex.kelaitetp.R;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Semaphore;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class WeChat extends CordovaPlugin {

  /**
   * Passed both to createWXAPI in initialize and to registerApp on every execute call, so the two
   * uses always agree.
   */
  public static final String APP_ID = "YOUR_WECHAT_APP_ID";

  String TAG = "Renvinex-WeChat";
  private IWXAPI api;

  /**
   * Set only by checkClientInstalled, and only after it has already reported success; static, so
   * it can be reached without this plugin instance.
   */
  public static CallbackContext currentCallbackContext;

  /**
   * Must be assigned before SEM_LOGIN is released, because the login thread reads errCode right
   * after acquire returns.
   */
  public static BaseResp RESULT_LOGIN;
  /**
   * Starts with zero permits, so each login thread blocks until one release arrives; each login
   * consumes one permit.
   */
  public static Semaphore SEM_LOGIN = new Semaphore(0, false);

  public static final String ERROR_ARGUMENTS = "Argument Error";
  public static final String Client_NOT_INSTALLED = "client not installed";

  public static final String KEY_ARG_TEXT = "text";
  public static final String KEY_ARG_SCENE = "scene";

  public static final String KEY_ARG_MESSAGE = "message";
  public static final String KEY_ARG_MESSAGE_TITLE = "title";
  public static final String KEY_ARG_MESSAGE_DESCRIPTION = "description";
  public static final String KEY_ARG_MESSAGE_THUMB = "thumb";
  public static final String KEY_ARG_MESSAGE_MEDIA = "media";

  public static final String KEY_ARG_MESSAGE_MEDIA_TYPE = "type";
  public static final String KEY_ARG_MESSAGE_MEDIA_WEBPAGEURL = "webpageUrl";
  public static final String KEY_ARG_MESSAGE_MEDIA_IMAGE = "image";
  public static final String KEY_ARG_MESSAGE_MEDIA_TEXT = "text";

  /**
   * Thumbnails are scaled to a 150x150 square whatever their original aspect ratio.
   */
  private static final int THUMB_SIZE = 150;

  /**
   * The plugin's own scene codes, which execute translates to SendMessageToWX.Req constants.
   */
  public static final int SCENE_SESSION = 0;
  public static final int SCENE_TIMELINE = 1;
  public static final int SCENE_FAVORITE = 2;

  /**
   * Media type codes read from message.media.type; buildSharingMessage builds an object for 4
   * (image), and for 7 or any unlisted value (webpage).
   */
  public static final int TYPE_WX_SHARING_APP = 1;
  public static final int TYPE_WX_SHARING_EMOTION = 2;
  public static final int TYPE_WX_SHARING_FILE = 3;
  public static final int TYPE_WX_SHARING_IMAGE = 4;
  public static final int TYPE_WX_SHARING_MUSIC = 5;
  public static final int TYPE_WX_SHARING_VIDEO = 6;
  public static final int TYPE_WX_SHARING_WEBPAGE = 7;
  public static final int TYPE_WX_SHARING_TEXT = 8;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    // The api field is created here once per plugin instance; execute dereferences it, so
    // initialize must have run first.
    this.api = WXAPIFactory.createWXAPI(cordova.getActivity(), APP_ID, true);
    Log.d(TAG, "init");
  }

  public WeChat() {
  }

  @Override
  public boolean execute(String action, JSONArray args,
                         final CallbackContext callbackContext) throws JSONException {
    Log.d(TAG, "action:" + action);
    // Registration is repeated on every action, before any dispatching.
    api.registerApp(WeChat.APP_ID);

    if ("login".equals(action)) {
      if (!api.isWXAppInstalled()) {
        callbackContext.error(Client_NOT_INSTALLED);
        return false;
      }
      SendAuth.Req req = new SendAuth.Req();
      // Reads scope and state from args 0 and 1; a missing entry throws JSONException out of
      // execute before any request is sent.
      req.scope = args.getString(0);
      req.state = args.getString(1);
      api.sendReq(req);
      // Declared final so the anonymous thread below can fill it.
      final JSONObject jsonLoginInfo = new JSONObject();

      // Waits until the auth response has been stored in RESULT_LOGIN
      Thread threadWaitLogin = new Thread(new Runnable() {

        @Override
        public void run() {

          try {
            Log.v(TAG + "-threadWaitLogin", "SEM_LOGIN.acquire");
            // Blocks only this worker thread, so execute returns true at once and the callback
            // fires later from here.
            SEM_LOGIN.acquire();
            // With ERR_OK the response is cast to SendAuth.Resp and code, state and language go to
            // success; any other errCode goes to error with errCode and errStr.
            switch (RESULT_LOGIN.errCode) {
              // User confirmed
              case BaseResp.ErrCode.ERR_OK:
                SendAuth.Resp respLoginInfo = (SendAuth.Resp) RESULT_LOGIN;
                jsonLoginInfo.put("errCode", respLoginInfo.errCode);
                jsonLoginInfo.put("code", respLoginInfo.code);
                jsonLoginInfo.put("state", respLoginInfo.state);
                jsonLoginInfo.put("language", respLoginInfo.lang);
                callbackContext.success(jsonLoginInfo);
                break;
              default:
                jsonLoginInfo.put("errCode", RESULT_LOGIN.errCode);
                jsonLoginInfo.put("errStr", RESULT_LOGIN.errStr);
                callbackContext.error(jsonLoginInfo);
                break;
            }

          } catch (InterruptedException e) {
            // On interruption no JSON is sent and the callback is never completed.
            e.printStackTrace();
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
      threadWaitLogin.start();
      return true;
    } else if ("share".equals(action)) {
      if (!api.isWXAppInstalled()) {
        callbackContext.error(Client_NOT_INSTALLED);
        return false;
      }

      // Share takes exactly one argument, the JSON object read below.
      if (args.length() != 1) {
        callbackContext.error(ERROR_ARGUMENTS);
        return false;
      }

      final JSONObject params = args.getJSONObject(0);
      final SendMessageToWX.Req req = new SendMessageToWX.Req();
      // With a null type the transaction id is just the current time in milliseconds as a string.
      req.transaction = buildTransaction(null);
      // A missing scene defaults to the timeline; a value outside 0 to 2 matches no case, so
      // req.scene is not assigned here.
      if (params.has("scene")) {
        int scene = params.getInt("scene");
        switch (scene) {
          case SCENE_SESSION:
            req.scene = SendMessageToWX.Req.WXSceneSession;
            break;
          case SCENE_TIMELINE:
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            break;
          case SCENE_FAVORITE:
            req.scene = SendMessageToWX.Req.WXSceneFavorite;
            break;
        }
      } else {
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
      }

      // Message building can open URL streams and decode bitmaps, so it runs on the thread pool
      // rather than the thread that called execute.
      this.cordova.getThreadPool().execute(new Runnable() {

        @Override
        public void run() {
          try {
            req.message = buildSharingMessage(params);
            api.sendReq(req);
            // Success is reported as soon as sendReq returns, whatever it returns; the outcome of
            // the share inside WeChat is not awaited.
            callbackContext.success();

          } catch (JSONException e) {
            Log.i(TAG, "out run()error" + e);
            Log.e(TAG, "Wechat Sharing error", e);
            e.printStackTrace();
            // Missing keys and image-loading failures both arrive as JSONException, so both are
            // reported as ERROR_ARGUMENTS.
            callbackContext.error(ERROR_ARGUMENTS);
          }
        }

      });

    } else if ("checkClientInstalled".equals(action)) {
      return this.checkClientInstalled(callbackContext);
    }


    // Unrecognised actions also return true, without touching the callback.
    return true;
  }

  /**
   * Reports success or the not-installed error. Only on success does it keep the callback context
   * in the static currentCallbackContext.
   */
  protected boolean checkClientInstalled(CallbackContext callbackContext) {
    if (!api.isWXAppInstalled()) {
      callbackContext.error(Client_NOT_INSTALLED);
      return false;
    } else {
      callbackContext.success();
      WeChat.currentCallbackContext = callbackContext;
      return true;
    }
  }

  /**
   * A top-level "text" key builds a text message and copies the text into the description.
   * Otherwise "message" and "message.media" must both exist, or getJSONObject throws. The media
   * type defaults to webpage.
   */
  protected WXMediaMessage buildSharingMessage(JSONObject params) throws JSONException {
    Log.i(TAG, "build");
    WXMediaMessage.IMediaObject mediaObject = null;
    WXMediaMessage msg = new WXMediaMessage();
    if (params.has(KEY_ARG_TEXT)) {
      WXTextObject textObject = new WXTextObject();
      textObject.text = params.getString(KEY_ARG_TEXT);
      mediaObject = textObject;
      msg.description = textObject.text;
    } else {
      JSONObject message = params.getJSONObject(KEY_ARG_MESSAGE);
      JSONObject media = message.getJSONObject(KEY_ARG_MESSAGE_MEDIA);
      int type = TYPE_WX_SHARING_WEBPAGE;
      if (media.has(KEY_ARG_MESSAGE_MEDIA_TYPE)) {
        type = media.getInt(KEY_ARG_MESSAGE_MEDIA_TYPE);
      }

      Bitmap thumb = null;
      String thumbURL = null;

      try {
        // "temp:" paths point into the img folder on external storage
        if (message.getString(KEY_ARG_MESSAGE_THUMB).contains("temp:")) {
          String urlPath = message.getString(KEY_ARG_MESSAGE_THUMB);
          String[] aurlPath = urlPath.split("temp:");
          Log.i(TAG, Environment.getExternalStorageDirectory().getAbsolutePath() + "/img/" + aurlPath[1]);
          thumbURL = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/img/" + aurlPath[1];
        } else if (message.getString(KEY_ARG_MESSAGE_THUMB).startsWith("data")) {
          String dataUrl = message.getString(KEY_ARG_MESSAGE_THUMB);
          final String encodingPrefix = "base64,";
          // The payload starts right after the first "base64,", for example index 22 in
          // "data:image/png;base64,..." (15 + 7).
          int contentStartIndex = dataUrl.indexOf(encodingPrefix)
              + encodingPrefix.length();

          String resData = dataUrl.substring(contentStartIndex);
          byte[] bytes = null;
          try {
            bytes = Base64.decode(resData, Base64.DEFAULT);
          } catch (Exception e) {
            Log.e("Weibo", "Invalid Base64 string");
          }


          Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
          // The scaled copy is kept and the full-size decode is recycled straight away.
          thumb = Bitmap.createScaledBitmap(b, THUMB_SIZE, THUMB_SIZE, true);
          b.recycle();

        } else if (message.getString(KEY_ARG_MESSAGE_THUMB).equals("logo")) {
          thumb = BitmapFactory.decodeResource(cordova.getActivity().getResources(),
              R.drawable.icon);
        } else {
          thumbURL = message.getString(KEY_ARG_MESSAGE_THUMB);
        }
        if (thumbURL != null) {
          InputStream in = new URL(thumbURL).openStream();
          Bitmap b = BitmapFactory.decodeStream(in);
          in.close();
          thumb = Bitmap.createScaledBitmap(b, THUMB_SIZE, THUMB_SIZE, true);
          b.recycle();
        }
      } catch (Exception ex) {
        Log.e("Wechat", "Thumb URL parsing error", ex);
      }

      if (thumb != null) {
        Log.i("out", "build-thumbn");
        msg.thumbData = Util.bmpToByteArray(thumb, true);
      }

      // Title and description are read outside the thumbnail try block, so a missing one aborts
      // the share with ERROR_ARGUMENTS.
      msg.title = message.getString(KEY_ARG_MESSAGE_TITLE);
      msg.description = message.getString(KEY_ARG_MESSAGE_DESCRIPTION);


      switch (type) {
        case TYPE_WX_SHARING_APP:
          break;
        case TYPE_WX_SHARING_EMOTION:
          break;
        case TYPE_WX_SHARING_FILE:
          break;
        case TYPE_WX_SHARING_IMAGE:
          Log.i(TAG, "build-img");
          String imgURL = null;
          // Uses the same "temp:" rule as the thumbnail; any other value is opened as a URL.
          if (media.getString(KEY_ARG_MESSAGE_MEDIA_IMAGE).contains("temp:")) {
            String urlPath = media.getString(KEY_ARG_MESSAGE_MEDIA_IMAGE);
            String[] aurlPath = urlPath.split("temp:");
            Log.i(TAG, Environment.getExternalStorageDirectory().getAbsolutePath() + "/img/" + aurlPath[1]);
            imgURL = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/img/" + aurlPath[1];
          } else {
            imgURL = media.getString(KEY_ARG_MESSAGE_MEDIA_IMAGE);
          }

          if (imgURL != null) {
            try {
              InputStream in = new URL(imgURL).openStream();
              Bitmap image = BitmapFactory.decodeStream(in);
              in.close();
              mediaObject = new WXImageObject(image);
            } catch (Exception ex) {
              // Unlike thumbnail errors, an image failure is rethrown, so the share fails instead
              // of being sent without media.
              throw new JSONException("Image loading error: " + ex);
            }
          }
          break;
        case TYPE_WX_SHARING_MUSIC:
          break;
        case TYPE_WX_SHARING_VIDEO:
          break;
        // Also the fallback for unknown type codes; it requires media.webpageUrl.
        case TYPE_WX_SHARING_WEBPAGE:
        default:
          WXWebpageObject webPageObject = new WXWebpageObject();
          webPageObject.webpageUrl = media.getString(KEY_ARG_MESSAGE_MEDIA_WEBPAGEURL);
          mediaObject = webPageObject;
          break;
      }
    }
    msg.mediaObject = mediaObject;
    Log.i(TAG, "buildend");
    return msg;
  }

  private String buildTransaction(final String type) {
    // The ternary binds as (type + time) in the non-null branch; for example, type "img" at time
    // 1234 gives "img1234".
    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
        + System.currentTimeMillis();
  }
}
