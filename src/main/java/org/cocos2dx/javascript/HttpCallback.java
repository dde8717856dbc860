package org.cocos2dx.javascript;

/**
 * What HttpHelper.sendRequest reports back: the reply's body, or that the request failed.
 */
public interface HttpCallback {
    void onSuccess(String result);

    void onError();
}
