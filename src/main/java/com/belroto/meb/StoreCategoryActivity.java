/*
 * Shows a store grid of either book categories or publishers, chosen by the "pageCache" intent
 * extra, and lets the user filter the grid, open entries and follow or unfollow them. onCreate
 * sends one page request. Every server and download reply comes back through onApiResult, which
 * routes it by the prefix of the request key it was created with. A successful page reply fills
 * displayItems, shares that list as allItems, reloads the follow list, draws the grid and starts
 * fetching missing thumbnails. Thumbnail links are fetched one at a time from thumbQueue, each
 * reply removing its entry and requesting the next, and a finished image download redraws the grid
 * when its cell is in the range last reported as visible.
 */
package com.belroto.meb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BookDownloadStartTask;
import unnamed.CheckoutState;
import unnamed.StoragePaths;
import unnamed.DownloadTask;
import unnamed.CategorySearchEditorActionListener;
import unnamed.CategorySearchTextWatcher;
import unnamed.CategoryGridItemClickListener;
import unnamed.StoreCategoryCellAdapter;

/**
 * Listens to grid scrolling only to remember which positions are on screen, so that a finished
 * thumbnail download can decide whether a redraw is needed.
 */
public class StoreCategoryActivity extends ASKActivity implements AbsListView.OnScrollListener {

  private LinearLayout searchLayout;
  private ListView listView;

  /**
   * Full, unfiltered list of CheckoutState cells from the last page reply; when that reply is
   * handled it is the same list object as displayItems.
   */
  private ArrayList allItems;
  /**
   * Cells currently shown; the adapter is built on this list on the first draw.
   */
  private ArrayList displayItems;
  /**
   * Integer ids of followed categories or publishers; it stays null until a follow-list reply
   * arrives, which isFollowed treats as nothing followed.
   */
  private List followedIds;
  /**
   * Updated from onScroll; together with visibleCount it gives the range of grid positions that
   * onApiResult scans after a thumbnail download.
   */
  private int firstVisible = 0;
  private int visibleCount = 0;
  private StoreCategoryCellAdapter adapter;

  /**
   * Grid column count, 2 on tablets and 1 on phones, set in onCreate before the grid and the
   * adapter use it.
   */
  public int columnCount = 1;
  /**
   * True until redrawGrid first runs, so the adapter and the item click listener are installed
   * exactly once.
   */
  private boolean firstDraw = true;

  public EditText searchBox = null;
  private GridView gridView;

  /**
   * pageId, pageCache and tabSection are copied from the launching intent in onCreate; pageCache
   * selects category or publisher handling throughout, mostly by substring test.
   */
  private int pageId;
  private String pageCache;
  private String tabSection;

  /**
   * Set while a thumbnail-link request is in flight, so requestNextThumbnail sends no second one
   * until the reply clears it.
   */
  private boolean thumbRequestPending;

  /**
   * Pending thumbnail ids keyed by an increasing counter. As a TreeMap its first key is the oldest
   * entry, so ids are served in the order they were queued. Example: ids 15 and 9 queued in that
   * order are stored as 1→15 and 2→9, and 15 is requested first.
   */
  private SortedMap thumbQueue;
  /**
   * Source of thumbQueue keys; it is only incremented and never reset, so each key stays unique
   * for the life of the activity.
   */
  private int queueCounter;
  private int loadCount;

  /**
   * Shown while the page request runs and dismissed in each page-reply branch.
   */
  private ProgressDialog loadingDialog;

  public StoreCategoryActivity() {
    super();
    searchLayout = null;
    Environment.getExternalStorageDirectory();
    thumbRequestPending = false;
    queueCounter = 0;
  }

  /**
   * Linear scan that returns the first key whose value equals the given object, or null when no
   * entry matches; value must not be null. The stored values are boxed Integers, so callers pass
   * Integer.parseInt results, which autobox to match.
   */
  private static Object findKeyByValue(SortedMap thumbQueue,
      Object value) {
    for ( Object e : thumbQueue.entrySet())  {
      if (value.equals(((Map.Entry) e).getValue())) {
        return ((Map.Entry) e).getKey();
      }
    }
    return null;

  }

  /**
   * This and the other static accessors below give code outside this class access to the private
   * list, adapter and grid fields.
   */
  public static ArrayList getAllItems(StoreCategoryActivity activity) {
    return activity.allItems;
  }

