/* Stand-in for the chat SDK's callback status (the hosted chat service's SDK can't be had here). */
package com.freshchat.consumer.sdk;

public enum FreshchatCallbackStatus {
    STATUS_SUCCESS
}
