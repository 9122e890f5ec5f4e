/*
 * Runs the shelf screen of a book reader. One activity class serves both the active shelf and the
 * archive, chosen by inArchive, and shows the user's books from GlobalVariables.bookMap as a list
 * or a grid. Rows of the mybooks SQLite table are copied into bookMap by loadBookMapFromDb and
 * refreshBookFromDb; refreshBookList then rebuilds shelfBooks from that map, filters it by the
 * search box into displayedBooks, sorts it and binds a fresh adapter. Asynchronous requests all
 * report back through onApiResult, which dispatches on the request id string; a few calls instead
 * use postForm, which returns the reply directly. Three chains are driven from that callback:
 * syncing the book list with the server, downloading book packs one book at a time from
 * downloadQueue, and fetching missing covers from thumbnailQueue.
 */
package com.belroto.meb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CryptoUtil;
import unnamed.PackFileFilter;
import unnamed.MpubFileFilter;
import unnamed.BookDownloadStartTask;
import unnamed.BookItem;
import unnamed.ByPublisherComparator;
import unnamed.ByLastOpenComparator;
import unnamed.ByCategoryComparator;
import unnamed.ByNameComparator;
import unnamed.ByAuthorComparator;
import unnamed.SessionHelper;
import unnamed.BookGridAdapter;
import unnamed.StoragePaths;
import unnamed.DownloadTask;
import unnamed.ToggleGroupCheckListener;
import unnamed.ShelfSearchTextWatcher;
import unnamed.ListItemClickListener;
import unnamed.GridItemClickListener;
import unnamed.DialogCancelListener;
import unnamed.MoveDialogItemClickListener;
import unnamed.SortSpinnerListener;
import unnamed.CategorySpinnerListener;
import unnamed.ShelfSearchEditorActionListener;
import unnamed.MoveDialogAdapter;
import unnamed.MyBookArrayAdapter;
import unnamed.MediaStruct;
import unnamed.NumberPadder;

/**
 * Implements OnScrollListener only to record the visible range of whichever view is shown; the
 * thumbnail branch of onApiResult reads that range to decide whether a redraw is needed.
 */
public class MyBookActivity extends ASKActivity implements AbsListView.OnScrollListener {
	
	private TextView emptyText = null;
	public EditText searchBox =  null;
	/**
	 * Stays null unless onCreate assigns it; refreshBookList touches it and installs its click
	 * handler only when it is non-null.
	 */
	public ImageView clearSearchButton = null;
	private ImageButton viewToggleButton = null;
	private LinearLayout toolbar = null;
	
	/**
	 * primaryButton leaves edit mode, secondaryButton toggles selection of every book, and
	 * moveButton opens moveDialog; all three handlers are installed in onCreate.
	 */
	private Button primaryButton = null;
	private Button secondaryButton = null;
	private Button moveButton = null;
	
	/**
	 * Books that belong on this screen: active books when inArchive is false, inactive ones when
	 * it is true. Every place that fills this list uses the test inArchive != isActive.
	 */
	public  ArrayList shelfBooks = null;
	/**
	 * shelfBooks after the search filter and the sort. With an empty query filterBooks returns its
	 * input, so this is then the very same list object as shelfBooks and sorting it reorders
	 * shelfBooks too.
	 */
	public  ArrayList displayedBooks = null;
	/**
	 * Only the adapter of the current mode (listView true or false) is kept current;
	 * refreshBookList replaces it with a new instance on each call.
	 */
	private MyBookArrayAdapter listAdapter = null;
	private BookGridAdapter gridAdapter = null;
	
	private RelativeLayout categoryLayout = null;
	private Spinner categorySpinner = null;
	private RelativeLayout sortLayout = null;
	private Spinner sortSpinner = null;
	/**
	 * Static, so one listener instance serves every shelf or archive activity; onCreate attaches
	 * it to sortGroup.
	 */
	private static RadioGroup.OnCheckedChangeListener sortListener = new ToggleGroupCheckListener();
	private RadioGroup sortGroup = null;
	private LinearLayout sortBar = null;
	private LinearLayout normalBar = null;
	private LinearLayout editBar = null;

	private ListView bookListView = null;
	private GridView bookGrid = null;
	/**
	 * Set by loadStructFile. Replies whose id starts with downloadMediaByUrl call
	 * downloadAll(true) on it again, so it must exist before such a reply arrives.
	 */
	private MediaStruct structLoader = null;
	/**
	 * Set by loadBookMapFromDb and cleared by refreshBookList, so the first refresh after a
	 * database load rebuilds shelfBooks from bookMap even when not asked to.
	 */
	private boolean bookMapLoaded = false;
	/**
	 * True shows bookListView, false shows bookGrid. onCreate and onResume copy it from the user's
	 * showAsList preference and viewToggleButton flips it.
	 */
	boolean listView = false;
	private Dialog moveDialog = null;

	
	/**
	 * Index handed to sortBooks: 0 name, 1 author, 2 publisher, 3 category, 4 last open date;
	 * onToggleSort sets 0 to 2.
	 */
	public int sortMode = 0;
	public boolean editing = false;
	public int position;
	
	/**
	 * Steers validateSyncOnResume. refreshBookList clears it; openBook and the move methods set it
	 * so the next resume rebuilds or revalidates the list.
	 */
	private boolean needsSyncValidation = true;
	/**
	 * Last GlobalVariables layout version seen by refreshListLayout; a difference forces a rebuild
	 * from bookMap.
	 */
	private int layoutVersion =0;
	

	/**
	 * Static accessors like this one let helper classes that receive the activity read or replace
	 * its private fields.
	 */
	public static boolean isListView(MyBookActivity mba){
		return mba.listView;
	}
	
	/**
	 * Chooses which screen this instance is. onCreate reads it from the saved state or the
	 * isInArchive intent extra, and onSaveInstanceState stores it again.
	 */
	public boolean inArchive = false;
	/**
	 * While true, validateSyncOnResume does not ask the server to validate the list;
	 * setSyncPending changes it.
	 */
	public boolean syncPending = false;
	/**
	 * True from the moment a syncMyBooks request is sent until its reply, or the following
	 * confirmBooksDeleted reply, has been handled; syncMyShelf and the version check start no
	 * second sync while it is set.
	 */
	private boolean syncing = false;
	/**
	 * Guards downloadNextThumbnail so that only one getBookThumbnailLink request is outstanding;
	 * its reply clears it, and refreshBookList clears it before restarting the chain.
	 */
	private boolean thumbnailRequested = false;
	/**
	 * The book the context menu, the move methods and deleteBookFromAccount act on; set by
	 * onCreateContextMenu and setSelectedBookId.
	 */
	private int selectedBookId;
	// books whose thumbnail is missing, keyed by buy date plus a counter
	private SortedMap thumbnailQueue = null;
	/**
	 * Book id to the book_thumbnail_path value from the last sync reply. When a path is known,
	 * downloadNextThumbnail downloads from it instead of asking the server for a link.
	 */
	private TreeMap thumbnailPaths = null;
	/**
	 * Integer book ids waiting for download, each at most once. The entry at index 0 is restarted
	 * when the current book finishes.
	 */
	private ArrayList downloadQueue = null;
	
	/**
	 * Partial wake lock held while books download; wakeLockHeld pairs acquire with release, so it
	 * is acquired only when not held and released only while held.
	 */
	private PowerManager.WakeLock wakeLock = null;
	private boolean wakeLockHeld = false;
	
	/**
	 * The progress dialog in use. Code that shows a new one first dismisses the old one when it is
	 * showing, and in most places dialogs are shown only in portrait.
	 */
	private ProgressDialog loadingDialog = null;

	/**
	 * Option labels handed to MoveDialogAdapter on the shelf screen; archiveOptions takes their
	 * place when inArchive is true.
	 */
	private static String[] shelfOptions = {"archive", "delete"};
	
	private static String[] archiveOptions = {"shelf", "delete"};
	/**
	 * Created in onCreate and by the sync reply; removeBookFromCache reads it, so it must be
	 * non-null before that method runs.
	 */
	private ArrayList deletedIds = null;

	/**
	 * Position of the first visible row and the number of visible rows, both written by onScroll.
	 */
	private int firstVisibleIndex = 0;
	private int visibleCount = 0;
	
	public static MyBookArrayAdapter getListAdapter(MyBookActivity mba){
		return mba.listAdapter;
	}
	
	public static Button getMoveButton(MyBookActivity mba){
		return mba.moveButton;
	}
	
	public static Dialog getMoveDialog(MyBookActivity mba){
		return mba.moveDialog;
	}
	
	public static ListView getBookListView(MyBookActivity mba){
		return mba.bookListView;
	}
	
	public static GridView getBookGrid(MyBookActivity mba){
		return mba.bookGrid;
	}
	
	public static BookGridAdapter getGridAdapter(MyBookActivity mba){
		return mba.gridAdapter;
	}
	
	public static void setListAdapter(MyBookActivity mba, MyBookArrayAdapter mbaa){
		mba.listAdapter = mbaa;
	}
	
	public static void setGridAdapter(MyBookActivity mba, BookGridAdapter bga){
		mba.gridAdapter = bga;
	}
	
	public static void signOut(MyBookActivity mba){
		mba.signOut();
	}
	
	/**
	 * The book being downloaded, or -99 when none. removeFromDownloadQueue puts it back to -99
	 * when that book leaves the queue.
	 */
	private int currentBookId = -99;
	/**
	 * Resolved by startBookDownload from displayedBooks or bookMap; the download replies read its
	 * folder name and pack data.
	 */
	private BookItem currentBook = null;
	/**
	 * True while a file of currentBook is in flight. startBookDownload starts nothing while it is
	 * set, and the download replies, removeDownload and clearDownloadQueue clear it.
	 */
	private boolean downloading = false;
	/**
	 * Server folder of the current book, taken from book_path by requestBookDownloadStart. It is
	 * emptied when the book leaves the queue so the next book asks for its own folder.
	 */
	private String bookFolderUrl;
	/**
	 * Current book id padded to ten characters; it names the mpub file and appears in the download
	 * keys.
	 */
	private String paddedBookId;
	/**
	 * Book id minus book_id_offset, padded to ten characters; local pack files are named after it.
	 */
	private String paddedFolderId;
	
	public MyBookActivity() {
		Environment.getExternalStorageDirectory();
	}
	
	/**
	 * Downloads the thumbnail of the book named in the key, if it is not on the device yet.
	 */
	private void queueThumbnailDownload(String key,String thumbnailLink){
		// The key is split on '/' and its second token is the book id: getBookThumbnailLink/42
		// gives 42. arr has room for two tokens, so the key must have exactly two parts.
		String thumbLinkLog = "downloadThumbnailByUrl : "+thumbnailLink;
		
		StringTokenizer st = new StringTokenizer(key, "/");
		String arr[]=new String[2];
		int i=0;
		while(st.hasMoreElements()){
			arr[i] = st.nextToken();
			i++;
		}
		String bookId = arr[1];
		
		String thumbBookIdLog = "thumbnail bookId = "+bookId;
		
		// Covers are stored as <bookId>.jpgmeb in myBookThumbnailsDir, the same path that every
		// thumbnail queue filler tests for existence.
		File folder = new File(StoragePaths.myBookThumbnailsDir);
		String filePath = StoragePaths.myBookThumbnailsDir+bookId+".jpgmeb";
		if(!folder.isDirectory()){
			String hasFolderLog = "hasDirCreated = "+folder.mkdirs();
		}
		
		//check thumbnail exist in device
		File thFile = new File(filePath);
		// No task starts when the file is already there. The key downloadThumbnailByUrl/<bookId>
		// routes the task's reply to the redraw branch of onApiResult.
		if(!thFile.exists())
		{	
			DownloadTask dTask = new DownloadTask("downloadThumbnailByUrl/"+bookId, filePath, this);
			dTask.execute(thumbnailLink);
		}
	}
	
	/**
	 * Starts downloading the next missing file of the current book.
	 * Returns false when every pack of the book is already on the device.
	 */
	private boolean startBookDownload(){
		// Starts nothing while a file is in flight or when no book is current, and returns true in
		// both cases, so true means busy or started rather than started.
		if(!downloading && currentBookId!=-99){
			// The book is looked up first in displayedBooks, then in bookMap, since the search
			// filter can hide it from the displayed list; folderName becomes the id in both cases.
			currentBook = null;
			for (Iterator iterator = displayedBooks.iterator(); iterator.hasNext();) {
				BookItem _bookitem = (BookItem) iterator.next();
				if(_bookitem.bookId ==  currentBookId){
					currentBook = _bookitem;
					currentBook.folderName = String.valueOf(currentBookId);
					break;
				}
			}
			if(currentBook == null && GlobalVariables.bookMap != null && GlobalVariables.bookMap.containsKey(currentBookId)){
				currentBook = GlobalVariables.bookMap.get(currentBookId);
				currentBook.folderName = String.valueOf(currentBookId);
			}
			// A book found in neither place cannot be downloaded: it leaves the queue, which also
			// restarts the next queued book, and false is returned.
			if(currentBook == null){
				this.removeDownload(currentBookId);
				return false;
			}
			int bookPageCount = currentBook.pageCount;
			int bookPackSize = currentBook.getPackSize();
			int boookCurrentPage = currentBook.currentPage;
			String fileType = currentBook.fileType;
			// Pack count is the ceiling of pages over pack size: 25 pages in packs of 10 gives 2 +
			// 1 = 3 packs, numbered 0 to 2, while 20 pages gives exactly 2. getPackSize must be
			// non-zero or the division throws.
			int defaultPackNumber = (bookPageCount/bookPackSize) + (((bookPageCount%bookPackSize)>0)?1:0);
			String bookFolderPath = StoragePaths.appDir+GlobalVariables.currentUser.userName+File.separator+currentBook.folderName;
			
			boolean hasPackNotDownloaded = false;
			int targetPackNum = 0;
			
			//get book id offset from database
			SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
			// The last matching row wins; with no row idOffset stays 0 and the folder id equals
			// the book id.
			Cursor rs = db.rawQuery("SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;", new String[]{GlobalVariables.currentUser.userName,currentBookId+""} );
			rs.moveToFirst();
			int idOffset = 0;
			while (!rs.isAfterLast())
			{
				idOffset = rs.getInt(rs.getColumnIndex("book_id_offset"));
				rs.moveToNext();
			}
			rs.close();
			db.close();
			
			// Local files use the id minus book_id_offset while the server key uses the plain id:
			// book 1050 with offset 50 stores its packs under the padded form of 1000.
			this.paddedFolderId = NumberPadder.padLeft(String.valueOf(currentBookId-idOffset), 10, "0");
			this.paddedBookId = NumberPadder.padLeft(String.valueOf(currentBookId), 10, "0");

			// An mpub book is a single file, so none of the pack probes below apply to it.
			if ("mpub".contentEquals(fileType)){
				
				// The folder url and the opt key are fetched once per book, when no folder url is
				// cached yet.
				if (bookFolderUrl==null || bookFolderUrl==""){
					this.requestBookDownloadStart();
				}
				
				// Set before the check below; if that check fails, removeDownload clears it again.
				downloading = true;
				
				String saveAsLog = "downloadBookMpub forDownload "+paddedBookId+ " forSave "+paddedFolderId+" folder url "+bookFolderUrl;
				GlobalVariables.logDebug();
				// requestBookDownloadStart gave no book_path, so the book leaves the queue and the
				// method reports failure.
				if (bookFolderUrl==null || bookFolderUrl.length()==0){
					this.removeDownload(this.currentBookId);
					return false;
				}
				String bookUrlMpub = paddedBookId+".mpub";
				// String.split drops trailing empty strings, so for a folder url ending in '/' the
				// element at length-2 is the segment before the last non-empty one; padded to ten
				// characters it names the file on the server.
				String arr[] = bookFolderUrl.split("/");
				String urlBookId = NumberPadder.padLeft(String.valueOf(arr[arr.length-2]), 10, "0");				
				StringBuilder dlUrlSb = new StringBuilder();
				//create url to download
				dlUrlSb.append(bookFolderUrl);
				dlUrlSb.append(urlBookId);
				dlUrlSb.append(".mpub");
				
				// The mpub file is saved under the padded book id, not the padded folder id used
				// for pack files.
				String fullPathSb = StoragePaths.appDir+GlobalVariables.currentUser.userName+File.separator+currentBook.folderName+"/"+bookUrlMpub;
				
				//create folder if not avalible
				File folder = new File(StoragePaths.appDir+GlobalVariables.currentUser.userName+File.separator+currentBook.folderName);
				// The user folder and the book folder are created on demand before the task writes
				// into them.
				if(!folder.isDirectory()){
					folder.mkdirs();
				}
				DownloadTask sampleTask = new DownloadTask("downloadBookMpub/"+bookUrlMpub, fullPathSb, this);
				sampleTask.execute(dlUrlSb.toString());
				return true;
			
			}
			
			// books read backwards start with their last pack
			if (currentBook.invertReadDirection)
				targetPackNum =  (int)  Math.ceil((bookPageCount-1)/ bookPackSize);
			else
				targetPackNum = 0;
			
			// First probe: pack 0 for normal books, the last pack for inverted ones. Integer
			// division runs before Math.ceil, so 25 pages in packs of 10 give 24/10 = 2, the last
			// index. A missing first pack is fetched before anything else so reading can start.
			String bookPackPath = bookFolderPath+"/"+this.paddedFolderId+"_"+targetPackNum+".meb";
			File checkFirstPackPath = new File(bookPackPath);
			
			if(!checkFirstPackPath.exists()){
				hasPackNotDownloaded = true;
			}else{
				// The first pack is present, so the target is reset before the scans below pick
				// the next gap.
				targetPackNum = 0;
			}
			
			// IF FIRST PACK EXISTED
			if(!hasPackNotDownloaded && !"mpub".contentEquals(fileType)){
				//track from current page to end
				if(!currentBook.invertReadDirection){
					// Second probe walks forward from the pack holding currentPage to the last
					// pack and targets the first missing file; page 37 with packs of 10 starts at
					// pack 3.
					for(int packNum = boookCurrentPage / bookPackSize;packNum <= Math.ceil((bookPageCount-1)/ bookPackSize);packNum ++  ){
						String bookPackPathIf = bookFolderPath+"/"+this.paddedFolderId+"_"+Integer.toString(packNum)+".meb";
						File checkBookPackPathIf = new File(bookPackPathIf);
						if(!checkBookPackPathIf.exists()){
							String bookNotFoundLog = "bookPackPath not found: "+ bookPackPathIf;
							hasPackNotDownloaded = true;
							targetPackNum = packNum;
							break;
						}else{
							hasPackNotDownloaded = false;
							String bookfoundLog = "bookPackPath found in device: "+ bookPackPathIf;
						}				
					}
				}else{
					// Inverted books are walked from the current page's pack back down to pack 0,
					// the direction their pages are read.
					for(int packNum = boookCurrentPage  / bookPackSize ; packNum >= 0 ;packNum --  ){
						String bookPackPathIf = bookFolderPath+"/"+this.paddedFolderId+"_"+Integer.toString(packNum)+".meb";
						File checkBookPackPathIf = new File(bookPackPathIf);
						if(!checkBookPackPathIf.exists()){
							String bookNotFoundLog = "bookPackPath not found: "+ bookPackPathIf;
							hasPackNotDownloaded = true;
							targetPackNum = packNum;
							break;
						}else{
							hasPackNotDownloaded = false;
							String bookfoundLog = "bookPackPath found in device: "+ bookPackPathIf;
						}				
					}
				
				}
			}
			
			// Reached only when every pack from the reading position on is present: scans the
			// whole book from pack 0 upward, or from the last pack downward when inverted, to fill
			// gaps before the reading position.
			if(!hasPackNotDownloaded && !"mpub".contentEquals(fileType)){
				if(!currentBook.invertReadDirection){
					for(int packNum = 0;packNum <= Math.ceil((bookPageCount-1)/ bookPackSize);packNum ++  ){
						String bookPackPathIf = bookFolderPath+"/"+this.paddedFolderId+"_"+Integer.toString(packNum)+".meb";
						File checkBookPackPathIf = new File(bookPackPathIf);
						if(!checkBookPackPathIf.exists()){
							String bookNotFoundLog = "bookPackPath not found: "+ bookPackPathIf;
							hasPackNotDownloaded = true;
							targetPackNum = packNum;
							break;
						}else{
							hasPackNotDownloaded = false;
							String bookfoundLog = "bookPackPath found in device: "+ bookPackPathIf;
						}				
					}
				}else {
					for(int packNum = (int) Math.ceil((bookPageCount-1)/ bookPackSize);packNum >= 0 ;packNum --  ){
						String bookPackPathIf = bookFolderPath+"/"+this.paddedFolderId+"_"+Integer.toString(packNum)+".meb";
						File checkBookPackPathIf = new File(bookPackPathIf);
						if(!checkBookPackPathIf.exists()){
							String bookNotFoundLog = "bookPackPath not found: "+ bookPackPathIf;
							hasPackNotDownloaded = true;
							targetPackNum = packNum;
							break;
						}else{
							hasPackNotDownloaded = false;
							String bookfoundLog = "bookPackPath found in device: "+ bookPackPathIf;
						}				
					}
				}
			}
			
			// Final scan bounded by defaultPackNumber instead of the page-based last index; for 25
			// pages in packs of 10 both give index 2.
			if(!hasPackNotDownloaded  && !"mpub".contentEquals(fileType)){
				if(!currentBook.invertReadDirection){
					for(int packNum = 0;packNum <  defaultPackNumber;packNum ++  ){
						String bookPackPathIf = bookFolderPath+"/"+this.paddedFolderId+"_"+Integer.toString(packNum)+".meb";
						File checkBookPackPathIf = new File(bookPackPathIf);
						if(!checkBookPackPathIf.exists()){
							String bookNotFoundLog = "bookPackPath not found: "+ bookPackPathIf;
							hasPackNotDownloaded = true;
							targetPackNum = packNum;
							break;
						}else{
							hasPackNotDownloaded = false;
							String bookfoundLog = "bookPackPath found in device: "+ bookPackPathIf;
						}				
					}
				}else {
					for(int packNum = (defaultPackNumber-1);packNum >= 0 ;packNum --  ){
						String bookPackPathIf = bookFolderPath+"/"+this.paddedFolderId+"_"+Integer.toString(packNum)+".meb";
						File checkBookPackPathIf = new File(bookPackPathIf);
						if(!checkBookPackPathIf.exists()){
							String bookNotFoundLog = "bookPackPath not found: "+ bookPackPathIf;
							hasPackNotDownloaded = true;
							targetPackNum = packNum;
							break;
						}else{
							hasPackNotDownloaded = false;
							String bookfoundLog = "bookPackPath found in device: "+ bookPackPathIf;
						}				
					}
				}
			}
			
			// One pack is requested per call. Its reply in onApiResult counts the packs on disk
			// and calls this method again for the next one.
			if(hasPackNotDownloaded){
				
				if (bookFolderUrl==null || bookFolderUrl==""){
					this.requestBookDownloadStart();
				}
				
				downloading = true;
				
				String saveAsLog = this.currentBook.bookId+" downloadBookByUrl invert"+this.currentBook.invertReadDirection+" targetPack "+targetPackNum+" is activity paused "+paused;
				GlobalVariables.logError();
				
				saveAsLog = "downloadBookByUrl packNumber "+targetPackNum;
				
				GlobalVariables.logDebug();
				
				// Same exit as in the mpub branch: no folder url from the server ends this book's
				// download.
				if (bookFolderUrl==null || bookFolderUrl.length()==0){
					this.removeDownload(this.currentBookId);
					return false;
				}
				// The key uses the padded book id, while the file is written under the padded
				// folder id built in fullPathSb.
				String fileName =this.paddedBookId+"_"+Integer.toString(targetPackNum)+".meb";
				String arr[] = bookFolderUrl.split("/");
				String urlBookId = NumberPadder.padLeft(String.valueOf(arr[arr.length-2]), 10, "0");	
				
				// Server url is the folder url, the padded segment and _<pack>.meb, so pack 2 ends
				// in _2.meb.
				StringBuilder dlUrlSb = new StringBuilder();
				//create url to download
				dlUrlSb.append(bookFolderUrl);
				dlUrlSb.append(urlBookId);
				dlUrlSb.append("_");
				dlUrlSb.append(Integer.toString(targetPackNum));
				dlUrlSb.append(".meb");
				
				StringBuilder fullPathSb = new StringBuilder();
				fullPathSb.append(StoragePaths.appDir);
				fullPathSb.append(GlobalVariables.currentUser.userName);
				fullPathSb.append(File.separator);
				fullPathSb.append(currentBook.folderName);
				fullPathSb.append("/");
				fullPathSb.append(this.paddedFolderId);
				fullPathSb.append("_");
				fullPathSb.append(Integer.toString(targetPackNum));
				fullPathSb.append(".meb");
				
				//create folder if not avalible
				File folder = new File(StoragePaths.appDir+GlobalVariables.currentUser.userName+File.separator+currentBook.folderName);
				if(!folder.isDirectory()){
					folder.mkdirs();
				}
				DownloadTask sampleTask = new DownloadTask("downloadBookByUrl/"+fileName, fullPathSb.toString(), this);
				sampleTask.execute(dlUrlSb.toString());
				return true;
			}
			// Every pack is on disk: nothing was started, and false tells the caller there is
			// nothing left to fetch.
			return false;
		}
		// Also returned when no book is current (-99), so true does not prove that a download
		// began.
		return true;
	}
	
