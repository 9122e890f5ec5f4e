/*
 * Lays out one book chapter as horizontal pages inside a WebView and keeps the scroll position on
 * whole page offsets. loadBook parses the content with FootnoteParser and HtmlPageFormatter, adds
 * a head style and a lastColumn marker, then loads the page with a JavaScript bridge registered as
 * HTMLOUT. The page count arrives later through JavaScriptInterface.getContentWidth, which splits
 * the body scroll width into pages, chooses the current page, clears pendingPageCount and posts
 * pageChecker. onTouchEvent turns drags and edge taps into activity.turnPage calls, and scrollTo
 * clamps scrolls to currentPage times webViewWidth. Column and font-style changes save the page
 * and reload, so the next count can map the old position onto the new layout.
 */
package com.belroto.meb.epub;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import unnamed.FootnoteParser;
import unnamed.HtmlPageFormatter;
import unnamed.LinkLongClickListener;
import unnamed.PageChromeClient;
import unnamed.PageGestureListener;
import unnamed.PageScroller;
import unnamed.PageWebViewClient;
import unnamed.PopupDismissListener;
import unnamed.StoragePaths;
import unnamed.TouchDismissListener;

public class EpubReaderWebView extends WebView
{

	/**
	 * Size step starting at 1 and mapped to a CSS size: on phones 1.2 + (fontSize - 1) * 0.2, so
	 * the default 2 gives 1.4; on tablets 1.7 + 0.35 gives 2.05.
	 */
	public int fontSize = 2;
	public int fontStyle = 0;
	/**
	 * Passed to buildHeadStyle; setColumnCount reloads the chapter when it changes.
	 */
	public int columnCount = 2;
	public ProgressBar loadingBar = null;

	/**
	 * Stays true from loadBook until getContentWidth has handled two width reports with a resize
	 * between them; onTouchEvent ignores touches while it is set.
	 */
	public boolean isLoading = false;
	/**
	 * Set by a small drag below the page-turn distance; on ACTION_UP it makes the view snap back
	 * to currentPage.
	 */
	private boolean isMoved = false;

	public PopupWindow popupWindow;
	/**
	 * True until getContentWidth computes a nonzero page count; touches are not handled while it
	 * is set.
	 */
	public boolean pendingPageCount = true;
	public boolean isPageSwiped = false;
	/**
	 * Cleared by setFontSize and restored by the proportional remap in getContentWidth; while
	 * false, scrollTo drops scrolls that run against moveDirection.
	 */
	private boolean canScroll = true;

	/**
	 * True only while getContentWidth remaps currentPage onto a changed page count.
	 */
	boolean isPaging = false;
	private boolean isScrollLocked = false;
	/**
	 * Set by jumpToAnchor("lastColumn"); when loading finishes, getContentWidth moves currentPage
	 * to the last page and clears it.
	 */
	boolean isJumpingToLast = false;

	/**
	 * while set, scrollTo checks the scroll against the move direction.
	 */
	private boolean isScrollEnabled = true;

	/**
	 * this value is set if user ever dragging while touching.
	 */
	private boolean isDragging = false;

	/**
	 * this value is set to true during touching
	 */
	private boolean isTouching = false;

	/**
	 * this value is set when going back to the first page, so scrollTo lets the view scroll back to 0.
	 */
	private boolean isGoingToFirstPage = false;



	private boolean isPageChanging = false;


	/**
	 * Fraction of webViewWidth a drag must cover to count; in landscape loadBook divides it by the
	 * width/height ratio, so 1920x1080 gives 0.05 / 1.78 ≈ 0.028.
	 */
	private double actionMoveThreshold = 0.05;
	private double actionMoveThresholdSmall = 0.05;

	/**
	 * Display width divided by display height, computed in loadBook.
	 */
	private double resolutionScale;

	/**
	 * 2.5% of the display width passed through pxToDp; loadBook uses it for the page size and the
	 * head style.
	 */
	private int margin;
	/**
	 * Body scroll width reported by the page script, or -1 until the first report after a load.
	 */
	int scrollWidth = -1;
	/**
	 * X of the last ACTION_DOWN, the origin for drag distances.
	 */
	private float touchDownX = 0;
	private LayoutInflater layoutInflater;
	private RelativeLayout popupLayout;

	private TextView popupText;

	/**
	 * Width of one page in scroll units; every page offset is currentPage * webViewWidth. It
	 * starts at 1.0 and is set in loadBook from the display width.
	 */
	public double webViewWidth = 1.0;

	/**
	 * Display height, later replaced in loadBook by its dpToPx value.
	 */
	private int displayHeight = 1;

