/*
 * Shows page-load progress on the tab activity that hosts this activity, not on the activity
 * itself. Each update resets that activity's title to a loading text, and a fixed title replaces
 * it at 100.
 */
package unnamed;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.belroto.meb.WebViewClientActivity;

/**
 * แสดง % การ Load
 */
public final class LoadingChromeClient
extends WebChromeClient {
    private WebViewClientActivity activity;

    public LoadingChromeClient(WebViewClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(WebView webView, int n) {
        WebViewClientActivity.getTabActivity(this.activity).setTitle("Loading...");
        // The scaling by 100 maps WebView progress (0 to 100) onto the window progress range of 0
        // to 10000.
        WebViewClientActivity.getTabActivity(this.activity).setProgress(n * 100);
        if (n == 100) {
            WebViewClientActivity.getTabActivity(this.activity).setTitle("Men's Health");
        }
        WebViewClientActivity.getTabActivity(this.activity).getTabHost().getCurrentTabTag();
    }
}
