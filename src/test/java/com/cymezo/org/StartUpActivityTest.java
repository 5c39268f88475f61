/*
 * Checks StartUpActivity's choice between showing the splash ad and going straight to AppActivity,
 * with the device's network state set through the shadowed ConnectivityManager. setWifi is also
 * used by the start run. storeSplashIds puts in place the two ids the splash needs, and tests that
 * lack them or lack Wi-Fi expect an immediate move. The remaining tests follow the countdown in
 * real time against the main looper and check that a tap or the timer's end moves on, while back
 * does not.
 */
package com.cymezo.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymezo.app.fruit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

    /** The device's network state: Wi-Fi connected or not, mobile connected. */
    public static void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments are state, type, subtype, available and connected; Wi-Fi's connected flag
        // follows the parameter.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected);
        // Mobile is always connected, so with Wi-Fi off the device is still online, just not on
        // Wi-Fi.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true);
        // Type names are set by reflection so getTypeName reports WIFI or MOBILE on these
        // instances.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // The active network is Wi-Fi only when it is connected, and mobile otherwise.
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : mobile);
    }

    static void storeSplashIds() {
        // An app id and a splash place id in the engine's preferences; without them, as in the
        // first-run test, no splash is expected.
        AppActivityTest.prefs().edit().putString("appid", "fruit-app").putString("placeid_kaipin", "fruit-splash").commit();
    }

    static void assertMovedToGame(StartUpActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The activity must have started AppActivity and finished itself.
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offWifiGoesStraightToGame() {
        setWifi(false);
        storeSplashIds();
        // create alone is enough, since the move to the game is expected during onCreate.
        assertMovedToGame(Robolectric.buildActivity(StartUpActivity.class).create().get());
    }

    @Test
    public void firstRunOnWifiGoesStraightToGame() {
        setWifi(true);
        assertMovedToGame(Robolectric.buildActivity(StartUpActivity.class).create().get());
    }

    @Test
    public void splashShowsAdAndCountdownThenMovesOnByItself() throws Exception {
        setWifi(true);
        storeSplashIds();
        ActivityController<StartUpActivity> controller = Robolectric.buildActivity(StartUpActivity.class);
        // The reference is taken before create so the views can be checked right after it.
        StartUpActivity activity = controller.get();
        controller.create();
        TextView timer = activity.findViewById(R.id.ad_timer);
        // Before the ad reports itself present, the timer reads 4 and stays invisible, with one
        // placeholder in the ad container.
        assertEquals("4", timer.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.timer_layout).getVisibility());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.baidu_ad)).getChildCount());

        // Running the posted onAdPresent shows the timer and takes it to 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", timer.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timer_layout).getVisibility());

        // After 1.5 s of real time the countdown is at 2 and the activity has not moved on yet.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", timer.getText().toString());
        assertFalse(activity.isFinishing());
        // Waits at most 50 × 100 ms = 5 s for the countdown to finish the activity by itself.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertMovedToGame(activity);
        ((ViewGroup) activity.findViewById(R.id.baidu_ad)).getChildAt(0).performClick();
        // A tap on the ad after the move is expected to start no second activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tappingCountdownOrAdSkipsToGame() {
        setWifi(true);
        storeSplashIds();
        StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        // A tap on the countdown area skips straight to the game.
        activity.findViewById(R.id.timer_layout).performClick();
        assertMovedToGame(activity);

        activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(R.id.baidu_ad)).getChildAt(0).performClick();
        assertMovedToGame(activity);
    }

    @Test
    public void backOnSplashIsSwallowed() {
        setWifi(true);
        storeSplashIds();
        StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        // Back is expected to be consumed with a toast, without finishing or starting anything.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("资源加载中，请稍等片刻", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The countdown is cancelled so it can't fire after the test.
        activity.ad_timer.cancel();
    }
}