	private void requestBookDownloadStart(){
		// postForm returns the reply as its result, so bookFolderUrl is already set when this
		// method returns and startBookDownload can use it right away.
		if(this.isNetworkAvailable()){
			this.checkServerValid();
			if(GlobalVariables.serverValid){
				
				//create json to send			
				JSONObject jsonObjsend = new JSONObject();
				try {
					jsonObjsend.put("token",GlobalVariables.currentUser.token);
					jsonObjsend.put("book_id",this.currentBookId);
					jsonObjsend.put("app_id","YOUR_APP_ID");
				    
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The last argument is the timeout handed to postForm.
				String result = this.postForm("https://www.ebookstore.example/private/meb/api/released/index.php", "MyBook", "bookDownloadStartMeb", jsonObjsend, 4000);

				// retrieve json object
				JSONObject jsonObjRecv;
				try {
					jsonObjRecv = new JSONObject(result);
					String jsonString = "jsonObjRecv = "+jsonObjRecv.toString();

					// Replies carry status.success and status.message; on success the top level
					// also holds page_count, opt_key and book_path.
					JSONObject resultJSONObject = jsonObjRecv.getJSONObject("status");
					
					String message = resultJSONObject.getString("message");
					Boolean isSuccess = (Boolean) resultJSONObject.get("success");
					
					String status = "success = "+isSuccess;
					String status2 = "message = "+message;

					if(isSuccess){		
						int pageCount = jsonObjRecv.getInt("page_count");
						String optKey = jsonObjRecv.getString("opt_key");
						this.bookFolderUrl = jsonObjRecv.getString("book_path");
						
						String optKeyLog = "optKey from json = "+optKey;
						String folderUrlLog = "bookFolderUrl from json = "+bookFolderUrl;
						
						// The opt key is joined to the user name and user id and encrypted with
						// the device id before storage; only the encrypted form is written here.
						String sumStr = GlobalVariables.currentUser.userName+GlobalVariables.currentUser.userId+optKey;
						
						String sumStrLog = "sumStr = "+sumStr;
						
						String deviceId = GlobalVariables.deviceId.toString();
						String encOptKey = null;
						
						// If encryption throws, encOptKey stays null and null is stored, which
						// openBook treats as a missing key and so refetches the book.
						try {
							encOptKey = CryptoUtil.encrypt(deviceId, sumStr);
						} catch (Exception e1) {
							e1.printStackTrace();
						}

						String encDecLog = "encOptKey = "+encOptKey;
						
						GlobalVariables.dbHelper.getReadableDatabase();
						SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
						// Only page_count and enc_optkey change; the row is matched by user name
						// and book id.
						db.execSQL("UPDATE mybooks "
								+ "SET "
								+ "page_count = ?, "
								+ "enc_optkey = ? "
								+ "WHERE "
								+ "user_name = ? "
								+ "AND "
								+ "book_id = ?;",
								new Object[]{pageCount, encOptKey, GlobalVariables.currentUser.userName, currentBookId});
						db.close();		
						
						// Keeps the cached BookItem in step with the row; a book not cached is
						// loaded from the table instead.
						if(GlobalVariables.bookMap.containsKey(this.currentBookId)){
							//update from book object
							BookItem _b = GlobalVariables.bookMap.get(this.currentBookId);
							_b.pageCount = pageCount;
						}else{
							//get from db
							this.refreshBookFromDb(this.currentBookId);
						}
						
					}else if("MYBOOKInvalidToken".equals(message)){
						//exit book and force App to login
						this.showInvalidTokenDialog();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The Ok button signs the user out; cancelling the dialog hands control to
	 * DialogCancelListener with this activity.
	 */
	private void showInvalidTokenDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Connection Error");
	    builder.setIcon(R.drawable.ask_icon);
	    builder.setMessage("User's connect lost,please login again.\n\n \u0e01\u0e32\u0e23\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e02\u0e31\u0e14\u0e02\u0e49\u0e2d\u0e07 \u0e01\u0e23\u0e38\u0e13\u0e32 login \u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	MyBookActivity.this.signOut();
            }
        });
        builder.setOnCancelListener(new DialogCancelListener(this));
        builder.show();
	}
	

	/**
	 * Linear scan in key order that returns the first key whose value equals the argument, or
	 * null. The value must be non-null, since equals is called on it.
	 */
	private static Object findKeyByValue(SortedMap map, Object value) {
		for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry next = (Map.Entry) iterator.next();
			if (value.equals(next.getValue())){
				return next.getKey();
			}
		}
		return null;
	}
	
	/**
	 * Returns the books whose name, author, publisher or category contains the query,
	 * in that order of priority, or the whole list when the query is empty.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList filterBooks(String qString, ArrayList oolu){		
		
		// Results are built in four passes, so a book matching on its name comes before one
		// matching only on author, then publisher, then category; the contains checks keep a book
		// from appearing twice. For the query sun, a book titled Sunrise precedes one whose only
		// match is its category name.
		ArrayList<BookItem> ll = new ArrayList<BookItem>();
		ArrayList<BookItem> all = oolu;
		
		// The three checks reduce to non-null and non-empty; a null or empty query returns the
		// full list.
		if(qString!=null && 0!=qString.length() && !qString.equals("")){

			for(BookItem it : all){
				// Matching is case-insensitive because both sides are lower-cased; each searched
				// BookItem field must be non-null.
				if(it.bookName.toLowerCase().contains(qString.toLowerCase())){
					ll.add(it);
				}
			}

			// Each later pass calls ll.contains for every book, so the cost grows with the square
			// of the list size.
			for(BookItem it : all){
				if(it.author.toLowerCase().contains(qString.toLowerCase())
						&& !ll.contains(it)){
					ll.add(it);
				}				
			}
			
			for(BookItem it : all){
				if(it.publisherName.toLowerCase().contains(qString.toLowerCase())
						&& !ll.contains(it)){
					ll.add(it);
				}				
			}

			for(BookItem it : all){
				if(it.categoryName.toLowerCase().contains(qString.toLowerCase())
						&& !ll.contains(it)){
					ll.add(it);
				}				
			}

	        return ll;
		}else{
			// Returns the input list itself, not a copy, so changes to the result also change the
			// caller's list.
			return oolu;
		}
	}

	/**
	 * Loads <dir>structmeb.structmeb, the file written by the bookStructDownload reply and by
	 * openBook, and has MediaStruct download every media item. bookPathDir must end with a
	 * separator. When the file is missing only a warning is logged and structLoader keeps its
	 * previous value.
	 */
	private void loadStructFile(final String bookPathDir, final int lastSavedPage) {
		String loadStructFromPath = "downloadBookMediaFile ---- "+bookPathDir;
		GlobalVariables.logWarning();
				
		String structFilename = bookPathDir+"structmeb"+".structmeb";
		File structFile = new File(structFilename);
		if(structFile.exists()){
			String debugStr = "---- create struct on sampleSize: " + lastSavedPage;
			GlobalVariables.logVerbose();
			// readFileToString returns null for an unreadable file; the exists check above guards
			// this call.
			structLoader = new MediaStruct(readFileToString(bookPathDir+"structmeb" + ".structmeb").toString(),
            		bookPathDir, MyBookActivity.this, lastSavedPage);
			structLoader.downloadAll(true);
		}else{
			String errStr = "downloadBookMediaFile -------- structmeb file: "+bookPathDir+"structmeb"+".structmeb doesn't exisit";
			GlobalVariables.logWarning();
		}
	}
	
	private static StringBuilder readFileToString(String filePath){
		if(filePath.startsWith("file:///")){
			filePath = filePath.replace("file:///", "");
		}
        StringBuilder fileContents = new StringBuilder();
        String lineSeparator = System.getProperty("line.separator");
        Scanner scanner;
        
        // An unopenable file yields null instead of an exception.
        try {
        	scanner = new Scanner(new FileInputStream(filePath));
        }catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}

        try {
            while(scanner.hasNextLine()){        
                fileContents.append(scanner.nextLine() + lineSeparator);
            }
            return fileContents;
        } finally {
            scanner.close();
        }		
	}
	
	/**
	 * Rebuilds the shared bookMap and this screen's shelfBooks from every mybooks row of the
	 * current user. bookMap lives in GlobalVariables, so clearing it also empties the cache that
	 * other activities read until it is filled again.
	 */
	private void loadBookMapFromDb(){
		if(GlobalVariables.bookMap==null){
			GlobalVariables.bookMap=new HashMap<Integer, BookItem>();
		}else{
			GlobalVariables.bookMap.clear();
		}
		
		if (shelfBooks == null) {
			shelfBooks = new ArrayList();
		} else {
			shelfBooks.clear();
		}
				
		//refresh bookList
		SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
		Cursor rs = db.rawQuery("SELECT * FROM mybooks WHERE user_name = ?",new String[]{GlobalVariables.currentUser.userName} );

		if (rs.moveToFirst()) {
			String rsLog = "loadBookMapFromDB total book in database "+rs.getCount();
			GlobalVariables.logInfo();			
			while (!rs.isAfterLast()) {
				
				BookItem bookListItem = new BookItem(rs.getInt(rs.getColumnIndex("book_id")));
				bookListItem.edition = rs.getInt(rs.getColumnIndex("book_edition"));
				bookListItem.bookName = rs.getString(rs.getColumnIndex("book_name"));
				bookListItem.author = rs.getString(rs.getColumnIndex("author"));
				bookListItem.publisherId = rs.getInt(rs.getColumnIndex("publisher_id"));
				bookListItem.publisherName = rs.getString(rs.getColumnIndex("publisher_name"));
				bookListItem.categoryId = rs.getInt(rs.getColumnIndex("category_id"));
				bookListItem.categoryName = rs.getString(rs.getColumnIndex("category_name"));
				rs.getString(rs.getColumnIndex("category_name"));
				rs.getInt(rs.getColumnIndex("thumbnail_id"));
				bookListItem.isSample = (rs.getInt(rs.getColumnIndex("is_sample")) == 1);
				rs.getString(rs.getColumnIndex("enc_book_filename"));
				bookListItem.bookFileSize = rs.getInt(rs.getColumnIndex("book_filesize"));
				rs.getInt(rs.getColumnIndex("sample_filesize"));
				// buyDate is later the prefix of the sort key in thumbnailQueue.
				bookListItem.setBuyDate(rs.getString(rs.getColumnIndex("buy_date")));
				bookListItem.pageCount = rs.getInt(rs.getColumnIndex("page_count"));
				rs.getInt(rs.getColumnIndex("loaded_page_count"));
				rs.getString(rs.getColumnIndex("enc_page_loaded"));
				rs.getString(rs.getColumnIndex("enc_optkey"));
				bookListItem.currentPage = rs.getInt(rs.getColumnIndex("current_page"));
				bookListItem.isActive = (rs.getInt(rs.getColumnIndex("is_active")) == 1);
				bookListItem.hasNewEdition = (rs.getInt(rs.getColumnIndex("has_new_edition")) == 1);
				bookListItem.isNew = (rs.getInt(rs.getColumnIndex("is_new")) == 1);
				bookListItem.setDownloadDate(rs.getString(rs.getColumnIndex("download_date")));
				bookListItem.setLastOpenDate(rs.getString(rs.getColumnIndex("last_open_date")));
				bookListItem.packSize = rs.getInt(rs.getColumnIndex("pack_size"));
				bookListItem.hasStruct = (rs.getInt(rs.getColumnIndex("has_struct")) == 1);
				bookListItem.fileType = rs.getString(rs.getColumnIndex("file_type"));
				bookListItem.subsId = rs.getInt(rs.getColumnIndex("subs_id"));
				bookListItem.subsName = rs.getString(rs.getColumnIndex("subs_name"));
				bookListItem.invertReadDirection = rs.getInt(rs.getColumnIndex("invert_read_direction")) == 1;
				
				// Every row goes into bookMap, but only books for this screen go into shelfBooks.
				GlobalVariables.bookMap.put(bookListItem.bookId, bookListItem);

				// The shelf keeps active books and the archive inactive ones: inArchive false with
				// isActive true passes, as does inArchive true with isActive false.
				if (inArchive != bookListItem.isActive) {
					shelfBooks.add(bookListItem);
					String thumbNailFullPath = StoragePaths.myBookThumbnailsDir+String.valueOf(bookListItem.bookId)+".jpgmeb";
					File thumbNailPath = new File (thumbNailFullPath);
					if (!thumbNailPath.exists()){
						// Queues a missing cover once per book. thumbnailQueue must already exist;
						// onCreate creates it before the first load.
						if(!thumbnailQueue.containsValue(bookListItem.bookId)){
							int index = 0;
							DecimalFormat decimalFormat = new DecimalFormat("000");
							// The key is buyDate plus a three-digit counter: the first book with a
							// given buy date gets suffix 000, the next 001, so books bought at the
							// same moment do not overwrite each other and the map stays ordered by
							// buy date.
							while(thumbnailQueue.containsKey(bookListItem.buyDate+decimalFormat.format(index))){
								index++;
							}
	
							thumbnailQueue.put(bookListItem.buyDate+decimalFormat.format(index), bookListItem.bookId);
							String bookIdQueueLog = "insert bookIDQueue "+bookListItem.buyDate 
									+" buyDate "+bookListItem.bookId +decimalFormat.format(index); 
						}
					}
				}
				rs.moveToNext();
			}
		}
		
		rs.close();
		db.close();
		
		// Tells the next refreshBookList to rebuild shelfBooks from bookMap.
		bookMapLoaded = true;
		String loadBookMapDBLog = "loadBookMapFromDB total book "+shelfBooks.size();
		GlobalVariables.logInfo();
		
		GlobalVariables.markBookMapUpdated();
	}
	
	/**
	 * Sorts displayedBooks in place, which with an empty search is shelfBooks itself; a mode
	 * outside 0 to 4 leaves the order unchanged.
	 */
	public final void sortBooks(final int s) {
		if (s == 0){
			Collections.sort(displayedBooks, new ByNameComparator());
		}else if (s == 1) {
			Collections.sort(displayedBooks, new ByAuthorComparator());
		}else if (s == 2) {
			Collections.sort(displayedBooks, new ByPublisherComparator());
		}else if (s == 3) {
			Collections.sort(displayedBooks, new ByCategoryComparator());
		}else if (s == 4) {
			Collections.sort(displayedBooks, new ByLastOpenComparator());			
		}
	}
	
	/**
	 * Single callback for every asynchronous request this activity sends. It routes on the request
	 * id and passes the reply on to super.onApiResult unless a branch returns early.
	 */
	@Override
	public final void onApiResult(String retId, String resultRecv) {
		// The shared user can be missing when the process was restarted, so GlobalVariables is set
		// up again before any branch reads it.
		if (GlobalVariables.currentUser == null) {
			GlobalVariables.initialize(this);
		}
		// A null reply means the request failed: every queued download is dropped, and for the
		// sync and delete-confirmation requests the sync flag and the progress dialog are cleared
		// so a new sync can start.
		if (resultRecv == null) {
			this.clearDownloadQueue();
			if ("syncMyBooks".equals(retId) || retId.startsWith("confirmBooksDeleted")) {
				syncing = false;
				if (loadingDialog!=null && loadingDialog.isShowing()) loadingDialog.dismiss();
			}
			return;
		}
		
		// The tests run in order and match by prefix or substring; downloadThumbnailByUrl has to
		// be caught before the later downloadThumbnail prefix test, which would also match it.
		if(retId.startsWith("downloadMediaByUrl")){
			// Each finished media file asks the loader to continue with the rest.
			structLoader.downloadAll(true);
		}
		else if(retId.contains("isMebValid")){
		
			// The server counts as reachable when the reply ends with mebok; the result goes to
			// the shared serverValid flag.
			if (resultRecv.endsWith("mebok")) {
				GlobalVariables.serverValid = true;
			} else {
				GlobalVariables.serverValid = false;
			}
			
			String retIdParts[] = splitPath(retId);
			// Ids built by redownloadBook look like isMebValid/startDownloadAndRender/<bookId>, so
			// part 1 is the action and part 2 the book id.
			if(retIdParts[1].contains("startDownloadAndRender")){
				int bookId = Integer.valueOf(retIdParts[2]);
				
				String bookIdLog = "connectToStartDownloadAndRender bookId: "+bookId;
				GlobalVariables.logInfo();
				
				int currentOrientation = this.getResources().getConfiguration().orientation;
				boolean isLandscape = (currentOrientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE);
				
				if(!isLandscape){
					if (loadingDialog!=null)
						if(loadingDialog.isShowing())
							loadingDialog.dismiss();
				}
				
				if (GlobalVariables.serverValid){
					//get book type from Databases
					SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
					// file_type and has_struct are read here only for the log line.
					Cursor rs = db.rawQuery("SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;", new String[]{GlobalVariables.currentUser.userName,String.valueOf(bookId)} );
					rs.moveToFirst();
					String fileType = "meb";
					boolean hasStruct = false;
					while (!rs.isAfterLast()){
						hasStruct = (rs.getInt(rs.getColumnIndex("has_struct")) != 0);
						fileType = rs.getString(rs.getColumnIndex("file_type"));

						rs.moveToNext();
					}
					rs.close();
					db.close();
					
					String fttlog ="fileType: '"+fileType+"'"+!hasStruct;
					GlobalVariables.logInfo();
					// The wake lock is acquired once for the whole queue; removeDownload and
					// clearDownloadQueue release it.
					if(!this.wakeLockHeld){
						PowerManager pm = (PowerManager)this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
						wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
						this.wakeLockHeld = true;
						wakeLock.acquire();
					}
					//add book to download queue 
					if(downloadQueue == null){
						downloadQueue = new ArrayList();
					}
					
					// A book id appears at most once in the queue; a repeated request only logs a
					// warning.
					boolean isAlreadyInQueue = false;
					int size = downloadQueue.size();
					for (int i = 0; i < size; i++) {
						int tmpI = ((Integer) downloadQueue.get(i)).intValue();
						if (tmpI == bookId){
							isAlreadyInQueue = true;
						}
					}
					if(!isAlreadyInQueue){						
						downloadQueue.add(bookId);
					}else{
						String abc = "**** bookID "+bookId+" already in queue";
						GlobalVariables.logWarning();
					}
					
					// The download starts right away only when no book is current; otherwise the
					// book waits until removeDownload reaches it.
					if (currentBookId==-99){
						currentBookId = bookId;
						this.startBookDownload();
					}

					// Redraws the visible list or grid after the queue changed.
					if(listView){
						this.listAdapter.notifyDataSetChanged();
					}else{
						this.gridAdapter.notifyDataSetChanged();
					}
				}else{
					// Server unreachable: the user is told and every queued download is dropped.
					showAlertMessage("Unable to connect to server. Cannot download this book");
					this.clearDownloadQueue();
				}
			}
			
		}else if(retId.contains("isMyBooksValidAsync")){
			// Valid replies start with mebvalid followed by the server's book-list version;
			// anything else marks the server invalid and ends here, reshowing the sync dialog if a
			// sync is still running.
			if(!resultRecv.startsWith("mebvalid")){
				if (loadingDialog!=null)
					if(loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}
				GlobalVariables.serverValid = false;
				if(syncing)	loadingDialog = ProgressDialog.show(this, "My Shelf", "Syncing books...Please wait.", true, false);
				return;
			}
			if (loadingDialog!=null){
				if(!syncing)	loadingDialog.dismiss();
			}
			GlobalVariables.serverValid = true;
			
			// mebvalidinvalidtoken asks the user to sign in again; its suffix is not a number, so
			// parseInt below throws and the method returns.
			if("mebvalidinvalidtoken".equals(resultRecv)){
				this.showInvalidTokenDialog();
			}
			
			int syncMyBookVersion = GlobalVariables.currentUser.myBooksVersion;
			
			try{
				// substring(8) drops the eight characters of mebvalid, so mebvalid17 yields
				// version 17.
				syncMyBookVersion = Integer.parseInt(resultRecv.substring(8));
			}catch (NumberFormatException e) {
				e.printStackTrace();
				return;
			}
			
			String isMyBooksValids = "\t\t\tSyncVersion: "+syncMyBookVersion
					+", Update: "+ syncMyBookVersion +" "+ GlobalVariables.currentUser.myBooksVersion;
			GlobalVariables.logError();
			// nothing to do when the version is unchanged or a sync is running
			if(syncMyBookVersion == GlobalVariables.currentUser.myBooksVersion || syncing){
				return;
			}
			// A sync starts only when the server's version differs from the stored one; syncing
			// keeps further checks from sending a second request.
			syncing = true;
			
			int orientation = this.getResources().getConfiguration().orientation;
			boolean isS = (orientation ==android.content.res.Configuration.ORIENTATION_LANDSCAPE);
			if (!isS){
					if (loadingDialog!=null)
						if(loadingDialog.isShowing())
							loadingDialog.dismiss();
				loadingDialog = ProgressDialog.show(this, "My Shelf", "Syncing books...Please wait.", true, false);
			}
			// The stored version is sent so the server can decide whether a full list is due;
			// syncMyShelf sends 0 instead to force one.
			JSONObject jsonDetail = new JSONObject();				
			try {
				String user_auth = GlobalVariables.currentUser.token;
				int book_version = GlobalVariables.currentUser.myBooksVersion;
				jsonDetail.put("token",user_auth);
				jsonDetail.put("version",book_version);
				jsonDetail.put("app_id","YOUR_APP_ID");

				String reqSync = jsonDetail.toString(2);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The reply comes back under the id syncMyBooks and is handled in the sync branch
			// below.
			BookDownloadStartTask bookDownloadTest = new BookDownloadStartTask("syncMyBooks", "MyBook","syncMyBooks", jsonDetail, this,false);
			bookDownloadTest.execute("https://www.ebookstore.example/private/meb/api/released/index.php");
			
		}else if(retId.contains("downloadThumbnailByUrl")){
			
			// Ids look like downloadThumbnailByUrl/<bookId>.
			String retIdParts[] = splitPath(retId);
			String bookId = retIdParts[1];

			String thumbBookIdLog = "thumbnail bookId = "+bookId;
			String visibleRangeLog = "curvis"+firstVisibleIndex+":"+(firstVisibleIndex+visibleCount);
			GlobalVariables.logDebug();
			//redraw thumbnail after download complete
			for(int i = firstVisibleIndex; i<(firstVisibleIndex+visibleCount) ; i++ ){
				if(listView){
					BookItem bookCantainOnScreen = (BookItem) bookListView.getItemAtPosition(i);
					if(bookCantainOnScreen.bookId == Integer.parseInt(bookId)){
						String onScreenFoundLog = "at "+i+" found book on screen notify to change view";
						GlobalVariables.logDebug();
						this.listAdapter.notifyDataSetChanged();
						break;
					}
				}else{
					BookItem bookCantainOnScreen = (BookItem) bookGrid.getItemAtPosition(i);
					if(bookCantainOnScreen.bookId == Integer.parseInt(bookId)){
						String onScreenFoundLog = "at "+i+" found book on screen notify to change view";
						GlobalVariables.logDebug();
						this.gridAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
			
			//download next file
			if(!thumbnailQueue.isEmpty()){
				downloadNextThumbnail();
			}	
		
		}else if(retId.startsWith("bookStructDownload")){
			String bookStructDownloadLog = "bookStructDownload resultL: "+resultRecv;
			GlobalVariables.logWarning();
			// The text after bookStructDownload/ is the book id; a book absent from displayedBooks
			// is passed to super without saving anything.
			int currentId = Integer.parseInt(retId.replace("bookStructDownload/", ""));
			BookItem _b = null;
			for( Iterator i = this.displayedBooks.iterator(); i.hasNext();){
				BookItem next = (BookItem) i.next();
				if(currentId == next.bookId){
					_b = next;
					break;
				}
			}
			if(_b == null){
				super.onApiResult(retId, resultRecv);
				return;
			}
			
			// The reply body is the struct JSON; it is saved as structmeb.structmeb in the book
			// folder before being loaded.
			String bookPathDir = StoragePaths.appDir+GlobalVariables.currentUser.userName+File.separator+_b.folderName+"/";
			String structFilename = bookPathDir+"structmeb"+".structmeb";
			
			//save json string to file
			GlobalVariables.writeToFile(new StringBuilder(resultRecv), structFilename);
			
			int lastSavedPage = 0;
			
			// Samples start media loading from their page count and full books from 0; a negative
			// count is clamped to 0.
			if (_b.isSample){
				lastSavedPage = _b.pageCount;
				lastSavedPage = (lastSavedPage<0)?0:lastSavedPage;
			}
			
			loadStructFile(bookPathDir, lastSavedPage);
			
		}else if(retId.startsWith("downloadBookMpub")){ 
			// mpub reply: clearing downloading first lets startBookDownload run again; the book
			// counts as done when any mpub file is now in its folder.
			downloading = false;	
			//check current have pack already
			File folder = new File(StoragePaths.appDir +GlobalVariables.currentUser.userName);
			String mebFolder = currentBook.folderName;
			File file = new File(folder,mebFolder);		
			java.util.List panels = listFilesRecursive(file, new MpubFileFilter(), false);					
			boolean hasMpubDownloaded = panels.size()!=0;
			if(!hasMpubDownloaded){
				if(!this.isNetworkAvailable()){
					if ("BRAVO".equals("ALPHA")){
						showAlertMessage("No internet connection. Book cannot be downloaded. \n \u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2a\u0e31\u0e0d\u0e0d\u0e32\u0e13\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15");
		        	}else{
		        		showAlertMessage("No internet connection. Cannot download book");
		        	}
					// Offline: the book leaves the queue so the next queued book can start.
					this.removeDownload(this.currentBookId);
					return;
				}
				this.startBookDownload();
			}else{
				this.removeDownload(this.currentBookId);
			}
			
		}else if(retId.startsWith("downloadBookByUrl")){
			String downloadBookKeyLog = "---- downloadBookByUrl key "+retId;
			GlobalVariables.logDebug();
			// Cleared first so that the startBookDownload call below is not refused as busy.
			downloading = false;	
			//check current have pack already
			String folderBook = StoragePaths.appDir+GlobalVariables.currentUser.userName+File.separator+currentBook.getFolderName();
			File folder = new File(StoragePaths.appDir +GlobalVariables.currentUser.getUserName());			
			File file = new File(folder,currentBook.getFolderName());		
			java.util.List panels = listFilesRecursive(file, new PackFileFilter(), false);
			// Completion is judged by counting pack files on disk against the expected pack count:
			// 2 of 3 packs means another round, 3 of 3 ends the book.
			final int numberOfPacks = panels.size();
			final int bookPageCount = currentBook.getPageCount();
			final int bookPackSize = currentBook.getPackSize();
			final int defaultPackNumber = (bookPageCount/bookPackSize) + (((bookPageCount%bookPackSize)>0)?1:0);
			
			if (this.listView){
				 this.listAdapter.notifyDataSetChanged();
			}else{
				 this.gridAdapter.notifyDataSetChanged();
			}
			String packDownloadStatus = "numberOfPacks/expectedNumOfPacks = "+numberOfPacks+"/"+defaultPackNumber;
			// While the activity is paused no next pack is requested and the book stays current.
			if (!this.paused){
				if (numberOfPacks<defaultPackNumber){
					if(!this.isNetworkAvailable()){
						if ("BRAVO".equals("ALPHA")){
							showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			        	}else{
			        		showAlertMessage("No internet connection. Cannot download book");
			        	}
						this.removeDownload(this.currentBookId);
						return;
					}
					this.startBookDownload();
				}else{
					this.removeDownload(this.currentBookId);
				}
			}
		}else if(retId.startsWith("downloadThumbnail")){
			// Reached only for ids that start with downloadThumbnail but do not contain
			// downloadThumbnailByUrl; the reply text itself is written as the cover file.
			String retIdParts[] = splitPath(retId);
			String bookId = retIdParts[1];

			String thumbBookIdLog = "thumbnail bookId = "+bookId;
			
			File folder = new File(StoragePaths.myBookThumbnailsDir);
			if(!folder.isDirectory()){
				String hasFolderLog = "hasDirCreated = "+folder.mkdirs();
			}
			File file = new File(folder,bookId+".jpgmeb");
			
			try {
				// A character writer with an 8192-character buffer writes the reply string; an
				// IOException is only printed.
				Writer writer = new BufferedWriter(new FileWriter(file), 8192);
				writer.write(resultRecv);
				String savedLog = "Report successfully saved to: " + file.getAbsolutePath();
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}else{
			// The remaining ids carry a JSON reply with status.success and status.message; a parse
			// failure leaves isSuccess false and jsonObjRecv possibly null.
			Boolean isSuccess = false;
			JSONObject jsonObjRecv = null;
			String message = null;
			try
			{
				String jsonStr = resultRecv;
				jsonObjRecv = new JSONObject(jsonStr);

				JSONObject resultJSONObject = jsonObjRecv.getJSONObject("status");

				message = resultJSONObject.getString("message");
				isSuccess = (Boolean) resultJSONObject.get("success");
					
				String status1 = "success = "+isSuccess;
				String status2 = "message = "+message;
			}
			catch (JSONException e)
			{
				String commonAskJson = "COMMON ALPHA JSON API "+retId+", result: "+resultRecv;
				GlobalVariables.logWarning();
				e.printStackTrace();
			}
			
			//do additional post process based on return id
			if(retId.startsWith("getBookThumbnailLink")){
				// key.substring(21) drops the 21 characters of getBookThumbnailLink/, so
				// getBookThumbnailLink/42 gives 42.
				String key = retId;
				
				String getLinkKeyLog = "getBookThumbnailLink key "+key;
				GlobalVariables.logDebug();
				// key: getBookThumbnailLink/bookId
				String bookid = key.substring(21);				
				
				String bookIdLog = "bookid = "+bookid;
				
				if(isSuccess){
					try {
						String link = jsonObjRecv.getString("link");
						String linkLog = "link from json = "+link;
						
						//call download thumbnail and save to path
						queueThumbnailDownload(key,link);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The queue entry for this book is removed whether or not a link came back, so the
				// same book is not asked for again; when the entry is already gone the chain stops
				// with the flag cleared.
				if(!thumbnailQueue.isEmpty()){
					String queueKey = (String) findKeyByValue(thumbnailQueue,Integer.valueOf(Integer.parseInt(key.substring(21))));
					String bookIdQueueLog = "bookIdQueue remove key = "+queueKey;
					if(queueKey==null){
						this.thumbnailRequested =false;
						return;
					}
					thumbnailQueue.remove(queueKey);
				}
				
				// Clearing the flag before downloadNextThumbnail lets that call send the next link
				// request.
				this.thumbnailRequested =false;
				downloadNextThumbnail();
			}
			else if("syncMyBooks".equals(retId))
			{
				// syncing stays set and a progress dialog stays up while the reply is applied.
				syncing = true;
				if (loadingDialog!=null) if(loadingDialog.isShowing()) loadingDialog.dismiss();
				loadingDialog = ProgressDialog.show(this, "My Shelf", "Syncing books...Please wait.", true, false);
				GlobalVariables.logError();
				
				// The cover queue is emptied here; the refresh after the sync refills it from the
				// books then on the shelf.
				this.thumbnailQueue.clear();
				
				String syncStat = "---- syncMyBooks success: "+isSuccess+",message :"+message;
				GlobalVariables.logDebug();
				
				boolean isSyncFromEmpty = false;
				boolean isConfirming;
				if (isSuccess)
				{
					//clear list if this is sync from empty
					if(shelfBooks==null || shelfBooks.isEmpty()){
						// An empty shelf before the sync makes the refresh afterwards rebuild the
						// list from bookMap.
						isSyncFromEmpty = true;
					}
					
					if(deletedIds==null){
						deletedIds = new ArrayList();
					}
					
					// bookMap must be loaded so that each server book can be matched against its
					// local copy.
					if(GlobalVariables.bookMap==null || GlobalVariables.bookMap.isEmpty()){
						this.loadBookMapFromDb();
					}
					
					long startTime = System.currentTimeMillis();
					isConfirming = false;
					try
					{
						// update 1 carries a full book list in data; any other value means the
						// shelf is already current.
						if (jsonObjRecv.getInt("update") == 1)
						{
							Integer.valueOf(0);
							JSONObject jsonSyncData = jsonObjRecv.getJSONObject("data");
							String book_version = jsonSyncData.getString("version");
							Integer bookCount = jsonSyncData.getInt("count");
							JSONArray jsonBookArr = jsonSyncData.getJSONArray("books");	
							
							//update user Info
							int user_bundle_type = jsonSyncData.optInt("bundle_type");
							String userName = GlobalVariables.currentUser.getUserName();
							SQLiteDatabase usersDb = GlobalVariables.dbHelper.getReadableDatabase();
							Cursor usersCursor = usersDb.rawQuery("SELECT * FROM users WHERE user_name = ?",new String[]{userName} );
							if (usersCursor.moveToFirst()){							
								String rsLog = "rows = "+usersCursor.getCount();
								usersCursor.close();
								usersDb.close();
								usersDb = GlobalVariables.dbHelper.getWritableDatabase();
								usersDb.execSQL("UPDATE users SET bundleType = ? WHERE user_name = ?;",
										new Object[]{String.valueOf(user_bundle_type), userName});
								usersDb.close();
								GlobalVariables.currentUser.setBundleType(user_bundle_type);
							}
							
							GlobalVariables.mainTab.updateActionButtonVisible();

							// Builds the id list for the SQL below: with books 5 and 7 it grows
							// from (5 to (5,7 and is closed to (5,7) after the loop; with no books
							// it ends as ().
							String filterBookId = bookCount.intValue() != 0 ? "("+jsonBookArr.getJSONObject(0).getInt("book_id") : "(";
							ArrayList<String> bookArr = new ArrayList<String>();
							
							SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
							
							for (int i = 0; i < jsonBookArr.length(); i++)
							{
								JSONObject jsonBookObj = jsonBookArr.getJSONObject(i);
								
								String jsonBookArrLog = "bookRow = "+jsonBookObj.toString(2);
								
								int book_id = jsonBookObj.getInt("book_id");
								String book_name = jsonBookObj.getString("book_name");
								String book_author = jsonBookObj.getString("book_author");
								int publisher_id = jsonBookObj.optInt("publisher_id");
								String publisher_name = jsonBookObj.getString("publisher_name");
								int category_id = jsonBookObj.optInt("category_id");
								String category_name = jsonBookObj.getString("category_name");
								int is_sample = jsonBookObj.getInt("is_sample");
								int book_file_size = jsonBookObj.optInt("book_file_size");
								int book_filed_count = jsonBookObj.optInt("book_file_count");
								int sample_file_size = jsonBookObj.optInt("sample_file_size");
								int sample_file_count = jsonBookObj.optInt("sample_file_count");
								int book_edition = jsonBookObj.optInt("book_edition");
								String buy_date = jsonBookObj.getString("buy_date");
								
								filterBookId = i > 0 ? filterBookId + "," + book_id : filterBookId;
								bookArr.add(book_id+"");
								
								// The stored buy date is the server's buy_date unless that is
								// null, 0, or later than now when compared as yyyy-MM-dd HH:mm:ss
								// strings, in which case the current time is used.
								String CD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
								if (buy_date!=null && !buy_date.equals("0")){
									if (buy_date.compareTo(CD) <= 0)
										CD = buy_date;
								}
								
								jsonBookObj.getString("book_related");
								jsonBookObj.optDouble("book_cover_price");
								jsonBookObj.optDouble("book_baht_price");
								jsonBookObj.optDouble("book_dollar_price");
								jsonBookObj.optDouble("book_ratings");
								String file_type = jsonBookObj.getString("file_type");
								int has_struct = jsonBookObj.getInt("has_struct");
								int pack_size = jsonBookObj.optInt("pack_size");
								String book_thumbnail_path = jsonBookObj.getString("book_thumbnail_path");
								String related_book = jsonBookObj.getString("book_related");
								String related_score = jsonBookObj.getString("book_related_score");
								int subs_id = jsonBookObj.optInt("subs_id");
								String subs_name = jsonBookObj.optString("subs_name");
								int book_id_offset = jsonBookObj.optInt("book_id_offset");
								int invert_read_direction = jsonBookObj.optInt("invert_read_direction",0);
								
								//remember thumbnail path of each book
								if (thumbnailPaths==null){
									thumbnailPaths = new TreeMap<Integer, String>();
								}
								// Remembered for downloadNextThumbnail, which prefers these paths
								// to a server link request.
								thumbnailPaths.put(book_id, book_thumbnail_path);
								
								// The page_count column receives sample_file_count, so full books
								// store book_file_count there and samples store sample_file_count.
								if (is_sample!=1){
									sample_file_count = book_filed_count;
								}
								
								String bookFolder = String.valueOf(book_id);
								// For a known book, only a newer edition or a switch between
								// sample and full copy rewrites the row; otherwise row and cache
								// are left as they are.
								if(GlobalVariables.bookMap.containsKey(book_id)){
									boolean isUpdated = false;
									BookItem bookItem = GlobalVariables.bookMap.get(book_id);
									
									boolean hasNewEdition;
									// A newer edition makes the downloaded files stale: the folder
									// is deleted, the book leaves downloadQueue, and
									// has_new_edition is set.
									if(bookItem.getEdition() < book_edition){
										File bookFolderFile = new File(StoragePaths.appDir+GlobalVariables.currentUser.getUserName()
												+File.separator+bookFolder);
										String deleteBookLog = "book remove:"+bookFolderFile;
										if(bookFolderFile.isDirectory()){
											GlobalVariables.deleteDirectory(bookFolderFile);
										}
										
										//remove from download queue if it was
										for(int queueIndex = 0; queueIndex<downloadQueue.size();queueIndex++){
											if(((Integer)downloadQueue.get(queueIndex)).intValue() == book_id){
												// queueIndex is an int, so remove takes it as a
												// position, not as the book id.
												downloadQueue.remove(queueIndex);
											}
										}
										hasNewEdition = true;
										isUpdated = true;
									}else{
										hasNewEdition = false;
									}
									
									boolean wasSample = bookItem.isSampleBook().booleanValue();
									boolean is_active = bookItem.getActive().booleanValue();
									// A switch between sample and full copy also discards the
									// downloaded files and puts the book back on the shelf by
									// setting is_active.
									if(is_sample != (wasSample ? 1:0)){
										File bookFolderFile = new File(StoragePaths.appDir+GlobalVariables.currentUser.getUserName()
												+File.separator+bookFolder);
										String deleteBookLog = "book remove:"+bookFolderFile;
										if(bookFolderFile.isDirectory()){
											GlobalVariables.deleteDirectory(bookFolderFile);
										}
										isUpdated = true;
										is_active = true;
									}
									
									//keep reading state of the book
									int _currentPage = bookItem.getCurrentPage();
									boolean _newBook = bookItem.isNewBook();
									String _fixedDownload = bookItem.downloadDate;
									String _fixedLastOpen = bookItem.lastOpenDate;
									
									// The reading position, the new flag and both dates saved
									// above are written back, so server data does not reset them.
									if(isUpdated){
										// Bound values follow the column order: page_count gets
										// sample_file_count and buy_date gets CD.
										db.execSQL("UPDATE mybooks "
												+ "SET "
												+ "book_edition = ?,"
												+ "book_name = ?,"
												+ "author = ?,"
												+ "publisher_id = ?,"
												+ "publisher_name = ?,"
												+ "category_id = ?,"
												+ "category_name = ?,"
												+ "is_sample = ?,"
												+ "book_filesize = ?,"
												+ "page_count = ?,"
												+ "sample_filesize = ?,"
												+ "buy_date = ?,"
												+ "pack_size = ?, has_new_edition = ?, file_type = ?, has_struct = ?, is_active = ?,related_book = ?,related_score = ?,subs_id = ?,subs_name = ?,book_id_offset = ?,invert_read_direction = ? "
												+ "WHERE user_name = ? AND book_id = ?",
										new Object[]{book_edition, book_name, book_author, publisher_id, publisher_name, category_id, category_name, is_sample, book_file_size, sample_file_count, sample_file_size, CD, pack_size, (hasNewEdition ? 1 : 0),
												file_type, has_struct, (is_active ? 1 : 0), related_book, related_score, subs_id, subs_name, book_id_offset, invert_read_direction, GlobalVariables.currentUser.getUserName(), book_id});
									
										//update memory db
										BookItem bookListItem = null ;

										if(GlobalVariables.bookMap.containsKey(book_id)){
											bookListItem = GlobalVariables.bookMap.get(book_id);
										}else{
											bookListItem = new BookItem(book_id);
											GlobalVariables.bookMap.put(book_id, bookListItem);
											shelfBooks.add(bookListItem);		
										}
										bookListItem.setEdition(book_edition);
										bookListItem.setBookName(book_name);
										bookListItem.setAuthor(book_author);
										bookListItem.setPublisherId(publisher_id);
										bookListItem.setPublisherName(publisher_name);
										bookListItem.setCategoryId(category_id);
										bookListItem.setCategoryName(category_name);
										bookListItem.setSample(Boolean.valueOf(is_sample == 1));
										bookListItem.setBookFileSize(book_file_size);
										bookListItem.setPageCount(sample_file_count);
										bookListItem.setBuyDate(CD);
										bookListItem.setPackSize(pack_size);
										bookListItem.setHasNewEdition(Boolean.valueOf(hasNewEdition));
										bookListItem.setFileType(file_type);
										bookListItem.setHasStruct(has_struct == 1);
										bookListItem.setActive(Boolean.valueOf(is_active));
										bookListItem.setSubsId(subs_id);
										bookListItem.setSubsName(subs_name);
										bookListItem.setInvertReadDirection(invert_read_direction == 1);
										bookListItem.setCurrentPage(_currentPage);
										bookListItem.setNew(Boolean.valueOf(_newBook));
										bookListItem.setDownloadDate(_fixedDownload);
										bookListItem.setLastOpenDate(_fixedLastOpen);
										
										//add to booklist
										if(inArchive == bookListItem.getActive().booleanValue()){
											// Same membership rule as everywhere: a book whose
											// active state equals inArchive belongs to the other
											// screen and leaves shelfBooks; otherwise its cover is
											// queued when missing.
											if(this.shelfBooks.contains(bookListItem)){
												shelfBooks.remove(bookListItem);
											}
										}else{
											//check thumbnail avalible
											String thumbNailFullPath = StoragePaths.myBookThumbnailsDir+String.valueOf(bookListItem.getBookId())+".jpgmeb";
											File thumbNailPath = new File (thumbNailFullPath);
											if (!thumbNailPath.exists()){
												if(!thumbnailQueue.containsValue(bookListItem.getBookId())){
													int index = 0;
													DecimalFormat decimalFormat = new DecimalFormat("000");
													while(thumbnailQueue.containsKey(bookListItem.getBuyDate()+decimalFormat.format(index))){
														index++;
													}
									
													thumbnailQueue.put(bookListItem.getBuyDate()+decimalFormat.format(index), bookListItem.getBookId());
													String bookIdQueueLog = "insert bookIDQueue "+bookListItem.getBuyDate() 
															+" buyDate "+bookListItem.getBookId() 
															+decimalFormat.format(index); 
												}
											}
										}
									}
								}
								else {
									// books read backwards open at their last page
									int bookCurrentPage = 0;
									// An inverted book with 120 files starts at page 119, its last
									// index.
									if(invert_read_direction == 1){
										bookCurrentPage = (sample_file_count-1);
									}
									
									String dbLog = "---- insert book set page at "+bookCurrentPage+"/"+sample_file_count;
									GlobalVariables.logDebug();
									
									// New books are inserted with 24 columns and 24 placeholders
									// in the same order; in memory they are marked active and new,
									// with download and last open dates of 0.
									db.execSQL("INSERT INTO mybooks (user_name,book_id,book_edition,book_name,author,publisher_id,publisher_name,category_id,category_name,is_sample,book_filesize,page_count,sample_filesize,buy_date,pack_size," 
										+ "file_type,has_struct,related_book,related_score,subs_id,subs_name,book_id_offset,invert_read_direction,current_page) VALUES (?,?,?,?,?\t,?,?,?,?,?\t,?,?,?,?,?"+"\t,?,?,?,?,?\t,?,?,?,?)",
										new Object[]{GlobalVariables.currentUser.getUserName(), book_id, 
										book_edition, book_name, book_author, publisher_id, 
										publisher_name, category_id, category_name, is_sample, book_file_size, 
										sample_file_count, sample_file_size, CD, pack_size,
										file_type,has_struct,related_book,related_score,subs_id,subs_name,book_id_offset,invert_read_direction,bookCurrentPage});
									
									//add bookItem to booklist
									BookItem bookListItem = null ;

									if(GlobalVariables.bookMap.containsKey(book_id)){
										bookListItem = GlobalVariables.bookMap.get(book_id);
									}else{
										bookListItem = new BookItem(book_id);
										GlobalVariables.bookMap.put(book_id, bookListItem);
										shelfBooks.add(bookListItem);		
									}
									bookListItem.setEdition(book_edition);
									bookListItem.setBookName(book_name);
									bookListItem.setAuthor(book_author);
									bookListItem.setPublisherId(publisher_id);
									bookListItem.setPublisherName(publisher_name);
									bookListItem.setCategoryId(category_id);
									bookListItem.setCategoryName(category_name);
									bookListItem.setSample(Boolean.valueOf(is_sample == 1));
									bookListItem.setBookFileSize(book_file_size);
									bookListItem.setPageCount(sample_file_count);
									bookListItem.setBuyDate(CD);
									bookListItem.setPackSize(pack_size);
									bookListItem.setHasNewEdition(Boolean.valueOf(false));
									bookListItem.setFileType(file_type);
									bookListItem.setHasStruct(has_struct == 1);
									bookListItem.setActive(Boolean.valueOf(true));
									bookListItem.setSubsId(subs_id);
									bookListItem.setSubsName(subs_name);
									bookListItem.setInvertReadDirection(invert_read_direction == 1);
									bookListItem.setCurrentPage(bookCurrentPage);
									bookListItem.setNew(Boolean.valueOf(true));
									bookListItem.setDownloadDate("0");
									bookListItem.setLastOpenDate("0");
									
									//add to booklist
									if(inArchive == bookListItem.getActive().booleanValue()){
										// A new book is active, so on the archive screen it is
										// dropped from the list again here.
										if(this.shelfBooks.contains(bookListItem)){
											shelfBooks.remove(bookListItem);
										}
									}else{
										//check thumbnail avalible
										String thumbNailFullPath = StoragePaths.myBookThumbnailsDir+String.valueOf(bookListItem.getBookId())+".jpgmeb";
										File thumbNailPath = new File (thumbNailFullPath);
										if (!thumbNailPath.exists()){
											if(!thumbnailQueue.containsValue(bookListItem.getBookId())){
												int index = 0;
												DecimalFormat decimalFormat = new DecimalFormat("000");
												while(thumbnailQueue.containsKey(bookListItem.getBuyDate()+decimalFormat.format(index))){ 
													index++;
												}
								
												thumbnailQueue.put(bookListItem.getBuyDate()+decimalFormat.format(index), bookListItem.getBookId());
												String bookIdQueueLog = "insert bookIDQueue "+bookListItem.getBuyDate() 
														+" buyDate "+bookListItem.getBookId() 
														+decimalFormat.format(index); 
											}
										}
									}
								}
								// delete this book from wishlist
								if("BRAVO".equals("ALPHA") && is_sample == 0){
									Cursor wShlistRs = db.rawQuery("SELECT * FROM wishlist WHERE user_name = ? AND book_id = ?",new String[]{GlobalVariables.currentUser.getUserName(),book_id+""});
									if (wShlistRs.moveToFirst()) {
										wShlistRs.close();
										db.execSQL("DELETE FROM wishlist WHERE user_name = ? AND book_id = ?",new Object[]{GlobalVariables.currentUser.getUserName(),book_id});
									}else{
										wShlistRs.close();
									}
								}
							}
							
							// The new version is saved only after every book row is written, so a
							// JSON error earlier leaves the old version and the next check syncs
							// again.
							int myBooksVersion = Integer.parseInt(book_version);
							db.execSQL("UPDATE users SET mybooks_version = ? WHERE user_name = ?;",
									new Object[]{myBooksVersion, GlobalVariables.currentUser.getUserName()});
							GlobalVariables.currentUser.setMyBooksVersion(myBooksVersion);
							
							filterBookId = filterBookId + ")";
							
							String _bookSql = null;
							// With no server books the NOT IN clause is left out, so every sample
							// row of the user is deleted.
							if ( !filterBookId.equals("()"))
								_bookSql = " and book_id NOT IN " + filterBookId;
							else
								_bookSql = "";
							
							//remove sample books that are no longer listed
							String removeSql = "DELETE FROM mybooks WHERE is_sample = 1 and user_name = ?"+_bookSql;
							String removeSqlLog = "*** SQL: "+removeSql;
							GlobalVariables.logDebug();
							db.execSQL(removeSql, new Object[]{GlobalVariables.currentUser.getUserName()});
							
							JSONArray jsonArrBookOrder = new JSONArray();
							boolean doConfirmDelete = false;
							ArrayList removed = new ArrayList();
							//checking for book deleleted
							Set keys =  GlobalVariables.bookMap.keySet();
							for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
								Integer key = (Integer) iterator.next();
								if(!bookArr.contains(key+"")){
									BookItem _bookItem = GlobalVariables.bookMap.get( key );
									if(_bookItem.isSampleBook()){
										String removePromotionBookLog = "delete sample "+key;
										GlobalVariables.logDebug();
										File bookFolderFile = new File(StoragePaths.appDir+GlobalVariables.currentUser.getUserName()
												+File.separator+key);
										String deleteBookLog = "book remove:"+bookFolderFile;
										if(bookFolderFile.isDirectory()){
											GlobalVariables.deleteDirectory(bookFolderFile);
										}
										// Removal is deferred to the loop below, because
										// removeBookFromCache changes bookMap and doing so inside
										// this keySet iteration would break the iterator.
										removed.add(key);
									}else{
										String MYBOOKS_CONFIRM_DELETED = "MYBOOKS confirmBooksDeleted "+key;	
										GlobalVariables.logDebug();
										jsonArrBookOrder.put(key);
										doConfirmDelete = true;
									}
								}
							}
							for (Iterator removedIterator = removed.iterator(); removedIterator.hasNext();) {
								Integer bookItemId = (Integer) removedIterator.next();
								this.removeBookFromCache(bookItemId.intValue());
							}
							
							// Purchased books are deleted only after the confirmBooksDeleted
							// reply; until then the list is not refreshed here and isConfirming
							// keeps the sync open.
							if(doConfirmDelete){
								String confirmBookDelLog = "book_id_list: "+jsonArrBookOrder.toString();
								GlobalVariables.logDebug();
								
								JSONObject jsonConfirmDelete = new JSONObject();
								jsonConfirmDelete.put("token",GlobalVariables.currentUser.getToken());	
								jsonConfirmDelete.put("book_id_list", jsonArrBookOrder);
								
								String objStr = "jsonObj: "+jsonConfirmDelete.toString();
								GlobalVariables.logDebug();
								
								BookDownloadStartTask bookConfirmDeleteTask = new BookDownloadStartTask("confirmBooksDeleted", "MyBook","confirmBooksDeleted", jsonConfirmDelete, this,false);
								bookConfirmDeleteTask.execute("https://www.ebookstore.example/private/meb/api/released/index.php");
								isConfirming = true;
								
							}else{
								// Nothing to confirm: the shelf is redrawn now, rebuilt from
								// bookMap when it was empty before.
								this.refreshBookList(isSyncFromEmpty);
								isConfirming = false;
							}
							db.close();
							
						}
						else
						{
							// Nothing changed on the server, so the existing list is only redrawn.
							this.showAlertMessage("My Shelf is up to date.");
							this.redrawBooks();
							isConfirming = false;
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					
					String syncBookLog = "syncmybook process time "+(System.currentTimeMillis() - startTime)+" ms";
					GlobalVariables.logError();
					
					int orientation = this.getResources().getConfiguration().orientation;
					boolean isS = (orientation ==android.content.res.Configuration.ORIENTATION_LANDSCAPE);
					if (!isS){
						if (loadingDialog!=null)
							if(!isConfirming)
								if(loadingDialog.isShowing())
									if(!syncing)
										loadingDialog.dismiss();
					}
				}
				else{		
					// A failed sync with MYBOOKInvalidToken sends the user to sign in again.
					if("MYBOOKInvalidToken".equals(message)){
						//exit book and force App to login
						this.showInvalidTokenDialog();
					}
					int orientation = this.getResources().getConfiguration().orientation;
					boolean isS = (orientation ==android.content.res.Configuration.ORIENTATION_LANDSCAPE);
					if (!isS){
						if (loadingDialog!=null)
							if(loadingDialog.isShowing())
								if(!syncing)
									loadingDialog.dismiss();}
					isConfirming = false;
				}
				// keep the sync running while deleted books wait for confirmation
				syncing = isConfirming;
				// Whatever the branches above did, the old dialog goes and a new one is shown only
				// while deletion is waiting for confirmation.
				if (loadingDialog!=null) if(loadingDialog.isShowing()) loadingDialog.dismiss();
				if(syncing) loadingDialog = ProgressDialog.show(this, "My Shelf", "Syncing books...Please wait.", true, false);
			}
			else if(retId.startsWith("confirmBooksDeleted")){
				String confirmBookDeleteResultLog = "confirmBooksDeleted: "+resultRecv;	
				GlobalVariables.logDebug();
				
				//check if bookmap exist
				if(GlobalVariables.bookMap==null || GlobalVariables.bookMap.isEmpty()){
					this.loadBookMapFromDb();
				}
				
				long startTime = System.currentTimeMillis();				
				if(isSuccess){
					//remove confirmed book
					JSONObject data = jsonObjRecv.optJSONObject("data");
					if(data!=null){
						JSONArray books = data.optJSONArray("books");
						if(books!=null){
							// The IN list is built from confirmed ids only: confirmed books 5 and
							// 7 give (5,7); none gives () and no SQL runs.
							String bookIdToDelete = "(";
							for(int i = 0; i<books.length();i++){
								int book_id = books.optJSONObject(i).optInt("book_id");
								boolean isConfirm = books.optJSONObject(i).optInt("confirm",0) == 1;
								// Books the server did not confirm stay cached and in the table.
								if(isConfirm){
									bookIdToDelete += (bookIdToDelete.equals("(") ? "" : ",") + book_id;

									File bookFolder = new File (StoragePaths.appDir+GlobalVariables.currentUser.getUserName()+File.separator+book_id);
									String deleteBookLogLog = "confirmBooksDeleted book remove:"+bookFolder;
									if(bookFolder.isDirectory()){
										GlobalVariables.deleteDirectory(bookFolder);
									}
									
									//remove from bookmap
									this.removeBookFromCache(book_id);
								}
							}
							bookIdToDelete+=")";
							String bookIdDeleted = "bookIdToDelete '"+bookIdToDelete+"'";
							GlobalVariables.logDebug();
							if(!bookIdToDelete.equals("()")){
								//delete the confirmed books from the database
								String removeSql = "DELETE FROM mybooks WHERE user_name = ? and book_id IN "+bookIdToDelete;
								String confirmBookDelLog = "*** SQL: "+removeSql;
								GlobalVariables.logDebug();
								SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
								db.execSQL(removeSql, new Object[]{GlobalVariables.currentUser.getUserName()});
								db.close();
							}
						}
					}
				}else{
					this.showAlertMessage(message);
				}
				
				String processBookLog = "confirmBooksDeleted "+(System.currentTimeMillis() - startTime)+" ms";
				GlobalVariables.logError();
				
				// The shelf is rebuilt from bookMap after every confirmation reply, and the sync
				// ends here.
				this.refreshBookList(true);
				syncing = false;	
				int orientation = this.getResources().getConfiguration().orientation;
				boolean isS = (orientation ==android.content.res.Configuration.ORIENTATION_LANDSCAPE);
				if (!isS){
					if (loadingDialog!=null)
						if(loadingDialog.isShowing())
							if(!syncing)
								loadingDialog.dismiss();
				}
				
			}else if("userLogout".equals(retId)){
				if (loadingDialog!=null)
					if(loadingDialog.isShowing())
						if(!syncing)
							loadingDialog.dismiss();
				// A successful logout shows the server message and signs out locally; a failure
				// shows it in a dialog; both return without calling super.
				if(isSuccess)
				{
					showAlertMessage(message);
					signOut();
					return;
				}
				showDialog("Logout Fail!", message);
				return;
			}
		
		}
		// Branches that do not return also hand the reply to the base class.
		super.onApiResult(retId, resultRecv);
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Restore/Redraw book from db
	// ///////////////////////////////////////////////////////////////////////////////////////////

	public final void redrawBooks() {
		// refreshBookList(false) rebuilds shelfBooks only when it is empty or right after a
		// database load, then filters, sorts and rebinds it.
		this.refreshBookList(false);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Shelf / Archive support
	// ///////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Move the selected books from/to shelf/archive
	 * 
	 * @param activeTo
	 *            0 = archive, 1 = shelf, 2 = delete from account
	 */
	@SuppressWarnings("unused")
	public final void updateBookActiveState(final int activeTo) { 		
		
		ArrayList selectedItems;
		
		// The selection comes from the adapter of the current mode; with nothing selected the call
		// does nothing.
		if(listView){
			selectedItems = this.listAdapter.getSelectedItems();
		}else{
			selectedItems = this.gridAdapter.getSelectedItems();
		}
				
		if (selectedItems == null || selectedItems.size() == 0)
			return;
		
		// Delete from account: all selected ids go to the server in one request whose reply
		// postForm returns; files, cache entries and rows are removed only when it succeeds.
		if (activeTo == 2) {
			JSONObject jsonDetail = new JSONObject();
			JSONArray jsonArrBookOrder = new JSONArray();
			// bookId collects ids for the SQL IN clause: books 5 and 7 give (5,7, whose trailing
			// comma is cut before ) is added, giving (5,7).
			String bookId ="(";
			int counter = 0;
			for(Iterator iterator = selectedItems.iterator();iterator.hasNext();){
				BookItem currentItem = (BookItem)iterator.next();
				bookId +=  (currentItem.bookId+",");
				try {
					// Each id is sent as a string in book_id_list.
					jsonArrBookOrder.put(counter, String.valueOf(currentItem.bookId));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				counter++;
			}
			if(bookId.endsWith(","))
				bookId = bookId.substring(0, bookId.length()-1); //remove last comma
			bookId +=")"; 
			
			try {
				jsonDetail.put("token",GlobalVariables.currentUser.token);					
				jsonDetail.put("book_id_list",jsonArrBookOrder);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String deleteLog = "deleteFromMyBook ---- jsonArrBookOrder "+jsonArrBookOrder;
			GlobalVariables.logDebug();
			String stringRtn = this.postForm("https://www.ebookstore.example/private/meb/api/released/index.php", "MyBook", "deleteFromMyBook", jsonDetail, 5000);
			Boolean isSuccess = false;
			try {
				JSONObject status = new JSONObject(stringRtn).getJSONObject("status");
				String message = status.getString("message");
				isSuccess = (Boolean) status.get("success");
				String log = "success = "+ isSuccess;
				String log2 = "message = "+ message;
									
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			//delete from db, remove folder and redraw book grid
			if(isSuccess){
				// Only on success is each selected book's folder deleted and its cache entry
				// dropped, followed by one DELETE for all of them; on failure only an error is
				// logged.
				Iterator iter=selectedItems.iterator();
				while(iter.hasNext()){
					BookItem currentItem = (BookItem)iter.next();
					File bookFolder = new File (StoragePaths.appDir+GlobalVariables.currentUser.userName+File.separator+currentItem.bookId);
					if(bookFolder.isDirectory()){
						GlobalVariables.deleteDirectory(bookFolder);
					}
					
					//remove from bookmap
					this.removeBookFromCache(currentItem.bookId);
				}
				//delete from DB
				SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
				
				String sql = "DELETE FROM mybooks WHERE user_name = ? AND book_id IN "+bookId+";";
				String deleteSql = "sql "+sql;
				GlobalVariables.logDebug();
				
				db.execSQL(sql,new Object[]{GlobalVariables.currentUser.userName});
				
				db.close();
			}else{
				GlobalVariables.logError();
			}
		} else {
			// Move between shelf (1) and archive (0): one timestamp is shared by every moved book
			// and written as its last_open_date.
			String lastOpenDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
			
			//refresh needed stuff from local database
			if(GlobalVariables.bookMap==null || GlobalVariables.bookMap.isEmpty()){
				this.loadBookMapFromDb();
			}
			
			String bookId = "(";
			for(Iterator iterator = selectedItems.iterator();iterator.hasNext();){
				BookItem currentItem = (BookItem)iterator.next();
				bookId += (currentItem.bookId+",");
				
				// Archiving deletes the book's downloaded folder.
				if(activeTo == 0){
					File bookFolder = new File (StoragePaths.appDir+GlobalVariables.currentUser.userName+File.separator+currentItem.bookId);
					if(bookFolder.isDirectory()){
						GlobalVariables.deleteDirectory(bookFolder);
					}
				}
				
				// A book missing from the cache is loaded from the table first.
				if(!GlobalVariables.bookMap.containsKey(currentItem.bookId)){
					this.refreshBookFromDb(currentItem.bookId);
				}
				
				// isActive still holds the old state here, so a selected book shown on this screen
				// (inArchive != isActive) is taken off shelfBooks; otherwise it is added and its
				// cover queued.
				if(inArchive != currentItem.isActive){
					if(this.shelfBooks.contains(currentItem)){
						shelfBooks.remove(currentItem);
						String booklistRemoveLog = "book list remove "+currentItem.bookName;
						GlobalVariables.logDebug();
					}else{
						String booklisRemovedLog = "book list does not contain "+currentItem.bookName;
						GlobalVariables.logDebug();
					}
				}else{
					if(!this.shelfBooks.contains(currentItem)){
						shelfBooks.add(currentItem);		
						String booklistAddLog = "book list add "+currentItem.bookName;
						GlobalVariables.logDebug();
					}
					
					//check thumbnail avalible
					String thumbNailFullPath = StoragePaths.myBookThumbnailsDir+String.valueOf(currentItem.bookId)+".jpgmeb";
					File thumbNailPath = new File (thumbNailFullPath);
					if (!thumbNailPath.exists()){
						if(!thumbnailQueue.containsValue(currentItem.bookId)){
							int index = 0;
							DecimalFormat decimalFormat = new DecimalFormat("000");
							while(thumbnailQueue.containsKey(currentItem.buyDate+decimalFormat.format(index))){
								index++;
							}
							
							thumbnailQueue.put(currentItem.buyDate+decimalFormat.format(index), currentItem.bookId);
							String bookIdQueueLog = "insert bookIDQueue "+currentItem.buyDate 
									+" buyDate "+currentItem.bookId +decimalFormat.format(index); 
						}
					}
				}
				
				// The new state is set only after the membership test above, which relies on the
				// old value.
				currentItem.isActive = activeTo == 1;
				currentItem.setLastOpenDate(lastOpenDate);
				
			}
			if(bookId.endsWith(","))
				bookId = bookId.substring(0, bookId.length()-1); //remove last comma
			
			bookId +=")"; 
			
			String bookIdStr = "bookId to move "+bookId;
			GlobalVariables.logDebug();
			
			//change active state
			SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
			// activeTo is written into the SQL as is_active, matching isActive = (activeTo == 1)
			// in memory.
			db.execSQL("UPDATE mybooks "
					+ "SET is_active = "+activeTo+" , last_open_date  = ? "
					+ "WHERE user_name = ?"
					+ " AND book_id IN "+bookId+";",
					new Object[]{lastOpenDate, GlobalVariables.currentUser.userName});
			db.close();	
			
			String debugStr = "SQL: 'UPDATE mybooks "
					+ "SET is_active = "+activeTo+" , last_open_date  = \""+lastOpenDate+"\" "
					+ "WHERE user_name = \""+GlobalVariables.currentUser.userName+"\""
					+ " AND book_id IN "+bookId+";'";
			GlobalVariables.logDebug();
			GlobalVariables.markBookMapUpdated();
		}
		// The view is rebuilt after any of the three actions, and moveButton is disabled until a
		// new selection enables it.
		this.redrawBooks();		
		if(listView){
			this.listAdapter.notifyDataSetChanged();
		}else{
			this.gridAdapter.notifyDataSetChanged();
		}
		
		this.moveButton.setEnabled(false);
		
	}
	
	/**
	 * isBookMapUpdate forces shelfBooks to be rebuilt from bookMap; without it the rebuild still
	 * happens when shelfBooks is null or empty, or right after loadBookMapFromDb.
	 */
	public final void refreshBookList(boolean isBookMapUpdate){
		long procTime = System.currentTimeMillis();
		if (GlobalVariables.currentUser == null) {
			GlobalVariables.initialize(this);
		}
		GlobalVariables.logDebug();
		String checkTh = "draw books isBookMapUpdate "+this.bookMapLoaded+" refreshBooklist "+isBookMapUpdate;
		//refresh booklist data from db 
		if( shelfBooks == null || shelfBooks.isEmpty() || isBookMapUpdate || bookMapLoaded){
				
			// bookMap is the source when it holds books; otherwise loadBookMapFromDb fills both it
			// and shelfBooks from the table.
			if(GlobalVariables.bookMap!=null && !GlobalVariables.bookMap.isEmpty()){
				GlobalVariables.logDebug();
				//convert book map back to shelf item
				if (shelfBooks == null) {
					shelfBooks = new ArrayList();
				} else {
					shelfBooks.clear();
				}
				Collection bookItems = GlobalVariables.bookMap.values();
				
				for (Iterator iterator = bookItems.iterator(); iterator.hasNext();) {
					BookItem currentBook = (BookItem) iterator.next();	
					// Same screen filter as loadBookMapFromDb, plus queuing of missing covers.
					if (inArchive != currentBook.isActive) {
						shelfBooks.add(currentBook);
						//check thumbnail avalible
						String thumbNailFullPath = StoragePaths.myBookThumbnailsDir+String.valueOf(currentBook.bookId)+".jpgmeb";
						File thumbNailPath = new File (thumbNailFullPath);
						if (!thumbNailPath.exists()){
							if(!thumbnailQueue.containsValue(currentBook.bookId)){
								int index = 0;
								DecimalFormat decimalFormat = new DecimalFormat("000");
								while(thumbnailQueue.containsKey(currentBook.buyDate+decimalFormat.format(index))){
									index++;
								}
				
								thumbnailQueue.put(currentBook.buyDate+decimalFormat.format(index), currentBook.bookId);
								String bookIdQueueLog = "insert bookIDQueue "+currentBook.buyDate 
										+" buyDate "+currentBook.bookId +decimalFormat.format(index); 
							}
						}
					}					
				}
			}else{
				GlobalVariables.logDebug();
				this.loadBookMapFromDb();
			}
						
			// The database-load signal has been used and is reset.
			bookMapLoaded =  false;
		}
		
		// displayedBooks is the filtered result; with an empty search box it is shelfBooks itself.
		if(this.searchBox!=null){
			displayedBooks = filterBooks(this.searchBox.getText().toString(),shelfBooks); 
		}else{
			displayedBooks = shelfBooks;   
		}
		
		String beforeSort = "before bookList.size "+displayedBooks.size();
		GlobalVariables.logDebug();
		sortBooks(sortMode);
		
		String afterSort = "after bookList.size "+displayedBooks.size();
		GlobalVariables.logDebug();
		
		// The adapter is built from an array snapshot of the sorted list, so later list changes
		// show only after the next refresh.
		BookItem[] bookItemArray = (BookItem[])displayedBooks.toArray(new BookItem[displayedBooks.size()]);
		String afterToArray = "after bookArray.length "+bookItemArray.length;
		GlobalVariables.logDebug();
		
		// A new adapter replaces the old one each time and carries over edit mode as selectionMode
		// and the archive flag as showDownloads.
		if(listView){
			this.listAdapter = new MyBookArrayAdapter(this,bookItemArray);
			this.listAdapter.selectionMode = this.editing;
			this.listAdapter.showDownloads = this.inArchive;
			this.bookListView.setAdapter(listAdapter);
		}else{
			this.gridAdapter = new BookGridAdapter(this,bookItemArray);
			this.gridAdapter.selectionMode = this.editing;
			this.gridAdapter.showDownloads = this.inArchive;
			this.bookGrid.setAdapter(this.gridAdapter);
		}
		
		// Both views get click listeners, although only one is visible.
		bookListView.setOnItemClickListener(new ListItemClickListener(this));
		bookGrid.setOnItemClickListener(new GridItemClickListener(this));


		// An empty result shows the empty text, hides the toolbar and sort bar, and leaves edit
		// mode, since there is nothing to select.
		if(bookItemArray.length == 0){
			if ("CHARLIE".equals("ALPHA") && GlobalVariables.currentUser.index<=0) {
				GlobalVariables.mainTab.updateActionButtonVisible();
			}else{
				GlobalVariables.mainTab.updateActionButton();
			}
			emptyText.setVisibility(View.VISIBLE);
			
			if(!"BRAVO".equals("ALPHA")){
				this.categoryLayout.setVisibility(View.INVISIBLE);
			}
			
			sortBar.setVisibility(View.GONE);
			toolbar.setVisibility(View.INVISIBLE);
			
			if(editing){
				this.editing = false;
				this.updateEditModeUi();
			}
		}else{
			GlobalVariables.mainTab.updateActionButtonVisible();
			emptyText.setVisibility(View.INVISIBLE);
			
			if("BRAVO".equals("ALPHA")){
				this.sortLayout.setVisibility(View.VISIBLE);
				this.sortBar.setVisibility(View.VISIBLE);
			}else{
				this.categoryLayout.setVisibility(View.VISIBLE);
			}
					
			toolbar.setVisibility(View.VISIBLE);
		}
		
		//check to clear search box edit text
		if(this.clearSearchButton!=null){
			// The clear button shows only for non-empty text; the literal text null counts as
			// empty.
			if(this.searchBox.getText()==null || "".equals(this.searchBox.getText().toString())
					|| "null".equals(this.searchBox.getText().toString())){
				this.clearSearchButton.setVisibility(View.GONE);
			}else{
				this.clearSearchButton.setVisibility(View.VISIBLE);
			}
			clearSearchButton.setOnClickListener(
					new View.OnClickListener() {
						
						public void onClick(View v) {
							MyBookActivity.this
							.searchBox.setText("");
							if(MyBookActivity.this.listView){
								MyBookActivity.this.listAdapter.notifyDataSetChanged();
							}else{
								MyBookActivity.this.gridAdapter.notifyDataSetChanged();
							}							
							MyBookActivity.this.clearSearchButton.setVisibility(View.GONE);
						}
					});
		}
		
		// The cover chain is restarted with the request flag cleared.
		if(!thumbnailQueue.isEmpty()){
			thumbnailRequested =false;
			downloadNextThumbnail();		
		}
		
		// A completed refresh satisfies a pending sync validation.
		this.needsSyncValidation = false;
		
		String processBookOnScreen = "drawbooks reload from db "+isBookMapUpdate
				+", processTime "+(System.currentTimeMillis()-procTime)+" ms";
		GlobalVariables.logError();
		
	}
	
	/**
	 * Moves selectedBookId to the shelf: the row gets is_active 1 and a new last_open_date, the
	 * cached item follows, and this screen's list gains or loses the book according to inArchive.
	 * The activity registered as mybook is then flagged so its next resume refreshes.
	 */
	public final void moveBookToShelf(){
		String lastOpenDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
		//refresh needed stuff from local database
		if(GlobalVariables.bookMap==null || GlobalVariables.bookMap.isEmpty()){
			this.loadBookMapFromDb();
		}
		
		//change active state
		SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
		// Only the date and user name are bound; the book id is written into the SQL text.
		db.execSQL("UPDATE mybooks "
				+ "SET is_active = 1 , last_open_date  = ? "
				+ "WHERE user_name = ?"
				+ " AND book_id = "+selectedBookId+";",
				new Object[]{lastOpenDate, GlobalVariables.currentUser.userName});
		db.close();
		
		if(GlobalVariables.bookMap.containsKey(this.selectedBookId)){
			
			BookItem currentItem = GlobalVariables.bookMap.get(this.selectedBookId);
			currentItem.isActive = true;
			currentItem.setLastOpenDate(lastOpenDate);			

			// Called on the archive screen, the book leaves the list; on the shelf screen it is
			// added and its cover queued.
			if(inArchive){
				if(this.shelfBooks.contains(currentItem)){
					shelfBooks.remove(currentItem);
				}					
			}else{
				if(!this.shelfBooks.contains(currentItem)){
					shelfBooks.add(currentItem);						
				}

				//check thumbnail avalible
				String thumbNailFullPath = StoragePaths.myBookThumbnailsDir+String.valueOf(currentItem.bookId)+".jpgmeb";
				File thumbNailPath = new File (thumbNailFullPath);
				if (!thumbNailPath.exists()){
					if(!thumbnailQueue.containsValue(currentItem.bookId)){
						int index = 0;
						DecimalFormat decimalFormat = new DecimalFormat("000");
						while(thumbnailQueue.containsKey(currentItem.buyDate+decimalFormat.format(index))){
							index++;
						}
		
						thumbnailQueue.put(currentItem.buyDate+decimalFormat.format(index), currentItem.bookId);
						String bookIdQueueLog = "insert bookIDQueue "+currentItem.buyDate 
								+" buyDate "+currentItem.bookId +decimalFormat.format(index); 
					}
				}
			}
		}else{
			// A book missing from the cache is loaded from the table, which also places it in or
			// out of shelfBooks.
			this.refreshBookFromDb(this.selectedBookId);
		}
		
		this.redrawBooks();
		
		// LocalActivityManager.getActivity returns null when no activity with that id exists, and
		// then nothing is flagged.
		MyBookActivity myShelf = (MyBookActivity) GlobalVariables.mainTab.getLocalActivityManager().getActivity("mybook");
		if(myShelf!=null){
			myShelf.needsSyncValidation = true;
		}
		
	}
	
	/**
	 * Archiving deletes the downloaded folder first, then writes is_active 0 and the new date,
	 * mirroring moveBookToShelf.
	 */
	public final void moveBookToArchive(){
		//delete downloaded book files
		File bookFolderFile = new File(StoragePaths.appDir+GlobalVariables.currentUser.userName+File.separator
				+this.selectedBookId);
		if(bookFolderFile.isDirectory()){
			GlobalVariables.deleteDirectory(bookFolderFile);
		}
		
		if(GlobalVariables.bookMap==null || GlobalVariables.bookMap.isEmpty()){
			this.loadBookMapFromDb();
		}
		
		String lastOpenDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

		//change active state
		SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
		db.execSQL("UPDATE mybooks "
				+ "SET is_active = 0 , last_open_date  = ? "
				+ "WHERE user_name = ?"
				+ " AND book_id = "+selectedBookId+";",
				new Object[]{lastOpenDate, GlobalVariables.currentUser.userName});
		db.close();	
		
		if(GlobalVariables.bookMap.containsKey(selectedBookId)){
			BookItem currentItem = GlobalVariables.bookMap.get(this.selectedBookId);
			currentItem.isActive = false;
			currentItem.setLastOpenDate(lastOpenDate);
			
			// On the archive screen the book is added and its cover queued; on the shelf screen it
			// is removed.
			if(this.inArchive){
				if(!this.shelfBooks.contains(currentItem)){
					shelfBooks.add(currentItem);					
				}
				//check thumbnail avalible
				String thumbNailFullPath = StoragePaths.myBookThumbnailsDir+String.valueOf(currentItem.bookId)+".jpgmeb";
				File thumbNailPath = new File (thumbNailFullPath);
				if (!thumbNailPath.exists()){
					if(!thumbnailQueue.containsValue(currentItem.bookId)){
						int index = 0;
						DecimalFormat decimalFormat = new DecimalFormat("000");
						while(thumbnailQueue.containsKey(currentItem.buyDate+decimalFormat.format(index))){
							index++;
						}
		
						thumbnailQueue.put(currentItem.buyDate+decimalFormat.format(index), currentItem.bookId);
						String bookIdQueueLog = "insert bookIDQueue "+currentItem.buyDate 
								+" buyDate "+currentItem.bookId +decimalFormat.format(index); 
					}
				}				
			}else{
				if(this.shelfBooks.contains(currentItem)){
					shelfBooks.remove(currentItem);					
				}
			}
		}else{
			this.refreshBookFromDb(this.selectedBookId);
		}
		this.redrawBooks();
		
		// The archive screen is flagged so its next resume picks up the change.
		MyBookActivity myArchive = (MyBookActivity) GlobalVariables.mainTab
				.getLocalActivityManager()
				.getActivity("archive");
		if(myArchive!=null)myArchive.needsSyncValidation = true;	
	}
	
	/**
	 * update bookitem on both filter list and bookCache
	 * @param bookId
	 */
	private void refreshBookFromDb(int bookId) {
		
		// Reads one row into the cached BookItem, creating it when missing; an empty or missing
		// cache is filled whole by loadBookMapFromDb instead.
		if(GlobalVariables.bookMap !=null && !GlobalVariables.bookMap.isEmpty() ){
			SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
			Cursor rs = db.rawQuery("SELECT * FROM mybooks WHERE user_name = ? and book_id = ?", new String[]{GlobalVariables.currentUser.userName,bookId+""} );
			
			if (rs.moveToFirst()) {
				BookItem bookListItem = null;
				if(GlobalVariables.bookMap.containsKey(bookId)){
					bookListItem = GlobalVariables.bookMap.get(bookId);
				}else{
					bookListItem = new BookItem(bookId);
					GlobalVariables.bookMap.put(bookId, bookListItem);
					// A new item joins shelfBooks before its active state is known; the membership
					// test below removes it again when it belongs to the other screen.
					shelfBooks.add(bookListItem);
				}
				
				bookListItem.edition = rs.getInt(rs.getColumnIndex("book_edition"));
				bookListItem.bookName = rs.getString(rs.getColumnIndex("book_name"));
				bookListItem.author = rs.getString(rs.getColumnIndex("author"));
				bookListItem.publisherId = rs.getInt(rs.getColumnIndex("publisher_id"));
				bookListItem.publisherName = rs.getString(rs.getColumnIndex("publisher_name"));
				bookListItem.categoryId = rs.getInt(rs.getColumnIndex("category_id"));
				bookListItem.categoryName = rs.getString(rs.getColumnIndex("category_name"));
				rs.getString(rs.getColumnIndex("category_name"));
				rs.getInt(rs.getColumnIndex("thumbnail_id"));
				bookListItem.isSample = (rs.getInt(rs.getColumnIndex("is_sample")) == 1);
				rs.getString(rs.getColumnIndex("enc_book_filename"));
				bookListItem.bookFileSize = rs.getInt(rs.getColumnIndex("book_filesize"));
				rs.getInt(rs.getColumnIndex("sample_filesize"));
				bookListItem.setBuyDate(rs.getString(rs.getColumnIndex("buy_date")));
				bookListItem.pageCount = rs.getInt(rs.getColumnIndex("page_count"));
				rs.getInt(rs.getColumnIndex("loaded_page_count"));
				rs.getString(rs.getColumnIndex("enc_page_loaded"));
				rs.getString(rs.getColumnIndex("enc_optkey"));
				bookListItem.currentPage = rs.getInt(rs.getColumnIndex("current_page"));
				bookListItem.isActive = (rs.getInt(rs.getColumnIndex("is_active")) == 1);
				bookListItem.hasNewEdition = (rs.getInt(rs.getColumnIndex("has_new_edition")) == 1);
				bookListItem.isNew = (rs.getInt(rs.getColumnIndex("is_new")) == 1);
				bookListItem.setDownloadDate(rs.getString(rs.getColumnIndex("download_date")));
				bookListItem.setLastOpenDate(rs.getString(rs.getColumnIndex("last_open_date")));
				bookListItem.packSize = rs.getInt(rs.getColumnIndex("pack_size"));					
				bookListItem.hasStruct = (rs.getInt(rs.getColumnIndex("has_struct")) == 1);
				bookListItem.fileType = rs.getString(rs.getColumnIndex("file_type"));
				bookListItem.subsId = rs.getInt(rs.getColumnIndex("subs_id"));
				bookListItem.subsName = rs.getString(rs.getColumnIndex("subs_name"));
				bookListItem.invertReadDirection = rs.getInt(rs.getColumnIndex("invert_read_direction")) == 1;
				
				// Same membership rule: a matching active state moves the book off this screen,
				// otherwise its cover is queued when missing.
				if(inArchive == bookListItem.isActive){
					if(this.shelfBooks.contains(bookListItem)){
						shelfBooks.remove(bookListItem);
					}
				}else{
					//check thumbnail avalible
					String thumbNailFullPath = StoragePaths.myBookThumbnailsDir+String.valueOf(bookListItem.bookId)+".jpgmeb";
					File thumbNailPath = new File (thumbNailFullPath);
					if (!thumbNailPath.exists()){
						if(!thumbnailQueue.containsValue(bookListItem.bookId)){
							
							int index = 0;
							DecimalFormat decimalFormat = new DecimalFormat("000");
							while(thumbnailQueue.containsKey(bookListItem.buyDate+decimalFormat.format(index))){
								index++;
							}
							
							thumbnailQueue.put(bookListItem.buyDate+decimalFormat.format(index), bookListItem.bookId);
							String bookIdQueueLog = "insert bookIDQueue "+bookListItem.buyDate 
									+" buyDate "+bookListItem.bookId +decimalFormat.format(index); 
						}
					}
				}
			}
			
			rs.close();
			db.close();
		}else{
			this.loadBookMapFromDb();
		}
		GlobalVariables.markBookMapUpdated();
		
	}
	
	public final void setSyncPending(final boolean pending){
		this.syncPending = pending;
	}
	
	/**
	 * Validation needed, no sync pending and no dialog showing sends isMyBooksValid to the server;
	 * validation needed otherwise only rebuilds the list and clears the flag; no validation needed
	 * still asks the server unless a sync is pending.
	 */
	public final void validateSyncOnResume(){
		String validString = "validateSyncMyBooksOnResume "+this.needsSyncValidation+ " "+this.syncPending;
		GlobalVariables.logDebug();
		
		// A showing dialog is taken to mean another request is still running.
		boolean isLoading = (loadingDialog!=null)?
				loadingDialog.isShowing():
				false; 
		
		if(needsSyncValidation && syncPending == false && !isLoading){
			GlobalVariables.logDebug();
			this.validateMyBooks();
		}else{
			if(needsSyncValidation){
				GlobalVariables.logDebug();				
				this.refreshBookList(true);					
				needsSyncValidation = false;
			}else if(!this.syncPending){
				GlobalVariables.logDebug();					
				this.validateMyBooks();					
			}
		}			
	}
	
	private void downloadNextThumbnail(){		
		if(!thumbnailQueue.isEmpty()){
			// lastKey is the largest key, that is the latest buy date string, so the newest books
			// get their covers first.
			int bookId = (Integer) thumbnailQueue.get(thumbnailQueue.lastKey());
			String thumbPath = null;
			if(thumbnailPaths!=null){
				thumbPath = (String) thumbnailPaths.get(bookId);
			}
			
			// A path from the last sync is used directly with small.gif appended; null, the text
			// null and the empty string count as unknown.
			if(thumbPath!=null && !thumbPath.equals("null") && !thumbPath.equals("")){
				//dowload from url
				String thumbnailLinkkey = "download book thumbnail from book_thumbnail_path "+thumbnailQueue.size()+" left.";
				GlobalVariables.logError();
				
				File folder = new File(StoragePaths.myBookThumbnailsDir);
				String filePath = StoragePaths.myBookThumbnailsDir+bookId+".jpgmeb";
				if(!folder.isDirectory()){
					String hasFolderLog = "hasDirCreated = "+folder.mkdirs();
				}
				
				//check thumbnail exist in device
				File thFile = new File(filePath);
				if(!thFile.exists())
				{	
					String fetchThumbnail = thumbPath+"small.gif";
					String thLog = "thumbnail not found. get from link: "+fetchThumbnail;
					
					DownloadTask dTask = new DownloadTask("downloadThumbnailByUrl/"+bookId, filePath, this);
					dTask.execute(fetchThumbnail);
				}
				// The entry is removed once handed to a task or found on disk; the task's reply in
				// onApiResult calls this method again for the next one.
				thumbnailQueue.remove(thumbnailQueue.lastKey());
			}else{
				//ask the server for the thumbnail link
				String thumbnailLinkkey = "getBookThumbnailLink bookid : "+bookId;
				// Only one link request at a time: while one is out, further calls do nothing and
				// the same entry stays at the end of the queue.
				if(!thumbnailRequested){
					thumbnailRequested =true;
					JSONObject jsonObjsend = new JSONObject();
					try {
						jsonObjsend.put("size","small");
						jsonObjsend.put("book_id",bookId);
							
						String log2 = jsonObjsend.toString(2);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The reply id getBookThumbnailLink/<bookId> lets onApiResult match the answer
					// to its queue entry.
					BookDownloadStartTask bookDownloadStartTask = new BookDownloadStartTask("getBookThumbnailLink/"+bookId, "MyBook","getBookThumbnailLink", jsonObjsend, this,false);
					bookDownloadStartTask.execute("http://www.ebookstore.example/private/meb/api/released/index.php");
				}
			}
		}
		
	}
	
	public final boolean isInArchive() {
		return inArchive;
	}
	
	public final boolean isSyncPending() {
		return syncPending;
	}
	
	public final boolean isEditing() {
		return editing;
	}
	
	/**
	 * displayedBooks must have been set by a refresh before this is called.
	 */
	public final boolean isBookListEmpty() {
		return displayedBooks.isEmpty();
	}
	
	public final int getCurrentBookId() {
		return currentBookId;
	}
	
	public final ArrayList getDownloadQueue() {
		return downloadQueue;
	}
	
	public final boolean isNeedsSyncValidation() {
		return needsSyncValidation;
	}
	

	/**
	 * Forces a full sync of My Shelf with the server.
	 */
	public final void syncMyShelf(boolean forceSync) {
        // Offline or with the server unreachable, the user is told and the list is redrawn from
        // local data.
        if(!this.isNetworkAvailable()){
        	if ("BRAVO".equals("ALPHA")){
        		showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
        	}else{
        		showAlertMessage("No internet connection detected. My Shelf could not be synced.");
        	}

        	refreshBookList(false);
        	
        }else{
        	this.checkServerValid();
        	if(!GlobalVariables.serverValid){
        		showAlertMessage("Cannot connect to server. My Shelf could not be synced.");
        		refreshBookList(false);
        	}else{		
        		// A stored version of 0 makes the server answer with a full book list.
        		GlobalVariables.currentUser.myBooksVersion = 0; //force Sync
        		
				// A sync already running is not started twice, although the version has already
				// been reset above.
				if(!syncing){
					syncing = true;
					int orientation = this.getResources().getConfiguration().orientation;
					boolean isS = (orientation ==android.content.res.Configuration.ORIENTATION_LANDSCAPE);
					if (!isS){
							if (loadingDialog!=null)
								if(loadingDialog.isShowing())
										loadingDialog.dismiss();
						loadingDialog = ProgressDialog.show(this, "My Shelf", "Syncing books...Please wait.", true, false);
					}
					JSONObject jsonDetail = new JSONObject();				
					try {
						String user_auth = GlobalVariables.currentUser.token;
						int book_version = GlobalVariables.currentUser.myBooksVersion;
						jsonDetail.put("token",user_auth);
						jsonDetail.put("version",book_version);
						jsonDetail.put("app_id","YOUR_APP_ID");
	
						String reqSync = jsonDetail.toString(2);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					BookDownloadStartTask bookDownloadTest = new BookDownloadStartTask("syncMyBooks", "MyBook","syncMyBooks", jsonDetail, this,false);
					String bookCount = "****\t\tsyncMyBooks\t\t**** forceSync:true";
					GlobalVariables.logError();
					bookDownloadTest.execute("https://www.ebookstore.example/private/meb/api/released/index.php");
				}
        	}	
        }
		
	}
	

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Edit Mode UI Code
	// ///////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Toggles Edit Mode UI.
	 */
	public final void toggleEditMode() {
		// Flips editing and applies the matching bar, button label and selection mode.
		if (editing == false) {
			editing = true;
			
		} else {
			editing = false;
			
		}
		this.updateEditModeUi();
	}
	
	/**
	 * (Re)sets the Edit Mode UI back to default (not-editing) state.
	 */
	public final void resetEditMode(boolean fromEditDialog) {
		// Restores the non-editing bar and the Edit label; the label's text size is 12, or 20 on
		// tablets.
		if ("CHARLIE".equals("ALPHA") && GlobalVariables.currentUser.index<=0) {
			GlobalVariables.mainTab.actionButton.setText("Student Verification");
			int textSize = 9;
			if (GlobalVariables.isTablet(this)) {
				textSize = 16;
			}
			GlobalVariables.mainTab.actionButton.setTextSize(textSize);
		}else{
			GlobalVariables.mainTab.actionButton.setText("Edit");
			
			int textSize = 12;
			if (GlobalVariables.isTablet(this)) {
				textSize = 20;
			}
			GlobalVariables.mainTab.actionButton.setTextSize(textSize);
		}

		normalBar.setVisibility(View.VISIBLE);
		editBar.setVisibility(View.GONE);
		editing = false;
		
		if(listView){
			this.listAdapter.selectionMode = false;
			this.listAdapter.notifyDataSetChanged();
		}else{
			this.gridAdapter.selectionMode = false;
			this.gridAdapter.notifyDataSetChanged();
		}
		
		this.bookListView.refreshDrawableState();
	}
	
	/**
	 * Updates the Edit Mode UI (buttons, bar, color).
	 */
	private void updateEditModeUi() {
		//stop book downloads
		this.clearDownloadQueue();
		// Entering edit mode shows the edit bar, labels the action button Done with the same size
		// rule as resetEditMode, and turns on the adapter's selection mode.
		if (editing) {
			if("CHARLIE".equals("ALPHA") && GlobalVariables.currentUser.index<=0){
				GlobalVariables.mainTab.actionButton.setText("Student Verification");
				int textSize = 9;
				if (GlobalVariables.isTablet(this)) {
					textSize = 16;
				}
				GlobalVariables.mainTab.actionButton.setTextSize(textSize);
			}else{
				GlobalVariables.mainTab.actionButton.setText("Done");
				
				int textSize = 12;
				if (GlobalVariables.isTablet(this)) {
					textSize = 20;
				}
				GlobalVariables.mainTab.actionButton.setTextSize(textSize);
			}
			
			editBar.setVisibility(View.VISIBLE);
			normalBar.setVisibility(View.GONE);

			if(listView){
				this.listAdapter.selectionMode = true;
				// moveButton is enabled only while something is selected.
				this.moveButton.setEnabled((listAdapter.getSelectedItems()!=null && listAdapter.getSelectedItems().size()>0));
			}else{
				this.gridAdapter.selectionMode = true;
				this.moveButton.setEnabled((gridAdapter.getSelectedItems()!=null && gridAdapter.getSelectedItems().size()>0));
			}		
		} else {
			if("CHARLIE".equals("ALPHA") && GlobalVariables.currentUser.index<=0){
				GlobalVariables.mainTab.actionButton.setText("Student Verification");
				int textSize = 9;
				if (GlobalVariables.isTablet(this)) {
					textSize = 16;
				}
				GlobalVariables.mainTab.actionButton.setTextSize(textSize);
			}else{
				GlobalVariables.mainTab.actionButton.setText("Edit");
				
				int textSize = 12;
				if (GlobalVariables.isTablet(this)) {
					textSize = 20;
				}
				GlobalVariables.mainTab.actionButton.setTextSize(textSize);
			}
			
			normalBar.setVisibility(View.VISIBLE);
			editBar.setVisibility(View.GONE);
			
			if(listView){
				this.listAdapter.selectionMode = false;
			}else{
				this.gridAdapter.selectionMode = false;
			}

		}
		
		// The selection is cleared on every switch, in either direction.
		if(listView){
			this.listAdapter.clearSelection();
		}else{
			this.gridAdapter.clearSelection();
		}
		
		// clearDownloadQueue above already redraws when downloadQueue exists; otherwise the redraw
		// happens here.
		if(this.downloadQueue==null){
			if(listView){
				this.listAdapter.notifyDataSetChanged();
			}else{
				this.gridAdapter.notifyDataSetChanged();
			}
		}
		
		if(listView){
			this.bookListView.refreshDrawableState();
		}else{
			this.bookGrid.refreshDrawableState();
		}
	}
	
	/**
	 * Starts the login activity, blanks the stored tokens, clears the in-memory token and the
	 * logged-in flag, then finishes this activity, so the login screen is on its way before this
	 * one closes.
	 */
	private void signOut(){
		
		Intent signout_intent = new Intent(this, AskbookandroidActivity.class);
		GlobalVariables.logWarning();
		startActivityForResult(signout_intent, 0);
		
		SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
    	// enc_token and device_token become empty strings through the SQL literals.
    	db.execSQL("UPDATE users SET enc_token = \"\"" +
    			", device_token = \"\"" +
    			" WHERE user_name = ?;",
    			new Object[]{GlobalVariables.currentUser.userName});
    	db.close();
    	
    	GlobalVariables.currentUser.setToken("");
    	
		SessionHelper.setLoggedIn(this, false);
    	
		GlobalVariables.logDebug();
		
		this.finish();
	}
	
	/**
	 * Asks the server whether the local book list is still valid.
	 */
	private void validateMyBooks(){
		// Sends only the token; the reply id isMyBooksValidAsync routes the answer to the version
		// check in onApiResult, which may start a sync.
		GlobalVariables.logInfo();
		JSONObject jsonDetail = new JSONObject();				
		try {						
			jsonDetail.put("token",GlobalVariables.currentUser.token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		BookDownloadStartTask bookDownloadTest = new BookDownloadStartTask("isMyBooksValidAsync", "MyBook","isMyBooksValid", jsonDetail, this, false);
		GlobalVariables.logError();
		bookDownloadTest.execute("https://www.ebookstore.example/private/meb/api/released/index.php");		
	}
	
	/**
	 * Deletes selectedBookId on the server through postForm; on success it removes the folder, the
	 * cache entry, the table row and the book's place in displayedBooks, and on failure shows the
	 * server message. The list is redrawn either way.
	 */
	public final void deleteBookFromAccount(){
		
		JSONObject jsonDetail = new JSONObject();
		JSONArray jsonArrBookOrder = new JSONArray();
		try {
			String user_auth = GlobalVariables.currentUser.token;
			jsonDetail.put("token",user_auth);
			new JSONObject();
			// book_id_list holds the single id as a string, the same shape updateBookActiveState
			// sends for several books.
			jsonArrBookOrder.put(0,String.valueOf(selectedBookId));
			jsonDetail.put("book_id_list",jsonArrBookOrder);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String stringRtn = this.postForm("https://www.ebookstore.example/private/meb/api/released/index.php", "MyBook", "deleteFromMyBook", jsonDetail, 5000);
		String message = null;
		Boolean isSuccess = false;
		try {
			JSONObject status = new JSONObject(stringRtn).getJSONObject("status");
			message = status.getString("message");
			isSuccess = (Boolean) status.get("success");
			String log = "success = "+ isSuccess;
			String log2 = "message = "+ message;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(isSuccess){
			//delete DB, remove folder
			File bookFolder = new File (StoragePaths.appDir+GlobalVariables.currentUser.userName+File.separator+selectedBookId);
			String deleteBookLog = "book remove:"+bookFolder;
			if(bookFolder.isDirectory()){
				GlobalVariables.deleteDirectory(bookFolder);
			}
			
			//remove from bookmap
			this.removeBookFromCache(this.selectedBookId);
			
			//delete from DB
			SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
			db.execSQL("DELETE FROM mybooks WHERE user_name = ? AND book_id = ?",new Object[]{GlobalVariables.currentUser.userName,String.valueOf(selectedBookId)});
			db.close();
			
			// displayedBooks can be a filtered copy, so the book is removed there as well; when it
			// is shelfBooks itself the book is already gone and toRemove stays null.
			BookItem toRemove = null;
			for(Iterator iterator = this.displayedBooks.iterator();iterator.hasNext();){
				BookItem bookItem = (BookItem) iterator.next();
				if(bookItem.bookId ==  selectedBookId){
					toRemove = bookItem;
					break;
				}					
			}
			if(toRemove!=null){
				this.displayedBooks.remove(toRemove);
			}
		}else{
			//delete item fail, show message
			if("BRAVO".equals("ALPHA")){							
				showDialog("Remove book fail!", "Delete failed! Please try again later. \n \u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e25\u0e1a\u0e44\u0e14\u0e49 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e2d\u0e07\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07");
			}else{
				showDialog("Remove book fail!", message);
			}
		}
		
		this.redrawBooks();
		
	}

	/**
	 * Drops the book from bookMap and shelfBooks, loading the cache first when it is empty; the
	 * folder and the table row are the caller's job.
	 */
	private void removeBookFromCache(int bookId) {
		
		//refresh needed stuff from local database
		if(GlobalVariables.bookMap==null || GlobalVariables.bookMap.isEmpty()){
			this.loadBookMapFromDb();
		}
				
		// The book is removed from the map by its boxed id; an unknown id changes nothing.
		if(GlobalVariables.bookMap.containsKey(bookId)){
			BookItem currentItem = GlobalVariables.bookMap.get(bookId);
			//double check if it in shelf
			if(this.shelfBooks.contains(currentItem)){
				shelfBooks.remove(currentItem);
			}	
			//remove from db copy
			GlobalVariables.bookMap.remove(Integer.valueOf(bookId));
		}
		
		if(!this.deletedIds.isEmpty()){
			if ( this.deletedIds.contains(bookId) ){
				for ( int i = 0  ; i< this.deletedIds.size() ; i++ ){
					this.deletedIds.remove(i);		
				}		
			}
		}
		
		GlobalVariables.markBookMapUpdated();
	}
	
	
	
	/**
	 * Offline it alerts and empties the queue. Online it sends a server check keyed
	 * isMebValid/startDownloadAndRender/<id>, whose reply queues the book and may start its
	 * download, and meanwhile prepares media for books with a struct.
	 */
	public final void redownloadBook(int bookId){
		if(isNetworkAvailable()){
			int orientation = this.getResources().getConfiguration().orientation;
			boolean isS = (orientation ==android.content.res.Configuration.ORIENTATION_LANDSCAPE);
			if(!isS){
				if (loadingDialog!=null)
					if(loadingDialog.isShowing())
						loadingDialog.dismiss();
				
				loadingDialog = ProgressDialog.show(this, "My Shelf", "Initial download books...Please wait.", true, false);
			}

			// The key format is what the isMebValid branch of onApiResult splits into action and
			// book id.
			String key = "isMebValid"+"/startDownloadAndRender/"+bookId;
			JSONObject tmpJ = new JSONObject();
    		try {
    			tmpJ.put("mebtest", "input");
			} catch (JSONException e) {
				e.printStackTrace();
			}		
			
			BookDownloadStartTask bds = new BookDownloadStartTask(key, "Users","isServerValid", tmpJ, this, false,3000);
			
			bds.execute("http://www.ebookstore.example/private/meb/api/released/index.php");
			//re-download book
			BookItem bitm=null;
			// The struct step needs the book in displayedBooks; a book hidden by the search filter
			// gets only the server check.
			for( Iterator i = this.displayedBooks.iterator(); i.hasNext();){
				BookItem next = (BookItem) i.next();
				if(bookId == next.bookId){
					bitm = next;
					break;
				}
			}
			if(bitm == null){
				return;
			}
			
			String bookFolder = StoragePaths.appDir+GlobalVariables.currentUser.userName+File.separator+bitm.folderName
			+"/";
			
			// An existing struct file is loaded at once; a missing one is requested as
			// bookStructDownload/<id>, whose reply saves and loads it.
			if(bitm.hasStruct){
				// first check struct
				File uCheck = new File(bookFolder+"structmeb"+".structmeb");
				if(uCheck.exists()){

					int lastSavedPage = 0;
					if (bitm.isSample){
						lastSavedPage = bitm.pageCount;
						lastSavedPage = (lastSavedPage<0)?0:lastSavedPage;
					}
					loadStructFile(bookFolder, lastSavedPage);
				}else{
					
					if(!isNetworkAvailable()){
						if ("BRAVO".equals("ALPHA")){
							showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
			        	}else{
			        		showAlertMessage("No internet connection detected. Cannot download book");
			        	}
					}else{
						// serverValid is read as it stands now; the check sent above updates it
						// only when its reply arrives.
						if(!GlobalVariables.serverValid){
							showAlertMessage("Unable to connect server. Cannot download book");
							
						}else{//connection is avalible
							
				    		JSONObject jsonObjsend = new JSONObject();
			
				    		try {
				    			jsonObjsend.put("token",GlobalVariables.currentUser.token);
				    			jsonObjsend.put("book_id",bitm.bookId);
				    			
				    			String log2 = jsonObjsend.toString(2);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							BookDownloadStartTask bookDownloadStartTask = new BookDownloadStartTask("bookStructDownload/"+bitm.bookId, "MyBook","bookStructDownload", jsonObjsend, this,false);
							bookDownloadStartTask.execute("https://www.ebookstore.example/private/meb/api/released/index.php");
		
						}
					}
				}
			}
		}else{
			if ("BRAVO".equals("ALPHA")){
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
        	}else{
        		showAlertMessage("No internet connection. Cannot download this book");
        	} 
			this.clearDownloadQueue();
		}
	}
	
	public final void openBook(int bookId){
		boolean canOpen = false;
		
		GlobalVariables.logWarning();
    	SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
		// has_struct and file_type come from the row; with no row the defaults false and meb
		// apply.
		Cursor rs = db.rawQuery("SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;", new String[]{GlobalVariables.currentUser.userName,String.valueOf(bookId)} );
		rs.moveToFirst();
		boolean isFetchAt = false;
		boolean hasStruct = false;
		String fileType = "meb";
		while (!rs.isAfterLast())
		{
			boolean hasNewEdition = (rs.getInt(rs.getColumnIndex("has_new_edition")) != 0);
			rs.getInt(rs.getColumnIndex("is_new"));
			hasStruct = (rs.getInt(rs.getColumnIndex("has_struct")) != 0);
			fileType = rs.getString(rs.getColumnIndex("file_type"));
			
			int columnIndex = rs.getColumnIndex("file_type");
			String columnIndexStr = "columnIndex="+columnIndex+", fileType:"+fileType;
			GlobalVariables.logDebug();
			
			String optKey = rs.getString(rs.getColumnIndex("enc_optkey"));
			boolean hasOptKey = !(optKey == null || optKey.equals("null") || optKey.equals(""));			
			
			File bookFolderCheck = new File(StoragePaths.appDir+GlobalVariables.currentUser.userName+File.separator
					+String.valueOf(bookId));

			boolean hasFolder = bookFolderCheck.isDirectory();

			// the book must be fetched again when any of these is missing
			if (hasNewEdition || !hasFolder || !hasOptKey){
				isFetchAt = true;
			}
			
			rs.moveToNext();
		}
		rs.close();
		db.close();
		
		// A book needing a refetch opens only when online and the server check passes; otherwise
		// it opens straight away, offline included.
		if(isFetchAt){
			//check if internet worked
			if(!isNetworkAvailable()){
				if ("BRAVO".equals("ALPHA")){
					showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
	        	}else{
	        		showAlertMessage("No internet connection. Cannot download this book");
	        	}
			}else{//connection seem to valid
				this.checkServerValid();
				if(!GlobalVariables.serverValid){
					showAlertMessage("Unable to connect to server. Cannot download this book");
				}else{//server connection valid
					canOpen = true;
				}
			}
		}else{
			canOpen = true;
		}

		// Books with a struct also need structmeb.structmeb in their folder; a missing file is
		// fetched with fetchBookStructJson behind a Loading dialog and written there.
		if(hasStruct){
		    for ( Iterator iterator = displayedBooks.iterator(); iterator.hasNext();)
		    {
		    	BookItem tmpBook = (BookItem) iterator.next();
		    	if (tmpBook.bookId ==  bookId)
		    	{
		    		String bookFolder = StoragePaths.appDir+GlobalVariables.currentUser.userName+File.separator+tmpBook.bookId+"/";
		    		
		    		String fldLog = "before open book ----- bookFolderPath: "+bookFolder;
		    		GlobalVariables.logDebug();
		    		
		    		if (tmpBook.isSample){
		    			int lastSavedPage = tmpBook.pageCount;
		    		}
		    		File f = new File(bookFolder+"structmeb"+".structmeb");		    		
		    		if(tmpBook.hasStruct && !f.exists()){
		    			if(loadingDialog!=null)
		    				if(loadingDialog.isShowing())
		    					loadingDialog.dismiss();
		    			
		    			loadingDialog = ProgressDialog.show(this, "Loading", "Please wait...", true, false);
		    			String structStr = this.fetchBookStructJson(tmpBook.bookId);
		    			loadingDialog.dismiss();
		    			
		    			String structStrLog = "before open book ----- structStr: "+structStr;
		    			GlobalVariables.logDebug();
		    			
		    			// An empty or null struct reply blocks opening.
		    			if(structStr == null || structStr.length() == 0){
		    				showAlertMessage("Cannot download media file");
		    				canOpen = false;
		    			}else{
		    				GlobalVariables.writeToFile(new StringBuilder(structStr), bookFolder+"structmeb"+".structmeb");
		    			}
		    		}
		    		break;
		    	}
		    }
		}else if(!hasStruct){	    
			if("BRAVO".equals("ALPHA")||"DELTA".equals("ALPHA")){
			}else{
				if(fileType!=null
						&& !fileType.contentEquals("meb") 
						&& !fileType.contentEquals("mpub")
						&& !fileType.contentEquals("null")
						&& fileType!=""){
					
				}
			}			
		}
		
		// Before the viewer starts, edit mode is reset and every download is stopped.
		if(canOpen){
			int currentLayoutOriention = 0;
			this.resetEditMode(true);
			this.clearDownloadQueue();
			Intent iBookIntent = null;
			//mpub flow
			if(fileType.contentEquals("mpub")){
				GlobalVariables.logWarning();
				iBookIntent = new Intent(getApplicationContext(),ASKEpubViewerActivity.class);
				iBookIntent.putExtra("bookId", bookId);
			}else{
				GlobalVariables.logWarning();
				iBookIntent = new Intent(getApplicationContext(),ASKPdfViewerActivity.class);
				iBookIntent.putExtra("bookId", bookId);
				iBookIntent.putExtra("hasStruct", hasStruct);
			}
			
			startActivityForResult(iBookIntent, currentLayoutOriention);
			

			// Flags the list so the next validateSyncOnResume refreshes or validates it.
			needsSyncValidation = true;
		}

	}
	
	/**
	 * Needs a connection; the dialog's positive button runs deleteBookFromAccount on
	 * selectedBookId and the negative one just closes it.
	 */
	public final void confirmDeleteBooks(final boolean isArchived){
		if(!this.isNetworkAvailable()){
			if ("BRAVO".equals("ALPHA")){
				showAlertMessage("No internet connection. Book cannot be deleted. \n \u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e14\u0e49 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2a\u0e31\u0e0d\u0e0d\u0e32\u0e13\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15");
	    	}else{
	    		showAlertMessage("No internet connection. Cannot delete this book");
	    	}
		}else{

			String buttonPostiveChoiceTemp = "Ok";
			String buttonCancelChoiceTemp = "Cancel";
			String alertMsgTemp = "Are you sure that you want to permanently delete this book? This action CANNOT be undone. \n\n\u0e01\u0e32\u0e23\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e08\u0e32\u0e01 archive \u0e08\u0e30\u0e17\u0e33\u0e43\u0e2b\u0e49\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e2b\u0e32\u0e22\u0e44\u0e1b\u0e16\u0e32\u0e27\u0e23 \u0e41\u0e25\u0e30\u0e04\u0e38\u0e13\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e19\u0e33\u0e01\u0e25\u0e31\u0e1a\u0e21\u0e32\u0e2d\u0e48\u0e32\u0e19\u0e44\u0e14\u0e49\u0e2d\u0e35\u0e01 \u0e41\u0e19\u0e48\u0e43\u0e08\u0e27\u0e48\u0e32\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49";
			String alertHeaderTemp = "Permanently delete book confirmation";
			
			if("BRAVO".equals("ALPHA")){
				buttonPostiveChoiceTemp ="Yes";
				buttonCancelChoiceTemp ="No";
				alertMsgTemp = "Are you sure that you want to permanently delete selected book(s)? This action CANNOT be undone. \n\n \u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e17\u0e35\u0e48\u0e08\u0e30\u0e25\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2b\u0e23\u0e37\u0e2d\u0e44\u0e21\u0e48 \u0e40\u0e21\u0e37\u0e48\u0e2d\u0e25\u0e1a\u0e41\u0e25\u0e49\u0e27\u0e08\u0e30\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e19\u0e33\u0e01\u0e25\u0e31\u0e1a\u0e21\u0e32\u0e44\u0e14\u0e49 ";
				
				alertHeaderTemp = "WARNING";
				
			}

			final String buttonPostiveChoice = buttonPostiveChoiceTemp;
			final String buttonCancelChoice = buttonCancelChoiceTemp;
			final String alertHeader = alertHeaderTemp;
			final String alertMsg = alertMsgTemp;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

		    builder.setTitle(alertHeader);
		    builder.setIcon(R.drawable.ask_icon);
		    builder.setMessage(alertMsg);
		    builder.setPositiveButton(buttonPostiveChoice, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                	deleteBookFromAccount();
                }
		    });
		    
		    builder.setNegativeButton(buttonCancelChoice, null);
		    builder.show();
		}
	}
	
	public final void setSelectedBookId(int bookId){
		this.selectedBookId = bookId;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView, as the platform requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Tablets get the mybook_multi layout, phones get mybook.
		if(GlobalVariables.isTablet(this)){
			setContentView(R.layout.mybook_multi);
		}else{
			setContentView(R.layout.mybook);
		}
		
		
		// A user must be loaded before showAsList is read further down.
		if(GlobalVariables.currentUser == null)GlobalVariables.initialize(this);
		
		
		// The saved state wins over the intent extra, so a recreated activity keeps its screen.
		if(savedInstanceState == null||!savedInstanceState.containsKey("isInArchive")){
			this.inArchive = getIntent().getBooleanExtra("isInArchive", false);
		}else{
			this.inArchive = savedInstanceState.getBoolean("isInArchive");
		}
				
        bookListView = (ListView)findViewById(R.id.book_list);
        bookGrid  = (GridView) findViewById(R.id.book_grid);
        emptyText = (TextView)findViewById(R.id.emptyText);
        
        searchBox = (EditText)findViewById(R.id.search_name);
        toolbar = (LinearLayout)findViewById(R.id.toolbar);
        if("BRAVO".equals("ALPHA")){
        	 clearSearchButton = (ImageView) findViewById(R.id.clear_search);
        }else{
        	clearSearchButton =  null;
        }
        
        normalBar = (LinearLayout)findViewById(R.id.normal_bar);
        normalBar.setVisibility(View.VISIBLE);
		editBar = (LinearLayout) findViewById(R.id.edit_bar);
		editBar.setVisibility(View.GONE);
		normalBar.setBackgroundResource(R.drawable.toolbar);
		editBar.setBackgroundResource(R.drawable.toolbar);
        
        categoryLayout = (RelativeLayout)findViewById(R.id.CategorySelector);
		categorySpinner = (Spinner) findViewById(R.id.CategorySpinner);
		findViewById(R.id.CategoryPanel);
		findViewById(R.id.CategoryButton);
        
		sortLayout = (RelativeLayout)findViewById(R.id.SortSelector);		
		sortSpinner = (Spinner) findViewById(R.id.SortSpinner);
        
        sortBar = (LinearLayout)findViewById(R.id.SortByBar);
        sortGroup = (RadioGroup)findViewById(R.id.sort_group);
        sortGroup.setOnCheckedChangeListener(sortListener);
        
        if("BRAVO".equals("ALPHA")){
	        categoryLayout.setVisibility(View.GONE);
			sortLayout.setVisibility(View.VISIBLE);
			sortBar.setVisibility(View.GONE);	
	        
        }else{
	        categoryLayout.setVisibility(View.VISIBLE);
			sortLayout.setVisibility(View.GONE);	
			sortBar.setVisibility(View.GONE);
        }
        
        viewToggleButton = (ImageButton)findViewById(R.id.view_type);
        
        String currentListePref =" before " +  listView;
        GlobalVariables.logDebug();
        listView = GlobalVariables.currentUser.showAsList;
        String afterApp = " after " + listView;
        GlobalVariables.logDebug();
        // Only the view for the current mode is shown, gets the scroll listener and is registered
        // for the context menu.
        if(listView){
        	//show listview
        	bookListView.setBackgroundResource(R.drawable.bg_frame);
			bookListView.setOnScrollListener(this);
			this.registerForContextMenu(this.bookListView);
			
			bookListView.setVisibility(View.VISIBLE);
			bookGrid.setVisibility(View.GONE);
        	this.viewToggleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.list));
        }else{
        	//show gridview
        	bookGrid.setBackgroundResource(R.drawable.bg_frame);
			bookGrid.setOnScrollListener(this);
			
			this.registerForContextMenu(this.bookGrid);
			bookListView.setVisibility(View.GONE);
			bookGrid.setVisibility(View.VISIBLE);
			
        	this.viewToggleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.grid));
        }

        primaryButton = (Button)findViewById(R.id.primary_button);
        primaryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				MyBookActivity.this.resetEditMode(false);
				
				if(listView){
					listAdapter.notifyDataSetChanged();
				}else{
					gridAdapter.notifyDataSetChanged();
				}
			}
		});
        
        secondaryButton = (Button)findViewById(R.id.secondary_button);
        secondaryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (listView) {
					listAdapter.toggleAll();
				} else {
					gridAdapter.toggleAll();
				}
				
				bookListView.refreshDrawableState();
				
				int orientation = MyBookActivity.this.getResources().getConfiguration().orientation;
				boolean isS = (orientation ==android.content.res.Configuration.ORIENTATION_LANDSCAPE);
				ArrayList selected = listView ? listAdapter.getSelectedItems() : gridAdapter.getSelectedItems();
				if(!isS)moveButton.setEnabled(selected!=null && selected.size()>0);	
			}
		});
        
        // moveDialog is built on the parent activity's context and filled with move options: shelf
        // and delete on the archive screen, archive and delete on the shelf.
        moveButton = (Button)findViewById(R.id.move_button);
        
        //create list option dialog here
        this.moveDialog = new Dialog(this.getParent());
		
		LayoutInflater li = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout ll = (LinearLayout)li.inflate(R.layout.move_dialog, null, false);
		TextView message = (TextView)ll.findViewById(R.id.message);
		
		ListView lv = (ListView)ll.findViewById(R.id.list);
		final MoveDialogAdapter ada;
		if (this.inArchive) {
			ada =new MoveDialogAdapter(this,this,MyBookActivity.archiveOptions);
		}else{
			ada = new MoveDialogAdapter(this,this,MyBookActivity.shelfOptions);
		}
		lv.setAdapter(ada);
        
        // setOverScrollMode exists from API level 9, hence SDK_INT > 8.
        if (Build.VERSION.SDK_INT > 8) {
              lv.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        }
        
        // A transparent cache color hint keeps the list background drawn while it scrolls.
        lv.setCacheColorHint(0x00000000);
		lv.setOnItemClickListener(new MoveDialogItemClickListener(this,ada));
		
		if(inArchive){
			moveButton.setText("move");
			message.setText("Add selected book back to My shelf or delete from this account");
			this.moveDialog.setTitle("Move");
		}else{
			moveButton.setText("move");
			message.setText("Move selected book to archive for less disk space consumtion, or delete from this account");
			this.moveDialog.setTitle("Move");
		}
		if (GlobalVariables.isTablet(this.getBaseContext())){
			message.setTextSize(30.0F);
		}
		
		this.moveDialog.setContentView(ll);
        
        moveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				moveDialog.show();
			}
		});
        
        // Switching view mode shows the other view, registers it and rebuilds a matching adapter.
        viewToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				//invert current state for storing to db
				listView = !listView;
				String afterClick ="after click " +  listView;
				GlobalVariables.logDebug();
				
		        // The choice is stored on the current user so onCreate and onResume pick it up
		        // again.
		        GlobalVariables.currentUser.showAsList = listView;
				
				if (listView) {
					viewToggleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.list));
				} else {
					viewToggleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.grid));
				}

				bookListView.setVisibility(View.GONE);
				bookGrid.setVisibility(View.GONE);
				if (listView){
					bookListView.setBackgroundResource(R.drawable.bg_frame);
					bookListView.setOnScrollListener(MyBookActivity.this);
					
					MyBookActivity.this.registerForContextMenu(bookListView);
					
					bookListView.setVisibility(View.VISIBLE);
					bookGrid.setVisibility(View.GONE);
				}else{
					bookGrid.setBackgroundResource(R.drawable.bg_frame);
					bookGrid.setOnScrollListener(MyBookActivity.this);
					
					MyBookActivity.this.registerForContextMenu(bookGrid);
					bookListView.setVisibility(View.GONE);
					bookGrid.setVisibility(View.VISIBLE);
				}
				
				// refreshBookList builds an adapter for the new mode before it is notified below.
				refreshBookList(false);
				
				if(listView){
					listAdapter.notifyDataSetChanged();
				}else{
					gridAdapter.notifyDataSetChanged();
				}
			}
		});
        
        
        // The collections must exist before loadBookMapFromDb, which fills shelfBooks and
        // thumbnailQueue.
        shelfBooks = new ArrayList();
        thumbnailQueue = new TreeMap();
        downloadQueue = new ArrayList();
        loadBookMapFromDb();
        
