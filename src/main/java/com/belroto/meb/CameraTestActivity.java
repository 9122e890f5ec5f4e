/*
 * Runs a camera screen that scans barcodes and searches a book store by a typed or scanned code,
 * then lists the results and fetches their cover thumbnails. searchByCode sends a 16-character
 * code as a promo-code lookup and any other code to searchBooks as an ISBN search. Both start a
 * background BookDownloadStartTask whose answer returns through onApiResult under a request key
 * that carries the page number. onApiResult fills books, refreshes the list, and either downloads
 * each missing thumbnail directly or queues its book id in bookIdQueue, which loadNextThumbnail
 * drains one request at a time. onPause releases the camera and onResume reopens it, while the
 * loading flag, pageIndex, pageStart and totalCount hold the paging state shared by the search
 * paths and onScroll.
 */
package com.belroto.meb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.ImageScanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AutoFocusRunnable;
import unnamed.BookCellAdapter;
import unnamed.BookDownloadStartTask;
import unnamed.BookItem;
import unnamed.CameraTestItemClickListener;
import unnamed.DownloadTask;
import unnamed.FocusCompleteCallback;
import unnamed.QrPreviewCallback;
import unnamed.ScannerSearchEditorActionListener;
import unnamed.StoragePaths;

/**
 * Listens to the result list's scrolling so that reaching the last row can request the next page
 * of search results.
 */
public class CameraTestActivity extends ASKActivity  implements AbsListView.OnScrollListener {	
	/**
	 * Null when opening failed or after onPause released it; onResume opens a new one only when
	 * this is null.
	 */
	private Camera camera;
	/**
	 * Keeps onScroll from raising the offline alert on every scroll event while there is no
	 * network; it is cleared as soon as the network is back.
	 */
	private boolean offlineAlertShown = false;
	/**
	 * Created on the UI thread in onCreate and again in onResume, and handed to the scanning
	 * helpers through getHandler.
	 */
	private Handler handler;
	private CameraPreview cameraPreview;
	private FrameLayout previewContainer;
	/**
	 * Public so that helper listeners and the static searchByCode can read the typed code and its
	 * window token.
	 */
	public EditText searchEditText;
	/**
	 * Configured in onCreate to scan every third pixel row and column.
	 */
	public ImageScanner scanner;
	private TextView hintText;
	private RelativeLayout overlayLayout;
	private Button resetButton;
	private Button searchButton;
	/**
	 * Holds the BookItem rows shown by the adapter. A new search clears it, and each result page
	 * adds to the end.
	 */
	ArrayList books;
	private BookCellAdapter adapter;

	/**
	 * Set in onPause, so the next resumePreview restarts the camera preview; resumePreview clears
	 * it once it has done so.
	 */
	private boolean previewPending = false;
	/**
	 * True while preview frames are being delivered; onPause sets it false before it stops the
	 * camera.
	 */
	private boolean previewActive = true;
	
	/**
	 * Sent as result_per_page and also used by onScroll to guess whether another page exists: a
	 * list of 40 rows is a multiple of 20 and asks for more, while 37 rows count as the last page.
	 */
	private static int resultsPerPage = 20; // default book number per page
	private ProgressDialog loadingDialog;
	/**
	 * True from the moment a search request is sent until its response has been handled, so that
	 * scrolling does not send a second page request meanwhile.
	 */
	private boolean loading = false;
	/**
	 * Number of the last page received, which is 1-based and read from the request key, or 0
	 * before any result. The next request asks for pageIndex + 1, so after page 1 arrives, a
	 * scroll requests page 2.
	 */
	int pageIndex;
	/**
	 * Page offset that the request being sent is based on; the page number sent is pageStart + 1.
	 */
	private int pageStart;
	/**
	 * Total number of results reported by the server's count field. A value of 0 or less means no
	 * count is known yet, which lets the first request through the paging checks.
	 */
	private int totalCount = 0;
	/**
	 * Text of the last ISBN search; onScroll compares it with the edit box to decide whether to
	 * continue paging or to start over.
	 */
	private String lastQuery = "";
	/**
	 * Lets refreshBookList build the adapter only on its first call and just notify it afterwards.
	 */
	private boolean firstLoad = true;
	
	public ListView bookList;
	
	/**
	 * Grows with every enqueue, so the TreeMap keys keep arrival order and firstKey is always the
	 * oldest waiting book.
	 */
	private int queueCounter = 0;
	/**
	 * Maps an arrival number to a book id whose thumbnail has no direct path and must be fetched
	 * through a getBookThumbnailLink request.
	 */
	private SortedMap bookIdQueue;
	/**
	 * Ensures that only one getBookThumbnailLink request is in flight; it is cleared when that
	 * request's response is handled.
	 */
	private boolean thumbnailBusy = false;
	
	/**
	 * The visible row window from the last onScroll call, used to decide whether a thumbnail that
	 * just finished belongs to a row on screen.
	 */
	private int firstVisibleItem = 0;
	private int visibleItemCount = 0;

	/**
	 * Scans the entries in key order and returns the key of the first entry whose value equals the
	 * given value, or null if there is none. value must not be null because equals is called on
	 * it. With {1→501, 2→502} and value 502, it returns 2.
	 */
	private static Object findKeyByValue(SortedMap map, Object value) {
	    for (Map.Entry pair : (Set<Map.Entry>) map.entrySet()) {
	        if (value.equals(pair.getValue())) {
	            return pair.getKey();
	        }
	    }
	    return null;
	}

	/**
	 * Sets the visibility of the overlay layout and of each of its direct children to the same
	 * value, so that no child stays visible over the result list.
	 */
	private void setOverlayVisibility(final int visbile) {
		overlayLayout.setVisibility(visbile);
		String debugString = "child count "+overlayLayout.getChildCount()+" ::" +previewContainer.getChildCount();
		for(int i=0; i<overlayLayout.getChildCount(); i++) {
			overlayLayout.getChildAt(i).setVisibility(visbile);
			String childString = overlayLayout.getChildAt(i).getClass()+" "+i+" visiblility: "+visbile;
		}
	}
	
	/**
	 * Shared with the autofocus and preview-frame helpers, which reach it through getScanRunnable.
	 */
	private Runnable scanRunnable = new AutoFocusRunnable(this);
	
	/*
	 * Callback listener which is called when the auto-focus is complete.
	 */
	public Camera.AutoFocusCallback autoFocusCallback = new FocusCompleteCallback(this);
		
	/*
	 * Listener which is called whenever a preview frame is available.
	 */
	private Camera.PreviewCallback previewCallback = new QrPreviewCallback(this);

