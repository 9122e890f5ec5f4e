/*
 * Lets the user find store e-books either by pointing the camera at a barcode, using a ZBar
 * ImageScanner fed through preview and autofocus callback objects, or by typing into a search box.
 * A 16-character entry is sent as a promo-code lookup and any other entry as an ISBN search. Each
 * request carries a tag, and onApiResult uses that tag's prefix to parse the JSON reply, refill
 * the shared books list behind the list adapter, and queue books that have no thumbnail path so
 * their thumbnail links are fetched one at a time. The camera is released in onPause and reopened
 * in onResume, and the previewPending flag lets resumeScanning restart the preview afterwards.
 * Scrolling to the end of a full page asks for the next page.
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
import java.util.Iterator;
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
import unnamed.DownloadTask;
import unnamed.FocusCompleteCallback;
import unnamed.ItemClickHandler;
import unnamed.QrPreviewCallback;
import unnamed.ScannerSearchEditorActionListener;
import unnamed.StoragePaths;
import unnamed.StoreBookItem;

public class CopyOfCameraTestActivity extends ASKActivity implements
		AbsListView.OnScrollListener {
	/**
	 * View that wraps the camera; onResume builds a new one whenever it has to reopen the camera.
	 */
	private CameraPreview cameraPreview;

	private FrameLayout previewFrame;
	private TextView instructionText;
	private RelativeLayout overlayLayout;
	private Button scanButton;
	private Button searchButton;
	public EditText searchInput;
	public ListView resultList;
	private BookCellAdapter resultAdapter;

	private Camera camera;
	public ImageScanner barcodeScanner;
	private Handler handler;

	/**
	 * Handed to helper classes through getFocusRunnable, together with the handler from
	 * getHandler.
	 */
	private Runnable focusRunnable = new AutoFocusRunnable(this);
	/**
	 * Cleared in onPause and by disableAutoFocus, set again in resumeScanning, and read by helper
	 * classes through isAutoFocusEnabled.
	 */
	private boolean focusEnabled = true;

	/**
	 * Set in onPause once the preview has been stopped; resumeScanning restarts the preview only
	 * while this is true and then clears it.
	 */
	private boolean previewPending = false;

	// AutoFocus callback
	public Camera.AutoFocusCallback autoFocusCallback = new FocusCompleteCallback(
			this);

	// Image processing callback
	private Camera.PreviewCallback previewCallback = new QrPreviewCallback(this);

	/**
	 * Visible window from the latest onScroll call; onApiResult checks only these rows when a
	 * thumbnail download finishes.
	 */
	private int firstVisibleItem = 0;
	private int visibleItemCount = 0;

	/**
	 * Shown when a search or promo request is sent, dismissed when that request's reply has been
	 * handled.
	 */
	private ProgressDialog progressDialog13;

	/**
	 * Set when a request is sent and cleared after its reply; the send guard skips a new request
	 * while it is true, unless no total count is known yet.
	 */
	private boolean isLoading = false;

	/**
	 * Keeps at most one getBookThumbnailLink request in flight; cleared when that request's reply
	 * arrives.
	 */
	private boolean thumbnailRequestPending = false;
	/**
	 * Results per page. onScroll asks for more only when the item count is a multiple of this,
	 * e.g. 40 items triggers a load, 35 does not.
	 */
	private static int pageSize = 20;
	private int currentPage;
	/**
	 * Number of the last page loaded, 0 before any reply. A request asks for pageIndex + 1, and
	 * the reply sets pageIndex from the number after ':' in its tag.
	 */
	int pageIndex;
	/**
	 * Increasing key for bookIdQueue, so the TreeMap keeps ids in the order they were queued and
	 * firstKey is always the oldest.
	 */
	private int queueCounter = 0;

	/**
	 * The same list object is handed to the adapter, so clearing and refilling it here changes
	 * what the list shows after a notify.
	 */
	ArrayList books;
	/**
	 * Maps queue counter to book id for books that need a thumbnail link from the server.
	 */
	private SortedMap bookIdQueue;
	/**
	 * The "count" value from the latest reply; it stays 0 until a reply arrives, which lets the
	 * first request through the send guard.
	 */
	private int totalCount = 0;
	/**
	 * Text of the last search that passed the length check; onScroll compares it with the input to
	 * decide whether to restart from page 0.
	 */
	private String lastQuery = "";

	/**
	 * True until the first updateResultList call creates the adapter; later calls only notify it.
	 */
	private boolean needsAdapter = true;

	/**
	 * Walks the entries in key order and returns the first key whose value equals the given value,
	 * or null when none match. The value must not be null. Example: {1→501, 2→502} with 502 gives
	 * key 2.
	 */
	private static Object findKeyByValue(SortedMap map, Object value) {
		Set entries = map.entrySet();
		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Applies the visibility to the overlay and also to each of its direct children, so children
	 * with their own visibility set follow the overlay.
	 */
	private void setOverlayVisibility(int visibility) {
		overlayLayout.setVisibility(visibility);
		String str = "";

		str = "child count " + overlayLayout.getChildCount() + " ::"
				+ previewFrame.getChildCount();
		for (int i = 0; i < (overlayLayout.getChildCount()); i++) {
			overlayLayout.getChildAt(i).setVisibility(visibility);
			str = overlayLayout.getChildAt(i).getClass() + " " + i
					+ " visiblility: " + visibility;

		}

	}

	// Called when the activity is first created
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Picks the tablet or phone layout, locks the screen to portrait, opens the camera and
		// wires up the scanner, views and listeners.
		super.onCreate(savedInstanceState);

		GlobalVariables.logDebug();
		if (GlobalVariables.currentUser == null) {
			GlobalVariables.initialize(this);
		}
		if (GlobalVariables.isTablet(this)) {
			setContentView(R.layout.book_scan_layout);
		} else {
			setContentView(R.layout.book_scan_layout_orig);
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		handler = new Handler();
		// May be null if the camera could not be opened; CameraPreview receives whatever was
		// returned.
		camera = openCamera();

		// A density of 3 on both axes makes ZBar scan every third pixel row and column of each
		// frame.
		barcodeScanner = new ImageScanner();
		barcodeScanner.setConfig(0, Config.X_DENSITY, 3);
		barcodeScanner.setConfig(0, Config.Y_DENSITY, 3);

		cameraPreview = new CameraPreview(this, camera, previewCallback,
				autoFocusCallback);

		previewFrame = (FrameLayout) findViewById(R.id.cameratest_preview);
		previewFrame.addView(cameraPreview);

		searchInput = (EditText) findViewById(R.id.cameratest_input);

		// Handles the keyboard's editor action on the search box.
		searchInput.setOnEditorActionListener(new ScannerSearchEditorActionListener(
				this));

		scanButton = (Button) findViewById(R.id.cameratest_scanbutton);
		searchButton = (Button) findViewById(R.id.cameratest_searchInputbutton);

		instructionText = (TextView) findViewById(R.id.cameratest_instructiontext);
		instructionText
		.setText("\t\u0e04\u0e38\u0e13\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e04\u0e49\u0e19\u0e2b\u0e32\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e40\u0e27\u0e2d\u0e23\u0e4c\u0e0a\u0e31\u0e19 e-book \u0e14\u0e49\u0e27\u0e22\u0e01\u0e32\u0e23\u0e01\u0e23\u0e2d\u0e01 ISBN \u0e2b\u0e23\u0e37\u0e2d\u0e2a\u0e41\u0e01\u0e19 barcode \u0e02\u0e2d\u0e07\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e2a\u0e19\u0e43\u0e08 \n\t\u0e19\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e19\u0e35\u0e49\u0e04\u0e38\u0e13\u0e22\u0e31\u0e07\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e2a\u0e41\u0e01\u0e19\u0e2b\u0e23\u0e37\u0e2d\u0e01\u0e23\u0e2d\u0e01\u0e23\u200b\u0e2b\u0e31\u200b\u0e2a\u0e17\u0e35\u0e48\u0e44\u0e14\u0e49\u0e23\u0e31\u200b\u0e1a\u0e08\u0e32\u0e01\u200b\u0e15\u0e31\u200b\u0e27\u0e41\u200b\u0e17\u200b\u0e19\u200b\u0e08\u0e33\u200b\u0e2b\u200b\u200b\u0e19\u0e48\u0e32\u0e22 \u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e43\u0e0a\u0e49\u0e2a\u0e34\u0e17\u0e18\u0e34\u0e4c\u0e23\u0e31\u0e1a e-book \u0e17\u0e35\u0e48\u200b\u0e0b\u0e37\u0e49\u200b\u200b\u0e2d\u0e21\u0e32\u0e44\u0e14\u0e49\u0e40\u0e0a\u0e48\u0e19\u0e01\u0e31\u0e19  -  Use camera to scan barcode for search book from ISBN");
		overlayLayout = (RelativeLayout) findViewById(R.id.cameratest_overlay);

		resultList = (ListView) findViewById(R.id.cameratest_list);
		resultList.setBackgroundResource(2130837633);
		registerForContextMenu(resultList);
		resultList.setOnScrollListener(this);
		books = new ArrayList();
		bookIdQueue = new TreeMap();
		bookIdQueue.clear();

		// Resets paging and empties the list. updateResultList briefly shows the list, then
		// resumeScanning hides it again, shows the overlay and restarts the preview if it was
		// stopped.
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pageIndex = 0;
				books.clear();
				updateResultList();
				resumeScanning();

			}
		});

		// Sends the typed text through the same path used for scanned input.
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String query = searchInput.getText().toString();
				submitSearch(CopyOfCameraTestActivity.this, query);
			}

		});
		// Starting state: results hidden, scanning overlay and instructions shown.
		resultList.setVisibility(View.INVISIBLE);
		setOverlayVisibility(View.VISIBLE);

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Resets paging, empties the list and hides the keyboard, then chooses the request by length:
	 * 16 characters is a promo code, and any other length goes to searchBooks with the ISBN
	 * filter, which rejects anything shorter than 3. Example: a 13-digit ISBN goes to searchBooks.
	 */
	public static void submitSearch(CopyOfCameraTestActivity activity,
			String query) {
		int currentPage;
		activity.pageIndex = 0;
		activity.books.clear();
		activity.updateResultList();
		activity.getApplicationContext();
		// Get the InputMethodManager
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hide the keyboard
		imm.hideSoftInputFromWindow(activity.searchInput.getWindowToken(), 0);

		if (query.length() != 16) {
			String str = "searching for ISBN:" + query;
			activity.searchBooks(query, "ISBN", "All", "Date", "Descending");
		} else {
			// a 16-character input is treated as a promo code
			if (query.length() == 16) {
				String str = "get PromoDetail:" + query;
				currentPage = activity.pageIndex;
				// && binds tighter than ||, so the request is sent when (not loading and pageIndex
				// < totalCount) or when no count is known yet. pageIndex was just reset to 0, so
				// with a known count the request goes out only if nothing is loading.
				if (!activity.isLoading && currentPage < activity.totalCount
						|| activity.totalCount <= 0) {
					activity.currentPage = currentPage;
					int nextPage = activity.currentPage + 1;

					// The body holds the token, promo code, page size and page number as strings;
					// a JSONException is only printed, and the request is still sent with whatever
					// fields were added.
					JSONObject data = new JSONObject();
					try {
						data.put("token", GlobalVariables.currentUser.token);

						data.put("promo_code", query);
						data.put("result_per_page", String.valueOf(pageSize));
						data.put("page_no", String.valueOf(nextPage));
						String dbg;
						dbg = data.toString(7);
						GlobalVariables.logDebug();

					} catch (JSONException e) {

						e.printStackTrace();
					}

					activity.isLoading = true;
					activity.progressDialog13 = ProgressDialog
							.show(activity, "Connect to Server",
									"Loading ... Please wait", true, false);
					// Tag form is "getPromoDetail_/<code>:<page>". The prefix is 16 characters, so
					// onApiResult reads the code as characters 16 up to ':' and the page after
					// ':'.
					new BookDownloadStartTask(
							"getPromoDetail_/" + query + ":" + nextPage,
							"Store", "getPromoDetail", data, activity,
							Boolean.valueOf(false)).execute(new String[] { "http://www.store.example/private/store/api/released/index.php" });
				}
			}

		}

	}
	/**
	 * Clears focusEnabled whatever the value of force.
	 */
	public static void disableAutoFocus(CopyOfCameraTestActivity activity, boolean force)
	{
		if (force)
			activity.focusEnabled = false;
		else
			activity.focusEnabled = false;

	}
	/**
	 * Alerts when offline or when the text is null or shorter than 3 characters. Otherwise it
	 * shows the list, records lastQuery and, past the same send guard as submitSearch, posts one
	 * page request. Filter and sort names are lowercased and mapped to server values: "ISBN"
	 * becomes "isbn", and "Date" becomes "date".
	 */
	private void searchBooks(String text, String filter_type,
			String price_filter, String sort_by, String sort_order) {
		// Calls the store web service to search books
		int nextPage;

		if (!isNetworkAvailable()) {
			if ("BRAND_B".equals("BRAND_A"))
				showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			else
				showAlertMessage("No internet connection. Cannot load website");
		} else if ((text != null) && (text.length() >= 3)) {

			resultList.setVisibility(View.VISIBLE);
			setOverlayVisibility(View.INVISIBLE);
			lastQuery = text;

			int currentPage = pageIndex;
			if (!isLoading && currentPage < totalCount || totalCount <= 0) {

				this.currentPage = currentPage;

				nextPage = this.currentPage + 1;
				nextPage = this.currentPage + 1;
				String filter_type_request = filter_type.toLowerCase();
				String price_filter_request = price_filter.toLowerCase();

				String sort_by_to_send;
				String sort_by_request = sort_by.toLowerCase();

				String sort_order_request = sort_order.toLowerCase();

				String keyword_to_send;
				// A filter containing "keyword" is sent as "tag"; any other filter is sent as its
				// lowercased name.
				if (filter_type_request == null)
					keyword_to_send = "title";
				else if (filter_type_request.contains("keyword"))
					keyword_to_send = "tag";
				else
					keyword_to_send = filter_type_request;
				if (sort_by_request.contains("best seller"))
					sort_by_to_send = "sale_count";
				else if (sort_by_request.contains("price"))
					sort_by_to_send = "book_baht_price";
				else if (sort_by_request.contains("rating"))
					sort_by_to_send = "rating";
				else
					sort_by_to_send = "date";

				// Every caller here passes "Descending", so sort.type is sent as "desc".
				if (sort_order_request.contains("ascending"))
					sort_by_to_send = "asc";

				else
					sort_order_request = "desc";

				// Body: platform, filter {type, value}, sort {type, by}, price, app_id, page size
				// and page number; a JSONException is only printed.
				JSONObject data = new JSONObject();
				try {

					JSONObject filter = new JSONObject();
					filter.put("type", keyword_to_send);
					filter.put("value", text);
					JSONObject sort = new JSONObject();
					sort.put("type", sort_order_request);
					sort.put("by", sort_by_to_send);

					data.put("platform", "web");
					data.put("filter", filter);
					data.put("sort", sort);
					data.put("price", price_filter_request);
					data.put("app_id", "MNH");
					data.put("result_per_page", String.valueOf(pageSize));
					data.put("page_no", String.valueOf(nextPage));
					data.toString(7);
					GlobalVariables.logDebug();

				} catch (JSONException e) {

					e.printStackTrace();
				}

				isLoading = true;
				progressDialog13 = ProgressDialog.show(this, "Connect to Server", "Loading ... Please wait", true, false);

				// Tag form is "userSearchBooks_/:<page>", e.g. "userSearchBooks_/:2" for page 2;
				// onApiResult splits it at ':' to recover the page.
				new BookDownloadStartTask("userSearchBooks_/:" + nextPage, "Store", "userSearchBooks", data, this, Boolean.valueOf(false)).execute(new String[] { "http://www.store.example/private/store/api/released/index.php" });
				String str = "Send messege to server for: " + text;
			}
		} else {
			showAlertMessage("No keyword to search or keyword is too short");
		}
	}

	/**
	 * Accessors like this one expose private state to the helper callback classes, which live in
	 * another package.
	 */
	public static boolean isAutoFocusEnabled(CopyOfCameraTestActivity activity) {
		return activity.focusEnabled;
	}

	public static Camera getCamera(CopyOfCameraTestActivity activity) {
		return activity.camera;
	}

	/**
	 * Accepts the call and changes no state.
	 */
	public static void setPreviewIdle(CopyOfCameraTestActivity activity, boolean value) {
	}

	/**
	 * Sets previewPending to true for either value.
	 */
	public static void setPreviewPending(CopyOfCameraTestActivity activity, boolean value)
	{
		if (value)
			activity.previewPending = true;
		else
			activity.previewPending = true;

	}
	/**
	 * Camera.open() opens the first back-facing camera; any exception is swallowed and null is
	 * returned, which resumeScanning and onPause check for.
	 */
	private static Camera openCamera() {
		Camera camera = null;
		try {
			camera = Camera.open();
		} catch (Exception e) {
			GlobalVariables.logDebug();
		}
		return camera;
	}

	public static Handler getHandler(CopyOfCameraTestActivity activity) {
		return activity.handler;
	}

	public static Runnable getFocusRunnable(CopyOfCameraTestActivity activity) {
		return activity.focusRunnable;
	}

	/**
	 * Reads the oldest queued id without removing it. The entry is removed when the link reply
	 * arrives, and onApiResult then calls this again, so the queue drains one request at a time.
	 * If a request is already pending, nothing happens and the pending reply continues the chain.
	 */
	private void fetchNextThumbnail() {
		if (!bookIdQueue.isEmpty()) {
			// take bookId
			int bookId = ((Integer)bookIdQueue.get(bookIdQueue.firstKey())).intValue();
			String str = "getBookThumbnailLink bookid : " + bookId;
			// only one thumbnail link request at a time
			if (!thumbnailRequestPending) {
				thumbnailRequestPending = true;
				JSONObject data = new JSONObject();

				try {
					data.put("size", "small");
					data.put("book_id", bookId);

					String dbg;
					dbg = data.toString(2);
					GlobalVariables.logDebug();

				} catch (JSONException e) {

					e.printStackTrace();
				}

				// Tag form is "getBookThumbnailLink/<id>"; the prefix plus '/' is 21 characters,
				// which is why onApiResult reads the id with substring(21).
				new BookDownloadStartTask("getBookThumbnailLink/" + bookId,"MyBook", "getBookThumbnailLink", data, this, Boolean.valueOf(false)).execute(new String[] { "http://www.store.example/private/store/api/released/index.php" });

			}
		}


	}
	/**
	 * Splits the tag at '/' to get the book id, e.g. "getBookThumbnailLink/123" gives "123". It
	 * then downloads the link to <storeThumbnailsDir>small/123.jpgmeb, creating the directory
	 * first if it is missing.
	 */
	private void downloadThumbnail(String tag, String link) {
		String filepath;
		String destination;

		if (isNetworkAvailable()) {

			StringTokenizer token = new StringTokenizer(tag,"/");
			String[] strArr = new String[2];
			int jj=0;
			while (token.hasMoreElements()) {
				strArr[jj] = token.nextToken();
				jj++;
			}
			String bookId = strArr[1];

			String str = "thumbnail bookId = " + bookId;

			filepath = StoragePaths.storeThumbnailsDir + "small/";

			File filePathDir = new File(filepath);

			destination = StoragePaths.storeThumbnailsDir + "small/"
					+ bookId + ".jpgmeb";

			if (!filePathDir.isDirectory()) {
				// if it does not exsit, create one

				boolean hasDirCreated = filePathDir.mkdirs();
				str = "hasDirCreated = " + hasDirCreated;
			}

			// The "downloadThumbnailByUrl/<id>" tag is the one onApiResult's first branch matches
			// to refresh the visible rows.
			new DownloadTask("downloadThumbnailByUrl/" + bookId, destination, this)
			.execute(new String[] { link });
		} else {
			if ("BRAND_B".equals("BRAND_A"))
				showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			else
				showAlertMessage("No internet connection. Cannot load website");

		}



	}

	/**
	 * Switches back to the scanning view. onPause cleared the preview callback and released the
	 * camera, so a restart has to reattach the callback, start the preview and begin a new
	 * autofocus cycle with focusing enabled.
	 */
	protected final void resumeScanning() {
		resultList.setVisibility(View.INVISIBLE);
		setOverlayVisibility(View.VISIBLE);
		if (previewPending && camera != null) {
			previewPending = false;
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
			focusEnabled = true;
			camera.autoFocus(autoFocusCallback);
		}
	}

	/**
	 * Opens the detail screen for a book, passing the id, promo code and baht price as extras with
	 * request code 0; when offline it shows an alert instead.
	 */
	public final void openBookDetail(int paramInt, String paramString,
			double paramDouble)
	{
		if (!(isNetworkAvailable()))
			if ("BRAND_B".equals("BRAND_A"))
				showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			else
				showAlertMessage("No internet connection. Cannot load website");
		else
		{
			Intent localIntent = new Intent(getApplicationContext(),StoreBookDetailActivity.class);
			localIntent.putExtra("bookId", paramInt);
			localIntent.putExtra("promo_code", paramString);
			localIntent.putExtra("book_baht_price", paramDouble);

			startActivityForResult(localIntent, 0);
			return;

		}

	}

	/**
	 * Dispatches on the tag. Tags containing "downloadThumbnailByUrl" refresh visible rows, and
	 * the exact tag "downloadThumbnail" writes the reply to a file. Any other tag is parsed as
	 * JSON with a "status" object, then handled by its prefix: thumbnail link, promo detail or
	 * user search. The tag and result are finally passed to the superclass.
	 */
	@Override
	public final void onApiResult(String tag, String result) {

		String str2;

		if (GlobalVariables.currentUser == null)
			GlobalVariables.initialize(this);
		if (tag.contains("downloadThumbnailByUrl"))
		{
			StringTokenizer token = new StringTokenizer(tag ,"/");
			String[] strArr = new String[2];
			int kk=0;
			while (token.hasMoreElements()) {
				strArr[kk] = token.nextToken();
				kk++;
			}

			String bookId = strArr[1];
			str2 = "thumbnail bookId = " + bookId;
			// Example: firstVisibleItem 4 and visibleItemCount 5 check positions 4 to 8. A match
			// triggers one notify so the row picks up the new file; books off screen show their
			// thumbnails when scrolled into view.
			int indexArrayOfListView = firstVisibleItem;
			// refresh the list if the book is visible

			while (indexArrayOfListView < (firstVisibleItem + visibleItemCount)) {
				StoreBookItem bookItem;

				bookItem = (StoreBookItem) resultList
						.getItemAtPosition(indexArrayOfListView);
				if (bookItem.bookId == Integer.parseInt(bookId)) {

					resultAdapter.notifyDataSetChanged();

					break;
				}
				indexArrayOfListView++;
			}

		}
		else if (tag.contentEquals("downloadThumbnail")) {
			StringTokenizer token = new StringTokenizer(tag,"/");
			String[] strArr = new String[2];
			int kk=0;
			while (token.hasMoreElements()) {
				strArr[kk] = token.nextToken();
				kk++;
			}

			String bookId = strArr[1];
			str2 = "thumbnail bookId = " + bookId;
			// store image file here
			File filePathDir = new File(StoragePaths.storeThumbnailsDir
					+ "small/");
			if (!filePathDir.isDirectory()) {

				boolean hasDirCreated = filePathDir.mkdirs();
				str2 = "hasDirCreated = " + hasDirCreated;
			}
			File report = new File(filePathDir, bookId + ".jpgmeb");

			try {
				BufferedWriter bw = new BufferedWriter(new FileWriter(report),
						8192);
				bw.write(result);

				str2 = "Report successfully saved to: " + report.getAbsolutePath();
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			// If parsing fails, isSuccess stays false and message stays empty, so the reply is
			// handled as a failure below.
			String message = "";
			String prefix;
			JSONObject jsonObjRecv = null;
			Boolean isSuccess = false;
			try {

				jsonObjRecv = new JSONObject(result);
				str2 = "jsonObjRecv = " + jsonObjRecv.toString();

				JSONObject jsonNameValuePairs = jsonObjRecv.getJSONObject("status");
				message = jsonNameValuePairs.getString("message");
				isSuccess = (Boolean) jsonNameValuePairs.get("success");
				str2 = "success = " + isSuccess;
				str2 = "message = " + message;

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The queue entry is removed and the pending flag cleared whether or not the link was
			// returned, so a failed book does not stall the remaining queue.
			if (tag.startsWith("getBookThumbnailLink")) {
				str2 = "bookid = " + tag.substring(21);

				if (isSuccess) {
					String link = "";
					try {
						link = jsonObjRecv.getString("link");
						str2 = "link from json = "+ link;
						downloadThumbnail(tag, link);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}




					if (!bookIdQueue.isEmpty()) {
						// The queue is keyed by counter, so the entry is found by its value: tag
						// "getBookThumbnailLink/502" yields 502.
						Integer key = (Integer) findKeyByValue(bookIdQueue,
								Integer.parseInt(tag.substring(21)));
						str2 = "bookIdQueue remove key = " + key;
						str2 = "bookIdQueue remove bookid = " + tag.substring(21);

						bookIdQueue.remove(key);

					}
					thumbnailRequestPending = false;
					fetchNextThumbnail();


			} else if (tag.startsWith("getPromoDetail_")) {
				// get PromoDetail
				if (isSuccess) {
					try {
						JSONObject databooks = jsonObjRecv.getJSONObject("data");
						if (databooks.equals(null)) {
							isLoading = false;
							if ((progressDialog13 != null)
									&& (progressDialog13.isShowing())) {
								progressDialog13.dismiss();
							}
							return;
						}

						int currentPage = pageIndex;

						try {
							int nextPage = Integer.parseInt(tag.split(":")[1]);

							currentPage = nextPage;
						} catch (Exception localException) {
							prefix = tag + ": "
									+ localException.getStackTrace();

							GlobalVariables.logError();
							currentPage = pageIndex + 1;
						}
						pageIndex = currentPage;
						books.clear();
						totalCount = databooks.getInt("count");
						String promoType = databooks.getString("type");
						// Only the "book" type fills the list; for "subs" the subscriptions array
						// is read but no items are built from it.
						if (promoType.equals("book")) {
							JSONArray booksArray = databooks
									.getJSONArray("books");
							for (int i = 0; i < booksArray.length(); i++) {
								JSONObject bookRow = booksArray.getJSONObject(i);
								str2 = "bookRow = "
										+ bookRow.toString(2);

								int bookId = bookRow.getInt("book_id");
								double book_baht_price = bookRow.optDouble("book_baht_price");
								double book_dollar_price = bookRow.optDouble("book_dollar_price");
								String expire_date = bookRow.getString("expire_date");
								String description = bookRow.getString("description");
								String name = bookRow.getString("book_name");
								String author = bookRow.getString("book_author");
								int publisherId = bookRow.getJSONObject("publisher").getInt("id");
								String publisherName = bookRow.getJSONObject("publisher").getString("name");
								double book_cover_price = bookRow
										.optDouble("book_cover_price");
								String book_baht_price_actual = bookRow
										.getString("book_baht_price_actual");
								String book_dollar_price_actual = bookRow
										.getString("book_dollar_price_actual");
								double book_ratings = bookRow.optDouble("book_ratings");
								String publisher = bookRow
										.getString("book_publisher");
								String imageURL = bookRow.optString(
										"book_thumbnail_path", null);
								String articleCode = bookRow
										.optString("article_code");
								boolean hasStruct = false;

								if (bookRow.optInt("has_struct", 0) == 1)
									hasStruct = true;
								String fileType = bookRow.optString("file_type");
								int rateHallMovie = bookRow.optInt("hall_movie",
										0);
								int rateHallAward = bookRow.optInt("hall_award",
										0);
								int rateHallBestSeller = bookRow.optInt(
										"hall_bestseller", 0);
								boolean hasSubsPackage = false;

								if (bookRow.optInt("has_subs_package", 0) == 1)
									hasSubsPackage = true;
								int subsCatId = bookRow.optInt("subs_id", 0);
								String subsCatName = bookRow.optString("subs_name",
										"Magazine");
								String globalPromo;
								int indexPromo = tag.indexOf(":");
								// Example: tag "getPromoDetail_/ABCDEFGHIJKLMNOP:1" gives
								// "ABCDEFGHIJKLMNOP", which is stored on each item so the detail
								// screen receives it.
								String localPromoCode = tag.substring(16, indexPromo);
								globalPromo = localPromoCode;


								StoreBookItem item = new StoreBookItem(bookId,
										localPromoCode);
								item.bookId = bookId;
								item.bookName = name;
								item.author = author;
								item.publisher = publisher;
								item.bahtPrice = book_baht_price;
								item.coverPrice = book_cover_price;
								item.rating = book_ratings;
								item.thumbnailPath = imageURL;
								item.subsId = subsCatId;
								item.subsName = subsCatName;
								item.hasSubsPackage = hasSubsPackage;
								item.articleCode = articleCode;
								item.hasStruct = hasStruct;
								item.fileType = fileType;
								item.promoCode = globalPromo;
								books.add(item);

								String bookId2 = bookRow.getString("book_id");

								File filePathDir = new File(
										StoragePaths.storeThumbnailsDir
										+ "small/");
								String destination = StoragePaths.storeThumbnailsDir
										+ "small/" + bookId2 + ".jpgmeb";

								if (!filePathDir.isDirectory()) {

									boolean hasDirCreated = filePathDir.mkdirs();
									str2 = "hasDirCreated = "
											+ hasDirCreated;
								}

								// Only books without a local thumbnail file are handled. A usable
								// thumbnail path (not null, not the text "null", not empty) is
								// downloaded directly as path + "small.gif". Otherwise the id is
								// queued for a link request, unless it is already queued.
								if (!(new File(destination)).exists()) {
									if ((imageURL != null)
											&& (!(imageURL.equals("null")))
											&& (!(imageURL.equals("")))) {
										String bookArtworkURL = imageURL + "small.gif";
										new DownloadTask(
												"downloadThumbnailByUrl/" + bookId,
												destination, this)
											.execute(new String[] { bookArtworkURL });
									} else if (!(bookIdQueue.containsValue(Integer.parseInt(bookId2)))) {

										queueCounter += 1;
										bookIdQueue.put(
												new Integer(queueCounter),
												Integer.valueOf(bookId));
									}
								}
							}
							// Get the InputMethodManager
							getApplicationContext();
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							// Hide the keyboard
							imm.hideSoftInputFromWindow(
									searchInput.getWindowToken(), 0);

							// The list is refreshed first, then the thumbnail queue filled above
							// starts draining.
							updateResultList();
							fetchNextThumbnail();
						} else if (promoType.equals("subs")) {
							JSONArray subsArray = databooks.getJSONArray("subscriptions");
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Maps the server's status message to a titled alert, and its Ok button
					// returns to scanning. matches() is a full regex match, and these codes hold
					// only letters and underscores, so it compares the whole text.
					if ((result != null) && !result.equals("") && (message != null)) {
						AlertDialog.Builder alert = new AlertDialog.Builder(this);
						alert.setIcon(R.drawable.info);
						alert.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								resumeScanning();
							}
						});
						if (message.matches("STOREUsSearchBkErrorData")) {

							alert.setTitle("Search Error");
							alert.setMessage("Search Book Error");

						} else if (message.matches("STOREUsSearchBkNotFoundBook")) {
							alert.setTitle("Search not found");
							alert.setMessage("There is no result found");

						} else if (message.matches("STOREgetPromoDetail_InvalidInputPromoCode")) {
							alert.setTitle("Invalid input PromoCode");
							alert.setMessage("PromoCode ไม่ถูกต้อง");

						} else if (message.matches("STOREgetPromoDetail_PromoCodeWasUsedException")) {
							alert.setTitle("PromoCode was used");
							alert.setMessage("PromoCode ถูกใช้ไปแล้ว");

						} else if (message.matches("STOREgetPromoDetail_ExpiredPromoCode")) {
							alert.setTitle("Expired PromoCode");
							alert.setMessage("PromoCode หมดอายุ");

						} else if (message.matches("STOREgetPromoDetail_NotFoundException")) {
							alert.setTitle("PromoCode not found");
							alert.setMessage("ไม่พบ PromoCode ที่กรอกในระบบ กรุณาตรวจสอบความถูกต้องอีกครั้ง");

						} else if (message.matches("STOREgetPromoDetail_InvalidToken") ||
								message.matches("STOREgetPromoDetail_InvalidInputResultPerPage") ||
								message.matches("STOREgetPromoDetail_InvalidInputPageNo") ||
								message.matches("STOREgetPromoDetail_InvalidInputToken")) {
							alert.setTitle("Connection problem");
							alert.setMessage("การเชื่อมต่อมีปัญหา กรุณา Login ใหม่อีกครั้ง");

						}else {
							alert.setTitle("Search Error");
							alert.setMessage("unknown error : " + message);
						}
						alert.show();
					} else {
						// An empty reply ends up here.
						showDialog("Connection Error", "Cannot connect to server");

					}

				}

				// Runs after both success and failure: the loading flag is cleared so new requests
				// can pass the send guard, the progress dialog is dismissed and the keyboard
				// hidden.
				isLoading = false;
				if ((progressDialog13 != null)
						&& (progressDialog13.isShowing())) {
					progressDialog13.dismiss();
				}
				getApplicationContext();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			}
			else if (tag.startsWith("userSearchBooks_")) {
				// get book result from search
				if (isSuccess) {
					try {
						int currentPage;
						JSONObject databooks = jsonObjRecv.getJSONObject("data");
						if (databooks.equals(null)) {
							this.isLoading = false;
							if (this.progressDialog13.isShowing()) {
								this.progressDialog13.dismiss();
							}
							return;
						}

						JSONArray booksArray = databooks.getJSONArray("books");

						this.totalCount = databooks.getInt("count");
						currentPage = this.pageIndex;
						try {
							int nextPage = Integer.parseInt(tag.split(":")[1]);

							currentPage = nextPage;
						} catch (Exception localException) {
							prefix = tag + ": "
									+ localException.getStackTrace();

							GlobalVariables.logError();
							currentPage = this.pageIndex + 1;
						}
						this.pageIndex = currentPage;
						this.books.clear();

						for (int i = 0; i < booksArray.length(); i++) {

							JSONObject bookRow = booksArray.getJSONObject(i);
							str2 = "bookRow = " + bookRow.toString(2);
							int bookId = bookRow.getInt("book_id");
							String name = bookRow.getString("book_name");
							String author = bookRow.getString("book_author");
							String publisher = bookRow
									.getString("book_publisher");
							double book_cover_price = bookRow
									.optDouble("book_cover_price");
							double book_baht_price = bookRow
									.optDouble("book_baht_price");

							double book_dollar_price = bookRow
									.optDouble("book_dollar_price");
							double book_ratings = bookRow.optDouble("book_ratings");

							String imageURL = bookRow.optString(
									"book_thumbnail_path", null);
							String articleCode = bookRow
									.optString("article_code");
							boolean hasStruct = false;

							if (bookRow.optInt("has_struct", 0) == 1)
								hasStruct = true;
							String fileType = bookRow.optString("file_type");
							int rateHallMovie = bookRow.optInt("hall_movie", 0);
							int rateHallAward = bookRow.optInt("hall_award", 0);
							int rateHallBestSeller = bookRow.optInt(
									"hall_bestseller", 0);
							boolean hasSubsPackage = false;

							if (bookRow.optInt("has_subs_package", 0) == 1)
								hasSubsPackage = true;
							int subsCatId = bookRow.optInt("subs_id", 0);
							String subsCatName = bookRow.optString("subs_name",
							"Magazine");

							// Built without a promo code, unlike promo results.
							StoreBookItem item = new StoreBookItem(bookId);
							item.bookId = bookId;
							item.bookName = name;
							item.author = author;
							item.publisher = publisher;
							item.bahtPrice = book_baht_price;
							item.coverPrice = book_cover_price;
							item.rating = book_ratings;
							item.thumbnailPath = imageURL;
							item.subsId = subsCatId;
							item.subsName = subsCatName ;
							item.hasSubsPackage = hasSubsPackage ;
							item.articleCode = articleCode;
							item.hasStruct = hasStruct ;
							item.fileType = fileType;
							books.add(item);

							String bookId2 = bookRow.getString("book_id");

							File filePathDir = new File(
									StoragePaths.storeThumbnailsDir
									+ "small/");
							String destination = StoragePaths.storeThumbnailsDir
									+ "small/" + bookId2 + ".jpgmeb";

							if (!filePathDir.isDirectory()) {
								// if it does not exsit, create one

								boolean hasDirCreated = filePathDir.mkdirs();
								str2 = "hasDirCreated = " + hasDirCreated;
							}

							if (!(new File(destination)).exists()) {
								if ((imageURL != null)
										&& !imageURL.equals("null")
										&& !imageURL.equals("")) {
									String bookArtworkURL = imageURL + "small.gif";
									new DownloadTask("downloadThumbnailByUrl/"
											+ bookId, destination, this)
									.execute(new String[] { bookArtworkURL });
								} else if (!bookIdQueue.containsValue(Integer.parseInt(bookId2))) {
									// queue the book for a thumbnail link request

									queueCounter += 1;

									// The int id is boxed to an Integer, matching the Integer
									// lookup in findKeyByValue.
									bookIdQueue.put(new Integer(
											queueCounter), bookId);
								}

							}
						}
						// Get the InputMethodManager
						getApplicationContext();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						// Hide the keyboard
						imm.hideSoftInputFromWindow(
								searchInput.getWindowToken(), 0);
						updateResultList();
						fetchNextThumbnail();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if ((result != null) && !result.equals("") && (message != null)) {
						AlertDialog.Builder alert = new AlertDialog.Builder(
								this);
						alert.setIcon(R.drawable.info);
						alert.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int i) {
								resumeScanning();

							}
						});
						if (message.matches("STOREUsSearchBkErrorData")) {

							alert.setTitle("Search Error");
							alert.setMessage("Search Book Error");

						} else if (message
								.matches("STOREUsSearchBkNotFoundBook")) {

							alert.setTitle("Search not found");
							alert.setMessage("There is no result found");

						} else {
							alert.setTitle("Search Error");
							alert.setMessage("unknown error : " + message);
						}
						alert.show();
					} else {
						showDialog("Connection Error",
						"Cannot connect to server");

					}

				}

				isLoading = false;
				if ((progressDialog13 != null)
						&& (progressDialog13.isShowing())) {
					progressDialog13.dismiss();
				}
				getApplicationContext();
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// Hide the keyboard
				imm.hideSoftInputFromWindow(
						searchInput.getWindowToken(), 0);
			}

		}
		super.onApiResult(tag, result);
	}

	/**
	 * The first call creates the adapter over the shared books list and sets the item click
	 * handler once; later calls only notify, since the adapter already holds the same list.
	 */
	public final void updateResultList() {
		resultList.setVisibility(View.VISIBLE);
		setOverlayVisibility(View.INVISIBLE);
		if (needsAdapter) {
			needsAdapter = false;

			resultAdapter = new BookCellAdapter(this, books, "Scan");

			resultList.setAdapter(resultAdapter);

			resultList.setOnItemClickListener(new ItemClickHandler(this));
		} else {
			resultAdapter.notifyDataSetChanged();
		}
	}



	@Override
	public final void onCleanup() {


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1, 2 and 3 are the cases handled in onOptionsItemSelected.
		menu.add(0, 1, 0, "Back To Shelf")
		.setIcon(R.drawable.menu_shelf);
		menu.add(0, 2, 1, "View Cart").setIcon(R.drawable.nav_cart);
		menu.add(0, 3, 2, "Search").setIcon(R.drawable.menu_search);

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;
		switch (item.getItemId()) {

		case 1:
			intent = new Intent(getApplicationContext(),
					MainTabViewActivity.class);
			startActivity(intent);
			break;
		case 2:
			// The cart screen opens only when the cart holds at least one item; otherwise an alert
			// explains why.
			if (GlobalVariables.cart.items.size() <= 0)
				showAlertMessage("No book in cart, please add book to cart button before check out \n \n ไม่พบหนังสือในตะกร้า กรุณาเลือกหนังสือลงตะกร้าก่อน Check Out");
			else {
				Intent result = new Intent(getApplicationContext(),
						MyCartActivity.class);
				startActivityForResult(result, 0);
			}
			break;
		case 3:

			intent = new Intent(getApplicationContext(),
					StoreSearchMainActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	/**
	 * Releases the camera while in the background. The callback is detached before stopPreview so
	 * no frame reaches the scanner afterwards, and previewPending is set so resumeScanning
	 * restarts the preview later. camera is nulled so onResume knows to reopen it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		paused = true;

		new StringBuilder("PAUSE").append(camera == null).toString();
		previewPending = true;
		if (camera != null) {
			focusEnabled = false;
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}

	}

	/**
	 * Replaces the handler and, if the camera was released, reopens it and swaps a new
	 * CameraPreview into the frame, removing the old view first. Any exception is swallowed, which
	 * leaves camera as it was.
	 */
	@Override
	public void onResume() {
		new StringBuilder("RESUME").append(camera != null).toString();
		super.onResume();
		paused = false;
		try {
			handler = new Handler();
			if (camera == null) {
				camera = openCamera();

				cameraPreview = new CameraPreview(this, camera,
						previewCallback, autoFocusCallback);

				previewFrame = (FrameLayout) findViewById(R.id.cameratest_preview);
				previewFrame.removeAllViews();
				previewFrame.addView(cameraPreview);
			}
		} catch (Exception e) {
			String str = "Exception: " + e;
		}
		new StringBuilder("RESUME").append(camera != null).toString();
	}



	/**
	 * Shows the offline alert on each scroll callback while offline. Otherwise it records the
	 * visible window and loads more when the last row is visible and the list holds only full
	 * pages. Example: first 15, visible 5, total 20 gives 20 >= 20 and 20 % 20 == 0, so the next
	 * page is requested.
	 */
	@Override
	public void onScroll(final AbsListView view, final int firstItem, final int visibleItem,
			final int totalItem) {

		String strTotal;
		if (!(isNetworkAvailable()))
			if ("BRAND_B".equals("BRAND_A"))
				showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			else
				showAlertMessage("No internet connection. Cannot load website");
		else {
			boolean loadMore = firstItem + visibleItem >= totalItem;

			firstVisibleItem = firstItem;
			visibleItemCount = visibleItem;
			strTotal = "firstVisibleItem" + firstItem
					+ "  visibleItemCount" + visibleItem
					+ "  totalItemCount" + totalItem;
			if (loadMore && (totalItem > 0) && (totalItem % pageSize == 0)) {
				strTotal = "LoadmorefirstVisibleItem" + firstItem
				+ "  visibleItemCount" + visibleItem
				+ "  totalItemCount" + totalItem;
				// If the box text differs from the last searched text, paging restarts from an
				// empty list before the request.
				if (!this.lastQuery.contentEquals(searchInput.getText())) {
					this.pageIndex = 0;
					this.books.clear();
					updateResultList();
				}
				searchBooks(String.valueOf(searchInput.getText()), "ISBN","All", "Date", "Descending");
			}
		}


	}

	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
	}

	static {
		// Loads the native iconv library when the class is first loaded, before onCreate creates
		// an ImageScanner.
		System.loadLibrary("iconv");

	}

}