        deletedIds = new ArrayList();
        
        // The shelf screen also asks the server whether its list is current; the archive screen
        // only draws.
        if(!inArchive){
        	if ("CHARLIE".equals("ALPHA") && GlobalVariables.currentUser.index<=0) {
        		emptyText.setText("\n\t\tYou will not able to get the books until student verification process completed.\n\n\t\tPlease verify your student status by clicking at \"Student Verification\" button at the upper left of screen.");
		    }else{
		    	emptyText.setText(R.string.no_books);
		    }
        	
	        this.refreshBookList(true);
			//check for valid books		
			validateMyBooks();
			
		}else{
			emptyText.setText(R.string.no_archive_books);
			this.refreshBookList(true);
		}
        
        if ("CHARLIE".equals("ALPHA") && GlobalVariables.currentUser.index<=0) {
        	GlobalVariables.mainTab.updateActionButtonVisible();
		}else{
			GlobalVariables.mainTab.updateActionButton();
		}
        
        // The list views are hidden again after the refresh above; the refresh that onResume runs
        // through refreshListLayout sets them from the list's content.
        emptyText.setVisibility(View.INVISIBLE);
        
        if(!"BRAVO".equals("ALPHA")){
	        this.categoryLayout.setVisibility(View.INVISIBLE);
        }
        
