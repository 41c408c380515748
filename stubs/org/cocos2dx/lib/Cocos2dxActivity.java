// Stand-in for the Cocos2d-x engine's activity: the engine is not here, so there is no GL thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {

    /** Queues the runnable on the main looper, where the engine would queue it on its GL thread. */
    public void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
