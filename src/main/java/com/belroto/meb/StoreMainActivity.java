/*
 * Runs a store listing page: it reads page settings from the launching Intent, asks a remote API
 * for ad banners and pages of books or magazines through asynchronous tasks, and handles each
 * reply in onApiResult, which branches on the tag string the request was sent with. Books collect
 * in bookList, the list behind the adapter; rows with bookId -1 (loading) and -2 (banner slot)
 * live in the same list and are managed by id. Scrolling to the end calls loadNextPage, which is
 * gated by isLoading, currentPage and totalPages. Thumbnails are cached as files in the store
 * thumbnails directory. A missing one is downloaded at once when the reply gives a path, or else
 * queued in bookIdQueue and resolved one id at a time. A recommendation path blends related-book
 * scores from the local mybooks table, or from server recommend pages, into a shuffled row of
 * covers.
 */
package com.belroto.meb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belroto.meb.view.FadeableBannerView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BannerItem;
import unnamed.BookCellAdapter;
import unnamed.BookDownloadStartTask;
import unnamed.BookItem;
import unnamed.DownloadTask;
import unnamed.EntryValueComparator;
import unnamed.ShuffledChoiceItem;
import unnamed.StoragePaths;
import unnamed.StoreMainListItemClickListener;
import unnamed.StoreMainRefreshTask;

/**
 * Implements OnScrollListener so the list's own scroll callbacks drive both paging (onScroll) and
 * the banner rotation timer (onScrollStateChanged).
 */
public class StoreMainActivity extends ASKActivity implements AbsListView.OnScrollListener {
	
    /* Instance variables */
    private BookCellAdapter adapter;
    
    /**
     * Created in onCreate from R.id.list, except in StoreBookMagazineMainActivity, which returns
     * before this point and leaves it null for the methods that use it here.
     */
    private ListView listView;
    // Store all books shown in the list
    private ArrayList bookList;

	/**
	 * Static accessor for another instance's private adapter; it returns null until drawBooks has
	 * run once.
	 */
	public static BookCellAdapter getAdapter(StoreMainActivity s) {
		return s.adapter;
	}

	
	/**
	 * Linear scan in ascending key order that returns the key of the first entry whose value
	 * equals v, or null when there is none. v must be non-null because v.equals is called on it.
	 * onApiResult uses it to find which queue slot holds a given book id.
	 */
	private static Object findKeyByValue(SortedMap map, Object v) {
		
		for(Object e : map.entrySet()){
        	Map.Entry a = (Map.Entry) e;
        	
        	if(v.equals(a.getValue())) {
        		return a.getKey();
        	}
        }
		return null;

	}
    
    
    /**
     * Scans the whole list without breaking, so if one id appears twice the last match wins. It
     * returns null when bookList is null or no row has this id. Every element is cast to BookItem.
     */
    private String getBookThumbnailPath(int bookId){
    	String path = null;
    	GlobalVariables.logDebug();
    	if(bookList!=null){
    		Iterator iter = bookList.iterator();
    		while (iter.hasNext()) {
    			BookItem currentBook = (BookItem)iter.next();
    			if(currentBook.bookId == bookId){
    				path = currentBook.thumbnailPath;
    			}
    		}
    	}
    	return path;
    }

