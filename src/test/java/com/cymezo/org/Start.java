package com.cymezo.org;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymezo.app.fruit.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.AdSettingServer;

/**
 * The start (mvn exec:exec@start, not run by the tests): Robolectric is the Android host. It runs the
 * ad settings server replacement, turns Wi-Fi on, launches the app from StartUpActivity twice and
 * plays the engine's part in the game; each step prints what the screen shows and saves it under
 * target/. The second launch ends with two back presses, and the app's own System.exit(0).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    int shot = 0;

    @Test
    public void run() throws Exception {
        AdSettingServer.start(new File("stubs/server/adsetting.json"));
        StartUpActivityTest.setWifi(true);
        System.out.println("== Launch 1: no stored ad ids");
        ActivityController<AppActivity> game = launch();
        game.pause().stop().destroy();
        System.out.println("Game closed");
        System.out.println("== Launch 2: ad ids stored by launch 1");
        AppActivity activity = launch().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        show(activity, "Back: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        System.out.println("Start finished: a second back within 2 s exits the game (System.exit(0))");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    }

    /** Starts StartUpActivity, lets the splash run in real time, then starts the game and plays the engine. */
    ActivityController<AppActivity> launch() throws Exception {
        StartUpActivity splash = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        Intent next;
        while ((next = shadowOf(splash).getNextStartedActivity()) == null) {
            TextView timer = splash.findViewById(R.id.ad_timer);
            show(splash, "StartUpActivity: splash ad, countdown " + timer.getText()
                    + (splash.findViewById(R.id.timer_layout).getVisibility() == View.VISIBLE ? "" : " (hidden)"));
            Thread.sleep(1000);
            AppActivityTest.idle();
        }
        System.out.println("StartUpActivity finished, starting " + next.getComponent().getShortClassName());
        ActivityController<AppActivity> game = AppActivityTest.launch(next);
        AppActivity activity = game.get();
        show(activity, "AppActivity, ad settings received:");
        AppActivity.showBannerAdView();
        engine(activity, "Engine: showBannerAdView:");
        AppActivity.showAds();
        engine(activity, "Engine: showAds:");
        GridView grid = AppActivity.chuileiView.findViewById(R.id.chuilei_gridview);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        System.out.println("Tapped grid item 1: opens " + shadowOf(activity).getNextStartedActivity().getDataString());
        AppActivity.removeView();
        engine(activity, "Engine: removeView:");
        AppActivity.removeBannerView();
        engine(activity, "Engine: removeBannerView:");
        return game;
    }

    void engine(AppActivity activity, String step) throws Exception {
        AppActivityTest.idle();
        show(activity, step);
    }

    /** Prints the step and what the frame layout holds, and saves the screen as a PNG under target/. */
    void show(Activity activity, String line) throws Exception {
        if (activity instanceof AppActivity) {
            FrameLayout frame = ((AppActivity) activity).getFrameLayout();
            line += " frame layout holds";
            for (int i = 0; i < frame.getChildCount(); i++) {
                View child = frame.getChildAt(i);
                line += child == AppActivity.chuileiView
                        ? " [app grid of " + ((GridView) child.findViewById(R.id.chuilei_gridview)).getCount() + "]"
                        : ((RelativeLayout.LayoutParams) ((ViewGroup) child).getChildAt(0).getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0
                        ? " [in-game banner]" : " [menu banner]";
            }
        }
        System.out.println(line);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(String.format("target/start-%02d.png", ++shot))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
