/*
 * Stand-in for the hosted chat service's SDK, which can't be had here. It keeps one chat user per
 * app, starts the SDK's screens as intents, and counts the agent messages that arrive through
 * receiveAgentMessage, its one entry for the service's side.
 */
package com.freshchat.consumer.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Freshchat {
    public static final String EXTRA_EVENT_NAME = "com.freshchat.consumer.sdk.EventName";
    public static final String ACTION_SHOW_CONVERSATIONS = "com.freshchat.consumer.sdk.ShowConversations";
    public static final String ACTION_SHOW_FAQS = "com.freshchat.consumer.sdk.ShowFAQs";
    public static final String EXTRA_TAGS = "tags";
    public static final String EXTRA_TITLE = "title";
    private static Freshchat instance;
    private final Context context;
    private FreshchatConfig config;
    private FreshchatUser user = new FreshchatUser(null);
    private int unreadCount;

    private Freshchat(Context context) {
        this.context = context;
    }

    public static synchronized Freshchat getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new Freshchat(app);
        }
        return instance;
    }

    public Freshchat init(FreshchatConfig config) {
        this.config = config;
        return this;
    }

    public FreshchatConfig getConfig() {
        return config;
    }

    /** A null or empty restore id makes a new user, and the new restore id is broadcast. */
    public void identifyUser(String externalId, String restoreId) {
        if (restoreId == null || restoreId.isEmpty()) {
            user = new FreshchatUser(UUID.randomUUID().toString());
            broadcast("com.freshchat.consumer.sdk.UserRestoreIdGenerated");
        } else {
            user = new FreshchatUser(restoreId);
        }
    }

    public FreshchatUser getUser() {
        return user;
    }

    public Freshchat setUser(FreshchatUser user) {
        this.user = user;
        return this;
    }

    public void setUserProperties(Map<String, String> properties) {
        user.getProperties().putAll(properties);
    }

    public static void resetUser(Context context) {
        getInstance(context).user = new FreshchatUser(null);
    }

    /** Opening the conversations marks every message read. */
    public static void showConversations(Context context, ConversationOptions options) {
        Freshchat freshchat = getInstance(context);
        if (freshchat.unreadCount > 0) {
            freshchat.unreadCount = 0;
            freshchat.broadcast("com.freshchat.consumer.sdk.MessageCountChanged");
        }
        show(context, new Intent(ACTION_SHOW_CONVERSATIONS)
                .putStringArrayListExtra(EXTRA_TAGS, options.tags)
                .putExtra(EXTRA_TITLE, options.filteredViewTitle));
    }

    public static void showFAQs(Context context) {
        show(context, new Intent(ACTION_SHOW_FAQS));
    }

    public void getUnreadCountAsync(UnreadCountCallback callback) {
        callback.onResult(FreshchatCallbackStatus.STATUS_SUCCESS, unreadCount);
    }

    /** Null when the extras name no event; every other extra becomes a property. */
    public static Event getEventFromBundle(Bundle extras) {
        String name = extras.getString(EXTRA_EVENT_NAME);
        if (name == null) {
            return null;
        }
        Map<String, Object> properties = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!EXTRA_EVENT_NAME.equals(key)) {
                properties.put(key, extras.get(key));
            }
        }
        return new Event(name, properties);
    }

    /** The service's side: an agent's message has come in. */
    public void receiveAgentMessage() {
        unreadCount++;
        broadcast("com.freshchat.consumer.sdk.MessageCountChanged");
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    private static void show(Context context, Intent intent) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
