/*
 * Runs the store's book search screen: it builds a paged search request from the keyword box and
 * four spinners, sends it with BookDownloadStartTask, and handles each server reply in
 * onApiResult, which chooses a branch by the request tag. Search replies add StoreBookItem rows to
 * bookList, which a BookCellAdapter shows. When the user scrolls to the end of a full page,
 * startSearch runs again for the next page, with one "loading..." row shown meanwhile. Thumbnails
 * are cached as files under storeThumbnailsDir/small/. Rows that have a thumbnail path are
 * downloaded directly; the rest wait in bookIdQueue, and their links are requested one at a time,
 * each reply starting the next request.
 */
package com.belroto.meb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BookCellAdapter;
import unnamed.BookDownloadStartTask;
import unnamed.DownloadTask;
import unnamed.StoragePaths;
import unnamed.StoreBookItem;
import unnamed.StoreSearchEditorActionListener;
import unnamed.StoreSearchItemClickListener;
import unnamed.StoreSearchTypeSpinnerListener;
import unnamed.StoreSearchFilterSpinnerListener;
import unnamed.StoreSearchSortSpinnerListener;
import unnamed.StoreSearchOrderSpinnerListener;

/**
 * Acts as the list's scroll listener so that reaching the bottom of the list can request the next
 * result page.
 */
public class StoreSearchMainActivity extends ASKActivity implements AbsListView.OnScrollListener {
	/**
	 * Backing list shared with the adapter. It is changed in place, so notifyDataSetChanged shows
	 * the change. It may hold one placeholder row whose bookId is -1.
	 */
	public ArrayList bookList;
	public ListView bookListView;
	/**
	 * Counts the pages already loaded. A request asks for currentPage + 1, and the search button
	 * resets it to 0.
	 */
	public int currentPage; // when searching this is the page that it is upto.
	/**
	 * Maps an ever-rising counter to a book id, so firstKey() returns the book queued earliest for
	 * a thumbnail link request.
	 */
	private SortedMap bookIdQueue;
	private ProgressDialog m_ProgressDialog;
	private BookCellAdapter bookAdapter;
	private Spinner typeSpinner;
	private Spinner filterSpinner;
	private Spinner sortSpinner;
	private Spinner orderSpinner;

	private String[] searchTypeNames;
	private TextView searchInput;
	private ImageButton searchButton;
	private TextView resultCountView;
	/**
	 * True while a search request is outstanding. Together with totalResults, it stops startSearch
	 * from sending further page requests.
	 */
	private Boolean searching = false;
	/**
	 * Result count from the last successful reply. A value of 0 or less lets startSearch send a
	 * request regardless of the searching flag.
	 */
	private int totalResults = 0;
	private int searchPage;
	/**
	 * Used both as the request's result_per_page and as the page-boundary test in onScroll.
	 */
	private static int pageSize = 20;
	/**
	 * The first updateBookList call creates and attaches the adapter; later calls only notify it.
	 */
	private Boolean firstLoad = true;
	/**
	 * Last scroll window reported by onScroll. onApiResult reads it to decide whether a finished
	 * thumbnail belongs to a row on screen.
	 */
	private int firstVisibleItem = 0;
	private int visibleItemCount = 0;
	private String keyword = "";
	private String searchType = "";
	private String priceFilter = "";
	private String sortOrder = "";
	private String sortBy = "";

	/**
	 * Keeps at most one thumbnail link request in flight; it is cleared when the reply arrives.
	 */
	private boolean thumbnailRequestPending = false;
	/**
	 * Makes the offline alert appear once per offline stretch; it is reset once the network is
	 * back.
	 */
	private boolean offlineAlertShown = false;
	/**
	 * Counter used as the bookIdQueue key. It is never reset, so keys keep rising across searches.
	 */
	private int placeholderCount = 0;

	public StoreSearchMainActivity() {
		Environment.getExternalStorageDirectory();
	}

	/**
	 * Static accessors that give the search button's handler access to the private input view and
	 * spinners.
	 */
	public static TextView getSearchInput(StoreSearchMainActivity activity) {
		return activity.searchInput;
	}

	public static void setLoadingFlag(StoreSearchMainActivity activity, boolean loading) {
	}

	public static Spinner getTypeSpinner(StoreSearchMainActivity activity) {
		return activity.typeSpinner;
	}

	public static Spinner getFilterSpinner(StoreSearchMainActivity activity) {
		return activity.filterSpinner;
	}

	public static Spinner getSortSpinner(StoreSearchMainActivity activity) {
		return activity.sortSpinner;
	}

	public static Spinner getOrderSpinner(StoreSearchMainActivity activity) {
		return activity.orderSpinner;
	}

