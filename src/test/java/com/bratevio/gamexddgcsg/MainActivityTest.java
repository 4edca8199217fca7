/*
 * Robolectric tests that start MainActivity against a local HTTP server, which serves a temporary
 * copy of stubs/cdn. They check the splash screen, the version checks, the update and no-network
 * dialogs, the WebView lifecycle, the resource cache and the saved login. setUp points
 * Global.resourceIP at the server and resets the static state that tests share. The server records
 * every request path, so tests can count downloads.
 */
package com.bratevio.gamexddgcsg;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.bratevio.gamexddgcsg.managers.VersionManager;
import com.bratevio.gamexddgcsg.managers.ViewManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

// Starts MainActivity against a copy of stubs/cdn served on 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File cdn;
    private HttpServer server;
    /**
     * Synchronized because the server thread adds paths while the test thread counts them.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws IOException {
        // Files are copied so tests can rewrite them without changing stubs/cdn.
        cdn = tmp.newFolder("cdn");
        for (File file : new File("stubs/cdn").listFiles()) {
            Files.copy(file.toPath(), new File(cdn, file.getName()).toPath());
        }
        // Port 0 lets the system pick a free port; the port it picks is then written into
        // Global.resourceIP.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // Request paths map directly onto cdn. A missing file gets a 404 with no body, which
            // is what a length of -1 means.
            File file = new File(cdn, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        Global.resourceIP = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Static fields survive from test to test in one JVM, so they are cleared before each
        // test.
        VersionManager.versionMap = null;
        Global.autoLogin = false;
        Global.useName = "";
        Global.passWord = "";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void write(String name, String text) throws IOException {
        Files.write(new File(cdn, name).toPath(), text.getBytes("UTF-8"));
    }

    // Runs the main looper until done holds, for up to 5 s.
    private boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms give the 5 s limit. Idling the main looper each round lets callbacks
        // posted by MassLoader run.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    private boolean logged(String message) {
        // Matches the exact log message under MainActivity.TAG.
        return ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(log -> log.msg.equals(message));
    }

    private MainActivity start() {
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView webView(MainActivity activity) {
        return (WebView) activity.findViewById(R.id.webView);
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    private boolean pageLoaded(MainActivity activity) throws InterruptedException {
        return waitFor(() -> (Global.resourceIP + "index.html").equals(web(activity).getLastLoadedUrl()));
    }

    private void unlock(MainActivity activity) {
        // The unlock broadcast is the one that ScreenListener reports as onUserPresent.
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
    }

    // Calls the WebView's client as the WebView does for a request of the page.
    private static String intercept(MainActivity activity, String path) {
        Uri url = Uri.parse(Global.resourceIP + path);
        // A minimal GET request, because ResManager only reads the URL.
        WebResourceResponse response = web(activity).getWebViewClient().shouldInterceptRequest(webView(activity), new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        // The \A delimiter reads the whole stream as one token; the result is null when ResManager
        // declines the request.
        return response == null ? null : new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void startIsFullScreenLandscapeWithSplashForTwoSeconds() {
        MainActivity activity = start();
        // The window must be full screen and landscape, with the splash image present at start and
        // gone after 2 s of looper time.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertNotNull(activity.findViewById(R.id.image));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(activity.findViewById(R.id.image));
    }

    @Test
    public void newVersionLoadsMapSavesVersionAndLoadsPage() throws Exception {
        MainActivity activity = start();
        assertTrue(pageLoaded(activity));
        // The stub versionMap.txt lists game.js at version 1.
        assertEquals("1", VersionManager.versionMap.get("game.js"));
        // Clears nowVersion so the second start has to restore the saved version.
        Global.nowVersion = null;
        start();
        assertEquals("1", Global.nowVersion);
    }

    @Test
    public void unreachableServerIsLoggedAndLoadsNothing() throws Exception {
        // With the server stopped, every load fails. The test expects a logged failure, no page
        // load, and no cached answer.
        server.stop(0);
        MainActivity activity = start();
        assertTrue(waitFor(() -> logged(Global.resourceIP + "nowVersionS.txt 加载失败")));
        assertNull(web(activity).getLastLoadedUrl());
        assertNull(intercept(activity, "game.js"));
    }

    @Test
    public void noNetworkShowsDialogThatOpensWirelessSettings() throws Exception {
        // Removing the active network makes hasNetwork false.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity activity = start();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(web(activity).getLastLoadedUrl());
    }

    @Test
    public void higherApkVersionOffersUpdateThatOpensItsAddress() throws Exception {
        // The file holds the version on its first line and the address on its second, separated by
        // CRLF; 2 must be higher than the app's own version.
        write("apkVersion.txt", "2\r\nhttps://download.game.example/new.apk\r\n");
        MainActivity activity = start();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The update button is the dialog's negative button.
        android.widget.Button update = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("现在更新", update.getText().toString());
        update.performClick();
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://download.game.example/new.apk", intent.getDataString());
    }

    @Test
    public void apkVersionNotAboveOrWithoutAddressShowsNoDialog() throws Exception {
        start();
        // The first start is a baseline. Logs are cleared so the second wait sees only the second
        // run's message.
        assertTrue(waitFor(() -> logged("loadApkVersion onLoaded")));
        ShadowLog.clear();
        // A version line with no address line must not show a dialog.
        write("apkVersion.txt", "2");
        start();
        assertTrue(waitFor(() -> logged("loadApkVersion onLoaded")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unlockChecksVersionAgainAndReloadsPage() throws Exception {
        MainActivity activity = start();
        assertTrue(pageLoaded(activity));
        // A blank page means pageLoaded can pass only if the unlock reloads index.html.
        webView(activity).loadUrl("about:blank");
        unlock(activity);
        assertTrue(pageLoaded(activity));
        // The version file is fetched on both checks, but the map is fetched only once because the
        // version did not change.
        assertEquals(2, Collections.frequency(requests, "/nowVersionS.txt"));
        assertEquals(1, Collections.frequency(requests, "/versionMap.txt"));
    }

    @Test
    public void backIsIgnoredDuringSplashThenEndsGame() {
        MainActivity activity = start();
        activity.onBackPressed();
        // Back is ignored while the splash is showing and finishes the activity after it.
        assertFalse(activity.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopTellsPageAndPauseResumeReachWebView() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(web(activity).wasOnResumeCalled());
        assertTrue(pageLoaded(activity));
        controller.pause().stop();
        assertTrue(web(activity).wasOnPauseCalled());
        // This exact script string is what the page receives on stop.
        assertEquals("javascript: onStop()", web(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void listedFilesAreCachedUntilTheirVersionChanges() throws Exception {
        MainActivity activity = start();
        assertTrue(pageLoaded(activity));
        String game = intercept(activity, "game.js");
        String style = intercept(activity, "style.css");
        assertEquals(new String(Files.readAllBytes(new File(cdn, "game.js").toPath()), "UTF-8"), game);
        write("game.js", "changed();");
        write("style.css", "changed {}");
        // The second read comes from the cache even though the server file changed, so game.js is
        // requested only once.
        assertEquals(game, intercept(activity, "game.js"));
        assertEquals(1, Collections.frequency(requests, "/game.js"));

        write("nowVersionS.txt", "2");
        // Raises the version to 2, moves game.js to version 2, keeps style.css at 1, and lists
        // gone.js, which the server does not have.
        write("versionMap.txt", "index.html,1\ngame.js,2\nstyle.css,1\ngone.js,1\n");
        unlock(activity);
        assertTrue(waitFor(() -> "2".equals(Global.nowVersion)));
        // The new version of game.js misses the cache, so the changed text is downloaded.
        assertEquals("changed();", intercept(activity, "game.js"));
        // style.css keeps version 1, so the old cached text is still served.
        assertEquals(style, intercept(activity, "style.css"));
        // gone.js is listed but the server returns 404, and unlisted.js is not in the table, so
        // both give null.
        assertNull(intercept(activity, "gone.js"));
        assertNull(intercept(activity, "unlisted.js"));
    }

    @Test
    public void pageGetsSavedLoginBackAndAutoLoginAfterUnlock() throws Exception {
        MainActivity activity = start();
        ((ViewManager.JsInterface) web(activity).getJavascriptInterface("AndroidApp")).saveUseInfo("player", "secret");
        // The login was saved through the page interface; the Global fields are cleared so the
        // next start must read the login back from storage.
        Global.useName = "";
        Global.passWord = "";
        activity = start();
        ViewManager.JsInterface page = (ViewManager.JsInterface) web(activity).getJavascriptInterface("AndroidApp");
        JSONObject info = new JSONObject(page.getUseInfo());
        assertEquals("player", info.getString("useName"));
        assertEquals("secret", info.getString("passWord"));
        // A plain start leaves autoLogin false.
        assertFalse(info.getBoolean("autoLogin"));
        unlock(activity);
        // The unlock is expected to set autoLogin, which the page then sees through getUseInfo.
        assertTrue(waitFor(() -> Global.autoLogin));
        assertTrue(new JSONObject(page.getUseInfo()).getBoolean("autoLogin"));
    }
}
