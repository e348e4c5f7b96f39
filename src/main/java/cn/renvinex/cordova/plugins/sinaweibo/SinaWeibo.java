/*
 * Bridges Cordova JavaScript calls to the Weibo Android SDK for login, logout, user lookup, a
 * client-installed check and web-page sharing. execute dispatches by action name. Most actions
 * store the caller's CallbackContext in the static currentCallbackContext, start SDK work on the
 * UI thread or Cordova's thread pool, and return true at once. The SDK listeners answer later
 * through webView.sendPluginResult with that stored callback id, so a request started before an
 * earlier one's answer arrives takes over that answer. The token lives in mAccessToken and is read
 * or saved through AccessTokenKeeper, while SSO results return through onActivityResult.
 */
package cn.renvinex.cordova.plugins.sinaweibo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.utils.LogUtil;
import com.sina.weibo.sdk.utils.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SinaWeibo extends CordovaPlugin {

    String TAG = "Demo-SinaWeibo";
    /**
     * These strings are the error payloads JavaScript receives for a cancelled login and for a
     * missing or unsupported client.
     */
    private static final String CANCEL_BY_USER = "cancelled by user";
    private static final String Client_NOT_INSTALLED = "client not installed";

    /**
     * APP_KEY is passed to AuthInfo, LogoutAPI, UsersAPI and the share API. REDIRECT_URL goes only
     * to AuthInfo.
     */
    private String APP_KEY = "YOUR_WEIBO_APP_KEY";
    private String REDIRECT_URL = "http://www.app.example"; // 应用回调页
    /**
     * Comma-separated permission list handed to AuthInfo and requested at authorization.
     */
    public static final String SCOPE =
            "email,"
            + "direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,"
            + "statuses_to_me_read,follow_app_official_microblog,"
            + "invitation_write";
    private static final String LOGIN_ERROR = "login error";
    private static final String PARAM_ERROR = "param incorrect";
    private static final String TITLIE_IS_EMPTY = "share title is empty";
    private static final String URL_IS_EMPTY = "share url is empty";
    private static final String RESPONSE_ERROR = "response error";
    private static final String SHARE_ERROR="share error";

    /**
     * Thumbnail downloaded for a share when the caller gives no imageUrl.
     */
    private static final String DEFAULT_WEBPAGE_ICON = "http://www.sinaimg.cn/blog/developer/wiki/LOGO_64x64.png";

    /**
     * Public and static, this is replaced and re-registered on every share call. sendSingleMessage
     * uses the same object to check the client and send the request.
     */
    public static IWeiboShareAPI mWeiboShareAPI = null;

    /**
     * 用于获取用户信息的API
     */
    UsersAPI mUsersAPI;

    /**
     * 封装了 "access_token"，"expires_in"，"refresh_token"，并提供了他们的管理功能
     *
     */
    Oauth2AccessToken mAccessToken;

    /**
     * 获取用户信息请求listener
     */
    private RequestListener mListener = new RequestListener() {
        // Answers getUserInfo. A non-empty response that User.parse accepts is sent whole as
        // success, and one it rejects is sent as error text. An empty response sends nothing,
        // leaving the JavaScript call unanswered.
        @Override
        public void onComplete(String response) {
            if (!TextUtils.isEmpty(response)) {
                LogUtil.i(TAG, response);
                // 调用 User #parse 将JSON串解析成User对象
                User user = User.parse(response);
                if (user != null) {
                    Log.d(TAG,"获取User信息成功：" + response);
                    webView.sendPluginResult(new PluginResult(PluginResult.Status.OK,response), currentCallbackContext.getCallbackId());
                } else {
                    Log.d(TAG,"response：" + response);
                    webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,response), currentCallbackContext.getCallbackId());
                }
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            LogUtil.e(TAG, e.getMessage());
            // The exception message is sent as a JSON object when it parses as JSON. Otherwise the
            // exception's toString is sent as plain text.
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
                webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,e.toString()), currentCallbackContext.getCallbackId());
                return;
            }
            webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,jsonObject), currentCallbackContext.getCallbackId());
        }
    };

    /**
     * Built once in pluginInitialize, so it exists before any execute call and is shared by every
     * SsoHandler made here.
     */
    AuthInfo mAuthInfo;

    /**
     * Created by login, or by checkClientInstalled if login has not run. onActivityResult forwards
     * results to whichever handler is current.
     */
    SsoHandler mSsoHandler;

    /**
     * Static, so it is shared by every instance of this plugin. Each listener answers whichever
     * context was stored here most recently.
     */
    static CallbackContext currentCallbackContext;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        mAuthInfo = new AuthInfo(cordova.getActivity(), APP_KEY, REDIRECT_URL, SCOPE);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG,"action : "+action);
        // login, logout and getUserInfo must match case exactly, while checkClientInstalled and
        // share ignore case.
        if (action.equals("login")) {
            return login(callbackContext);
        }else if (action.equals("logout")) {
            return logout(callbackContext);
        }else if (action.equals("getUserInfo")) {
            return getUserInfo(args, callbackContext);
        }else if (action.equalsIgnoreCase("checkClientInstalled")) {
            return checkClientInstalled(callbackContext);
        }else if (action.equalsIgnoreCase("share")) {
            return share(args, callbackContext);
        }
        // Unmatched actions fall to CordovaPlugin.execute, whose default returns false, the
        // unknown-action answer.
        return super.execute(action, args, callbackContext);
    }

    /**
     * 微博登陆
     */
    private boolean login(CallbackContext callbackContext){
        currentCallbackContext = callbackContext;
        // 创建微博实例
        mSsoHandler = new SsoHandler(cordova.getActivity(), mAuthInfo);
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                mSsoHandler.authorize(new loginListener());
            }
        };
        // authorize is called on the UI thread and reports later to loginListener, so returning
        // true here only means the request was started.
        cordova.getActivity().runOnUiThread(runnable);
        // Registers this plugin so the SSO activity's result reaches onActivityResult and, from
        // there, mSsoHandler.
        cordova.setActivityResultCallback(this);
        return true;
    } 
    /**
     * 微博登出
     */
    private boolean logout(CallbackContext callbackContext){
        currentCallbackContext = callbackContext;
        // Replaces any token in memory with the one AccessTokenKeeper returns, so logout acts on
        // that token's session.
        mAccessToken = AccessTokenKeeper.readAccessToken(cordova.getActivity().getApplicationContext());
        if(mAccessToken.isSessionValid()){
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    LogoutAPI mLogoutAPI = new LogoutAPI(cordova.getActivity(), APP_KEY, mAccessToken);
                    // The kept token is cleared right after the asynchronous revoke request
                    // starts, before its answer arrives.
                    mLogoutAPI.logout(new LogoutListener());
                    //清空当前Token
                    AccessTokenKeeper.clear(cordova.getActivity());
                }
            };
            cordova.getActivity().runOnUiThread(runnable);
            cordova.setActivityResultCallback(this);
            return true;
        } else {
            // With no valid session there is nothing to revoke, so logout reports success at once.
            callbackContext.success();
            return true;
        }
    }  

    /**
     * 获取用户信息。认为用户是已经登陆的。
     */
    private boolean getUserInfo(JSONArray args, CallbackContext callbackContext) throws JSONException{
        // Without a token from login or logout in this instance, the saved token is read. Without
        // a valid token, LOGIN_ERROR is answered at once.
        currentCallbackContext = callbackContext;
        if (mAccessToken == null) {
            mAccessToken = AccessTokenKeeper.readAccessToken(cordova.getActivity().getApplicationContext());
        }
        if (!mAccessToken.isSessionValid()) {
            callbackContext.error(LOGIN_ERROR);
            return true;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // 获取用户信息接口
                mUsersAPI = new UsersAPI(cordova.getActivity(), APP_KEY, mAccessToken);
                // The uid string is parsed as a long for the show request, whose answer goes to
                // mListener.
                long uid = Long.parseLong(mAccessToken.getUid());
                mUsersAPI.show(uid, mListener);
            }
        };
        cordova.getActivity().runOnUiThread(runnable);
        cordova.setActivityResultCallback(this);
        return true;
    }

    /**
     * 判断手机是否安装
     */
    private boolean checkClientInstalled(CallbackContext callbackContext){
        // A handler is built from mAuthInfo if login never ran, since only the handler is asked
        // about the client. This answer is synchronous, unlike the other actions.
        if(mSsoHandler==null){
            mSsoHandler = new SsoHandler(cordova.getActivity(), mAuthInfo);
        }
        boolean installed = mSsoHandler.isWeiboAppInstalled();
        if(installed){
            callbackContext.success();
        }else{
            callbackContext.error(Client_NOT_INSTALLED);
        }
        return true;
    }

    private boolean share(JSONArray args, CallbackContext callbackContext){
        currentCallbackContext = callbackContext;
        // A new share API object is created and registered on each call, replacing the static one.
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(cordova.getActivity(), APP_KEY);
        mWeiboShareAPI.registerApp();
        // The work runs on the thread pool because getWebpageObj downloads a thumbnail over the
        // network. A missing first argument is answered with PARAM_ERROR from there.
        cordova.getThreadPool().execute(new Runnable() {
            @Override     
            public void run() {                  
                try {   
                    // Only the first argument is read. It must have the keys title, description
                    // and url; imageUrl is optional.
                    sendSingleMessage(args.getJSONObject(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error(PARAM_ERROR);
                }
            }
        });
        // Returns true at once. This class sends no success for a share, only the errors reached
        // along the way.
        return true;
    }

    /**
      * 创建微博分享消息对象。
      *
      * @return 微博分享消息对象。
     */
    private WebpageObject getWebpageObj(JSONObject params) throws JSONException {
        WebpageObject mediaObject = new WebpageObject();
        // A fresh GUID identifies each share object.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = params.getString("title");
        mediaObject.description = params.getString("description");
        if(params.optString("imageUrl") != null && !params.optString("imageUrl").equalsIgnoreCase("")){
            try {
                if(params.getString("imageUrl").startsWith("http://")||params.getString("imageUrl").startsWith("https://")){
                    // 创建网络图片
                    URL url = new URL(params.getString("imageUrl"));
                    // The image is fetched synchronously and decoded with BitmapFactory. A
                    // malformed URL or failed download is only logged, and the object is then
                    // built without a thumbnail.
                    URLConnection conn = url.openConnection();
                    InputStream in = conn.getInputStream();
                    Bitmap thumb = BitmapFactory.decodeStream(in);
                    in.close();
                    mediaObject.setThumbImage(thumb);
                } else {
                    currentCallbackContext.error(URL_IS_EMPTY);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            //分享默认图标
            try {
                URL url = new URL(DEFAULT_WEBPAGE_ICON);
                URLConnection conn = url.openConnection();
                InputStream in = conn.getInputStream();
                Bitmap thumb = BitmapFactory.decodeStream(in);
                in.close();
                mediaObject.setThumbImage(thumb);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        // url is read last with getString, so a missing url throws JSONException after any image
        // download has run, and sendSingleMessage turns it into PARAM_ERROR.
        mediaObject.actionUrl = params.getString("url");
        return mediaObject;
    }

    /**
     * 发送分享消息请求。
     */
    private void sendSingleMessage(JSONObject params) {
        WeiboMessage weiboMessage = new WeiboMessage();
        try {
            weiboMessage.mediaObject = getWebpageObj(params);
        } catch (JSONException e) {
            e.printStackTrace();
            currentCallbackContext.error(PARAM_ERROR);
            return;
        }
        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        // The current time in milliseconds serves as the request's transaction id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = weiboMessage;
        // Sending needs a client that is both installed and supports the API. Failing either check
        // gives the same Client_NOT_INSTALLED error.
        if (mWeiboShareAPI.isWeiboAppInstalled()){
            // 如果存在微博客户端，判断客户端版本是否支持 API 调用
            if(mWeiboShareAPI.isWeiboAppSupportAPI()){
                mWeiboShareAPI.sendRequest(cordova.getActivity(), request);
            }else{
                currentCallbackContext.error(Client_NOT_INSTALLED);
            }
        } else {
            //客户端未安装
            currentCallbackContext.error(Client_NOT_INSTALLED);
        }
    }

    /**
     * 构造回调的登录信息
     */
    private JSONObject makeJson(Oauth2AccessToken AccessToken) throws JSONException {
        // Builds the login payload from the given token: openId from the uid, plus token,
        // expiresTime, PhoneNum and refreshToken.
        JSONObject jo = new JSONObject();
        jo.put("openId",AccessToken.getUid());
        jo.put("token",AccessToken.getToken());
        jo.put("expiresTime",AccessToken.getExpiresTime());
        jo.put("PhoneNum",AccessToken.getPhoneNum());
        jo.put("refreshToken",AccessToken.getRefreshToken());
        return jo;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // SSO 授权回调
        // 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
        if (mSsoHandler != null) {
            // Only the handler from the latest login or client check receives the result. If no
            // handler exists, the result is ignored.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, intent);
        }
    }

    class loginListener implements WeiboAuthListener{
        @Override
        public void onComplete(Bundle values) {
            Log.d(TAG,"WeiboAuthListener-onComplete values : " + values);
            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            String code = values.getString("code", "");
            JSONObject returnJson = new JSONObject();
            // A valid token is answered as success with makeJson's fields plus code, and saved
            // through AccessTokenKeeper. If building the JSON throws, whatever was filled in is
            // still sent as success.
            if (mAccessToken.isSessionValid()) {
                try {
                    returnJson = makeJson(mAccessToken);
                    returnJson.put("code",values.getString("code", ""));
                    // 保存 Token 到 SharedPreferences
                    AccessTokenKeeper.writeAccessToken(cordova.getActivity(), mAccessToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                webView.sendPluginResult(new PluginResult(PluginResult.Status.OK,returnJson), currentCallbackContext.getCallbackId());
            }else{
                Log.d(TAG,"WeiboAuthListener-onComplete values : " + values);
                try {
                    returnJson.put("code",values.getString("code", ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An invalid token is answered as an error whose payload is only the code string
                // from the bundle, or an empty string when it is absent.
                webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,code), currentCallbackContext.getCallbackId());
            }
        }
        @Override
        public void onCancel() {
            Log.d(TAG,"WeiboAuthListener-onCancel");
            webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,CANCEL_BY_USER), currentCallbackContext.getCallbackId());
        }
        @Override
        public void onWeiboException(WeiboException weiboException) {
            // SDK errors reach JavaScript only as -1, without the exception's message.
            webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,-1), currentCallbackContext.getCallbackId());
        }
    };

    class LogoutListener implements RequestListener{
        @Override
        public void onComplete(String response) {
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject obj = new JSONObject(response);
                    String value = obj.getString("result");
                    // Success with 0 is sent only when the response's result field reads true,
                    // ignoring case. An empty response or another value sends nothing, and a body
                    // without result, or one that is not JSON, is reported as error text.
                    if ("true".equalsIgnoreCase(value)) { 
                        webView.sendPluginResult(new PluginResult(PluginResult.Status.OK,0), currentCallbackContext.getCallbackId());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,e.toString()), currentCallbackContext.getCallbackId());
                }
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            LogUtil.e(TAG, e.getMessage());
            JSONObject jsonObject = null;
            try {
                // The same JSON-or-text error reporting as the user-info listener.
                jsonObject = new JSONObject(e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
                webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,e.toString()), currentCallbackContext.getCallbackId());
                return;
            }
            webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,jsonObject), currentCallbackContext.getCallbackId());
        }
    }

}
