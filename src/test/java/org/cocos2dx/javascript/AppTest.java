package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.norvarix.ads.AdsManager;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Each test starts the app as Android does, from the manifest's launcher entry, in a new process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<? extends Activity> app;

    @Before
    public void startApp() throws Exception {
        // A new process has no AdsManager yet, and the store knows of no purchase.
        Field instance = AdsManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        BillingClient.reset();
        app = launch();
    }

    /** Creates, starts and resumes the activity that the launcher entry names. */
    protected static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Lets the answers of the store and the ad service, and the scripts' queue, run. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Lets the app finish starting, and forgets what the scripts were told meanwhile. */
    protected static void started() {
        idle();
        takeJs();
    }

    /** The strings handed to the scripts since the last call. */
    protected static List<String> takeJs() {
        List<String> strings = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            strings.add(item.msg);
        }
        ShadowLog.clear();
        return strings;
    }
}