  /**
   * Keeps items whose label contains the filter, comparing both in lower case. A null or empty
   * filter returns the given list itself rather than a copy; otherwise a new list is built.
   * Example: filter "Sci" keeps a cell labelled "Computer science". Every item must be a
   * CheckoutState or the cast in the loop throws.
   */
  public static ArrayList filterItems(String filter, ArrayList items){

    if (filter == null || filter.length() == 0 ||
       filter.equals("")){
        return items;
    }

    ArrayList filterItems = new ArrayList();
    for (CheckoutState item : (ArrayList<CheckoutState>) items){
        if (item.label.toLowerCase().contains(filter.toLowerCase()))
            filterItems.add(item);
    }

    return filterItems;
  }

  public static void setAdapter(StoreCategoryActivity activity, StoreCategoryCellAdapter adapter) {
    activity.adapter = adapter;
  }

  public static void setDisplayItems(StoreCategoryActivity category, ArrayList displayItems) {
    category.displayItems = displayItems;
  }

  public static ArrayList getDisplayItems(StoreCategoryActivity activity) {
    return activity.displayItems;
  }

  /**
   * Requests the user's followed categories and publishers with the stored token; the reply
   * reaches onApiResult under the key "userGetFollowList". Requires GlobalVariables.currentUser to
   * be set, which onCreate ensures.
   */
  private void loadFollowList() {

    JSONObject jsonObj = new JSONObject();

    String token = GlobalVariables.currentUser.token;
    int isDetail = 0;

    try {

      jsonObj.put("token", token);
      jsonObj.put("is_detail", isDetail);

    } catch (JSONException e) {
      e.printStackTrace();
    }

    BookDownloadStartTask task = new BookDownloadStartTask("userGetFollowList", //type
        "Store", // class name
        "userGetFollowList", // function name
        jsonObj, // JSON object to be send
        this, // Parent activity
        false // can finish after done

    );

    task.execute("https://www.bookstore.example/private/store/api/released/index.php");

  }

  public static GridView getGridView(StoreCategoryActivity category) {
    return category.gridView;
  }

  /**
   * Sends the link request for the oldest queued id without removing it. The entry is removed when
   * the reply arrives in onApiResult, which then calls this method again, so the queue drains one
   * request at a time. Does nothing when the queue is empty or a request is already pending.
   */
  private void requestNextThumbnail() {
    int bookId;

    if (!thumbQueue.isEmpty()) {
      // Publisher pages ask for a publisher logo link and every other page asks for a book
      // thumbnail link; the id is appended to the request key so the reply handler can recover it.
      if (pageCache.contains("publisherRoot")){
        bookId = (Integer) thumbQueue.get(thumbQueue.firstKey());
        if (thumbRequestPending == false) {
          thumbRequestPending = true;
          JSONObject jsonObj = new JSONObject();
          try {
            jsonObj.put("size", "small");
            jsonObj.put("user_id_publisher", bookId);
          } catch (JSONException e) {
            e.printStackTrace();
          }

          BookDownloadStartTask task = new BookDownloadStartTask("downloadPublisherLogoLink/"
              + bookId, // type
              "Store", // class name
              "downloadPublisherLogoLink", // function name
              jsonObj, // JSON object to be send
              this, // Parent activity
              false // can finish after done
          );

          task.execute("http://www.bookstore.example/private/store/api/released/index.php");

        }

      }else{

        bookId = (Integer) thumbQueue.get(thumbQueue.firstKey());

        if (thumbRequestPending == false) {

          thumbRequestPending = true;

          JSONObject jsonObj = new JSONObject();
          try {
            jsonObj.put("size", "small");
            jsonObj.put("book_id", bookId);

            jsonObj.toString(2);
            GlobalVariables.logDebug();

          } catch (JSONException e) {
            e.printStackTrace();
          }

          BookDownloadStartTask task = new BookDownloadStartTask("getBookThumbnailLink/" + bookId, // type
              "MyBook", // class name
              "getBookThumbnailLink", // function name
              jsonObj, // JSON object to be send
              this, // Parent activity
              false // can finish after done
          );

          task.execute("http://www.bookstore.example/private/store/api/released/index.php");

        }

      }

    }
  }

  public static StoreCategoryCellAdapter getAdapter(StoreCategoryActivity category) {
    return category.adapter;
  }

