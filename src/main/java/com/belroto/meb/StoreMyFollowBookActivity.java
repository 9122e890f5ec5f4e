/*
 * Shows the signed-in user's followed books from a store API and switches to an edit view that
 * lists followed categories, publishers and authors for removal. Every request goes out through
 * BookDownloadStartTask or DownloadTask with a key string. onApiResult routes each reply by the
 * prefix of that key, so keys and reply branches must stay in step. The book list is paged 30
 * items at a time as the list scrolls to its end, with one placeholder row (bookId -1) shown while
 * a page is in flight. Covers with no path in the page data are queued in thumbnailQueue and
 * fetched one at a time through a link request.
 */
package com.belroto.meb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BookCellAdapter;
import unnamed.BookDownloadStartTask;
import unnamed.BookItem;
import unnamed.DownloadTask;
import unnamed.EditFollowAdapter;
import unnamed.FollowEntry;
import unnamed.StoragePaths;
import unnamed.StoreMyFollowBookItemClickListener;
import unnamed.StoreMyFollowBookRefreshTask;

/**
 * The list's scroll callbacks drive paging, so this activity registers itself as the list's
 * OnScrollListener.
 */
public class StoreMyFollowBookActivity extends ASKActivity implements OnScrollListener {

	public StoreMyFollowBookActivity() {
		Environment.getExternalStorageDirectory();

		// Keys start at 0 and are incremented before each insert, so the first queued book gets
		// key 1.
		thumbnailCounter = 0;
		// runnable is the single refresh task that drawBooks and the thumbnail handler post.
		runnable = new StoreMyFollowBookRefreshTask(this);
	}

	/**
	 * Set when a page request goes out and cleared when its reply is handled; once totalCount is
	 * known, loadBooks refuses to send while this is true.
	 */
	private Boolean loading = false;
	/**
	 * Index of the last page received; -1 means none yet, so the next request asks for page 0.
	 */
	private int currentPageTab = -1;
	private int currentPage;
	/**
	 * Item count reported by the server with each page; it stays 0 until the first successful
	 * page, and 0 disables the paging guard in loadBooks.
	 */
	private int totalCount = 0;

	/**
	 * Holds BookItem rows and is the same list the adapter draws, so it is cleared and refilled in
	 * place rather than replaced.
	 */
	private ArrayList books;
	private ProgressDialog loadingDialog;

	private int thumbnailCounter;
	/**
	 * Maps ascending counter keys to bookIds; firstKey is the oldest entry and is the book whose
	 * link is currently requested.
	 */
	private SortedMap thumbnailQueue;

	private Runnable runnable;

	/**
	 * Last scroll window, used to decide whether a finished cover download belongs to a row on
	 * screen.
	 */
	private int firstVisibleItem = 0;
	private int visibleItemCount = 0;

	private ListView bookList;
	private BookCellAdapter bookAdapter;

	private RelativeLayout followLayout;
	private RelativeLayout editLayout;
	private Button editButton;
	private ListView editList;
	private ImageButton searchButton;
	private ImageButton cartButton;
	private EditFollowAdapter editAdapter;

	/**
	 * Rebuilt in place on each follow-list reply; the edit adapter keeps a reference to this list.
	 */
	ArrayList followList;
	boolean editMode = false;

	/**
	 * The adapter is built once; later draws only post the refresh runnable.
	 */
	private Boolean firstDraw = true;

	/**
	 * Returns null until drawBooks has run once, because bookAdapter is assigned only there.
	 */
	public static BookCellAdapter getBookAdapter(
			StoreMyFollowBookActivity activity) {
		return activity.bookAdapter;
	}

	private void updateEditMode() {
		if (editMode == true) {
			followLayout.setVisibility(View.GONE);
			editLayout.setVisibility(View.VISIBLE);
			editButton.setText("Done");

			// The adapter is created over followList the first time. Later follow-list replies
			// clear and refill that same list, so notifyDataSetChanged is enough to show them.
			if (editAdapter == null) {
				editAdapter = new EditFollowAdapter(this, StoreMyFollowBookActivity.this, followList);
				editList.setAdapter(editAdapter);
			} else {
				editAdapter.notifyDataSetChanged();
			}

		} else {
			followLayout.setVisibility(View.VISIBLE);
			editLayout.setVisibility(View.GONE);
			editButton.setText("Edit Following");

			// Every exit from edit mode, including the call at the end of onCreate, refetches the
			// book list from page 0.
			resetList();
		}
	}

