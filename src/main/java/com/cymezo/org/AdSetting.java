/*
 * Fetches ad placement ids for a package from a JSON endpoint and hands them to the rest of the
 * app through Cocos2dxHelper key storage and an "open.ad" broadcast. getInstance returns one
 * shared object, and SetContext must run before getAdsetting because every callback sends its
 * broadcast through mContext. The fields are assigned on each successful parse. They are written
 * to storage only when the server's ad_version is numerically greater than the stored one. The
 * getters return the in-memory fields, which stay null until onSuccess assigns them.
 */
package com.cymezo.org;

import android.content.Context;
import android.content.Intent;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class AdSetting {

    /**
     * Filled from the response's "data" object in the order below; a parse error part way leaves
     * the earlier ones updated and the later ones as they were.
     */
    String _appId;
    String _adVersion;
    String bannerId;
    String kaipinId;
    String chuileiId;

    public String getAppid()
    {
        return _appId;
    }

    public String getBannerId()
    {
        return bannerId;
    }

    public String getKaipinId()
    {
        return kaipinId;
    }

    public String getChuileiId()
    {
        return chuileiId;
    }

    Context mContext;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    public static AdSetting _setting = null;

    public static AdSetting getInstance()
    {
        if(_setting == null)
        {
            _setting = new AdSetting();
        }
        return _setting;
    }

    /**
     * Required before getAdsetting, since every response path calls mContext.sendBroadcast.
     */
    public void SetContext(Context _context)
    {
        mContext = _context;
    }
    /**
     * Success, parse error, HTTP failure and a body that is not JSON each end in one "open.ad"
     * broadcast, so the receiver always gets to build banners. Only an exception thrown while
     * issuing the request sends none.
     */
    public void getAdsetting(String _packageName)
    {
        // The package name is concatenated as the only query parameter, so a null name becomes the
        // text "null".
        String _url = "http://dm.example/api/adsetting?" + "package_name=" + _packageName;
        try {
            AsyncRequest.getInstance().get(_url, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    try {
                        // A missing key makes getJSONObject or getString throw, which lands in the
                        // catch below and still broadcasts.
                        JSONObject _data = response.getJSONObject("data");
                        _adVersion = _data.getString("ad_version");
                        _appId = _data.getString("appid");
                        bannerId = _data.getString("placeid_hengfu");
                        kaipinId = _data.getString("placeid_kaipin");
                        // The key "planceid_chuilei" is spelled the same as the one AppActivity
                        // reads back, so both sides must change together.
                        chuileiId = _data.getString("planceid_chuilei");

                        // With no stored version the default "0" is used, so any positive server
                        // version, such as "1", is persisted on first run.
                        String _orgAdVersion = Cocos2dxHelper.getStringForKey("ad_version","0");

                        // Compared as integers, not strings: server "10" against stored "9" gives
                        // 10 > 9 and persists, while equal versions such as "2" and "2" skip the
                        // writes; a non-numeric version throws NumberFormatException into the
                        // catch.
                        if(Integer.parseInt(_adVersion) > Integer.parseInt(_orgAdVersion)) {
                            Cocos2dxHelper.setStringForKey("ad_version", _adVersion);
                            Cocos2dxHelper.setStringForKey("appid", _appId);
                            Cocos2dxHelper.setStringForKey("placeid_hengfu", bannerId);
                            Cocos2dxHelper.setStringForKey("placeid_kaipin", kaipinId);
                            Cocos2dxHelper.setStringForKey("planceid_chuilei", chuileiId);

                            // The receiver reloads ids from storage, so it sees these new values
                            // only because they were written just above.
                            Intent intent = new Intent();
                            intent.setAction("open.ad");
                            mContext.sendBroadcast(intent);
                        }
                        else
                        {
                            // No storage write here, so the receiver rebuilds ads from the ids
                            // stored earlier, not from the fields just parsed.
                            Intent intent = new Intent();
                            intent.setAction("open.ad");
                            mContext.sendBroadcast(intent);
                        }
                    } catch (Exception e) {

                        Intent intent = new Intent();
                        intent.setAction("open.ad");
                        mContext.sendBroadcast(intent);

                        e.printStackTrace();
                    }


                }

                @Override
                public void onFailure(int statusCode, Header[] headers,Throwable throwable,JSONObject errorResponse)
                {
                    super.onFailure(statusCode,headers,throwable,errorResponse);

                    Intent intent = new Intent();
                    intent.setAction("open.ad");
                    mContext.sendBroadcast(intent);

                }

                // A body that is not JSON, such as an HTML error page, arrives here instead and
                // ends like any other HTTP failure.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

            });
        } catch (Exception e) {
            // Only a failure while issuing the request reaches here, and it sends no broadcast.
            e.printStackTrace();
        }

    }

}
