// Stand-in for the Baidu ad SDK's splash ad (an ad service: not rebuilt, not served): it puts the
// banner's placeholder, larger, into the container, reports onAdPresent from the main looper,
// and reports onAdClick when the placeholder is tapped. It fetches nothing.
package com.baidu.mobads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public class SplashAd {

    public SplashAd(Activity activity, ViewGroup container, final SplashAdListener listener, String placeId, boolean canClick) {
        AdView placeholder = new AdView(activity, placeId);
        placeholder.setTextSize(48);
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
