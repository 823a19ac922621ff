/*
 * Tests each method of the Shell JavaScript bridge exposed by WalletActivity. It covers config and
 * user fields read from assets, preferences and settings; toasts and closing; the ad refusal
 * inside the wallet; saving a data-URL image to the gallery; network type and proxy detection; and
 * HTTP calls whose results return as a ShellCB script. Background work is awaited by polling with
 * the main looper idled until the expected toast or script appears.
 */
package com.quavilio.gamebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class WalletBridgeTest {
    private WalletActivity activity;
    private WebView web;
    private WalletActivity.WalletBridge shell;

    @Before public void setUp() {
        activity = Robolectric.buildActivity(WalletActivity.class).setup().get();
        web = WalletActivityTest.webView(activity);
        // The bridge is fetched by its registered JavaScript name, Shell, and cast to the concrete
        // class.
        shell = (WalletActivity.WalletBridge) shadowOf(web).getJavascriptInterface("Shell");
    }

    /** 等后台线程把结果投递到主线程。 */
    private void runMainLooperUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls for up to 10 seconds. Each round idles the main looper so that results posted from
        // background threads run, then checks the condition, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private String lastScript() { return shadowOf(web).getLastEvaluatedJavascript(); }

    private String awaitCallback(String method, String url, String body, String cbId) throws Exception {
        // Only a script that differs from the one before the call counts as the reply. Two
        // identical replies in a row would therefore wait until the timeout, so each call here
        // uses its own callback id.
        final String before = lastScript();
        shell.http(method, url, body, cbId);
        runMainLooperUntil(new java.util.concurrent.Callable<Boolean>() { public Boolean call() {
            return lastScript() != null && !lastScript().equals(before); } });
        return lastScript();
    }

    /**
     * Builds the exact reply script, guarded by window.ShellCB, with the id and body single-quoted
     * and ok left as a bare boolean. For example, cb("1", true, "GET:") gives window.ShellCB &&
     * window.ShellCB('1',true,'GET:').
     */
    private static String cb(String cbId, boolean ok, String escapedBody) {
        return "window.ShellCB && window.ShellCB('" + cbId + "'," + ok + ",'" + escapedBody + "')";
    }

    @Test public void getConfigReturnsShippedConfig() throws Exception {
        // getConfig must return config.json from assets unchanged, decoded as UTF-8.
        assertEquals(new String(WalletActivityTest.read(activity.getAssets().open("config.json")), "UTF-8"),
                shell.getConfig());
    }

    @Test public void userComesFromShellPreferences() {
        // With empty preferences, the user reads as guest with an empty token and number 0.
        assertEquals("guest", shell.getOpenId());
        assertEquals("", shell.getUserToken());
        assertEquals(0, shell.getUserNo());
        // The bridge reads the shell preferences file, using the keys openid, user_token and
        // guest_no. commit writes synchronously, so the reads that follow see the new values.
        activity.getSharedPreferences("shell", Context.MODE_PRIVATE).edit()
                .putString("openid", "o1").putString("user_token", "t1").putInt("guest_no", 42).commit();
        assertEquals("o1", shell.getOpenId());
        assertEquals("t1", shell.getUserToken());
        assertEquals(42, shell.getUserNo());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        assertEquals("abc123", shell.getDeviceId());
    }

    @Test public void toastShowsAndCloseWalletFinishes() {
        shell.toast("你好");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        shell.closeWallet();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test public void noRewardAdsInWallet() {
        // The second argument is the callback id. Inside the wallet the ad is refused with ok
        // false and a msg of wallet, and the status reads wallet too.
        shell.showRewardAd("k", "7");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cb("7", false, "{\"msg\":\"wallet\"}"), lastScript());
        assertEquals("wallet", shell.getAdStatus());
    }

    @Test public void saveImageWritesPngToGallery() throws Exception {
        // Eight arbitrary bytes; the test only checks that they reach the gallery stream
        // unchanged.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow resolver gives the first insert id 1 under the images URI, so registering
        // that URI's stream captures what saveImage writes after it inserts the row.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written);

        // Only the part after the base64 comma is decoded, as the byte comparison below shows.
        shell.saveImage("data:image/png;base64," + android.util.Base64.encodeToString(png, android.util.Base64.NO_WRAP));
        runMainLooperUntil(new java.util.concurrent.Callable<Boolean>() { public Boolean call() {
            return ShadowToast.getTextOfLatestToast() != null; } });
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(png, written.toByteArray());
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        ContentValues cv = insert.getContentValues();
        assertTrue(cv.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("mydog_\\d+\\.png"));
        assertEquals("image/png", cv.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/我的狗狗", cv.getAsString(MediaStore.Images.Media.RELATIVE_PATH));

        // Clearing the last toast lets the wait detect the new one. Invalid input is reported
        // through a 保存失败： toast.
        ShadowToast.reset();
        shell.saveImage("not base64!");
        runMainLooperUntil(new java.util.concurrent.Callable<Boolean>() { public Boolean call() {
            return ShadowToast.getTextOfLatestToast() != null; } });
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("保存失败："));
    }

    @Test public void networkInfoNamesTypeAndProxy() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The reply is JSON with proxy before type; Wi-Fi maps to wifi and mobile to cell.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("{\"proxy\":false,\"type\":\"wifi\"}", shell.getNetworkInfo());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The proxy flag follows the http.proxyHost system property here. The old value is
        // restored in finally so that other tests in the same JVM see it unchanged.
        String old = System.getProperty("http.proxyHost");
        System.setProperty("http.proxyHost", "127.0.0.1");
        try {
            assertEquals("{\"proxy\":true,\"type\":\"cell\"}", shell.getNetworkInfo());
        } finally {
            if (old == null) System.clearProperty("http.proxyHost"); else System.setProperty("http.proxyHost", old);
        }
    }

    @Test public void httpAnswersThroughShellCB() throws Exception {
        // Port 0 takes any free port. The server echoes the method and body on /echo, returns text
        // with quotes and a newline on /text, and returns not found elsewhere, with a 404 status
        // only on /missing.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() { public void handle(HttpExchange ex) throws java.io.IOException {
            byte[] got = WalletActivityTest.read(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            String reply = path.equals("/echo") ? ex.getRequestMethod() + ":" + new String(got, "UTF-8")
                    : path.equals("/text") ? "it's \"ok\"\nline2" : "not found";
            byte[] out = reply.getBytes("UTF-8");
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
            OutputStream os = ex.getResponseBody(); os.write(out); os.close();
        }});
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // A null body reaches the server as an empty body.
            assertEquals(cb("1", true, "GET:"), awaitCallback("GET", base + "/echo", null, "1"));
            assertEquals(cb("2", true, "POST:{\"a\":1}"), awaitCallback("POST", base + "/echo", "{\"a\":1}", "2"));
            // A non-2xx status gives ok false but still passes the response body along.
            assertEquals(cb("3", false, "not found"), awaitCallback("GET", base + "/missing", null, "3"));
            // The body is escaped for the single-quoted JS string: the apostrophe gains a
            // backslash and the newline becomes backslash-n, while double quotes are left as they
            // are.
            assertEquals(cb("4", true, "it\\'s \"ok\"\\nline2"), awaitCallback("GET", base + "/text", null, "4"));
        } finally {
            server.stop(0);
        }
        // Binding and then closing a socket yields a port with nothing listening, so the
        // connection fails and the reply carries ok false with a JSON error body.
        ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int closed = s.getLocalPort();
        s.close();
        String script = awaitCallback("GET", "http://127.0.0.1:" + closed + "/", null, "5");
        assertTrue(script, script.startsWith("window.ShellCB && window.ShellCB('5',false,'{\"error\":"));
    }
}