        sortBar.setVisibility(View.GONE);
        toolbar.setVisibility(View.INVISIBLE);
        
        getResources().getStringArray(R.array.categorylist);
		
        // Exactly one of the sort spinner and the category spinner gets an adapter; tablets use
        // the multi_spinner layouts, phones pick the dropdown layout by API level 11.
        if ("BRAVO".equals("ALPHA")) {
        	
            ArrayAdapter adapter = ArrayAdapter.createFromResource( this,
            		R.array.sortlist, GlobalVariables.isTablet(this)?R.layout.multi_spinner:R.layout.spinner);
        
            if(GlobalVariables.isTablet(this)){
            	adapter.setDropDownViewResource(R.layout.multi_spinner_drop);
            }else{
            	if (android.os.Build.VERSION.SDK_INT >= 11)
            		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
            	else
            		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            }
            
            sortSpinner.setAdapter(adapter);
            sortSpinner.setOnItemSelectedListener(new SortSpinnerListener(this));
        }else{
        	
            ArrayAdapter adapter = ArrayAdapter.createFromResource( this,
            		R.array.categorylist, GlobalVariables.isTablet(this)?R.layout.multi_spinner:R.layout.spinner);
            if(GlobalVariables.isTablet(this)){
            	adapter.setDropDownViewResource(R.layout.multi_spinner_drop);
            }else{
	            if (android.os.Build.VERSION.SDK_INT >= 11)
	            	adapter.setDropDownViewResource(R.layout.spinner_dropdown);
	            else
	            	adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            }
            categorySpinner.setAdapter(adapter);
            categorySpinner.setOnItemSelectedListener(new CategorySpinnerListener(this));
        }
        getApplicationContext();
        // The keyboard is hidden at start, and the search box is wired to the search listeners.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0); 
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);		
		searchBox.setOnEditorActionListener(new ShelfSearchEditorActionListener(this));
		searchBox.addTextChangedListener(new ShelfSearchTextWatcher(this));
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the screen choice that onCreate reads back.
		outState.putBoolean("isInArchive", inArchive);
	}
	
	public final void removeDownload(int bookId){
		
		// Cleared first so the next book can start even if this one was still in flight.
		downloading = false;
		
		if(downloadQueue == null) downloadQueue = new ArrayList();
		int size = downloadQueue.size();
		for (int i = 0; i < size; i++) {
			int tmpI = ((Integer) downloadQueue.get(i)).intValue();
			if (tmpI == bookId){
				
				//if it end download guaranty request start next download
				if(this.currentBookId == bookId){
					//clear current downloadQueue item
					this.removeFromDownloadQueue(bookId);
					//check there's item left
					if(downloadQueue.size()>0){
						
						// After the current book leaves, the head of the queue is restarted
						// through redownloadBook; its server check reply finds currentBookId at
						// -99, makes that book current and starts it.
						int nextInQueue = ((Integer) downloadQueue.get(0)).intValue();
						this.redownloadBook(nextInQueue);
					}
				}else{
					this.removeFromDownloadQueue(bookId);
					
				}
				break;
			}
		}
		
		//updateList
		if(listView){
			this.listAdapter.notifyDataSetChanged();
		}else{
			this.gridAdapter.notifyDataSetChanged();
		}
		
		// The wake lock is released even when books remain queued; the next server check reply
		// acquires it again.
		if(this.wakeLock!=null){
			if(this.wakeLockHeld){
				this.wakeLockHeld = false;
				this.wakeLock.release();
			}
		}
		
	}
	
	/**
	 * Finds the last position holding the id (-99 when absent) and removes by position; when that
	 * book was current, currentBookId returns to -99 and bookFolderUrl is emptied so the next book
	 * fetches its own folder.
	 */
	private void removeFromDownloadQueue(int bookID){
		if(downloadQueue ==null){
			downloadQueue = new ArrayList();
		}
		
		int size = downloadQueue.size();
		int tmpID = -99;
		for (int i = 0; i < size; i++) {
			int iID = ((Integer) downloadQueue.get(i)).intValue();
			if (iID == bookID){
				tmpID = i;
			}
		}
		
		if(tmpID!=-99){
			downloadQueue.remove(tmpID);
		}
		
		//remove load
		if(this.currentBookId ==bookID){
			this.currentBookId =-99;
			this.bookFolderUrl = "";
		}
	}
	
	
	public final void markSyncValidationNeeded(boolean validity){
		needsSyncValidation = validity;
	}
	
	/**
	 * Struct request whose reply postForm returns directly, used by openBook; returns null when
	 * offline or when the server is marked invalid.
	 */
	private String fetchBookStructJson(int bookId){
		String jsonStr = null;
		if(!this.isNetworkAvailable()){
			if ("BRAVO".equals("ALPHA")){
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
        	}else{
        		showAlertMessage("No internet connection detected. Cannot download book");
        	}
		}else if(!GlobalVariables.serverValid){
			this.showAlertMessage("Unable to connect server. Cannot download book");
		}else{//connection is avalible
			
    		JSONObject jsonObjsend = new JSONObject();
    		
    		try {
    			jsonObjsend.put("token",GlobalVariables.currentUser.token);
    			jsonObjsend.put("book_id", bookId);
    			
    			String log2 = jsonObjsend.toString(2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
			jsonStr = this.postForm("https://www.ebookstore.example/private/meb/api/released/index.php", "MyBook", "bookStructDownload", jsonObjsend, 6000);				
			String jsonStrLog = "bookStructDownloadSync result: '"+jsonStr+"'";				
			GlobalVariables.logDebug();
		}
		return jsonStr;
	}

	public void onToggleSort(View v){
		
		// Tapping the already checked toggle checks it again, so a sort choice cannot be
		// unchecked; another toggle becomes the selection and re-sorts by name, author or
		// publisher.
		if(sortGroup.getCheckedRadioButtonId() == v.getId()){
			//an activity was current selected, set it as check
			((ToggleButton)v).setChecked(true);
		}else{
			//set activity as current selection
			sortGroup.check(v.getId());


			switch(v.getId()){
				case R.id.sort_name:
					sortMode = 0;
					refreshBookList(false);
				break;
				case R.id.sort_author:
					sortMode = 1;
					refreshBookList(false);
				break;
				case R.id.sort_publisher:
					sortMode = 2;
					refreshBookList(false);
				break;
				default:
				break;
			}
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
    	// Ids 1 and 2 are matched in onOptionsItemSelected; the order values place Sync My Shelf
    	// before Sign Out.
    	MenuItem signOutItem = menu.add(0, 1, 1, "Sign Out");
    	signOutItem.setIcon(R.drawable.closebt);
    	
    	MenuItem syncItem = menu.add(0, 2, 0, "Sync My Shelf");
    	syncItem.setIcon(android.R.drawable.ic_menu_rotate);

    	return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1:
        	logout();
        	break;
        case 2:
         	syncMyShelf(true);
        	break;
        default:
        	break;
        }
        // Every item is reported as handled.
        return true;
    }
	
	@Override
	public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Used by the thumbnail branch of onApiResult to redraw only when a downloaded cover is on
		// screen.
		firstVisibleIndex = firstVisibleItem;
		visibleCount = visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {		
	}

	@Override
	public final void onCleanup(){		
	}
	
	@Override
	public final void logout(){
		// Needs a connection and a valid server flag; the reply comes back as userLogout, and
		// onApiResult signs out on success.
		if(!this.isNetworkAvailable()){
			if ("BRAVO".equals("ALPHA")){
				showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
        	}else{
        		showAlertMessage("No internet connection detected. Cannot log out");
        	}			
		}else{
			if(!GlobalVariables.serverValid){
				this.showAlertMessage("Unable to connect server. Cannot log out");			
			}else{//connection is avalible
				int orientation = this.getResources().getConfiguration().orientation;
				boolean isS = (orientation ==android.content.res.Configuration.ORIENTATION_LANDSCAPE);
				if(!isS){
					if(loadingDialog!=null)
						if(loadingDialog.isShowing())
							loadingDialog.dismiss();
					
					loadingDialog = ProgressDialog.show(this, "Logout", "Signing out...", true, false);
				}
				JSONObject jsonObjsend = new JSONObject();
				
				try {
					jsonObjsend.put("token",GlobalVariables.currentUser.token);
					
					String log2 = jsonObjsend.toString(2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				BookDownloadStartTask bookDownloadStartTask = new BookDownloadStartTask("userLogout", "Users","userLogout", jsonObjsend, this,false);
				bookDownloadStartTask.execute("https://www.ebookstore.example/private/meb/api/released/index.php");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		GlobalVariables.logWarning();
		// A child activity returning MYBOOKInvalidToken signs the user out.
		if(resultCode == RESULT_OK && data!=null){
			String message = data.getStringExtra("message");			
			String messageStr = "MyBookActivity onActivityResult message: "+message;
			GlobalVariables.logDebug();
				
			if("MYBOOKInvalidToken".equals(message)){
				this.signOut();
			}
		}

		// This check runs for any result code; checkIsMyBooksValidAsync asks the server to
		// validate the list.
		if(data!=null){
			String message = data.getStringExtra("message");
			String messageStr = "MyBookActivity ---- message: "+message;
			GlobalVariables.logWarning();
			if("checkIsMyBooksValidAsync".equals(message)){
				//check with server isValidBook
				this.validateMyBooks();
			}
		}else{
			
			GlobalVariables.logWarning();
			
		}	
	}
	
	public final void clearDownloadQueue(){

		downloading = false;
		
		if(downloadQueue!=null){
			int size = downloadQueue.size();
			//reset this to prevent download overlap
			for(int i=0; i<size; i++){
				// The current book is removed first so removeFromDownloadQueue resets
				// currentBookId and bookFolderUrl.
				if(this.currentBookId == ((Integer)downloadQueue.get(i)).intValue() ){
					removeFromDownloadQueue(((Integer)downloadQueue.get(i)).intValue());
					break;
				}
			}
			// Then the head is removed size times, leaving the list empty.
			size = downloadQueue.size();
			for(int i = 0; i<size;i++){
				this.removeFromDownloadQueue(((Integer)downloadQueue.get(0)).intValue());
			}
			if(listView){
				this.listAdapter.notifyDataSetChanged();
			}else{
				this.gridAdapter.notifyDataSetChanged();
			}
			
			// The wake lock goes with the queue.
			if(this.wakeLock!=null){
				if(this.wakeLockHeld){
					this.wakeLockHeld = false;
					this.wakeLock.release();
				}
			}
		
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
						
		// Item ids match onCreateContextMenu: 1 deletes the book folder and downloads again, 2
		// moves between shelf and archive, 3 asks to delete from the account, 4 opens the store
		// page.
		if (item.getItemId() == 1)
		{	
				//delete folder of book if exist
				File bookFolder = new File(StoragePaths.appDir+GlobalVariables.currentUser.userName+File.separator+selectedBookId);
				if(bookFolder.isDirectory()){
					GlobalVariables.deleteDirectory(bookFolder);
				}
				
				this.redrawBooks();
		    	this.redownloadBook(selectedBookId);
		}
		else if (item.getItemId() == 2)
		{
			if(inArchive){
				moveBookToShelf();
			}else{
				moveBookToArchive();
			}
			
			GlobalVariables.markBookMapUpdated(); 
		}
		else if (item.getItemId() == 3)
		{
			this.confirmDeleteBooks(false);		
		}
		else if (item.getItemId() == 4)
		{
			int bookId = selectedBookId;
			if(!isNetworkAvailable()){
				if ("BRAVO".equals("ALPHA")){
					showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
	        	}else{
	        		showAlertMessage("No internet connection. Cannot load website.");
	        	}
				
			}else{				
				// A negative id opens nothing.
				if(bookId<0) return true;
				
				Intent iBookDetailIntent = new Intent(getApplicationContext(), StoreBookDetailActivity.class);
				iBookDetailIntent.putExtra("bookId",bookId);
				startActivityForResult(iBookDetailIntent,0);
			}
		}
		
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// No menu in edit mode. The long-pressed book becomes selectedBookId for the chosen item;
		// Buy appears only for samples on the shelf, and id 0, Cancel, has no handler.
		if(!editing){		
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			BookItem bookItem = null;
			if(listView){
				bookItem =  (BookItem)bookListView.getItemAtPosition(info.position);
			}else{
				bookItem =  (BookItem)bookGrid.getItemAtPosition(info.position);
			}
			menu.setHeaderTitle(bookItem.bookName);
			selectedBookId = bookItem.bookId;
			
			if(inArchive){
				menu.add(0, 2, 1, "Add this book to My Shelf");
			}else{
				if(bookItem.isSample)menu.add(0, 4, 0, "Buy this book");
				menu.add(0, 1, 1, "Re-download");
				menu.add(0, 2, 2, "Move this book to archive");
			}		
			menu.add(0, 3, 3, "Delete this book from account");
			menu.add(0, 0, 4, "Cancel");
		}	
	}
	
	@Override
	public void onResume()
	{
		// Cleared first so the download replies resume requesting further packs.
		this.paused = false;
		String className = this.getClass().getName();
		String onResumeClass = className+" ---- onResume";
		GlobalVariables.logDebug();
		
        getApplicationContext();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0); 
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		if (GlobalVariables.currentUser == null)GlobalVariables.initialize(this);
		// The shared cache can be empty after another screen cleared it, so it is reloaded here.
		if (GlobalVariables.bookMap == null ||GlobalVariables.bookMap.isEmpty() ) this.loadBookMapFromDb();

    	if (GlobalVariables.currentUser!=null)
    		listView = GlobalVariables.currentUser.showAsList;
    	
    	// Shows the right view and refreshes the list before the adapter step below.
    	this.refreshListLayout();

		// With an empty search the adapter is rebuilt straight from shelfBooks; since an empty
		// query makes displayedBooks the same list, the sort done in refreshBookList has already
		// ordered it.
		if(this.searchBox!=null && "".equals(this.searchBox.getText().toString()) &&
				this.shelfBooks!=null &&
				this.bookListView!=null && this.bookGrid!=null){
			this.displayedBooks =this.shelfBooks;
			
	        if(this.displayedBooks != null){
	    		BookItem[] bookItemArray = (BookItem[])displayedBooks.toArray(new BookItem[displayedBooks.size()]);
	    		if(listView){
	    			this.listAdapter = new MyBookArrayAdapter(this,bookItemArray);
	    			this.listAdapter.selectionMode = this.editing;
	    			this.listAdapter.showDownloads = this.inArchive;
	    			this.bookListView.setAdapter(this.listAdapter);
	    			this.bookListView.requestFocus();
	    		}else{
	    			this.gridAdapter = new BookGridAdapter(this,bookItemArray);
	    			this.gridAdapter.selectionMode = this.editing;
	    			this.gridAdapter.showDownloads = this.inArchive;
	    			this.bookGrid.setAdapter(this.gridAdapter);
	    			this.bookGrid.requestFocus();
	    		}
	    	}
		}
		
		 super.onResume();
	}
	
	public final void refreshListLayout(){
		boolean toRefresh = false;

		// Shows the view for the current mode, registers it for scrolling and the context menu,
		// then refreshes; a changed layout version forces a rebuild from bookMap.
		if(this.bookListView!=null && this.bookGrid!=null){
			if(listView){
				bookListView.setBackgroundResource(R.drawable.bg_frame);
				bookListView.setOnScrollListener(this);
			    this.registerForContextMenu(this.bookListView);
				
				bookListView.setVisibility(View.VISIBLE);
				bookGrid.setVisibility(View.GONE);
				viewToggleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.list));
			}else{
				bookGrid.setBackgroundResource(R.drawable.bg_frame);
				bookGrid.setOnScrollListener(this);
			    this.registerForContextMenu(this.bookGrid);
				
				bookListView.setVisibility(View.GONE);
				bookGrid.setVisibility(View.VISIBLE);
				viewToggleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.grid));
			}
			
			// reload from the book map when the layout version changed
			if(this.layoutVersion!=GlobalVariables.getLayoutVersion()){
				toRefresh = true;
				this.layoutVersion=GlobalVariables.getLayoutVersion();
			}
			this.refreshBookList(toRefresh);
		}
	}

	@Override
	protected void onPause() {
		// While paused, the pack download replies do not request further packs.
		this.paused = true;
		
		if (searchBox.getVisibility() == View.VISIBLE)
		{
			// The search is emptied so the next resume shows the full list.
			searchBox.setText("");
			getApplicationContext();
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0); 
		}
		super.onPause();
	}

}
