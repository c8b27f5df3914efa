package com.eldevan.marioslug;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the game page in a WebView and hands it one NetBridge under JS_NAME. A new page resets
 * the bridge, and destroying the Activity shuts it down.
 */
public class MainActivity extends Activity {

    static final String JS_NAME = "NetBridge";

    static final String PAGE_URL = "file:///android_asset/index.html";

    private NetBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new NetBridge(this);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(bridge, JS_NAME);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                bridge.resetForNewPage();
            }
        });
        setContentView(web);
        web.loadUrl(PAGE_URL);
    }

    @Override
    protected void onDestroy() {
        bridge.shutdown();
        super.onDestroy();
    }
}
