// Stand-in for the Baidu ad SDK's splash ad (an ad service: not rebuilt, not served): it puts a plain
// orange placeholder with the word "AD" into the container, reports onAdPresent from the main looper,
// and reports onAdClick when the placeholder is tapped. It fetches nothing.
package com.baidu.mobads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SplashAd {

    public SplashAd(Activity activity, ViewGroup container, final SplashAdListener listener, String placeId, boolean canClick) {
        TextView placeholder = new TextView(activity);
        placeholder.setText("AD");
        placeholder.setTextSize(48);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setBackgroundColor(Color.rgb(255, 165, 0));
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClick();
            }
        });
        container.addView(placeholder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdPresent();
            }
        });
    }
}
