/*
 * Shows page-load progress in the activity's own title bar. Each progress update resets the title
 * to a loading text, and at 100 it sets a fixed Thai payment-step title.
 */
package unnamed;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.belroto.meb.WebViewClientActivity;

/**
 * Title ของ Web ภาคต่อชำระเงิน
 */
public final class FixedTitleChromeClient
extends WebChromeClient {
    private WebViewClientActivity activity;

    public FixedTitleChromeClient(WebViewClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(WebView webView, int n) {
        this.activity.setTitle("Loading...");
        // WebView reports progress from 0 to 100, while the window progress bar takes 0 to 10000,
        // so 50 becomes 5000.
        this.activity.setProgress(n * 100);
        if (n == 100) {
            this.activity.setTitle("ขั้นตอนชำระเงิน");
        }
    }
}
