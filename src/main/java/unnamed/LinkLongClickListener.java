/*
 * Long-press handler for the reader's web view that, on a link, captures the link's URL without
 * navigating and shows the matching footnote as a toast. It installs LinkUrlClient, which stores
 * the URL as the current file and puts PageWebViewClient back. It then simulates a centre key
 * press to click the link.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.epub.EpubReaderWebView;

public final class LinkLongClickListener implements View.OnLongClickListener {
	EpubReaderWebView webView;
	public LinkLongClickListener(EpubReaderWebView webView) {
		this.webView = webView;
	}

	@Override
	public final boolean onLongClick(View v) {
    	GlobalVariables.logInfo();
		boolean isLink = false;
		WebView hitChecker = (WebView) v;
		WebView.HitTestResult result = hitChecker.getHitTestResult();
		if (result.getType() == WebView.HitTestResult.ANCHOR_TYPE ||
				result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ||
				result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE ) {
			isLink = true;
		}
		if (isLink) {
			hitChecker.setWebViewClient(new LinkUrlClient(this));//get href url
			// A down and an up of the centre key click the focused link so its URL reaches
			// LinkUrlClient.
			hitChecker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
			hitChecker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));

			// show the footnote the link points to
			String currentFile = EpubReaderWebView.getCurrentFile(webView);
			if (currentFile!=null && currentFile.contains(".dontloadthisfile#")) {
				String tmpFileWithAnchorName = currentFile.substring(currentFile.indexOf(".dontloadthisfile#") + ".dontloadthisfile#".length());
				if (!tmpFileWithAnchorName.equals("")) {
					Toast.makeText(webView.getContext(), EpubReaderWebView.getResourceInfo(webView).findFootnote(tmpFileWithAnchorName), Toast.LENGTH_SHORT).show();
				}
			}
			// The stored URL is cleared so a later long press cannot reuse it; every long press is
			// consumed, link or not.
			EpubReaderWebView.setCurrentFile(webView, null);
			return true;
		}
		return true;
	}
}