	/**
	 * Copies the entries into a list, sorts them with EntryValueComparator, and puts them back
	 * into a LinkedHashMap so that iterating the result follows that sort order. The input map is
	 * left unchanged. The direction of the order comes entirely from the comparator.
	 */
	private static Map sortByValue(Map map) {
        List list = new LinkedList(map.entrySet());
        // Sort entries by their values
        Collections.sort(list, new EntryValueComparator());

        // Copy the sorted list into a LinkedHashMap
        // to preserve the insertion order
        Map sortedHashMap = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                sortedHashMap.put(entry.getKey(), entry.getValue());
        }
        return sortedHashMap;
   }
    
    /**
     * Parallel to thumbnailIds: index i holds the local file path for thumbnailIds[i]. The
     * getBookThumbnailPath reply uses this pairing to map a returned book id back to where its
     * cover should be saved.
     */
    private String[] thumbnailPaths;
    
	/**
	 * Returns a local path for every id, whether or not the file exists yet, and sends one batch
	 * request for only the ids whose file is missing. Example: ids [5, 9] with only 5.jpgmeb on
	 * disk returns both paths and sends {"book_id_list":[9]}.
	 */
	private String[] prepareThumbnails(Integer[] thumbnailIds) {
		
		GlobalVariables.logDebug();
    	
        String[] thumbnailPaths = new String[thumbnailIds.length];
        ArrayList thumbnailIdtoget = new ArrayList();
        
        // The directory is created lazily. The result of mkdirs only goes into a local string, so
        // a failure is not acted on here.
        File myDir = new File(StoragePaths.storeThumbnailsDir + "small/");
		
   		if(!myDir.isDirectory()){
   			boolean hasDirCreated = myDir.mkdirs();
   			String msg = "hasDirCreated = " + hasDirCreated;
   		}
        
        for(int i = 0; i < thumbnailIds.length; i++){
        	String FileName = StoragePaths.storeThumbnailsDir + "small/" + thumbnailIds[i] + ".jpgmeb";

            File file = new File(FileName);
            if(!file.exists()){
               thumbnailIdtoget.add(thumbnailIds[i]);
            }
            thumbnailPaths[i] = FileName;
        }
                
        if(thumbnailIdtoget.size() != 0) {
        	
        	JSONObject bookObj = new JSONObject();
        	JSONArray bookIdList = new JSONArray(thumbnailIdtoget);
        	
            // --- get thumbnails Book cover image
	        try {
	        	bookObj.put("book_id_list", bookIdList);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		// The tag prefix "getBookThumbnailPath/" is the one onApiResult matches; that branch
    		// then downloads each returned cover into the paths built above.
    		new BookDownloadStartTask("getBookThumbnailPath/" + thumbnailIdtoget.size(), "Store", "getBookThumbnailPath", bookObj, this, false).execute("http://www.store.example/private/api/released/index.php");
        	
        }
        
        return thumbnailPaths;
	}

	/**
	 * Static accessor for another instance's list view, which is null when onCreate returned
	 * early.
	 */
	public static ListView getListView(StoreMainActivity s){
    	return s.listView;
    }

	// Load related books
	private void loadRelatedBooks() {
		
		// Builds the recommendation row. Related lists stored with the user's bought books are
		// merged into relatedScores, and owned books are removed. When no usable list exists,
		// server recommend pages are requested instead and the row is built later in onApiResult.
		String msg;
		
		// --------- Get related books and their scores ----------------------------------------
	    
	    SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
	    
	    // related_book and related_score hold comma-separated lists that line up by position: the
	    // j-th id goes with the j-th score. Sample copies are excluded by is_sample = 0.
	    String selectQuery = "SELECT book_id, related_book, related_score FROM mybooks" +
				" WHERE user_name = ?" +
				" AND is_sample = 0 " ;
	    
	    Cursor cur = null;
		try {
			cur = db.rawQuery(selectQuery, new String[] { String.valueOf(GlobalVariables.currentUser.userName) });
		} catch (Exception e) {
			msg = e.getMessage();
			GlobalVariables.logError();
		}
		msg = "query count: " + cur.getCount();
        GlobalVariables.logError();
		
        for(int x=0; x < cur.getColumnCount(); x++){
        	msg = "query getColumnName " + x + ": " + cur.getColumnName(x);
            GlobalVariables.logError();
        }
        msg = "cur.getColumnIndex(\"related_book\") " + cur.getColumnIndex("related_book");
        GlobalVariables.logError();
        msg = "cur.getColumnIndex(\"related_score\") " + cur.getColumnIndex("related_score");
        GlobalVariables.logError();
        
		if(cur.getCount() != 0) {
			// Map of related book lists to their related score lists
			TreeMap relatedTrees = new TreeMap();
			
			cur.moveToFirst();
			
			for(int i = 0; i < cur.getCount(); i++){
				
				String relatedElements = cur.getString(cur.getColumnIndex("related_book"));
				String relatedScoreElements = cur.getString(cur.getColumnIndex("related_score"));
				
				String bought_book_id = cur.getString(cur.getColumnIndex("book_id"));
				msg = i + " " + bought_book_id + " Relatedbook and score: " + cur.getString(cur.getColumnIndex("related_book")) + ":" + cur.getString(cur.getColumnIndex("related_score"));
		        GlobalVariables.logError();
				
				
		        // A row is skipped when either column is null, the literal text "null", or empty.
		        if(relatedElements!=null && !"null".equals(relatedElements) && !"".equals(relatedElements) && relatedScoreElements!=null && !"null".equals(relatedScoreElements) && !"".equals(relatedScoreElements))
		        {	
		        	// Kept only when both lists have the same number of elements, so position j
		        	// pairs an id with its score. "12,15" with "0.8,0.4" is kept; "12,15" with
		        	// "0.8" is dropped.
		        	if( relatedElements.split(",").length == relatedScoreElements.split(",").length ){
		        		 relatedTrees.put(relatedElements, relatedScoreElements);
		        	}
					
				}
		        	
		        cur.moveToNext();
			}
		
	        // No usable related lists at all: fall back to the server's recommend cache, page 1.
	        // The reply is handled in the RelatedBookUserGetCacheBooks_ branch of onApiResult.
	        if(relatedTrees.size() == 0 ){
	        	
		        GlobalVariables.logError();
	        	
	    	   JSONObject relatedObj = new JSONObject();

	    	   // relatedPageNo feeds both the request's page_no and the scoring formula in
	    	   // onApiResult, so it must be 1 before the first page is requested.
	    	   relatedPageNo = 1;
	    	// --- creat JSON fo send getCacheBooks
	    			
	    		try {
	    			// --- Option key - configuration
	    			JSONObject requestOption = new JSONObject();
	    			requestOption.put("value", "all");
	    			requestOption.put("condition", "all");

	    			// --- creat JSON
	    			relatedObj.put("token", GlobalVariables.currentUser.token);
	    			relatedObj.put("pageCache", "recommend");
	    			relatedObj.put("Option", requestOption);
	    			relatedObj.put("page_no", relatedPageNo);
	    			relatedObj.put("app_id", "MNH");
	    			relatedObj.put("app_platform", "AND");
	    				
	    	        msg = "ForRelatedBook: " + relatedObj.toString(5);
	    	        GlobalVariables.logInfo();

	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}

	    	   isLoading = true;
	    	   // Produces "RelatedBookUserGetCacheBooks_/recommend1". onApiResult checks whether
	    	   // the tag ends in "1" or "2" to decide whether to fetch the second page.
	    	   String tag = "RelatedBookUserGetCacheBooks_/" + "recommend" + relatedPageNo;
	    	   new BookDownloadStartTask(tag, "Store", "userGetCacheBooks", relatedObj, this, false).execute("https://www.store.example/private/api/released/index.php");
	            
	        }else if(relatedTrees.size() < 20){
	        	
	        	// Fewer than 20 usable lists: all of them are merged into relatedScores.
	        	msg = "book related to use " + relatedTrees.size();
	        	
		        GlobalVariables.logError();
	        	
	        	Set biggerTrees = relatedTrees.keySet();
	        	
	            for(Object biggerTree : biggerTrees) {
	        		
	            	String[] relatedElementsArray = ((String) biggerTree).split(",");
	        		String[] relatedScoreArray = ((String) relatedTrees.get(biggerTree)).split(",");
	        		
	        		for(int j = 0; j < relatedScoreArray.length; j++){
	        			try {
	        				Integer key = Integer.parseInt(relatedElementsArray[j]);
	        				Double value = Double.parseDouble(relatedScoreArray[j]);
	        				// A repeated id is averaged with its stored score rather than summed,
	        				// so the result depends on order. Scores 0.9, 0.5 and 0.1 for one id
	        				// give ((0.9+0.5)/2+0.1)/2 = 0.4, not the plain mean 0.5.
	        				if(relatedScores.containsKey(key)){
	        					value = (value + (Double)relatedScores.get(key))/2;
	        				}
	        				relatedScores.put(key, value);
	        			} catch (Exception exc) {
	        				msg = "can't parse value: " + exc.getMessage();
	        				GlobalVariables.logError();
	        			}
	        		}
	        		
	        	}

	        } else {
	        	
	        	// Twenty or more lists: exactly 20 distinct lists are drawn at random and merged,
	        	// with the same averaging rule.
	        	msg = "too much book related to use " + relatedTrees.size();
	        	
		        GlobalVariables.logError();
	        	
	        	ArrayList addedRelatedBook = new ArrayList();
	        	
	        	// Pick 20 different related lists at random
	        	for(int i = 0; i < 20; i++)  {
	        		
	        		int pickedBook = new Random().nextInt(cur.getCount());
	        		cur.moveToPosition(pickedBook);
	        		
	        		// The key is drawn at random from all related lists on each pass, so the same
	        		// list can come up again.
	        		Object key = relatedTrees.keySet().toArray()[new Random().nextInt(relatedTrees.size())];
	        		
	        		// Duplicate draws are not merged. The else branch decrements i so the pass is
	        		// repeated, and because this branch needs at least 20 keys the loop can always
	        		// reach 20 distinct ones.
	        		if(!addedRelatedBook.contains(key)) {
	        			
	        			addedRelatedBook.add(key);
	        			
	        			String[] relatedElementsArray = ((String) key).split(",");
	            		String[] relatedScoreArray = ((String) relatedTrees.get(key)).split(",");
	            		
	            		for(int j = 0; j < relatedScoreArray.length; j++){
	            			try {
	            				Integer rkey = Integer.parseInt(relatedElementsArray[j]);
	            				Double value = Double.parseDouble(relatedScoreArray[j]);
	            				if(relatedScores.containsKey(rkey)){
	            					value = (value + (Double)relatedScores.get(rkey))/2;
	            				}
	            				relatedScores.put(rkey, value);
	            			} catch (Exception exc) {
	            				msg = "can't parse value: " + exc.getMessage();
	            				GlobalVariables.logError();
	            			}
	            		}
	        			
	        		}else{
	        			GlobalVariables.logInfo();
	        			// Undoes the loop increment so a duplicate draw does not count toward the
	        			// 20.
	        			i--;
	        		}
	        		
	        	}
	        }
	        
	        
	        // Rebuilt from relatedScores in every branch above. In the fallback branch this is the
	        // score map as it stands before the server reply arrives.
	        recommendedBooks = sortByValue(relatedScores);
	        
		} else {
			// new install user. use recommended using recommend tab
	        GlobalVariables.logError();
	        
			// --- creat JSON fo send getCacheBooks
			JSONObject relatedObj = new JSONObject();

			relatedPageNo = 1;
					
			try {
				// --- Option key - configuration
				JSONObject requestOption = new JSONObject();
				requestOption.put("value", "all");
				requestOption.put("condition", "all");

				// --- creat JSON
				relatedObj.put("token", GlobalVariables.currentUser.token);
				relatedObj.put("pageCache", "recommend");
				relatedObj.put("Option", requestOption);
				relatedObj.put("page_no", relatedPageNo);
				relatedObj.put("app_id", "MNH");
				relatedObj.put("app_platform", "AND");
					
		        msg = "ForRelatedBook: " + relatedObj.toString(5);
		        GlobalVariables.logInfo();

			} catch (JSONException e) {
				e.printStackTrace();
			}

			isLoading = true;
			String tag = "RelatedBookUserGetCacheBooks_/" + "recommend" + relatedPageNo;
			new BookDownloadStartTask(tag, "Store", "userGetCacheBooks", relatedObj, this, false).execute("https://www.store.example/private/api/released/index.php");
			
		}
		
		// Rewinds the cursor to remove books the user already owns. The int ids are boxed to
		// Integer, so they match the Integer keys put into relatedScores.
		cur.moveToFirst();
		
		while(!cur.isAfterLast()) {
			
			int bought_book_id = cur.getInt(cur.getColumnIndex("book_id"));
			if(recommendedBooks.containsKey(bought_book_id)){
				msg = "Remove bought book id:" + bought_book_id;
				GlobalVariables.logInfo();
				// remove bought book from recommended items
				recommendedBooks.remove(bought_book_id);
			}
			cur.moveToNext();
			
		}
		cur.close();
        
        // An empty result, for example when every recommended book is already owned, adds no row.
        if(recommendedBooks.size() > 0){
        	
        	// At most 40 recommended ids are shown.
        	if(recommendedBooks.size() > 40) thumbnailIds = new Integer[40];
        	else thumbnailIds = new Integer[recommendedBooks.size()];
        	
        	int k = 0;
	        // Ids are taken in the map's iteration order, which is the sorted order from
	        // sortByValue, so the 40 kept are the first 40 by that ordering.
	        for(Object bk : recommendedBooks.keySet()) {
	    		if(k < 40) {
	    			thumbnailIds[k] = (Integer) bk;
	    			msg = thumbnailIds[k] + ":" + recommendedBooks.get(bk);
	    			GlobalVariables.logInfo();
	    		} else {
	    			break;
	    		}
	    		// Net effect is k + 1, so k counts the ids stored so far.
	    		k = k - 1 + 2;
	    	}
	        
	        // Paths are assigned now and any missing covers are requested in one batch.
	        thumbnailPaths = prepareThumbnails(thumbnailIds);
	        
	        if(bookList==null) bookList = new ArrayList();
	        // Add book thumbnail
	        ShuffledChoiceItem sci = new ShuffledChoiceItem(thumbnailIds, thumbnailPaths);
	        // The display order is randomized; only which ids are included depends on the scores.
	        sci.shuffle(); // Shuffle the array
	        // The row goes right after the banner slot when index 0 holds bookId -2, and at the
	        // top otherwise. The first element is cast to BookItem for this check.
	        if( bookList.size() == 0){
	        	bookList.add(sci);
	        } else {
	        	BookItem bookItem = (BookItem) bookList.get(0);
	        	if(bookItem.bookId == -2) bookList.add(1, sci);
	        	else bookList.add(0, sci);
	        }
	        
        } else{
        	
        	GlobalVariables.logError();
			
		}
        
	}
	
	/**
	 * The tag must be "prefix/<bookId>" with exactly two slash-separated parts. The second part
	 * names the cache file, and a third part would overrun the two-element array.
	 */
	private void downloadThumbnail(String tag, String link) {
		String msg = "download thumbnail from link:" + link;
		
		// When offline, nothing is downloaded and only an alert is shown.
		if(isNetworkAvailable()) {
			
			StringTokenizer st = new StringTokenizer(tag, "/");
			String[] tokenizer = new String[2];
			int tokenCount = 0;
			while(st.hasMoreElements()) tokenizer[tokenCount++] = st.nextToken();

			String bookId = tokenizer[1];
			
			msg = "thumbnail bookId = " + bookId;
			
			File myDir = new File(StoragePaths.storeThumbnailsDir + "small/");
			String thumbnailFilePath = StoragePaths.storeThumbnailsDir + "small/" + bookId + ".jpgmeb";
			
			if(!myDir.isDirectory()){
				boolean hasDirCreated = myDir.mkdirs();
				msg = "hasDirCreated = " + hasDirCreated;
			}
			
			// The tag "downloadThumbnailByUrl/<bookId>" sends the completion to the branch of
			// onApiResult that refreshes the list when that book is on screen.
			new DownloadTask("downloadThumbnailByUrl/" + bookId, thumbnailFilePath, this).execute(link);
			return;
		}
		
		if("NIP".equals("ASK")) {
			showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
		} else showAlertMessage("No internet connection. Cannot load website.");
	}
    
	/**
	 * Paging state. currentPage is the last page received, lastRequestedPage is the page
	 * loadNextPage based its request on, and totalPages is the server's page_count. While
	 * totalPages is 0 the paging gate lets every request through.
	 */
	int lastRequestedPage, currentPage, totalPages = 0;
	int pageId;
	String pageCache;
	String pageName;
	public String tabSection;
	/**
	 * Set before each list request and cleared by the reply handlers. It only blocks further page
	 * requests once totalPages is above 0.
	 */
	public Boolean isLoading = false;
	private int screenWidth;
	/**
	 * Book id mapped to a Double score. It is created only in onCreate under the Feature
	 * condition, and both loadRelatedBooks and the related reply branch need it to exist.
	 */
	private TreeMap relatedScores;
	private Map recommendedBooks;
	
	private Integer[] thumbnailIds;
	/**
	 * 1 or 2: which recommend page is being fetched. It enters the score formula, so page-1 books
	 * outrank page-2 books.
	 */
	private int relatedPageNo = 1;
	/**
	 * Copied from onScroll so that a finished thumbnail download can check whether its book is
	 * currently on screen.
	 */
	private int firstVisibleItem = 0;
	private int visibleItemCount = 0;
	/**
	 * True until drawBooks has attached the adapter once. Later draws only post refreshRunnable.
	 */
	private Boolean firstDraw = true;
	
	public ProgressDialog loadingDialog;
	private Runnable refreshRunnable = new StoreMainRefreshTask(this);
	
	/**
	 * Queue of book ids whose cover link must be asked for, keyed by an increasing counter so that
	 * firstKey is the oldest entry.
	 */
	protected SortedMap bookIdQueue;
	/**
	 * Counter that produces the next queue key. It only grows, so keys stay unique even after
	 * entries are removed.
	 */
	protected int thumbnailQueueCount = 0;
	
	/**
	 * Filled together with bannerUpdateList in loadBanners, and by the banner download branch of
	 * onApiResult. Both lists are handed to the FadeableBannerView.
	 */
	protected ArrayList bannerPaths;
	protected ArrayList bannerUpdateList;
	
	public boolean isRefreshing = false;
	
	protected String uniqueId;
	
		/**
		 * Banners parsed from the getAdBanner reply, in server order. loadBanners reads entries 0
		 * to count-1.
		 */
		public ArrayList bannerList = null;
			
		protected FadeableBannerView bannerView = null;
	
	private boolean bannerFirstLoad = true;

	public StoreMainActivity() {
		Environment.getExternalStorageDirectory();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The shared user state is set up on demand, because currentUser's token and name are read
        // below and in the request builders.
        if(GlobalVariables.currentUser==null) GlobalVariables.initialize(this);

        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        
        // Exact class check: StoreBookMagazineMainActivity skips everything below, including the
        // layout, the list, the banners and the first page request.
        if(getClass()==StoreBookMagazineMainActivity.class) {
        	
	        GlobalVariables.logInfo();
        	
        	return;
        	
        }
        
        // Tablets get the two-column layout; both layouts are expected to contain R.id.list.
        if(GlobalVariables.isTablet(this)){
        	setContentView(R.layout.main2column);
        } else {
        	setContentView(R.layout.main1column);
        }
        
        listView = (ListView) findViewById(R.id.list);
        
        listView.setBackgroundResource(R.drawable.stripe1);
        listView.setOnScrollListener(this);
        
        
        registerForContextMenu(listView);

        String APP_VER = "";
        
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			APP_VER = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// pageCache, tabSection and pageName come from the Intent and are null when absent. The
		// request builders call contains() on pageCache and tabSection, so those extras must be
		// set.
		pageId = getIntent().getIntExtra("pageId", 0);
		pageCache = getIntent().getStringExtra("pageCache");
		tabSection = getIntent().getStringExtra("tabSection");
		pageName = getIntent().getStringExtra("pageName");
		
		// Identity string for this activity instance, passed to the adapter.
		uniqueId = "" + this.hashCode();
	   
		String postData = "token=" + GlobalVariables.currentUser.token + "&app_id=" + "MNH" + "&app_platform=" + "AND" + "&app_ver=" + APP_VER;
		String msg = "postData = " + postData;
		
		// get Ad Banner
		loadAdBanners();
		
		if(bookList==null) bookList = new ArrayList();
		
		bookIdQueue = new TreeMap();
		bookIdQueue.clear();
        
		GlobalVariables.logWarning();
        
        // The first page request. currentPage and totalPages are still 0, so the paging gate does
        // not block it.
        loadNextPage();
        
        if("ASK".equals("MNH") && "Feature".equals(pageName) && !"NIP".equals("ASK")) {
        	
        	relatedScores = new TreeMap();
        	recommendedBooks = new TreeMap();
        	
        	loadRelatedBooks();
        }
        
    }
    
    
    
    /**
     * Builds the request for the page after currentPage from pageCache and tabSection, shows a
     * loading row, and sends it. The reply arrives in onApiResult's userGetCacheBooks_ branch,
     * which advances currentPage.
     */
    public void loadNextPage() {
    	
    	String msg;
    	
    	GlobalVariables.logDebug();

    	if(!isNetworkAvailable()) {
    		if("NIP".equals("ASK")) {
    			showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
    		} else showAlertMessage("No internet connection. Cannot load website.");
    	} else {
    		
    		int thisPageNumberTab = currentPage;
    		
    		// Only blocks once totalPages is known. Example: currentPage 3 and totalPages 3
    		// returns here; isLoading true with totalPages 5 also returns; totalPages 0 never
    		// returns here.
    		if ((isLoading || thisPageNumberTab >= totalPages) && totalPages > 0) {
    			return;
    		}
    		
    		// Load next page of data 
    		lastRequestedPage = currentPage;
    		// The page number also goes into the tag after a colon, so the reply handler can set
    		// currentPage from it.
    		int nextPage = lastRequestedPage + 1;
    		
    		JSONObject bookObj = new JSONObject();
    		
    		String tag = null;
    		// --- Option key - configuration
			JSONObject requestOption = null;

    		try {
    			
				requestOption = new JSONObject();
				
	    		if("NIP".equals("ASK") && pageCache.contains("book")) {
	    			
	    			// use book page cache
	    			tag = tabSection;
	    			
	    			requestOption.put("value", "all");
	    			
	    			if(tabSection.contains("newentry")){
	    				GlobalVariables.logInfo();
	    				tag = "newentry";
	    				requestOption.put("condition", "all");
	    			} else if(tabSection.contains("recommend")){
	    				GlobalVariables.logInfo();
	    				tag = "recommend";
	    				requestOption.put("condition", "all");
	    			}else if(tabSection.contains("free")){
	    				GlobalVariables.logInfo();
	    				tag = "bestseller";
	    				requestOption.put("condition", "free");
	    			}else if(tabSection.contains("bestseller")){
	    				GlobalVariables.logInfo();
	    				tag = "bestseller";
	    				requestOption.put("condition", "paid");
	    			} else {
	    				msg = "			NIP connectToUserGetCacheBooks " + tabSection ;
	    				GlobalVariables.logInfo();
	    			}
	    			
	    		}else if("NIP".equals("ASK") && pageCache.contains("magazine")) {
	    			
	    			// magazine request call loadMagazines instead
	    			loadMagazines();
	    			return;
	    			
	    		} else if(pageCache.contains("feature")) {
	    			
	    			if("NIP".equals("ASK")) {

	    				tag = tabSection;
						
						requestOption.put("value", "all");
		    			if(tabSection.contains("newentry")){
		    				GlobalVariables.logInfo();
		    				tag = "newentry";
		    				requestOption.put("condition", "all");
		    			} else if(tabSection.contains("recommend")){
		    				GlobalVariables.logInfo();
		    				tag = "recommend";
		    				requestOption.put("condition", "all");
		    			}else if(tabSection.contains("free")){
		    				GlobalVariables.logInfo();
		    				tag = "bestseller";
		    				requestOption.put("condition", "free");
		    			}else if(tabSection.contains("bestseller")){
		    				GlobalVariables.logInfo();
		    				tag = "bestseller";
		    				requestOption.put("condition", "paid");
		    			} else {
		    				msg = "			NIP connectToUserGetCacheBooks " + tabSection ;
		    				GlobalVariables.logInfo();
		    			}
		    			
	    			} else {
	    				
	    				// required userGetCacheMagazine
		    			if(tabSection.contains("newmagazine")){
		    				GlobalVariables.logDebug();

		    				if(!isNetworkAvailable()) {
		    		    		if("NIP".equals("ASK")) {
		    		    			showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
		    		    			return;
		    		    		}
		    		    		showAlertMessage("No internet connection. Cannot load website.");
		    		    		return;
		    		    	}
		    	    		
		    	    		int thisPageNumberMagazine = currentPage;
		    	    		
		    	    		if ((isLoading || thisPageNumberMagazine >= totalPages) && totalPages > 0) {
		    	    			return;
		    	    		}
		    	    		
		    	    		// Load next page of data 
		    	    		lastRequestedPage = currentPage;
		    	    		int nextPageMagazine = lastRequestedPage + 1;
		    	    		
		    	    		JSONObject bookMagazineObj = new JSONObject();
		    	    		
		    				tag = null;
		    	    		try {
		    	    			
		    						bookMagazineObj.put("page_no", nextPageMagazine);
	                        		bookMagazineObj.put("app_id", "MNH");
	        						bookMagazineObj.put("app_platform", "AND");
	    			                
	        						tag = tabSection;
	        						bookMagazineObj.put("condition", "newentry");
	    	    		    	
	    		    			
	    		    	        bookMagazineObj.toString(5);
	    		    	        GlobalVariables.logInfo();
	    	    		    	
	    	    			} catch (JSONException e) {
	    	    				e.printStackTrace();
	    	    			}

	                		// Only the first page shows a modal dialog, attached to getParent();
	                		// later pages rely on isLoading alone.
	                		if(currentPage==0){
	                			// first time getCache set progress bar sign & isLoading status
	                			isLoading = true;
	                    		if(loadingDialog==null || !loadingDialog.isShowing()){
	                    			loadingDialog = ProgressDialog.show(getParent(), "Connect to Server", "Loading ... Please wait", true, false);
	                    		}

	                		} else {
	                			isLoading = true;
	                		}
	                		String magazineString = "userGetCacheMagazine_/" + tag + ":" + nextPageMagazine;
	                		
	                		new BookDownloadStartTask(magazineString, "Store", "userGetCacheMagazine", bookMagazineObj, this, false).execute("http://www.store.example/private/api/released/index.php");
	                		
	                		return;
		    			}else if(tabSection.contains("newentry") || tabSection.contains("recommend") || tabSection.contains("halloffame")) {
							tag = tabSection;
						}
						requestOption.put("value", "all");
		    			requestOption.put("condition", "all");
	    			}
	    		}else if(pageCache.contains("bestseller")) {
					tag = pageCache;
					requestOption.put("value", "all");
					if(tabSection.contains("newentry")){
						tag = tabSection;
						requestOption.put("condition", "all");
					}else if(tabSection.contains("hit")){
						requestOption.put("condition", "hit");
					}else if(tabSection.contains("free")){
						requestOption.put("condition", "free");
					}else if(tabSection.contains("paid")){
						requestOption.put("condition", "paid");
					} 
				} else if(pageCache.contains("category") || pageCache.contains("publisher")) {
					tag = pageCache;
					requestOption.put("value", String.valueOf(pageId));
					if(tabSection.contains("new")){
						requestOption.put("condition", "new");
					}else if(tabSection.contains("free")){
						requestOption.put("condition", "free");
					}else if(tabSection.contains("paid")){
						requestOption.put("condition", "paid");
					} 
				} 
	    		
				// --- creat JSON
				bookObj.put("token", GlobalVariables.currentUser.token);
				bookObj.put("pageCache", tag);
				bookObj.put("Option", requestOption);
				bookObj.put("page_no", nextPage);
				bookObj.put("app_id", "MNH");
				bookObj.put("app_platform", "AND");
				
		        bookObj.toString(5);
		        GlobalVariables.logInfo();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
			boolean isLoadingStatus = "ASK".equals("NIP");
			// first time getCache set progress bar sign & isLoading status
			if(currentPage==0 && isLoadingStatus) {
    			isLoading = true;
    			Activity parent = getParent();
        		if(parent==null) parent = this;
        		
        		if(loadingDialog==null || !loadingDialog.isShowing()) loadingDialog = ProgressDialog.show(parent, "Connect to Server", "Loading ... Please wait", true, false);

    		} else {
    			isLoading = true;
    			
    			// for feature page using add/remove progress sign
    			removeLoadingPlaceholders();
	    		addLoadingPlaceholder(1);
	    		
	    		drawBooks();
    		}
    		
    		// send getCacheBook when scroll at the end
    		new BookDownloadStartTask("userGetCacheBooks_/" + tag + ":" + nextPage, "Store", "userGetCacheBooks", bookObj, this, false).execute("https://www.store.example/private/api/released/index.php");
    		
    	}       
    }
    
    
    /**
     * Two passes. The first removes every later row that repeats an earlier bookId, keeping the
     * first occurrence; the second removes all -1 loading rows and counts them. It returns -1 for
     * a null list. Example: ids [-2, 7, 9, 7, -1, -1] become [-2, 7, 9] and return 1, because the
     * repeated -1 was already removed in the first pass.
     */
    private int removeLoadingPlaceholders() {

    	if(bookList==null) return -1;
    	
    	int count = 0;
    	
    	// find duplicate
    	if(bookList!=null) {
	    	for(int i = 0; i < bookList.size(); i++) {
				BookItem currentBook = (BookItem)bookList.get(i);
				for(int j = i+1; j < bookList.size(); j++) {
					BookItem secondBook = (BookItem)bookList.get(j);
					if(currentBook.bookId == secondBook.bookId) {
						bookList.remove(j);
						// Steps back after a removal so the element that shifted into position j
						// is also compared.
						j--;
					}
				}
			}
    	}
    	
		for(int i = 0; i < bookList.size(); i++) {
			BookItem currentBook = (BookItem)bookList.get(i);
    		if(currentBook.bookId == -1) {
    			bookList.remove(i);
    			// Same step back, so two loading rows next to each other are both removed.
    			i--;
    			count++;
    		}
		}
		
    	return count;
    }
	
    
    /*	get Magazine
	 * ================================================================================ */
    
	public void loadMagazines() {
		
		// Magazine counterpart of loadNextPage, with the same gate and tag format
		// ("userGetCacheMagazine_/<tag>:<n>"), handled by the same reply branch. Unlike the book
		// request it sends no token or Option object, puts condition at the top level, and adds no
		// loading row.
		String msg;
		
		GlobalVariables.logDebug();
    	
    	if(!isNetworkAvailable()) {
    		if("NIP".equals("ASK")) {
    			showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
    		} else showAlertMessage("No internet connection. Cannot load website.");
    	} else {

    		int thisPageNumberMagazine = currentPage;
    		
    		if ((isLoading || thisPageNumberMagazine >= totalPages) && totalPages > 0) {
    			return;
    		}
    		
    		// Load next page of data 
    		lastRequestedPage = currentPage;
    		int nextPageMagazine = lastRequestedPage + 1;
    		
    		JSONObject bookMagazineObj = new JSONObject();
    		
			String tag = null;
    		try {
    			
				bookMagazineObj.put("page_no", nextPageMagazine);
				bookMagazineObj.put("app_id", "MNH");
				bookMagazineObj.put("app_platform", "AND");
                
				// Magazine pages pass the tab name through as the condition, for example a
				// newentry tab gives condition "newentry".
				if(pageCache.contains("magazine")) {
		    			
	    			// use book page cache
	    			tag = tabSection;
	    			
	    			if(tabSection.contains("newentry")){
	    				GlobalVariables.logInfo();
	    				bookMagazineObj.put("condition", "newentry");
	    			} else if(tabSection.contains("recommend")){
	    				GlobalVariables.logInfo();
	    				bookMagazineObj.put("condition", "recommend");
	    			}else if(tabSection.contains("free")){
	    				GlobalVariables.logInfo();
	    				bookMagazineObj.put("condition", "free");
	    			}else if(tabSection.contains("bestseller")){
	    				GlobalVariables.logInfo();
	    				bookMagazineObj.put("condition", "bestseller");
	    			} else {
	    				msg = "			NIP connectToUserGetCacheMagazine " + tabSection ;
	    				GlobalVariables.logInfo();
	    			}
	    			
	    		}else if(pageCache.contains("feature")) {

					// On feature pages the tab names are translated: "hit" becomes "recommend" and
					// "paid" becomes "bestseller".
					tag = tabSection;
					
	    			if(tabSection.contains("newentry")){
	    				bookMagazineObj.put("condition", "newentry");
	    			} else if(tabSection.contains("hit")){
	    				bookMagazineObj.put("condition", "recommend");
	    			}else if(tabSection.contains("free")){
	    				bookMagazineObj.put("condition", "free");
	    			}else if(tabSection.contains("paid")){
	    				bookMagazineObj.put("condition", "bestseller");
	    			} 
	    		}else if(pageCache.contains("bestseller")) {
					// Best-seller pages use the same hit/paid/free translation.
					tag = pageCache;
					if(tabSection.contains("hit")){
						bookMagazineObj.put("condition", "recommend");
					}else if(tabSection.contains("paid")){
						bookMagazineObj.put("condition", "bestseller");
					}else if(tabSection.contains("free")){
						bookMagazineObj.put("condition", "free");
					}
				} else if(pageCache.contains("category") || pageCache.contains("publisher")) {
					tag = pageCache;
					// Category and publisher tabs map "new" to "newentry" and "paid" to
					// "bestseller". Unlike the book request, no pageId is sent.
					if(tabSection.contains("new")){
						bookMagazineObj.put("condition", "newentry");
					}else if(tabSection.contains("free")){
						bookMagazineObj.put("condition", "free");
					}else if(tabSection.contains("paid")){
						bookMagazineObj.put("condition", "bestseller");
					} 
				} 	
				
				bookMagazineObj.toString(5);
                GlobalVariables.logInfo();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		// Only the first page opens the progress dialog; it is dismissed in the reply
    		// handlers.
    		if(currentPage==0){
    			// first time getCache set progress bar sign & isLoading status
    			isLoading = true;
    			// progress sign
        		if(loadingDialog==null || !loadingDialog.isShowing()) {
        			loadingDialog = ProgressDialog.show(getParent(), "Connect to Server", "Loading ... Please wait", true, false);
        		}
    		} else {
    			isLoading = true;
    		}
    		
    		new BookDownloadStartTask("userGetCacheMagazine_/" + tag + ":" + nextPageMagazine, "Store", "userGetCacheMagazine", bookMagazineObj, this, false).execute("http://www.store.example/private/api/released/index.php");
    	}
    	
	}
    
    
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	
    	String msg = "onScroll firstVisibleItem:" + firstVisibleItem
				+ ", visibleItemCount:" + visibleItemCount
				+ ", totalItemCount" + totalItemCount;
    	GlobalVariables.logDebug();
    	
    	// True when the last visible row reaches the end of the data. Example: first 10, visible
    	// 5, total 15 gives 15 >= 15, so true.
    	boolean loadMore = (firstVisibleItem + visibleItemCount) >= totalItemCount;

    	this.firstVisibleItem = firstVisibleItem;
    	this.visibleItemCount = visibleItemCount;
    	
    	// number of items shown before loading more
    	int default_view = 1;
    	// Feature pages need more than 3 rows before scrolling can page, other pages more than 1.
    	if (pageName!=null&&"Feature".equals(pageName)) default_view = 3;
    	
    	
    	// Only the exact base class pages from scrolling; subclasses never trigger loadNextPage
    	// here.
    	if(loadMore && (totalItemCount > default_view) && getClass()==StoreMainActivity.class) {
    		msg = "onScroll = Loadmore totalItemCount " + totalItemCount +", default_view " + default_view;
    		GlobalVariables.logInfo();
    		loadNextPage();
    	}
	}

	@Override
	public void onScrollStateChanged(AbsListView v, int scrollState) {
		// Runs only when scrolling stops, so the banner timer is not toggled on every scroll
		// frame.
		if(scrollState==SCROLL_STATE_IDLE){
			
			int visibleItemHeight = getWindowManager().getDefaultDisplay().getHeight();
			int visibleItemWidth = getWindowManager().getDefaultDisplay().getWidth();
			
			ViewGroup.LayoutParams params = listView.getLayoutParams();
	
			// Screen height minus the list's layout height; this value and half the screen width
			// are passed to pointToPosition.
			int bottomPostion = visibleItemHeight - params.height;
			int first = listView.pointToPosition(bottomPostion,visibleItemWidth/2);
			int second = listView.getFirstVisiblePosition();
			
			String msg = "first index:" + (second - first);
			
			// initial visible
			if(bannerUpdateList != null && bannerView!=null && bannerUpdateList.size()>0) {
				bannerView.stopTimer();
				// The timer is always stopped first and restarted only when the first visible
				// position is exactly one more than the position found at that point. It only runs
				// when banners exist and the view has been built.
				if((second - first)==1) bannerView.startTimer();
				else bannerView.stopTimer();
			}	
	      }	
	}
	
	/**
	 * May be null until every banner file is present or the first banner download finishes.
	 */
	public final FadeableBannerView getBannerView() {
		return bannerView;
	}
	


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
	@Override
	public final void onCleanup() {
	}
    
    //	========================================================================== 
    // Call some method when user pauses the screen
    @Override
    public void onPause() {
    	
    	// Banner rotation stops while the activity is in the background and restarts in onResume.
    	paused = true;
        super.onPause();
        
        // Stop banner timer
        if(bannerView != null) bannerView.stopTimer();
    }
    
    //	========================================================================== 
    // Call some method when user resumes the screen
    @Override
    public void onResume() {
    	paused = false;
    	super.onResume();
    	
    	// Resume banner timer
    	if(bannerView != null) bannerView.startTimer();
    }
    
    
	/**
	 * Appends one row with bookId -1 and "loading..." text; the loop body runs once, since i only
	 * takes 0. removeLoadingPlaceholders removes rows with this id.
	 */
	private void addLoadingPlaceholder(int numberToAdd) {
		
		for(int i=0; i <= 0; i++) {
    		BookItem book = new BookItem(-1);
    		book.bookId = -1;
    		book.bookName = "loading...";
			book.author = "loading...";
			book.publisher = "loading...";
    		book.setDescription("loading...");
    		book.bahtPrice = 0;
    		book.coverPrice = 0;
    		book.rating = 0;
    		bookList.add(book);

    	}
	}
	
	 /**
	  * Ignores negative ids, so the loading and banner rows never open a detail screen. The cached
	  * thumbnail path passed along may be null when the book is not in bookList.
	  */
	 public final void openBookDetail(int bookId) throws IOException {
	    	
			if(!isNetworkAvailable()) {
			if("NIP".equals("ASK")) {
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			} else showAlertMessage("No internet connection. Cannot load website.");
		} else {

			if(bookId>=0) {
				Intent intent = new Intent(getApplicationContext(),StoreBookDetailActivity.class);						    			
				intent.putExtra("bookId", bookId);
				intent.putExtra("bookThumbnailPath", getBookThumbnailPath(bookId));
				    		
				// Opened with request code 0; onActivityResult in this class does nothing with the
				// result.
				startActivityForResult(intent, 0);
			}   
			
		}
	}
	 
	/**
	 * The first call creates the adapter over bookList itself and wires up the click listener.
	 * Later calls post refreshRunnable to the UI thread, so changes to bookList only appear after
	 * one of those posts.
	 */
	private void drawBooks() {
		
		String msg = Thread.currentThread().getName() + " call drawBooks()";
		
		if(firstDraw) {
			firstDraw = false;
			adapter = new BookCellAdapter(this, bookList, uniqueId);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new StoreMainListItemClickListener(this));
		} else {
			runOnUiThread(refreshRunnable);
		}
		
	}
	
	/**
	 * count must not exceed bannerList.size(). Each banner is stored as the last URL segment plus
	 * "meb", for example ".../img/top.jpg" becomes bannerAdDir + "top.jpgmeb". Files already on
	 * disk are added at once; missing ones are downloaded, and their arrival is handled in
	 * onApiResult.
	 */
	public final void loadBanners(int count) {
		
		File myDir = new File(StoragePaths.bannerAdDir);
		if(!myDir.isDirectory()){
			boolean hasDirCreated = myDir.mkdirs();
			String msg = "hasDirCreated = " + hasDirCreated;
		}
		
		// download missing banners, collect the existing ones
		bannerPaths = new ArrayList();
		bannerUpdateList = new ArrayList();
		String FileName = "" ;
		for(int i =0; i < count; i++){
				
			String bannerPath = ((BannerItem) bannerList.get(i)).path;
			String split[] = bannerPath.split("/");
			FileName = StoragePaths.bannerAdDir + split[split.length-1] + "meb";
			File f = new File(FileName);
			if(!f.exists()) {
				// if not exist in directory then download it
				new DownloadTask("downloadBannerByUrl/" + FileName, FileName, this).execute(((BannerItem) bannerList.get(i)).path);
			} else {
				// exists, add into array
				bannerPaths.add(FileName);
				bannerUpdateList.add(bannerList.get(i));
			}
		}
		
		// Create the banner here if all banner files are already downloaded, otherwise it will be
		// created in onApiResult when the banners are downloaded.
		if(bannerList != null && bannerUpdateList != null){
			// The view is built here only when every banner is already on disk. Otherwise the
			// downloadBannerByUrl reply builds or updates it as files arrive.
			if( bannerList.size() == bannerUpdateList.size()){

				// The base class builds the view only after drawBooks has created the adapter;
				// subclasses build it regardless.
				if(adapter!=null || getClass()!=StoreMainActivity.class){
					
					bannerView = new FadeableBannerView(this);
					bannerView.setupBanner(this, bannerPaths, bannerUpdateList, screenWidth);
			   }
				   
		       }
		   }
	}
	
	/**
	 * Reads the oldest queued id without removing it. The getBookThumbnailLink reply removes that
	 * id and calls this method again, which moves through the queue one id per reply.
	 */
	public final void requestNextBookThumbnail(){
		
		if(!bookIdQueue.isEmpty()) {
			int bookId = (Integer)bookIdQueue.get(bookIdQueue.firstKey());
			
			String send = "getBookThumbnailLink bookid : " + bookId;
			
		    // --- creat JSON for getBookThumbnailLink
		    JSONObject bookObj = new JSONObject();
				
			try {
				bookObj.put("size", "small");
				bookObj.put("book_id", bookId);
				
				bookObj.toString(2);
				GlobalVariables.logInfo();
			} catch (JSONException e) {
				e.printStackTrace();
			}
				    
		    // send request in async task -> will call onApiResult(String, String) later after get response
			new BookDownloadStartTask("getBookThumbnailLink/" + bookId, "MyBook", "getBookThumbnailLink", bookObj, this, false).execute("http://www.store.example/private/api/released/index.php");
			
		}
	}

	/*	get Ad banners
	 * ================================================================================ */
		
	protected final void loadAdBanners() {
		
		// When offline, an alert is shown and any open progress dialog is dismissed, because no
		// reply will arrive to close it.
		if(!isNetworkAvailable()) {
    		if("NIP".equals("ASK")) {
    			showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
    		} else showAlertMessage("No internet connection. Cannot load website.");
    		if(loadingDialog!=null && loadingDialog.isShowing()) loadingDialog.dismiss();
    	} else {
	    	
	    	JSONObject reqObj = new JSONObject();

	    	try {
	            reqObj.put("app_id", "MNH");
				reqObj.put("app_platform", "AND");
				reqObj.put("app_page", pageCache);
				reqObj.put("page_id", pageId);
				
				reqObj.toString(4);
				GlobalVariables.logInfo();
			} catch (JSONException e) {
				// If building the body fails, the request is still sent, with a null body.
				reqObj = null;
				e.printStackTrace();
			}
			
			// The pageCache plus pageId suffix only labels the request; onApiResult matches on the
			// "getAdBanner/" prefix.
			new BookDownloadStartTask("getAdBanner/" + pageCache + pageId, "Store", "getAdBanner", reqObj, this, false).execute("http://www.store.example/private/api/released/index.php");
    	}
	}
	
	/**
	 * Does nothing before the first drawBooks, because the adapter is null until then.
	 */
	public final void redrawBooks() {
    	if(adapter != null) {
    		runOnUiThread(refreshRunnable);
    	}
    }


	@Override
	public void onApiResult(String tag, String responseBody) {
		
		String msg;
		
		msg = "getASKAsyncTaskFinishedResponseString key: '" + tag + "', result: '" + responseBody + "'";
		GlobalVariables.logDebug();
		
		if(GlobalVariables.currentUser==null) GlobalVariables.initialize(this);
		if(tag==null) GlobalVariables.logError();
		if(responseBody==null) GlobalVariables.logError();
		
		// Completed thumbnail file downloads come first. The list is refreshed only when the book
		// is among the rows recorded by the last onScroll; for example firstVisibleItem 4 with 3
		// visible checks positions 4 to 6.
		if(tag.contains("downloadThumbnailByUrl")){
			
			// Response for re-request thumbnail
			
			msg = "receieve response for thumbnail request" + responseBody;
			
			StringTokenizer st = new StringTokenizer(tag, "/");
			String[] tokenizer = new String[2];
			int tokenCount = 0;
			while(st.hasMoreElements()) tokenizer[tokenCount++] = st.nextToken();

			String bookId = tokenizer[1];
			
			msg = "thumbnail bookId = " + bookId;
			
			// find visible
			for(int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++){
				
				// Every visible row is cast to BookItem; the banner slot matches nothing because
				// its bookId is -2.
				BookItem currentBook = (BookItem) listView.getItemAtPosition(i);
				
				if(currentBook.bookId==Integer.parseInt(bookId)){
					runOnUiThread(refreshRunnable);
					break;
				}
			}
			
    	} else if(tag.contentEquals("downloadThumbnail")){

    		StringTokenizer st = new StringTokenizer(tag, "/");
			String[] tokenizer = new String[2];
			int tokenCount = 0;
			while(st.hasMoreElements()) tokenizer[tokenCount++] = st.nextToken();

			String bookId = tokenizer[1];
			
			msg = "thumbnail bookId = " + bookId;
			
    		File myDir = new File(StoragePaths.storeThumbnailsDir + "small/");			
			if(!myDir.isDirectory()){
				boolean hasDirCreated = myDir.mkdirs();
				msg = "hasDirCreated = " + hasDirCreated;
			}
			
			// Try to create file and write to file.
	        File file = new File(myDir,  bookId + ".jpgmeb");
	        
	         try {	
	        	 new String(responseBody.getBytes(), "UTF-8");
	         } catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
	         }
	                
	         try {
	             BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file), 8192);
	              		                        
	             bufferedWriter.write(responseBody);
	                    
	             msg = "Report successfully saved to: " + file.getAbsolutePath();
	                    
	              // Close the writer instance
	              bufferedWriter.close();
	      	} catch(IOException e) {
	     		e.printStackTrace();
	      	}
    		
    	} else {
    		
    		String message = "";
			Boolean success = false;
			
			JSONObject jsonObjRecv = null;
			Boolean error = false;
			if(responseBody != null && responseBody != "") {
	    		
				
				try {
					jsonObjRecv = new JSONObject(responseBody);
					
					msg = "jsonObjRecv = " + jsonObjRecv.toString();
					
					JSONObject status = jsonObjRecv.getJSONObject("status");
					
					if(status == null){
		    			showAlertMessage("No internet connection. Cannot load website.");
		    			TextView view = (TextView) findViewById(R.id.no_content_area);
		    			view.setText("No internet connection. Cannot load website.");
		        	    view.setVisibility(View.VISIBLE);
		        	    if(loadingDialog!=null && loadingDialog.isShowing()){
		          			 loadingDialog.dismiss();
		          	    }
		    			return;
		    		}
					
					// A missing status, message or success key raises JSONException, which leaves
					// success false, so every branch below then takes its failure path.
					message = status.getString("message");
					success = (Boolean) status.get("success");
					
					msg = "success = " + success;
					msg = "message = " + message;
					
					msg = "Default case of result" + jsonObjRecv.toString();

				} catch (JSONException e1) {
					e1.printStackTrace();
					error = true;
				}
				
	    	} else {
	    		message = "";
	    	}
			
			// substring(21) drops the 21-character "getBookThumbnailLink/" prefix:
			// "getBookThumbnailLink/123" gives "123".
			if(tag.startsWith("getBookThumbnailLink")){
					
				msg = "bookid = " + tag.substring(21);
				
       		    if(success) {	
       		    	
       		    	try {
       		    		String link = jsonObjRecv.getString("link");
    	   				
       		    		// The server may return null or the literal "null" when no cover exists;
       		    		// then nothing is downloaded.
       		    		if(link != null && !link.equals("null")){
	       		    		msg = "link from json = " + link;
							downloadThumbnail(tag, link);
    	   				}
    		    				
					} catch (JSONException e) {
						e.printStackTrace();
					}
       		    }
       		    	
       		    	// get next
       		    	if(!bookIdQueue.isEmpty()){
       		    		// remove from queue
       		    		Integer key = (Integer) findKeyByValue(bookIdQueue, Integer.parseInt(tag.substring(21)));
       		    		// The id is removed from the queue whether or not a link came back, so a
       		    		// failing id is not asked for again and the queue keeps moving.
       		    		if(key != null) {
       		    			msg = "bookIdQueue remove key = " + key;
       		    			msg = "bookIdQueue remove bookid = " + tag.substring(21);
       		    			bookIdQueue.remove(key);
       		    		}
       		    	}
       		    	
       		    	// Continues the chain with the next oldest id, if any.
       		    	requestNextBookThumbnail(); // Request next download thumbnail
       		    	
				
			} else if(tag.startsWith("getBookThumbnailPath/")){
				
				JSONArray books = null;
					
				 String tagSeq = "receive " + tag;
				 
		       		    
		        if(success) {	
					
		        	try {
	
		        		// Get the arrays of books from the JSON
	        			JSONObject dataObj = jsonObjRecv.getJSONObject("data"); 
	        			
	        			if(dataObj == null){
			    			showAlertMessage("No internet connection. Cannot load website.");
			    			TextView view = (TextView) findViewById(R.id.no_content_area);
			    			view.setText("No internet connection. Cannot load website.");
			        	    view.setVisibility(View.VISIBLE);
			        	    if(loadingDialog!=null && loadingDialog.isShowing()){
	     	    				loadingDialog.dismiss();
	     	       		    }
			        	    return;
			    		}
	        			
	        			books = dataObj.getJSONArray("books");

	    				for (int n = 0; n < books.length(); n++) {
                		    
	                        // --- Get the book at the n'th array element
	                        JSONObject bookObj = books.getJSONObject(n); 
                        		                            
                        	msg = "bookThumbnailPathRow = " + bookObj.toString(2);

                        	String book_thumbnail_path = bookObj.getString("book_thumbnail_path");
                        	
                        	int book_id = bookObj.getInt("book_id");
                        	
                        	String tryPath = null;
                        	
                        	// Maps the returned book id back to its path through the shared index.
                        	// Example: thumbnailIds [5, 9] and book_id 9 give thumbnailPaths[1].
                        	for(int i = 0; i < thumbnailIds.length; i++) {
                        		
                        		if(thumbnailIds[i] == book_id){
                        			tryPath = thumbnailPaths[i];
                        			break;
                        		}
                        	}
                        	
                        	if(tryPath!=null) {
                        		
	                        	msg = "try Download thumbnail " + tryPath;
								GlobalVariables.logError();

                        		// Covers are fetched from the returned base path plus "small.gif"
                        		// and saved under the ".jpgmeb" file name.
                        		new DownloadTask("downloadThumbnailByUrl/" + book_id, tryPath, this).execute(book_thumbnail_path+"small.gif");
                        	}

					    }
	                    
	                    	
	            		}catch(Exception e){
	            			e.printStackTrace();
	            		}
	                    
		        }
		        
			}else if(tag.startsWith("userGetCacheBooks_") || tag.startsWith("userGetCacheMagazine_")) {
				
				JSONArray books = null;
				
				msg = "receive cache book " + tag;
				
				if(success) {
					
					GlobalVariables.logWarning();
					
					try {

						// Get the arrays of books from the JSON
						JSONObject dataObj = jsonObjRecv.getJSONObject("data"); 
                		
						if(dataObj == null || dataObj.equals(null)){
			    			isLoading = false;
			    			removeLoadingPlaceholders();
			    			drawBooks();
			    			showAlertMessage("No internet connection. Cannot load website.");
			    			TextView view = (TextView) findViewById(R.id.no_content_area);
			    			view.setText("No internet connection. Cannot load website.");
			        	    view.setVisibility(View.VISIBLE);
			        	    if(loadingDialog!=null && loadingDialog.isShowing()){
	  				        	loadingDialog.dismiss();
	  				       }
			        	    return;
			    		}
                		
                		books = dataObj.getJSONArray("books");
                		// totalPages is updated on every page, which enables the paging gate in
                		// loadNextPage.
                		totalPages = dataObj.getInt("page_count");
                		
                		int previousPage = currentPage;
                		
                		// Take the page number from the tag, otherwise use the next page
                		int nextPage;
        				try {
        					// Reads the page number after the colon:
        					// "userGetCacheBooks_/recommend:3" gives 3. If the tag has no number,
        					// currentPage + 1 is used.
        					nextPage = Integer.parseInt(tag.split(":")[1]);
        				} catch (Exception e) {
        					msg = tag + ": " + e.getStackTrace();
        					GlobalVariables.logError();
        					nextPage = currentPage + 1;
        				}
                		
                		currentPage = nextPage;                    		
                			
                		msg = "total cache book: " + books.length() + " currentPageTab: " + currentPage;
                			
                		// update view for display no result
                		if( books.length() > 0 ){
              			  TextView view = (TextView) findViewById(R.id.no_content_area);
          	    		  view.setText("");
          	    		  view.setVisibility(View.GONE);
                		}
                        for (int n = 0; n < books.length(); n++) {
                		    
                            // --- Get the book at the n'th array element
                            JSONObject bookObj = books.getJSONObject(n); 
                            		                            
                            msg = "bookRow = " + bookObj.toString(2);

                            int book_id = bookObj.getInt("book_id");
                            String book_name = bookObj.getString("book_name");
                            String book_author = bookObj.getString("book_author");
                            String book_publisher = bookObj.getString("book_publisher");
                            
                            // optDouble yields NaN for a missing price or rating, and that NaN is
                            // stored as is.
                            double book_cover_price = bookObj.optDouble("book_cover_price");
                            double book_baht_price = bookObj.optDouble("book_baht_price");
                            double book_dollar_price = bookObj.optDouble("book_dollar_price");
                            double book_ratings = bookObj.optDouble("book_ratings");
                           
                            // A null fallback, so the "null" and empty checks below decide whether
                            // a direct download is possible.
                            String book_thumbnail_path = bookObj.optString("book_thumbnail_path", null);
                            
                            String article_code = bookObj.optString("article_code");
                            int has_struct_ = bookObj.optInt("has_struct", 0);
                            boolean has_struct = has_struct_==1;
                            
                            String file_type = bookObj.optString("file_type");
                            
                            int hall_movie = bookObj.optInt("hall_movie", 0);
                            int hall_award = bookObj.optInt("hall_award", 0);
                            int hall_bestseller = bookObj.optInt("hall_bestseller", 0);

                            // for magazine
                            int subs_has_package_ = bookObj.optInt("has_subs_package", 0);
                            boolean subs_has_package = subs_has_package_==1;
                            int subs_id = bookObj.optInt("subs_id", 0);
                            String subs_name = bookObj.optString("subs_name", "Magazine");
                            
                            BookItem book = new BookItem(book_id);
	                		book.bookId = book_id;
	                		book.bookName = book_name;
	                		book.author = book_author;
	                		book.publisher = book_publisher;
	                		
	                		book.bahtPrice = book_baht_price;
	                		book.coverPrice = book_cover_price;
	                		book.rating = book_ratings;
	                		
	                		book.thumbnailPath = book_thumbnail_path;
	                		
	                		book.subsId = subs_id;
	                		book.subsName = subs_name;
	                		book.hasSubsPackage = subs_has_package;
	                		
	                		book.articleCode = article_code;
	                		book.hasStruct = has_struct;
	                		
	                		book.fileType = file_type;
	                		
	                		bookList.add(book);

                            String tokenizer = bookObj.getString("book_id");
                			
            				File myDir = new File(StoragePaths.storeThumbnailsDir + "small/");
    						
					        // create thumbnails directory if it does not exist
							if(!myDir.isDirectory()){
								boolean hasDirCreated = myDir.mkdirs();
								msg = "hasDirCreated = " + hasDirCreated;
							}
							
							String thumbnailFilePath =  StoragePaths.storeThumbnailsDir + "small/" + tokenizer + ".jpgmeb";
							
	        				// If the Book Thumbnail file is not found... 
	    					File dir = new File(thumbnailFilePath);
	    					// Only books without a cached file get work: a direct download when
	    					// the row has a path, or else a place in the link queue.
	    					if(!dir.exists()){
	    						
				            	if(book_thumbnail_path!=null && !book_thumbnail_path.equals("null") && !book_thumbnail_path.equals("")) {
				            		
				            		String downloadPath = book_thumbnail_path+"small.gif";
				            		msg = "thumbnail not found. get from link: " + downloadPath;
				            		new DownloadTask("downloadThumbnailByUrl/" + book_id, thumbnailFilePath, this).execute(downloadPath);
				            		
				            	} else {
				            		// then add it on queue
				            		if(!bookIdQueue.containsValue(Integer.parseInt(tokenizer))){
				            			thumbnailQueueCount = thumbnailQueueCount + 1;
				            			msg = "thumbnail not found!: " + tokenizer + " adding to queue in " + thumbnailQueueCount;
				            			bookIdQueue.put(new Integer(thumbnailQueueCount), book_id);
				            		}
				            		
				            	}
					        } 
                        }
                    
                        // All rows are added before loading rows are removed and the list redrawn,
                        // so a whole page appears in one refresh.
                        isLoading = false;
			    			
	    				// For dummy View
	    				removeLoadingPlaceholders();
	    				
		                drawBooks();
		                
		                // Stop progress on completed if progress was started
	        				   if(loadingDialog!=null && loadingDialog.isShowing()){
	     				    	   loadingDialog.dismiss();
	     				       }
			            
			            /* ================================= 
			             * Continue to request book thumbnail path
			             * ================================= */
			            
			            requestNextBookThumbnail();
		                
							
					} catch(JSONException e){
						// On a parse error only isLoading is cleared; the loading row and any
						// dialog are left in place.
						isLoading = false;
	    				e.printStackTrace();
					}
					 
					
				} else {
		            GlobalVariables.logWarning();
		            
		            isLoading = false;
		            removeLoadingPlaceholders();
		            drawBooks();
		            
		            // Stop progress if progress was started
					if(loadingDialog!=null && loadingDialog.isShowing()){
			    	    loadingDialog.dismiss();
			       	}
					
					// No parseable body at all is reported as a lost connection.
					if(jsonObjRecv == null){
		    			showAlertMessage("No internet connection. Cannot load website.");
		    			TextView view = (TextView) findViewById(R.id.no_content_area);
		    			view.setText("No internet connection. Cannot load website.");
		        	    view.setVisibility(View.VISIBLE);
		        	    if(loadingDialog!=null && loadingDialog.isShowing()){
  				           loadingDialog.dismiss();
  				        }
		        	    return;
		    		}
					
					// This error message from the server means the cache has no titles; the text
					// names the tab, using a label picked from pageCache and tabSection.
					if(message.matches("STOREUsGetCachDataErrorCache")){
						
						GlobalVariables.logInfo();
	    	    		
	    	    		// Name of the tab section for the "not found" text
	    				String tabSectionTh = "";
	    				if(pageCache.contains("feature")) {
	    					if(tabSection.contains("newentry")){
	    						tabSectionTh = "New Entry";
	    					}else if(tabSection.contains("recommend")){ 
	    						tabSectionTh = "Recommend";
	    					}else{
	    						tabSectionTh = "";
	    					}
	    				} else if (pageCache.contains("bestseller")) {
	    					if(tabSection.contains("hit")){
	    						tabSectionTh = "Top Hits";
	    					}else if(tabSection.contains("free")){
	    						tabSectionTh = "Top Free";
	    					}else if(tabSection.contains("paid")){
	    						tabSectionTh = "Top Paid";
	    					}else{
	    						tabSectionTh = "";
	    					}
	    				} else if (pageCache.contains("category") || pageCache.contains("publisher")) {
	    					if(tabSection.contains("new")){
	    						tabSectionTh = "New Entry";
	    					}else if(tabSection.contains("free")){
	    						tabSectionTh = "Top Free";
	    					}else if(tabSection.contains("paid")){
	    						tabSectionTh = "Top Paid";
	    					}else{
	    						tabSectionTh = "";
	    					}
	    				} else {
	    					tabSectionTh = "";
	    				}
	    			
	    				TextView text = (TextView) findViewById(R.id.no_content_area);
	    				if(!"singletab".equals("publisher")) {}
	    				// Best-seller pages name "Store" in the text; other pages use pageName,
	    				// which must be non-null here.
	    				if(pageName.contains("Best Seller")) {
	    					text.setText("Sorry, Title not found\n\n\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22 \u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 "+tabSectionTh+" of Store");
	    				} else {
	    					text.setText("Sorry, Title not found\n\n\u0e02\u0e2d\u0e2d\u0e20\u0e31\u0e22 \u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e43\u0e19 "+tabSectionTh+" of "+pageName);
	    				}
	    				
		        		text.setVisibility(View.VISIBLE);

					}
		            
		        }
			} else if(tag.startsWith("RelatedBookUserGetCacheBooks_")) {
				
				if(success) {
					
					msg = "success " + success;
					GlobalVariables.logWarning();
					
					try {
						
						JSONObject dataObj = jsonObjRecv.getJSONObject("data");
						
						if(dataObj == null || dataObj.equals(null)){
			    			isLoading = false;
			    			removeLoadingPlaceholders();
			    			drawBooks();
			    			showAlertMessage("No internet connection. Cannot load website.");
			    			TextView view = (TextView) findViewById(R.id.no_content_area);
			    			view.setText("No internet connection. Cannot load website.");
			        	    view.setVisibility(View.VISIBLE);
			        	    if(loadingDialog!=null && loadingDialog.isShowing()){
	  				        	loadingDialog.dismiss();
	  				       }
			        	    return;
			    		}
						
						JSONArray books = dataObj.getJSONArray("books");
						
						for (int n = 0; n < books.length(); n++) {
							
							JSONObject bookObj = books.getJSONObject(n);
							
							msg = "bookRow = " + bookObj.toString(2);
							
							int book_id = bookObj.getInt("book_id");
							String book_thumbnail_path = bookObj.getString("book_thumbnail_path");
							
							// earlier pages and positions get higher scores
							relatedScores.put(book_id, 60.0 - n - relatedPageNo * 20.0);
							
							String bookIdString = bookObj.getString("book_id");
							
							File myDir = new File(StoragePaths.storeThumbnailsDir + "small/");
							String thumbnailFilePath = StoragePaths.storeThumbnailsDir + "small/" + bookIdString + ".jpgmeb";
							
							if(!myDir.isDirectory()){
								boolean hasDirCreated = myDir.mkdirs();
								msg = "hasDirCreated = " + hasDirCreated;
							}
							
							if(!new File(thumbnailFilePath).exists()){
								
								if(book_thumbnail_path!=null && !book_thumbnail_path.equals("null") && !book_thumbnail_path.equals("")) {
									
									String downloadPath = book_thumbnail_path+"small.gif";
									msg = "thumbnail not found. get from link: " + downloadPath;
									new DownloadTask("downloadThumbnailByUrl/" + book_id, thumbnailFilePath, this).execute(downloadPath);
									
								} else if(!bookIdQueue.containsValue(Integer.parseInt(bookIdString))){
									thumbnailQueueCount = thumbnailQueueCount + 1;
									msg = "thumbnail not found!: " + bookIdString + " adding to queue in " + thumbnailQueueCount;
									bookIdQueue.put(new Integer(thumbnailQueueCount), book_id);
								}
							}
						}
						
						// The && binds tighter, so this reads: the second page arrived, or this
						// page is small (at most 20 books and a count of at most 20; a missing
						// count counts as 0). Example: a first page of 20 books with count 35 goes
						// on to request page 2.
						if(tag.endsWith("2") || books.length() <= 20 && dataObj.optInt("count") <= 20) {
							
							GlobalVariables.logError();
							
							// Same finishing steps as loadRelatedBooks: sort, remove owned books,
							// take up to 40 ids, fetch missing covers and insert the shuffled row.
							recommendedBooks = sortByValue(relatedScores);
							
							SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
							
							String selectQuery = "SELECT book_id, related_book, related_score FROM mybooks" +
									" WHERE user_name = ?" +
									" AND is_sample = 0 " ;
							
							Cursor cur = null;
							try {
								cur = db.rawQuery(selectQuery, new String[] { String.valueOf(GlobalVariables.currentUser.userName) });
							} catch (Exception e) {
								msg = e.getMessage();
								GlobalVariables.logError();
							}
							
							cur.moveToFirst();
							
							while(!cur.isAfterLast()) {
								
								int bought_book_id = cur.getInt(cur.getColumnIndex("book_id"));
								if(recommendedBooks.containsKey(bought_book_id)){
									msg = "Remove bought book id:" + bought_book_id;
									GlobalVariables.logInfo();
									// remove bought book from recommended items
									recommendedBooks.remove(bought_book_id);
								}
								cur.moveToNext();
								
							}
							cur.close();
							
							if(recommendedBooks.size() > 0){
								
								if(recommendedBooks.size() > 40) thumbnailIds = new Integer[40];
								else thumbnailIds = new Integer[recommendedBooks.size()];
								
								Iterator it = recommendedBooks.keySet().iterator();
								int k = 0;
								while(it.hasNext()) {
									Integer bk = (Integer) it.next();
									// Caps the row at 40 ids, matching the array size chosen
									// above.
									if(k >= 40) {
										break;
									}
									thumbnailIds[k] = bk;
									msg = thumbnailIds[k] + ":" + recommendedBooks.get(bk);
									GlobalVariables.logInfo();
									k++;
								}
								
								thumbnailPaths = prepareThumbnails(thumbnailIds);
								
								if(bookList==null) bookList = new ArrayList();
								// Add book thumbnail
								ShuffledChoiceItem sci = new ShuffledChoiceItem(thumbnailIds, thumbnailPaths);
								sci.shuffle(); // Shuffle the array
								if( bookList.size() == 0){
									bookList.add(sci);
								} else if(((BookItem) bookList.get(0)).bookId == -2) {
									bookList.add(1, sci);
								} else {
									bookList.add(0, sci);
								}
								
							} else {
								GlobalVariables.logError();
							}
							
							// Reset so the next recommendation run starts again at page 1.
							relatedPageNo = 1;
							isLoading = false;
							removeLoadingPlaceholders();
							drawBooks();
							
						} else if(tag.endsWith("1")) {
							
							// request the second page of recommended books
							JSONObject relatedObj = new JSONObject();
							
							// Page 2 scores start at 20, below every page-1 score.
							relatedPageNo = 2;
							
							try {
								// --- Option key - configuration
								JSONObject requestOption = new JSONObject();
								requestOption.put("value", "all");
								requestOption.put("condition", "all");
								
								// --- creat JSON
								relatedObj.put("token", GlobalVariables.currentUser.token);
								relatedObj.put("pageCache", "recommend");
								relatedObj.put("Option", requestOption);
								relatedObj.put("page_no", relatedPageNo);
								relatedObj.put("app_id", "MNH");
								relatedObj.put("app_platform", "AND");
								
								msg = "ForRelatedBook: " + relatedObj.toString(5);
								GlobalVariables.logInfo();
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							isLoading = true;
							msg = "send RelatedBookUserGetCacheBooks_/recommend" + relatedPageNo;
							GlobalVariables.logError();
							new BookDownloadStartTask("RelatedBookUserGetCacheBooks_/recommend" + relatedPageNo, "Store", "userGetCacheBooks", relatedObj, this, false).execute("https://www.store.example/private/api/released/index.php");
						}
						
						if(loadingDialog!=null && loadingDialog.isShowing()){
							loadingDialog.dismiss();
						}
						
						// Recommend rows without a thumbnail path were queued above; this starts
						// their link requests.
						requestNextBookThumbnail();
						
					} catch(JSONException e) {
						isLoading = false;
						e.printStackTrace();
					}
					
				} else {
					
					msg = "success " + success;
					GlobalVariables.logWarning();
					
					isLoading = false;
					removeLoadingPlaceholders();
					drawBooks();
					
					if(loadingDialog!=null && loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}
					
					if(jsonObjRecv == null){
		    			showAlertMessage("No internet connection. Cannot load website.");
		    			TextView view = (TextView) findViewById(R.id.no_content_area);
		    			view.setText("No internet connection. Cannot load website.");
		        	    view.setVisibility(View.VISIBLE);
		        	    if(loadingDialog!=null && loadingDialog.isShowing()){
  				           loadingDialog.dismiss();
  				        }
		        	    return;
		    		}
					
					message.matches("STOREUsGetCachDataErrorCache");
				}
				
			} else if(tag.startsWith("getAdBanner/")) {
				if (responseBody == null || jsonObjRecv == null){
	    			showAlertMessage("No internet connection. Cannot load website.");
	    			TextView view = (TextView) findViewById(R.id.no_content_area);
	    			view.setText("No internet connection. Cannot load website.");
	        	    view.setVisibility(View.VISIBLE);
	        	    if(loadingDialog!=null && loadingDialog.isShowing()){
	  				   loadingDialog.dismiss();
	  				}
	        	    return;
	    		} else {
	    			
	    			// banner receive --------------------------------------------------------------------------------------------
	    			msg = "receieve response for get Ad Banner request:" + responseBody;
	    		}
				
				int count = 0;
				
				try {
					
					// count comes from the server and drives the loop. If it exceeds the array
					// length, JSONException stops parsing and bannerList keeps only the banners
					// read so far.
					count = jsonObjRecv.getInt("count");

					JSONArray banners = jsonObjRecv.getJSONArray("object");
					
					if(banners == null){
		    			showAlertMessage("No internet connection. Cannot load website.");
		    			TextView view = (TextView) findViewById(R.id.no_content_area);
		    			view.setText("No internet connection. Cannot load website.");
		        	    view.setVisibility(View.VISIBLE);
		        	    if(loadingDialog!=null && loadingDialog.isShowing()){
    				    	loadingDialog.dismiss();
    				    }
		        	    return;
		    		}
					
					bannerList = new ArrayList();
					
					// display Ad banners
					for(int i =0; i < count; i++){
						
							BannerItem banner = new BannerItem();
							
							banner.path = banners.getJSONObject(i).getString("path");
							banner.action = banners.getJSONObject(i).getString("action");
							banner.description = banners.getJSONObject(i).getString("desc");
							banner.name = banners.getJSONObject(i).getString("name");
							
							bannerList.add(banner);
							
							
							msg = "create banner object: " + banner;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// A count of 0 adds no banner slot and builds no banner view.
				if(count==0){
					// if count = 0, no banner
					// do nothing
				}else{
					
					if(bookList==null) bookList = new ArrayList();
	
					// placeholder item -2 for banner show
					bookList.add(0, new BookItem(-2));
					drawBooks();
					
					loadBanners(count);	
				}
				
			} else if(tag.startsWith("downloadBannerByUrl/")){
				
				// Splitting on the prefix leaves an empty first part and the local file path
				// second.
				String[] toDownload = tag.split("downloadBannerByUrl/");
				
				String path = toDownload[1];
				
				File f = new File(path);
				
				// The path is added only if the file really exists, while the matching banner
				// below is added whenever its name matches, so the two lists can differ in length
				// after a failed download.
				if(f.exists()) {
					
					bannerPaths.add(path);
					
					msg = "add " +  path +" into bannerPathRes";
					GlobalVariables.logWarning();
					
				}
				
				// add into bannerUpdateList
				String[] tryDownload = path.split("/");
				
				for(BannerItem banner : (ArrayList<BannerItem>) bannerList) {
					String bannerPath = banner.path;
					String[] tryPath = bannerPath.split("/");	
					// the downloaded file is named after the URL's last segment with "meb" appended
					if(tryDownload[tryDownload.length-1].equals(tryPath[tryPath.length-1] + "meb")) {
						
						bannerUpdateList.add(banner);
						msg = "add " +  tryPath[tryPath.length-1] + tryDownload[tryDownload.length-1] + " to bannerUpdateList";
						GlobalVariables.logWarning();
						break;
					}
					GlobalVariables.logWarning();
				}
				
				// now update banner after download
				if(bannerView == null){
	    			 if(bannerFirstLoad) {
    					 bannerFirstLoad = false;
	    			 }
	    			 GlobalVariables.logDebug();
					 
					bannerView = new FadeableBannerView(this);
					bannerView.setupBanner(this, bannerPaths, bannerUpdateList, screenWidth);
				
	    		 }else {
	    			 bannerView.setBannerResource(this, bannerPaths, bannerUpdateList, screenWidth);
	    		 }
				
				
			}
		}
		// Every branch that does not return early also hands the reply to the superclass.
		super.onApiResult(tag, responseBody);
	}
	
}
