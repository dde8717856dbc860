/*
 * Robolectric tests for FCUtil, which links the game's script, the chat SDK and the chat web view.
 * Each test starts from a freshly built AppActivity with FCUtil's statics reset. It drives FCUtil
 * through its static calls and plays the chat service's side by calling the SDK directly or by
 * broadcasting its events. What reached the script is read back from the engine bridge's log
 * lines, after the main looper is idled so that pending local broadcasts are delivered. Many tests
 * check order: values set before initFreshchat are held and applied by it, and script commands
 * wait until the start scene reports ready.
 */
package org.cocos2dx.javascript;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatConfig;
import com.freshchat.consumer.sdk.FreshchatUser;
import com.royalgame.rummygold.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FCUtilTest {
    /**
     * The action under which the SDK's user events arrive. sendEvent broadcasts it the way the SDK
     * would.
     */
    private static final String EVENTS = "com.freshchat.consumer.sdk.FreshchatEvents";
    private AppActivity activity;
    private Freshchat freshchat;

    @Before
    public void startApp() {
        // Statics outlive a test in Robolectric's sandbox: each test starts as a fresh app would.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(FCUtil.class, "bInit", false);
        ReflectionHelpers.setStaticField(FCUtil.class, "bRestore", false);
        ReflectionHelpers.setStaticField(FCUtil.class, "userMetaJson", new JSONObject());
        // These fields hold values set before init. Leftovers from another test would be applied
        // by this test's initFreshchat.
        FCUtil.delaySetExternalId = FCUtil.delaySetRestoreId = FCUtil.delaySetUserId = FCUtil.delaySetUserName = null;
        FCUtil.delaySetUserMeta = null;
        AppActivity.bStartSceneInitFinish = false;
        AppActivity.mFreshChatWebView = null;
        // ANDROID_ID is fixed so the web chat URL's external_id is known in advance: device-1.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        // setup() runs onCreate, so FCUtil is initialised and its receivers are registered before
        // each test body.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Freshchat.getInstance keeps one instance per application context, so this is the object
        // FCUtil uses.
        freshchat = Freshchat.getInstance(activity);
    }

    private List<String> commands() {
        // Idling delivers pending LocalBroadcastManager broadcasts, whose receivers send the
        // script commands.
        shadowOf(Looper.getMainLooper()).idle();
        // Each command handed to the engine bridge is logged under this tag, so the log order is
        // the order the script sees.
        return ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    private void sendEvent(Intent intent) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    @Test
    public void startRegistersEachReceiverOnce() {
        FCUtil.initFreshchat("", "", "");
        AppActivity.onStartSceneInitFinish();
        // A null restore id makes a new user and broadcasts that a restore id was generated.
        freshchat.identifyUser("player-1", null);
        // Raises the unread count to 1 and broadcasts the count change.
        freshchat.receiveAgentMessage();
        sendEvent(new Intent(EVENTS).putExtra(Freshchat.EXTRA_EVENT_NAME, "FAQOpened"));
        // Each of the three events must give exactly one line. A receiver registered twice would
        // show up here as a duplicate.
        assertEquals(asList("cc.vv.fcUtil.onGetRestoreId(`" + FCUtil.getRestoreId() + "`)",
                "cc.vv.fcUtil.onGetUnreadCount(1)",
                "cc.vv.fcUtil.getFcUserEvent(`FAQOpened`)"), commands());
    }

    @Test
    public void initFallsBackToResourcesForEmptyValuesOnly() {
        // Empty strings fall back to the app's string resources.
        FCUtil.initFreshchat("", "", "");
        FreshchatConfig config = freshchat.getConfig();
        assertEquals(asList(activity.getString(R.string.freshchat_appid), activity.getString(R.string.freshchat_appkey),
                activity.getString(R.string.freshchat_domain)), asList(config.getAppId(), config.getAppKey(), config.getDomain()));
        // Non-empty values are used as given, and the second call replaces the first config.
        FCUtil.initFreshchat("id", "key", "chat.example");
        config = freshchat.getConfig();
        assertEquals(asList("id", "key", "chat.example"), asList(config.getAppId(), config.getAppKey(), config.getDomain()));
    }

    @Test
    public void valuesSetBeforeInitAreAppliedByInit() {
        // All four calls come before init, so FCUtil can only keep them in its delay fields.
        FCUtil.setExternalId("player-1");
        FCUtil.restoreUser("player-1", "saved-id");
        FCUtil.setUserInfo("Ada", "Lovelace");
        FCUtil.setUserData("level", "12");
        FCUtil.setUserData("vip", "1");
        // Nothing has reached the SDK yet, so the user still has no restore id.
        assertNull(freshchat.getUser().getRestoreId());
        FCUtil.initFreshchat("", "", "");
        FreshchatUser user = freshchat.getUser();
        assertEquals(asList("saved-id", "Ada", "Lovelace"), asList(user.getRestoreId(), user.getFirstName(), user.getLastName()));
        assertEquals(Map.of("level", "12", "vip", "1"), user.getProperties());
        // Restoring with a saved id marks the user as restored.
        assertTrue(FCUtil.checkRestore());
    }

    @Test
    public void externalIdSetBeforeInitIdentifiesANewUser() {
        // With no restore id held, init identifies a new user. That user gets a generated restore
        // id and is not marked restored.
        FCUtil.setExternalId("player-1");
        FCUtil.initFreshchat("", "", "");
        assertFalse(FCUtil.getRestoreId().isEmpty());
        assertFalse(FCUtil.checkRestore());
    }

    @Test
    public void restoreIdReachesScriptOnlyOnceStartSceneIsReady() {
        // Before init, getRestoreId gives an empty string rather than null.
        assertEquals("", FCUtil.getRestoreId());
        FCUtil.initFreshchat("", "", "");
        FCUtil.setExternalId("player-1");
        // The start scene is not ready, so no command reaches the script yet.
        assertEquals(emptyList(), commands());
        AppActivity.onStartSceneInitFinish();
        // After the ready flag, the new restore id is sent, quoted in backticks as a script
        // template string.
        FCUtil.setExternalId("player-1");
        assertEquals(asList("cc.vv.fcUtil.onGetRestoreId(`" + FCUtil.getRestoreId() + "`)"), commands());
        // A saved id replaces the generated one and marks the user restored.
        FCUtil.restoreUser("player-1", "saved-id");
        assertEquals("saved-id", FCUtil.getRestoreId());
        assertTrue(FCUtil.checkRestore());
    }

    @Test
    public void userInfoAndDataReachChatUserAndWebParams() {
        FCUtil.initFreshchat("", "", "");
        FCUtil.setUserInfo("Ada", "Lovelace");
        FCUtil.setUserData("level", "12");
        FreshchatUser user = freshchat.getUser();
        assertEquals(asList("Ada", "Lovelace", "12"), asList(user.getFirstName(), user.getLastName(), user.getProperties().get("level")));
        FCUtil.showWebConversation();
        Uri page = Uri.parse(shadowOf(AppActivity.mFreshChatWebView).getLastLoadedUrl());
        // User data keys sit beside firstName and lastName in one flat JSON object, passed as the
        // params query parameter.
        assertEquals("{\"firstName\":\"Ada\",\"lastName\":\"Lovelace\",\"level\":\"12\"}", page.getQueryParameter("params"));
    }

    @Test
    public void resetUserGivesAFreshUserOnlyAfterInit() {
        // Before init resetUser leaves the SDK user alone. After init it swaps in a user with no
        // restore id.
        freshchat.identifyUser("player-1", "saved-id");
        FCUtil.resetUser();
        assertEquals("saved-id", freshchat.getUser().getRestoreId());
        FCUtil.initFreshchat("", "", "");
        FCUtil.resetUser();
        assertNull(freshchat.getUser().getRestoreId());
    }

    @Test
    public void chatScreensOpen() {
        FCUtil.showConversation();
        // Before init, showConversation starts no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        FCUtil.initFreshchat("", "", "");
        FCUtil.showConversation();
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Freshchat.ACTION_SHOW_CONVERSATIONS, screen.getAction());
        // The conversation screen is filtered to FCUtil.channelName and titled with the
        // fbmContentTitle resource.
        assertEquals(asList(FCUtil.channelName), screen.getStringArrayListExtra(Freshchat.EXTRA_TAGS));
        assertEquals(activity.getString(R.string.fbmContentTitle), screen.getStringExtra(Freshchat.EXTRA_TITLE));
        FCUtil.showFaq();
        assertEquals(Freshchat.ACTION_SHOW_FAQS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void unreadCountIsKeptBeforeStartSceneIsReady() {
        FCUtil.initFreshchat("", "", "");
        // Both messages arrive before the start scene is ready. FCUtil keeps the count, 2, without
        // sending a command.
        freshchat.receiveAgentMessage();
        freshchat.receiveAgentMessage();
        assertEquals(emptyList(), commands());
        assertEquals(2, FCUtil.getUnreadCount());
    }

    @Test
    public void chatEventWithoutExtrasIsIgnored() {
        AppActivity.onStartSceneInitFinish();
        // Neither intent carries an event name, so neither gives a command.
        sendEvent(new Intent(EVENTS));
        sendEvent(new Intent(EVENTS).putExtra("other", 1));
        assertEquals(emptyList(), commands());
    }

    @Test
    public void webConversationKeepsInterfaceOnItsOriginAndClosesOnBack() {
        FCUtil.initFreshchat("", "", "");
        FCUtil.showWebConversation();
        // Opening the web chat locks the activity to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        WebView web = AppActivity.mFreshChatWebView;
        ShadowWebView shadow = shadowOf(web);
        String origin = activity.getString(R.string.tool_api);
        // The URL is the tool_api origin plus the page path, with external_id from ANDROID_ID and
        // params as URL-encoded JSON. With no user info set, {} encodes to %7B%7D.
        assertEquals(origin + "/freshchat/freshchat.html?external_id=device-1&params=%7B%7D", shadow.getLastLoadedUrl());
        // ShadowWebView keeps no history by itself, so each load is pushed by hand for the Back
        // checks below.
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
        WebViewClient client = shadow.getWebViewClient();
        // A page off the tool_api origin still loads, but the MyAndroid interface is removed from
        // the view.
        client.shouldOverrideUrlLoading(web, "https://other.example/page");
        assertNull(shadow.getJavascriptInterface("MyAndroid"));
        assertEquals("https://other.example/page", shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
        // Back on the origin, the activity is added again as MyAndroid.
        client.shouldOverrideUrlLoading(web, origin + "/freshchat/next.html");
        assertSame(activity, shadow.getJavascriptInterface("MyAndroid"));
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());

        // View offers no getter for its key listener, so it is read from View's internal
        // ListenerInfo.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(web, "getListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history left, Back goes back one page and removes MyAndroid.
        shadow.setCanGoBack(true);
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadow.getGoBackInvocations());
        assertNull(shadow.getJavascriptInterface("MyAndroid"));
        // With no history left, Back closes the chat: the view leaves its parent and AppActivity's
        // field is cleared.
        shadow.setCanGoBack(false);
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
        assertNull(AppActivity.mFreshChatWebView);
        assertNull(web.getParent());
    }

    @Test
    public void filePickerResultComesBackThroughActivity() {
        FCUtil.initFreshchat("", "", "");
        FCUtil.showWebConversation();
        List<Uri[]> received = new ArrayList<>();
        // Minimal chooser params. createIntent supplies the intent that is started for a result.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
        Uri file = Uri.parse("content://files/1");
        // One round for OK and one for canceled: OK hands back the picked file's Uri, canceled
        // hands back null.
        for (int resultCode : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            assertTrue(FCUtil.myWebChromeClient.onShowFileChooser(AppActivity.mFreshChatWebView, received::add, params));
            ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
            // Request code 20005 is how the result is matched back when it comes through
            // onActivityResult.
            assertEquals(20005, asked.requestCode);
            shadowOf(activity).receiveResult(asked.intent, resultCode, new Intent().setData(file));
        }
        FCUtil.myWebChromeClient.onShowFileChooser(AppActivity.mFreshChatWebView, received::add, params);
        // A result under another request code never reaches the pending callback, so received
        // stays at two.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(2, received.size());
        assertArrayEquals(new Uri[] {file}, received.get(0));
        assertNull(received.get(1));
    }
}