	/**
	 * Zero-based page index; onTouchEvent, scrollTo, goToPage and getContentWidth all read and
	 * write it.
	 */
	public int currentPage = 0;
	public int previousPage = 0;
	/**
	 * Number of pages, -1 until getContentWidth computes it.
	 */
	public int totalPages = -1;
	/**
	 * Last requested scroll x, compared with the next request to tell which way a scroll runs.
	 */
	private int lastScrollX = 0;
	/**
	 * 1 after a leftward drag, -1 after a rightward one, readingDirection-based after edge taps,
	 * and 0 again on ACTION_DOWN; scrollTo uses it to reject or clamp scrolls.
	 */
	public int moveDirection = 0;
	/**
	 * Set with savedTotalPages and savedPage before a reload, so the next page count maps the old
	 * page proportionally: page 10 of 40 becomes 10 * 20 / 40 = 5 when the new layout has 20
	 * pages.
	 */
	private boolean isRestoringPage = false;
	private int savedTotalPages = -1;
	private int savedPage = -1;
	/**
	 * Page width through pxToDp; goToPage sends pageIndex * scaleDpi to the page script.
	 */
	private double scaleDpi = 0;
	private int jumpPage = 0;

	private GestureDetector gestureDetector;
	/**
	 * Runs pageChecker on the thread that created the view.
	 */
	public Handler handler = new Handler();
	/**
	 * Removed in release, loadBook and goToPage, and posted 200 ms after goToPage and after each
	 * page count.
	 */
	Runnable pageChecker = new PageScroller(this);
	private GestureDetector.SimpleOnGestureListener gestureListener = new PageGestureListener(this);

	/**
	 * Parser used by the last loadBook call that had a non-null htmlLocation.
	 */
	private FootnoteParser resourceInfo;
	private EpubReaderActivity activity;

	private String currentFile;

	public EpubReaderWebView(Context context)
	{
		super(context);
		// The context must be an EpubReaderActivity; any other context makes the cast throw
		// ClassCastException.
		activity = (EpubReaderActivity) context;
	}