  /**
   * Downloads a thumbnail image to local storage. type must hold exactly two "/"-separated parts,
   * since a third token would overrun splitStr; the second part is the id used in the file name.
   * Example: "downloadPublisherLogo/42" saves to publisherThumbnailDir + "small/42.jpgmeb", while
   * any other prefix saves to the store thumbnail directory.
   */
  private void downloadImage(String type, String thumnailLink) {
    File thumbMainPath = null;
    File thumbImage = null;

    if (isNetworkAvailable()) {
      StringTokenizer tokens = new StringTokenizer(type, "/");
      String[] splitStr = new String[2];
      int cnt = 0;
      while (tokens.hasMoreElements()) {
        splitStr[cnt] = tokens.nextToken();
        cnt++;
      }
      final String bookId = splitStr[1];

      if (type.startsWith("downloadPublisherLogo")) {
        thumbMainPath = new File(StoragePaths.publisherThumbnailDir + "small" + "/");
        thumbImage = new File(StoragePaths.publisherThumbnailDir + "small" + "/" + bookId
            + ".jpgmeb");
      }
      else {
        thumbMainPath = new File(StoragePaths.storeThumbnailsDir + "small" + "/");
        thumbImage = new File(StoragePaths.storeThumbnailsDir + "small" + "/" + bookId
            + ".jpgmeb");
      }
      // The download writes into this directory, so it is created first when missing.
      if (thumbMainPath.isDirectory() == false) {
        boolean hasDirCreated = thumbMainPath.mkdirs();
      }

      // The "downloadThumbnailByUrl/" key routes completion to the first branch of onApiResult,
      // which redraws the grid if the id is on screen.
      DownloadTask downloadTask = new DownloadTask("downloadThumbnailByUrl/" + bookId, // key
          // for
          // saving
          thumbImage.toString(), // Save path
          this); // Call back activity
      downloadTask.execute(thumnailLink);
    }
    else {
      if("NIP".equals("ASK")){
        showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
      }
      else{
        showAlertMessage("No internet connection. Cannot load website");
      }
    }
  }

  /**
   * Reapplies the search filter to allItems and refreshes the grid. The first call builds the
   * adapter on displayItems and sets the item click listener; later calls only notify the existing
   * adapter.
   */
  public final void redrawGrid() {
    String timelog = "draw book start s "+System.currentTimeMillis()/1000+" ms "+System.currentTimeMillis()+" ns "+System.nanoTime();
    GlobalVariables.logDebug();

    String filter = "";
    if (searchBox != null) {
      filter = searchBox.getText().toString();
    }
    displayItems = filterItems(filter, allItems);

    if (firstDraw) {
      firstDraw = false;
      adapter = new StoreCategoryCellAdapter(this, displayItems, columnCount);
      gridView.setAdapter(adapter);
      gridView.setOnItemClickListener(new CategoryGridItemClickListener(this));
    }
    else {
      adapter.notifyDataSetChanged();
    }

    timelog = "draw book finish s "+System.currentTimeMillis()/1000+" ms "+System.currentTimeMillis()+" ns "+System.nanoTime();
    GlobalVariables.logDebug();
  }

  /**
   * List.contains boxes categoryId to Integer and compares it against the Integer ids stored from
   * the follow-list reply.
   */
  public final boolean isFollowed(int categoryId) {
    if (followedIds == null) {
      return false;
    }else{
      return followedIds.contains(categoryId);
    }
  }

  /**
   * Opens the tab-section screen for a category or publisher. Only a pageCache exactly equal to
   * "publisherRoot" selects publisher; any other value selects category. Without a network an
   * alert is shown instead.
   */
  public final void openTabSection(int categoryId, String categorytName) {
    Intent intent = null;
    String type = "";

    if (pageCache.contentEquals("publisherRoot")) {
      type = "publisher";
    }else {
      type = "category";
    }

    if (isNetworkAvailable()) {
      intent = new Intent(this, StoreTabSectionViewActivity.class);
      intent.putExtra("pageCache", type);
      intent.putExtra("pageId", categoryId);
      intent.putExtra("tabSection", "new");
      intent.putExtra("pageName", categorytName);
      startActivityForResult(intent, 0);
    }
    else {
      if("NIP".equals("ASK")){
        showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
      }
      else{
        showAlertMessage("No internet connection. Cannot change view");
      }
    }
  }

  /**
   * Opens another instance of this activity as a category page for the chosen id, so categories
   * can be browsed level by level.
   */
  public final void openCategory(int categoryId, String categorytName) {
    Intent intent = null;

    if (isNetworkAvailable()) {
      intent = new Intent(this, StoreCategoryActivity.class);
      intent.putExtra("pageCache", "category");
      intent.putExtra("pageId", categoryId);
      intent.putExtra("tabSection", "category");
      intent.putExtra("pageName", categorytName);

      startActivityForResult(intent, 0);
    }
    else {
      if("NIP".equals("ASK")){
        showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
      }
      else{
        showAlertMessage("No internet connection. Cannot change view");
      }
    }
  }

