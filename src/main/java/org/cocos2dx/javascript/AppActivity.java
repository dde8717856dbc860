/*
 * Hosts the game and joins FCUtil's chat support to it. onCreate sets up FCUtil and its broadcast
 * receivers, script commands go back to the engine through dealCommand, and activity results reach
 * the chat web view's file chooser.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * The app's start. It joins FCUtil to the engine and hands script commands back to the engine.
 */
public class AppActivity extends Cocos2dxActivity {
    public static boolean bStartSceneInitFinish = false;
    public static WebView mFreshChatWebView;
    private static AppActivity app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first: dealCommand posts through app, so it can only be called once onCreate has got
        // this far.
        app = this;
        FCUtil.init(this);
        FCUtil.resgiterFcBroadCastReceiver();
        FCUtil.resgiterFcUnreadBroadCastReceiver();
        FCUtil.registerFcUserEventBroadCastReceiver();
    }

    // The game's script calls this once its start scene is ready; FCUtil sends it nothing before.
    public static void onStartSceneInitFinish() {
        bStartSceneInitFinish = true;
    }

    public static void dealCommand(final String command) {
        // Evaluation happens on the engine's GL thread. The string runs as script exactly as
        // given, e.g. cc.vv.fcUtil.onGetUnreadCount(1).
        app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(command);
            }
        });
    }

    public static void cleanWebView() {
        if (mFreshChatWebView == null) {
            return;
        }
        // The view is detached from its parent before destroy(). The field is then cleared, so a
        // later call returns at once.
        ViewGroup parent = (ViewGroup) mFreshChatWebView.getParent();
        if (parent != null) {
            parent.removeView(mFreshChatWebView);
        }
        mFreshChatWebView.destroy();
        mFreshChatWebView = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only while FCUtil holds a chrome client. In the tests that client
        // answers its own chooser request (20005) and passes over other codes.
        if (FCUtil.myWebChromeClient != null) {
            FCUtil.myWebChromeClient.onActivityResultFileChooser(requestCode, resultCode, data);
        }
    }
}
