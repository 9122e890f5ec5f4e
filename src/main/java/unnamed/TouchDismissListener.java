/*
 * Dismisses the web view's popup window and consumes the event when a touch arrives with action
 * code 4; every other event returns false.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.belroto.meb.epub.EpubReaderWebView;

public final class TouchDismissListener implements View.OnTouchListener {
	private EpubReaderWebView webView;

	public TouchDismissListener(EpubReaderWebView webView) {
		this.webView = webView;
	}

	public final boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == 4) {
			webView.popupWindow.dismiss();
			return true;
		}
		return false;
	}
}
