/*
 * Drives AppActivity under Robolectric against a local AdSettingServer whose JSON settings file
 * each test rewrites through serve before it launches. launch builds the activity and polls the
 * main looper until the single "open.ad" broadcast arrives. Tests then check the stored
 * preferences, the static ad ids, and the views that the engine-facing static calls add to and
 * remove from the frame layout. The server and its settings file are shared by the whole class,
 * while reset restores the static placeholder count and retry counter before each test.
 */
package com.cymezo.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.baidu.mobad.chuilei.BaiduChuilei;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.cymezo.app.fruit.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.AdSettingServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * Body of one package entry with the four ids, written with the keys the tests later read back
     * from the preferences.
     */
    static final String IDS = "\"appid\": \"app-2\", \"placeid_hengfu\": \"banner-2\", \"placeid_kaipin\": \"splash-2\", \"planceid_chuilei\": \"grid-2\"";

    static File settings;
    static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        settings = File.createTempFile("adsetting", ".json");
        // The server reads the settings file anew on each request, so a serve call before launch
        // is enough to change what the app receives.
        server = AdSettingServer.start(settings);
        // Extra route returning a bundled drawable's bytes, so the getBitmap test has a real PNG
        // to fetch.
        server.createContext("/icon.png", exchange -> {
            byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/default_ad1.png"));
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server at once, freeing its port for the next start.
        server.stop(0);
    }

    @Before
    public void reset() {
        // Both fields are static, so they are set back to four responses and no recorded requests
        // before every test.
        BaiduChuilei.placeholders = 4;
        AppActivity.mChuiLeiReqTimes = 0;
    }

    static void serve(String packageName, String entry) throws Exception {
        // Wraps the entry under the package name; for example serve("a", "\"x\": \"1\"") writes
        // {"a": {"x": "1"}}.
        Files.write(settings.toPath(), ("{\"" + packageName + "\": {" + entry + "}}").getBytes(StandardCharsets.UTF_8));
    }

    static SharedPreferences prefs() {
        // This is the preferences file Cocos2dxHelper writes to, so the values the app stores
        // through the engine's storage can be read here.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
    }

    static int broadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Counts only intents whose action is "open.ad", ignoring any other broadcasts the
            // application sent.
            count += "open.ad".equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    static void idle() {
        // Runs every main-looper task that is due now, such as handler posts from the SDK
        // placeholders.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the game as Android would, and waits for the ad settings' one "open.ad" broadcast. */
    static ActivityController<AppActivity> launch(Intent intent) throws Exception {
        // The count is taken before the launch, because earlier launches in the same test have
        // already added broadcasts.
        int before = broadcasts();
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        // Polls for at most 200 × 50 ms = 10 s; the sleep lets the HTTP reply arrive, and idle
        // runs the callbacks it posts.
        for (int i = 0; i < 200 && broadcasts() == before; i++) {
            Thread.sleep(50);
            idle();
        }
        // Exactly one new broadcast must appear, no more and no fewer.
        assertEquals(before + 1, broadcasts());
        return controller;
    }

    @Test
    public void newerSettingsAreStoredAndBannersFollowEngineCalls() throws Exception {
        // No version is stored yet, so version "2" counts as newer and all four ids are expected
        // to be saved.
        serve("com.cymezo.app.fruit", "\"ad_version\": \"2\", " + IDS);
        FrameLayout frame = launch(null).get().getFrameLayout();
        assertEquals("2", prefs().getString("ad_version", null));
        assertEquals("app-2", prefs().getString("appid", null));
        assertEquals("banner-2", prefs().getString("placeid_hengfu", null));
        assertEquals("splash-2", prefs().getString("placeid_kaipin", null));
        assertEquals("grid-2", prefs().getString("planceid_chuilei", null));
        assertEquals("app-2", AppActivity.mBaiduAppid);
        assertEquals("banner-2", AppActivity.mBannerId);

        // Children already in the frame, the app grid included, so each banner's wrapper is looked
        // up by its offset from this count.
        int grid = frame.getChildCount();
        AppActivity.showBannerAdView();
        idle();
        RelativeLayout menu = (RelativeLayout) frame.getChildAt(grid);
        AdView menuAd = (AdView) menu.getChildAt(0);
        // The menu banner's AdView is expected to be centred horizontally in its RelativeLayout
        // wrapper.
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) menuAd.getLayoutParams()).getRule(RelativeLayout.CENTER_HORIZONTAL));
        AppActivity.showAds();
        idle();
        // The in-game banner goes in a second wrapper after the menu one, expected at content
        // width and pinned to the right edge.
        RelativeLayout.LayoutParams inGame = (RelativeLayout.LayoutParams) ((RelativeLayout) frame.getChildAt(grid + 1)).getChildAt(0).getLayoutParams();
        assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, inGame.width);
        assertEquals(RelativeLayout.TRUE, inGame.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
        AppActivity.removeView();
        idle();
        // removeView takes away only the in-game wrapper, and removeBannerView then the menu one.
        assertEquals(grid + 1, frame.getChildCount());
        AppActivity.removeBannerView();
        idle();
        assertEquals(grid, frame.getChildCount());

        ((AdViewListener) ReflectionHelpers.getField(menuAd, "listener")).onAdClose(null);
        AppActivity.showBannerAdView();
        idle();
        assertNotSame(menu, frame.getChildAt(grid));
    }

    @Test
    public void equalVersionKeepsStoredIds() throws Exception {
        // commit writes synchronously, so the stored version "2" is in place before the app
        // compares it with the served "2".
        prefs().edit().putString("ad_version", "2").putString("appid", "app-1").putString("placeid_hengfu", "banner-1").commit();
        serve("com.cymezo.app.fruit", "\"ad_version\": \"2\", " + IDS);
        launch(null);
        assertEquals("app-1", prefs().getString("appid", null));
        assertEquals("app-1", AppActivity.mBaiduAppid);
        assertEquals("banner-1", AppActivity.mBannerId);
    }

    @Test
    public void missingKeyOrNonNumericVersionStoresNothing() throws Exception {
        // The first entry lacks most id keys and the second has a version that isn't a number;
        // both times nothing is expected in the preferences.
        for (String entry : new String[] {"\"ad_version\": \"3\", \"appid\": \"app-3\"", "\"ad_version\": \"three\", " + IDS}) {
            serve("com.cymezo.app.fruit", entry);
            launch(null);
            assertFalse(prefs().contains("ad_version"));
            assertFalse(prefs().contains("appid"));
        }
    }

    @Test
    public void pageThatIsNotJsonStillBroadcasts() throws Exception {
        // Swaps the settings route for one returning an HTML 503 page; launch still requires the
        // one broadcast.
        server.removeContext("/api/adsetting");
        server.createContext("/api/adsetting", exchange -> {
            byte[] page = "<html><body>Service Unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(503, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        try {
            launch(null);
        } finally {
            // Restarting brings back the normal route with a fresh settings file for the tests
            // that follow.
            stopServer();
            startServer();
        }
    }

    @Test
    public void unknownPackageFallsBackToDefaultsAndGridOnlyLogsFailure() throws Exception {
        // The server answers 404 for this package, so the app keeps its built-in default ids.
        serve("other.app", "\"ad_version\": \"2\", " + IDS);
        FrameLayout frame = launch(null).get().getFrameLayout();
        assertEquals("YOUR_BAIDU_APP_ID", AppActivity.mBaiduAppid);
        assertEquals("YOUR_BANNER_PLACE_ID", AppActivity.mBannerId);
        assertEquals(0, frame.getChildCount());
        // No grid is added, and exactly one log line under this tag is expected.
        assertEquals(1, ShadowLog.getLogsForTag("ChuileiActivity").size());
    }

    @Test
    public void gridShowsOneItemPerResponseAndHandsOnTaps() throws Exception {
        serve("com.cymezo.app.fruit", "\"ad_version\": \"1\", " + IDS);
        AppActivity activity = launch(null).get();
        // The grid is expected as the frame's first child, added before any banner.
        assertSame(AppActivity.chuileiView, activity.getFrameLayout().getChildAt(0));
        GridView grid = AppActivity.chuileiView.findViewById(R.id.chuilei_gridview);
        ListAdapter adapter = grid.getAdapter();
        assertEquals(4, adapter.getCount());
        // The expected icons cycle through the three default drawables, so item four uses
        // default_ad1 again.
        int[] icons = {R.drawable.default_ad1, R.drawable.default_ad2, R.drawable.default_ad3, R.drawable.default_ad1};
        for (int i = 0; i < 4; i++) {
            Map<?, ?> item = (Map<?, ?>) adapter.getItem(i);
            assertEquals("App " + (i + 1), item.get("appname"));
            assertTrue(BitmapFactory.decodeResource(activity.getResources(), icons[i]).sameAs((Bitmap) item.get("appicon")));
        }
        // One impression log for each of the four items shown.
        assertEquals(4, ShadowLog.getLogsForTag("BaiduChuilei").size());

        grid.performItemClick(adapter.getView(2, null, grid), 2, 2);
        // Tapping position 2 is expected to open the third response's landing page, built from
        // place id grid-2 and number 3.
        assertEquals("http://dm.example/app/grid-2/3", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void singleResponseRetriesEvery15sAtMostFourTimes() throws Exception {
        // With one response per request, the app is expected to keep asking instead of showing the
        // grid.
        BaiduChuilei.placeholders = 1;
        serve("com.cymezo.app.fruit", "\"ad_version\": \"1\", " + IDS);
        FrameLayout frame = launch(null).get().getFrameLayout();
        assertEquals(1, ShadowLog.getLogsForTag("new chuilei req").size());
        // At 14 s the retry isn't due yet, so the count is still the first request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(1, ShadowLog.getLogsForTag("new chuilei req").size());
        // Six 15 s steps would allow six retries, but only four more requests are expected (five
        // in all), and the grid is never added.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        }
        assertEquals(5, ShadowLog.getLogsForTag("new chuilei req").size());
        assertEquals(0, frame.getChildCount());
    }

    @Test
    public void getBitmapReadsOverHttpOrGivesNull() {
        // Built without setup, so getBitmap is called with no lifecycle run and no settings
        // request.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).get();
        // A reachable PNG gives a bitmap; a string that isn't a URL and a 404 path both give null.
        assertNotNull(activity.getBitmap("http://dm.example/icon.png"));
        assertNull(activity.getBitmap("not a url"));
        assertNull(activity.getBitmap("http://dm.example/missing.png"));
    }

    @Test
    public void analyticsBackAndDestroy() throws Exception {
        serve("com.cymezo.app.fruit", "\"ad_version\": \"1\", " + IDS);
        ActivityController<AppActivity> controller = launch(null);
        // A pause and resume between launch and the checks exercises the activity's pause and
        // resume handlers.
        AppActivity activity = controller.pause().resume().get();

        // The first back press is expected to be consumed with a toast, without finishing the
        // activity.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // One AdReceiver is registered while the activity lives, and none after destroy.
        assertEquals(1, receivers());
        controller.pause().stop().destroy();
        assertEquals(0, receivers());
    }

    static int receivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Counts only receivers of the app's AdReceiver type, ignoring any others.
            count += wrapper.getBroadcastReceiver() instanceof AppActivity.AdReceiver ? 1 : 0;
        }
        return count;
    }
}