	public EpubReaderWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		activity = (EpubReaderActivity) context;
	}

	public EpubReaderWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		activity = (EpubReaderActivity) context;
	}

	/**
	 * Multiplies by 160 and divides by the display's densityDpi in double arithmetic, so 1080 at
	 * 480 dpi gives 360.0.
	 */
	private double pxToDp(double pixel)
	{
		Activity activity = ((Activity) getContext());
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		double dp = (pixel) * 160 / metrics.densityDpi;
		return dp;
	}

	/**
	 * This and the static methods below read or set private state for helper classes that only
	 * hold a reference to the view.
	 */
	public static void setJumpPage(EpubReaderWebView webView, int jumpPage)
	{
		webView.jumpPage = jumpPage;
	}

	public static void setCurrentFile(EpubReaderWebView webView, String currentFile)
	{
		webView.currentFile = currentFile;
	}

	public static void setCanScroll(EpubReaderWebView webView, boolean canScroll)
	{
		webView.canScroll = canScroll;
	}

	public static boolean canScroll(EpubReaderWebView webView)
	{
		return webView.canScroll;
	}

	public static void setScrollLocked(EpubReaderWebView webView, boolean isScrollLocked)
	{
		webView.isScrollLocked = isScrollLocked;
	}

	public static boolean isScrollLocked(EpubReaderWebView webView)
	{
		return webView.isScrollLocked;
	}

	public static void clearRestoringPage(EpubReaderWebView webView, boolean isRestoringPage)
	{
		// The boolean argument is ignored; the flag is always cleared.
		webView.isRestoringPage = false;
	}

	public static boolean isRestoringPage(EpubReaderWebView webView)
	{
		return webView.isRestoringPage;
	}

	public static int getSavedPage(EpubReaderWebView webView)
	{
		return webView.savedPage;
	}

	public static void setScrollEnabled(EpubReaderWebView webView, boolean isScrollEnabled)
	{
		webView.isScrollEnabled = isScrollEnabled;
	}

	public static int getSavedTotalPages(EpubReaderWebView webView)
	{
		return webView.savedTotalPages;
	}

	public static void clearGoingToFirstPage(EpubReaderWebView webView, boolean isGoingToFirstPage)
	{
		// The boolean argument is ignored; the flag is always cleared.
		webView.isGoingToFirstPage = false;
	}

	public static EpubReaderActivity getActivity(EpubReaderWebView webView)
	{
		return webView.activity;
	}

	public static void setPageChanging(EpubReaderWebView webView, boolean isPageChanging)
	{
		webView.isPageChanging = isPageChanging;
	}

	public static boolean isPaging(EpubReaderWebView webView)
	{
		return webView.isPaging;
	}

	public static boolean isScrollEnabled(EpubReaderWebView webView)
	{
		return webView.isScrollEnabled;
	}

	public static boolean isGoingToFirstPage(EpubReaderWebView webView)
	{
		return webView.isGoingToFirstPage;
	}

	public static boolean isTouching(EpubReaderWebView webView)
	{
		return webView.isTouching;
	}

	public static int getJumpPage(EpubReaderWebView webView)
	{
		return webView.jumpPage;
	}

	public static boolean isPageChanging(EpubReaderWebView webView)
	{
		return webView.isPageChanging;
	}

	public static boolean hasMoved(EpubReaderWebView webView)
	{
		return webView.isMoved;
	}

	public static FootnoteParser getResourceInfo(EpubReaderWebView webView)
	{
		return webView.resourceInfo;
	}

	public static String getCurrentFile(EpubReaderWebView webView)
	{
		return webView.currentFile;
	}

	/**
	 * Package-private so JavaScriptInterface can compare it with the location it was created for
	 * and drop reports from a page that has been replaced.
	 */
	String htmlLocation;

	/**
	 * Trimmed copy of the string loadBook got as anchor; setColumnCount and setFontStyle pass it
	 * back so the same content is parsed again.
	 */
	private String anchor;

	/**
	 * Cancels any pending pageChecker run so no page check fires after the chapter is dropped.
	 */
	public final void release()
	{
		htmlLocation = null;
		anchor = null;
		handler.removeCallbacks(pageChecker);
		System.gc();
	}

	/**
	 * Goes through the overridden scrollTo, so the requested offset can still be adjusted there.
	 */
	public final void setCurrentPage(int currentPage)
	{
		this.currentPage = currentPage;
		GlobalVariables.logVerbose();
		scrollTo((int) (this.currentPage * webViewWidth), 0);
	}

	/**
	 * Resets all per-chapter paging state, configures the WebView and the footnote popup, builds
	 * the final HTML and loads it. The page count is not known when this returns; it arrives later
	 * through JavaScriptInterface.getContentWidth.
	 */
	public final void loadBook(Activity activity, String htmlLocation, String anchor, ProgressBar loadingBar)
	{
		isLoading = true;
		isJumpingToLast = false;
		String logString = "changTextSizeAfterLoad: " + this.isLoading;
		GlobalVariables.logWarning();
		logString = "htmlfile location: " + htmlLocation;
		GlobalVariables.logDebug();
		
		if (android.os.Build.VERSION.SDK_INT > 15)
		{
			clearView();
		}
		
		if (android.os.Build.VERSION.SDK_INT > 16) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// Stops a page check scheduled for the previous chapter.
		handler.removeCallbacks(pageChecker);

		this.activity = (EpubReaderActivity) activity;
		gestureDetector = new GestureDetector(this.activity, gestureListener);
		totalPages = -1;
		this.loadingBar = loadingBar;
		isPageSwiped = false;
		isMoved = false;
		scrollWidth = -1;
		pendingPageCount = true;
		this.htmlLocation = htmlLocation;
		// A null anchor throws NullPointerException here, before anything is loaded.
		this.anchor = anchor.trim();
		// A reload from setColumnCount or setFontStyle resumes at the saved page, while a saved
		// position is resolved later in getContentWidth once the page count is known.
		if (isRestoringPage)
		{
			currentPage = savedPage;
			this.activity.updateCurrentPage(currentPage);
		}
		else if (this.activity.getSavedPosition() != -1)
		{
			currentPage = 7;
		}
		else
		{
			currentPage = 0;
		}

		GlobalVariables.isTablet(this.activity);
		actionMoveThreshold = 0.05;
		actionMoveThresholdSmall = 0.05;
		resolutionScale = (double) this.activity.getWindowManager().getDefaultDisplay().getWidth()
				/ this.activity.getWindowManager().getDefaultDisplay().getHeight();
		logString = "resolutionScale: " + this.activity.getWindowManager().getDefaultDisplay().getWidth() + "/"
				+ this.activity.getWindowManager().getDefaultDisplay().getHeight() + "=" + this.resolutionScale;
		GlobalVariables.logWarning();
		// Landscape screens are wider, so the drag distance is scaled down to stay about the same
		// in pixels.
		if (this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			actionMoveThreshold /= resolutionScale;
			actionMoveThresholdSmall /= resolutionScale;
		}

		getSettings().setJavaScriptEnabled(true);
		if (android.os.Build.VERSION.SDK_INT >= 16)
		{
			getSettings().setAllowFileAccessFromFileURLs(false);
			getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Each load registers a new bridge tied to this htmlLocation, so width reports from an
		// older page fail the location check.
		addJavascriptInterface(new JavaScriptInterface(this, htmlLocation), "HTMLOUT");

		layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popupLayout = (RelativeLayout) layoutInflater.inflate(R.layout.popup, null, false);
		popupText = (TextView) popupLayout.findViewById(R.id.text);
		// Fixed 400x300 at creation; showPopup resets width and height before each show.
		popupWindow = new PopupWindow(popupLayout, 400, 300, true);

		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setTouchInterceptor(new TouchDismissListener(this));
		popupWindow.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.popup_bg));

		popupWindow.setOnDismissListener(new PopupDismissListener(this));
		setWebViewClient(new PageWebViewClient(this));
		setWebChromeClient(new PageChromeClient(this));
		setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);

		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		
		// For example, a 1080 px wide display at 480 dpi gives pxToDp(27) = 9.
		margin = (int) pxToDp(activity.getWindowManager().getDefaultDisplay().getWidth() * 0.025);

		// With a null location nothing is loaded; only the long-click listener is set.
		if (htmlLocation != null)
		{
			resourceInfo = new FootnoteParser();
			// The string passed as anchor is what gets parsed as HTML, and the footnote-processed
			// result is the page body.
			resourceInfo.rawHtml = anchor;
			resourceInfo.parseFootnotes();

			String htmlString = resourceInfo.processedHtml;

			int WebViewWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - 5 * margin;

			int headAndBottomMargin = 2 * margin;
			int WebViewHeight = activity.getWindowManager().getDefaultDisplay().getHeight() - headAndBottomMargin;

            Activity context = ((Activity) getContext());
            DisplayMetrics metrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Density relative to 160 dpi, for example 3.0 at 480 dpi.
            double currentScaleDpi = 1.0 * metrics.densityDpi / 160.0;

			htmlString = HtmlPageFormatter.prepareHtml(htmlString, htmlLocation, WebViewWidth, WebViewHeight,
					currentScaleDpi);
			logString = "WWWWWW " + activity.getWindowManager().getDefaultDisplay().getWidth() + "HHHHHH "
					+ activity.getWindowManager().getDefaultDisplay().getHeight();
			GlobalVariables.logInfo();
			
			StringBuilder html = new StringBuilder(htmlString);

			html.toString();
			GlobalVariables.logDebug();
			
			boolean isJellyBeanOrAbove = (android.os.Build.VERSION.SDK_INT >= 15) ? true : false;
			
			// The style, the lastColumn marker and the page-width rounding are applied only when
			// the content has a head close tag; otherwise webViewWidth keeps its previous value.
			if (html.toString().contains("</head>"))
			{
				displayHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
				webViewWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
				float CSSTextSize;
				if (GlobalVariables.isTablet(this.activity.getBaseContext()))
				{
					CSSTextSize = 1.7f + (this.fontSize - 1) * 0.35f;
				}
				else
				{
					CSSTextSize = 1.2f + (this.fontSize - 1) * 0.2f;
				}
				// The style gets the margins, a converted display height, the content width
				// without side margins, a footer size from 9% of 90% of the height, the column
				// count, the API flag, the CSS text size and the font style.
				html.insert(html.indexOf("</head>"), HtmlPageFormatter.buildHeadStyle(margin, dpToPx(displayHeight), margin,
						(int) webViewWidth - 2*margin, (int) pxToDp(displayHeight * 0.9 * 0.09), columnCount, isJellyBeanOrAbove,
						CSSTextSize, this.fontStyle).toString());

                // Writes the full page to meb/log.txt under external storage; an IOException is
                // only printed and loading continues.
                String logFileLoc = StoragePaths.externalStorageDir + "/meb/log.txt";
                String logString1 = "try to write file into " + logFileLoc;
				GlobalVariables.logVerbose();
				BufferedWriter out = null;
				try
				{
					String content = html.toString();
					out = new BufferedWriter(new FileWriter(logFileLoc));
					out.write(content);
					out.flush();
					out.close();
					logString1 = "write file " + logFileLoc + " success.";
					GlobalVariables.logVerbose();
				}
				catch (IOException e)
				{
					logString1 = "Exception ";
					System.out.println(logString1);
					if (out != null)
					{
						try
						{
							out.close();
						}
						catch (IOException closeException)
						{
						}
					}
				}

				// Without a body close tag, indexOf returns -1 and insert throws
				// StringIndexOutOfBoundsException.
				int lastNode = html.indexOf("</body>");
				// Marker that jumpToAnchor targets with "lastColumn".
				html.insert(lastNode, "<p id = \"lastColumn\"></p>");
				logString = "deviceDisplayHeught=" + displayHeight + ", webViewHeight=" + dpToPx(displayHeight)
						+ ", pageHeight="
						+ dpToPx((int) (displayHeight - 10 - (displayHeight) * 0.9 * 0.1));
				
				GlobalVariables.logDebug();

				displayHeight = dpToPx(displayHeight);
				// Rounds the width up to whole pxToDp units and converts back, so a page offset
				// matches the script's page step. At 420 dpi, 1080 gives 411.43, rounded up to
				// 412, then 412 * 100 / 38.095 = 1081.5.
				int tmp = (int) (pxToDp(webViewWidth));
				logString = "1 ---- "
						+ "webViewWidth " + this.webViewWidth
						+ ", tmp " + tmp
						+ ", scaleDpi(webViewWidth) " + pxToDp(webViewWidth);
				GlobalVariables.logVerbose();
				if (tmp < pxToDp(webViewWidth))
				{
					tmp++;
				}
				webViewWidth = (tmp * 100) / pxToDp(100);
				logString = "2 ---- "
						+ "webViewWidth " + this.webViewWidth
						+ ", tmp " + tmp
						+ ", scaleDpi(webViewWidth) " + pxToDp(webViewWidth);
				GlobalVariables.logVerbose();
				int webViewWidthInt = (int) webViewWidth;

				// Covers a result just under the display width: 1079.9999 is truncated to 1079 and
				// raised to 1080.
				if(webViewWidth < activity.getWindowManager().getDefaultDisplay().getWidth())
				{
					this.webViewWidth = (webViewWidthInt + 1);
				}
				scaleDpi = pxToDp(webViewWidth);
				logString = "3 ---- "
						+ "webViewWidth " + this.webViewWidth
						+ ", tmp " + webViewWidthInt
						+ ", scaleDpi(webViewWidth) " + pxToDp(webViewWidth);
				GlobalVariables.logVerbose();
			}
			else
			{
				GlobalVariables.logDebug();
			}
			logString = html.toString().length() + " trim " + html.toString().trim();
			GlobalVariables.logDebug();
			html.toString();
			GlobalVariables.logVerbose();
			// The base URL is built from htmlLocation so relative links and images in the chapter
			// are resolved against it.
			loadDataWithBaseURL("file://" + htmlLocation + ".dontloadthisfile", html.toString(), "text/html", "utf-8",
					null);
		}

		setOnLongClickListener(new LinkLongClickListener(this));
	}

	/**
	 * An empty anchor does nothing and a null one throws NullPointerException. "lastColumn" sends
	 * the page script to the last page; any other id goes to gotoAnchor below API 11 or
	 * gotoAnchorVer3 from API 11, with the page width from pxToDp and dpToPx(10000).
	 */
	public final void jumpToAnchor(String anchor)
	{
		if (!"".equals(anchor))
		{
			String logString = "Jump to " + anchor;
			GlobalVariables.logDebug();

			if (anchor.equals("lastColumn"))
			{
				logString = "Jump to " + anchor;
				GlobalVariables.logWarning();
				isJumpingToLast = true;
				loadUrl("javascript:gotoLastPage(" + pxToDp(webViewWidth) + ");");
			}
			else
			{
				if (android.os.Build.VERSION.SDK_INT < 11)
				{
					loadUrl("javascript:gotoAnchor(" + "\'" + anchor + "\',"
							+ pxToDp(webViewWidth) + "," + dpToPx(10000) + ");");
				}
				else
				{
					loadUrl("javascript:gotoAnchorVer3(" + "\'" + anchor + "\',"
							+ pxToDp(webViewWidth) + "," + dpToPx(10000) + ");");
				}
			}
		}
	}

	/**
	 * Does nothing if the view is already at pageIndex * webViewWidth. Otherwise it asks the page
	 * script to scroll, with the index, the width, pxToDp(100) / 100 and pageIndex * scaleDpi. For
	 * page 3 at 480 dpi and width 1080 those are 0.333 and 1080. It then reports nonzero pages to
	 * the activity and rechecks after 200 ms.
	 */
	public final void goToPage(int pageIndex)
	{
		if (pageIndex * webViewWidth != getScrollX())
		{
			// Cancels an earlier check so only the one posted below runs.
			handler.removeCallbacks(pageChecker);
			currentPage = pageIndex;
			double scaleDpi = this.scaleDpi;
			String logString = "Jump to page " + pageIndex;
			GlobalVariables.logDebug();
			final String str = "javascript:gotoPage(" + pageIndex + "," + webViewWidth + ","
					+ (pxToDp(100) / 100)
					+ "," + pageIndex * scaleDpi + ");";
			logString = "jumpToPage --- " + str + " >> " + (pageIndex * webViewWidth * (pxToDp(100) / 100));
			GlobalVariables.logVerbose();
			loadUrl(str);
			if (pageIndex != 0)
			{
				activity.updateCurrentPage(pageIndex);
			}
			handler.postDelayed(pageChecker, 200L);
		}
		else
		{
			GlobalVariables.logInfo();
		}
	}

	/**
	 * Works only after loadBook has created the popup; before that, nothing is shown. A null
	 * message throws NullPointerException.
	 */
	public final void showPopup(String message)
	{
		if (popupWindow != null && activity != null)
		{
			popupText.setText(message.trim());
			popupText.setDrawingCacheEnabled(true);
			if (GlobalVariables.isTablet(activity.getBaseContext()))
			{
				popupText.setTextSize(30);
				popupText.setPadding(30, 30, 30, 30);
			}

			if (popupWindow.getBackground() == null)
			{
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
			}
			int popUpWindowWidth;
			// The popup is 60% of the display width in landscape and 90% in portrait.
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				popUpWindowWidth = (int) (activity.getWindowManager().getDefaultDisplay().getWidth() * 0.6);
			}
			else
			{
				popUpWindowWidth = (int) (activity.getWindowManager().getDefaultDisplay().getWidth() * 0.9);
			}
			popupWindow.setWidth(popUpWindowWidth);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.showAtLocation(this, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * Resizes text in place and asks the page for its new width; canScroll stays false until
	 * getContentWidth has remapped the current page.
	 */
	public final void setFontSize(int newFontSize)
	{
		fontSize = newFontSize;
		pendingPageCount = true;
		float fontScale;
		if (GlobalVariables.isTablet(activity.getBaseContext()))
		{
			fontScale = 1.7f + (fontSize - 1) * 0.35f;
		}
		else
		{
			fontScale = 1.2f + (fontSize - 1) * 0.2f;
		}
		loadUrl("javascript:setFontSize(" + fontScale + ");");
		canScroll = false;
		loadUrl("javascript:window.HTMLOUT.getContentWidth(document.getElementsByTagName('body')[0].scrollWidth,document.getElementsByTagName('body')[0].style.width);");
	}

	/**
	 * An unchanged count does nothing. Otherwise the page and page count are saved before a full
	 * reload; loadingBar must be non-null, which holds once loadBook has run.
	 */
	public final void setColumnCount(int newColumnCount)
	{
		if (newColumnCount != columnCount)
		{
			columnCount = newColumnCount;
			pendingPageCount = true;
			loadingBar.setVisibility(View.VISIBLE);
			isRestoringPage = true;
			savedTotalPages = totalPages;
			savedPage = currentPage;
			activity.prepareReload();
			loadBook(activity, htmlLocation, anchor, loadingBar);
		}
	}

	/**
	 * Same save-and-reload sequence as setColumnCount, keyed on the font style.
	 */
	public final void setFontStyle(int newFontStyle)
	{
		if (fontStyle != newFontStyle)
		{
			fontStyle = newFontStyle;
			pendingPageCount = true;
			loadingBar.setVisibility(View.VISIBLE);
			isRestoringPage = true;
			savedTotalPages = totalPages;
			savedPage = currentPage;
			activity.prepareReload();
			loadBook(activity, htmlLocation, anchor, loadingBar);
		}
	}

	/**
	 * Integer form of the pxToDp formula, truncating: 1080 at 420 dpi gives 411.
	 */
	public final int dpToPx(int dp)
	{
		int pixel = 0;
		Activity activity = ((Activity) getContext());
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		pixel = (dp * 160) / metrics.densityDpi;
		return pixel;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		String logString = "onScrollChanged " + (l - oldl);
		GlobalVariables.logVerbose();
		super.onScrollChanged(l, t, oldl, oldt);
	}

	/**
	 * super.onTouchEvent runs first on every event, so the WebView keeps its own handling. While
	 * loading or before the first page count, the method returns false. Only the cases that return
	 * true, ACTION_UP after a drag or an edge tap, skip the gesture detector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		previousPage = currentPage;
        boolean consumed = false;
        GlobalVariables.logDebug();

        super.onTouchEvent(event);

        if (!this.pendingPageCount && !isLoading) {
            // If the finger moved
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                String logString = "MotionEvent.ACTION_MOVE on currentPage = " + (currentPage + 1) + "/" + totalPages;
                GlobalVariables.logDebug();
                logString = "actionMoveThreshold: " + actionMoveThreshold;
                GlobalVariables.logWarning();

                // Far enough to move one page
                if (event.getX() > touchDownX + webViewWidth * actionMoveThreshold) {
                    moveDirection = -1;
                    logString = "MotionEvent.ACTION_MOVE DIRECTION_RIGHT on currentPage = " + (currentPage + 1) + "/"
                            + totalPages;
                    GlobalVariables.logDebug();
                    activity.turnPage(1, -1);
                    isPageSwiped = true;
                    isDragging = true;
                } else if (event.getX() < touchDownX - webViewWidth * actionMoveThreshold) {
                    moveDirection = 1;
                    logString = "MotionEvent.ACTION_MOVE DIRECTION_LEFT on currentPage = " + (currentPage + 1) + "/"
                            + totalPages;
                    GlobalVariables.logDebug();
                    activity.turnPage(-1, 1);
                    isPageSwiped = true;
                    isDragging = true;
                }

                // Else small enough not to move a page
                else if (event.getX() > touchDownX + webViewWidth * actionMoveThresholdSmall) {
                    logString = "MotionEvent.ACTION_MOVE DIRECTION_RIGHT on currentPage = " + (currentPage + 1) + "/"
                            + totalPages;
                    GlobalVariables.logDebug();

                    if (currentPage <= 0) {
                        activity.turnPage(1, -1);
                    }
                    if (!isMoved) {
                        isMoved = true;
                    }
                    consumed = true;
                } else if (event.getX() < touchDownX - webViewWidth * actionMoveThresholdSmall) {
                    logString = "MotionEvent.ACTION_MOVE DIRECTION_LEFT on currentPage = " + (currentPage + 1) + "/"
                            + totalPages;
                    GlobalVariables.logDebug();

                    // Only at the last page does a small leftward drag turn the page, matching the
                    // first-page case above.
                    if (currentPage >= totalPages - 1) {
                        activity.turnPage(-1, 1);
                    }
                    if (!isMoved) {
                        isMoved = true;
                    }
                    consumed = true;
                }
            } else {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    moveDirection = 0;
                    touchDownX = event.getX();
                    isPageSwiped = false;
                    isMoved = false;
                    isDragging = false;
                    isTouching = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    isTouching = false;

                    // Any drag ends by snapping to currentPage, which turnPage may have changed
                    // meanwhile.
                    if (isMoved || isPageSwiped) {
                        goToPage(currentPage);
                        return true;
                    } else if (event.getX() > webViewWidth * 0.915) {
                        moveDirection = activity.readingDirection * 1;
                        activity.turnPage(activity.readingDirection * -1,
                                activity.readingDirection * 1);

                        return true;
                    } else if (event.getX() < webViewWidth * 0.085) {
                        // Going from page 1 back to 0 needs a scroll to x = 0, which scrollTo
                        // blocks unless this flag is set.
                        if (currentPage == 1) {
                            isGoingToFirstPage = true;
                        }
                        moveDirection = activity.readingDirection * -1;
                        activity.turnPage(activity.readingDirection * 1,
                                activity.readingDirection * -1);
                        return true;
                    } else {
                        String logString = "x = " + getScrollX() + ", page: " + getScrollX()
                                / webViewWidth;
                        GlobalVariables.logDebug();
                        goToPage(currentPage);
                    }
                }

                // ACTION_MOVE never reaches the detector; ACTION_DOWN and center-tap ACTION_UP do.
                consumed = gestureDetector.onTouchEvent(event);
            }
        }

        return consumed;
    }

	/**
	 * Keeps the view on whole pages. A nonzero x while at page 0 adopts the nearest page: with
	 * width 1080, x = 2000 gives (2000 + 540) / 1080 = 2, scrolled to 2160. A jump to 0 from a
	 * later page is turned back to the current page unless touching or going to the first page.
	 * Other scrolls are checked against moveDirection.
	 */
	@Override
	public void scrollTo(int scrollX, int scrollY)
	{
		String logString = "calling scrollTo x" + scrollX + " y" + scrollY
				+ " x*" + currentPage * webViewWidth;
		GlobalVariables.logDebug();

		if (scrollX != 0 && currentPage == 0 && !isDragging)
		{
			currentPage = (int) ((scrollX + webViewWidth * 0.5) / webViewWidth);
			activity.updateCurrentPage(currentPage);
			super.scrollTo((int) (currentPage * webViewWidth), scrollY);
		}
		else if (scrollX == 0 && currentPage != 0 && !isTouching && !isGoingToFirstPage)
		{
			logString = "dont scroll back to first (isTouching = " + isTouching + ", isGoingToFirstPage = "
					+ isGoingToFirstPage + ")";
			GlobalVariables.logWarning();
			super.scrollTo((int) (currentPage * webViewWidth), scrollY);
		}
		else
		{
			if (isScrollEnabled || isDragging)
			{
				// A scroll opposite to moveDirection, judged against the last requested x, is
				// dropped only when scrolling is unlocked, canScroll is false and y is unchanged;
				// in all other cases it goes through.
				if ((moveDirection == 1 && scrollX < lastScrollX) || (moveDirection == -1 && scrollX > lastScrollX))
				{
					logString = "\t\t\tWrong direction " + moveDirection;
					GlobalVariables.logWarning();
					if (!isScrollLocked && !canScroll && scrollY == getScrollY())
					{
						return;
					}
					GlobalVariables.logWarning();
				}
				else if ((moveDirection == 1 && scrollX > currentPage * webViewWidth)
						|| (moveDirection == -1 && scrollX < currentPage * webViewWidth))
				{
					GlobalVariables.logWarning();
					if (isGoingToFirstPage)
					{
						GlobalVariables.logWarning();
					}
					else
					{
						scrollX = (int) (currentPage * webViewWidth);
					}

				}
			}
			super.scrollTo(scrollX, scrollY);
		}
		// Not reached when a scroll is dropped above, so the next direction check still uses the
		// last applied request.
		lastScrollX = scrollX;
		logString = "\t\t\tcurrentPage: " + currentPage;
		GlobalVariables.logWarning();
	}

	/**
	 * Bridge exposed to page scripts as HTMLOUT. Its methods are called off the UI thread, so
	 * getContentWidth posts its work to the view.
	 */
	static class JavaScriptInterface
	{
		private String expectedLocation;
		private EpubReaderWebView webView;
		/**
		 * Toggled on each width report during a load: the first report clears it and reapplies the
		 * font size, and the second sets it again and ends loading.
		 */
		private boolean isAwaitingResize;

		JavaScriptInterface(EpubReaderWebView webView, String htmlLocation)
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
			webView.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Reports with null values or from a location other than the current one are
					// ignored; a non-integer width throws NumberFormatException.
					if (scrollWidth != null && style != null && expectedLocation.equals(webView.htmlLocation))
					{
						int oldTotalPages = webView.totalPages;
						String logString = "Result from javascript: " + scrollWidth + ", desiredWidth = " + style;
						GlobalVariables.logDebug();
						webView.scrollWidth = Integer.parseInt(scrollWidth);
						// Integer division by the converted display width: 3600 over dpToPx(1080)
						// = 360 at 480 dpi gives 10 pages, and a partial page is dropped.
						webView.totalPages = webView.scrollWidth
								/ webView.dpToPx(EpubReaderWebView.getActivity(webView).getWindowManager().getDefaultDisplay()
										.getWidth());
						// The toggle happens before the zero-page check, so a zero count also
						// flips it.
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
						// No full page yet, so the width is requested again and nothing else
						// changes.
						if (webView.totalPages == 0)
						{
							webView.loadUrl("javascript:window.HTMLOUT.getContentWidth(document.getElementsByTagName('body')[0].scrollWidth,document.getElementsByTagName('body')[0].style.width);");
						}
						else
						{
							if (EpubReaderWebView.isRestoringPage(webView))
							{
								// Integer arithmetic: saved page 10 of 40 with 20 new pages gives
								// 5.
								webView.currentPage = EpubReaderWebView.getSavedPage(webView) * webView.totalPages
										/ EpubReaderWebView.getSavedTotalPages(webView);
								logString = "ChangePage after change font to " + webView.currentPage + " "
										+ (EpubReaderWebView.getSavedPage(webView) * webView.totalPages)
										/ EpubReaderWebView.getSavedTotalPages(webView);
								GlobalVariables.logInfo();
							}
							else if (EpubReaderWebView.getActivity(webView).getSavedPosition() != -1)
							{
								// The saved position is scaled to 0..10000: 5000 with 12 pages
								// gives 6.05, truncated to 6. The position is then cleared and
								// scrolling locked.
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
								// The last page stays the last; other pages keep their fraction,
								// floored with a small epsilon, so page 4 of 10 becomes 6 of 15
								// and page 9 of 10 becomes 14.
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
							// First report of a load reapplies the font size, which triggers a
							// second report; that one ends loading and handles a pending jump to
							// the last page.
							if (webView.isLoading && !isAwaitingResize)
							{
								webView.setFontSize(webView.fontSize);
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
							// Cleared last, after the page is settled, so onTouchEvent starts
							// handling touches only now.
							webView.pendingPageCount = false;
						}
					}
				}
			});
		}
	}
}
