/*
 * Popup dismiss listener that only logs a debug message; its constructor ignores the web view
 * passed in.
 */
package unnamed;

import android.widget.PopupWindow;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.epub.EpubReaderWebView;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
	public PopupDismissListener(EpubReaderWebView webView) {}

	public final void onDismiss() {
		GlobalVariables.logDebug();
	}
}
