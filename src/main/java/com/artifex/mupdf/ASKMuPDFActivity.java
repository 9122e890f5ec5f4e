/*
 * Shows a book that is stored as numbered encrypted ".meb" pack files, each holding packSize
 * pages, in a paging reader with slide-in controls. onCreate reads the launch extras and the
 * user's saved page and reading direction from the mybooks table, opens the pack holding that page
 * through MuPDFCore (falling back to pack 0), and builds the reader in setupReader. It then calls
 * ensurePacksDownloaded, which finds the first missing pack, may first ask the server for the
 * folder URL and key, and starts a DownloadTask. onApiResult receives the "downloadBookByUrl/N"
 * result, refreshes the reader when pack N covers the current page or a neighbour, and calls
 * ensurePacksDownloaded again while packs are still missing. Per-page media files go through a
 * separate queue (enqueueMediaDownload, startDownload) with limited retries, and static accessors
 * give other code holding the activity its private fields.
 */
package com.artifex.mupdf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;
import com.belroto.meb.StoreAddCommentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PackRetryRunnable;
import unnamed.OrientationItemClickListener;
import unnamed.ColorModeItemClickListener;
import unnamed.ColorModeAdapter;
import unnamed.LayoutMode;
import unnamed.OrientationAdapter;
import unnamed.PageAdapter;
import unnamed.CryptoUtil;
import unnamed.SearchTextWatcher;
import unnamed.SearchResult;
import unnamed.PackFileFilter;
import unnamed.BusyDialog;
import unnamed.SearchEditorActionListener;
import unnamed.StoragePaths;
import unnamed.DownloadTask;
import unnamed.SearchKeyListener;
import unnamed.ShowTopBarListener;
import unnamed.PageFile;
import unnamed.MediaStruct;
import unnamed.ShowSeekBarListener;
import unnamed.ShowHandButtonListener;
import unnamed.ShowOrientationButtonListener;
import unnamed.ShowColorButtonListener;
import unnamed.ShowBottomButtonListener;
import unnamed.HideTopBarListener;
import unnamed.HideSeekBarListener;
import unnamed.HideHandButtonListener;
import unnamed.HideOrientationButtonListener;
import unnamed.HideColorButtonListener;
import unnamed.HideBottomButtonListener;
import unnamed.PdfReaderView;
import unnamed.ProgressCancelListener;
import unnamed.SearchTask;
import unnamed.ExitCancelListener;
import unnamed.SetTextRunnable;
import unnamed.HideViewRunnable;
import unnamed.HideViewAndRefreshRunnable;
import unnamed.ShowProgressRunnable;
import unnamed.StartDownloadRunnable;
import unnamed.PageSeekListener;
import unnamed.NumberPadder;

/**
 * Extends ASKActivity, from which it takes the paused flag and the unqualified helpers such as
 * postForm, isNetworkAvailable, checkServerValid, showAlertMessage and listFilesRecursive;
 * onApiResult and logout override the parent's versions.
 */
public class ASKMuPDFActivity extends ASKActivity

{
    /* The core rendering instance */
    private MuPDFCore muPdfCore;
    /**
     * Last path segment of the pack opened at start; it keys the "page"+fileName preference
     * written in onPause and onSaveInstanceState.
     */
    private String fileName;
    /**
     * Keyed by pack index as an Integer; this class only reads it (restoreCore and the offset
     * getters) and hands the same map to PageAdapter.
     */
    private HashMap coreCache = new HashMap();
    private ReaderView readerView;
    private View controlsView;
    /**
     * Flipped only by showControls and hideControls; when false it is saved as "ButtonsHidden" so
     * setupReader keeps the controls hidden after a restart.
     */
    private boolean controlsVisible;
    private TextView pageNumberView;
    private SeekBar pageSeekBar;

    private ImageButton handButton;
    private ImageButton orientationButton;
    private ImageButton colorModeButton;
    private ImageButton bottomButton;

    private ImageButton historyBackButton;
    private ImageButton historyForwardButton;
    private TextView titleView;
    private ViewSwitcher searchSwitcher;
    private ImageButton searchPrevButton;
    private ImageButton searchNextButton;
    EditText passwordField;
    private EditText searchField;
    /**
     * True between showSearch and hideSearch; saved as "SearchMode" so setupReader reopens the
     * search view.
     */
    private boolean searchMode;
    /**
     * A Handler built without a looper argument binds to the thread that constructs the activity;
     * getMainHandler exposes it.
     */
    private final Handler mainHandler = new Handler();
    private String bookId;
    /**
     * Left-padded copy of bookId; onCreate skips ensurePacksDownloaded when it or
     * paddedNativeBookId is null.
     */
    private String paddedBookId;
    private boolean landscape = false;
    private boolean isSample = false;
    /**
     * Read from mybooks.invert_read_direction. When true the pack scans run from the last pack
     * down, the page label counts from the end, and the loading label shows mirrored page numbers.
     */
    private boolean invertReadDirection = false;
    private String bookName;
    /**
     * Together with screenHeight, normalised in onCreate so the height is the longer side.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Starts from the "pageCount" extra (default 0) and is replaced by the server's page_count
     * when ensurePacksDownloaded fetches book details.
     */
    private int pageCount;
    /**
     * Pages per pack (default 1). Every page-to-pack conversion divides by it, so zero would make
     * those divisions throw ArithmeticException.
     */
    private int packSize;
    private int expectedNumOfPacks;
    /**
     * Folder from which onCreate opens packs and in which setupReader looks for
     * structmeb.structmeb.
     */
    private String bookFolderPath;
    /**
     * File name prefix; packFilePath and openFile append the pack number to it.
     */
    private String bookFileNamePattern;
    private AlertDialog.Builder dialogBuilder;
    private boolean downloadStarted = false;
    /**
     * Set just before a pack download starts and cleared when its result reaches onApiResult or
     * when startPackDownload has no folder URL. While it is set, ensurePacksDownloaded returns at
     * once, so this path starts one pack download at a time.
     */
    private boolean isPreloading = false;
    /**
     * Loaded from the user's useRightHand, where 0 means left hand; toggleRightHand flips it and
     * saves it.
     */
    private boolean rightHand = true;
    private String colorMode = "normal";
    /**
     * 0 auto, 1 portrait, 2 landscape, matching orientationLabels and the cases in
     * setOrientationMode; any other value is treated as auto.
     */
    private int orientation = 0;
    /**
     * preOptKey and optKey both go to MuPDFCore and PageAdapter; optKey may be replaced by the
     * server's opt_key.
     */
    private String preOptKey;
    private String optKey;

    /**
     * Set in onResume. Once true, each result intent carries the message
     * "checkIsMyBooksValidAsync"; during onCreate it is still false.
     */
    private boolean resumed = false;
    /**
     * Zero-based page index read from mybooks.current_page; the history buttons and setCurrentPage
     * update it, and saveCurrentPage writes it back.
     */
    private int currentPage;
    private Dialog orientationDialog;
    private Dialog colorModeDialog;
    /**
     * Names local pack files "<paddedNativeBookId>_<n>.meb", the names both ensurePacksDownloaded
     * and startPackDownload use.
     */
    private String paddedNativeBookId;
    /**
     * Base URL for pack downloads, null until the server's book_path arrives; startPackDownload
     * appends "<10-digit id>_<n>.meb" to it.
     */
    private String bookFolderUrl;
    /**
     * Encrypted form of optKey computed after the server reply; passed on to PageGridActivity.
     */
    private String encOptKey;
    private LinearLayout loadingLayout;
    private String nativeBookId;
    /**
     * "loading page X to Y" text built by startPackDownload; onRequestStatus appends the percent
     * to it.
     */
    private String loadingMessage = null;
    /**
     * Counts back-to-back attempts at the same media URL (lastDownloadUrl); startDownload gives up
     * once it reaches 5.
     */
    private int retryCount = 0;
    private String lastDownloadUrl;

    private LayoutMode layoutMode = LayoutMode.DEFAULT;

    /**
     * Index order matches the orientation values 0 to 2 handled by setOrientationMode.
     */
    private static String[] orientationLabels = { "Auto", "Portrait", "Landscape" };
    private static String[] colorModeLabels = { "Day Color Mode", "Sepia Color Mode", "Night Color Mode" };
    /**
     * The three mode strings that applyColorMode stores and that the icon checks look for.
     */
    public static String[] colorModeKeys = { "normal", "sepia", "night" };
    private LinearLayout downloadLayout;
    private ProgressBar downloadProgress;
    private TextView loadingText;

    /**
     * PageFile entries waiting for media download; the head is the one being fetched, and finished
     * or skipped entries are removed so the next head starts.
     */
    private ArrayList downloadQueue = new ArrayList();
    /**
     * URL last handed to startDownload; onApiResult sets it back to null when a media download
     * finishes.
     */
    private String currentDownloadUrl = null;

    private PageAdapter pageAdapter;

    /**
     * Negative request codes compared in onActivityResult: requestBack leads to onBackPressed,
     * requestExit stops handling.
     */
    public static int requestBack = -631;
    public static int requestExit = -632;
    public static int requestOther = -634;
    /**
     * Copy of bookId that names the per-user download folder appDir/userName/bookIdForFolder.
     */
    private String bookIdForFolder;
    /**
     * The running SearchTask; cancelTask cancels and clears it so only one search runs.
     */
    private AsyncTask progressTask;
    /**
     * Last percent acted on by onProgressUpdate; a repeat of the same value is ignored.
     */
    private int lastProgress = -1;

