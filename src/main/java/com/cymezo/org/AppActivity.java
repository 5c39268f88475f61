/*
 * Hosts the Cocos2dx game and layers Baidu banner ads and a chuilei ad grid over its frame layout.
 * onCreate stores the activity, context and frame layout in statics, inflates the grid view,
 * registers AdReceiver for "open.ad" and starts the AdSetting fetch. When the broadcast arrives,
 * stored ids are reloaded, mHandler message 2 builds both banner views, and mChuileiHandler
 * requests the grid. The static show and remove methods only post numbered messages to mHandler,
 * whose switch attaches or detaches the banner layouts. The grid is shown when a load returns at
 * least two items. Otherwise a delayed request is tried again, up to four times.
 */
package com.cymezo.org;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.baidu.mobad.chuilei.BaiduChuilei;
import com.baidu.mobad.chuilei.BaiduChuileiErrorCode;
import com.baidu.mobad.chuilei.BaiduChuileiRequestParameters;
import com.baidu.mobad.chuilei.BaiduChuileiResponse;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.cymezo.app.fruit.R;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity {

    /**
     * Set in onCreate; the static create methods build views with it, so they must not run before
     * onCreate.
     */
    public static Context mContext;
    private static AppActivity mActivity;
    private static AdView theMenuAd;
    private static AdView theAdInGame;
    public static FrameLayout mFrameLayout;

    private static RelativeLayout relativeLayoutInGame = null;
    private static RelativeLayout bannerRelativeLayout = null;
    private static RelativeLayout.LayoutParams bannerReLayoutParams;
    private static RelativeLayout.LayoutParams reLayoutParams;
    /**
     * Registered in RegReceiver and unregistered in onDestroy.
     */
    AdReceiver dynamicReceiver;


    /**
     * Overwritten from storage in onCreate and again in getBaiduAdParas before any banner is
     * built.
     */
    static String mBaiduAppid = "YOUR_BAIDU_APP_ID";
    static String mBannerId = "YOUR_BANNER_PLACE_ID";
    static String mChuileiId = "";
    /**
     * Counts delayed chuilei retries; it is static and only ever incremented, so the cap applies
     * across all loads in the process.
     */
    static int mChuiLeiReqTimes = 0;


    public static View mView;
    public static View chuileiView;

    private GridView chuileiGridview;
    private List<BaiduChuileiResponse> chuileiResponses;

    /**
     * Message codes: 1 attaches the in-game banner, 2 builds both banners, 3 detaches the in-game
     * banner, 4 attaches the menu banner, 5 detaches it.
     */
    static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    showBannerAdInGame();
                    break;

                case 2:
                    createBannerAdView();
                    createBannerAdViewInGame();
                    break;

                case 3:
                    if(relativeLayoutInGame != null)
                        mFrameLayout.removeView(relativeLayoutInGame);
                    break;
                case 4:
                    showBannerAd();
                    break;

                case 5:
                    if(bannerRelativeLayout != null)
                        mFrameLayout.removeView(bannerRelativeLayout);
                    break;
            }
        };
    };

    /**
     * Time of the last back press that showed the exit toast, in milliseconds; 0 makes the first
     * press always show the toast.
     */
    private long mkeyTime = 0;

    Handler mChuileiHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Log.e("new chuilei req","");
                    initChuiLeiAd(mActivity);
                    break;
                case 2:
                    // The check runs after 15000 ms and lets counts 0, 1, 2 and 3 through before
                    // incrementing, so at most four retry requests are made.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mChuiLeiReqTimes <= 3) {
                                mChuiLeiReqTimes++;
                                mChuileiHandler.sendEmptyMessage(1);
                            }
                        }

                    }, 15000);
                    break;
            }
        };
    };


    /**
     * Each call creates a new layout and AdView and replaces the static references; the new layout
     * is not attached until message 4 runs showBannerAd.
     */
    public static void createBannerAdView() {
        // The app sid is set before the AdView is constructed, and it reads mBaiduAppid as it
        // stands at this moment.
        AdView.setAppSid(mContext, mBaiduAppid);

        bannerRelativeLayout = new RelativeLayout(mContext);

        theMenuAd = new AdView(mContext,mBannerId);

        theMenuAd.setListener(new AdViewListener(){

            @Override
            public void onAdSwitch() {
                Log.e("", "onAdSwitch");
            }

            @Override
            public void onAdShow(JSONObject info) {
                Log.e("", "onAdShow " + info.toString());
            }

            @Override
            public void onAdReady(AdView adView) {
                Log.e("", "onAdReady " + adView);
            }

            @Override
            public void onAdFailed(String reason) {
                Log.e("", "onAdFailed "+ reason);
            }

            @Override
            public void onAdClick(JSONObject info) {
                Log.e("", "onAdClick " + info.toString());
            }

            @Override
            public void onAdClose(JSONObject info) {
                // A closed banner is replaced by rebuilding it through the same method.
                createBannerAdView();
            }

        });

        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centred horizontally, unlike the in-game banner.
        rllp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        bannerRelativeLayout.addView(theMenuAd, rllp);
    }

    public static void createBannerAdViewInGame() {
        AdView.setAppSid(mContext, mBaiduAppid);

        relativeLayoutInGame = new RelativeLayout(mContext);

        theAdInGame = new AdView(mContext,mBannerId);

        theAdInGame.setListener(new AdViewListener(){

            @Override
            public void onAdSwitch() {
                Log.e("", "onAdSwitch");
            }

            @Override
            public void onAdShow(JSONObject info) {
                Log.e("", "onAdShow " + info.toString());
            }

            @Override
            public void onAdReady(AdView adView) {
                Log.e("", "onAdReady " + adView);
            }

            @Override
            public void onAdFailed(String reason) {
                Log.e("", "onAdFailed "+ reason);
            }

            @Override
            public void onAdClick(JSONObject info) {
                Log.e("", "onAdClick " + info.toString());
            }

            @Override
            public void onAdClose(JSONObject info) {
                // Closing the in-game banner rebuilds it in the same way.
                createBannerAdViewInGame();
            }

        });

        // The banner is pinned to the right edge of its layout.
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayoutInGame.addView(theAdInGame, rllp);
    }

    /**
     * Does nothing until message 2 has built the layout; a second add without a remove in between
     * would give a view that already has a parent, which Android rejects.
     */
    static void showBannerAd()
    {
        if(bannerRelativeLayout!= null)
            mFrameLayout.addView(bannerRelativeLayout);
    }

    static void showBannerAdInGame()
    {
        if(relativeLayoutInGame!= null)
            mFrameLayout.addView(relativeLayoutInGame);
    }

    static void showAds()
    {
        // Posts code 1 to attach the in-game banner.
        mHandler.sendEmptyMessage(1);
    }

    static void showAdView()
    {

    }

    static void showBannerAdView()
    {
        mHandler.sendEmptyMessage(4);
    }

    static void removeView()
    {
        mHandler.sendEmptyMessage(3);
    }
    static void removeBannerView()
    {
        mHandler.sendEmptyMessage(5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The game's frame layout is the container that every banner and the grid are added to.
        mFrameLayout = getFrameLayout();

        mContext = this;
        mActivity = this;
        // Inflated once here; addChuileiView attaches this same view later.
        initChuileiAdView(this);

        // The receiver is registered before the fetch starts, so the response broadcast cannot
        // arrive unheard.
        RegReceiver();
        AdSetting.getInstance().SetContext(this);
        AdSetting.getInstance().getAdsetting(getPackageNames());
        // Read with an empty default; getBaiduAdParas later reads the same key with a different
        // default.
        mBaiduAppid = Cocos2dxHelper.getStringForKey("appid","");
    }

    /**
     * Returns the package name, or null if getPackageName throws.
     */
    private String getPackageNames()
    {
        String _str = null;
        try {
            _str = getPackageName();

        }
        catch ( Exception e)
        {
            _str = null;
        }

        return _str;
    }

    public void RegReceiver()
    {
        dynamicReceiver = new AdReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("open.ad");
        mContext.registerReceiver(dynamicReceiver, intentFilter);
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread. It reloads the stored
     * ids, then rebuilds both banners and requests the chuilei grid with the stored chuilei id.
     */
    public class AdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ids must be reloaded before message 2, because the create methods read mBaiduAppid
            // and mBannerId when they run.
            getBaiduAdParas();

            mHandler.sendEmptyMessage(2);
            mChuileiHandler.sendEmptyMessage(1);
        }
    }

    public void getBaiduAdParas()
    {
        // These defaults apply when AdSetting has never persisted a newer version.
        mBaiduAppid = Cocos2dxHelper.getStringForKey("appid", "YOUR_BAIDU_APP_ID");
        mBannerId = Cocos2dxHelper.getStringForKey("placeid_hengfu", "YOUR_BANNER_PLACE_ID");
        mChuileiId = Cocos2dxHelper.getStringForKey("planceid_chuilei", "");
    }

    void initChuileiAdView(AppActivity _context){
        LayoutInflater mInflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; addChuileiView supplies the layout params when it attaches
        // it.
        chuileiView = mInflater.inflate(R.layout.chuilei_activity, null);
    }

    void addChuileiView()
    {
        RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
        );
        relLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // MATCH_PARENT in both directions makes the grid cover the whole frame.
        mFrameLayout.addView(chuileiView, relLayoutParams);
    }

    void initChuiLeiAd(final AppActivity _context){

        // Failure is only logged and starts no retry; retries come only from updateView receiving
        // fewer than two items.
        BaiduChuilei baidu = new BaiduChuilei(_context, mChuileiId, new BaiduChuilei.BaiduChuileiNetworkListener() {
            @Override
            public void onChuileiFail(BaiduChuileiErrorCode errorCode) {
                Log.w("ChuileiActivity", "onNativeFail reason:" + errorCode.name());
            }

            @Override
            public void onChuileiLoad(List<BaiduChuileiResponse> responses) {

                // An empty list is ignored here, while a single item passes on to updateView,
                // which treats it as too few and schedules a retry.
                if (responses.size() > 0) {
                    updateView(responses);
                    // The click listener reads this list when a tap happens, and it matches the
                    // grid because both follow the order of responses.
                    chuileiResponses = responses;
                }

            }

        });

        // Set before makeRequest so the request uses the stored app id.
        BaiduChuilei.setAppSid(_context, mBaiduAppid);

        BaiduChuileiRequestParameters requestParameters = new BaiduChuileiRequestParameters();
        baidu.makeRequest(requestParameters);

    }

    /**
     * Blocking HTTP download on the calling thread; it returns null on a malformed URL, an IO
     * error or undecodable data.
     */
    public Bitmap getBitmap(String imageUrl) {
        Bitmap mBitmap = null;
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream is = conn.getInputStream();
            mBitmap = BitmapFactory.decodeStream(is);
            is.close();
            conn.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mBitmap;
    }

    public void updateView(List<BaiduChuileiResponse> nativeResponses) {

        // Looked up in the inflated chuilei view, not the activity's content, because the grid
        // lives in that layout.
        chuileiGridview = chuileiView.findViewById(R.id.chuilei_gridview);

        final ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

        Log.e("nativeResponses size is",nativeResponses.size()+"");

        // At least two items are needed; with exactly one, the else branch posts code 2 and a new
        // request follows 15 seconds later.
        if(nativeResponses.size()>1) {

            addChuileiView();

            for (int i = 0; i < nativeResponses.size(); i++) {

                BaiduChuileiResponse response = nativeResponses.get(i);

                HashMap<String, Object> map = new HashMap<String, Object>();

                Log.e("image url is", response.getImageUrl() + "  " + i);
                final Bitmap mBitmap;

                // Icons come from bundled drawables by position (0 to ad1, 1 to ad2, 2 to ad3, 3
                // and above to ad1); the response's image URL is only logged.
                if (i == 0) {
                    mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_ad1);
                } else if (i == 1) {
                    mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_ad2);
                } else if (i == 2) {
                    mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_ad3);
                } else {
                    mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_ad1);
                }

                map.put("appicon", mBitmap);
                map.put("appname", response.getTitle());

                list.add(map);
            }
            Log.e("size is", "  " + list.size());
            // The two key and view-id arrays are matched by index, so "appicon" binds to
            // R.id.appicon and "appname" to R.id.appname.
            final SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.chulei_gridview_item_layout,
                    new String[]{"appicon", "appname"}, new int[]{R.id.appicon, R.id.appname});

            // SimpleAdapter cannot bind a Bitmap to an ImageView by default, so this binder
            // handles that; returning false leaves the title text to the default binding.
            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data,
                                            String textRepresentation) {
                    if ((view instanceof ImageView) && (data instanceof Bitmap)) {
                        ImageView iv = (ImageView) view;
                        iv.setImageBitmap((Bitmap) data);
                        return true;
                    }
                    return false;
                }
            });

            chuileiGridview.setAdapter(adapter);


            for(int i=0;i<nativeResponses.size();i++){

                BaiduChuileiResponse response = nativeResponses.get(i);

                // An impression is recorded for every response once the adapter is set, with the
                // grid as the view.
                response.recordImpression(chuileiGridview);
            }

            chuileiGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The grid position indexes chuileiResponses directly, since the grid items
                    // were built in the same order.
                    chuileiResponses.get(position).handleClick(view);
                }
            });
        }
        else{
            mChuileiHandler.sendEmptyMessage(2);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(dynamicReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {
        if(pKeyCode == KeyEvent.KEYCODE_BACK) {
            // Two presses within 2000 ms exit. For example, a press at 10000 shows the toast and
            // stores 10000, and a press at 11500 gives 1500, which exits; a press at 12500 instead
            // gives 2500, so the toast is shown again and the time is reset.
            if(System.currentTimeMillis() - mkeyTime > 2000) {
                mkeyTime = System.currentTimeMillis();
                Toast.makeText(this, "再按一次退出游戏", Toast.LENGTH_LONG).show();
            }else {
                finish();
                // finish alone would leave the process running; exit ends it right away.
                System.exit(0);
            }
            // Returning false here keeps the back key from reaching the default handling.
            return false;
        }
        return super.onKeyDown(pKeyCode, pKeyEvent);
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
