// Stand-in for the Cocos2d-x script engine's entry: the game's scripts are not here, so each string
// they would run is written to the log under this class's tag, where a run or a test reads it.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static final String TAG = "Cocos2dxJsBridge";

    public static void evalString(String value) {
        Log.i(TAG, value);
    }
}