  /**
   * The key encodes type and id, for example "userAddFollowList/type:category,id:7"; the reply
   * handler only checks the prefix.
   */
  private void sendAddFollow(String type, String id) {

    JSONObject jsonObj = new JSONObject();

    String token = GlobalVariables.currentUser.token;

    try {

      jsonObj.put("token", token);
      jsonObj.put("type", type);
      jsonObj.put("id", id);

    } catch (JSONException e) {
      e.printStackTrace();
    }

    BookDownloadStartTask task = new BookDownloadStartTask("userAddFollowList/type:" + type
        + ",id:" + id, //type
        "Store", // class name
        "userAddFollowList", // function name
        jsonObj, // JSON object to be send
        this, // Parent activity
        false // can finish after done

    );

    task.execute("https://www.bookstore.example/private/store/api/released/index.php");

  }

  /**
   * Mirrors sendAddFollow for removal; a successful reply reloads the follow list.
   */
  private void sendDeleteFollow(String type, String id) {

    JSONObject jsonObj = new JSONObject();

    String token = GlobalVariables.currentUser.token;

    try {

      jsonObj.put("token", token);
      jsonObj.put("type", type);
      jsonObj.put("id", id);

    } catch (JSONException e) {
      e.printStackTrace();
    }

    BookDownloadStartTask task = new BookDownloadStartTask("userDeleteFollowList/type:" + type
        + ",id:" + id, // type
        "Store", // class name
        "userDeleteFollowList", // function name
        jsonObj, // JSON object to be send
        this, // Parent activity
        false // can finish after done

    );

    task.execute("https://www.bookstore.example/private/store/api/released/index.php");

  }

  /**
   * The "category" test runs first; a pageCache matching neither substring sends nothing.
   */
  public final void followItem(String cateId) {
    if (pageCache.contains("category")) {
      sendAddFollow("category", cateId);
    }else if (pageCache.contains("publisherRoot")){
      sendAddFollow("publisher", cateId);
    }
  }

  public final void unfollowItem(String cateId) {
    if (pageCache.contains("category")) {
      sendDeleteFollow("category", cateId);
    }else if (pageCache.contains("publisherRoot")){
      sendDeleteFollow("publisher", cateId);
    }
  }

  /**
   * Chooses the layout and column count, wires the grid, then reads the page parameters and sends
   * the single page request whose reply fills the grid.
   */
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // load the app user token from settings if there is none yet
    if(GlobalVariables.currentUser==null){
      // Ensures currentUser is loaded before its token is read further down.
      GlobalVariables.initialize(this);
    } else {
      // UserToken is fine.
    }

    // check if it's a tablet or phone
    boolean tablet = GlobalVariables.isTablet(this);
    if (tablet) {
      setContentView(R.layout.storecategory_screen_tablet);
      columnCount = 2;

    } else {
      setContentView(R.layout.storecategory_screen);
      columnCount = 1;
    }

