// Stand-in for the Baidu ad SDK's banner (an ad service: not rebuilt, not served): a plain orange
// placeholder with the word "AD"; a tap on it reports onAdClick. It fetches nothing.
package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public class AdView extends TextView {

    private AdViewListener listener;

    public AdView(Context context, String placeId) {
        super(context);
        setText("AD");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(255, 165, 0));
        setMinHeight(50);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClick(new JSONObject());
                }
            }
        });
    }

    public static void setAppSid(Context context, String appSid) {
    }

    public void setListener(AdViewListener adViewListener) {
        listener = adViewListener;
    }
}