    /**
     * Returns null when the file is missing or MuPDFCore's constructor throws; on success it also
     * stores the core in muPdfCore. The pack id is taken from pageToOpen, not from the path, so
     * the caller must pass the path of the same pack: page 23 with packSize 10 gives id "2" and
     * name pattern+"2".
     */
    private MuPDFCore openFile(String path, int pageToOpen)
    {
        System.out.println("Trying to open "+ path);
        try
        {
            String openLog = "MuPDFCore openFile " + bookFileNamePattern + String.valueOf(pageToOpen/packSize) + ", bookId " + bookId;
            GlobalVariables.logError();
            File file = new File(path);
            // A missing file returns null without touching muPdfCore; onCreate then retries with
            // pack 0.
            if (!file.exists()) {
                return null;
            }
            String pageLog = "pageToOpen" + pageToOpen + "currentPage =" + currentPage + "packSize=" + packSize + "currpack =" + currentPage/packSize;
            muPdfCore = new MuPDFCore(path, new StringBuilder(String.valueOf(bookFileNamePattern)).append(String.valueOf(pageToOpen/packSize)).toString(), nativeBookId, String.valueOf(pageToOpen/packSize), preOptKey, optKey);
        } catch (Exception e){
            System.out.println(e);
            return null;
        }

        return muPdfCore;
    }

