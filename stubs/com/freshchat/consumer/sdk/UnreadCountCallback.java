/* Stand-in for the chat SDK's unread count callback (the hosted chat service's SDK can't be had here). */
package com.freshchat.consumer.sdk;

public interface UnreadCountCallback {
    void onResult(FreshchatCallbackStatus status, int unreadCount);
}
