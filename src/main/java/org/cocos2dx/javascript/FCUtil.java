/*
 * Connects the game to the Freshchat support SDK and to a web-hosted chat page, with all state
 * held in static fields. Identity and metadata setters go straight to the SDK once initFreshchat
 * has run. Three local broadcast receivers pass unread counts, SDK event names and restore ids
 * back to script through AppActivity.dealCommand, but only after the start scene has finished.
 * showWebConversation builds a page URL from the device id and the collected metadata, then opens
 * it in the shared WebView. The MyAndroid script bridge is attached only while that WebView is on
 * a page with the same origin as the one it first opened.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.freshchat.consumer.sdk.ConversationOptions;
import com.freshchat.consumer.sdk.Event;
import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatCallbackStatus;
import com.freshchat.consumer.sdk.FreshchatConfig;
import com.freshchat.consumer.sdk.FreshchatUser;
import com.freshchat.consumer.sdk.UnreadCountCallback;
import com.royalgame.rummygold.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static wrapper around the Freshchat SDK. init(act) must run before any other method, because
 * every path dereferences app. Until initFreshchat completes, the user setters only park their
 * arguments in the public delaySet* fields, and initFreshchat applies them at its end.
 */
public class FCUtil {
    private static String TAG = "FCUtil";
    /**
     * Replaced by the device ANDROID_ID in initFreshchat and used only as the external_id query
     * value of the web chat URL. The setters take a parameter of the same name that hides this
     * field, so they never change it.
     */
    private static String externalId = "";
    /**
     * Collects firstName, lastName and each single-key setUserData pair, and is serialized into
     * the params value of the web chat URL. The map overload of setUserData does not add to it.
     */
    private static JSONObject userMetaJson = new JSONObject();
    /**
     * Last count delivered by the unread-count receiver. It is 0 until the first broadcast
     * arrives.
     */
    private static int unreadCount = 0;
    private static String freshchatAppId = "";
    private static String freshchatAppKey = "";
    private static AppActivity app;
    /**
     * Gate read by every setter: while false they park their arguments, and afterwards they call
     * the SDK directly.
     */
    private static boolean bInit = false;
    /**
     * Becomes true the first time restoreUser runs after init, even when the restore id is empty,
     * and nothing resets it.
     */
    private static boolean bRestore = false;


    /**
     * Each parked field keeps only the latest call's value, and initFreshchat reads but does not
     * clear them.
     */
    public static String delaySetExternalId;
    public static String delaySetRestoreId;
    public static String delaySetUserId;
    public static String delaySetUserName;
    /**
     * Filled key by key by setUserData(key, value) before init, so a repeated key keeps its last
     * value.
     */
    public static Map<String,String> delaySetUserMeta;
    //频道名
    public static String channelName="joyplus_rummy_chanel";
    
    /**
     * The holder class creates INSTANCE on the first getInstance call, but every field and method
     * is static, so the instance carries no state.
     */
    private static class InstanceHolder {
        private final static FCUtil INSTANCE = new FCUtil();
    }
    private FCUtil(){}
    public static FCUtil getInstance(){
        return InstanceHolder.INSTANCE;
    }
    //获取是否上次也用过
    public static boolean checkRestore(){
        return bRestore;
    }

    /**
     * The stored activity supplies the context, string resources, UI thread and
     * startActivityForResult used by the rest of the class.
     */
    public static void init(AppActivity act){
        app = act;
    }

