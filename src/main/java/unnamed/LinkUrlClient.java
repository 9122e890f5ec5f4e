package unnamed;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belroto.meb.epub.EpubReaderWebView;

/*
 * Captures the URL of the link clicked through WebView.dispatchKeyEvent
 * in WebViewClient.shouldOverrideUrlLoading().
 */
final class LinkUrlClient extends WebViewClient {
	private LinkLongClickListener longClickListener;
	LinkUrlClient(LinkLongClickListener longClickListener) {
		this.longClickListener = longClickListener;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The URL is stored and the reader's own client is put back. Returning true cancels
		// navigation, so the link never loads.
		EpubReaderWebView.setCurrentFile(longClickListener.webView, url);
		view.setWebViewClient(new PageWebViewClient(longClickListener.webView));
		return true;
	}
}