    /**
     * Both keyboard helpers tolerate a missing InputMethodManager but use searchField, so they
     * need setupReader to have built the controls first.
     */
    private void showKeyboard() {
        InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null)
            manager.showSoftInput(searchField, 0);
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null)
            manager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    /**
     * Runs the session check, reads the extras and the mybooks row, opens the core, builds the
     * reader, then starts any pack download. Each failed precondition (no user after initialize,
     * no dbHelper, no bookId or extras) sets RESULT_OK, clears keep-screen-on and finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        String createLog = "ASKMuPDFActivity" + this.hashCode()+" oncreate";
        GlobalVariables.logWarning();
        super.onCreate(savedInstanceState);
        // onPause empties GlobalVariables.currentUser, so the session is rebuilt from this
        // context; if it is still null the activity closes.
        if (GlobalVariables.currentUser==null){
            GlobalVariables.initialize(this);
                if (GlobalVariables.currentUser==null){
                    Intent intent = new Intent();
                    if (resumed)intent.putExtra("message", "checkIsMyBooksValidAsync");
                    this.setResult(RESULT_OK,intent);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    finish();
                    return;
                }

        }

        // Screen stays on while reading; every finishing path clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialogBuilder= new AlertDialog.Builder(this);
        bookId = getIntent().getStringExtra("bookIdStr");
        String bookFileNameWithoutExt = getIntent().getStringExtra("bookFileNameWithoutExt");
        String packNumStr = getIntent().getStringExtra("packNumStr");
        this.bookFolderPath = getIntent().getStringExtra("bookFolderPath");
        this.bookFileNamePattern = getIntent().getStringExtra("bookFileNamePattern");
        // Default of 1 when the extra is missing keeps the later divisions by packSize valid.
        this.expectedNumOfPacks = getIntent().getIntExtra("expectedNumOfPacks", 1);
        this.packSize = getIntent().getIntExtra("packSize", 1);
        this.bookName = getIntent().getStringExtra("bookName");
        this.preOptKey = getIntent().getStringExtra("preOptKey");
        this.optKey = getIntent().getStringExtra("optKey");
        this.pageCount = getIntent().getIntExtra("pageCount", 0);
        this.nativeBookId = getIntent().getStringExtra("nativeBookIdStr");

        if (bookId != null && getIntent().getExtras() != null) {
            paddedBookId=NumberPadder.padLeft(bookId, 10, "0");
            // Concatenating with "" turns a missing extra into the text "null", so this value is
            // not null.
            paddedNativeBookId=NumberPadder.padLeft( nativeBookId+"", 10, "0");
            bookIdForFolder=bookId;

            // A stored 0 means left hand; any other value means right hand.
            rightHand = (GlobalVariables.currentUser.useRightHand==0)?false:true ;
            colorMode = GlobalVariables.currentUser.colorMode;
            orientation =  GlobalVariables.currentUser.orientationMode;
            if (GlobalVariables.dbHelper==null){
                Intent intent = new Intent();
                if (resumed)intent.putExtra("message", "checkIsMyBooksValidAsync");
                this.setResult(RESULT_OK,intent);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                finish();
                return;
            }
            SQLiteDatabase mybooksDb = GlobalVariables.dbHelper.getReadableDatabase();
            // If several rows match, the last one's values win; if none match, isSample,
            // currentPage and invertReadDirection keep false, 0 and false.
            Cursor rs =    mybooksDb.rawQuery("SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;", new String[]{GlobalVariables.currentUser.userName, bookId});
            rs.moveToFirst();
            while(rs.isAfterLast() == false)
            {
                isSample = (rs.getInt(rs.getColumnIndex("is_sample")) != 0);
                currentPage = rs.getInt(rs.getColumnIndex("current_page"));
                invertReadDirection = rs.getInt(rs.getColumnIndex("invert_read_direction")) != 0;
                rs.moveToNext();
            }
            rs.close();
            mybooksDb.close();

            String currentPageLog = "onCreate ---- currentPage "+currentPage+" isInvertReadDireaction "+ invertReadDirection;
            GlobalVariables.logInfo();

            // Records the starting orientation; onConfigurationChanged keeps it current.
            landscape= (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

            Display display = this.getWindowManager().getDefaultDisplay();
            this.screenWidth = display.getWidth();
            this.screenHeight = display.getHeight();
            // Swaps so height is the longer side: a 1280x800 landscape display gives width 800 and
            // height 1280.
            if (this.screenHeight < this.screenWidth) {
                this.screenHeight = display.getWidth();
                this.screenWidth = display.getHeight();
            }


            // packFilePath takes a pack index: currentPage 23 with packSize 10 gives pack 2, i.e.
            // bookFolderPath/pattern2.meb.
            String path = this.packFilePath(currentPage/ packSize);
            path = Uri.decode(path);

            // Keeps the text after the last '/', or the whole path when there is none.
            int fileName_x = path.lastIndexOf('/');
            if (fileName_x != -1){ path = path.substring(fileName_x + 1); }
            this.fileName = new String(path);
            this.muPdfCore = this.openFile(Uri.decode(this.packFilePath(currentPage / packSize)), currentPage);

            // When the saved page's pack cannot be opened, pack 0 is opened as page 0; currentPage
            // itself is left as read. If both fail, setupReader returns without building a reader.
            if (this.muPdfCore == null) {this.muPdfCore = this.openFile(Uri.decode(this.packFilePath(0)), 0);}
            setupReader(savedInstanceState);
            if(invertReadDirection){
                // For right-to-left books the start is the last index, pageCount-1, so the centred
                // toast appears only when opening there.
                if (currentPage==pageCount-1){
                    Toast toast = Toast.makeText(this, "\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e40\u0e1b\u0e34\u0e14\u0e2d\u0e48\u0e32\u0e19\u0e08\u0e32\u0e01\u0e02\u0e27\u0e32\u0e44\u0e1b\u0e0b\u0e49\u0e32\u0e22\u0e15\u0e32\u0e21\u0e15\u0e49\u0e19\u0e09\u0e1a\u0e31\u0e1a", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                }
            }
            // Without both padded ids no pack name can be built, so no download is started.
            if (this.paddedNativeBookId == null || this.paddedBookId == null){
                return;
            }
            // Starts fetching the next missing pack, if any.
            ensurePacksDownloaded();

        }else{
            // No bookId or no extras: the activity closes with RESULT_OK.
            Intent intent = new Intent();
            if (resumed)intent.putExtra("message", "checkIsMyBooksValidAsync");
            this.setResult(RESULT_OK,intent);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            finish();

        }

    }

    // Looks for the first missing pack file and starts its download; returns false when all packs are present
    private boolean ensurePacksDownloaded(){
        // While a pack download is in flight, returns true without scanning.
        if (isPreloading){ return true;}

        // Ceil of an int quotient leaves it unchanged, so the remainder check adds the partial
        // last pack: 95 pages with packSize 10 give 9 + 1 = 10 packs.
        int compenPack = (int)Math.ceil(this.pageCount/ packSize);
        if(this.pageCount%packSize > 0) compenPack++;
        int targetPack = 0;
        String pathToBookDir=StoragePaths.appDir+GlobalVariables.currentUser.userName+ File.separator+bookIdForFolder;

        Boolean startDownload = false;
        // Right-to-left books read the last pack first: 95 pages with packSize 10 give (94)/10 =
        // 9.
        if (invertReadDirection) targetPack = (int) Math.ceil((this.pageCount-1) / packSize);

        String firstPackPath = pathToBookDir+"/"+paddedNativeBookId+"_"+targetPack+".meb";
        File firstPack = new File(firstPackPath);

        // The first pack in reading order is fetched before anything else.
        if (!firstPack.exists()) startDownload = true;
        // Up to three scans run, each only if the previous one found nothing missing; the first
        // missing pack becomes targetPack. Scan one goes from the current pack towards the end in
        // reading direction, so packs ahead of the reader come before earlier ones. Example: 10
        // packs, currentPage 42, left-to-right: packs 4 to 9 are checked, and if 6 is absent it is
        // the target.
        if(startDownload==false){
            if (!invertReadDirection){
                // (pageCount-1)/packSize is the last pack index: 95 pages with size 10 give 9.
                for(int i = currentPage/packSize; i <= Math.ceil((this.pageCount-1) / packSize);i++){
                    String bookPackPath = pathToBookDir+"/"+paddedNativeBookId+"_"+Integer.toString(i)+".meb";
                    File bookPack = new File(bookPackPath);

                    if (bookPack.exists()) {
                        startDownload = false;
                        String foundLog = "bookPackPath found in device: "+bookPackPath;
                    }else{
                        String notFoundLog = "bookPackPath not found: "+bookPackPath;
                        targetPack = i;
                        startDownload = true;

                        break;
                    }
                }
            }else{
                // Right-to-left scan from the current pack down to pack 0.
                for(int i = currentPage/packSize; i >= 0;i--){
                    String bookPackPath = pathToBookDir+"/"+paddedNativeBookId+"_"+Integer.toString(i)+".meb";
                    File bookPack = new File(bookPackPath);

                    if (bookPack.exists()) {
                        startDownload = false;
                        String foundLog = "bookPackPath found in device: "+bookPackPath;
                    }else{
                        String notFoundLog = "bookPackPath not found: "+bookPackPath;
                        targetPack = i;
                        startDownload = true;

                        break;
                    }
                }
            }
            String roundLog = "--------- 1 invert: "+invertReadDirection +" found: "+startDownload;
            GlobalVariables.logError();
        }

        // Scan two covers the whole book from its start in reading direction, catching packs
        // behind the current page.
        if (startDownload==false){
            if (!invertReadDirection){
                for(int i = 0; i <= Math.ceil((this.pageCount-1) / packSize);i++){
                    String bookPackPath = pathToBookDir+"/"+paddedNativeBookId+"_"+Integer.toString(i)+".meb";
                    File bookPack = new File(bookPackPath);
                    if (bookPack.exists()){
                        startDownload = false;
                        String foundLog = "bookPackPath found in device: "+bookPackPath;
                    }else{
                        String notFoundLog = "bookPackPath not found: "+bookPackPath;
                        targetPack = i;
                        startDownload = true;
                        break;
                    }
                }
            }else{
                // Right-to-left version starts at the last pack.
                for(int i = (int)Math.ceil((this.pageCount-1) / packSize); i >= 0;i--){
                    String bookPackPath = pathToBookDir+"/"+paddedNativeBookId+"_"+Integer.toString(i)+".meb";
                    File bookPack = new File(bookPackPath);
                    if (bookPack.exists()) {
                        startDownload= false;
                        String foundLog = "bookPackPath found in device: "+bookPackPath;
                    }else{
                        String notFoundLog = "bookPackPath not found: "+bookPackPath;
                        targetPack = i;
                        startDownload = true;
                        break;
                    }
                }
            }
            String roundLog = "--------- 2 invert: "+invertReadDirection +" found: "+startDownload;
            GlobalVariables.logError();
        }

        // Scan three walks indices 0 to compenPack-1 in reading direction.
        if (startDownload==false){
            if (!invertReadDirection){
                for(int i = 0; i < compenPack;i++){
                    String bookPackPath = pathToBookDir+"/"+paddedNativeBookId+"_"+Integer.toString(i)+".meb";
                    File bookPack = new File(bookPackPath);
                    if (bookPack.exists()) {
                        startDownload =false;
                        String foundLog = "bookPackPath found in device: "+bookPackPath;
                    }else{
                        String notFoundLog = "bookPackPath not found: "+bookPackPath;
                        targetPack = i;
                        startDownload = true;
                        break;
                    }
                }
            }else{
                for(int i = compenPack-1; i >= 0;i--){
                    String bookPackPath = pathToBookDir+"/"+paddedNativeBookId+"_"+Integer.toString(i)+".meb";
                    File bookPack = new File(bookPackPath);
                    if (bookPack.exists()) {
                        startDownload= false;
                        String foundLog = "bookPackPath found in device: "+bookPackPath;
                    }else{
                        String notFoundLog = "bookPackPath not found: "+bookPackPath;
                        targetPack = i;
                        startDownload = true;
                        break;
                    }
                }
            }
            String roundLog = "--------- 3 invert: "+invertReadDirection +" found: "+startDownload;
            GlobalVariables.logError();
        }
        // A missing pack was found. The server is asked for book details only when bookFolderUrl
        // is still unset, the network is up and the server is valid. If that step fails,
        // bookFolderUrl stays null and startPackDownload clears isPreloading and returns, so
        // nothing is downloaded this time.
        if (startDownload==true) {
            if (bookFolderUrl == null || bookFolderUrl=="") {
                GlobalVariables.logInfo();
                if (isNetworkAvailable()) {
                    checkServerValid();
                    if (GlobalVariables.serverValid) {
                        JSONObject jsonObjPack = new JSONObject();
                        try {
                            jsonObjPack.put("token", GlobalVariables.currentUser.token);
                            jsonObjPack.put("book_id", bookId);
                            jsonObjPack.put("app_id", "YOUR_APP_ID");
                            jsonObjPack.toString(2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String resultString;
                        // Sends the user's token and book id as the "bookDownloadStartMeb" action
                        // of the "MyBook" form; the reply is parsed as JSON with a status object.
                        resultString = postForm("https://api.bookstore.example/private/api/released/index.php","MyBook", "bookDownloadStartMeb", jsonObjPack, 4000);
                        try {
                            // A reply that is not JSON or lacks a field throws JSONException,
                            // which is printed and leaves every field unchanged.
                            JSONObject jsonObjRecv = new JSONObject(resultString);
                            String recvLog = "jsonObjRecv = "+jsonObjRecv.toString();
                            JSONObject status = jsonObjRecv.getJSONObject("status");

                            String message = status.getString("message");
                            // success must be a JSON boolean, since the value is cast directly.
                            boolean success = (boolean) status.get("success");
                            String successLog = "success = " + success;
                            String messageLog = "message = " + message;
                            if (success) {
                                // On success the reply replaces pageCount and optKey and sets
                                // bookFolderUrl, which later downloads reuse.
                                pageCount = jsonObjRecv.getInt("page_count");
                                optKey = jsonObjRecv.getString("opt_key");
                                bookFolderUrl = jsonObjRecv.getString("book_path");
                                String optKeyLog = "optKey from json = "+optKey;
                                String folderUrlLog = "bookFolderUrl from json = "+bookFolderUrl;
                                // userName + userId + optKey is encrypted under the device id, as
                                // ASKPdfViewerActivity reads it back. The result is stored as enc_optkey.
                                String sumString = GlobalVariables.currentUser.userName + GlobalVariables.currentUser.userId + optKey;

                                String sumLog = "sumStr = "+sumString;

                                String encOptKeyInput = GlobalVariables.deviceId.toString();
                                String encOptKeyStr = null;
                                // If encryption throws, enc_optkey is stored as null.
                                try {
                                    encOptKeyStr = CryptoUtil.encrypt(encOptKeyInput, sumString);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                encOptKey = encOptKeyStr;
                                SQLiteDatabase mybooksDb = GlobalVariables.dbHelper.getReadableDatabase();
                                mybooksDb = GlobalVariables.dbHelper.getWritableDatabase();
                                // page_count is written into the SQL text as an int; the key, user
                                // and book are bound as arguments.
                                mybooksDb.execSQL("UPDATE mybooks SET "
                                        + "page_count = " + pageCount
                                        + ", enc_optkey = ?"
                                        + " WHERE "
                                        + "user_name = ?"
                                        + " AND book_id = ?"
                                        + ";", new Object[]{encOptKeyStr, GlobalVariables.currentUser.userName, bookId});
                                mybooksDb.close();
                                GlobalVariables.markBookMapUpdated();

                            }else if ("MYBOOKInvalidToken".equals(message)){
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle("Connection Error");
                                builder.setIcon(R.drawable.ic_meb);
                                builder.setMessage("User's connect lost,please login again.\n\n \u0e01\u0e32\u0e23\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e02\u0e31\u0e14\u0e02\u0e49\u0e2d\u0e07 \u0e01\u0e23\u0e38\u0e13\u0e32 login \u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07");
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        logout();
                                    }
                                });
                                builder.show();
                            }else {
                                String failLog = "doBookDownloadStartMebSync fail message: " + message;
                                GlobalVariables.logWarning();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String encOptKeyLog = "doBookDownloadStartMebSync result encOptKey: " + encOptKey;
                        GlobalVariables.logInfo();
                    }
                }
            }

            // Set before the download starts so that calls arriving meanwhile return early.
            isPreloading = true;
            String downloadLog = "downloadBookByUrl invert"+invertReadDirection+" currentPage "+currentPage+" targetPack "+ targetPack;
            GlobalVariables.logError();

            startPackDownload(targetPack, 0);
            return true;
        }
        // False: every pack the scans checked is already on disk.
        return false;
    }

    /**
     * Builds the reader and its controls and does nothing when no core is open. It is public
     * because showPasswordDialog's Ok also calls it. The order matters: the reader and optional
     * media struct come first, then the adapter, the inflated controls and their listeners, the
     * saved page and control state from the bundle, and finally the content view.
     */
    public final void setupReader(Bundle savedInstanceState){
        if (this.muPdfCore == null) {return;}


        this.readerView = new PdfReaderView(this, this);

        boolean hasStruct = getIntent().getBooleanExtra("hasStruct",false);
        if (hasStruct){
            // The struct file sits next to the packs as structmeb.structmeb.
            String filePathString =  this.bookFolderPath+ File.separator + "structmeb.structmeb";
            File structFile = new File(filePathString);
            if (structFile.exists()){
                String createLog = "---- create struct on pageCount: "+this.pageCount;
                GlobalVariables.logVerbose();

                MediaStruct struct = new MediaStruct(readFileText(filePathString).toString(), this.bookFolderPath+File.separator,  this,this.pageCount);
                String mediaPathLog = "getMediaPath: "+struct.mediaPath;
                GlobalVariables.logWarning();
                this.readerView.setStruct(struct);
            }else{
                String noStructLog = "no struct file at "+filePathString+" pageCount "+this.pageCount;
                GlobalVariables.logWarning();
                // parseInt requires a numeric bookId; other text throws NumberFormatException.
                String structStr = fetchBookStruct(Integer.parseInt(this.bookId));
                String structLog = "before open book ----- structStr: "+structStr;
                GlobalVariables.logInfo();
                // fetchBookStruct returns null when offline or when the server is invalid, and
                // postForm returns "" on failure. No struct is set or saved then.
                if (structStr == null || structStr.length() == 0){
                    showAlertMessage("Cannot download media file");
                }else{
                    // The downloaded text is written to disk and read back only if the file now
                    // exists.
                    GlobalVariables.writeToFile(new StringBuilder(structStr), filePathString);
                    if (structFile.exists()){
                        String createLog = "---- create struct on sampleSize: "+ this.pageCount;
                        GlobalVariables.logVerbose();
                        MediaStruct struct = new MediaStruct(readFileText(filePathString).toString(), this.bookFolderPath, this, this.pageCount);
                        this.readerView.setStruct(struct);
                    }else{
                        String missingLog = "downloadBookMediaFile -------- structmeb file: "+filePathString+" doesn't exisit";
                        GlobalVariables.logWarning();
                    }
                }
            }
        }

        // PageAdapter gets the opened core, the shared coreCache and every pack setting it needs
        // to load other packs.
        this.pageAdapter= new PageAdapter(this, this.muPdfCore, this.coreCache, this.pageCount, this.bookFolderPath, this.bookFileNamePattern, this.expectedNumOfPacks,this.packSize,this.bookName,this.currentPage, bookId, landscape, preOptKey, optKey, nativeBookId);
        this.readerView.setAdapter(this.pageAdapter);
        // Inflated without a parent; it is added above the reader at the end of this method.
        this.controlsView = getLayoutInflater().inflate(R.layout.meb_reader_action_bar, null);
        this.titleView = ((TextView)this.controlsView.findViewById(R.id.title));
        this.pageSeekBar = ((SeekBar)this.controlsView.findViewById(R.id.pageSeekBar));
        this.colorModeButton = ((ImageButton)this.controlsView.findViewById(R.id.colormodeButton));
        // Substring checks, so any mode text containing "night" picks the night icon.
        if (colorMode.contains("night")){
            colorModeButton.setImageResource(R.drawable.icon_night_box_s);
        }else if (colorMode.contains("sepia")){
            colorModeButton.setImageResource(R.drawable.icon_tan_box_s);
        }else{
            colorModeButton.setImageResource(R.drawable.icon_normal_box_s);
        }
        this.handButton = ((ImageButton)this.controlsView.findViewById(R.id.handButton));
        if (rightHand){
            handButton.setImageResource(R.drawable.icon_righthand);
        }else{
            handButton.setImageResource(R.drawable.icon_lefthand);
        }
        orientationButton = ((ImageButton)this.controlsView.findViewById(R.id.orientationButton));
        // setOrientationMode sets this button's icon, so the button must be assigned first; it
        // also requests the screen orientation.
        setOrientationMode(orientation);
        bottomButton =  ((ImageButton)this.controlsView.findViewById(R.id.bottomButton));
        this.pageNumberView = ((TextView)this.controlsView.findViewById(R.id.pageNumber));
        this.historyBackButton= ((ImageButton)this.controlsView.findViewById(R.id.history_back_button));

        this.historyForwardButton = ((ImageButton)this.controlsView.findViewById(R.id.history_forward_button));
        this.controlsView.findViewById(R.id.outlineButton);
        this.controlsView.findViewById(R.id.commentButton).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                openComment();
            }
        });

        this.searchSwitcher= ((ViewSwitcher)this.controlsView.findViewById(R.id.switcher));
        this.searchPrevButton= ((ImageButton)this.controlsView.findViewById(R.id.search_back_button));
        this.searchNextButton= ((ImageButton)this.controlsView.findViewById(R.id.search_forward_button));
        this.searchField= ((EditText)this.controlsView.findViewById(R.id.searchText));

        // Every control starts invisible; showControls slides them in.
        this.searchSwitcher.setVisibility(View.INVISIBLE);
        pageNumberView.setVisibility(View.INVISIBLE);
        this.pageSeekBar.setVisibility(View.INVISIBLE);
        this.handButton.setVisibility(View.INVISIBLE);
        this.colorModeButton.setVisibility(View.INVISIBLE);
        orientationButton.setVisibility(View.INVISIBLE);
        bottomButton.setVisibility(View.INVISIBLE);
        bottomButton.setVisibility(View.INVISIBLE);

        // The download bar and loading row start GONE; startPackDownload shows the loading row.
        this.downloadLayout = (LinearLayout) this.controlsView.findViewById(R.id.download_layout);
        this.downloadProgress = (ProgressBar) this.controlsView.findViewById(R.id.download_progress);
        this.downloadLayout.setVisibility(View.GONE);

        this.loadingLayout = (LinearLayout) this.controlsView.findViewById(R.id.loading_layout);

        loadingText = (TextView)this.controlsView.findViewById(R.id.loading_text);
        loadingLayout.setVisibility(View.GONE);

        if(isSample){
            // Sample copies get " - sample" appended to the title.
            titleView.setText(bookName+" - sample");
        }else{
            titleView.setText(bookName);
        }
        this.pageSeekBar.setOnSeekBarChangeListener(new PageSeekListener(this));
        handButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // After switching hands the reader is set back to currentPage.
                toggleRightHand();
                readerView.setDisplayedViewIndex(currentPage);
            }
        });
        // Each picker is a Dialog holding one ListView of labels; the item listeners receive the
        // activity.
        orientationDialog = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view  = inflater.inflate(R.layout.meb_dialog_list, null, false);
        ListView lv = (ListView) view;
        lv.setOnItemClickListener(new OrientationItemClickListener(this));
        lv.setAdapter(new OrientationAdapter(this, this, orientationLabels));
        orientationDialog.setTitle("Select Orientation");
        orientationDialog.setContentView(lv);

        orientationButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                orientationDialog.show();
            }
        });
        colorModeDialog = new Dialog(this);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view  = inflater.inflate(R.layout.meb_dialog_list, null, false);
        lv = (ListView) view;
        lv.setOnItemClickListener(new ColorModeItemClickListener(this));
        lv.setAdapter(new ColorModeAdapter(this, this, colorModeLabels));
        colorModeDialog.setTitle("Select Color Mode");
        colorModeDialog.setContentView(lv);
        colorModeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                colorModeDialog.show();

            }
        });

        bottomButton.setOnClickListener(new View.OnClickListener()  {

            public void onClick(View v)
            {
                // The label "x/y" written by updatePageLabel gives the page total: "12/95" yields
                // lastPage 95. The text must contain '/', or indexing total[1] throws.
                String page = pageNumberView.getText().toString();
                String[] total = page.split("/");
                int lastPage = Integer.valueOf(total[1]).intValue();

                // Opens the page grid with request code 888; onActivityResult treats a
                // non-negative result code from it as the page index to show.
                Intent intent = new Intent(getApplicationContext(), PageGridActivity.class);
                intent.putExtra("readDirectionStr", (invertReadDirection)?"RL":"LR");
                intent.putExtra("pageCount", pageCount);
                intent.putExtra("bookId", bookId);
                intent.putExtra("currentPage", currentPage);
                intent.putExtra("mebImageFolderPath", bookFolderPath);
                intent.putExtra("optKey", optKey);
                intent.putExtra("nativeBookIdStr", nativeBookId);
                intent.putExtra("bookFolderPath", bookFolderPath);
                intent.putExtra("bookFileNamePattern", bookFileNamePattern);
                intent.putExtra("preOptKey", preOptKey);
                intent.putExtra("pageCount", pageCount);


                intent.putExtra("bookName", bookName);
                intent.putExtra("hasStruct", getIntent().getBooleanExtra("hasStruct",false));
                intent.putExtra("isSample", isSample);
                intent.putExtra("expectedMeabPack", expectedNumOfPacks);
                intent.putExtra("packSize", packSize);
                intent.putExtra("lastPage", lastPage);
                intent.putExtra("rightHand", rightHand);
                intent.putExtra("encOptKey", encOptKey);
                // Sent as the enum's ordinal rather than the enum itself.
                intent.putExtra("layoutMode",layoutMode.ordinal());
                intent.putExtra("isLandscape",landscape);
                startActivityForResult(intent, 888);

            }
        });

        this.historyBackButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                if (muPdfCore != null) {
                    // The page shown now becomes the search start before the task runs.
                    currentPage = readerView.getDisplayedViewIndex();
                    // Steps to the previous hit, as the search buttons below do.
                    startPageTask(-1);
                }
            }
        });

        this.historyForwardButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                if (muPdfCore != null) {
                    // Steps forward (+1) from the page shown now.
                    currentPage = readerView.getDisplayedViewIndex();
                    startPageTask(1);
                }

            }
        });

        // Both search step buttons start disabled.
        this.searchPrevButton.setEnabled(false);
        this.searchNextButton.setEnabled(false);
        this.searchField.addTextChangedListener(new SearchTextWatcher(this));
        this.searchField.setOnEditorActionListener(new SearchEditorActionListener(this));
        this.searchField.setOnKeyListener(new SearchKeyListener(this));
        this.searchPrevButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Direction -1 searches backwards from the current page and +1 forwards, via
                // startPageTask.
                startPageTask(-1);
            }
        });
        this.searchNextButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                startPageTask(1);
            }
        });
        // Opens at the saved page index.
        this.readerView.setDisplayedViewIndex(currentPage);
        // Controls are shown unless a saved state marked them hidden.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("ButtonsHidden", false))
            this.showControls();

        if (savedInstanceState != null && savedInstanceState.getBoolean("SearchMode", false))
            this.showSearch();
        // RelativeLayout draws children in the order added, so the controls lie on top of the
        // reader.
        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(this.readerView);
        layout.addView(this.controlsView);
        layout.setBackgroundResource(R.color.white_main_color);

        setContentView(layout);
    }

    @Override
    public void onDestroy() {
        String destroyLog = "ASKMuPDFActivity" + this.hashCode() + " onDestroy";
        GlobalVariables.logWarning();

        if (this.muPdfCore != null) {
            muPdfCore.b();

        }
        muPdfCore = null;

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        String stopLog = "ASKMuPDFActivity" + this.hashCode()+" onStop";
        GlobalVariables.logWarning();

        super.onStop();
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        MuPDFCore mycore = muPdfCore;
        muPdfCore =null;
        return mycore;

    }

    @Override
    protected void onStart() {
        String startLog = "ASKMuPDFActivity" + this.hashCode()+" onStart";
        GlobalVariables.logWarning();
        super.onStart();
    }

    @Override
    protected void onPause()
    {
        String pauseLog = "ASKMuPDFActivity" + this.hashCode()+" onPause";
        GlobalVariables.logWarning();

        super.onPause();

        // A running search task is cancelled first.
        this.cancelTask();
        GlobalVariables.logDebug();
        // Calls h() on the reader, then pauses each WebView from i() through reflection and clears
        // that list; any reflection failure is only printed.
        if (readerView != null){
            readerView.h();
            ArrayList pages = readerView.i();
            Iterator iter = pages.iterator();
            while (iter.hasNext())
            {
                WebView wv = (WebView)iter.next();
                try {
                    Class.forName("android.webkit.WebView")
                            .getMethod("onPause", (Class[])null)
                            .invoke(wv, (Object[])null);

                } catch(ClassNotFoundException cnfe) {
                    cnfe.printStackTrace();
                } catch(NoSuchMethodException nsme) {
                    nsme.printStackTrace();
                } catch(InvocationTargetException ite) {
                    ite.printStackTrace();
                } catch (IllegalAccessException iae) {
                    iae.printStackTrace();
                }

            }
            pages.clear();
        }
        if (fileName != null && readerView != null) {
            // getPreferences is private to this activity; the key is "page"+fileName.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("page" + fileName, readerView.getDisplayedViewIndex());
            edit.commit();
        }
        // Dropping the user and closing the database here is why onResume, saveCurrentPage and
        // onApiResult rebuild the session before use.
        GlobalVariables.currentUser=null;
        GlobalVariables.dbHelper.close();

    }

    @Override
    protected void onResume()
    {
        String resumeLog = "ASKMuPDFActivity" + this.hashCode()+" onResume";
        GlobalVariables.logWarning();

        this.resumed=true;
        if (GlobalVariables.currentUser==null){
            GlobalVariables.initialize(this);
            if (GlobalVariables.currentUser==null){
                Intent intent = new Intent();
                if (resumed)intent.putExtra("message", "checkIsMyBooksValidAsync");
                this.setResult(RESULT_OK,intent);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                finish();
                return;
            }
        }
        // setupReader builds no readerView when no pack opens (a missing pack or a wrong key).
        if (readerView != null) readerView.requestLayout();
        super.onResume();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (fileName != null && readerView != null) {
            outState.putString("FileName", fileName);

            // Store current page in the prefs against the file name,
            // so that we can pick it up each time the file is loaded
            // Other info is needed only for screen-orientation change,
            // so it can go in the bundle
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("page" + fileName, readerView.getDisplayedViewIndex());
            edit.commit();
        }

        // setupReader reads this key to keep the controls hidden after a restart.
        if (!controlsVisible)
            outState.putBoolean("ButtonsHidden", true);

        if (searchMode)
            outState.putBoolean("SearchMode", true);
    }

    @Override
    public void onConfigurationChanged(Configuration myConfig) {
        super.onConfigurationChanged(myConfig);

// Checks orientation

        if (myConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        } else if (myConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        GlobalVariables.logInfo();
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // The Menu key toggles the controls and is consumed; other keys go to the parent.
                if (!controlsVisible)
                {
                    showControls();
                }
                else
                {
                    hideControls();
                }
                handled = true;
                break;

        }
        if (!handled)
            handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    protected final void openComment(){
        Intent intent = new Intent(this.getApplicationContext(),StoreAddCommentActivity.class);
        // Sends the book id as a boxed Integer, so bookId must be numeric.
        intent.putExtra("bookId", Integer.valueOf(bookId));
        this.startActivity(intent);
    }
    /**
     * progress is a zero-based index. Left-to-right shows progress+1; right-to-left counts from
     * the end: with 95 pages, index 0 shows "95/95" and index 94 shows "1/95". Nothing changes
     * without a core.
     */
    public final void updatePageLabel(int progress){
        if (muPdfCore != null) {
            if (this.invertReadDirection)
                pageNumberView.setText(String.format("%d/%d", this.pageCount-progress, this.pageCount));
            else
                pageNumberView.setText(String.format("%d/%d", progress+1, this.pageCount));
        }
    }

    /**
     * Runs only with a core and when hidden. It refreshes the label and seek bar from the
     * displayed index, then slides each control in over 200 ms: the top bar from above by its
     * height, the rest from below.
     */
    public final void showControls() {
        if (muPdfCore == null) {
            return;
        }
        if (!this.controlsVisible) {
            this.controlsVisible = true;
            int progress = readerView.getDisplayedViewIndex();
            updatePageLabel(progress);
            // Max pageCount-1 makes seek positions equal page indices 0 to pageCount-1.
            pageSeekBar.setMax(pageCount-1);
            pageSeekBar.setProgress(progress);
            // In search mode the field regains focus and the keyboard returns.
            if (searchMode)
            {
                searchField.requestFocus();
                showKeyboard();
            }

            Animation anim;
            anim = new TranslateAnimation(0, 0, -this.searchSwitcher.getHeight(), 0);
            anim.setDuration(200);
            anim.setAnimationListener(new ShowTopBarListener(this));
            searchSwitcher.startAnimation(anim);

            anim = new TranslateAnimation(0, 0, pageSeekBar.getHeight(), 0);
            anim.setDuration(200);
            anim.setAnimationListener(new ShowSeekBarListener(this));
            this.pageSeekBar.startAnimation(anim);

            anim = new TranslateAnimation(0, 0, handButton.getHeight(), 0);
            anim.setDuration(200);
            anim.setAnimationListener(new ShowHandButtonListener(this));
            this.handButton.startAnimation(anim);

            anim = new TranslateAnimation(0, 0, orientationButton.getHeight(), 0);
            anim.setDuration(200);
            anim.setAnimationListener(new ShowOrientationButtonListener(this));
            this.orientationButton.startAnimation(anim);

            anim = new TranslateAnimation(0, 0, colorModeButton.getHeight(), 0);
            anim.setDuration(200);
            anim.setAnimationListener(new ShowColorButtonListener(this));
            this.colorModeButton.startAnimation(anim);
            anim = new TranslateAnimation(0, 0, bottomButton.getHeight(), 0);
            anim.setDuration(200);
            anim.setAnimationListener(new ShowBottomButtonListener(this));
            this.bottomButton.startAnimation(anim);

        }
    }

    /**
     * Mirror of showControls: slides the top bar up and the rest down over 200 ms, hides the
     * keyboard and sets the window to full screen.
     */
    public final void hideControls(){
        if (this.controlsVisible) {
            this.controlsVisible = false;
            hideKeyboard();
            Animation anim;
            anim = new TranslateAnimation(0, 0, 0, -searchSwitcher.getHeight());
            anim.setDuration(200);
            anim.setAnimationListener(new HideTopBarListener(this));
            this.searchSwitcher.startAnimation(anim);

            anim = new TranslateAnimation(0, 0, 0, pageSeekBar.getHeight());
            anim.setDuration(200);
            anim.setAnimationListener(new HideSeekBarListener(this));
            this.pageSeekBar.startAnimation(anim);

            anim = new TranslateAnimation(0, 0, 0, handButton.getHeight());
            anim.setDuration(200);
            anim.setAnimationListener(new HideHandButtonListener(this));
            this.handButton.startAnimation(anim);

            anim = new TranslateAnimation(0, 0, 0, orientationButton.getHeight());
            anim.setDuration(200);
            anim.setAnimationListener(new HideOrientationButtonListener(this));
            this.orientationButton.startAnimation(anim);

            anim = new TranslateAnimation(0, 0, 0, colorModeButton.getHeight());
            anim.setDuration(200);
            anim.setAnimationListener(new HideColorButtonListener(this));
            this.colorModeButton.startAnimation(anim);

            anim = new TranslateAnimation(0, 0, 0, bottomButton.getHeight());
            anim.setDuration(200);
            anim.setAnimationListener(new HideBottomButtonListener(this));
            this.bottomButton.startAnimation(anim);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Pairs with hideSearch: showNext and showPrevious move the switcher one child each way, so
     * the calls must alternate.
     */
    final void showSearch() {
        searchMode = true;
        searchField.requestFocus();
        showKeyboard();
        searchSwitcher.showNext();
    }

    final void hideSearch() {
        searchMode = false;
        hideKeyboard();
        searchSwitcher.showPrevious();
        // Clears the static last search result before calling d() on the reader.
        SearchResult.lastResult = null;
        readerView.d();
    }

    @Override
    protected void onActivityResult (int requestCode,int resultCode, Intent data){
        GlobalVariables.logInfo();

        if (requestCode == requestBack){
            GlobalVariables.logError();
            onBackPressed();
        }else if (requestCode == requestExit){
            GlobalVariables.logError();
        }else {
            if(resultCode>=0){
                readerView.setDisplayedViewIndex(resultCode);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        String rateLog = "GlobalVariables.currentUser.getHasRateAppShown() "+GlobalVariables.currentUser.hasRateAppShown+" isResumed "+resumed;
        GlobalVariables.logError();
        if (GlobalVariables.currentUser.hasRateAppShown==0){
            int countBook = 0;
            boolean needRating = false;
            SQLiteDatabase mybooksDb = GlobalVariables.dbHelper.getReadableDatabase();
            String sqlRated = "SELECT book_id, related_book, related_score FROM mybooks WHERE user_name = ? AND is_sample = 0 ";
            Cursor resultRated =null;
            try{
                resultRated = mybooksDb.rawQuery(sqlRated, new String[]{String.valueOf(GlobalVariables.currentUser.userName)});
            }catch (Exception e){
                String errorMsg = e.getMessage();
                GlobalVariables.logError();
            }
            countBook = resultRated.getCount();
            // Example: 3 owned books exit directly; 4 books show the rating dialog once.
            if (countBook < 4){
                needRating = false;
            }else{
                needRating = true;
            }
            resultRated.close();
            mybooksDb.close();
            if(needRating==false){
                String exitLog = "Exit viewer, currentPage = "+currentPage;
                Intent returnIntent = new Intent();
                returnIntent.putExtra("currentPage", (int)currentPage);
                if (resumed)returnIntent.putExtra("message", "checkIsMyBooksValidAsync");

                setResult(RESULT_CANCELED,returnIntent);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                this.finish();
            }else{
                GlobalVariables.currentUser.hasRateAppShown=1;
                SQLiteDatabase mybookDb = GlobalVariables.dbHelper.getWritableDatabase();
                try{
                    mybookDb.execSQL("UPDATE users SET rate_app_shown = 1 WHERE user_name = ?;", new Object[]{GlobalVariables.currentUser.userName});
                }finally{
                    mybookDb.close();
                }
                GlobalVariables.logError();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_meb);
                builder.setPositiveButton("No, Thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("currentPage", currentPage);
                        if (resumed)returnIntent.putExtra("message", "checkIsMyBooksValidAsync");
                        ASKMuPDFActivity.this.setResult(RESULT_CANCELED,returnIntent);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        ASKMuPDFActivity.this.finish();
                    }
                });
                // Tries to open the app's market details page, then exits like the other button; a
                // failure to open it is only printed.
                builder.setNegativeButton("Rate Pulse Magazine", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                            startActivity(goToMarket);
                        }catch (Exception eg)
                        {eg.printStackTrace();}
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("currentPage", currentPage);
                        if (resumed)returnIntent.putExtra("message", "checkIsMyBooksValidAsync");
                        ASKMuPDFActivity.this.setResult(RESULT_CANCELED,returnIntent);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        ASKMuPDFActivity.this.finish();

                    }
                });
                // Dismissing the dialog is handled by ExitCancelListener.
                builder.setOnCancelListener( new ExitCancelListener(this));
                builder.setTitle("Rate Pulse Magazine");
               // Each comparison is between two different string literals, so it is false and the
               // else message is set.
               if("ASK".equals("NIP") || "ASK".equals("CUB") || "ASK".equals("ABC")){builder.setMessage("Please help us rate Pulse Magazine,. It takes less than a minute. Thank you for your support!");}
              else{builder.setMessage("\u0e16\u0e49\u0e32\u0e04\u0e38\u0e13\u0e25\u0e2d\u0e07\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19 Pulse Magazine \u0e41\u0e25\u0e49\u0e27 \u0e40\u0e01\u0e34\u0e14\u0e16\u0e39\u0e01\u0e08\u0e23\u0e34\u0e15\u0e2d\u0e22\u0e48\u0e32\u0e07\u0e08\u0e31\u0e07 \u0e2d\u0e22\u0e48\u0e32\u0e25\u0e37\u0e21\u0e42\u0e2b\u0e27\u0e15\u0e43\u0e2b\u0e49\u0e04\u0e30\u0e41\u0e19\u0e19\u0e01\u0e31\u0e19\u0e19\u0e30\u0e04\u0e30 \u0e40\u0e23\u0e32\u0e08\u0e30\u0e41\u0e2d\u0e1a\u0e1b\u0e25\u0e37\u0e49\u0e21\u0e04\u0e38\u0e13\u0e2d\u0e22\u0e48\u0e32\u0e07\u0e41\u0e23\u0e07");}
                builder.show();
            }

        }else{
            String exitLog = "Exit viewer, currentPage = "+currentPage;
            Intent returnIntent = new Intent();
            returnIntent.putExtra("currentPage", (int)currentPage);
            if (resumed)returnIntent.putExtra("message", "checkIsMyBooksValidAsync");
            this.setResult(RESULT_CANCELED,returnIntent);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.finish();
        }


    }

    /**
     * Needs a core. It cancels any earlier task so only one runs, then starts a SearchTask with
     * the direction passed by the buttons (-1 or 1), showing a horizontal BusyDialog with max
     * pageCount that can be cancelled.
     */
    public final void startPageTask(int page) {
        hideKeyboard();
        if (muPdfCore == null)
            return;
        cancelTask();
        BusyDialog mSearchTaskDialog = new BusyDialog(this);
        mSearchTaskDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mSearchTaskDialog.setTitle(this.getString(R.string.searching_));
        mSearchTaskDialog.setOnCancelListener(new ProgressCancelListener(this));
        mSearchTaskDialog.setMax(pageCount);
        this.progressTask = new SearchTask(this, mSearchTaskDialog);
        Integer params [] = new Integer[1];
        params[0] = new Integer(page);
        progressTask.execute(params);
    }

    /**
     * Writes currentPage to mybooks.current_page for this user and book, restoring the session
     * first. With no user or no dbHelper it closes the activity instead.
     */
    public final void saveCurrentPage() {
        if (GlobalVariables.currentUser==null){
            GlobalVariables.initialize(this);
            if (GlobalVariables.currentUser==null){
                Intent intent = new Intent();
                if (resumed)intent.putExtra("message", "checkIsMyBooksValidAsync");
                this.setResult(RESULT_OK,intent);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                finish();
                return;
            }
        }
        if (GlobalVariables.dbHelper==null){
            Intent intent = new Intent();
            if (resumed)intent.putExtra("message", "checkIsMyBooksValidAsync");
            this.setResult(RESULT_OK,intent);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            finish();
        }else{
            SQLiteDatabase mybooksDb = GlobalVariables.dbHelper.getWritableDatabase();
            try{
                mybooksDb.execSQL("UPDATE mybooks SET "
                        + "current_page = " + this.currentPage
                        + " WHERE "
                        + "user_name = ?"
                        + " AND book_id = ?"
                        + ";", new Object[]{GlobalVariables.currentUser.userName, bookId});
                GlobalVariables.markBookMapUpdated();
            }  finally {
                mybooksDb.close();
            }
        }
    }

    /**
     * The parameter is a pack index in every call here: 2 gives bookFolderPath/pattern2.meb.
     */
    private String packFilePath(int pageNo) {
        return  this.bookFolderPath+ File.separator+this.bookFileNamePattern+pageNo+".meb";
    }

    private String fetchBookStruct(int bookIdNumber) {
        String resultString = null;
        // Shows an alert and returns null when offline or when the server is marked invalid; the
        // first branch compares two different literals, so the second message is shown.
        if (!isNetworkAvailable()) {
            if ("NIP".equals("ASK")) {
                showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
            } else {
                showAlertMessage("No internet connection detected. Cannot download book");
            }
        } else if (!GlobalVariables.serverValid) {
            showAlertMessage("Unable to connect server. Cannot download book");
        } else {
            JSONObject jsonObjStruct = new JSONObject();
            try {
                jsonObjStruct.put("token", GlobalVariables.currentUser.token);
                jsonObjStruct.put("book_id", bookIdNumber);
                jsonObjStruct.toString(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sends the token and numeric book id as the "bookStructDownload" action.
            resultString = postForm("https://api.bookstore.example/private/api/released/index.php", "MyBook", "bookStructDownload", jsonObjStruct, 6000);
            String structLog = "bookStructDownloadSync result: '" + resultString + "'";
            GlobalVariables.logInfo();
        }
        return resultString;
    }

    /**
     * This is the coreCache key for a page, the pack that holds it. With packSize 10, indices 0 to 9
     * map to 0.
     */
    private int pageToPack(int currentPage){
        return (currentPage / this.packSize);
    }

    public final void cancelTask()
    {
        // cancel(true) allows the task to be interrupted; clearing the field makes repeated calls
        // do nothing.
        if (progressTask != null)
        {
            progressTask.cancel(true);
            progressTask = null;
        }
    }

    /**
     * Takes the cached core for the current page's pack; when none is cached, calls f() on the
     * reader instead.
     */
    public final void restoreCore() {
        if (this.coreCache != null) {
            this.muPdfCore = ((MuPDFCore)this.coreCache.get(Integer.valueOf(pageToPack(this.currentPage))));
            if (this.muPdfCore == null)
                readerView.f();
        }
    }

    private static StringBuilder readFileText(String filePath){

        if(filePath.startsWith("file:///")){
            filePath = filePath.replace("file:///","");
        }
        Scanner scanner = null;
        StringBuilder structStringBuilder = new StringBuilder();
        String ls = System.getProperty("line.separator");
        FileInputStream structInputStream = null;
        try {
            structInputStream = new FileInputStream(filePath);
            scanner = new Scanner(structInputStream);

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        }
        try {
            while (scanner.hasNextLine()) {
                structStringBuilder.append(scanner.nextLine() + ls);
            }

        } finally {
            // Closing the Scanner also closes the FileInputStream it wraps.
            scanner.close();
        }
        return structStringBuilder;
    }

    @Override
    protected final void logout(){
        GlobalVariables.logInfo();
        Intent intent = new Intent();
        intent.putExtra("message", "MYBOOKInvalidToken");
        this.setResult(RESULT_OK,intent);
        this.finish();
    }

    @Override
    public final void onProgressUpdate(int progress, int page) {
        if (this.lastProgress!=progress){
            if (page != currentPage+1) {runOnUiThread(new HideViewRunnable(this));}
            else{
                this.lastProgress=progress;
                String progressLog = "getASKAsyncTaskMediaProgressUpdate : "+ progress;
                GlobalVariables.logDebug();
                if (downloadLayout != null){
                    if (progress == 100){
                        GlobalVariables.logDebug();
                        runOnUiThread(new HideViewAndRefreshRunnable(this));
                    }else {
                        runOnUiThread(new ShowProgressRunnable(this,progress));
                        GlobalVariables.logDebug();
                    }
                }else{
                    GlobalVariables.logWarning();
                }
            }
        }
    }

    @Override
    public final void onRequestStatus(int percent){
        if (loadingLayout != null && loadingText != null){
            String message = loadingMessage + "\t...\t"+percent+"%";
            if (!loadingText .getText().toString().equals(message)){
                runOnUiThread(new SetTextRunnable(this, message));
            }
            String statusLog = "getASKAsyncTaskProgressUpdate : "+ message;
            GlobalVariables.logDebug();
        }


    }

    /**
     * Returns field d of the cached core for the current page's pack, or -1 when none is cached;
     * the int key is boxed to an Integer, matching restoreCore.
     */
    public final float getPageOffsetX(){
        MuPDFCore core = null;
        if (coreCache != null){
            core =(MuPDFCore) coreCache.get(pageToPack(this.currentPage));
            return (core != null)? core.d: -1;
        }else {
           return -1;
        }
    }
    /**
     * Same lookup as getPageOffsetX, returning field e, or -1 when no core is cached.
     */
    public final float getPageOffsetY(){
        MuPDFCore core = null;
        if (coreCache != null){
             core =(MuPDFCore) coreCache.get(pageToPack(this.currentPage));
            return (core != null)?core.e:-1;
        }else{
            return -1;
        }
    }

    /**
     * Sets the icon and requests the screen orientation but does not store pos; setOrientation
     * stores it.
     */
    public final void setOrientationMode(int pos) {
        switch (pos) {
            case 1:
                orientationButton.setImageResource(R.drawable.icon_phone_w_camera_s);
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case 2:
                orientationButton.setImageResource(R.drawable.icon_rotate_s);
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                orientationButton.setImageResource(R.drawable.icon_auto_s);
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                break;
        }
    }

    /**
     * Reduces the text to one of colorModeKeys, updates the icon, saves the mode on the user in
     * memory and in users.colorMode, then redisplays the current page. It does not set the
     * activity's colorMode field; setColorMode does.
     */
    public static void applyColorMode(ASKMuPDFActivity  activity, String colorMode) {
        String colorModeStr = "normal";
        if (colorMode.contains("sepia")){
            colorModeStr = "sepia";
            activity.colorModeButton.setImageResource(R.drawable.icon_tan_box_s);

        }else if (colorMode.contains("night")){
            colorModeStr = "night";
            activity.colorModeButton.setImageResource(R.drawable.icon_night_box_s);

        }else{
            colorModeStr = "normal";
            activity.colorModeButton.setImageResource(R.drawable.icon_normal_box_s);

        }
        GlobalVariables.currentUser.colorMode = colorModeStr;
        SQLiteDatabase mybooksDb = GlobalVariables.dbHelper.getWritableDatabase();
        try{
            mybooksDb.execSQL("UPDATE users SET colorMode = ? WHERE user_name = ?;", new Object[]{colorModeStr, GlobalVariables.currentUser.userName});
        }finally {
            mybooksDb.close();
        }
        activity.readerView.setDisplayedViewIndex(activity.currentPage);
    }

    /**
     * Flips the hand setting, updates its icon and saves it as 1 or 0 on the user in memory and in
     * users.useRightHand.
     */
    protected final void toggleRightHand() {
        rightHand = !rightHand;
        if (rightHand){
            handButton.setImageResource(R.drawable.icon_righthand);
        }else{ handButton.setImageResource(R.drawable.icon_lefthand);}
        int tempRightHand = (rightHand)?1:0;
        GlobalVariables.currentUser.useRightHand = tempRightHand;
        SQLiteDatabase mybooksDb = GlobalVariables.dbHelper.getWritableDatabase();
        try{
            mybooksDb.execSQL("UPDATE users SET useRightHand = ? WHERE user_name = ?;", new Object[]{String.valueOf(tempRightHand), GlobalVariables.currentUser.userName});
        }finally {
            mybooksDb.close();
        }


    }

    public final void startPackDownload(int packNo, int tried){
        String nativeFileName = paddedNativeBookId+"_"+Integer.toString(packNo)+".meb";
        String nativeFileLog = "nativeFileName "+nativeFileName;
        GlobalVariables.logError();

        // Without a folder URL nothing can be fetched, so isPreloading is cleared for a later
        // call.
        if (bookFolderUrl == null) {
            isPreloading = false;
            return;
        }
        // bookFolderUrl must have at least two '/'-separated segments, or the index below fails.
        String[] splited = bookFolderUrl.split("\\/");
        // Takes the second-to-last segment after split, which drops trailing empty segments:
        // "a/b/c" gives "b", padded to 10 characters.
        String bookid10d = NumberPadder.padLeft(String.valueOf(splited[splited.length - 2]), 10, "0");
        String bookUrl = bookid10d + "_" + Integer.toString(packNo) + ".meb";
        String targetUrl = bookFolderUrl + bookUrl;
        // Same folder and file name that ensurePacksDownloaded checks for.
        String targetPath= StoragePaths.appDir+GlobalVariables.currentUser.userName+File.separator+bookIdForFolder+"/"+nativeFileName;


        File bookDownloadFolder = new File(StoragePaths.appDir+GlobalVariables.currentUser.userName+File.separator+bookIdForFolder);
        boolean success = false;

        // A non-directory file with the folder's name is deleted before mkdirs. A failure is
        // retried once after deleting again; if that also fails, PackRetryRunnable runs 3000 ms
        // later with tried and packNo while isPreloading stays set.
        if (!bookDownloadFolder.isDirectory()) {
            if (bookDownloadFolder.exists()){
                GlobalVariables.deleteDirectory(bookDownloadFolder);
            }
            success = bookDownloadFolder.mkdirs();
            if (bookDownloadFolder.isDirectory() && success){
                String createdLog = "bookFolder "+bookDownloadFolder.getAbsolutePath()+" was created";
                GlobalVariables.logInfo();
            }else{
                bookDownloadFolder = new File(StoragePaths.appDir+GlobalVariables.currentUser.userName+File.separator+bookIdForFolder);
                String mkdirsLog = "bookFolder mkdirs success "+success;
                GlobalVariables.logInfo();
                GlobalVariables.deleteDirectory(bookDownloadFolder);
                bookDownloadFolder.mkdirs();
                if (!bookDownloadFolder.isDirectory()){
                    GlobalVariables.logWarning();
                    new Handler().postDelayed(new PackRetryRunnable(this,tried, packNo), 3000);
                    return;
                }
            }
        }
        // The key "downloadBookByUrl/<packNo>" is what onApiResult parses to learn which pack
        // finished.
        new DownloadTask("downloadBookByUrl/"+packNo, targetPath,this).execute(targetUrl);

        if (loadingLayout != null && loadingText != null) {
            // Left-to-right pack 2 with packSize 10 gives pages 21 to 30, capped at pageCount.
            // Right-to-left with 95 pages gives 95-1-21+1 = 74 to 95-1-30+1 = 65.
            int start = packSize * packNo + 1;
            int end = start + packSize - 1;
            if (invertReadDirection){
                start = pageCount-1 - (packSize*(packNo)+1)+1;
                end = pageCount-1 - (packSize*(packNo+1)) + 1;
                if (end > pageCount){
                    end=pageCount;
                }
            }else{
                if (end > pageCount){
                    end=pageCount;
                }
            }
            // Both start and end are clamped to at least 1 here.
            if(start <=0)start=1;
            if(end <=0)end=1;
            loadingMessage = String.format("loading page %d to %d", start , end);
            loadingText.setText(loadingMessage+"\t...\t"+ "0%");
            loadingLayout.setVisibility(View.VISIBLE);
        }else {
            GlobalVariables.logError();
        }
    }

    @Override
    public final void onApiResult(String key, String result) {
        String resultLog = "getASKAsyncTaskFinishedResponseString key" +key +", result: "+ result;
        GlobalVariables.logDebug();
        if (paused){
            GlobalVariables.logDebug();
            return;
        }
        if (GlobalVariables.currentUser==null){
            GlobalVariables.initialize(this);
            if (GlobalVariables.currentUser==null){
                Intent intent = new Intent();
                if (resumed)intent.putExtra("message", "checkIsMyBooksValidAsync");
                this.setResult(RESULT_OK,intent);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                finish();
                return;
            }
        }

        // Pack finished: clears isPreloading and hides the loading row, refreshes the reader with
        // f() when the pack covers the current page or a neighbour, then counts pack files on
        // disk.
        if (key.startsWith("downloadBookByUrl")){
            isPreloading= false;
            if (loadingLayout != null){
                loadingLayout.setVisibility(View.GONE);
            }
            // The key is "downloadBookByUrl/N", as built in startPackDownload: N is the pack that
            // finished.
            int packNo = Integer.parseInt(key.split("/")[1]);

            // A refresh happens only when currentPage, or the page on either side of it, falls in
            // [packSize*packNo, (packNo+1)*packSize). With packSize 10 and key ".../1", the range
            // is indices 10 to 19.
            if(packSize*(packNo) <= currentPage && currentPage < (packNo+1)*packSize
                   || packSize*(packNo) <= currentPage+1 && (currentPage+1) < (packNo+1)*packSize
                    || packSize*(packNo) <= currentPage-1 && (currentPage-1) < (packNo+1)*packSize){
                GlobalVariables.logInfo();
                String pageLog = "downloadBookByUrl page "+packSize*(packNo)+"-"+((packNo+1)*packSize-1)+" currentPage is "+currentPage;
                GlobalVariables.logDebug();
                if (readerView != null) readerView.f();
            }else {
                String pageLog = "downloadBookByUrl page "+packSize*(packNo)+"-"+((packNo+1)*packSize-1)+" currentPage is "+currentPage;
                GlobalVariables.logInfo();
            }
            File targetDir = new File(StoragePaths.appDir+GlobalVariables.currentUser.userName+File.separator+bookIdForFolder);

            // Counts files PackFileFilter accepts in the download folder and compares them with
            // the total pack count: 95 pages with packSize 10 need 10, so finding 7 starts the
            // next missing pack. The chain stops once the count reaches the total.
            int numberOfPacks = listFilesRecursive(targetDir, new PackFileFilter(), false).size();
            int defPackNum = pageCount/ packSize;
            int compenPack = defPackNum;
            compenPack = (pageCount%packSize > 0)?compenPack+1:compenPack;
            String packsLog = "numberOfPacks/expectedNumOfPacks = "+numberOfPacks+"/"+compenPack;

            if (paused==false && numberOfPacks < compenPack) {
                ensurePacksDownloaded();
            }
        }else if (key.startsWith("downloadMediaFileFromUrl/")){
            String loadingLog = "downloadMediaFileFromUrl loading "+currentDownloadUrl+" finished "+result;
            GlobalVariables.logInfo();

            try {

                JSONObject responseJson = new JSONObject(key.replace("downloadMediaFileFromUrl/",""));
                String target_file = responseJson.getString("target_file");
                int page_no = responseJson.getInt("page_no");

                String pageLog = "currentPage "+currentPage+", page "+ page_no +", target_file: "+ target_file;
                GlobalVariables.logDebug();

                // Clears the in-flight URL, calls g() on the reader when the file is for page
                // currentPage+1, removes the first queue entry for that file, and starts the new
                // head.
                currentDownloadUrl = null;
                if (page_no == currentPage+1)   readerView.g();
                for (Iterator iterator = downloadQueue.iterator(); iterator.hasNext();) {
                    PageFile element = (PageFile)iterator.next();
                    if(element.filePath.equals(target_file)){
                        downloadQueue.remove(element);
                        break;
                    }
                }
                if (!downloadQueue.isEmpty()){
                    String nextLog = "downloadMediaFileFromUrl download next url, from "+downloadQueue.size();
                    GlobalVariables.logInfo();
                    startDownload((PageFile)downloadQueue.get(0));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        super.onApiResult(key, result);
    }
    /**
     * Treats a file as already queued when the same entry or one with the same URL is present.
     * Entries for page currentPage+1 go to index 1, just behind the head being fetched: [A, B, C]
     * plus D gives [A, D, B, C]. An earlier entry with D's URL is removed first unless its URL is
     * the one in flight; that branch can leave the same file queued twice.
     */
    public final void enqueueMediaDownload(PageFile pageFile){
        String enqueueLog = "downloadMediaFile " + pageFile;
        GlobalVariables.logError();
        boolean inQueue = false;
        PageFile tempPageFile = pageFile;
        if (downloadQueue.contains(pageFile))inQueue= true;
        if (!inQueue){
            for (Iterator iterator = downloadQueue.iterator(); iterator.hasNext();) {
                PageFile element = (PageFile)iterator.next();
                if(element.url.equals(pageFile.url)){
                    inQueue = true;
                    tempPageFile = element;
                    break;
                }
            }

        }
        if (downloadQueue.size()>0 && pageFile.page==currentPage+1){
            if (inQueue && downloadQueue.size()>1&& currentDownloadUrl.equals(pageFile.url)==false){
                GlobalVariables.logDebug();
                downloadQueue.remove(tempPageFile);
                downloadQueue.add(1,pageFile);
            }else{
                GlobalVariables.logDebug();
                downloadQueue.add(1,pageFile);
            }
        }else if (inQueue == false) {
            GlobalVariables.logDebug();
            downloadQueue.add(pageFile);
        }


        // The queue is not empty here, since an empty queue always receives pageFile above. The
        // head starts unless its URL is the one already being fetched.
        if (currentDownloadUrl !=null && currentDownloadUrl.equals(((PageFile)downloadQueue.get(0)).url)){
            String loadingLog = "downloadMediaFile now loading "+ currentDownloadUrl;
            GlobalVariables.logInfo();
        }else {
            String startLog = "downloadMediaFile start download "+((PageFile)downloadQueue.get(0)).url;
            GlobalVariables.logInfo();
            startDownload((PageFile)downloadQueue.get(0));
        }

        String queueLog = "downloadMediaFile "+downloadQueue.size()+" "+ pageFile;
        GlobalVariables.logInfo();
    }

    /**
     * A file already on disk has its entry removed and the next head is tried. Otherwise the URL
     * is marked in flight, and the start is posted after retryCount*1500 ms: 0, 1.5, 3, 4.5 and 6
     * s for back-to-back attempts at the same URL. The fifth repeat skips the entry and moves on.
     */
    private void startDownload(PageFile pageFile){
        boolean alreadyInQueue = false;
        PageFile tempPageFile = null;
        for (Iterator iterator = downloadQueue.iterator(); iterator.hasNext();) {
            PageFile element = (PageFile)iterator.next();
            if(element.filePath.equals(pageFile.filePath)){
                alreadyInQueue = true;
                tempPageFile = element;
                break;
            }
        }
        String filePathStr = pageFile.filePath;
        File mediaFile = new File(filePathStr);


        if (mediaFile.exists()){
            if (alreadyInQueue) downloadQueue.remove(tempPageFile);
            if (!downloadQueue.isEmpty()){
                startDownload((PageFile)downloadQueue.get(0));
            }
            return;
        }

        currentDownloadUrl = pageFile.url;

        String filePath = filePathStr;
        JSONObject extraValuesObject = new JSONObject();
        try {
            extraValuesObject.put("target_file", filePath);
            extraValuesObject.put("page_no", pageFile.page);
            String targetLog = "downloadMediaFileFromUrl target_file: "+filePath+", page_no: "+pageFile.page;
            GlobalVariables.logInfo();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only consecutive attempts at the same URL count as retries; any other URL resets the
        // count to 0.
        if (lastDownloadUrl != null && lastDownloadUrl.equals(currentDownloadUrl)==true){
            retryCount= retryCount+1;
        }else{
            retryCount=0;
        }
        if (retryCount < 5){
            (new Handler()).postDelayed(new StartDownloadRunnable(this, extraValuesObject, filePath), retryCount * 1500);
            lastDownloadUrl = currentDownloadUrl;
        }else{
            retryCount= 5;
            String skipLog = "skip loading "+lastDownloadUrl+" url count "+downloadQueue.size();
            GlobalVariables.logError();
            if (alreadyInQueue) {
                downloadQueue.remove(tempPageFile);
            }
            if (!downloadQueue.isEmpty()){
                String nextLog = "download next url "+((PageFile)downloadQueue.get(0)).url;
                GlobalVariables.logError();
                startDownload((PageFile)downloadQueue.get(0));
            }
        }
    }

    /**
     * The static accessors below read or write a single private field for code that holds the
     * activity.
     */
    public static TextView getLoadingText(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.loadingText;
    }

    public static LinearLayout getDownloadLayout(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.downloadLayout;
    }

    public static ProgressBar getDownloadProgress(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.downloadProgress;
    }

    public static String getCurrentDownloadUrl(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.currentDownloadUrl;
    }

    public static MuPDFCore getMuPdfCore(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.muPdfCore;
    }

    public static int getCurrentPage(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.currentPage;
    }

    /**
     * Changes only the field; saveCurrentPage persists it.
     */
    public static void setCurrentPage(ASKMuPDFActivity askActivity, int currentPage) {
        askActivity.currentPage = currentPage;
    }

    public static boolean isLandscape(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.landscape;
    }

    public static int getPageCount(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.pageCount;
    }

    public static LayoutMode getLayoutMode(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.layoutMode;
    }

    public static boolean isRightHand(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.rightHand;
    }

    public static ReaderView getReaderView(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.readerView;
    }

    public static boolean isControlsVisible(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.controlsVisible;
    }

    public static boolean isInvertReadDirection(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.invertReadDirection;
    }

    public static TextView getPageNumberView(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.pageNumberView;
    }

    public static SeekBar getPageSeekBar(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.pageSeekBar;
    }

    /**
     * Stores the choice; setOrientationMode applies it to the screen.
     */
    public static void setOrientation(ASKMuPDFActivity askActivity, int selectedOrientation){
        askActivity.orientation = selectedOrientation;
    }

    public static int getOrientation(ASKMuPDFActivity askActivity){
        return askActivity.orientation;
    }

    public static Dialog getOrientationDialog(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.orientationDialog;
    }

    public static void setColorMode(ASKMuPDFActivity askActivity, String colorModeStr){
        askActivity.colorMode = colorModeStr;
    }

    public static String getColorMode(ASKMuPDFActivity askActivity){
        return askActivity.colorMode;
    }

    public static Dialog getColorModeDialog(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.colorModeDialog;
    }

    /**
     * Returns searchPrevButton, the button that steps the search backwards.
     */
    public static ImageButton getHistoryBackButton(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.searchPrevButton;
    }

    /**
     * Returns searchNextButton, the button that steps the search forwards.
     */
    public static ImageButton getHistoryForwardButton(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.searchNextButton;
    }

    public static EditText getSearchField(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.searchField;
    }

    public static ViewSwitcher getSearchSwitcher(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.searchSwitcher;
    }

    public static ImageButton getHandButton(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.handButton;
    }

    public static ImageButton getOrientationButton(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.orientationButton;
    }

    public static ImageButton getColorModeButton(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.colorModeButton;
    }

    public static ImageButton getBottomButton(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.bottomButton;
    }

    public static AlertDialog.Builder getDialogBuilder(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.dialogBuilder;
    }

    public static Handler getMainHandler(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.mainHandler;
    }

    public static boolean hasResumed(ASKMuPDFActivity muPDFActivity) {
        return muPDFActivity.resumed;
    }

    /**
     * Uses the dialogBuilder created in onCreate, so it must run after that. Ok rebuilds the
     * reader from savedInstanceState; Cancel finishes the activity.
     */
    public final void showPasswordDialog(final Bundle savedInstanceState) {
        passwordField = new EditText(ASKMuPDFActivity.this);
        passwordField.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());

        AlertDialog alert = dialogBuilder.create();
        alert.setTitle(R.string.enter_password);
        alert.setView(passwordField);

        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ASKMuPDFActivity.this.setupReader(savedInstanceState);
            }
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ASKMuPDFActivity.this.finish();
            }
        });

        alert.show();
    }
}