	/**
	 * Sends userGetFollowList with the token and is_detail 1. The reply fills followList and
	 * enters edit mode. A JSON error here is only printed, and the request is still sent.
	 */
	final void loadFollowList() {
		String urlStr = "https://store.example/private/api/released/index.php";
		String tag = "Store";
		String apiId;

		apiId = "userGetFollowList";
		JSONObject jsonObj = new JSONObject();
		String token = GlobalVariables.currentUser.token;
		try {
			jsonObj.put("token", token);
			jsonObj.put("is_detail", 1);

			String msg = "jsonObj for " + apiId + " = " + jsonObj.toString();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// The key is the bare apiId, which the reply branch matches with startsWith.
		new BookDownloadStartTask(apiId, tag, apiId, jsonObj, this, false)
				.execute(urlStr);

	}

	public final static ListView getBookList(
			StoreMyFollowBookActivity storeBookActivity) {

		return storeBookActivity.bookList;
	}

	private void drawBooks() {
		String msg = Thread.currentThread().getName()
				+ " call drawBooks()";

		// The adapter and click listener are attached once over books; later calls repaint through
		// the runnable on the UI thread, so calling this from a background thread is allowed.
		if (firstDraw) {
			firstDraw = false;
			bookAdapter = new BookCellAdapter(this, books, "My Follow");
			bookList.setAdapter(bookAdapter);
			bookList.setOnItemClickListener(new StoreMyFollowBookItemClickListener(this));
		} else {
			runOnUiThread(runnable);
		}

	}

	/**
	 * Scans every row without stopping early, so if a bookId appears twice the last match wins; it
	 * returns null when books is null or no row matches.
	 */
	private String getThumbnailPath(final int bookId) {
		String bookImagePath = null;
		if (books == null)
			return bookImagePath;
		for (BookItem book : (ArrayList<BookItem>) books) {
			if (book.bookId == bookId)
				bookImagePath = book.thumbnailPath;
		}
		return bookImagePath;

	}

	/**
	 * Removes later duplicates by bookId, keeping the first occurrence, then removes placeholder
	 * rows. For example, ids [5,7,5,-1] become [5,7,-1] and then [5,7], and the method returns 1.
	 * Placeholders are collapsed by the first pass, so the count is at most 1. It returns -1 when
	 * books is null.
	 */
	private int removeLoadingRows() {
		if (books == null)
			return -1;

		if (books != null) {
			for (int j = 0; j < books.size(); j++) {
				BookItem b1 = ((BookItem) books.get(j));
				for (int i = j + 1; i < books.size(); i++) {
					BookItem b2 = ((BookItem) books.get(i));
					if (b1.bookId == b2.bookId) {
						books.remove(i);
						// Step back because removal shifts the next element into index i.
						i--;
					}
				}
			}
		}
		int countRemove = 0;
		for (int i = 0; i < books.size(); i++) {
			BookItem item = (BookItem) books.get(i);
			if (item.bookId == -1) {
				books.remove(i);
				i--;
				countRemove++;
			}

		}
		return countRemove;

	}

	/**
	 * Clears the error text, empties books in place, starts a fresh thumbnail queue and rewinds to
	 * page 0. totalCount and loading keep their values. With currentPageTab at -1 the page term in
	 * the loadBooks guard is 0, so the reload is blocked only while a request is still marked
	 * loading.
	 */
	private void resetList() {
		TextView textViewToChange = (TextView) this
				.findViewById(R.id.mybookactivity_errormsg);
		textViewToChange.setText("");
		textViewToChange.setVisibility(View.GONE);

		if (books == null) {
			books = new ArrayList();
		} else {
			books.clear();
		}
		thumbnailQueue = new TreeMap();
		thumbnailQueue.clear();
		currentPageTab = -1;
		loadBooks();
	}

	public final void openSearch() {
		Intent intent = new Intent(getApplicationContext(),
				StoreSearchMainActivity.class);
		startActivity(intent);

	}

	/**
	 * Shows an alert and returns when offline. A negative id, such as the placeholder row's -1,
	 * opens nothing. The cover path is looked up so the detail screen can reuse the cached
	 * thumbnail.
	 */
	public final void openBookDetail(int bookId) throws IOException {
		if (!this.isNetworkAvailable()) {
			if ("NIP".equals("ASK"))
				showAlertMessage("Internet connection appears to be offline \n"
						+ "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			else
				showAlertMessage("No internet connection. Cannot load website.");
			return;
		}
		if (bookId >= 0) {
			Intent intent = new Intent(getApplicationContext(),
					StoreBookDetailActivity.class);
			intent.putExtra("bookId", bookId);
			intent.putExtra("bookThumbnailPath", getThumbnailPath(bookId));
			startActivityForResult(intent, 0);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Global state is initialized here if missing, because later requests read
		// currentUser.token.
		if (GlobalVariables.currentUser == null)
			GlobalVariables.initialize(this);
		// Tablets get the magazine layout; both layouts must provide every view id looked up
		// below.
		boolean toShowMagazineTab = GlobalVariables.isTablet(this);

		if (toShowMagazineTab) {
			setContentView(R.layout.myfollowbookactivity_magazine);
		} else {
			setContentView(R.layout.myfollowbookactivity);
		}

		bookList = (ListView) this
				.findViewById(R.id.mybookactivity_thumbnailList);
		bookList.setBackgroundResource(R.drawable.storebook_book_bg);
		bookList.setOnScrollListener(this);

		followLayout = (RelativeLayout) this
				.findViewById(R.id.mybookactivity_followlayout);
		editLayout = (RelativeLayout) this
				.findViewById(R.id.mybookactivity_editlayout);

		editButton = (Button) this
				.findViewById(R.id.mybookactivity_editbutton);
		editList = (ListView) this
				.findViewById(R.id.mybookactivity_editfollowlist);
		// Outside edit mode this only requests the follow list; edit mode is entered when that
		// reply succeeds or fails with the not-found message.
		editButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (editMode == true) {
					setEditMode(false);
				} else {
					loadFollowList();
				}
			}
		});

		searchButton = (ImageButton) this
				.findViewById(R.id.mybookactivity_searchbutton);
		cartButton = (ImageButton) this
				.findViewById(R.id.mybookactivity_cartbutton);

		searchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openSearch();
			}
		});

		cartButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (GlobalVariables.cart == null)
					GlobalVariables.initialize(StoreMyFollowBookActivity.this);

				// An empty cart shows a centred toast; otherwise the cart screen opens for a
				// result.
				if (GlobalVariables.cart.items.size() <= 0) {
					String text = "No book in cart.\n \n "
							+ "ไม่พบหนังสือในตะกร้า";
					Toast toast = Toast.makeText(
							StoreMyFollowBookActivity.this, text,
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER,
							toast.getXOffset() / 2,
							toast.getYOffset() / 2);
					toast.show();
				} else {

					startActivityForResult(new Intent(
							getApplicationContext(),
							MyCartActivity.class), 0);
				}

			}

		});

		// updateEditMode with editMode false calls resetList, so the first page is requested
		// during onCreate.
		editMode = false;
		updateEditMode();

	}

	@Override
	protected void onPause() {
		// onApiResult reads this flag to avoid showing a dialog while the activity is not in the
		// foreground.
		paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		paused = false;

		// onResume runs right after onCreate as well, so two first-page requests can go out;
		// totalCount is still 0, so the guard does not stop the second. Their rows are appended
		// twice and then collapsed by the duplicate pass in removeLoadingRows.
		if (editMode == true) {
			loadFollowList();
		} else {
			resetList();
		}
		super.onResume();

	}

	private void loadBooks() {

		if (!this.isNetworkAvailable()) {
			if ("NIP".equals("ASK"))
				showAlertMessage("Internet connection appears to be offline \n"
						+ "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			else
				showAlertMessage("No internet connection. Cannot load website.");
			return;
		}

		// This guard applies only once a count is known. The first request always goes out; later
		// ones stop while one is in flight or when the next page would start past totalCount.
		if (((loading) || ((currentPageTab + 1) * 30 >= this.totalCount))
				&& (this.totalCount > 0))
			return;

		currentPage = currentPageTab;

		// The next page follows the last one received. For example, after page 1 arrives
		// currentPageTab is 1, reqPage is 2 and item_no is 60. With totalCount 75, the guard would
		// then block the request after page 2, since 3*30=90 is at least 75.
		int reqPage = currentPage + 1;
		String tag;
		String apiId;
		String urlStr;
		JSONObject jsonObj;
		urlStr = "https://store.example/private/api/released/index.php";
		tag = "Store";

		apiId = "userGetFollowBooks";
		String token = GlobalVariables.currentUser.token;
		jsonObj = new JSONObject();
		try {
			jsonObj.put("token", token);

			jsonObj.put("item_no", reqPage * 30);
			jsonObj.put("app_id", "YOUR_APP_ID");
			String msg = "jsonObj for " + apiId + " = "
					+ jsonObj.toString(5);
			GlobalVariables.logInfo();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		boolean noThreaded = false;
		noThreaded = "ASK".equals("NIP");

		if (currentPageTab == 0 && noThreaded) {
			loading = true;

			Activity showParent = this.getParent();
			if (showParent == null) {
				showParent = this;

			}
			if (loadingDialog == null || !loadingDialog.isShowing())
				loadingDialog = ProgressDialog.show(showParent,
						"Connect to Server", "Loading ... Please wait", true,
						false);
		} else {
			// Removing before adding leaves exactly one placeholder row at the end of the list
			// while the page loads.
			loading = true;
			removeLoadingRows();
			addLoadingRows(1);
			drawBooks();
		}
		// the requested page follows the ':' in the key and is read back from the response key
		new BookDownloadStartTask(apiId + "_/:" + reqPage, tag, apiId, jsonObj, this, false)
				.execute(urlStr);

	}

	/**
	 * Appends one placeholder whose bookId is -1. removeLoadingRows deletes rows with that id, and
	 * openBookDetail ignores them.
	 */
	private void addLoadingRows(int total) {
		int noAdd = 1;
		for (int i = 0; i <= noAdd - 1; i++) {
			BookItem book = new BookItem(-1);
			book.bookId = -1;

			book.bookName = "loading...";
			book.author = "loading...";
			book.publisher = "loading...";

			book.setThumbnailPath("loading...");
			book.bahtPrice = 0;
			book.coverPrice = 0;
			book.rating = 0;

			books.add(book);
		}

	}

	/**
	 * Routes a reply by its key. Cover-download keys are checked first, then the remaining replies
	 * are parsed for status.success and status.message before the prefix branches.
	 * super.onApiResult runs at the end unless a branch returns early.
	 */
	@Override
	public void onApiResult(String apiId, String result) {
		String responseMsg = "get response key" + apiId + " result " + result;
		GlobalVariables.logDebug();
		if (GlobalVariables.currentUser == null)
			GlobalVariables.initialize(this);
		if (apiId == null)
			GlobalVariables.logError();
		if (result == null)
			GlobalVariables.logError();
		// Keys look like "downloadThumbnailByUrl/42": splitting on '/' gives
		// ["downloadThumbnailByUrl","42"]. The two-slot token array means the key may hold only
		// one '/'.
		if (apiId.contains("downloadThumbnailByUrl")) {

			String receiveMsg = "receieve response for thumbnail request" + result;

			StringTokenizer st = new StringTokenizer(apiId, "/");

			String[] tokensIn = new String[2];
			int i = 0;
			while (st.hasMoreElements()) {
				tokensIn[i] = st.nextToken();
				i++;
			}
			final String bookId = tokensIn[1];
			String bookIdMsg = "thumbnail bookId = " + bookId;
			// The list is repainted only if the finished cover belongs to a row in the last
			// recorded visible window.
			for (int offSetCount = firstVisibleItem; offSetCount < firstVisibleItem
					+ visibleItemCount; offSetCount++) {

				final BookItem cellModel = (BookItem) bookList
						.getItemAtPosition(offSetCount);

				if (cellModel.bookId == Integer.parseInt(bookId)) {
					runOnUiThread(runnable);
					break;
				}
			}
		} else if (apiId.startsWith("downloadThumbnail/")) {

			StringTokenizer st = new StringTokenizer(apiId, "/");

			String[] tokensIn = new String[2];
			int i = 0;
			while (st.hasMoreElements()) {
				tokensIn[i] = st.nextToken();
				i++;
			}
			final String bookId = tokensIn[1];
			String bookIdMsg = "thumbnail bookId = " + bookId;

			File pdfDir = new File(StoragePaths.storeThumbnailsDir
					+ "small/");
			if (!pdfDir.isDirectory()) {
				boolean hasDirCreated = pdfDir.mkdirs();
				String dirMsg = "hasDirCreated = " + hasDirCreated;

			}

			File newFile = new File(pdfDir, bookId + ".jpgmeb");

			try {
				FileWriter fileWriter = new FileWriter(newFile);
				BufferedWriter out = new BufferedWriter(fileWriter, 8 * 1024);
				out.write(result);
				String savedMsg = "Report successfully saved to: "
						+ newFile.getAbsolutePath();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {

			// success stays false and msg stays empty when the result is empty or fails to parse,
			// which sends the book branch to its failure path.
			Boolean success = false;
			String msg = "";

			Boolean jsonError = false;

			JSONObject jsonObjRecv = null;

			if (result == null || result == "") {
			} else {
				try {

					jsonObjRecv = new JSONObject(result);
					String recvMsg = "jsonObjRecv = "
							+ jsonObjRecv.toString();
					JSONObject statusRow = jsonObjRecv
							.getJSONObject("status");
					if (statusRow == null) {
						showAlertMessage("No internet connection. Cannot load website.");
						TextView textViewToChange = (TextView) this
								.findViewById(R.id.mybookactivity_errormsg);
						textViewToChange
								.setText("No internet connection. Cannot load website.");
						textViewToChange.setVisibility(View.VISIBLE);
						if (loadingDialog != null
								&& loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						return;
					}
					msg = statusRow.getString("message");
					success = (Boolean) statusRow.get("success");
					String successMsg = "success = " + success;
					String messageMsg = "message = " + msg;
					String defaultMsg = "Default case of result"
							+ jsonObjRecv.toString();
				} catch (JSONException e) {
					e.printStackTrace();
					jsonError = true;
				}
			}

			if (apiId.startsWith("userGetFollowBooks_")) {
				if (success) {
					GlobalVariables.logDebug();
					JSONObject jsonObj;
					try {
						jsonObj = jsonObjRecv.getJSONObject("data");

						if (jsonObj == null || jsonObj.equals(null)) {
							loading = false;
							removeLoadingRows();
							drawBooks();

							showAlertMessage("No internet connection. Cannot load website.");
							TextView textViewToChange = (TextView) this
									.findViewById(R.id.mybookactivity_errormsg);
							textViewToChange
									.setText("No internet connection. Cannot load website.");
							textViewToChange.setVisibility(View.VISIBLE);
							if (loadingDialog != null
									&& loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
							return;

						}

						String name = "books";

						JSONArray setDetails = jsonObj.getJSONArray(name);
						// The count is refreshed from every page, so it feeds the paging guard in
						// loadBooks.
						this.totalCount = jsonObj.getInt("count");

						int prevPage = currentPageTab;
						try {
							int second = 1;
							String regex = ":";
							// The page number is read back from the key. For example,
							// "userGetFollowBooks_/:2" splits on ':' into
							// ["userGetFollowBooks_/","2"], giving 2. If parsing fails, the page
							// is assumed to be the next one.
							String[] tokens = apiId.split(regex);

							currentPageTab = Integer.parseInt(tokens[second]);
						} catch (Exception e) {
							String s = apiId + ": " + e.getStackTrace();
							GlobalVariables.logError();
							currentPageTab = currentPageTab + 1;
						}

						String totalMsg = "total cache book: " + setDetails.length()
								+ " currentPageTab: " + currentPageTab;
						// The error text is cleared only when the page has books, so an empty page
						// leaves any earlier message in place.
						if (setDetails.length() > 0) {
							TextView textViewToChange = (TextView) this
									.findViewById(R.id.mybookactivity_errormsg);
							textViewToChange.setText("");
							textViewToChange.setVisibility(View.GONE);
						}

						for (int i = 0; i < setDetails.length(); i++) {
							JSONObject bookRow = setDetails.getJSONObject(i);
							String rowMsg = "bookRow = "
									+ bookRow.toString(2);
							// book_id, book_name, book_author and book_publisher are required; a
							// missing one throws into the outer catch, which only clears loading.
							// The optional prices and rating come from optDouble and are NaN when
							// absent.
							int bookId = bookRow.getInt("book_id");
							String bookName = bookRow.getString("book_name");
							String bookAuthor = bookRow
									.getString("book_author");
							String bookPublisher = bookRow
									.getString("book_publisher");

							double bookCoverPrice = bookRow
									.optDouble("book_cover_price");
							double bookBahtPrice = bookRow
									.optDouble("book_baht_price");
							double bookDollarPrice = bookRow
									.optDouble("book_dollar_price");

							double ratings = bookRow.optDouble("book_ratings");
							String bookThumbnailPath = bookRow
									.optString("book_thumbnail_path", null);
							String articleCode = bookRow
									.optString("article_code");
							int structTemp = bookRow.optInt("has_struct", 0);
							final boolean hasStruct = structTemp == 1 ? true
									: false;

							String fileType = bookRow.optString("file_type");

							int mebHallMovie = bookRow.optInt("hall_movie", 0);
							int mebHallAward = bookRow.optInt("hall_award", 0);
							int mebHallBestseller = bookRow.optInt(
									"hall_bestseller", 0);

							final boolean hasSubsPackage = bookRow.optInt(
									"has_subs_package", 0) == 1 ? true : false;
							int subsId = bookRow.optInt("subs_id", 0);
							String subsName = bookRow.optString("subs_name",
									"Magazine");

							{
								BookItem bookItem = new BookItem(bookId);
								bookItem.bookId = bookId;
								bookItem.bookName = bookName;
								bookItem.author = bookAuthor;
								bookItem.publisher = bookPublisher;

								bookItem.bahtPrice = bookBahtPrice;
								bookItem.coverPrice = bookCoverPrice;

								bookItem.rating = ratings;
								bookItem.thumbnailPath = bookThumbnailPath;

								bookItem.subsId = subsId;
								bookItem.subsName = subsName;
								bookItem.hasSubsPackage = hasSubsPackage;
								bookItem.articleCode = articleCode;
								bookItem.hasStruct = hasStruct;
								bookItem.fileType = fileType;

								books.add(bookItem);
							}

							String bookIdStr = bookRow.getString("book_id");
							File pdfDir = new File(
									StoragePaths.storeThumbnailsDir
											+ "small/");
							String compStr = StoragePaths.storeThumbnailsDir
									+ "small/" + bookIdStr + ".jpgmeb";
							File bookPathFile = new File(compStr);
							if (!pdfDir.isDirectory()) {
								boolean hasDirCreated = pdfDir.mkdirs();
								String dirMsg = "hasDirCreated = " + hasDirCreated;

							}
							// A cover already cached on disk is never fetched again.
							boolean thumbnailExist = bookPathFile.exists();
							if (thumbnailExist == false) {

								String thumbnailPath = bookThumbnailPath;
								if (thumbnailPath == null
										|| thumbnailPath.equals("null")
										|| thumbnailPath.equals("")) {
									// no link to fetch from: queue the book once
									if (!thumbnailQueue.containsValue(Integer
											.parseInt(bookIdStr))) {

										thumbnailCounter++;

										String queueMsg = "thumbnail not found!: "
												+ bookIdStr
												+ " adding to queue in "
												+ thumbnailCounter;
										thumbnailQueue.put(
												new Integer(thumbnailCounter),
												bookId);

									}
									// Books with no thumbnail path are left to the queue chain
									// that requestNextThumbnail starts after the loop.
									continue;
								}

								// Page-supplied paths get "small.gif" appended before download.
								// Links fetched through the queue are used exactly as returned.
								String file_extn = "small.gif";
								thumbnailPath += file_extn;
								String linkMsg = "thumbnail not found. get from link: "
										+ thumbnailPath;

								new DownloadTask(
										"downloadThumbnailByUrl/" + bookId,
										compStr, this)
										.execute(thumbnailPath);

							}
						}
						// The page is done: allow the next request, drop the placeholder, repaint
						// and start fetching queued covers.
						loading = false;
						removeLoadingRows();
						drawBooks();
						requestNextThumbnail();

						if (loadingDialog != null
								&& loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}

					} catch (JSONException e) {
						loading = false;
						e.printStackTrace();
					}
				} else {
					String successMsg = "success " + success;
					GlobalVariables.logDebug();
					loading = false;
					removeLoadingRows();
					drawBooks();

					if (loadingDialog != null
							&& loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					if (jsonObjRecv != null) {
						// The pattern has no regex metacharacters, so this matches only the exact
						// message; that case shows the "no followed books" text.
						if (msg
								.matches("Store_userGetFollowBooks_NotFoundFollowList")) {
							GlobalVariables.logInfo();
							TextView textViewToChange = (TextView) this
									.findViewById(R.id.mybookactivity_errormsg);
							textViewToChange
									.setText("You don't have any following book.\n\n"
											+ "ไม่พบรายการหนังสือที่ติดตาม คุณสามารถติดตามรายการหนังสือจากนักเขียน หรือประเภทหนังสือที่ท่านชื่นชอบได้ โดยการกด follow ที่ประเภทหนังสือหรือนักเขียนนั้น");
							textViewToChange.setVisibility(View.VISIBLE);
						}
					} else {
						showAlertMessage("No internet connection. Cannot load website.");
						TextView textViewToChange = (TextView) this
								.findViewById(R.id.mybookactivity_errormsg);
						textViewToChange
								.setText("No internet connection. Cannot load website.");
						textViewToChange.setVisibility(View.VISIBLE);
						if (loadingDialog != null
								&& loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						return;
					}
				}
			} else if (apiId.startsWith("getBookThumbnailLink/")) {
				// The queued book whose link this is leaves the queue; its cover is downloaded and
				// the next queued book is asked for.
				String bookId = apiId.substring("getBookThumbnailLink/".length());
				// The head is removed whichever book replied, which matches only while a single
				// link request is outstanding.
				if (!thumbnailQueue.isEmpty()) {
					thumbnailQueue.remove(thumbnailQueue.firstKey());
				}
				if (success) {
					new DownloadTask("downloadThumbnailByUrl/" + bookId,
							StoragePaths.storeThumbnailsDir + "small/" + bookId + ".jpgmeb", this)
							.execute(jsonObjRecv.optString("link"));
				}
				requestNextThumbnail();
			} else if (apiId.startsWith("userDeleteFollowList/")) {
				// After a successful delete the follow list is fetched again; its reply refreshes
				// the edit list through setEditMode(true).
				if (success) {
					GlobalVariables.logDebug();

					loadFollowList();
				}
			} else if (apiId.startsWith("userGetFollowList")) {
				if (success) {
					JSONObject jsonObj;
					try {
						jsonObj = jsonObjRecv.getJSONObject("data");

						// Cleared in place so an existing edit adapter, which holds this list,
						// sees the new entries.
						if (followList == null)
							followList = new ArrayList();
						else
							followList.clear();

						JSONArray categories = jsonObj
								.getJSONArray("category_list");
						for (int i = 0; i < categories.length(); i++) {
							followList
									.add(new FollowEntry(
											this,
											"category",
											categories.getJSONObject(i)
													.optString("category_id",
															""),
											categories.getJSONObject(i)
													.optString("category_name",
															"")));
						}

						JSONArray publishers = jsonObj
								.getJSONArray("publisher_list");
						for (int i = 0; i < publishers.length(); i++) {
							followList
									.add(new FollowEntry(
											this,
											"publisher",
											publishers.getJSONObject(i)
													.optString("publisher_id",
															""),
											publishers.getJSONObject(i)
													.optString(
															"publisher_name",
															"")));
						}

						JSONArray authors = jsonObj
								.getJSONArray("author_list");
						// Author entries use author_name for both the id and the label.
						for (int i = 0; i < authors.length(); i++) {
							followList.add(new FollowEntry(this,
									"author", authors.getJSONObject(i)
											.optString("author_name", ""),
									authors.getJSONObject(i).optString(
											"author_name", "")));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Edit mode is entered even after a JSON error, showing whatever entries were
					// added before it.
					setEditMode(true);
				} else if ("Store_userGetFollowList_NotFoundFollowList"
						.contentEquals(msg)) {
					// While paused the reply is dropped, and the early return also skips
					// super.onApiResult.
					if (paused == true) {
						GlobalVariables.logVerbose();
						return;
					} else {
						AlertDialog.Builder adb = new AlertDialog.Builder(this);
						adb.setTitle("Edit Following");
						adb.setIcon(R.drawable.followed);
						adb.setMessage("You do not follow anything yet.");
						adb.setPositiveButton("ok",
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Confirming the dialog empties the list and leaves edit
										// mode, which reloads the books.
										if (followList == null)
											followList = new ArrayList();
										else
											followList.clear();
										setEditMode(false);
									}
								});

						adb.show();
					}
				}
			}
		}
		super.onApiResult(apiId, result);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		if (state == OnScrollListener.SCROLL_STATE_IDLE) {
			Display display = getWindowManager().getDefaultDisplay();
			int selectedBookY = display.getHeight();
			int selectedBookX = display.getWidth();

			int thumbNailHeight = bookList.getLayoutParams().height;
			int bookDetailY = selectedBookY - thumbNailHeight;
			int myIndex = bookList.pointToPosition(bookDetailY,
					selectedBookX / 2);

			int firstVisiblePosition = bookList.getFirstVisiblePosition();
			String indexMsg = "first index:" + (firstVisiblePosition - myIndex);
		}

	}

	@Override
	public void onScroll(AbsListView view, int first, int visibleCount,
			int total) {
		String scrollMsg = "onScroll firstVisibleItem:" + first
				+ ", visibleItemCount:" + visibleCount + ", totalItemCount"
				+ total;
		GlobalVariables.logVerbose();

		// The list has reached its end when the last visible row is the last item. For example,
		// first 20 plus 10 visible rows with total 30 gives 30 ≥ 30. Requiring total > 1 means a
		// list holding only the placeholder row never asks for more.
		boolean loadMore = first + visibleCount >= total;

		firstVisibleItem = first;
		visibleItemCount = visibleCount;

		if (loadMore && total > 1)

			loadBooks();

	}

	/**
	 * Asks for the cover link of the oldest book queued without a thumbnail path; the reply
	 * downloads the cover and asks for the next one.
	 */
	private void requestNextThumbnail() {
		if (thumbnailQueue.isEmpty()) {
			return;
		}
		// The head is read but not removed; the link reply removes it and calls this method again.
		// The key carries the bookId after the '/', which the reply branch reads back with
		// substring.
		Object bookId = thumbnailQueue.get(thumbnailQueue.firstKey());
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("size", "small");
			jsonObj.put("book_id", bookId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new BookDownloadStartTask("getBookThumbnailLink/" + bookId, "MyBook",
				"getBookThumbnailLink", jsonObj, this, false)
				.execute("https://store.example/private/api/released/index.php");
	}

	public final void setEditMode(boolean value) {
		editMode = value;

		updateEditMode();
	}

	/**
	 * The argument named id is sent as "type" and path is sent as "id"; both also go into the key
	 * after "userDeleteFollowList/", which the reply branch matches.
	 */
	public final void deleteFollow(String id, String path) {
		String urlStr = "https://store.example/private/api/released/index.php";
		String tag = "Store";
		String apiId;

		apiId = "userDeleteFollowList";
		JSONObject jsonObj = new JSONObject();
		String token = GlobalVariables.currentUser.token;
		try {
			jsonObj.put("token", token);
			jsonObj.put("type", id);
			jsonObj.put("id", path);

			String msg = "jsonObj for " + apiId + " = " + jsonObj.toString();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		new BookDownloadStartTask(apiId + "/type:" + id + ",id:" + path, tag,
				apiId, jsonObj, this, false).execute(urlStr);
	}

}