	/**
	 * Common entry point for the search button and the editor action. It resets paging to 0,
	 * empties the list and hides the keyboard before it picks the kind of search. For example, a
	 * 13-digit ISBN goes to searchBooks, while a 16-character code gets a promo-detail request.
	 */
	public static void searchByCode(CameraTestActivity activity, String promoCode) {
		// for all search mechanism
		activity.pageIndex = 0;
		// The list is emptied here and refreshed at once, so results from an earlier search never
		// mix with the new ones.
		activity.books.clear();
		activity.refreshBookList();
		// hide keyboard
		activity.getApplicationContext();
		((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.searchEditText.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
		
		// Only the length decides the branch. Codes shorter than 3 characters are later rejected
		// by searchBooks.
		if (promoCode.length() != 16 /* 16-character codes are promo codes, anything else is searched as ISBN */) {
			String msg = "searching for ISBN:"+promoCode;
			activity.books.clear();
			activity.searchBooks(promoCode, "ISBN", "All", "Date", "Descending");
		} else if (promoCode.length() == 16){
			String msg = "get PromoDetail:"+promoCode;
			activity.books.clear();
			int pageIndex = activity.pageIndex;
			// Because && binds tighter than ||, the request goes ahead when nothing is loading and
			// pageIndex < totalCount, or whenever totalCount is 0 or less. After the reset above,
			// pageIndex is 0, so pageStart becomes 0.
			if (!activity.loading && pageIndex < activity.totalCount || activity.totalCount<=0) {
				activity.pageStart = pageIndex;
			} else {
				return;
			}
			// Server pages are 1-based, so pageStart 0 asks for page 1.
			int setPageNo = (activity.pageStart + 1);
			JSONObject jsonObjSend = new JSONObject();
			try {
				// Uses the current user's token, which onCreate makes sure of by initializing
				// GlobalVariables when no user is set.
				jsonObjSend.put("token", GlobalVariables.currentUser.token);
				jsonObjSend.put("promo_code", promoCode);
				jsonObjSend.put("result_per_page", String.valueOf(CameraTestActivity.resultsPerPage));
				jsonObjSend.put("page_no", String.valueOf(setPageNo));
				jsonObjSend.toString(7);
				GlobalVariables.logDebug();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Set before the blocking progress dialog appears. The getPromoDetail_ branch of
			// onApiResult clears it and dismisses the dialog.
			activity.loading = true;
			activity.loadingDialog = ProgressDialog.show(activity, "Connect to Server", "Loading ... Please wait", true, false);

			// The key has the form "getPromoDetail_/<code>:<page>". onApiResult reads the code
			// from index 16, which is just after the 16-character prefix, up to the first colon,
			// and reads the page number after the colon. Code "ABCD1234EFGH5678" on page 1 gives
			// "getPromoDetail_/ABCD1234EFGH5678:1".
			new BookDownloadStartTask("getPromoDetail_/"+promoCode+":"+setPageNo, "Store", "getPromoDetail", jsonObjSend, activity, false).execute("https://www.bookstore.example/private/api/released/index.php");
		}
		
	}

	/**
	 * Checks the network and the query length, switches the screen to the result list, applies the
	 * paging guard, and then sends a filter and sort request whose response is handled in the
	 * userSearchBooks_ branch of onApiResult.
	 */
	private void searchBooks(String queryText, String filter, String priceType, String sortBy, String sortDirection) {
		if(!isNetworkAvailable()) {
			if ("BRAND_B".equals("BRAND_A")) {
				showAlertMessage("Internet connection appears to be offline \n"+"\u0E44\u0E21\u0E48\u0E2A\u0E32\u0E21\u0E32\u0E23\u0E16"+"\u0E40\u0E0A\u0E37\u0E48\u0E2D\u0E21\u0E15\u0E48\u0E2D"+"\u0E2D\u0E34\u0E19\u0E40\u0E17\u0E2D\u0E23\u0E4C\u0E40\u0E19\u0E47\u0E15\u0E44\u0E14\u0E49");
			} else {
				showAlertMessage("No internet connection. Cannot load website");
			}
			return;
		} else if (queryText==null || queryText.length() < 3) {
			showAlertMessage("No keyword to search or keyword is too short");
			return;
		}
		// The list replaces the camera overlay before the request is sent, so the loading dialog
		// appears over the list.
		bookList.setVisibility(View.VISIBLE);
		setOverlayVisibility(View.INVISIBLE);
		lastQuery = queryText;

		// Paging follows the same rule as in searchByCode: the current page number becomes the
		// offset for the next request.
		int pageIndex = this.pageIndex;

		// With && binding before ||, a value of 0 or less in totalCount lets the request through;
		// otherwise a load must be idle and pages must remain.
		if (!loading && pageIndex < totalCount || totalCount<=0) {
			pageStart = pageIndex;
		} else {
			return;
		}

		int setPageNo = pageStart + 1;
		
		// Filter names are lowercased before they are mapped, so "ISBN" is sent as "isbn".
		String setFilter = filter.toLowerCase();
		String setPriceType = priceType.toLowerCase();
		String setSortBy = sortBy.toLowerCase();
		String setSortDirection = sortDirection.toLowerCase();
		
		if (setFilter ==null) {
			setFilter = "title";
		} else if (setFilter.contains("keyword")) {
			setFilter = "tag";
		}
		
		// Maps the displayed sort names to server field names, and anything unmatched, such as
		// "Date", sorts by "date".
		String sortType = "date";
		if (setSortBy.contains("best seller")) {
			sortType = "sale_count";
		} else if (setSortBy.contains("price")) {
			sortType = "book_baht_price";
		} else if (setSortBy.contains("rating")) {
			sortType = "rating";
		}
		
		if (setSortDirection.contains("ascending")) {
			sortType = "asc";
		} else {
			setSortDirection = "desc";
		}
		
		// The payload holds filter {type, value}, sort {type, by}, price, app_id, and the page
		// size and page number as strings.
		JSONObject jsonObjSend = new JSONObject();
		try {
			JSONObject filterObj = new JSONObject();
			filterObj.put("type", setFilter);
			filterObj.put("value", queryText);
			
			JSONObject sortObj = new JSONObject();
			sortObj.put("type", setSortDirection);
			sortObj.put("by", sortType);
			
			jsonObjSend.put("platform", "web");
			jsonObjSend.put("filter", filterObj);
			jsonObjSend.put("sort", sortObj);
			
			jsonObjSend.put("price", setPriceType);
			jsonObjSend.put("app_id", "APP_ID_PLACEHOLDER");
			jsonObjSend.put("result_per_page", String.valueOf(resultsPerPage));
			jsonObjSend.put("page_no", String.valueOf(setPageNo));
			jsonObjSend.toString(7);
			GlobalVariables.logDebug();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Set just before the task starts, so onScroll cannot send the same page twice while this
		// one is pending.
		loading = true;
		loadingDialog = ProgressDialog.show(this, "Connect to Server", "Loading ... Please wait", true, false);
		
		// The key has the form "userSearchBooks_/:<page>". onApiResult reads the page number after
		// the colon, so a second page is sent as "userSearchBooks_/:2".
		BookDownloadStartTask bookDownloadStartTask = new BookDownloadStartTask("userSearchBooks_/:"+setPageNo, "Store", "userSearchBooks", jsonObjSend, this, false);
		bookDownloadStartTask.execute("http://www.bookstore.example/private/api/released/index.php");
		
		String temp = "Send messege to server for: "+queryText;
	}
	
	/**
	 * These static accessors let the autofocus, preview-frame and listener helper classes reach
	 * this activity's private camera state.
	 */
	public static boolean isPreviewActive(CameraTestActivity cameraTestActivity) {
		return cameraTestActivity.previewActive;
	}
	
	public static Camera getCamera(CameraTestActivity cameraTestActivity) {
		return cameraTestActivity.camera;
	}
	
	public static Handler getHandler(CameraTestActivity cameraTestActivity) {
		return cameraTestActivity.handler;
	}
	
	public static void setPreviewPending(CameraTestActivity cameraTestActivity, boolean b) {
		cameraTestActivity.previewPending = true;
	}

	public static Runnable getScanRunnable(CameraTestActivity cameraTestActivity) {
		return cameraTestActivity.scanRunnable;
	}

	static {
		// ZBar's native scanner needs iconv; the ZBar stand-in in stubs/ decodes in Java and
		// needs no native library, so a missing one is no error.
		try {
			// If the native library fails to load, the error is caught and logged, so the class
			// still initializes.
			System.loadLibrary("iconv");
		} catch (UnsatisfiedLinkError e) {
			GlobalVariables.logDebug();
		}
	}		
		
	public static void setPreviewActive(CameraTestActivity cameraTestActivity, boolean b) {
		cameraTestActivity.previewActive=false;
	}

	public static void ignore(CameraTestActivity cameraTestActivity, boolean b) {
	}
	/**
	 * Switches back from the result list to the camera overlay. It restarts the camera only when a
	 * pause left the preview pending and a camera is open. The frame callback is registered before
	 * startPreview so the first frames reach the scanner, and autoFocus then begins the focus and
	 * scan cycle.
	 */
	protected final void resumePreview() {
		bookList.setVisibility(View.INVISIBLE);
		setOverlayVisibility(View.VISIBLE);
		if (previewPending && camera != null) {
			previewPending = false;
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
			previewActive=true;
			camera.autoFocus(autoFocusCallback);
		}
		
		
	}

	@Override
	public final void onCleanup() {
	}

	/**
	 * Returns null when the camera cannot be opened, so every user of camera must allow for null.
	 */
	private static Camera openCamera() {
		Camera c = null;
		
		try {
			c = Camera.open();
		} catch (Exception e) {
			// couldn't open, presumably it's already busy
			GlobalVariables.logDebug();
		}
		
		return c;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalVariables.logDebug();
		// The promo-code request reads GlobalVariables.currentUser.token, so the globals are set
		// up here if no user is loaded.
		if (GlobalVariables.currentUser==null){
			GlobalVariables.initialize(this);
		}
		// Tablets and phones use different layouts, and each must provide every view id looked up
		// below.
		if (GlobalVariables.isTablet(this)) {
			setContentView(R.layout.sk_camera_language_main_hook);
		} else {
			setContentView(R.layout.sk_camera_main_hook);			
		}
		
		// Force portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		handler = new Handler();

		// Open the camera
		camera = openCamera();
		
		// Create a scanner
		scanner = new ImageScanner();
		// ZBar density is a scan stride, so 3 checks every third column and row of each frame.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3); 
		
		// Instantiate a preview and add it to the display interface
		cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
		previewContainer = (FrameLayout) findViewById(R.id.sk_preview);
		previewContainer.addView(cameraPreview);

		searchEditText = (EditText) findViewById(R.id.sk_id_camera);
		searchEditText.setOnEditorActionListener(new ScannerSearchEditorActionListener(this));
		resetButton = (Button) findViewById(R.id.sk_id_reset);
		searchButton = (Button) findViewById(R.id.sk_id_search);
		hintText = (TextView) findViewById(R.id.sk_id_camera_hint);
		
		hintText.setText("\t\u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e04\u0e49\u0e19\u0e2b\u0e32\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e40\u0e27\u0e2d\u0e23\u0e4c\u0e0a\u0e31\u0e19 e-book \u0e14\u0e49\u0e27\u0e22\u0e01\u0e32\u0e23\u0e01\u0e23\u0e2d\u0e01 ISBN \u0e2b\u0e23\u0e37\u0e2d\u0e2a\u0e41\u0e01\u0e19 barcode \u0e02\u0e2d\u0e07\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e2a\u0e19\u0e43\u0e08 \n\t\u0e19\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e19\u0e35\u0e49\u0e04\u0e38\u0e13\u0e22\u0e31\u0e07\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2a\u0e41\u0e01\u0e19\u0e2b\u0e23\u0e37\u0e2d\u0e01\u0e23\u0e2d\u0e01\u0e23\u200b\u0e2b\u0e31\u200b\u0e2a\u0e17\u0e35\u0e48\u0e44\u0e14\u0e49\u0e23\u0e31\u200b\u0e1a\u0e08\u0e32\u0e01\u200b\u0e15\u0e31\u200b\u0e27\u0e41\u200b\u0e17\u200b\u0e19\u200b\u0e08\u0e33\u200b\u0e2b\u200b\u200b\u0e19\u0e48\u0e32\u0e22 \u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e43\u0e0a\u0e49\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e23\u0e31\u0e1a e-book \u0e17\u0e35\u0e48\u200b\u0e0b\u0e37\u0e49\u200b\u200b\u0e2d\u0e21\u0e32\u0e44\u0e14\u0e49\u0e40\u0e0a\u0e48\u0e19\u0e01\u0e31\u0e19  -  Use camera to scan barcode for search book from ISBN");
		
		overlayLayout = (RelativeLayout) findViewById(R.id.sk_camera_overlay);
		
		bookList = (ListView) findViewById(R.id.sk_id_book_list);
		
		bookList.setBackgroundResource(R.drawable.sk_second_bg_hook);
		// Registers the list for a context menu on long press.
		registerForContextMenu(bookList);
		
		bookList.setOnScrollListener(this);
		
		// The list and the queue are created before any button, scroll or network callback can use
		// them.
		books = new ArrayList();
		bookIdQueue = new TreeMap();
		bookIdQueue.clear();
		
		// Reset goes back to the empty first page and the camera view, restarting the preview if a
		// pause left it pending.
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// for all search mechanism
				pageIndex = 0;
				books.clear();
				refreshBookList();
				resumePreview();
			}
		});
		
		// Sends the typed text through the same path as a scanned or entered code.
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// for all search mechanism
				String promoCode = searchEditText.getText().toString();
				searchByCode(CameraTestActivity.this, promoCode);
			}
		});
		
		// The screen opens on the camera overlay with the result list hidden and the soft keyboard
		// kept closed.
		bookList.setVisibility(View.INVISIBLE);
		setOverlayVisibility(View.VISIBLE);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1–3 are the values that onOptionsItemSelected switches on.
		menu.add(Menu.NONE, 1, Menu.NONE, "Back To Shelf").setIcon(R.drawable.sk_book_bg_hook);
		menu.add(Menu.NONE, 2, 1, "View Cart").setIcon(R.drawable.sk_cart_hook);
		menu.add(Menu.NONE, 3, 2, "Search").setIcon(R.drawable.sk_search_hook);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			case 1:
				startActivity(new Intent(getApplicationContext(), MainTabViewActivity.class));
			break;
			case 2:
			{
				// An empty cart only shows an alert and does not open the cart screen.
				if (GlobalVariables.cart.items.size() <= 0) {
					showAlertMessage("No book in cart, please add book to cart button before check out \n \n "+"\u0E44\u0E21\u0E48\u0E1E\u0E1A\u0E2B\u0E19\u0E31\u0E07\u0E2A\u0E37\u0E2D\u0E43\u0E19\u0E15\u0E30\u0E01\u0E23\u0E49\u0E32 \u0E01\u0E23\u0E38\u0E13\u0E32\u0E40\u0E25\u0E37\u0E2D\u0E01\u0E2B\u0E19\u0E31\u0E07\u0E2A\u0E37\u0E2D\u0E25\u0E07\u0E15\u0E30\u0E01\u0E23\u0E49\u0E32\u0E01\u0E48\u0E2D\u0E19 "+"Check Out");
					return super.onOptionsItemSelected(item);
				}
				
				startActivityForResult(new Intent(getApplicationContext(), MyCartActivity.class), 0);
			}
			break;
			case 3:
				startActivity(new Intent(getApplicationContext(), StoreSearchMainActivity.class));
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/** Called when the activity is paused by the system. */
	@Override
	public void onPause() {
		super.onPause();
		// paused is inherited from ASKActivity.
		paused = true;
		String debugString = "PAUSE"+(camera == null);
		// Marked pending even when no camera is open, so resumePreview will try to restart the
		// preview later.
		previewPending=true;
		if (camera != null) {
			// Cancel request for callback from the camera
			previewActive=false;
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
    @Override
    public void onResume() {    	
    	String debugString = "RESUME"+(camera != null);
		super.onResume();
		paused = false;
		
		try {

			// A new Handler is made on each resume, and the helpers read it again through
			// getHandler.
			handler = new Handler();
			
			// The camera is reopened only if onPause released it. The container is emptied before
			// the new preview is added, so it never holds two preview views.
			if (camera == null) {
				camera = openCamera();
				// Instantiate a preview and add it to the display interface
				cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);

				previewContainer = (FrameLayout) findViewById(R.id.sk_preview);
				previewContainer.removeAllViews();
				previewContainer.addView(cameraPreview);
			}
		} catch (Exception e) {
			String exceptionString = "Exception: "+e;
		}
		String resumeString = "RESUME"+(camera != null);
	}

	/**
	 * Handles every background result, choosing the branch by request key.
	 * "downloadThumbnailByUrl/<id>" marks a finished image download, "getBookThumbnailLink/<id>" a
	 * thumbnail link, "getPromoDetail_…" a promo lookup, and "userSearchBooks_…" an ISBN search
	 * page. Every path except the early returns on a null data object ends by calling the base
	 * handler.
	 */
	@Override
	public final void onApiResult(String wchBtn, String responseString) {
		if (GlobalVariables.currentUser==null) {
			GlobalVariables.initialize(this);
		}
		boolean success = false;
		String message = "";
		JSONObject jsonObjRecv = null;
		
		if (wchBtn.contains("downloadThumbnailByUrl")) {
			// The key "downloadThumbnailByUrl/123" splits into two tokens, and the array holds
			// exactly two, so the id is array[1].
			StringTokenizer st = new StringTokenizer(wchBtn,"/");
	        String array[]= new String[2];
	        int i =0;
	        while(st.hasMoreElements()){
	            array[i] = st.nextToken();
	            i++;
	        }
	        
	        String bookId = array[1];
	        String debugString = "thumbnail bookId = "+bookId;
	        
			// The adapter is refreshed only when the finished book is in the window recorded by
			// the last onScroll, which avoids a redraw for rows that are off screen.
			for (int j=firstVisibleItem; j<firstVisibleItem+visibleItemCount; j++) {
				if (((BookItem)bookList.getItemAtPosition(j)).bookId==Integer.parseInt(bookId)) {
					adapter.notifyDataSetChanged();
					break;
				}
			}
			
		} else if (wchBtn.contentEquals("downloadThumbnail")) {
			StringTokenizer st = new StringTokenizer(wchBtn,"/");
	        String array[]= new String[2];
	        int i =0;
	        while(st.hasMoreElements()){
	            array[i] = st.nextToken();
	            i++;
	        }
	        
			String bookId = array[1];
	        String debugString = "thumbnail bookId = "+bookId;
	        
	        File maindir = new File(StoragePaths.storeThumbnailsDir+"small/");
			if (!maindir.isDirectory()) {
				boolean dirCreated = maindir.mkdirs();
				String dirString = "hasDirCreated = "+dirCreated;
			}

			// Thumbnails are cached as "<bookId>.jpgmeb" in the small/ folder, the same path the
			// result handlers check before they request an image.
			File thumbnailFile = new File(maindir, bookId+".jpgmeb");
			try {
				BufferedWriter bufferedWritter = new BufferedWriter(new FileWriter(thumbnailFile),8192);
				bufferedWritter.write(responseString);
				String savedString = "Report successfully saved to: " +thumbnailFile.getAbsolutePath();
				bufferedWritter.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} else {
			try {
				// A parse failure is only printed, which leaves success false and message empty,
				// and the request-specific branches below then take their failure path.
				jsonObjRecv = new JSONObject(responseString);
				String recvString = "jsonObjRecv = "+jsonObjRecv.toString();
				JSONObject jsonObjStatus = jsonObjRecv.getJSONObject("status");
				message =jsonObjStatus.getString("message");
				success= (Boolean) jsonObjStatus.get("success");
				
				String successString = "success = "+success;
				String messageString = "message = "+message;
	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// "getBookThumbnailLink/" is 21 characters long, so substring(21) is the book id, for
			// example 501 from "getBookThumbnailLink/501".
			if (wchBtn.startsWith("getBookThumbnailLink")) {
				String tempStr = "bookid = "+wchBtn.substring(21);
				
				// On success, the returned link is handed to downloadThumbnail. Whether or not
				// this succeeds, the book leaves the queue below, so one bad link does not stall
				// the others.
				if (success) {
			        String link = ""; 
			        try {
						link = jsonObjRecv.getString("link");
						String linkString = "link from json = "+link;
							
						downloadThumbnail(wchBtn, link);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				if (!bookIdQueue.isEmpty()) {
					// The id is looked up by value because the queue is keyed by arrival number,
					// not by book id.
					Integer retrieveKey = (Integer) findKeyByValue(bookIdQueue, Integer.parseInt(wchBtn.substring(21)));
					String keyString = "bookIdQueue remove key = "+retrieveKey;
					String bookIdString = "bookIdQueue remove bookid = "+wchBtn.substring(21);
					bookIdQueue.remove(retrieveKey);
				}
				
				// The busy flag is cleared before loadNextThumbnail runs, so that call can send
				// the request for the next queued book.
				thumbnailBusy = false;
				
				loadNextThumbnail();
			} else if (wchBtn.startsWith("getPromoDetail_")) {
				if (success){
					try {
						JSONObject jsonObjData = jsonObjRecv.getJSONObject("data");
						if (!jsonObjData.equals(null)) {
							// The page number comes from the text after the colon in the key. If
							// it cannot be parsed, the previous pageIndex plus one is used.
							int currentPageNo = pageIndex;
							try {
								String debugString = wchBtn.split(":")[1];
								currentPageNo = Integer.parseInt(debugString);
							} catch (Exception ex) {
								String debugString = wchBtn+": "+ex.getStackTrace();
								GlobalVariables.logError();
								currentPageNo++;
							}
							
							pageIndex = currentPageNo;
							
							// The server's total count enables or stops further paging in the
							// guards of searchByCode and searchBooks.
							totalCount = jsonObjData.getInt("count");
							String datatype = jsonObjData.getString("type");
							if (datatype.equals("book")) {
								JSONArray jsonArrBooks = jsonObjData.getJSONArray("books");
								
								for (int i=0; i < jsonArrBooks.length(); i++) {
									JSONObject jsonObjBooks = jsonArrBooks.getJSONObject(i);
									
									String debugString = "bookRow = "+jsonObjBooks.toString(2);
						        	
									int bookId = jsonObjBooks.getInt("book_id");
									// Index 16 skips "getPromoDetail_/", so the promo code is read
									// back from the request key rather than from the response.
									String bookPromoCode = wchBtn.substring(16, wchBtn.indexOf(":"));
									
									double bookBahtPrice = jsonObjBooks.optDouble("book_baht_price");
									double bookDollarPrice = jsonObjBooks.optDouble("book_dollar_price");
									String bookExpired = jsonObjBooks.getString("expire_date");
									String bookDescription = jsonObjBooks.getString("description");
									
						            String bookName = jsonObjBooks.getString("book_name");
						            String bookAuthor = jsonObjBooks.getString("book_author");
						            int pubId = jsonObjBooks.getJSONObject("publisher").getInt("id");
						            String pubName = jsonObjBooks.getJSONObject("publisher").getString("name");
						            
						            double cover_price = jsonObjBooks.optDouble("book_cover_price");
						            
						        	String bookBahtPriceActualStr = jsonObjBooks.getString("book_baht_price_actual");
						        	String bookDollarPriceActualStr = jsonObjBooks.getString("book_dollar_price_actual");
						        	
						        	double rating = jsonObjBooks.optDouble("book_ratings");

				            		String publisher = jsonObjBooks.getString("book_publisher");
									// With null as the default, a missing path stays null and the
									// thumbnail code below can tell it apart.
									String thumbnailPath = jsonObjBooks.optString("book_thumbnail_path",null);
									String articleCode = jsonObjBooks.optString("article_code");
									boolean hasStruct = jsonObjBooks.optInt("has_struct", 0) == 1;
									String fileType = jsonObjBooks.optString("file_type");
		
						            int hallMovie = jsonObjBooks.optInt("hall_movie", 0);
						            int hallAward = jsonObjBooks.optInt("hall_award", 0);
						            int hallBestseller  = jsonObjBooks.optInt("hall_bestseller", 0);
						        	
					        		boolean hasSubsPackage = jsonObjBooks.optInt("has_subs_package", 0) == 1;
					        		int subsId = jsonObjBooks.optInt("subs_id", 0);
					        		String subsName = jsonObjBooks.optString("subs_name", "Magazine");
						        	// Book rows from a promo code carry the code, so
						        	// openBookDetail can pass it on to the detail screen.
						        	BookItem bookObj = new BookItem(bookId, bookPromoCode);
						        	bookObj.bookId = bookId;
						        	bookObj.bookName = bookName;
						        	bookObj.author = bookAuthor;
						        	bookObj.publisher = publisher;
						        	bookObj.coverPrice = cover_price;
						        	bookObj.bahtPrice = bookBahtPrice;
						        	bookObj.rating = rating;
						        	
						        	bookObj.thumbnailPath = thumbnailPath;
						        	bookObj.subsId = subsId;
						        	bookObj.subsName = subsName;
						        	bookObj.hasSubsPackage = hasSubsPackage;
						        	bookObj.articleCode = articleCode;
						        	bookObj.hasStruct = hasStruct;
						        	bookObj.fileType = fileType;
						        	bookObj.promoCode = bookPromoCode;
									books.add(bookObj);
	
									String bookId_str = jsonObjBooks.getString("book_id");
									// Runs only for books with no cached file. A book with a
									// usable path gets "small.gif" appended and is downloaded at
									// once; a book without one is queued unless its id is already
									// waiting.
									File maindir = new File(StoragePaths.storeThumbnailsDir+"small/");
									String filePath = StoragePaths.storeThumbnailsDir+"small/"+bookId_str+".jpgmeb";
									if (!maindir.isDirectory()) {
										boolean dirCreated = maindir.mkdirs();
										String dirString = "hasDirCreated = "+dirCreated;
									}
										
									File thumbnailFile = new File(filePath);
									if (!thumbnailFile.exists()) {
										// Null, the literal text "null" and the empty string all
										// count as no path.
										if (thumbnailPath!=null && !thumbnailPath.equals("null") && !thumbnailPath.equals("")) {
											String url = thumbnailPath+"small"+".gif";
											new DownloadTask("downloadThumbnailByUrl/"+bookId, filePath, this).execute(url);
										} else {
											int bookIdInt = Integer.parseInt(bookId_str);
											// containsValue keeps a book that appears in more than
											// one page or search from being queued twice.
											if (bookIdQueue.containsValue(bookIdInt)) {
												
											} else {
												queueCounter++;
												bookIdQueue.put(new Integer(queueCounter), bookId);
											}
										}
										
									}
								}
								// hide keyboard
								getApplicationContext();
								((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
								// The list is redrawn first, and then the queue is started; if a
								// queued request is already running, the queue does nothing now
								// and continues when that request's response is handled.
								refreshBookList();
								loadNextThumbnail();
								
							} else if (datatype.equals("subs")) {
								// Each subscription becomes a BookItem keyed by the latest issue's
								// book id, using description as the name, the full baht price as
								// cover price, a blank author and rating 0.
								String subRedeemPromoCodeStr= wchBtn.substring(16, wchBtn.indexOf(":"));
								JSONArray jsonSubscriptionArray= jsonObjData.getJSONArray("subscriptions");
								String countString = "promo detail subscriptions count: "+jsonSubscriptionArray.length();
								GlobalVariables.logDebug();
								for (int i=0; i<jsonSubscriptionArray.length(); i++) {
									JSONObject jsonObjSubscriptions= jsonSubscriptionArray.getJSONObject(i);
									String subsScribeEachRow = "promo detail subscriptions row: "+jsonObjSubscriptions.toString(2);
									GlobalVariables.logDebug();
		
									int subs_package_id = jsonObjSubscriptions.optInt("subs_package_id");
					        		double baht_price = jsonObjSubscriptions.optDouble("baht_price");
					        		double dollar_price = jsonObjSubscriptions.optDouble("dollar_price");
					        		String expire_date = jsonObjSubscriptions.getString("expire_date");
		
					        		String description = jsonObjSubscriptions.getString("description");
					        		String subscription_name = jsonObjSubscriptions.getString("subs_name");
					        		
					        		String subscription_publisher = jsonObjSubscriptions.getString("subs_publisher");
					        		
					        		double baht_price_actual = jsonObjSubscriptions.optDouble("baht_price_actual");
					        		double dollar_price_actual = jsonObjSubscriptions.optDouble("dollar_price_actual");
									
									double baht_price_full = jsonObjSubscriptions.optDouble("baht_price_full");
									
									int book_id_subs = jsonObjSubscriptions.optInt("lastest_issue_book_id");//book id in sub  
									int subs_id = jsonObjSubscriptions.optInt("subs_id"); //subid  
									
									int subs_issue_num = jsonObjSubscriptions.optInt("subs_issue_num"); //book no in sub  
						            
						            // Thumbnails for subscriptions follow the same cache,
						            // direct-download and queue rules as books, keyed by the
						            // latest issue's book id.
						            String thumbnailPath = jsonObjSubscriptions.optString("book_thumbnail_path",null);
						            String articleCode = jsonObjSubscriptions.optString("article_code");
						            boolean hasStruct = jsonObjSubscriptions.optInt("has_struct", 0) == 1;
						            String fileType = jsonObjSubscriptions.optString("file_type");
	
						            int hallMovie = jsonObjSubscriptions.optInt("hall_movie", 0);
						            int hallAward = jsonObjSubscriptions.optInt("hall_award", 0);
						            int hallBestseller  = jsonObjSubscriptions.optInt("hall_bestseller", 0);
						            
						        	BookItem bookObj = new BookItem(book_id_subs, subRedeemPromoCodeStr);
						        	bookObj.isSubscription = true;
						        	bookObj.subsPackageId = subs_package_id;
						        	bookObj.bookId = book_id_subs;
						        	bookObj.bookName = description;
						        	bookObj.author = " ";
						        	bookObj.publisher = subscription_publisher;
						        	bookObj.coverPrice = baht_price_full;
						        	bookObj.bahtPrice = baht_price;
						        	bookObj.rating = 0;
						        	
						        	bookObj.thumbnailPath = thumbnailPath;
						        	bookObj.subsId = subs_id;
						        	bookObj.subsName = subscription_name;
						        	bookObj.hasSubsPackage = true;
						        	bookObj.articleCode = articleCode;
						        	bookObj.hasStruct = hasStruct;
						        	bookObj.fileType = fileType;
						        	bookObj.promoCode = subRedeemPromoCodeStr;
						        	
						        	books.add(bookObj);
						        	
									File maindir = new File(StoragePaths.storeThumbnailsDir+"small/");
									String filePath = StoragePaths.storeThumbnailsDir+"small/"+book_id_subs+".jpgmeb";
									if (!maindir.isDirectory()) {
										boolean dirCreated = maindir.mkdirs();
										String dirString = "hasDirCreated = "+dirCreated;
									}
					        	
					        		File thumbnailFile = new File(filePath);
									if (!thumbnailFile.exists()) {
										if (thumbnailPath!=null && !thumbnailPath.equals("null") && !thumbnailPath.equals("")) {
											String url = thumbnailPath+"small"+".gif";
											new DownloadTask("downloadThumbnailByUrl/"+book_id_subs, filePath, this).execute(url);
										} else {
											if (bookIdQueue.containsValue(book_id_subs)) {
												
											} else {
												queueCounter++;
												bookIdQueue.put(new Integer(queueCounter), book_id_subs);
											}
										}
									}
								}
								// hide keyboard
								getApplicationContext();
								((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
								refreshBookList();
								loadNextThumbnail();
							}
						} else {
							loading = false;
							if(loadingDialog !=null && loadingDialog.isShowing())
								loadingDialog.dismiss();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Server error codes are compared with matches, which takes a regular
					// expression; these codes contain only letters and underscores, so the test
					// acts as equality. Pressing Ok returns to the camera view.
					if (responseString != null && responseString != "" && message != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setIcon(R.drawable.sk_icon_warning_hook);
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								resumePreview();
							}
						});
						if (message.matches("STOREUsSearchBkErrorData")) {
							builder.setTitle("Search Error");
							builder.setMessage("Search Book Error");
						} else if (message.matches("STOREUsSearchBkNotFoundBook")) {
							builder.setTitle("Search not found");
							builder.setMessage("There is no result found");
						} 
						//getPromoDetail
						else if (message.matches("STOREgetPromoDetail_InvalidInputPromoCode")) {
							builder.setTitle("Invalid input PromoCode");
							builder.setMessage("PromoCode "+"\u0E44\u0E21\u0E48\u0E16\u0E39\u0E01\u0E15\u0E49\u0E2D\u0E07");
						} else if (message.matches("STOREgetPromoDetail_PromoCodeWasUsedException")) {
							builder.setTitle("PromoCode was used");
							builder.setMessage("PromoCode "+"\u0E16\u0E39\u0E01\u0E43\u0e0A\u0E49\u0E44\u0e1B\u0e41\u0E25\u0E49\u0e27");
						} else if (message.matches("STOREgetPromoDetail_ExpiredPromoCode")) {
							builder.setTitle("Expired PromoCode");
							builder.setMessage("PromoCode "+"\u0E2B\u0E21\u0E14\u0E2d\u0E32\u0E22\u0E38");
						} else if (message.matches("STOREgetPromoDetail_NotFoundException")) {
							builder.setTitle("PromoCode not found");
							builder.setMessage("\u0E44\u0E21\u0E48\u0E1E\u0E1A"+" PromoCode "+"\u0E17\u0E35\u0E48\u0E01\u0E23\u0E2D\u0E01\u0E43\u0E19\u0E23\u0E30\u0E1A\u0E1A"+" \u0E01\u0E23\u0E38\u0E13\u0E32\u0E15\u0E23\u0E27\u0E08\u0E2A\u0E2D\u0E1A\u0E04\u0E27\u0E32\u0E21\u0E16\u0E39\u0E01\u0E15\u0E49\u0E2D\u0E07\u0E2D\u0E35\u0E01\u0E04\u0E23\u0E31\u0E49\u0E07");
						} else if (message.matches("STOREgetPromoDetail_InvalidToken")
								|| message.matches("STOREgetPromoDetail_InvalidInputResultPerPage")
								|| message.matches("STOREgetPromoDetail_InvalidInputPageNo")
								|| message.matches("STOREgetPromoDetail_InvalidInputToken")) {
							builder.setTitle("Connection problem");
							builder.setMessage("\u0E01\u0E32\u0E23\u0E40\u0E0A\u0E37\u0E48\u0E2D\u0E21\u0E15\u0E48\u0E2D\u0E21\u0E35\u0E1B\u0E31\u0E0D\u0E2B\u0E32 \u0E01\u0E23\u0E38\u0E13\u0E32 Login \u0E43\u0E2B\u0E21\u0E48\u0E2D\u0E35\u0E01\u0E04\u0E23\u0E31\u0E49\u0E07");
						} 
						else {
							builder.setTitle("Search Error");
							builder.setMessage("unknown error : "+message);
						}
						builder.show();
					} else {
						// With no usable response text or message, only a generic connection
						// dialog is shown.
						showDialog("Connection Error", "Cannot connect to server");
					}
				}
				// Runs after both success and failure, so the loading flag is cleared and the
				// progress dialog closed before the next request can start.
				loading = false;
				if(loadingDialog !=null && loadingDialog.isShowing())
					loadingDialog.dismiss();
				
				// hide keyboard
				getApplicationContext();
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
			} else if (wchBtn.startsWith("userSearchBooks_")) {
				if (success) {
					try {
						JSONObject jsonObjData = jsonObjRecv.getJSONObject("data");
						
						if (!jsonObjData.equals(null)) {
							JSONArray jsonArrBooks = jsonObjData.getJSONArray("books");
							totalCount = jsonObjData.getInt("count");
							
							int currentPageNo = pageIndex;
							try {
								String debugString = wchBtn.split(":")[1];
								currentPageNo = Integer.parseInt(debugString);
							} catch (Exception ex) {
								String debugString = wchBtn+": "+ex.getStackTrace();
								GlobalVariables.logError();
								currentPageNo++;
							}
							
							pageIndex = currentPageNo;
							
							// Page 1 starts a fresh list, while later pages from onScroll are
							// added after the rows already shown.
							if (currentPageNo == 1) books.clear(); //added when user send user search
							
							for (int i=0; i < jsonArrBooks.length(); i++) {
								JSONObject jsonObjBooks = jsonArrBooks.getJSONObject(i);
								
								String debugString = "bookRow = "+jsonObjBooks.toString(2);
									
					        	int bookId = jsonObjBooks.getInt("book_id");
					        	String bookName = jsonObjBooks.getString("book_name");
					        	String authors = jsonObjBooks.getString("book_author");
					        	String publisher = jsonObjBooks.getString("book_publisher");
					        	
					        	double coverPrice = jsonObjBooks.optDouble("book_cover_price");
					        	double bahtPrice = jsonObjBooks.optDouble("book_baht_price");
					        	double dollarPrice = jsonObjBooks.optDouble("book_dollar_price");
					        	double rating = jsonObjBooks.optDouble("book_ratings");
					        	
					            String thumbnailPath = jsonObjBooks.optString("book_thumbnail_path",null);
					            String articleCode = jsonObjBooks.optString("article_code");
					            boolean hasStruct = jsonObjBooks.optInt("has_struct", 0) == 1;
					            String fileType = jsonObjBooks.optString("file_type");
	
					            int hallMovie = jsonObjBooks.optInt("hall_movie", 0);
					            int hallAward = jsonObjBooks.optInt("hall_award", 0);
					            int hallBestseller  = jsonObjBooks.optInt("hall_bestseller", 0);
						        
					        	boolean hasSubsPackage = jsonObjBooks.optInt("has_subs_package", 0) == 1;
					        	int subsId = jsonObjBooks.optInt("subs_id", 0);
								String subsName = jsonObjBooks.optString("subs_name", "Magazine");
								// ISBN search rows are created without a promo code.
								BookItem bookObj = new BookItem(bookId);
								bookObj.bookId = bookId;
								bookObj.bookName = bookName;
								bookObj.author = authors;
								bookObj.publisher = publisher;
								bookObj.bahtPrice = bahtPrice;
								bookObj.coverPrice = coverPrice;
								bookObj.rating = rating;
								
								bookObj.thumbnailPath = thumbnailPath;
								bookObj.subsId = subsId;
								bookObj.subsName = subsName;
								bookObj.hasSubsPackage = hasSubsPackage;
								bookObj.articleCode = articleCode;
								bookObj.hasStruct = hasStruct;
								bookObj.fileType = fileType;
								books.add(bookObj);
								
								String bookId_str = jsonObjBooks.getString("book_id");
								File maindir = new File(StoragePaths.storeThumbnailsDir+"small/");
								String filePath = StoragePaths.storeThumbnailsDir+"small/"+bookId_str+".jpgmeb";
								if (!maindir.isDirectory()) {
									boolean dirCreated = maindir.mkdirs();
									String dirString = "hasDirCreated = "+dirCreated;
								}
								
								File thumbnailFile = new File(filePath);
								
								if (!thumbnailFile.exists()) { 
									if (thumbnailPath!=null && !thumbnailPath.equals("null") && !thumbnailPath.equals("")) {
										String url = thumbnailPath+"small"+".gif";
										new DownloadTask("downloadThumbnailByUrl/"+bookId, filePath, this).execute(url);
									} else {
										int bookIdInt = Integer.parseInt(bookId_str);
										if (bookIdQueue.containsValue(bookIdInt)) {
											
										} else {
											queueCounter++;
											bookIdQueue.put(new Integer(queueCounter), bookId);
										}
									}
								}
							}
							
							// hide keyboard
							getApplicationContext();
							((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
							
							refreshBookList();
							loadNextThumbnail();
						} else {
							loading = false;
							if(loadingDialog.isShowing())
								loadingDialog.dismiss();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (responseString != null && responseString != "" && message != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setIcon(R.drawable.sk_icon_warning_hook);
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								resumePreview();
							}
						});
						if (message.matches("STOREUsSearchBkErrorData")) {
							builder.setTitle("Search Error");
							builder.setMessage("Search Book Error");
						} else if (message.matches("STOREUsSearchBkNotFoundBook")) {
							builder.setTitle("Search not found");
							builder.setMessage("There is no result found");
						} else {
							builder.setTitle("Search Error");
							builder.setMessage("unknown error : "+message);
						}
						builder.show();
					} else {
						showDialog("Connection Error", "Cannot connect to server");
					}
				}
				loading = false;
				if(loadingDialog !=null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// hide keyboard
				getApplicationContext();
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
			}
		}
		// The base activity also sees every result after this class has handled it.
		super.onApiResult(wchBtn, responseString);
	}

	/**
	 * Peeks at the oldest queued book without removing it; removal happens when its response
	 * arrives. While a request is in flight, nothing is sent, and the response handler calls this
	 * again. With {1→501, 2→502}, it requests 501, and that response removes key 1 and then
	 * requests 502.
	 */
	private void loadNextThumbnail() {
		if (!bookIdQueue.isEmpty()) {
			int bookid = (Integer) bookIdQueue.get(bookIdQueue.firstKey());
			String debugString = "getBookThumbnailLink bookid : "+bookid;
			if (thumbnailBusy==false) {
				thumbnailBusy = true;
				String requestKey = "getBookThumbnailLink/"+bookid;
				JSONObject jsonObjSend = new JSONObject();
				try {
					jsonObjSend.put("size", "small");
					jsonObjSend.put("book_id", bookid);
					jsonObjSend.toString(2);
					GlobalVariables.logDebug();
				} catch (JSONException e) {
					e.printStackTrace();
				}
	
	      		new BookDownloadStartTask(requestKey, "MyBook", "getBookThumbnailLink", jsonObjSend, this, false).execute("http://www.bookstore.example/private/api/released/index.php");
			}
		}
	}
	
	/**
	 * Takes the book id from a "getBookThumbnailLink/<id>" key and starts a DownloadTask tagged
	 * "downloadThumbnailByUrl/<id>". That completion then reaches the first branch of onApiResult,
	 * which refreshes the row if it is visible.
	 */
	private void downloadThumbnail(String buttonPressed, String link) {
		if (isNetworkAvailable()) {
			StringTokenizer st = new StringTokenizer(buttonPressed,"/");
	        String array[]= new String[2];
	        int i =0;
	        while(st.hasMoreElements()){
	            array[i] = st.nextToken();
	            i++;
	        }
	        
			String bookId = array[1];
	        String debugString = "thumbnail bookId = "+bookId;
	        
	        File maindir = new File(StoragePaths.storeThumbnailsDir+"small/");
			String filePath = StoragePaths.storeThumbnailsDir+"small/"+bookId+".jpgmeb";
			if (!maindir.isDirectory()) {
				boolean dirCreated = maindir.mkdirs();
				String dirString = "hasDirCreated = "+dirCreated;
			}
					
			new DownloadTask("downloadThumbnailByUrl/"+bookId, filePath, this).execute(link);
		} else {
			if ("BRAND_B".equals("BRAND_A")) {
				showAlertMessage("Internet connection appears to be offline \n"+"\u0E44\u0E21\u0E48\u0E2A\u0E32\u0E21\u0E32\u0E23\u0E16"+"\u0E40\u0E0A\u0E37\u0E48\u0E2D\u0E21\u0E15\u0E48\u0E2D"+"\u0E2D\u0E34\u0E19\u0E40\u0E17\u0E2D\u0E23\u0E4C\u0E40\u0E19\u0E47\u0E15\u0E44\u0E14\u0E49");
			} else {
				showAlertMessage("No internet connection. Cannot load website");
			}
			return;
		}
	}
	
	/**
	 * Stores the visible window for the thumbnail refresh check and asks for the next page when
	 * the last row comes into view. With no network, it only shows the offline alert, once until
	 * the network returns.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
		if (!isNetworkAvailable()) {
			if (!offlineAlertShown) {
				offlineAlertShown = true;
				if ("BRAND_B".equals("BRAND_A")) {
					showAlertMessage("Internet connection appears to be offline \n"+"\u0E44\u0E21\u0E48\u0E2A\u0E32\u0E21\u0E32\u0E23\u0E16"+"\u0E40\u0E0A\u0E37\u0E48\u0E2D\u0E21\u0E15\u0E48\u0E2D"+"\u0E2D\u0E34\u0E19\u0E40\u0E17\u0E2D\u0E23\u0E4C\u0E40\u0E19\u0E47\u0E15\u0E44\u0E14\u0E49");
				} else {
					showAlertMessage("No internet connection. Cannot load website");
				}
			}
		} else {
			offlineAlertShown = false;
			// True when the last visible row is the last row of the list, for example rows 15–19
			// of 20.
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
	
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;
			
			String debugString = "firstVisibleItem"+firstVisibleItem+"  visibleItemCount"+visibleItemCount+"  totalItemCount"+totalItemCount;
			
	       // Only a full multiple of the page size suggests more pages, so 20 or 40 rows trigger a
	       // load and 0 or 37 do not. Requests are still limited by the loading and totalCount
	       // checks in searchBooks.
	       if(loadMore && totalItemCount>0 && (totalItemCount % resultsPerPage == 0)) {
				String loadMoreDebugString = "LoadmorefirstVisibleItem"+firstVisibleItem+"  visibleItemCount"+visibleItemCount+"  totalItemCount"+totalItemCount;
				// If the edit box no longer holds the last searched text, paging restarts at page
				// 1 with an empty list. The continuation is always sent as an ISBN search, sorted
				// by date descending.
				if (!lastQuery.contentEquals(String.valueOf(searchEditText.getText()))) {
					pageIndex = 0;
					books.clear(); 
					refreshBookList();
				} 
				
				searchBooks(String.valueOf(searchEditText.getText()), "ISBN", "All", "Date", "Descending");
	        }
		}
    }
	
	/**
	 * Shows the list instead of the camera overlay. The adapter wraps the same books list, so
	 * after the first call a notify is enough to reflect rows that were added or cleared.
	 */
	public final void refreshBookList() {
		bookList.setVisibility(View.VISIBLE);
		setOverlayVisibility(View.INVISIBLE);
		if (firstLoad) {
			firstLoad = false;
			adapter = new BookCellAdapter(this, books,"Scan");
			bookList.setAdapter(adapter);
			// The click listener is attached once, together with the adapter, because this branch
			// runs only on the first refresh.
			bookList.setOnItemClickListener(new CameraTestItemClickListener(this));
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    	
    }

	/**
	 * Opens the store detail screen for a book once the network is available, passing the promo
	 * code, price, subscription flag and package id as extras. The last argument is sent under the
	 * "article_code" key. The screen is started for a result with request code 0.
	 */
	public final void openBookDetail(final int bookId, final String promoCode, final double priceSeting,final boolean hasSubsPromo, final int subsriptionPackageId,final String shelfId) {
		if(!isNetworkAvailable()) {
			if ("BRAND_B".equals("BRAND_A")) {
				showAlertMessage("Internet connection appears to be offline \n"+"\u0E44\u0E21\u0E48\u0E2A\u0E32\u0E21\u0E32\u0E23\u0E16"+"\u0E40\u0E0A\u0E37\u0E48\u0E2D\u0E21\u0E15\u0E48\u0E2D"+"\u0E2D\u0E34\u0E19\u0E40\u0E17\u0E2D\u0E23\u0E4C\u0E40\u0E19\u0E47\u0E15\u0E44\u0E14\u0E49");
			} else {
				showAlertMessage("No internet connection. Cannot load website");
			}
			return;
		}
		
		Intent intent = new Intent(getApplicationContext(), StoreBookDetailActivity.class);
		
		intent.putExtra("bookId", bookId);
		intent.putExtra("promo_code", promoCode);
		intent.putExtra("book_baht_price", priceSeting);
		intent.putExtra("promo_code_subscription", hasSubsPromo);
		intent.putExtra("subs_package_id", subsriptionPackageId);
		intent.putExtra("article_code", shelfId);
		
		startActivityForResult(intent, 0);
    }
}
