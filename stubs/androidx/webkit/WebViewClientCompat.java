// Stand-in for androidx.webkit's WebViewClientCompat (no registry here serves androidx.webkit):
// a plain WebViewClient that WalletActivity subclasses.
package androidx.webkit;

import android.webkit.WebViewClient;

public class WebViewClientCompat extends WebViewClient {
}