	/**
	 * Scans the entries in ascending key order and returns the first key whose value equals the
	 * argument, or null if none does. For example, in {1→501, 2→733}, the value 733 gives key 2.
	 * The value must not be null, because equals is called on it.
	 */
	private static Object findKeyByValue(SortedMap map, Object value) {
		Object key = null;
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (value.equals(entry.getValue())) {
				key = entry.getKey();
				break;
			}
		}
		return key;
	}

	// --------------------------------------------------------------
	// Request the thumbnail link of the first queued book
	// --------------------------------------------------------------

	private void requestThumbnailLink() {
		// Takes the lowest-keyed entry but leaves it in the queue. onApiResult removes that entry
		// when the link reply arrives and then calls this method again, so the queue drains one
		// book at a time.
		if (!bookIdQueue.isEmpty()) {
			int key = (Integer) bookIdQueue.firstKey();
			int thumbnailBookId = (Integer) bookIdQueue.get(key);

			JSONObject data = new JSONObject();

			String TAG_id = "book_id";
			String TAG_size = "size";

			String saleInfo = "getBookThumbnailLink bookid : " + thumbnailBookId;

			// When a request is already pending, the call does nothing; the pending reply will
			// trigger the next request.
			if (!thumbnailRequestPending) {
				thumbnailRequestPending = true;
				try {
					data.put(TAG_size, "small");
					data.put(TAG_id, thumbnailBookId);

					String msg = data.toString(2);
					GlobalVariables.logDebug();

				} catch (JSONException e) {
					e.printStackTrace();
				}

				Boolean debugMode = false;

				// The tag is "getBookThumbnailLink/" followed by the id. That prefix is 21
				// characters long, which is why onApiResult reads the id with substring(21).
				new BookDownloadStartTask("getBookThumbnailLink/" + thumbnailBookId, "MyBook", "getBookThumbnailLink",
						data, this, debugMode)
						.execute("http://store.example/api/released/index.php");

			}
		}
	}

	// adds a single "loading..." row at the end of the list
	private void addPlaceholderBooks(int numberToAdd) {
		for (int i = 0; i < 1; i++) {

			StoreBookItem newBook = new StoreBookItem(-1);
			// The id -1 marks this row as a placeholder, so removeDuplicateBooks can find and
			// strip it later.
			newBook.bookId = -1;
			newBook.bookName = "loading...";
			newBook.author = "loading...";
			newBook.publisher = "loading...";
			newBook.setDescription("loading...");

			newBook.bahtPrice = 0.00d;
			newBook.coverPrice = 0.00d;
			newBook.rating = 0.00d;

			// Tell the adapter to add it
			bookList.add(newBook);
		}
	}

	/**
	 * The first pass keeps the first row for each bookId and removes later rows with the same id;
	 * j-- re-checks the element that shifted into the removed slot. Because placeholders all share
	 * id -1, this pass also collapses them into one. The second pass removes that remaining -1
	 * row, so the returned count is 0 or 1. For example, ids [5,7,5,-1,-1] become [5,7,-1], then
	 * [5,7], and the method returns 1.
	 */
	private int removeDuplicateBooks() {
		for (int i = 0; i < bookList.size(); i++) {
			StoreBookItem b1 = (StoreBookItem) bookList.get(i);
			for (int j = i + 1; j < bookList.size(); j++) {
				StoreBookItem b2 = (StoreBookItem) bookList.get(j);
				if (b1.bookId == b2.bookId) {
					bookList.remove(j);
					j--;
				}
			}
		}
		int numberRemoved = 0;
		for (int book = 0; book < bookList.size(); book++) {
			StoreBookItem b = (StoreBookItem) bookList.get(book);
			if (b.bookId == -1) {
				bookList.remove(book);
				book--;
				numberRemoved++;
			}
		}
		return numberRemoved;
	}

	// --------------------------------------------------------------
	// Update the view based on BookList
	// --------------------------------------------------------------

	public final void updateBookList() {
		// Needs bookListView and bookList to have been set up by onCreate before the first call,
		// because the adapter is bound to that list object.
		if (firstLoad == true) {
			firstLoad = false;// this is the first page load

			bookAdapter = new BookCellAdapter(this, bookList, null);
			bookListView.setAdapter(bookAdapter);
			bookListView.setOnItemClickListener(new StoreSearchItemClickListener(this));
		} else {
			bookAdapter.notifyDataSetChanged();
		}
		// Hides the result count whenever the list ends up empty, for example after the search
		// button clears it.
		if ((bookList == null || bookList.isEmpty()) && resultCountView != null) {
			resultCountView.setVisibility(View.INVISIBLE);
		}
	}

	// --------------------------------------------------------------
	// Open Book Detail page
	// --------------------------------------------------------------
	public final void openBookDetail(int uBookId) throws IOException {
		// Opens StoreBookDetailActivity for the given id with request code 0, but only when the
		// network is available; otherwise it shows an alert.
		if (!isNetworkAvailable()) {
			if ("NIP".equals("ASK")) {
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			} else {
				showAlertMessage("No internet connection. Cannot load website");						
			}
		} else {
			Intent goBookDetail = new Intent(getApplicationContext(), StoreBookDetailActivity.class);
			goBookDetail.putExtra("bookId", uBookId);
			startActivityForResult(goBookDetail, 0);
		}
	}

	// --------------------------------------------------------------
	// Handle Result from Server - Update UI as necessary
	// --------------------------------------------------------------
	@Override
	public final void onApiResult(String aTag, String aData) {
		// Handles the reply to every request started by this screen, choosing a branch by tag. The
		// thumbnail download tags need no JSON; the link reply and the search reply share the
		// status parsing in the last branch.
		String saleInfo;
		// Initializes GlobalVariables again if currentUser is null.
		if (GlobalVariables.currentUser == null)
			GlobalVariables.initialize(this);

		if (aTag.contains("downloadThumbnailByUrl")) {
			String bookId = "";
			// The tag must contain exactly one slash, because tagParts holds only two parts. For
			// example, "downloadThumbnailByUrl/42" gives bookId "42".
			StringTokenizer tokens = new StringTokenizer(aTag, "/");
			String[] tagParts = new String[2];
			{
				int i = 0;
				while (tokens.hasMoreElements()) {
					tagParts[i] = tokens.nextToken();
					i++;
				}
			}

			bookId = tagParts[1];
			String thumbnailMsg = "thumbnail bookId = " + bookId;

			// refresh the list if the book is currently on screen; a new search may have emptied
			// the list since the rows were last counted
			for (int u = firstVisibleItem; u < firstVisibleItem + visibleItemCount && u < bookListView.getCount(); u++) {
				if (((StoreBookItem) bookListView.getItemAtPosition(u)).bookId == Integer.parseInt(bookId)) {
					bookAdapter.notifyDataSetChanged();
					break;
				}
			}
		} else if (aTag.startsWith("downloadThumbnail/")) {
			String bookId = "";
			StringTokenizer tokens = new StringTokenizer(aTag, "/");
			String[] tagParts = new String[2];
			{
				int i = 0;
				while (tokens.hasMoreElements()) {
					tagParts[i] = tokens.nextToken();
					i++;
				}
			}

			bookId = tagParts[1];
			String thumbnailMsg = "thumbnail bookId = " + bookId;

			// save file to store
			File directory = new File(StoragePaths.storeThumbnailsDir + "small/");
			if (!directory.isDirectory()) {
				Boolean hasDirCreated;
				hasDirCreated = directory.mkdirs();
				saleInfo = "hasDirCreated = " + hasDirCreated;
			}
			File thumbnailFile = new File(directory, bookId + ".jpgmeb");
			try {
				String utfstring = new String(aData.getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				Writer output = null;
				// FileWriter replaces any earlier file for this book and writes aData as
				// characters.
				output = new BufferedWriter(new FileWriter(thumbnailFile), 8192);
				output.write(aData);
				saleInfo = "Report successfully saved to: " + thumbnailFile.getAbsolutePath();
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// hide progress and show result
			Boolean UsSearchBookSuccess = false;
			String UsSearchBookMessage = "";
			JSONObject jsonObjRecv = null;

			// If parsing throws, the success flag stays false and the message stays empty, so the
			// reply is treated as a failure below. In that case jsonObjRecv may still be null.
			try {
				jsonObjRecv = new JSONObject(aData); // parse data
				saleInfo = "jsonObjRecv = " + jsonObjRecv.toString();

				JSONObject status = jsonObjRecv.getJSONObject("status");
				if (status == null) {
					// no connection (server not found)
					showAlertMessage("No internet connection. Cannot load website.");

					// hide processing
					if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
						m_ProgressDialog.dismiss();
					}

					return;
				}
				UsSearchBookMessage = status.getString("message");
				// The reply must hold a JSON boolean under "success"; any other type makes this
				// cast throw ClassCastException.
				UsSearchBookSuccess = (Boolean) status.get("success");
				saleInfo = "success = " + UsSearchBookSuccess;
				saleInfo = "message = " + UsSearchBookMessage;

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Handles a thumbnail link reply. Whether or not it succeeded, the book is taken out
			// of the queue and the next request is made, so one failed reply does not stall the
			// rest of the queue.
			if (aTag.startsWith("getBookThumbnailLink")) {
				// get thumbnail book id
				String thumbnailBookId = aTag.substring(21);
				saleInfo = "bookid = " + thumbnailBookId;

				if (UsSearchBookSuccess) {
					try {
						String bookThumbnailLink = jsonObjRecv.getString("link");

						saleInfo = "link from json = " + bookThumbnailLink;

						// downloadThumbnail reads the book id from this same tag, splitting it on
						// "/".
						downloadThumbnail(aTag, bookThumbnailLink);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (!bookIdQueue.isEmpty()) {
					// Looks up the queue key by the book id carried in the tag, because the queue
					// is keyed by counter, not by id.
					Integer key = (Integer) findKeyByValue(bookIdQueue, Integer.parseInt(aTag.substring(21)));
					saleInfo = "bookIdQueue remove key = " + key;
					saleInfo = "bookIdQueue remove bookid = " + aTag.substring(21);
					bookIdQueue.remove(key);// remove thumbnail Book ID
											// from
											// queue
				}

				// This flag must be cleared before requestThumbnailLink runs; otherwise its
				// pending guard would block the next request.
				thumbnailRequestPending = false;

				requestThumbnailLink();

			} else if (aTag.startsWith("userSearchBooks_")) {
				GlobalVariables.logWarning();

				if (UsSearchBookSuccess) {
					try {
						JSONObject responseData = jsonObjRecv.getJSONObject("data");
						// This path returns early, so it repeats the cleanup done at the end of
						// the branch: clear searching, strip the placeholder, refresh the list and
						// dismiss the dialog.
						if (responseData.equals(null)) {
							// return empty result
							searching = false;
							// delete placeholder books if there are leftover
							removeDuplicateBooks();
							updateBookList();
							if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
								m_ProgressDialog.dismiss();
							}
							return;
						}

						// get book info after successful search book
						JSONArray bookResults = responseData.getJSONArray("books");

						// get count of result
						totalResults = responseData.getInt("count");

						if (resultCountView != null) {
							saleInfo = "totalResultTextView " + totalResults;
							GlobalVariables.logWarning();

							if (totalResults > 0) {
								resultCountView.setText("Search '" + searchInput.getText() + "' - " + totalResults
										+ " Result(s) found.");
								resultCountView.setVisibility(View.VISIBLE);
							} else {
								resultCountView.setVisibility(View.INVISIBLE);
							}
						} else {
							GlobalVariables.logWarning();
						}

						// get page number
						int prevPageNumber = currentPage;
						try {
							currentPage = Integer.parseInt(aTag.split(":")[1]);
						} catch (Exception e) {
							saleInfo = aTag + ": " + e.getStackTrace();
							GlobalVariables.logWarning();

							currentPage = prevPageNumber + 1;
						}

						// A missing required field (book_id, book_name, book_author or
						// book_publisher) throws JSONException. That skips the remaining rows and
						// the list refresh, and the exception is caught below.
						for (int r = 0; r < bookResults.length(); r++) {

							JSONObject bookRow = bookResults.getJSONObject(r);
							saleInfo = "bookRow = " + bookRow.toString(2);

							// get book info one by one from searchstatus
							int bookid = bookRow.getInt("book_id");
							String bookname = bookRow.getString("book_name");
							String bookAuthor = bookRow.getString("book_author");

							String bookPublisher = bookRow.getString("book_publisher");
							// optDouble returns NaN for a missing key, so a missing price or
							// rating is stored as NaN, not 0.
							double cprice = bookRow.optDouble("book_cover_price");
							double bprice = bookRow.optDouble("book_baht_price");
							double dprice = bookRow.optDouble("book_dollar_price");

							double bookRatings = bookRow.optDouble("book_ratings");

							// A missing path gives null, which sends the book to the link-request
							// queue further down.
							String thumbnailURL = bookRow.optString("book_thumbnail_path", null);

							String articleCode = bookRow.optString("article_code");
							int hasStruct = bookRow.optInt("has_struct", 0);
							String fileType = bookRow.optString("file_type");

							int hallMovie = bookRow.optInt("hall_movie", 0);
							int hallAward = bookRow.optInt("hall_award", 0);
							int hallBestSelling = bookRow.optInt("hall_bestseller", 0);
							int has_subs_package = bookRow.optInt("has_subs_package", 0);
							int subsId = bookRow.optInt("subs_id", 0);
							String subsName = bookRow.optString("subs_name", "Magazine");

							// data to display (bookname, authorname, bookThumnail, bookPrice)
							StoreBookItem addBookItem = new StoreBookItem(bookid);
							addBookItem.bookId = bookid;
							addBookItem.bookName = bookname;
							addBookItem.author = bookAuthor;
							addBookItem.publisher = bookPublisher;
							

							addBookItem.bahtPrice = bprice;
							addBookItem.coverPrice = cprice;
							addBookItem.rating = bookRatings;

							addBookItem.thumbnailPath = thumbnailURL;

							// Magazine Sub Group
							addBookItem.subsId = subsId;
							addBookItem.subsName = subsName;
							// The server sends 0/1 flags, and only the value 1 counts as true.
							addBookItem.hasSubsPackage = (has_subs_package == 1) ? true : false;

							addBookItem.articleCode = articleCode;
							addBookItem.hasStruct = (hasStruct == 1) ? true : false;
							addBookItem.fileType = fileType;

							// Rows are appended even if the id is already listed; the shared
							// cleanup below removes duplicates with removeDuplicateBooks.
							bookList.add(addBookItem); // add this book to booklist

							// book thumbnail id obtainable from search result
							String tempId = bookRow.getString("book_id");

							// check if the thumbnail is already cached
							File directory = new File(StoragePaths.storeThumbnailsDir + "small/");
							// The cache file name depends only on the book id, so a thumbnail
							// cached once is reused by later searches.
							String fileThumbName = StoragePaths.storeThumbnailsDir + "small/" + tempId + ".jpgmeb";

							if (!directory.isDirectory()) {
								Boolean hasDirCreated;

								hasDirCreated = directory.mkdirs();

								saleInfo = "hasDirCreated = " + hasDirCreated;
							}

							File fileThumb = new File(fileThumbName);

							// Only books without a cached file are handled. If the row has a
							// usable path, "small.gif" is appended to it and the file is
							// downloaded directly. Otherwise the book is queued for a link
							// request, unless its id is already queued.
							if (!fileThumb.exists()) {
								if (false == (thumbnailURL == null) && !thumbnailURL.equals("null")
										&& !thumbnailURL.equals("")) {

									String thumbnailURLFull = thumbnailURL + "small.gif";

									new DownloadTask("downloadThumbnailByUrl/" + bookid, fileThumbName, this)
											.execute(thumbnailURLFull);

								} else if (!bookIdQueue.containsValue(Integer.parseInt(tempId))) {
									// no thumbnail path, queue the book to ask for its link
									placeholderCount = placeholderCount + 1;
									// The key rises with each book queued, so the TreeMap keeps
									// books in the order they were queued. For example, the first
									// two books queued get keys n+1 and n+2.
									bookIdQueue.put(new Integer(placeholderCount), bookid);
								}
							}

						}

						// remove keyboard
						getApplicationContext();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

						// Refreshes the list first, then starts requesting links for any books the
						// loop queued.
						updateBookList();

						requestThumbnailLink();

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// handle error. notify user via popup.
					if (aData != null && !aData.equals("") && UsSearchBookMessage != null) {
						if (UsSearchBookMessage.matches("STOREUsSearchBkErrorData")) {
							// error from mysql
							showDialog("Search Error", "Search Book Error");
							if (resultCountView != null) {
								resultCountView.setVisibility(View.INVISIBLE);
							}

						} else if (UsSearchBookMessage.matches("STOREUsSearchBkNotFoundBook")) {
							showDialog("Search not found", "There is no result found");

							if (resultCountView != null) {
								resultCountView.setText("Search '" + searchInput.getText() + "' - no result found.");
								resultCountView.setVisibility(View.VISIBLE);
							}
						} else {

							showDialog("Search Error", "unknown error : " + UsSearchBookMessage);
							if (resultCountView != null) {
								resultCountView.setVisibility(View.INVISIBLE);
							}
						}
					} else {
						showDialog("Connection Error", "Cannot connect to server");
						if (resultCountView != null) {
							resultCountView.setVisibility(View.INVISIBLE);
						}
					}
				}
				// Cleanup shared by success and failure: allow the next search, drop the loading
				// row, refresh, close the dialog and hide the keyboard.
				searching = false;
				// delete placeholder books if there are leftover
				removeDuplicateBooks();
				updateBookList();
				if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
					m_ProgressDialog.dismiss();
				}
				getApplicationContext();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			}
		}
		// The early returns above skip this call.
		super.onApiResult(aTag, aData);
	}

	// --------------------------------------------------------------
	// start the search
	// --------------------------------------------------------------

	public final void startSearch(String tempKeyword, String tempType, String tempFilter, String tempOrder,
			String tempSort) {
		// When offline, only an alert is shown, and no state changes.
		if (!isNetworkAvailable()) {
			if ("NIP".equals("ASK")) {
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			} else {
				showAlertMessage("No internet connection. Cannot load website");						
			}
		} else {

			// Keywords shorter than three characters are rejected with an alert.
			if (tempKeyword != null && tempKeyword.length() >= 3) {
				keyword = tempKeyword;
				searchType = tempType;
				priceFilter = tempFilter;
				// Callers pass the order spinner's item as tempOrder and the sort spinner's item
				// as tempSort. tempOrder is stored in sortBy, which is matched against sort-method
				// words below; tempSort is stored in sortOrder, which is matched against
				// "ascending".
				sortOrder = tempSort;
				sortBy = tempOrder;

				String ShowValue = "val \n" + keyword + "\n" + searchType + "\n" + priceFilter + "\n" + sortBy + "\n"
						+ sortOrder;
				GlobalVariables.logDebug();

				// if result is 0 OR not searching AND the pages loaded hold fewer than the total
				// allow load page
				if ((searching == false && currentPage * pageSize < totalResults) || totalResults <= 0) {

					searchPage = currentPage;
					int requestPage = searchPage + 1;

					String newType = searchType.toLowerCase();
					String newFilter = priceFilter.toLowerCase();
					String newSort = sortBy.toLowerCase();
					String newSortOrder = sortOrder.toLowerCase();

					String sType;
					// get search type filter
					if (newType == null) {
						sType = "title";
					} else {
						// A type containing "keyword" or "tag" is sent as "tag"; any other type is
						// sent in lowercase as it stands.
						if (newType.contains("keyword") || newType.contains("tag")) {
							sType = "tag";
						} else {
							// keep the selected type as is
							sType = newType;
						}
					}

					// get filter result
					String sFilter = newFilter;

					// get sort method
					String sSort = "";
					// Maps the chosen sort text to a server field, checked in this order; anything
					// unmatched sorts by "date".
					if (newSort.contains("best seller") || newSort.contains("sales")) {
						sSort = "sale_count";
					} else if (newSort.contains("price")) {
						sSort = "book_baht_price";
					} else if (newSort.contains("rating")) {
						sSort = "rating";
					} else {
						sSort = "date";
					}

					// get sort order
					String sOrder = ""; // asc or desc

					// Sorts in descending order unless the text contains "ascending".
					if (newSortOrder.contains("ascending")) {
						sOrder = "asc";
					} else {
						sOrder = "desc";
					}

					String ShowValue2 = "val \n" + keyword + "\n" + sType + "\n" + sFilter + "\n" + sSort + "\n"
							+ sOrder;
					GlobalVariables.logDebug();

					JSONObject data = new JSONObject();

					String TAG_platform = "platform";
					String TAG_appId = "app_id";
					String TAG_appPlatform = "app_platform";
					String TAG_filter = "filter";
					String TAG_filter_type = "type";
					String TAG_filter_value = "value";
					String TAG_sort = "sort";
					String TAG_sort_type = "type";
					String TAG_sort_by = "by";
					String TAG_price = "price";
					String TAG_result_per_page = "result_per_page";
					String TAG_page_no = "page_no";

					// Request body: platform, filter {type, value}, sort {type: asc/desc, by:
					// field}, the price filter, app identifiers, and result_per_page and page_no,
					// both sent as strings.
					try {
						JSONObject filter = new JSONObject();
						filter.put(TAG_filter_type, sType);
						filter.put(TAG_filter_value, keyword);

						JSONObject sort = new JSONObject();
						sort.put(TAG_sort_type, sOrder);
						sort.put(TAG_sort_by, sSort);

						data.put(TAG_platform, "web");
						data.put(TAG_filter, filter);
						data.put(TAG_sort, sort);
						data.put(TAG_price, sFilter);
						data.put(TAG_appId, "YOUR_APP_ID");
						data.put(TAG_appPlatform, "AND");
						data.put(TAG_result_per_page, String.valueOf(pageSize));
						data.put(TAG_page_no, String.valueOf(requestPage));

						String msg = data.toString(7);
						GlobalVariables.logDebug();

					} catch (JSONException e) {
						e.printStackTrace();
					}

					Boolean debugMode = false;
					// The first page shows a progress dialog. Later pages instead show a single
					// loading row at the bottom of the list.
					if (currentPage == 0) {
						searching = true;
						// show progress
						if (m_ProgressDialog == null || !m_ProgressDialog.isShowing()) {

							// show processing
							m_ProgressDialog = ProgressDialog.show(this, "Connect to Server", "Loading ... Please wait", true, // indeterminate
									false); // not cancelable
							// Makes the dialog cancelable, even though it was created as not
							// cancelable.
							m_ProgressDialog.setCancelable(true);
						}

						GlobalVariables.logWarning();
					} else {// load more (Additional paging)
						searching = true;
						// delete placeholder books if there are leftover
						removeDuplicateBooks();
						addPlaceholderBooks(1);
						updateBookList();
					}

					// The page number follows the colon in the tag, so onApiResult can set
					// currentPage from the reply.
					new BookDownloadStartTask("userSearchBooks_/:" + requestPage, "Store", "userSearchBooks", data,
							this, debugMode).execute("http://store.example/api/released/index.php");

				}
			} else {
				showAlertMessage("No keyword to search or keyword is too short");
			}
		}
	}

	// --------------------------------------------------------------
	// Override Methods
	// --------------------------------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public final void onCleanup() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks whether a hardware keyboard is available
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			Toast.makeText(this, "keyboard visible", Toast.LENGTH_SHORT).show();
			GlobalVariables.logInfo();
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			Toast.makeText(this, "keyboard hidden", Toast.LENGTH_SHORT).show();
			GlobalVariables.logInfo();
		}

	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Tablets get the grid layout and other devices the list layout; both must contain the
		// same view ids looked up below.
		if (GlobalVariables.isTablet(this)) {
			setContentView(R.layout.storesearchgrid);
		} else {
			setContentView(R.layout.storesearchmain);
		}		
		if (GlobalVariables.currentUser == null)
			GlobalVariables.initialize(this);

		bookListView = ((ListView) findViewById(R.id.storeSearchView));

		TableLayout searchHeader = (TableLayout) findViewById(R.id.SearchDetailHead);
		// follow top bar
		searchHeader.setBackgroundResource(R.drawable.top_bar_bg);

		searchInput = (TextView) findViewById(R.id.searchInput);

		// search when click Enter on keyboard
		searchInput.setOnEditorActionListener(new StoreSearchEditorActionListener(this));

		searchButton = (ImageButton) findViewById(R.id.searchButton);

		// Resetting currentPage to 0 sends startSearch down the first-page path with a progress
		// dialog. totalResults is not reset, so while searching is true and totalResults is
		// positive, the new request is refused.
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentPage = 0;
				bookList.clear();
				updateBookList();
				startSearch(String.valueOf(getSearchInput(StoreSearchMainActivity.this).getText()), String
						.valueOf(getTypeSpinner(StoreSearchMainActivity.this).getSelectedItem()), String
						.valueOf(getFilterSpinner(StoreSearchMainActivity.this).getSelectedItem()), String
						.valueOf(getOrderSpinner(StoreSearchMainActivity.this).getSelectedItem()), String
						.valueOf(getSortSpinner(StoreSearchMainActivity.this).getSelectedItem()));
			}
		});

		bookListView.setBackgroundResource(R.drawable.background_holo_light);

		bookListView.setOnScrollListener(this);

		// test toast
		Toast.makeText(this, "", Toast.LENGTH_SHORT);

		// make menu appear
		registerForContextMenu(bookListView);

		getParent();

		// --------------------------------------------------------------
		// Spinner Search Creation
		// --------------------------------------------------------------
		String version = null;

		try {
			// The version name goes into dSide; it falls back to an empty string if the package
			// lookup fails.
			version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			version = "";
		}

		typeSpinner = (Spinner) findViewById(R.id.storeSearchTypeSpinner);
		filterSpinner = (Spinner) findViewById(R.id.storeSearchFilterSpinner);
		sortSpinner = (Spinner) findViewById(R.id.storeSearchSortSpinner);
		orderSpinner = (Spinner) findViewById(R.id.storeOrderSpinner);
		Resources res = getResources();
		searchTypeNames = res.getStringArray(R.array.search_type);

		// One adapter variable is reused for all four spinners. Tablets use the 521 layouts;
		// phones use the 520 layouts, with a platform dropdown before Honeycomb.
		ArrayAdapter<CharSequence> typeAdapter;
		if (GlobalVariables.isTablet(this)) {
			typeAdapter = ArrayAdapter.createFromResource(this, R.array.search_type, R.layout.storesearchspinner521);
			typeAdapter.setDropDownViewResource(R.layout.storesearchspinnerdropdown);
		} else {
			typeAdapter = ArrayAdapter.createFromResource(this, R.array.search_type, R.layout.storesearchspinner520);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				typeAdapter.setDropDownViewResource(R.layout.storesearchspinnerdropdown520);
			} else {
			    typeAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			}
		}
		typeSpinner.setAdapter(typeAdapter);

		// Filter
		res.getStringArray(R.array.search_filter);

		if (GlobalVariables.isTablet(this)) {
			typeAdapter = ArrayAdapter.createFromResource(this, R.array.search_filter, R.layout.storesearchspinner521);
			typeAdapter.setDropDownViewResource(R.layout.storesearchspinnerdropdown);
		} else {
			typeAdapter = ArrayAdapter.createFromResource(this, R.array.search_filter, R.layout.storesearchspinner520);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				typeAdapter.setDropDownViewResource(R.layout.storesearchspinnerdropdown520);
			} else {
			    typeAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			}
		}
		filterSpinner.setAdapter(typeAdapter);

		// Sort
		res.getStringArray(R.array.search_sort);
		if (GlobalVariables.isTablet(this)) {
			typeAdapter = ArrayAdapter.createFromResource(this, R.array.search_sort, R.layout.storesearchspinner521);
			typeAdapter.setDropDownViewResource(R.layout.storesearchspinnerdropdown);
		} else {
			typeAdapter = ArrayAdapter.createFromResource(this, R.array.search_sort, R.layout.storesearchspinner520);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				typeAdapter.setDropDownViewResource(R.layout.storesearchspinnerdropdown520);
			} else {
			    typeAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			}
		}
		sortSpinner.setAdapter(typeAdapter);

		// Sort Order
		res.getStringArray(R.array.order_sort);
		if (GlobalVariables.isTablet(this)) {
			typeAdapter = ArrayAdapter.createFromResource(this, R.array.order_sort, R.layout.storesearchspinner521);
			typeAdapter.setDropDownViewResource(R.layout.storesearchspinnerdropdown);
		} else {
			typeAdapter = ArrayAdapter.createFromResource(this, R.array.order_sort, R.layout.storesearchspinner520);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				typeAdapter.setDropDownViewResource(R.layout.storesearchspinnerdropdown520);
			} else {
			    typeAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			}
		}
		orderSpinner.setAdapter(typeAdapter);

		// The listeners are attached after the adapters have been set.
		typeSpinner.setOnItemSelectedListener(new StoreSearchTypeSpinnerListener(this));
		filterSpinner.setOnItemSelectedListener(new StoreSearchFilterSpinnerListener(this));
		sortSpinner.setOnItemSelectedListener(new StoreSearchSortSpinnerListener(this));
		orderSpinner.setOnItemSelectedListener(new StoreSearchOrderSpinnerListener(this));

		resultCountView = (TextView) findViewById(R.id.totalResultTextView);
		if (resultCountView == null) {
			GlobalVariables.logWarning();
		}

		String dSide = "token=" + GlobalVariables.currentUser.token + "&app_id=YOUR_APP_ID&app_platform=AND&app_ver="
				+ version;
		String saleInfo = "postData = " + dSide;

		// The list and the queue must exist before any startSearch call, including the author
		// search below, because onApiResult and the paging code use them.
		bookList = new ArrayList();

		bookIdQueue = new TreeMap();
		bookIdQueue.clear();

		// When an "authorName" extra is present, and is neither null nor the text "null", the
		// screen fills the input, selects the "Author" spinner entry and starts the search at
		// once.
		if (getIntent().getExtras() == null) {
		} else {
			String searchAuthor = getIntent().getExtras().getString("authorName");
			String authorRec = "searching for author:" + searchAuthor;
			if (searchAuthor != null && !searchAuthor.equals("null")) {

				searchInput.setText (searchAuthor);
				// If "Author" appears more than once, the last matching index is selected.
				for (int i = 0; i < searchTypeNames.length; i++) {
					if (searchTypeNames[i].equals("Author")) {
						typeSpinner.setSelection (i);
						}
					}
				startSearch (searchAuthor,
								String.valueOf(typeSpinner.getSelectedItem()),
								String.valueOf(filterSpinner.getSelectedItem()),
								String.valueOf(orderSpinner.getSelectedItem()),
								String.valueOf(sortSpinner.getSelectedItem()));
				// always hide the soft keyboard
				getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// back to store
		menu.add(0, 0, 0, "Back To Store").setIcon (R.drawable.back_store_button);
		// back to shelf
		menu.add(0, 1, 1, "Back To Shelf").setIcon (R.drawable.back_shelf_button);
		// view cart
		menu.add(0, 2, 2, "View Cart").setIcon (R.drawable.store_cart_button);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case 0:
			// back to store
			Intent intent = new Intent(this, StoreTabViewActivity.class);
			startActivityForResult(intent, 0);
			break;
		case 1:
			// back to shelf
			startActivity(new Intent(getApplicationContext(), MainTabViewActivity.class));
			break;
		case 2:
			// Initializes GlobalVariables if the cart is null, before its item count is read.
			if (GlobalVariables.cart == null) {
				GlobalVariables.initialize(this);
			}
			if (GlobalVariables.cart.items.size() <= 0) {
				// no item in cart
				showAlertMessage("No book in cart, please add book to cart button before check out \n \n \u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e25\u0e07\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32\u0e01\u0e48\u0e2d\u0e19 Check Out");
			} else {
				// open the cart
				Intent goBookDetail = new Intent(getApplicationContext(), MyCartActivity.class);
				startActivityForResult(goBookDetail, 0);
			}

			break;
		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	protected void onPause() {

		// paused is inherited state, set before the superclass pause runs.
		paused = true;
		super.onPause();

	}

	@Override
	public void onResume() {

		paused = false;
		super.onResume();

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// When offline, no page is requested, and the alert shows once until the network returns.
		if (!isNetworkAvailable()) {
			// no internet
			if (!offlineAlertShown) {
				offlineAlertShown = true;
				if ("NIP".equals("ASK")) {
					showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
				} else {
					showAlertMessage("No internet connection. Cannot load website");
				}
			}
		} else {
			offlineAlertShown = false;
			// True when the last visible row reaches the end of the list.
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

			// Stores the visible window for onApiResult's check of on-screen thumbnails.
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;
			String firstRec = "firstVisibleItem" + firstVisibleItem + "  visibleItemCount" + visibleItemCount
					+ "  totalItemCount" + totalItemCount;

			if (loadMore) {
				// Example: with 40 rows and rows 33 to 39 visible, 40 % 20 == 0, so page 3 is
				// requested. While it loads, the placeholder makes 41 rows, so further scrolling
				// sends nothing. When the last page holds exactly 20 rows, startSearch's gate
				// stops the request, for example currentPage 2 with totalResults 40.
				if (totalItemCount > 0 && totalItemCount % pageSize == 0) {
					// at the end of page and there may be more books
					String secRec = "LoadmorefirstVisibleItem" + firstVisibleItem + "  visibleItemCount"
							+ visibleItemCount + "  totalItemCount" + totalItemCount;

					startSearch(String.valueOf(searchInput.getText()), String.valueOf(typeSpinner.getSelectedItem()),
							String.valueOf(filterSpinner.getSelectedItem()), String.valueOf(orderSpinner
									.getSelectedItem()), String.valueOf(sortSpinner.getSelectedItem()));
				}

			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Expects the "getBookThumbnailLink/<id>" tag. It starts a download under the
	 * "downloadThumbnailByUrl/<id>" tag, so the finished file triggers the list refresh branch in
	 * onApiResult.
	 */
	private void downloadThumbnail(String aTag, String bookThumbnailLink) {

			if (isNetworkAvailable()) {
				// get bookid
				String bookId = "";
				StringTokenizer tokens = new StringTokenizer(aTag, "/");
				String[] tab = new String[2];
				{
					int i = 0;
					while (tokens.hasMoreElements()) {
						tab[i] = tokens.nextToken();
						i++;
					}
				}

				bookId = tab[1];

				// when complete save to store
				String thumbnailMsg = "thumbnail bookId = " + bookId;
				File directory = new File(StoragePaths.storeThumbnailsDir + "small/");
				String fileThumbName = StoragePaths.storeThumbnailsDir + "small/" + bookId + ".jpgmeb";

				if (!directory.isDirectory()) {
					Boolean hasDirCreated;
					hasDirCreated = directory.mkdirs();
					thumbnailMsg = "hasDirCreated = " + hasDirCreated;
				}

				// The download is saved directly to the cache file that the search branch checks
				// before queuing a book.
				new DownloadTask("downloadThumbnailByUrl/" + bookId, fileThumbName, this).execute(
						bookThumbnailLink);

			} else {
					if ("NIP".equals("ASK")) {
						showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
					} else {
						showAlertMessage("No internet connection. Cannot load website");						
					}
			}

		}

	}
