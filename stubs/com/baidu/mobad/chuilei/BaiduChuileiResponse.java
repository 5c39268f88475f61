// Stand-in for one Baidu chuilei response (an ad service: not rebuilt, not served): an impression is
// logged, and a click opens the response's landing page.
package com.baidu.mobad.chuilei;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

public class BaiduChuileiResponse {

    private final String title;
    private final String url;

    BaiduChuileiResponse(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getImageUrl() {
        return url + ".png";
    }

    public String getTitle() {
        return title;
    }

    public void recordImpression(View view) {
        Log.i("BaiduChuilei", "impression " + title);
    }

    public void handleClick(View view) {
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
