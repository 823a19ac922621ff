// Stand-in for androidx.webkit's WebViewAssetLoader (no registry here serves androidx.webkit):
// only the members that WalletActivity calls, serving registered path prefixes on the
// appassets.androidplatform.net domain.
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WebViewAssetLoader {

    private static final String DOMAIN = "appassets.androidplatform.net";

    /** 处理某路径前缀下的请求；path 为前缀之后的部分，无此资源时返回 null。 */
    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    /** 从 APK 的 assets 目录读取。 */
    public static final class AssetsPathHandler implements PathHandler {
        private final Context context;

        public AssetsPathHandler(Context context) { this.context = context; }

        @Override public WebResourceResponse handle(String path) {
            try {
                return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), null,
                        context.getAssets().open(path));
            } catch (IOException e) {
                return null;
            }
        }
    }

    public static final class Builder {
        private final Map<String, PathHandler> handlers = new LinkedHashMap<String, PathHandler>();

        public Builder addPathHandler(String path, PathHandler handler) {
            // Any prefix is accepted here, whereas androidx requires it to start and end with a
            // slash.
            handlers.put(path, handler);
            return this;
        }

        public WebViewAssetLoader build() { return new WebViewAssetLoader(handlers); }
    }

    private final Map<String, PathHandler> handlers;

    private WebViewAssetLoader(Map<String, PathHandler> handlers) { this.handlers = handlers; }

    /** 域名与前缀都匹配时交给对应 handler，否则返回 null。 */
    public WebResourceResponse shouldInterceptRequest(Uri url) {
        String path = url.getPath();
        // The scheme is ignored here, whereas androidx serves http only after
        // setHttpAllowed(true).
        if (!DOMAIN.equals(url.getHost()) || path == null) return null;
        for (Map.Entry<String, PathHandler> e : handlers.entrySet()) {
            if (path.startsWith(e.getKey())) {
                return e.getValue().handle(path.substring(e.getKey().length()));
            }
        }
        return null;
    }
}
