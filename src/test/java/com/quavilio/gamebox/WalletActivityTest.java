/*
 * Checks that WalletActivity loads its wallet page from the APK's assets through its WebView
 * client, serves nothing for other hosts and closes on the back key. The static helpers find the
 * activity's WebView and read streams, and the other tests reuse them.
 */
package com.quavilio.gamebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WalletActivityTest {
    private static final String PAGE = "https://appassets.androidplatform.net/assets/www/wallet.html";

    private WalletActivity activity;
    private WebView web;

    @Before public void setUp() {
        activity = Robolectric.buildActivity(WalletActivity.class).setup().get();
        web = webView(activity);
    }

    /** WalletActivity 的内容视图就是它的 WebView。 */
    static WebView webView(android.app.Activity activity) {
        // Takes the first child of the content frame, which must be the WebView or the cast fails.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads 4 KB at a time until the end of the stream and then closes the input, so each
        // caller must pass a fresh stream.
        byte[] buf = new byte[4096]; int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /**
     * A request stub that carries only the URL; it reports a main-frame GET with no gesture and no
     * headers.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test public void loadsWalletPageFromAssetsAndBackFinishes() throws Exception {
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The page's path after /assets/ maps to the www folder in assets, and the served bytes
        // must match that file exactly.
        WebResourceResponse page = client.shouldInterceptRequest(web, request(PAGE));
        assertEquals("text/html", page.getMimeType());
        assertArrayEquals(read(activity.getAssets().open("www/wallet.html")), read(page.getData()));
        // The same path on another host gives null, which leaves the request to the WebView's
        // normal loading.
        assertNull(client.shouldInterceptRequest(web, request("https://example.com/assets/www/wallet.html")));

        // The back key on the freshly loaded page finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
