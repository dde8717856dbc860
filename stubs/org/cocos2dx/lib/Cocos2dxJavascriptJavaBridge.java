/*
 * Stand-in for the script engine's bridge (the engine is not part of this project). It logs each
 * command that would be evaluated as script, so a run can read what reached the script.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String value) {
        Log.d("Cocos2dxJavascriptJavaBridge", value);
    }
}
