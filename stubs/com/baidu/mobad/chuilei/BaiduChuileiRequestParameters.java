// Stand-in for the Baidu chuilei SDK's request parameters (an ad service: not rebuilt, not served).
package com.baidu.mobad.chuilei;

public class BaiduChuileiRequestParameters {
}
