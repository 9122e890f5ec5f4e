/*
 * WebViewClient for reader pages: every link load is intercepted, and non-file URLs go to an
 * external ACTION_VIEW intent. Each finished load reports the body width through the HTMLOUT
 * JavaScript interface and notifies the activity. A URL containing .dontloadthisfile# is handled
 * as a footnote link and shown in a popup.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.epub.EpubReaderWebView;

public final class PageWebViewClient extends WebViewClient {
	private EpubReaderWebView webView;
	public PageWebViewClient(EpubReaderWebView webView) {
		this.webView = webView;
	}

	public final void onPageFinished(WebView view, String url) {
		String logMessage = "\t\t\tonPageFinished url " + url;
		GlobalVariables.logInfo();

		// The text after the marker is the footnote id; the page is reset to previousPage when it
		// differs from currentPage.
		if (url.contains(".dontloadthisfile#")) {
			String tmpFileWithAnchorName = url.substring(url.indexOf(".dontloadthisfile#") + ".dontloadthisfile#".length());
			if (!tmpFileWithAnchorName.equals("")) {
				webView.showPopup(EpubReaderWebView.getResourceInfo(webView).findFootnote(tmpFileWithAnchorName));
				if (webView.currentPage != webView.previousPage) {
					GlobalVariables.logDebug();
					webView.setCurrentPage(webView.previousPage);
					EpubReaderWebView.getActivity(webView).setPageNumber(webView.previousPage);
				}
			}
		}
		
		// report the body scroll width to the JavaScript interface
		webView.loadUrl("javascript:window.HTMLOUT.getContentWidth(document.getElementsByTagName('body')[0].scrollWidth,document.getElementsByTagName('body')[0].style.width);");
		
		EpubReaderWebView.getActivity(webView).onPageLoaded();

		super.onPageFinished(view, url);
	}

	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		String logMessage = "\t\t\tonPageStarted url " + url;
		GlobalVariables.logInfo();
		super.onPageStarted(view, url, favicon);
	}

	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		String logMessage = "\t\t\tshouldOverrideUrlLoading url " + url;
		GlobalVariables.logInfo();

		// open external URL in a browser outside the application
		if (!url.startsWith("file"))
			EpubReaderWebView.getActivity(webView).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

		// Returning true for every URL means the WebView never navigates by itself; file URLs are
		// simply dropped.
		return true;
	}
}
