/*
 * Runs as a loop that re-posts itself on the web view's handler every 100 ms and keeps the paged
 * view, its page number and the activity in step. Each tick applies pending one-shot scrolls and
 * then either rescales a saved page or derives the page from the scroll offset. It reports the
 * results to the activity and, while isTouching is false, snaps the view to the page boundary. All
 * coordination goes through flags on EpubReaderWebView.
 */
package unnamed;

import android.view.View;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.epub.EpubReaderWebView;

public final class PageScroller implements Runnable {
	private EpubReaderWebView webView;
	public PageScroller(EpubReaderWebView webView) {
		this.webView = webView;
	}
	public final void run() {
		// Page n starts at x equal to n times webViewWidth; each one-shot flag scrolls there and
		// is cleared so the jump happens once.
		if (EpubReaderWebView.canScroll(webView)) {
			GlobalVariables.logVerbose();
			webView.scrollTo((int)(webView.currentPage * webView.webViewWidth), 0);
			EpubReaderWebView.setCanScroll(webView, false);
		}
		if (EpubReaderWebView.isScrollLocked(webView)) {
			String logMessage = "isFirstTimeAfterJumpToLastPage scrollTo currentPage = " + webView.currentPage;
			GlobalVariables.logVerbose();
			webView.scrollTo((int)(webView.currentPage * webView.webViewWidth), 0);
			EpubReaderWebView.setScrollLocked(webView, false);
		}
		
		// Multiplying before the integer division keeps precision: page 30 of 100 saved, now 120
		// pages, gives 120 * 30 / 100 = 36.
		if (EpubReaderWebView.isRestoringPage(webView)) {
			// rescale the saved page to the current page count
			webView.currentPage = webView.totalPages * EpubReaderWebView.getSavedPage(webView) / EpubReaderWebView.getSavedTotalPages(webView);
			EpubReaderWebView.clearRestoringPage(webView, false);
			EpubReaderWebView.getActivity(webView).onPageRestored();
		} else if (!EpubReaderWebView.isPaging(webView)) {
			// Adding half a page width rounds to the nearest page: width 1000 and scrollX 1600
			// give (1600 + 500) / 1000 = 2.1, so page 2.
			int tmpPage = webView.currentPage;
			// calculate current page from scroll position
			webView.currentPage = (int) (((double)webView.getScrollX() + (0.5 * (double)webView.webViewWidth)) / (double)webView.webViewWidth);
			if (webView.currentPage < 0)
				webView.currentPage = 0;
			// A page change or an offset off the boundary disables scrolling and sets
			// moveDirection, 1 for a higher page or an offset right of the boundary, -1 otherwise.
			if (tmpPage != webView.currentPage) {
				EpubReaderWebView.setScrollEnabled(webView, false);

				if (tmpPage < webView.currentPage) {
					webView.moveDirection = 1;
				} else {
					webView.moveDirection = -1;
				}
				
				String logMessage = "PageChange from " + tmpPage + " to " + webView.currentPage;
				GlobalVariables.logInfo();
			} else {
				if (webView.getScrollX() > (int)(webView.currentPage * webView.webViewWidth)) {
					EpubReaderWebView.setScrollEnabled(webView, false);
					webView.moveDirection = 1;
					String logMessage = "PageChange from " + tmpPage + " to " + webView.currentPage + " DIRECTION_LEFT "+webView.getScrollX()+":"+(int)(webView.currentPage * webView.webViewWidth);
					GlobalVariables.logInfo();
				} else if (webView.getScrollX() < (int)(webView.currentPage * webView.webViewWidth)) {
					EpubReaderWebView.setScrollEnabled(webView, false);
					webView.moveDirection = -1;
					String logMessage = "PageChange from " + tmpPage + " to " + webView.currentPage + " DIRECTION_RIGHT "+webView.getScrollX()+":"+(int)(webView.currentPage * webView.webViewWidth);
					GlobalVariables.logInfo();
				} else {
					// Scrolling is re-enabled only when the view rests exactly on a boundary, and
					// the JavaScript scroll position is requested once on that transition.
					if (!EpubReaderWebView.isScrollEnabled(webView)) {
						webView.loadUrl("javascript:window.HTMLOUT.getScrollXY(getScrollXY()[0],getScrollXY()[1]);");
					}
					EpubReaderWebView.setScrollEnabled(webView, true);
				}
			}
			
			if (webView.currentPage == 0) {
				// now on the first page, clear the isGoingToFirstPage flag
				if (EpubReaderWebView.isGoingToFirstPage(webView)) {
					EpubReaderWebView.clearGoingToFirstPage(webView, false);
					String logMessage = "now on firstpage, set isGoingToFirstPage to " + EpubReaderWebView.isGoingToFirstPage(webView);
					GlobalVariables.logDebug();
				}
			}
		}
		
		// report page count and current page to the activity
		EpubReaderWebView.getActivity(webView).setPageCount(webView.totalPages);
		EpubReaderWebView.getActivity(webView).setPageNumber(webView.currentPage);
		EpubReaderWebView.getActivity(webView).refreshPageInfo();
		
		if (webView.pendingPageCount) {
			webView.loadingBar.setVisibility(View.VISIBLE);
		} else {
			webView.loadingBar.setVisibility(View.INVISIBLE);
		}
		
		// While touching, jumpPage and pageChanging are reset and no snapping happens.
		if (EpubReaderWebView.isTouching(webView)) {
			EpubReaderWebView.setJumpPage(webView, 0);
			EpubReaderWebView.setPageChanging(webView, false);
		} else if (!EpubReaderWebView.isScrollEnabled(webView)) {
			// A negative jumpPage counts up by one per tick and postpones snapping, so -3 waits
			// three ticks, about 300 ms.
			if (EpubReaderWebView.getJumpPage(webView) < 0) {
				EpubReaderWebView.setJumpPage(webView, EpubReaderWebView.getJumpPage(webView)+1);
				EpubReaderWebView.setPageChanging(webView, false);
			} else {
				final int scrollX = (int)(webView.currentPage * webView.webViewWidth);
				int currentScrollXPosition = webView.getScrollX();
				webView.moveDirection = 0;

				// pageChanging makes goToPage run once per snap; it is cleared, with jumpPage,
				// only once the offset equals the page boundary.
				if (!EpubReaderWebView.isPageChanging(webView)) {
					if (scrollX != currentScrollXPosition){
						EpubReaderWebView.setPageChanging(webView, true);
						String logMessage = "auto focusing on page " + webView.currentPage
								+ " scrollTo " + scrollX
								+ " from x: " + currentScrollXPosition;
						GlobalVariables.logVerbose();
						
						webView.goToPage(webView.currentPage);
					}
				} else {
					if (scrollX == currentScrollXPosition) {
						EpubReaderWebView.setPageChanging(webView, false);
						EpubReaderWebView.setJumpPage(webView, 0);
					}
				}
			}	
		}
		// Every path reaches this line, so each run schedules the next one 100 ms later.
		webView.handler.postDelayed(this, 100);
	}
}
