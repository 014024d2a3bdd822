/*
 * Hosts the institution's site in a WebView inside a pull-to-refresh layout. While the first page
 * loads, an overlay shows ChristmasSplashView behind the crest and texts; after layout the view is
 * told where the crest and the progress slot sit, and the first finished page hides the overlay
 * and stops the animation. A main-frame load error shows the offline screen until Retry. A "url"
 * extra from a notification tap is loaded at start and in onNewIntent. The FCM token is handed to
 * the page on every page load and whenever CjpFirebaseMessagingService broadcasts a new one.
 * Fullscreen video from the page goes into its own container, and Back leaves it first, then walks
 * the WebView history.
 */
package net.evtanor.cjsucre.twa;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Contenedor web del portal con splash navideño y notificaciones.
 */
public class MainActivity extends Activity {

    /**
     * Home page of the site; relative "url" extras such as "/dashboard" resolve against it.
     */
    public static final String BASE_URL = "https://cjsucre.evtanor.net/";

    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private FrameLayout fullscreenContainer;
    private View offlineView;
    private View splashOverlay;
    private ChristmasSplashView splashView;

    /**
     * Set while the page shows a video fullscreen; Back and onHideCustomView hand it back.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private WebChromeClient chromeClient;

    /**
     * Only the first finished page dismisses the splash; later loads leave the overlay alone.
     */
    private boolean splashDismissed = false;

    /**
     * Registered not exported from onCreate to onDestroy, so only this app's broadcast reaches it.
     */
    private final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendTokenToPage(intent.getStringExtra("token"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.web_view);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        fullscreenContainer = findViewById(R.id.fullscreen_container);
        offlineView = findViewById(R.id.offline_view);
        splashOverlay = findViewById(R.id.splash_overlay);
        splashView = findViewById(R.id.christmas_splash_view);

        placeSplashDecor();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                swipeRefresh.setRefreshing(false);
                if (!splashDismissed) {
                    splashDismissed = true;
                    splashOverlay.setVisibility(View.GONE);
                    splashView.stopAnimation();
                }
                sendTokenToPage(CjpFirebaseMessagingService.getSavedToken(MainActivity.this));
            }

            @Override
            public void onReceivedError(
                    WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // A failing image or script inside a page that loaded is not "offline".
                if (request.isForMainFrame()) {
                    offlineView.setVisibility(View.VISIBLE);
                }
            }
        });

        chromeClient = new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second request while one is showing is refused, as the page expects.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                fullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                fullscreenContainer.setVisibility(View.VISIBLE);
                swipeRefresh.setVisibility(View.GONE);
            }

            @Override
            public void onHideCustomView() {
                if (customView == null) return;
                fullscreenContainer.removeView(customView);
                fullscreenContainer.setVisibility(View.GONE);
                swipeRefresh.setVisibility(View.VISIBLE);
                customView = null;
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
        };
        webView.setWebChromeClient(chromeClient);

        swipeRefresh.setOnRefreshListener(webView::reload);

        findViewById(R.id.btn_retry).setOnClickListener(v -> {
            offlineView.setVisibility(View.GONE);
            webView.reload();
        });

        ContextCompat.registerReceiver(
                this,
                tokenReceiver,
                new IntentFilter(CjpFirebaseMessagingService.ACTION_NEW_TOKEN),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // The notification's URL wins over the home page when the app starts from a tap.
        if (!loadUrlFromIntent(getIntent())) {
            webView.loadUrl(BASE_URL);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadUrlFromIntent(intent);
    }

    @Override
    public void onBackPressed() {
        if (customView != null) {
            chromeClient.onHideCustomView();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(tokenReceiver);
        super.onDestroy();
    }

    /**
     * Re-runs on every layout of the splash content, so a rotation moves the crest ornament and
     * the progress track with the views. Positions are taken relative to the splash view.
     */
    private void placeSplashDecor() {
        View content = findViewById(R.id.splash_content);
        View crest = findViewById(R.id.splash_crest_frame);
        View slot = findViewById(R.id.splash_progress_slot);
        content.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            int[] origin = new int[2];
            int[] at = new int[2];
            splashView.getLocationInWindow(origin);
            crest.getLocationInWindow(at);
            splashView.setCrestAnchor(
                    at[0] - origin[0] + crest.getWidth() / 2f,
                    at[1] - origin[1] + crest.getHeight() / 2f,
                    crest.getWidth() / 2f);
            slot.getLocationInWindow(at);
            splashView.setProgressBarCenterY(at[1] - origin[1] + slot.getHeight() / 2f);
        });
    }

    /**
     * Loads a non-empty "url" extra and says whether it did. An absolute URL loads as is, a
     * relative one against BASE_URL, and one that cannot be read opens the home page.
     */
    private boolean loadUrlFromIntent(Intent intent) {
        String url = intent != null ? intent.getStringExtra("url") : null;
        if (url == null || url.isEmpty()) return false;
        try {
            webView.loadUrl(new URL(new URL(BASE_URL), url).toString());
        } catch (MalformedURLException e) {
            webView.loadUrl(BASE_URL);
        }
        return true;
    }

    /**
     * Sets window.cjpFcmToken for scripts that look later and fires a "cjp-fcm-token" event for
     * those already listening. An empty token means none was saved yet, so nothing is sent.
     */
    private void sendTokenToPage(String token) {
        if (token == null || token.isEmpty()) return;
        String quoted = JSONObject.quote(token);
        webView.evaluateJavascript(
                "window.cjpFcmToken=" + quoted
                        + ";window.dispatchEvent(new CustomEvent('cjp-fcm-token',{detail:"
                        + quoted + "}));",
                null);
    }
}
