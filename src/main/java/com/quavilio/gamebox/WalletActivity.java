/*
 * Full-screen activity that shows the wallet page in a WebView and exposes a JavaScript bridge
 * named Shell. onCreate reads assets/config.json into configJson, serves assets through
 * WebViewAssetLoader under an https asset origin, registers WalletBridge and loads wallet.html.
 * Bridge methods are called on a WebView background thread, so UI work goes through runOnUiThread.
 * Asynchronous results, namely HTTP responses and the reward-ad refusal, reach the page through
 * callback, which calls window.ShellCB with the id the page supplied. Stored user values are read
 * from the "shell" SharedPreferences file.
 */
package com.quavilio.gamebox;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 钱包层（wallet.html）：页面经 WebViewAssetLoader 从 assets/www/ 加载，桥暴露 window.Shell。
 */
public class WalletActivity extends Activity {

    /**
     * The asset loader's default domain plus the /assets/ prefix. Files under assets/www/ appear
     * below this address.
     */
    private static final String BASE_URL = "https://appassets.androidplatform.net/assets/www/";

    private WebView web;
    /**
     * "{}" is the fallback when config.json is missing or cannot be read, so getConfig never
     * returns null.
     */
    private String configJson = "{}";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // requestWindowFeature has to run before setContentView, so it comes before the WebView
        // setup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Bytes are collected in 4096-byte chunks and decoded as UTF-8 only at the end, so a
        // multi-byte character split across two chunks still decodes correctly.
        try { // 读取 assets/config.json
            InputStream is = getAssets().open("config.json");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            is.close();
            configJson = bo.toString("UTF-8");
        } catch (Exception e) { configJson = "{}"; }

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);

        // Only paths under /assets/ on the loader's domain are served from the APK assets.
        final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        web.setWebViewClient(new WebViewClientCompat() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                // The loader returns null for requests it does not handle, and the WebView then
                // loads those itself.
                return loader.shouldInterceptRequest(req.getUrl());
            }
        });
        web.setWebChromeClient(new WebChromeClient());
        // The bridge is added before loadUrl, so window.Shell already exists when the page's
        // scripts run.
        web.addJavascriptInterface(new WalletBridge(), "Shell");
        setContentView(web);
        web.loadUrl(BASE_URL + "wallet.html");
    }

    @Override
    public boolean onKeyDown(int k, KeyEvent e) {
        // Back closes the activity at once instead of going back through WebView history.
        if (k == KeyEvent.KEYCODE_BACK) { finish(); return true; }
        return super.onKeyDown(k, e);
    }

    /** JS 字符串转义（拼进 JS 单引号字符串时防止破引号/换行）。 */
    private String jsEscape(String s) {
        if (s == null) return "";
        // Backslashes are doubled first, so the backslashes added for quotes and newlines are not
        // doubled again. For example, a'b followed by a newline becomes a\'b\n. Carriage returns
        // are dropped, and null becomes "".
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "");
    }
    /** 回调页面：window.ShellCB(cbId,ok,body)。 */
    private void callback(final String cbId, final boolean ok, final String body) {
        // evaluateJavascript must run on the UI thread, but callback is called from bridge and
        // worker threads.
        runOnUiThread(new Runnable() { public void run() {
            if (WalletActivity.this.web != null) {
                // The && guard means a page without ShellCB ignores the call. The Java boolean is
                // written in as the JS literal true or false.
                WalletActivity.this.web.evaluateJavascript(
                        "window.ShellCB && window.ShellCB('" + jsEscape(cbId) + "'," + ok + ",'" + jsEscape(body) + "')", null);
            }
        }});
    }

    public class WalletBridge {
        @JavascriptInterface public String getConfig() { return configJson; }
        @JavascriptInterface public String getOpenId() {
            // Returns "guest" when no openid is stored.
            return getSharedPreferences("shell", MODE_PRIVATE).getString("openid", "guest");
        }
        /** 本机标识：Android ID。 */
        @JavascriptInterface public String getDeviceId() {
            return android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }
        @JavascriptInterface public void openWallet() { /* 钱包内无操作 */ }
        @JavascriptInterface public void toast(final String msg) {
            runOnUiThread(new Runnable() { public void run() {
                Toast.makeText(WalletActivity.this, msg, Toast.LENGTH_SHORT).show(); } });
        }
        @JavascriptInterface public void showRewardAd(String adKey, String cbId) {
            // Answers the page at once through ShellCB with ok=false and the body
            // {"msg":"wallet"}.
            callback(cbId, false, "{\"msg\":\"wallet\"}"); // 钱包内不展示激励广告
        }
        /** 关闭钱包。 */
        @JavascriptInterface public void closeWallet() {
            runOnUiThread(new Runnable() { public void run() {
                // finish is posted to the UI thread because bridge calls arrive on another thread.
                finish(); } });
        }
        @JavascriptInterface public void retryLogin() { /* 无操作 */ }
        @JavascriptInterface public String getAdStatus() { return "wallet"; }
        /**
         * 保存图片到系统相册（Pictures/我的狗狗），接 base64 dataURL；API29+ 写入相对路径。
         */
        @JavascriptInterface public void saveImage(final String dataUrl) {
            // Decoding, the MediaStore insert and the write all run on a new thread. The outcome
            // is only reported to the user by toast.
            new Thread(new Runnable() { public void run() { try {
                String b64 = dataUrl;
                int i = b64.indexOf(',');
                // Removes a data URL prefix up to the first comma, such as
                // "data:image/png;base64,". With no comma, or a comma at index 0, the whole string
                // is decoded.
                if (i > 0) b64 = b64.substring(i + 1);
                // Invalid base64 throws IllegalArgumentException, which the outer catch turns into
                // a failure toast.
                final byte[] data = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
                final String name = "mydog_" + System.currentTimeMillis() + ".png";
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, name);
                cv.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
                // RELATIVE_PATH exists only from API 29 on. On older versions MediaStore chooses
                // the location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    cv.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures/我的狗狗");
                }
                android.net.Uri uri = getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                // A null Uri is turned into an exception so the outer catch reports the failure.
                if (uri == null) throw new Exception("insert failed");
                // The stream is closed either way, and a failed write removes the empty entry.
                try (java.io.OutputStream os = getContentResolver().openOutputStream(uri)) {
                    os.write(data); os.flush();
                } catch (Throwable e) { getContentResolver().delete(uri, null, null); throw e; }
                // Calls the bridge's own toast, which posts to the UI thread, so it can be called
                // from this worker thread.
                toast("已保存到相册");
            } catch (Throwable e) { toast("保存失败：" + e.getMessage()); } } }).start();
        }
        /** 网络信息：是否走代理 + 连接类型。 */
        @JavascriptInterface public String getNetworkInfo() {
            // These defaults are returned when nothing can be read.
            String type = "unknown"; boolean proxy = false;
            try {
                android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null) {
                    int t = ni.getType();
                    // Wi-Fi maps to "wifi", mobile to "cell", and any other type to "other". With
                    // no active network the type stays "unknown".
                    type = (t == android.net.ConnectivityManager.TYPE_WIFI) ? "wifi"
                         : (t == android.net.ConnectivityManager.TYPE_MOBILE) ? "cell" : "other";
                }
                String h = System.getProperty("http.proxyHost");
                String hs = System.getProperty("https.proxyHost");
                int hp = 0; try { hp = Integer.parseInt(System.getProperty("http.proxyPort", "0")); } catch (Throwable ig) {}
                // A proxy counts as set when either host property is non-empty or the HTTP port
                // parses above 0. A port that cannot be parsed stays 0.
                proxy = (h != null && !h.isEmpty()) || (hs != null && !hs.isEmpty()) || hp > 0;
                // A non-DIRECT first entry from the default ProxySelector also marks a proxy. An
                // exception anywhere keeps whatever values were set before it.
                java.net.Proxy p = java.net.ProxySelector.getDefault()
                        .select(new java.net.URI("http://example.com")).get(0);
                if (p != null && p.type() != java.net.Proxy.Type.DIRECT) proxy = true;
            } catch (Throwable ignore) {}
            // The JSON is built by hand. Both values are fixed tokens, so no escaping is needed,
            // for example {"proxy":false,"type":"wifi"}.
            return "{\"proxy\":" + proxy + ",\"type\":\"" + type + "\"}";
        }
        /** 用户 token（user_token）。 */
        @JavascriptInterface public String getUserToken() {
            // Returns an empty string when no token is stored.
            return getSharedPreferences("shell", MODE_PRIVATE).getString("user_token", "");
        }
        /** 用户编号（guest_no）。 */
        @JavascriptInterface public int getUserNo() {
            // Returns 0 when no number is stored.
            return getSharedPreferences("shell", MODE_PRIVATE).getInt("guest_no", 0);
        }
        /**
         * HTTP 请求，结果经 window.ShellCB 回调页面。
         */
        @JavascriptInterface public void http(String method, String url, String body, String cbId) {
            // Each call creates its own single-thread executor, shut down once the request is
            // queued so that its thread ends after the request.
            java.util.concurrent.ExecutorService ex = java.util.concurrent.Executors.newSingleThreadExecutor();
            ex.execute(new Runnable() { public void run() {
                java.net.HttpURLConnection c = null;
                try {
                    c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                    // A null method falls back to GET.
                    c.setRequestMethod(method != null ? method : "GET");
                    // Timeouts are in milliseconds: 10 s to connect and 15 s to read.
                    c.setConnectTimeout(10000); c.setReadTimeout(15000);
                    // The JSON content type is set on every request, GET included.
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    if (body != null && !body.isEmpty() && !"GET".equalsIgnoreCase(method)) {
                        c.setDoOutput(true);
                        java.io.OutputStream os = c.getOutputStream();
                        os.write(body.getBytes("UTF-8")); os.flush(); os.close();
                    }
                    int code = c.getResponseCode();
                    // For status 400 and above the error stream is read instead. It can be null,
                    // and the body is then empty.
                    java.io.InputStream is = (code >= 400) ? c.getErrorStream() : c.getInputStream();
                    StringBuilder sb = new StringBuilder();
                    if (is != null) {
                        java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(is, "UTF-8"));
                        char[] buf = new char[4096]; int n;
                        while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
                        r.close();
                    }
                    // ok is true only for status 200–299. The raw body is passed whatever the
                    // status, so the page receives error bodies too.
                    callback(cbId, code >= 200 && code < 300, sb.toString());
                } catch (Exception e) {
                    // Only Exception is caught here. The error text is quoted as a JSON string;
                    // callback then escapes the whole body for its single-quoted string.
                    callback(cbId, false, "{\"error\":" + org.json.JSONObject.quote(e.getMessage()) + "}");
                } finally {
                    // disconnect runs after both success and failure.
                    if (c != null) c.disconnect();
                }
            }});
            ex.shutdown();
        }

    }
}
