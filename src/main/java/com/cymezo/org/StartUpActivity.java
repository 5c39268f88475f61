/*
 * Launch screen that shows a Baidu splash ad and then hands off to AppActivity. On WiFi it reads
 * the app id and kaipin id from the keys AdSetting persists. If both are present it shows the
 * splash, and if either is missing, or there is no WiFi, it goes straight to AppActivity. A Timer
 * ticks once a second on the UI thread, counting recLen down and leaving when it drops below zero.
 * A splash failure, a click on the ad or a tap on the countdown layout leaves earlier.
 */
package com.cymezo.org;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobads.AdView;
import com.baidu.mobads.SplashAd;
import com.baidu.mobads.SplashAdListener;
import com.cymezo.app.fruit.R;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxHelper;

public class StartUpActivity extends Activity{

    static boolean showEnable = false;
    static boolean showCommand = false;

    static boolean reqEnd = false;

    String mBaiduAppid;
    String kaiPinId;

    private Context mContext = this;

    TextView ad_text_timer;
    RelativeLayout _adTimerLayout;

    /**
     * Cancelled on every path that leaves the screen so its task cannot open AppActivity later.
     */
    Timer ad_timer = new Timer();

    /**
     * True only when a network whose type name is "WIFI" reports connected; a missing service or
     * null list gives false.
     */
    public static boolean isWiFiActive(Context inContext) {
        Context context = inContext.getApplicationContext();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getTypeName().equals("WIFI") && info[i].isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)

    {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.setAppIndex(this);

        setContentView(R.layout.start_up);

        showEnable = false;

        if (isWiFiActive(mContext)) {
            mBaiduAppid = Cocos2dxHelper.getStringForKey("appid", "");
            kaiPinId = Cocos2dxHelper.getStringForKey("placeid_kaipin", "");
            // Either id empty means no splash can be requested, so the countdown is never
            // scheduled.
            if (mBaiduAppid.length() == 0 || kaiPinId.length() == 0) {
                ad_timer.cancel();
                startActivity(new Intent(this, AppActivity.class));
                finish();
            } else {
                _adTimerLayout = findViewById(R.id.timer_layout);
                ad_text_timer = findViewById(R.id.ad_timer);
                ad_text_timer.setText("" + recLen);
                // Kept hidden until onAdPresent shows it with the countdown.
                _adTimerLayout.setVisibility(View.INVISIBLE);

                // The first tick comes after 1000 ms and the rest follow every 1000 ms.
                ad_timer.schedule(ad_task, 1000, 1000);
                showad();
            }

        } else {
            ad_timer.cancel();
            startActivity(new Intent(this, AppActivity.class));
            finish();
        }
    }

    /**
     * Starting at 4, the ticks show 3, 2, 1 and 0, and the fifth tick reaches -1 and leaves, about
     * five seconds after scheduling.
     */
    int recLen = 4;
    TimerTask ad_task = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() { // UI thread
                @Override
                public void run() {
                    recLen--;
                    // The test is below zero, not at zero, so 0 stays on screen for one full tick.
                    if (recLen < 0) {
                        ad_timer.cancel();
                        startActivity(new Intent(StartUpActivity.this, AppActivity.class));
                        finish();
                    } else {
                        ad_text_timer.setText("" + recLen);
                    }
                }
            });
        }
    };

    public void showad()
    {
        RelativeLayout _adLayout = findViewById(R.id.baidu_ad);

        SplashAdListener _listen = new SplashAdListener()
        {

            @Override
            public void onAdDismissed() {
            }

            @Override
            public void onAdFailed(String reason) {
                // Every exit path cancels the timer first, so the task cannot start AppActivity a
                // second time. A failure or click after the screen has moved on does nothing.
                if (isFinishing()) return;
                ad_timer.cancel();
                startActivity(new Intent(StartUpActivity.this, AppActivity.class));
                finish();
            }

            @Override
            public void onAdPresent() {
                // Resets the countdown when the ad appears, so from here ticks show 2, 1 and 0 and
                // then leave, which gives the ad roughly four more seconds.
                recLen = 3;
                ad_text_timer.setText(""+recLen);
                _adTimerLayout.setVisibility(View.VISIBLE);

                // Tapping the countdown skips the rest of the ad.
                _adTimerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFinishing()) return;
                        ad_timer.cancel();
                        startActivity(new Intent(StartUpActivity.this, AppActivity.class));
                        finish();
                    }});
            }

            @Override
            public void onAdClick() {
                if (isFinishing()) return;
                ad_timer.cancel();
                startActivity(new Intent(StartUpActivity.this, AppActivity.class));
                finish();
            }

        };

        // Set before SplashAd is created so the request uses the stored app id.
        AdView.setAppSid(this, mBaiduAppid);
        // The splash renders into the baidu_ad layout and reports back through _listen.
        new SplashAd(this, _adLayout, _listen, kaiPinId,true);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {
        if (pKeyCode == KeyEvent.KEYCODE_BACK) {
            // Back is swallowed while the launch screen is up, so the user cannot leave before
            // AppActivity opens.
            Toast.makeText(this,"资源加载中，请稍等片刻",Toast.LENGTH_SHORT).show();
            return false;
        }
        return super.onKeyDown(pKeyCode, pKeyEvent);

    }
}
