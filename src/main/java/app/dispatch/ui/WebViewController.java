package app.dispatch.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyridor.driver.app.DriverApp;

import app.jobs.SessionManager;
import model.ChatSettings;

/**
 * Shows a page of the dispatch server (the driver's web pages, e.g. the dashboard) in a WebView,
 * signed in with the session's cookie, and tells the screen when it loaded or failed. Leaving the
 * server's site (a link elsewhere) counts as CANCEL.
 */
public class WebViewController {
    public enum State {
        LOADING,
        PAGE_LOADED,
        ERROR,
        CANCEL
    }

    public interface Callback {
        void onStateChanged(State state);
    }

    private final Activity activity;
    private final WebView webView;
    private final Callback callback;

    public WebViewController(Activity activity, WebView webView, Callback callback) {
        this.activity = activity;
        this.webView = webView;
        this.callback = callback;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                WebViewController.this.callback.onStateChanged(State.LOADING);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                WebViewController.this.callback.onStateChanged(State.PAGE_LOADED);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    WebViewController.this.callback.onStateChanged(State.ERROR);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!request.getUrl().toString().startsWith(serverUrl())) {
                    WebViewController.this.callback.onStateChanged(State.CANCEL);
                    return true;
                }
                return false;
            }
        });
    }

    private String serverUrl() {
        return DriverApp.getInstance().getSessionManager().getSessionState().driverWebOrigin;
    }

    /** Loads path (e.g. "/dashboard/overview") from the dispatch server. */
    public void loadPage(String path) {
        SessionManager session = DriverApp.getInstance().getSessionManager();
        String url = serverUrl() + path;
        ChatSettings current = session.getSession();
        if (current != null && current.sid != null) {
            CookieManager.getInstance().setCookie(url, "sid=" + current.sid);
        }
        webView.loadUrl(url);
    }
}