    // When the search bar is enabled, its soft keyboard starts hidden and its action and text
    // listeners are attached; redrawGrid reads its text as the filter, and a null searchBox means
    // no filtering.
    if("ASK".equalsIgnoreCase("MNH") || "NIP".equalsIgnoreCase("ASK")){
      searchBox = (EditText) findViewById(R.id.storecategory_search_box);
      InputMethodManager mgr =
          (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      mgr.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

      searchBox.setOnEditorActionListener(new CategorySearchEditorActionListener(this));
      searchBox.addTextChangedListener(new CategorySearchTextWatcher(this));

      searchBox.setVisibility(View.VISIBLE);

      searchLayout = (LinearLayout)findViewById(R.id.storecategory_searchlayout);
      searchLayout.setVisibility(View.VISIBLE);
    }

    listView = (ListView) findViewById(R.id.storecategory_listview);
    listView.setVisibility(View.GONE);
    gridView = (GridView) findViewById(R.id.storecategory_gridview);

    gridView.setBackgroundResource(R.drawable.list_background);

    // Scroll callbacks keep firstVisible and visibleCount current for thumbnail refreshes.
    gridView.setOnScrollListener(this);

    registerForContextMenu((View) gridView);

    gridView.setNumColumns(columnCount);
    gridView.setVisibility(View.VISIBLE);

    Activity parent = getParent();

    String versionName = "";
    try {
      PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      versionName = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    String postData = "token=" + GlobalVariables.currentUser.token + "&app_id=MNH" + "&app_platform=AND" + "&app_ver=" + versionName;

    // Read from the intent before the branch below; a missing pageCache extra would be null and
    // fail on contains.
    pageId = getIntent().getIntExtra("pageId", 0);
    pageCache = getIntent().getStringExtra("pageCache");
    String pageName = getIntent().getStringExtra("pageName");
    tabSection = getIntent().getStringExtra("tabSection");

    // Both collections must exist before the request is sent, because the reply appends to
    // displayItems and thumbQueue.
    displayItems = new ArrayList();
    thumbQueue = new TreeMap();
    thumbQueue.clear();
    String api_call = "";
    try {
      JSONObject jsonObj = new JSONObject();

      if (pageCache.contains("category")) {

        jsonObj.put("category", pageId);
        jsonObj.put("app_id", "MNH");

        jsonObj.toString(2);
        GlobalVariables.logDebug();

        // The page id in the key lets the reply be matched by its "getCategoriesPage_" prefix.
        api_call = "getCategoriesPage_/" + pageId;

        // With pageId 0 the dialog is shown on the parent activity, otherwise on this one.
        if (pageId == 0) {
          loadingDialog = ProgressDialog.show(getParent(), "Connect to Server",
              "Loading ... Please wait", true, false);
        }else {
          loadingDialog = ProgressDialog.show(this, "Connect to Server",
              "Loading ... Please wait", true, false);
        }

        BookDownloadStartTask task = new BookDownloadStartTask(api_call, // type
            "Store", // class name
            "getCategoriesPage", // function name
            jsonObj, // JSON object to be send
            this, // Parent activity
            false // can finish after done
        );

        task.execute("http://www.bookstore.example/private/store/api/released/index.php");

      }
      else if(pageCache.contains("publisherRoot")) {

        // For publisher pages the tabSection extra is sent as the publisher value.
        jsonObj.put("publisher", tabSection);
        jsonObj.put("app_id", "MNH");

        jsonObj.toString(2);
        GlobalVariables.logDebug();

        api_call = "getMainPublisherCache_/" + pageId;

        if (pageId == 0) {
          loadingDialog = ProgressDialog.show(getParent(), "Connect to Server",
              "Loading ... Please wait", true, false);
        }
        else {
          loadingDialog = ProgressDialog.show(this, "Connect to Server",
              "Loading ... Please wait", true, false);
        }

        BookDownloadStartTask task = new BookDownloadStartTask(api_call, // type
            "Cache", // class name
            "getMainPublisherCache", // function name
            jsonObj, // JSON object to be send
            this, // Parent activity
            false // can finish after done
        );

        String timelog = "getMainPublisherCache execute s "+System.currentTimeMillis()/1000+" ms "+System.currentTimeMillis()+" ns "+System.nanoTime();
        GlobalVariables.logDebug();

        task.execute("http://www.bookstore.example/private/store/api/released/index.php");


      }


    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  protected void onStart() {
    super.onStart();

  }

  /**
   * Results from screens started with startActivityForResult are ignored.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {

  }

  /**
   * Dispatches every reply by key prefix. Order matters: "downloadThumbnailByUrl" also starts with
   * "downloadThumbnail", so the more specific check runs first. Every path ends by passing the
   * reply to the superclass.
   */
  @Override
  public final void onApiResult(String api_call, String response) {
    JSONObject jsonObjRecv = null;
    boolean success = false;
    String message = "";
    JSONObject status;
    if (GlobalVariables.currentUser == null) {
      GlobalVariables.initialize(this);
    }

    // A finished image download looks for its id among the visible cells. Publisher cells (enabled
    // true) keep the id in count, category cells in priority. The adapter is notified only on a
    // match, so off-screen downloads cause no redraw.
    if (api_call.contains("downloadThumbnailByUrl")) {

      StringTokenizer tokens = new StringTokenizer(api_call, "/");
      String[] splitStr = new String[2];
      int cnt = 0;
      while (tokens.hasMoreElements()) {
        splitStr[cnt] = tokens.nextToken();
        cnt++;
      }
      final String bookId = splitStr[1];

      // Positions run from firstVisible up to but not including firstVisible + visibleCount, as
      // last reported by onScroll.
      for (int pos = firstVisible; pos < firstVisible + visibleCount; pos++) {
        CheckoutState item = (CheckoutState) gridView.getItemAtPosition(pos);
        int id = 0;
        if (item.enabled == true) {
          id = item.count;

        }else {
          id = item.priority;

        }

        if (id == Integer.parseInt(bookId)) {
          adapter.notifyDataSetChanged();
          break;
        }
      }

    }else if (api_call.startsWith("downloadThumbnail")) {

      StringTokenizer tokens = new StringTokenizer(api_call, "/");
      String[] splitStr = new String[2];
      int cnt = 0;
      while (tokens.hasMoreElements()) {
        splitStr[cnt] = tokens.nextToken();
        cnt++;
      }
      final String bookId = splitStr[1];

      File thumbMainPath = new File(StoragePaths.storeThumbnailsDir + "small" + "/");
      if (thumbMainPath.isDirectory() == false) {
        boolean hasDirCreated = thumbMainPath.mkdirs();
      }
      File thumbImage = new File(thumbMainPath, bookId + ".jpgmeb");

      String result = "";
      try {
        result = new String(response.getBytes(), "UTF-8");
      } catch (UnsupportedEncodingException e2) {
        e2.printStackTrace();
      }
      BufferedWriter out;
      try {
        out = new BufferedWriter(new FileWriter(thumbImage), 8192);
        out.write(response);

        out.close();
      } catch (IOException e1) {
        e1.printStackTrace();
      }

    }else{
      // Every other reply is parsed for status.success and status.message. When parsing fails,
      // success stays false and message stays empty, so the branches below take their failure
      // paths.
      if(response != null && response != ""){
        try {
          jsonObjRecv =new JSONObject(response);

          status =  jsonObjRecv.getJSONObject("status");
          message = status.getString("message");

          success = (Boolean) status.get("success");

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      // For link replies the id from the key is removed from thumbQueue whether or not a link came
      // back, and thumbRequestPending is cleared before the next request so the queue keeps
      // draining.
      if (api_call.startsWith("getBookThumbnailLink") || api_call.startsWith("downloadPublisherLogoLink")) {

        StringTokenizer tokens = new StringTokenizer(api_call, "/");
        String[] splitStr = new String[2];
        int cnt = 0;
        while (tokens.hasMoreElements()) {
          splitStr[cnt] = tokens.nextToken();
          cnt++;
        }
        final String bookId = splitStr[1];

        // On success the returned link is downloaded into the directory matching the request kind.
        if (success) {

          String thumbnailLink;
          try {
            thumbnailLink = jsonObjRecv.getString("link");

            if (api_call.startsWith("downloadPublisherLogoLink")) {
              downloadImage("downloadPublisherLogo/" + bookId, thumbnailLink);
            }else {
              downloadImage("downloadCategoryLogo/" + bookId, thumbnailLink);
            }

          } catch (JSONException e) {
            e.printStackTrace();
          }

          if (!thumbQueue.isEmpty()) {
            Integer key =  (Integer) findKeyByValue(thumbQueue, Integer.parseInt(bookId));

            thumbQueue.remove(key);
          }
          thumbRequestPending = false;

          requestNextThumbnail();
        }else {
          if (!thumbQueue.isEmpty()) {
            Integer key =  (Integer) findKeyByValue(thumbQueue, Integer.parseInt(bookId));
            if (key != null) {
              thumbQueue.remove(key);
            }
          }
          thumbRequestPending = false;

          requestNextThumbnail();
        }

      }else if (api_call.startsWith("getMainPublisherCache_")) {

        String timelog = "getMainPublisherCache response s "+System.currentTimeMillis()/1000+" ms "+System.currentTimeMillis()+" ns "+System.nanoTime();
        GlobalVariables.logDebug();
        // Each publisher row becomes a cell with the publisher id passed to the constructor and
        // stored in count, and enabled set to true to mark a publisher cell. Rows whose logo file
        // is not cached yet have their id queued.
        if (success) {

          JSONArray categories;
          try {
            categories = jsonObjRecv.getJSONArray("cache");
            if (categories.equals(null)) {

              if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
              }
              return;
            }
            loadCount++;

            timelog = "getMainPublisherCache b4 loop s "+System.currentTimeMillis()/1000+" ms "+System.currentTimeMillis()+" ns "+System.nanoTime();
            GlobalVariables.logDebug();

            for (int i = 0; i < categories.length(); i ++) {

              JSONObject categoryRow = categories.getJSONObject(i);

              int categoryId = categoryRow.getInt("user_id");
              String categoryName = categoryRow.getString("publisher_name");

              CheckoutState item = new CheckoutState(categoryId);
              item.label = categoryName;
              item.count = categoryId;
              item.enabled = true;

              displayItems.add(item);

              String bookId = categoryRow.getString("user_id");

              String thumbnailLink = StoragePaths.publisherThumbnailDir + "small" + "/"
                  + bookId + ".jpgmeb";

              File thumbnailPath = new File(StoragePaths.publisherThumbnailDir
                  + "small" + "/");
              if (thumbnailPath.isDirectory() == false) {
                boolean hasDirCreated = thumbnailPath.mkdirs();
              }
              File imgFile = new File(thumbnailLink);

              if (!imgFile.exists()) {
                // containsValue keeps duplicates out: an id already waiting is not queued a second
                // time.
                if (!thumbQueue.containsValue(Integer.parseInt(bookId))) {

                  queueCounter++;
                  thumbQueue.put(new Integer(queueCounter), categoryId);
                }
              }
            }
            // allItems and displayItems now refer to the same list.
            allItems = displayItems;

            timelog = "getMainPublisherCache after loop s "+System.currentTimeMillis()/1000+" ms "+System.currentTimeMillis()+" ns "+System.nanoTime();
            GlobalVariables.logDebug();

            // Follow state, grid drawing and thumbnail fetching start only after every row has
            // been added.
            loadFollowList();

            // start drawing the grid
            redrawGrid();

            requestNextThumbnail();

          } catch (JSONException e) {
            e.printStackTrace();
          }

        }else if (response != null && response != "") {
          if (message.matches("STOREUsGetCachDataErrorCache")) {
            Activity parent = getParent();
            showAlertDialog(parent == null ? this : parent, "Connection Error", "Cannot connect to server");
          }else {
            Activity parent = getParent();
            showAlertDialog(parent == null ? this: parent, "Connection Error", message);
          }
        }

        // Dismissed after both success and failure, so the dialog does not outlive the reply.
        if (loadingDialog != null && loadingDialog.isShowing()) {
          loadingDialog.dismiss();
        }

      }
      else if (api_call.startsWith("getCategoriesPage_")) {
        // Each category row becomes a cell with enabled false and selected set when "child" is 1.
        // priority ends up holding book_id because it overwrites the category id set just before
        // it, and that book id is what thumbnail lookups compare against.
        if (success) {
          JSONArray categories;
          try {
            categories = jsonObjRecv.getJSONArray("data");
            if (categories.equals(null)) {

              if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
              }
              return;
            }
            loadCount++;

            for (int i = 0; i < categories.length(); i ++) {
              JSONObject categoryRow = categories.getJSONObject(i);

              int categoryId = categoryRow.getInt("category_id");
              String categoryName = categoryRow.getString("category_name");
              String thumbnailLink = "";

              Boolean is_child = categoryRow.getInt("child") == 1 ? true : false;
              int bookId = categoryRow.getInt("book_id");
              // A missing thumbnail path is tolerated and becomes null, so the row falls back to
              // the link queue.
              try {
                thumbnailLink = categoryRow.getString("book_thumbnail_path");
              } catch (JSONException e) {
                thumbnailLink = null;
                e.printStackTrace();
              }

              CheckoutState item = new CheckoutState(categoryId);
              item.priority= categoryId;
              item.label = categoryName;
              item.selected = is_child;
              item.enabled = false;
              item.priority = bookId;

              displayItems.add(item);

              String thumbnailCacheDir = null;

              String thumbnailPath = categoryRow.getString("book_id");
              thumbnailCacheDir = StoragePaths.storeThumbnailsDir + "small" + "/";
              File thumbMainPath = new File(thumbnailCacheDir);
              if (thumbMainPath.isDirectory() == false) {
                boolean hasDirCreated = thumbMainPath.mkdirs();
              }
              File thumbImage = new File(thumbnailCacheDir + thumbnailPath + ".jpgmeb");
              // if it isn't cached yet, download it directly or queue a link request
              if (!thumbImage.exists()) {

                String saveTo = thumbnailCacheDir + thumbnailPath + ".jpgmeb";

                // With a usable path, "small.gif" is appended and the image is downloaded straight
                // away; otherwise the book id is queued for a link request unless it is already
                // waiting.
                if (thumbnailLink != null && !thumbnailLink.equals("null")
                    && !thumbnailLink.equals("")) {
                  thumbnailLink = thumbnailLink + "small.gif";
                  DownloadTask downloadTask = new DownloadTask("downloadThumbnailByUrl/"
                      + bookId, saveTo, this);
                  downloadTask.execute(thumbnailLink);
                }else {
                  if (!thumbQueue.containsValue(Integer.parseInt(thumbnailPath))) {

                    queueCounter++;
                    thumbQueue.put(new Integer(queueCounter), bookId);
                  }
                }

              }
            }
            allItems = displayItems;

            loadFollowList();

            // start drawing the grid
            redrawGrid();

            requestNextThumbnail();

          } catch (JSONException e) {
            e.printStackTrace();
          }

        }else {
          // A failure with no body shows nothing, and so does the cache error code; any other
          // message shows a generic connection alert.
          if (response == null || response == "") {

          }
          else {
            if (message != null) {
              if (message.matches("STOREUsGetCachDataErrorCache")) {

              }else {
                Activity parent = getParent();
                showAlertDialog(parent == null ? this : parent, "Connection Error", "Cannot connect to server");
              }
            }
          }
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
          loadingDialog.dismiss();
        }

      }
      else if (api_call.startsWith("userAddFollowList/")) {

        // An "already followed" reply counts as success, so the cached follow list is invalidated
        // and reloaded either way.
        if (success || message.contentEquals("Store_userAddFollowList_AlreadyFollowList")) {

          GlobalVariables.invalidateFollowList();

          loadFollowList();
        }

      }
      else if (api_call.startsWith("userDeleteFollowList/")) {

        if (success) {
          GlobalVariables.invalidateFollowList();
          loadFollowList();
        }

      }
      else if (api_call.startsWith("userGetFollowList")) {
        // Rebuilds followedIds from the list matching this page kind, category_list or
        // publisher_list; an entry lacking its id field is stored as -1.
        if (success) {

          JSONObject follow_list;
          try {
            follow_list = jsonObjRecv.getJSONObject("data");

            if (followedIds == null) {
              followedIds = new ArrayList();
            }
            else {
              followedIds.clear();
            }

            if (pageCache.contains("category")){
              JSONArray followedCategories = follow_list.getJSONArray("category_list");
              for (int i = 0; i < followedCategories.length(); i ++) {
                JSONObject followedRow = followedCategories.getJSONObject(i);
                int categoryId = followedRow.optInt("category_id", -1);
                followedIds.add(categoryId);

              }
            }else if (pageCache.contains("publisherRoot")){
              JSONArray followedPublisher = follow_list.getJSONArray("publisher_list");
              for (int i = 0; i < followedPublisher.length(); i ++) {
                JSONObject followedRow = followedPublisher.getJSONObject(i);
                int categoryId = followedRow.optInt("publisher_id", -1);
                followedIds.add(categoryId);

              }
            }

          } catch (JSONException e) {
            e.printStackTrace();
          }

        }else {
          // A not-found reply means nothing is followed, so the list is emptied rather than left
          // stale.
          if ("Store_userGetFollowList_NotFoundFollowList".contentEquals(message)) {
            if (followedIds == null) {
              followedIds = new ArrayList();
            }
            else {
              followedIds.clear();
            }
          }
        }
        // Redraws the cells so follow indicators reflect the new list; the adapter is still null
        // if the page reply has not been drawn yet.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      }

    }

    super.onApiResult(api_call, response);
  }

  @Override
  public final void onCleanup() {

  }

  /**
   * Reloads follow state each time the screen returns to the front, so follow changes made on
   * other screens show up.
   */
  public void onResume() {
    loadFollowList();

    super.onResume();
  }

  /**
   * Only records the visible range; scrolling itself starts no loading.
   */
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    firstVisible = firstVisibleItem;
    visibleCount = visibleItemCount;

  }

  public void onScrollStateChanged(AbsListView view, int scrollState) {}


  /**
   * Create the menu.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    // Item ids 0 to 3 set here are the cases switched on in onOptionsItemSelected.
    menu.add(0, 0, 0, "Back To Store").setIcon(R.drawable.tabcontent_tabsection_tabs_store);
    menu.add(0, 1, 1, "Back To Shelf").setIcon(R.drawable.tabcontent_mainbook_tabs_shelf);
    menu.add(0, 2, 2, "View Cart").setIcon(R.drawable.tabcontent_mybook_tabs_cart);
    menu.add(0, 3, 3, "Search").setIcon(R.drawable.tabcontent_mainbook_tabs_search);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Handle menu button actions.
   */
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
    case 0:
      startActivityForResult((new Intent(this, StoreTabViewActivity.class)), 0);
      break;
    case 1:
      startActivity(new Intent(getApplicationContext(), MainTabViewActivity.class));
      break;
    case 2:

      // The cart is loaded on demand; an empty cart shows an alert instead of opening the cart
      // screen.
      if (GlobalVariables.cart == null) {
        GlobalVariables.initialize(this);
      }
      if (GlobalVariables.cart.items.size() > 0) {
        startActivityForResult((new Intent(getApplicationContext(), MyCartActivity.class)), 0);
      }
      else {
        showAlertMessage("No book in cart, please add book to cart button before check out \n \n"+" \u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e25\u0e07\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32\u0e01\u0e48\u0e2d\u0e19 Check Out");
      }

      break;
    case 3:

      startActivity(new Intent(getApplicationContext(), StoreSearchMainActivity.class));

      break;

    }
    return super.onOptionsItemSelected(menuItem);
  }

}
