/*
 * Turns gestures on the reader's web view into page actions: a fling turns one page by its
 * direction, a scroll re-aligns to the current page, and a middle tap calls onCenterTap. Fling and
 * scroll act only while isPageSwiped and hasMoved are both false.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.epub.EpubReaderWebView;

public final class PageGestureListener extends GestureDetector.SimpleOnGestureListener {
	private EpubReaderWebView webView;

	public PageGestureListener(EpubReaderWebView webView) {
		this.webView = webView;
	}

	public final boolean onDown(MotionEvent e) {
		return true;
	}

	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		GlobalVariables.logWarning();
		boolean swipeResult = false;
		if (!webView.isPageSwiped
				&& !EpubReaderWebView.hasMoved(webView))
		{
			swipeResult = true;
			// A right-to-left fling (start x greater than end x) calls onPageSwipe(-1, 1), the
			// other direction onPageSwipe(1, -1).
			if (e1.getRawX() > e2.getRawX()) {
				EpubReaderWebView.getActivity(webView).onPageSwipe(-1, 1);
			} else {
				EpubReaderWebView.getActivity(webView).onPageSwipe(1, -1);
			}
		}
		return swipeResult;
	}

	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		GlobalVariables.logWarning();
		if (!webView.isPageSwiped
				&& !EpubReaderWebView.hasMoved(webView))
		{
			webView.goToPage(webView.currentPage);
			return true;
		} else {
			return false;
		}
	}

    public final boolean onSingleTapUp(MotionEvent e) {
    	// With width 1000, only taps with x strictly between 250 and 750 count; every tap is
    	// consumed.
    	if (!EpubReaderWebView.hasMoved(webView) && e.getX() > (webView.webViewWidth * .25) && e.getX() < (webView.webViewWidth * .75)) {
    		EpubReaderWebView.getActivity(webView).onCenterTap();
			return true;
		}
    	return true;
    }
}
