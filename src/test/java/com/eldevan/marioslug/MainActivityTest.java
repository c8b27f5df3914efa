/*
 * Launches the app the way a launcher would, then checks that the WebView has JavaScript enabled,
 * has loaded the page and holds a working bridge. The bridge is driven through hosting, a failed
 * connect, a new page that clears queued events, and Activity destruction, after which hosting is
 * refused.
 */
package com.eldevan.marioslug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** J1: the launcher shows the page in a WebView that holds one working NetBridge. */
    @Test
    public void launcherStartsPageWithBridge() throws Exception {
        // The Activity class is read from the manifest's launch intent, so the test fails if the
        // launcher entry does not start this page.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.eldevan.marioslug");
        Class<? extends Activity> cls =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the create, start and resume steps, so onCreate has already built the
        // WebView and loaded the page.
        ActivityController<? extends Activity> ac = Robolectric.buildActivity(cls, launch).setup();
        ViewGroup content = ac.get().findViewById(android.R.id.content);
        WebView web = (WebView) content.getChildAt(0);
        ShadowWebView sw = Shadows.shadowOf(web);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", sw.getLastLoadedUrl());

        NetBridge bridge = (NetBridge) sw.getJavascriptInterface("NetBridge");
        assertTrue(bridge.host("Ann"));
        // An empty address queues a connect error event, which gives the page reset below
        // something to clear.
        bridge.connect("");
        sw.getWebViewClient().onPageStarted(web, MainActivity.PAGE_URL, null);
        assertEquals("[]", bridge.poll());

        ac.destroy();
        // After destroy the bridge stays shut down, so host returns false even though it succeeded
        // for the same name earlier.
        assertFalse(bridge.host("Ann"));
    }
}
