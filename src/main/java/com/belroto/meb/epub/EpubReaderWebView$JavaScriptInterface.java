package com.belroto.meb.epub;

import android.webkit.JavascriptInterface;

import com.belroto.meb.GlobalVariables;

class EpubReaderWebView$JavaScriptInterface
{
	private String expectedLocation;
	private EpubReaderWebView webView;
	private boolean isAwaitingResize;

	EpubReaderWebView$JavaScriptInterface(EpubReaderWebView webView, String htmlLocation)
	{
		this.webView = webView;
		isAwaitingResize = true;
		expectedLocation = htmlLocation;
	}

	/**
	 * PageScroller asks the page for its scroll position once the view has settled on a page
	 * boundary; the answer is only logged.
	 */
	@JavascriptInterface
	public void getScrollXY(String scrollX, String scrollY)
	{
		String logString = "Scroll position from javascript: " + scrollX + ", " + scrollY;
		GlobalVariables.logVerbose();
	}

	@JavascriptInterface
	public void getContentWidth(String scrollWidth, String style)
	{
		if (scrollWidth != null && style != null && expectedLocation.equals(webView.htmlLocation))
		{
			int oldTotalPages = webView.totalPages;
			String logString = "Result from javascript: " + scrollWidth + ", desiredWidth = " + style;
			GlobalVariables.logDebug();
			webView.scrollWidth = Integer.parseInt(scrollWidth);
			webView.totalPages = webView.scrollWidth
					/ webView.dpToPx(EpubReaderWebView.getActivity(webView).getWindowManager().getDefaultDisplay()
							.getWidth());
			if (webView.isLoading && isAwaitingResize)
			{
				isAwaitingResize = false;
				logString = "changeTextSizeAfterLoad_complete: " + isAwaitingResize;
				GlobalVariables.logWarning();
			}
			else if (webView.isLoading && !isAwaitingResize)
			{
				isAwaitingResize = true;
				logString = "changeTextSizeAfterLoad_complete: " + isAwaitingResize;
				GlobalVariables.logWarning();
			}
			if (webView.totalPages == 0)
			{
				webView.loadUrl("javascript:window.HTMLOUT.getContentWidth(document.getElementsByTagName('body')[0].scrollWidth,document.getElementsByTagName('body')[0].style.width);");
			}
			else
			{
				if (EpubReaderWebView.isRestoringPage(webView))
				{
					webView.currentPage = EpubReaderWebView.getSavedPage(webView) * webView.totalPages
							/ EpubReaderWebView.getSavedTotalPages(webView);
					logString = "ChangePage after change font to " + webView.currentPage + " "
							+ (EpubReaderWebView.getSavedPage(webView) * webView.totalPages)
							/ EpubReaderWebView.getSavedTotalPages(webView);
					GlobalVariables.logInfo();
				}
				else if (EpubReaderWebView.getActivity(webView).getSavedPosition() != -1)
				{
					webView.currentPage = (int) (EpubReaderWebView.getActivity(webView).getSavedPosition() * webView.totalPages
							/ 10000.0 + 0.05);
					EpubReaderWebView.getActivity(webView).setSavedPosition(-1);
					EpubReaderWebView.setScrollLocked(webView, true);
					logString = "jump to last page from previous session : page " + webView.currentPage;
					GlobalVariables.logDebug();
				}
				else if (webView.currentPage == 0 && (!webView.isLoading || !isAwaitingResize))
				{
					GlobalVariables.logInfo();
				}
				else
				{
					webView.isPaging = true;
					logString = webView.currentPage + " :: " + oldTotalPages + " > " + webView.totalPages;
					GlobalVariables.logDebug();
					logString = "oldPage: " + webView.currentPage + ", position: " + webView.currentPage
							/ (double) oldTotalPages + ", newPage: " + webView.totalPages
							* (webView.currentPage / (double) oldTotalPages);
					GlobalVariables.logDebug();
					if (webView.currentPage == oldTotalPages - 1 && webView.currentPage != 0)
					{
						webView.currentPage = webView.totalPages - 1;
						logString = "totalPage change set page to lastpage:" + webView.currentPage;
						GlobalVariables.logVerbose();
					}
					else
					{
						webView.currentPage = (int) (webView.totalPages * (webView.currentPage / (double) oldTotalPages) + 0.0001);
						logString = "totalPage change set page to " + webView.currentPage;
						GlobalVariables.logVerbose();
					}
					logString = "currentPage " + webView.currentPage;
					GlobalVariables.logDebug();
					webView.isPaging = false;
					EpubReaderWebView.setCanScroll(webView, true);
				}
				if (webView.isLoading && !isAwaitingResize)
				{
					webView.setFontSize2(webView.fontSize);
				}
				else if (webView.isLoading && isAwaitingResize)
				{
					webView.isLoading = false;
					if (webView.isJumpingToLast)
					{
						webView.currentPage = webView.totalPages - 1;
						logString = "isJumppingToLastPage: " + webView.currentPage;
						GlobalVariables.logWarning();
						webView.isJumpingToLast = false;
					}
					logString = "changTextSizeAfterLoad: " + webView.isLoading;
					GlobalVariables.logWarning();
				}
				webView.handler.post(webView.pageChecker);
				logString = "Totalpage: " + webView.scrollWidth + "/"
						+ webView.dpToPx(EpubReaderWebView.getActivity(webView).getWindowManager().getDefaultDisplay().getWidth())
						+ " = " + webView.totalPages;
				GlobalVariables.logDebug();
				webView.pendingPageCount = false;
			}
		}
	}
}
