// Stand-in for the Baidu app-recommendation ("chuilei") SDK (an ad service: not rebuilt, not
// served): with an empty place id it reports onChuileiFail; otherwise it hands `placeholders`
// placeholder responses to onChuileiLoad on the main thread. It fetches nothing.
package com.baidu.mobad.chuilei;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BaiduChuilei {

    public interface BaiduChuileiNetworkListener {
        void onChuileiFail(BaiduChuileiErrorCode errorCode);
        void onChuileiLoad(List<BaiduChuileiResponse> responses);
    }

    /** How many placeholder responses a request gets. */
    public static int placeholders = 4;

    private final String placeId;
    private final BaiduChuileiNetworkListener listener;

    public BaiduChuilei(Context context, String placeId, BaiduChuileiNetworkListener listener) {
        this.placeId = placeId;
        this.listener = listener;
    }

    public static void setAppSid(Context context, String appSid) {
    }

    public void makeRequest(BaiduChuileiRequestParameters parameters) {
        final List<BaiduChuileiResponse> responses = new ArrayList<BaiduChuileiResponse>();
        for (int i = 1; i <= placeholders; i++) {
            responses.add(new BaiduChuileiResponse("App " + i, "http://dm.example/app/" + placeId + "/" + i));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (placeId == null || placeId.length() == 0) {
                    listener.onChuileiFail(BaiduChuileiErrorCode.INVALID_PLACE_ID);
                } else {
                    listener.onChuileiLoad(responses);
                }
            }
        });
    }
}
