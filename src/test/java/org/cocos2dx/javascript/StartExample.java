package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, does the game script's part, and prints what came back. Run by
 * the README's start command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Robolectric.buildActivity(AppActivity.class).setup();
        FCUtil.initFreshchat("", "", "");
        FCUtil.setUserInfo("Ada", "Lovelace");
        FCUtil.setUserData("level", "12");
        AppActivity.onStartSceneInitFinish();
        FCUtil.setExternalId("player-1");
        FCUtil.showConversation();
        FCUtil.showWebConversation();
        shadowOf(Looper.getMainLooper()).idle();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            System.out.println("script command: " + item.msg);
        }
        System.out.println("web view: " + shadowOf(AppActivity.mFreshChatWebView).getLastLoadedUrl());
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("screen: " + screen.getAction() + " " + screen.getExtras());
    }
}
