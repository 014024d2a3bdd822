/*
 * Checks MainActivity under Robolectric by launching it through an ActivityController and acting
 * as the WebView host: it calls the WebViewClient's callbacks by hand, feeds errors, touches and
 * new intents, and then reads the results from ShadowWebView and the views. The splash assertions
 * read ChristmasSplashView's private fields by reflection and recompute the expected positions the
 * same way the activity does. finishPage, receiveError and launcherIntent are package-static so
 * that AppStart can replay the same host steps.
 */
package net.evtanor.cjsucre.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private MainActivity launch(Intent intent) {
        // setup() carries the activity through create, start and resume, and it ends up visible,
        // so layout runs and placeSplashDecor's listener fires.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Runs the work posted to the main looper during startup before any assertion reads the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The intent the launcher sends; the start (AppStart) opens the app with it too. */
    static Intent launcherIntent() {
        // The launcher intent comes from the package manager, so it carries no "url" extra and the
        // home page loads.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(pkg);
    }

    private MainActivity launchFromLauncher() {
        return launch(launcherIntent());
    }

    private MainActivity launchWithUrl(String url) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("url", url));
    }

    private WebView webView() {
        return activity.findViewById(R.id.web_view);
    }

    private ShadowWebView web() {
        return shadowOf(webView());
    }

    /** Reads the splash view's private state, which it exposes to nothing but its drawing. */
    private Object splashField(String name) throws Exception {
        return splashField(activity.findViewById(R.id.christmas_splash_view), name);
    }

    private static Object splashField(View view, String name) throws Exception {
        // The lookup is by field name, so renaming a field in ChristmasSplashView breaks these
        // tests at runtime, not at compile time.
        Field field = ChristmasSplashView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }

    /**
     * Calls the page's load callbacks as the WebView would once the last URL has loaded. The
     * start (AppStart) plays the host with this and receiveError too.
     */
    static void finishPage(WebView view) {
        // Replays the load for whatever URL the activity loaded last, calling onPageStarted before
        // onPageFinished as a real WebView does.
        String url = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    static void receiveError(WebView view, boolean mainFrame) {
        // Only isForMainFrame matters to MainActivity's error handler; the other members just
        // satisfy the interface.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(MainActivity.BASE_URL); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        shadowOf(view).getWebViewClient().onReceivedError(view, request, error);
    }

    /**
     * Uses the same window-coordinate subtraction as placeSplashDecor, so a mismatch shows a
     * placement difference rather than a change of coordinate space.
     */
    private float centreInSplashY(View view) {
        int[] origin = new int[2];
        int[] at = new int[2];
        activity.findViewById(R.id.christmas_splash_view).getLocationInWindow(origin);
        view.getLocationInWindow(at);
        return at[1] - origin[1] + view.getHeight() / 2f;
    }

    @Test
    public void launcherOpensHomePageWithJavaScriptAndDomStorage() {
        launchFromLauncher();

        assertEquals(MainActivity.BASE_URL, web().getLastLoadedUrl());
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertTrue(webView().getSettings().getDomStorageEnabled());
        // The WebView must sit directly inside the SwipeRefreshLayout for pull-to-refresh to act
        // on it.
        assertSame(activity.findViewById(R.id.swipe_refresh), webView().getParent());
    }

    @Test
    public void splashIsPlacedOnLayoutAndHiddenWhenFirstPageFinishes() throws Exception {
        launchFromLauncher();
        View crest = activity.findViewById(R.id.splash_crest_frame);
        View overlay = activity.findViewById(R.id.splash_overlay);

        assertTrue(crest.getWidth() > 0);
        // A tolerance of 0.5 px covers float rounding of half-sizes, for example a 75 px tall
        // crest centred at 37.5.
        assertEquals(centreInSplashY(crest), (float) splashField("crestCenterY"), 0.5f);
        assertEquals(crest.getWidth() / 2f, (float) splashField("crestRadiusPx"), 0.5f);
        assertEquals(centreInSplashY(activity.findViewById(R.id.splash_progress_slot)),
                (float) splashField("progressCenterY"), 0.5f);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The animation runs until the first finished page, and this check fixes that state before
        // finishPage.
        assertTrue((boolean) splashField("animating"));

        finishPage(webView());

        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse((boolean) splashField("animating"));
    }

    @Test
    public void unanchoredSplashKeepsItsDefaultsCentredOnEachResize() throws Exception {
        ChristmasSplashView view = new ChristmasSplashView(RuntimeEnvironment.getApplication());
        // Two layouts without anchors: the expected values belong to the final 640 x 360 size, so
        // crestCenterX is 320, half of 640.
        view.layout(0, 0, 360, 640);
        view.layout(0, 0, 640, 360);

        assertEquals(320f, (float) splashField(view, "crestCenterX"), 0.5f);
        assertEquals(144f, (float) splashField(view, "crestCenterY"), 0.5f);
        assertEquals(277.2f, (float) splashField(view, "progressCenterY"), 0.5f);
    }

    @Test
    public void mainFrameErrorShowsOfflineAndRetryReloads() {
        launchFromLauncher();
        View offline = activity.findViewById(R.id.offline_view);

        // A subresource error leaves the offline screen hidden; only the main-frame error shows
        // it.
        receiveError(webView(), false);
        assertEquals(View.GONE, offline.getVisibility());

        receiveError(webView(), true);
        assertEquals(View.VISIBLE, offline.getVisibility());

        activity.findViewById(R.id.btn_retry).performClick();
        assertEquals(View.GONE, offline.getVisibility());
        // Exactly one reload, from Retry; the error callbacks themselves trigger none.
        assertEquals(1, web().getReloadInvocations());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pullToRefreshReloadsAndSpinnerStopsWhenPageFinishes() throws Exception {
        launchFromLauncher();
        // The first finishPage hides the splash overlay, which would otherwise cover the layout
        // that receives the touches.
        finishPage(webView());
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);

        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        // Moves from y=50 down to y=1000 in 100 px steps, a drag long enough to pass the layout's
        // refresh threshold.
        for (int y = 100; y <= 1000; y += 100) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, 1000, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The layout shows the spinner on release, but the reload only happens when the spinner's
        // move animation ends.
        assertTrue(swipe.isRefreshing());

        // Robolectric runs the spinner's move animation without the view's end callback, so it
        // is called as the last drawn frame would call it; that end calls the refresh listener.
        View spinner = swipe.getChildAt(1);
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(spinner);

        // onAnimationEnd invoked the refresh listener, which is webView::reload.
        assertEquals(1, web().getReloadInvocations());

        finishPage(webView());
        // The second finishPage clears the spinner, because onPageFinished calls
        // setRefreshing(false) on every load.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void urlExtraLoadsAtStartAndOnNewIntent() {
        launchWithUrl("/avisos/12");
        // "/avisos/12" resolves against BASE_URL, giving the site's host with the path appended.
        assertEquals("https://cjsucre.evtanor.net/avisos/12", web().getLastLoadedUrl());

        controller.newIntent(new Intent().putExtra("url", "https://example.org/x?y=1"));
        assertEquals("https://example.org/x?y=1", web().getLastLoadedUrl());

        // An intent without "url" leaves the current page alone; onNewIntent does not fall back to
        // the home page as onCreate does.
        controller.newIntent(new Intent());
        assertEquals("https://example.org/x?y=1", web().getLastLoadedUrl());
    }

    @Test
    public void tokenIsHandedToPageOnLoadAndWhenBroadcast() {
        // Saved before launch, so onPageFinished finds the token through getSavedToken.
        CjpFirebaseMessagingService.saveToken(RuntimeEnvironment.getApplication(), "saved-1");
        launchFromLauncher();

        finishPage(webView());
        // JSONObject.quote wraps the token in double quotes, so the script contains "saved-1" as a
        // JavaScript string literal.
        assertTrue(web().getLastEvaluatedJavascript().contains("\"saved-1\""));

        Robolectric.buildService(CjpFirebaseMessagingService.class).create().get()
                .onNewToken("fresh-2");
        // The broadcast reaches the activity's receiver through the main looper, so it has to be
        // idled before the script is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web().getLastEvaluatedJavascript().contains("\"fresh-2\""));

        controller.pause().stop().destroy();
        // No receivers are left after destroy, which shows onDestroy unregistered tokenReceiver.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void fullscreenVideoShowsAndBackOrHideRestoresPage() {
        launchFromLauncher();
        WebChromeClient chrome = web().getWebChromeClient();
        ViewGroup container = activity.findViewById(R.id.fullscreen_container);
        View swipe = activity.findViewById(R.id.swipe_refresh);
        boolean[] hidden = new boolean[1];
        View video = new View(activity);

        // The lambda stands in for CustomViewCallback and records that the page was told the
        // fullscreen view closed.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(video, container.getChildAt(0));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, swipe.getVisibility());

        // Back closes the fullscreen view first, calls the callback and keeps the activity open.
        activity.onBackPressed();
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, swipe.getVisibility());
        assertTrue(hidden[0]);
        assertFalse(activity.isFinishing());

        // A second show is accepted because hiding reset customView to null.
        chrome.onShowCustomView(video, () -> { });
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, swipe.getVisibility());

        // With history available, Back walks back in the WebView instead of finishing the
        // activity.
        web().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }
}
