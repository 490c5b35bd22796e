/*
 * Shows a WebView with JavaScript, zoom and wide viewport enabled and password and form-data
 * saving off, then loads a fixed page once the layout is set. JavaScript alerts are written to the
 * log and confirmed at once instead of being shown as dialogs. An empty object is exposed to page
 * scripts under the name "demo".
 */
package com.cyridor.driver.app.unused.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.context.DriverAppActivity;

public class WebViewBase extends DriverAppActivity {
    private WebView webView;
    private Handler handler = new Handler();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__unused_activity_web_view_base);
        
        this.webView = (WebView)this.findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        
        webView.setWebChromeClient(new AlertChromeClient());
        webView.addJavascriptInterface(new JsBridge(), "demo");
        webView.loadUrl("http://www.google.com");
    }
    
    final class JsBridge {
        
    }

    final class AlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Log.d("WebView", message);
            // Confirming resolves the script's alert call; an alert left neither confirmed nor
            // cancelled keeps the page's script waiting.
            result.confirm();
            return true;
        }
    }
}
