// Stand-in for the Baidu chuilei SDK's error codes (an ad service: not rebuilt, not served).
package com.baidu.mobad.chuilei;

public enum BaiduChuileiErrorCode {
    INVALID_PLACE_ID
}
