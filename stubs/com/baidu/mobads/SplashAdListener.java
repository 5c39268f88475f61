// Stand-in for the Baidu ad SDK's splash listener (an ad service: not rebuilt, not served).
package com.baidu.mobads;

public interface SplashAdListener {
    void onAdDismissed();
    void onAdFailed(String reason);
    void onAdPresent();
    void onAdClick();
}
