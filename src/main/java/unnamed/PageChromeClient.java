/*
 * Chrome client that logs each load-progress update and then defers to the default WebChromeClient
 * handling; its constructor ignores the web view.
 */
package unnamed;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.epub.EpubReaderWebView;

public final class PageChromeClient extends WebChromeClient {
	public PageChromeClient(EpubReaderWebView webView) {}
	public final void onProgressChanged(WebView view, int newProgress) {
		String logMessage = "\t\t\tonProgressChanged newProgress " + newProgress;
		GlobalVariables.logInfo();
		super.onProgressChanged(view, newProgress);
	}
}
