/*
 * Supplies the stock WebViewClient behaviour. The constructor takes an activity but neither stores
 * it nor uses it.
 */
package unnamed;

import android.webkit.WebViewClient;

import com.belroto.meb.WebViewClientActivity;

/**
 * WebViewClient แบบค่าเริ่มต้น
 */
public final class DefaultWebViewClient
extends WebViewClient {
    public DefaultWebViewClient(WebViewClientActivity webViewClientActivity) {
    }
}