    public static void initFreshchat(String appId, String appKey, String domain) {
        System.out.println(TAG + " initFreshchat");
        externalId = Settings.Secure.getString(Cocos2dxActivity.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Only an empty string falls back to the resource value, so a null argument is passed
        // through to FreshchatConfig unchanged.
        freshchatAppId = "".equals(appId) ? app.getString(R.string.freshchat_appid): appId;
        freshchatAppKey = "".equals(appKey) ? app.getString(R.string.freshchat_appkey): appKey;
        System.out.println(TAG + freshchatAppId + ", "  + freshchatAppKey );
        FreshchatConfig freshchatConfig = new FreshchatConfig(freshchatAppId, freshchatAppKey);
        freshchatConfig.setCameraCaptureEnabled(true);
        freshchatConfig.setGallerySelectionEnabled(true);
        freshchatConfig.setResponseExpectationEnabled(true);
        domain = "".equals(domain) ? app.getString(R.string.freshchat_domain): domain;
        freshchatConfig.setDomain(domain);
        Freshchat.getInstance(app.getApplicationContext()).init(freshchatConfig);
        // Set once the SDK is initialized, so if anything above throws, the setters keep parking values.
        bInit = true;
        // A parked restore id takes precedence. If both restoreUser and setExternalId were parked,
        // only restoreUser runs, using whichever external id was stored last, and setExternalId is
        // skipped.
        if (delaySetRestoreId != null) {
            restoreUser(delaySetExternalId, delaySetRestoreId);
        } else if (delaySetExternalId != null) {
            setExternalId(delaySetExternalId);
        }
        // Replays the names even if only one was parked, in which case the other is passed as
        // null.
        if (delaySetUserId != null || delaySetUserName != null) {
            setUserInfo(delaySetUserId, delaySetUserName);
        }
        // Goes through the map overload, which sends straight to the SDK without copying the
        // entries into userMetaJson.
        if (delaySetUserMeta != null) {
            setUserData(delaySetUserMeta);
        }
    }

    public static void restoreUser(String externalId,String restoreId) {

        if(!bInit){
            delaySetExternalId = externalId;
            delaySetRestoreId = restoreId;
            Log.v(TAG,"restoreUser delay...");
            return;
        }
        // Set before the restore id is checked, so an empty restore id still makes checkRestore
        // report true.
        bRestore = true;
        try {
            System.out.println(TAG + " restoreUser: " + externalId + ","+restoreId);
            // With an empty restore id no identify call is made at all, so the external id is not
            // sent either.
            if(restoreId.length() > 0) {
                Freshchat.getInstance(app.getApplicationContext()).identifyUser(externalId, restoreId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setExternalId(String externalId) {
        if(!bInit){
            delaySetExternalId = externalId;
            Log.v(TAG,"setExternalId delay...");
            return;
        }
        try {
            System.out.println(TAG + " setExternalId: " + externalId);
            // Identifies the user by the external id alone, passing null as the restore id.
            Freshchat.getInstance(app.getApplicationContext()).identifyUser(externalId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setUserInfo(String firstName, String lastName) {
        if(!bInit){
            delaySetUserId = firstName;
            delaySetUserName = lastName;
            Log.v(TAG,"setUserInfo delay...");
            return;
        }
        System.out.println(TAG + " setUserInfo: " + firstName + "," + lastName);
        // Starts from the SDK's current user object so that only the first and last names change.
        FreshchatUser user = Freshchat.getInstance(app.getApplicationContext()).getUser();
        user.setFirstName(firstName);
        user.setLastName(lastName);
        // A failure in setUser is logged, and the names are still copied into userMetaJson below.
        try {
            Freshchat.getInstance(app.getApplicationContext()).setUser(user);
        }catch (Exception e)
        {
            Log.i(TAG,"native 设置freshchat用户异常: " + e);
        }
        try {
            userMetaJson.put("firstName", firstName);
            userMetaJson.put("lastName", lastName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static void setUserData(String key, String value) {
        if(!bInit){
            // The pending map is created lazily and merged into, unlike the other parked fields,
            // which each hold only one value.
            if (delaySetUserMeta == null){
                delaySetUserMeta = new HashMap<>();
            }
            delaySetUserMeta.put(key,value);
            Log.v(TAG,"setUserData delay...");
            return;
        }
        // After init, each call sends a fresh one-entry map, so properties reach the SDK one at a
        // time.
        Map<String, String> meta = new HashMap<String, String>();
        meta.put(key, value);
        try {
            System.out.println(TAG + " setUserData: " + key + "," + value);
            Freshchat.getInstance(app.getApplicationContext()).setUserProperties(meta);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            userMetaJson.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the two-argument overload, this one neither checks bInit nor updates userMetaJson.
     */
    public static void setUserData(Map<String ,String> meta) {
        try {
            Freshchat.getInstance(app.getApplicationContext()).setUserProperties(meta);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }    

    /**
     * Returns "" before init. Afterwards it returns whatever the SDK user currently holds.
     */
    public static String getRestoreId() {
        if(!bInit){
            return "";
        }
        return Freshchat.getInstance(app.getApplicationContext()).getUser().getRestoreId();
    }

    public static void resetUser() {
        // Unlike the setters, nothing is parked here, so a reset requested before init is dropped.
        if(!bInit){
            Log.v(TAG,"resetUser delay...");
            return;
        }
        System.out.println(TAG + " resetUser");
        Freshchat.resetUser(app.getApplicationContext());
    }

    public static void showConversation(){
        // A request made before init is dropped, not queued.
        if(!bInit){
            Log.v(TAG,"showConversation delay...");
            return;
        }
        // Limits the conversation list to the channelName tag, titled with the fbmContentTitle
        // string.
        List<String> tagsList = new ArrayList<>();
        tagsList.add(FCUtil.channelName);
        String channeltitle = app.getString(R.string.fbmContentTitle);
        ConversationOptions options = new ConversationOptions().filterByTags(tagsList, channeltitle);
        Freshchat.showConversations(app.getApplicationContext(), options);
    }

    public static void resgiterFcUnreadBroadCastReceiver(){
        Log.v(TAG,"native initFreshChatUnreadMsg");
        BroadcastReceiver freshchatMsgCountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                    // Each count-changed broadcast triggers an asynchronous query. The result is
                    // cached even when script is not ready yet, so getUnreadCount can still return
                    // it.
                    Freshchat.getInstance(app.getApplicationContext()).getUnreadCountAsync(new UnreadCountCallback() {
                        @Override
                        public void onResult(FreshchatCallbackStatus freshchatCallbackStatus, int count) {
                            Log.v(TAG,"freshchat unreadCount: " + count);
                            FCUtil.unreadCount = count;
                            if (AppActivity.bStartSceneInitFinish)
                            {
                                // For a count of 3 this sends the script call
                                // cc.vv.fcUtil.onGetUnreadCount(3).
                                AppActivity.dealCommand(String.format("%s(%d)","cc.vv.fcUtil.onGetUnreadCount",FCUtil.unreadCount));
                            }

                        }
                    });
            }
        };
        IntentFilter intentFilterCount = new IntentFilter("com.freshchat.consumer.sdk.MessageCountChanged");
        LocalBroadcastManager.getInstance(app.getApplicationContext())
                .registerReceiver(freshchatMsgCountReceiver, intentFilterCount);
    }

    //获取fc的事件
    public static void registerFcUserEventBroadCastReceiver(){
        Log.v(TAG, "native registerFcUserEventBroadCastReceiver");
        BroadcastReceiver fcReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without extras are ignored, because the SDK event is read from the
                // bundle.
                if (intent == null || intent.getExtras() == null)
                    return;
                Event event = Freshchat.getEventFromBundle(intent.getExtras());
                if (event != null) {
                    Log.d(TAG,"registerFcUserEventBroadCastReceiver");
                    Log.d("FCUtil event Name", "Name : " + event.getEventName().getName());
                    Log.d("FCUtil event Prop", "Event Properties: " + event.getProperties());
                    if (AppActivity.bStartSceneInitFinish)
                    {
                        // Wraps the event name in backticks, making it a template-literal argument
                        // to cc.vv.fcUtil.getFcUserEvent.
                        AppActivity.dealCommand(String.format("%s(`%s`)","cc.vv.fcUtil.getFcUserEvent",event.getEventName().getName()));
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.freshchat.consumer.sdk.FreshchatEvents");

        LocalBroadcastManager.getInstance(app.getApplicationContext())
                .registerReceiver(fcReceiver, intentFilter);


    }

    public static void resgiterFcBroadCastReceiver(){
        BroadcastReceiver freshchatLocalBroadcast = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The restore id is read from the SDK user at the time of the broadcast, not from
                // the intent.
                String restoreId = Freshchat.getInstance(app.getApplicationContext()).getUser().getRestoreId();
                System.out.println(TAG + " resgiterFcBroadCastReceiver getRestoreId: " + restoreId);
                if (AppActivity.bStartSceneInitFinish)
                {
                    AppActivity.dealCommand(String.format("%s(`%s`)","cc.vv.fcUtil.onGetRestoreId",restoreId));
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.freshchat.consumer.sdk.UserRestoreIdGenerated");
        LocalBroadcastManager.getInstance(app.getApplicationContext()).registerReceiver(freshchatLocalBroadcast, intentFilter);
    }



    public static void showFaq() {
        // Opens the FAQ screen without checking bInit.
        Freshchat.showFAQs(app.getApplicationContext());
    }

    /**
     * Hands a web page's file input to the system chooser. The activity's result for request code
     * 20005 must be passed to onActivityResultFileChooser to finish the pick.
     */
    public static class MyWebChromeClient extends WebChromeClient {
        //上传文件处理代码
        private ValueCallback<Uri[]> uploadFiles=null;
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // A new chooser replaces any callback still waiting, so only the latest file input
            // receives a result.
            uploadFiles=filePathCallback;
            Intent intent = fileChooserParams.createIntent();
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
            // Returning true tells the WebView the app will answer the callback itself.
            app.startActivityForResult(Intent.createChooser(intent,"Image Chooser"), 20005);
            return true;
        }

        public void onActivityResultFileChooser(int requestCode, int resultCode, Intent data) {
            if (requestCode != 20005) {
                return;
            }

            // Uri从FileChoser系统组件返回
            if (uploadFiles == null) {
                return;
            }
            // uris stays null when the pick is cancelled or returns no data, and a null result
            // tells the WebView that nothing was chosen.
            Uri[] uris = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                //处理多选结果
                if (clipData != null) {
                    // A multi-select ClipData takes precedence over the single data URI. For
                    // example, three picked files give an array of length 3.
                    uris = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        uris[i] = item.getUri();
                    }
                } else if (dataString != null) {
                    //处理单选结果
                    uris = new Uri[] { Uri.parse(dataString) };
                }
            }
            //将结果回传给WebView，onReceiveValue的结果必须处理，不能不能直接return，不然WebView相应不会响应后续操作。
            uploadFiles.onReceiveValue(uris);
            // Cleared so that a later result cannot be delivered to a callback that has already
            // been answered.
            uploadFiles = null;
        }
    }
    /**
     * Replaced with a new client on every showView call.
     */
    public static MyWebChromeClient myWebChromeClient = null;
    /**
     * Reuses the shared WebView if one exists and exposes app to page script as MyAndroid. Every
     * in-page link is routed through loadInView, and the back key does the same check.
     */
    public static void showView(String url) {
        //设置大小
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        //创建界面
        if(AppActivity.mFreshChatWebView==null)
            AppActivity.mFreshChatWebView=new WebView(app.getApplicationContext());
        AppActivity.mFreshChatWebView.setLayoutParams(params);
        FrameLayout vp = app.getWindow().getDecorView().findViewById(android.R.id.content);
        // Places the WebView over the activity's content frame on each call.
        vp.addView(AppActivity.mFreshChatWebView);
        final WebSettings webSettings = AppActivity.mFreshChatWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Attached for the starting page, which by definition shares the origin used for every
        // later check.
        AppActivity.mFreshChatWebView.addJavascriptInterface(app, "MyAndroid");
        myWebChromeClient=new MyWebChromeClient();
        AppActivity.mFreshChatWebView.setWebChromeClient(myWebChromeClient);
        final WebView webView = AppActivity.mFreshChatWebView;

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK ){
                    // Handles back navigation and the script bridge together.
                    if (webView.canGoBack() ) {
                        // A step back in history passes no shouldOverrideUrlLoading, so MyAndroid is
                        // set here for the page that it returns to, as loadInView does.
                        WebBackForwardList history = webView.copyBackForwardList();
                        // The entry at current index minus one is the page goBack returns to, and
                        // canGoBack ensures that entry exists.
                        if (isSameOrigin(url, history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl())) {
                            webView.addJavascriptInterface(app, "MyAndroid");
                        } else {
                            webView.removeJavascriptInterface("MyAndroid");
                        }
                        webView.goBack();
                    }else{
                        // With no history left, the back key closes the web view.
                        AppActivity.cleanWebView();
                    }
                    // The back key is consumed in both branches so it goes no further.
                    return true;
                }
                return false;
            }
        });

        // Fixes the first URL as the origin against which every later navigation is compared.
        final String pageUrl = url;
        AppActivity.mFreshChatWebView.loadUrl(url);
        AppActivity.mFreshChatWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the WebView's own load. loadInView reissues it with
                // loadUrl after updating the bridge, and both overloads do the same.
                loadInView(view, pageUrl, url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                loadInView(view, pageUrl, request.getUrl().toString());
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished, url = " + url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG,"onPageStarted, url = " + url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                //只记录主框架的错误
                if (request.isForMainFrame()) {
                    Log.d(TAG, "onReceivedError (android version above 6.0), code = " + error.getErrorCode() + ", desc = " + error.getDescription());
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                int statusCode = errorResponse.getStatusCode();
                // Only 404 and 500 responses are logged; other HTTP error codes pass silently.
                if (404 == statusCode || 500 == statusCode) {
                    Log.d(TAG, "deal http error(android version above 6.0), statusCode = " + statusCode);
                }
            }
        });
    }

    private static void loadInView(WebView view, String baseUrl, String target) {
        // Adds the bridge for same-origin targets and removes it for all others before the load
        // starts.
        if (isSameOrigin(baseUrl, target)) {
            view.addJavascriptInterface(app, "MyAndroid");
        } else {
            view.removeJavascriptInterface("MyAndroid");
        }
        view.loadUrl(target);
    }

    private static boolean isSameOrigin(String baseUrl, String target) {
        if (baseUrl == null || target == null) {
            return false;
        }
        Uri base = Uri.parse(baseUrl);
        Uri other = Uri.parse(target);
        return base.getHost() != null && base.getHost().equalsIgnoreCase(other.getHost())
                && base.getScheme() != null && base.getScheme().equalsIgnoreCase(other.getScheme())
                && base.getPort() == other.getPort();
    }

    public static boolean showWebConversation() {
        // Posts the work to the UI thread and returns true immediately, whatever happens later.
        app.runOnUiThread(new Runnable() {
            public void run () {
                if (app.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                // Adds the tool_api base to the chat page path. externalId is inserted as is,
                // while the metadata JSON is percent-encoded, so {"firstName":"A"} becomes
                // %7B%22firstName%22%3A%22A%22%7D.
                String freshchat = String.format(app.getString(R.string.tool_api) + "/freshchat/freshchat.html?external_id=%s&params=%s", externalId, Uri.encode(userMetaJson.toString()));
                showView(freshchat);
            }
        });
        return true;
    }

    public static int getUnreadCount() {
        // Returns the cached value from the last broadcast and does not query the SDK.
        return unreadCount;
    }
}
