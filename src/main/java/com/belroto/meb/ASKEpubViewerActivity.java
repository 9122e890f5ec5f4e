/*
 * Opens one purchased book in the EPUB reader screen. onCreate loads the book's row from the
 * mybooks table, recovers the option key by decrypting the stored enc_optkey with the device id,
 * derives a hashed pre-key, and works out which pack holds the current page. It then either starts
 * downloading packs or launches the reader. When no encrypted key is stored, requestBookDownload
 * asks the server for page count, key and pack folder URL, and writes them back to the database.
 * Background results arrive in onApiResult, which opens the reader or fetches more packs;
 * downloadInProgress, readerLaunched and exitRequested keep these paths from overlapping or
 * repeating.
 */
package com.belroto.meb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.belroto.meb.epub.EpubReaderActivity;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BookDownloadStartTask;
import unnamed.BookItem;
import unnamed.CryptoUtil;
import unnamed.DownloadStartRunnable;
import unnamed.DownloadTask;
import unnamed.MpubFileFilter;
import unnamed.NumberPadder;
import unnamed.PackFileFilter;
import unnamed.StoragePaths;

public class ASKEpubViewerActivity extends ASKActivity {

  /**
   * Option key encrypted with the device id, as kept in the enc_optkey column; null means no key
   * is stored yet, which makes onCreate and launchReader ask the server.
   */
  private String encOptKey;
  /**
   * MD5 hex digest from computePreOptKey, handed to the reader together with optKey.
   */
  private String preOptKey;
  /**
   * Plain option key: the decrypted enc_optkey with the user name and user id text removed.
   */
  private String optKey;
  private String buyDate;
  private String bookName;
  private String authorName;
  private String bookFileName;
  private String bookFolderName;
  private String bookFilePrefix;
  /**
   * Remote folder for pack files, from book_path in the server reply; checkAndDownloadPacks builds
   * the remote file name from one of its path segments.
   */
  private String bookFolderUrl;
  private String localBuyDate;
  private String lastOpenDate;
  private String downloadDate;

  private int bookId;
  private int pageCount;
  /**
   * Read from the book_id_offset column and passed to the reader unchanged.
   */
  private int bookIdOffset;

  private int currentPage;
  private int packNum;
  private int pageInPack;
  /**
   * Pages per pack, forced to at least 1 while reading the row so the pack divisions never divide
   * by zero.
   */
  private int packSize;

  /**
   * Expected local file <appDir><user>/<bookId>/<padded bookId>.mpub, set in onCreate before
   * launchReader reads it.
   */
  private File bookPackFile;

  private boolean isSample;
  /**
   * Set once the reader is started, so later download callbacks do not open it again.
   */
  private boolean readerLaunched;
  /**
   * True from the moment a pack download is queued until its status or result arrives; a second
   * checkAndDownloadPacks call does nothing meanwhile.
   */
  private boolean downloadInProgress = false;
  /**
   * Set when the reader returns resultCode 0; stops further pack downloads and launches.
   */
  private boolean exitRequested;

  private ProgressBar loadingProgress;
  /**
   * Filled by onRequestStatus with a value out of 100.
   */
  private ProgressBar downloadProgress;


  /**
   * Resets the launch and exit flags and the book id offset; onCreate fills the remaining fields.
   */
  public ASKEpubViewerActivity() {
    File extStorageDir = Environment.getExternalStorageDirectory();
    isSample = false;
    readerLaunched = false;
    exitRequested = false;
    bookIdOffset = 0;
  }

  /**
   * Returns the MD5 hex of a concatenation: the MD5 hex of the device id, the user id, the book id
   * string, "1" or "0" for sample, and the page count string. For example a device hash d, user
   * 42, book "7", not a sample and 120 pages give MD5(d + "42" + "7" + "0" + "120"). An encoding
   * error from Update is only printed, and the digest is still returned.
   */
  private String computePreOptKey(String bookIdStr, boolean isSample,
      String pageCount) {
    String encDeviceId, isSampleStr, preOptKey, sumString;

    MD5 md5DeviceId = new MD5();
    try {
      md5DeviceId.Update(GlobalVariables.deviceId.toString(), null);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    encDeviceId = md5DeviceId.asHex();
    String str1 = "encDeviceId = " + encDeviceId;

    String userKey = GlobalVariables.currentUser.userId.toString();

    isSampleStr = Integer.toString(isSample ? 1 : 0);
    String str4 = "isSampleStr = " + isSampleStr;

    sumString = encDeviceId + userKey + bookIdStr + isSampleStr + pageCount;

    String str5 = "sum preOptKey string BEFORE MD5 = " + sumString;

    MD5 md5Key = new MD5();
    try {
      md5Key.Update(sumString, null);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    preOptKey = md5Key.asHex();

    String str6 = "preOptKey = " + preOptKey;

    return preOptKey;

  }

  /**
   * Asks the server to start this book's download and, on success, stores page count, key and
   * folder URL in the fields and in the mybooks row. Returns without doing anything when the
   * network is down or checkServerValid leaves serverValid false. The reply is read straight from
   * postForm, so callers can test encOptKey as soon as this returns.
   */
  private void requestBookDownload() {
    if (isNetworkAvailable()) {
      checkServerValid();
      if (!GlobalVariables.serverValid)
        return;

      JSONObject params = new JSONObject();
      try {
        params.put("token", GlobalVariables.currentUser.token);
        params.put("book_id", bookId);
        params.put("app_id", "YOUR_APP_ID");
        params.toString(2);
      } catch (JSONException jsonE) {
        jsonE.printStackTrace();
      }
      String urlStr = "https://www.bookstore.example/private/reader/api/released/index.php";

      GlobalVariables.logDebug();
      String jsonRespStr = postForm(urlStr, "MyBook",
          "bookDownloadStartMeb", params, 4000);

      try {
        String str2 = "Response bookDownloadStartMeb: " + jsonRespStr;
        GlobalVariables.logDebug();

        // A reply that is not JSON or has no status object ends in the JSONException branch and
        // leaves all fields unchanged.
        JSONObject jsonObjRecv = new JSONObject(jsonRespStr);
        String str2b = "jsonObjRecv = " + jsonObjRecv.toString();

        JSONObject status = jsonObjRecv.getJSONObject("status");
        String message = status.getString("message");
        // The cast requires success to be a JSON boolean.
        boolean success = (Boolean) status.get("success");

        String str3 = "success = " + success;
        String str4 = "message = " + message;

        if (success) {
          pageCount = jsonObjRecv.getInt("page_count");

          optKey = jsonObjRecv.getString("opt_key");

          bookFolderUrl = jsonObjRecv.getString("book_path");

          String str6 = "optKey from json = " + optKey;
          String str7 = "bookFolderUrl from json = " + bookFolderUrl;

          // encrypt user name + user id + optKey with the device id
          String userName = GlobalVariables.currentUser.userName;
          String deviceId = GlobalVariables.deviceId.toString();
          // The plaintext is user name, then user id, then the key; launchReader and onCreate
          // remove the same user name and id text after decrypting.
          String sumStr = userName + GlobalVariables.currentUser.userId + optKey;

          String str8 = "sumStr = " + sumStr;

          String encKey = null;
          try {
            // If encryption throws, encKey stays null, so enc_optkey is written as null and the
            // next open asks the server again.
            encKey = CryptoUtil.encrypt(deviceId, sumStr);
          } catch (Exception e) {
            e.printStackTrace();
          }
          encOptKey = encKey;

          SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
          db = GlobalVariables.dbHelper.getWritableDatabase();

          String queryString = "UPDATE mybooks SET page_count = ?, enc_optkey = ?"
              + " WHERE user_name = ? AND book_id = ?;";

          db.execSQL(queryString, new Object[] { pageCount,
              encKey, GlobalVariables.currentUser.userName, bookId });
          db.close();
          GlobalVariables.logInfo();
        } else {
          String str14 = "success false, message = '" + message + "'";
          GlobalVariables.logDebug();
          // An invalid token means the session is gone, so the user is sent back to log in; any
          // other failure is only logged.
          if ("MYBOOKInvalidToken".equals(message)) {
            showConnectionLostDialog();
          }
        }

      } catch (JSONException e5) {
        GlobalVariables.logError();
        e5.printStackTrace();
      }
    }
  }

  /**
   * Returns false only when no pack is missing; otherwise returns true and, unless exit was
   * requested, queues one DownloadTask for <prefix>.mpub in the user's book folder. While a
   * download runs or after exit, it does nothing and returns true.
   */
  private boolean checkAndDownloadPacks() {
    int numberOfPacks, partialPack, expectedNumOfPacks;
    boolean needsDownload;
    Boolean missingSomePack;
    String bookFolderPath;
    String bookPackPath;

    needsDownload = true;

    if (!downloadInProgress && !exitRequested) {
      // Pack count rounds up: 250 pages with packSize 100 give 2 full packs plus 1 partial, so 3.
      numberOfPacks = pageCount / packSize;
      partialPack = (pageCount % packSize > 0) ? 1 : 0;
      numberOfPacks = numberOfPacks + partialPack;
      expectedNumOfPacks = numberOfPacks;

      bookFolderPath = StoragePaths.appDir + GlobalVariables.currentUser.userName
          + File.separator + bookFolderName;

      missingSomePack = false;

      // "bookPackPath exists?" for currentPack [packNum]
      bookPackPath = bookFolderPath + "/" + bookFilePrefix + ".mpub";
      if (!(new File(bookPackPath)).exists()) {
        missingSomePack = true;
      }

      int i = 0;
      if (!missingSomePack) {
        // checking if current pack and all packs after that exist
        for (i = (currentPage / packSize); i <= Math.ceil((pageCount - 1)
            / packSize); i++) {
          bookPackPath = bookFolderPath + "/" + bookFilePrefix + ".mpub";
          if (!(new File(bookPackPath)).exists()) {
            String str = "bookPackPath not found: " + bookPackPath;
            missingSomePack = true;
            break;
          } else {
            missingSomePack = false;
            String str = "1 bookPackPath found in device: " + bookPackPath;
          }

        }
      }

      if (!missingSomePack) {
        // check all packs that exist
        for (i = 0; i <= Math.ceil((pageCount - 1) / packSize); i++) {
          bookPackPath = bookFolderPath + "/" + bookFilePrefix + ".mpub";
          if (!(new File(bookPackPath)).exists()) {
            String str = "bookPackPath not found: " + bookPackPath;
            missingSomePack = true;
            break;
          } else {
            missingSomePack = false;
            String str = "2 bookPackPath found in device: " + bookPackPath;
          }
        }
      }

      if (!missingSomePack) {
        // Check ALL packs
        for (i = 0; i < expectedNumOfPacks; i++) {

          // check to see if bookPackPath file exists
          bookPackPath = bookFolderPath + "/" + bookFilePrefix + ".mpub";
          if (!(new File(bookPackPath)).exists()) {
            String str4 = "bookPackPath not found: " + bookPackPath;
            missingSomePack = true;
            break;
          } else {
            missingSomePack = false;
            String str4 = "3 bookPackPath found in device: " + bookPackPath;
          }
        }
      }

      if (missingSomePack) {
        // Without a folder URL the server is asked first, so the remote path below can be built.
        if (bookFolderUrl == null || bookFolderUrl == "") {
          requestBookDownload();
        }

        // Set before queuing, so further calls wait until onStatusMessage or onApiResult clears
        // it.
        downloadInProgress = true;

        if (!exitRequested) {
          // String.split drops trailing empty strings, so the element picked is the second-to-last
          // non-empty segment; it is left-padded with "0" to 10 characters and appended to the
          // folder URL with .mpub.
          String[] tokens = bookFolderUrl.split("/");
          String packNum = tokens[tokens.length - 2];
          packNum = NumberPadder.padLeft(String.valueOf(packNum), 10, "0");

          String destinationFileName = bookFilePrefix + ".mpub";
          String remotePath = bookFolderUrl + packNum + ".mpub";
          String localPath = StoragePaths.appDir + GlobalVariables.currentUser.userName
              + File.separator + bookFolderName + "/" + destinationFileName;

          String fileFolder = StoragePaths.appDir + GlobalVariables.currentUser.userName
              + File.separator + bookFolderName;
          File fileFolderObj = new File(fileFolder);

          // Anything at the folder path that is not a directory is deleted first, so the download
          // has a folder to write into.
          if (!fileFolderObj.isDirectory()) {
            if (fileFolderObj.exists()) {
              GlobalVariables.deleteDirectory(fileFolderObj);
            }
            fileFolderObj.mkdirs();
          }
          // The task key carries, after a slash, the value i was left at by the checks above;
          // onApiResult parses it and compares it with packNum.
          DownloadTask bdt = new DownloadTask("downloadBookByUrl" + "/"
              + String.valueOf(i), localPath, this);
          bdt.execute(new String[] { remotePath });
        }

      } else {
        needsDownload = false;
      }

    }

    return needsDownload;
  }

  /**
   * One-button dialog whose Ok calls logout, which finishes this screen with the invalid-token
   * message for the caller.
   */
  private void showConnectionLostDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Connection Error");
    builder.setIcon(R.drawable.ic_meb);
    builder.setMessage("User's connect lost,please login again.\n\n "
        + "การเชื่อมต่อขัดข้อง กรุณา login ใหม่อีกครั้ง");

    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        logout();
      }
    });

    builder.show();

  }

  /**
   * Decrypts the stored key, rebuilds the pre-key and starts EpubReaderActivity on the local pack
   * file, at most once per screen. It returns early while paused, after exit, when no key can be
   * recovered even after asking the server again, or when no pack file is found on disk.
   */
  public final void launchReader() {

    String bookIdStr, bookFileNameWithoutExt, packNumStr, bookFolderPath;
    int numberOfPacks, partialPack, expectedNumOfPacks, i;
    boolean bookPackExists;

    // do not open the reader while the activity is paused
    if (paused) {
      GlobalVariables.logWarning();
      return;
    }

    if (!readerLaunched && !exitRequested) {
      // AFTER DOWNLOAD: DECRYPT encrypted-OptKey using DEVICE-ID
      if (encOptKey == null) {
        requestBookDownload();
      }

      bookIdStr = Integer.toString(bookId);

      String deviceId = GlobalVariables.deviceId.toString();

      if (encOptKey != null) {
        String decOptKey = null;
        try {
          decOptKey = CryptoUtil.decrypt(deviceId, encOptKey);
        } catch (Exception e) {
          e.printStackTrace();
        }

        // A key that does not decrypt is fetched again and decrypted once more; if the server
        // returns none, the launch stops here.
        if (decOptKey == null) {
          requestBookDownload();
          if (encOptKey != null) {
            try {
              decOptKey = CryptoUtil.decrypt(deviceId, encOptKey);
            } catch (Exception e) {
              e.printStackTrace();
            }
          } else {
            return;
          }
        }

        if (decOptKey == null) {
          return;
        }

        // replace removes every occurrence of the user name plus user id text, not only the
        // leading one.
        optKey = decOptKey.replace(GlobalVariables.currentUser.userName
            + GlobalVariables.currentUser.userId, "");

        preOptKey = computePreOptKey(bookIdStr, isSample, pageCount + "");

        bookFileNameWithoutExt = bookFileName.replace(".mpub", "");

        packNumStr = Integer.toString(packNum);

        bookFolderPath = StoragePaths.appDir + GlobalVariables.currentUser.userName
            + File.separator + bookFolderName;

        // Same rounding-up pack count as in checkAndDownloadPacks.
        numberOfPacks = pageCount / packSize;
        partialPack = (pageCount % packSize > 0) ? 1 : 0;
        numberOfPacks = numberOfPacks + partialPack;
        expectedNumOfPacks = numberOfPacks;

        bookPackExists = bookPackFile.exists();
        File filePushed = bookPackFile;
        File file;

        // When the main pack file is missing, the book folder is probed while i is below
        // expectedNumOfPacks - 1: 3 packs allow at most 2 checks, 1 pack allows none. If nothing
        // is found, filePushed stays null and no reader starts.
        if (!bookPackExists) {
          filePushed = null;
          i = 0;
          while (!bookPackExists && (i < (expectedNumOfPacks - 1))) {
            packNumStr = Integer.toString(i);
            bookFileNameWithoutExt = bookFilePrefix + ".mpub";
            bookFolderPath = StoragePaths.appDir + GlobalVariables.currentUser.userName
                + File.separator + bookFolderName;
            file = new File(bookFolderPath, bookFileNameWithoutExt);
            if (file.exists()) {
              bookPackExists = true;
              filePushed = file;
            }
            i = i + 1;
          }
        }

        if (bookPackExists) {
          Intent intent = new Intent(this, EpubReaderActivity.class);

          intent.putExtra("bookIdStr", bookIdStr);
          intent.putExtra("bookIdOffset", bookIdOffset);
          intent.putExtra("categoryIdStr", new StringBuilder(String.valueOf(0))
              .toString());
          intent.putExtra("publisherIdStr", 0 + "");

          intent.putExtra("buyDate", buyDate);
          intent.putExtra("downloadDate", downloadDate);
          intent.putExtra("lastOpenDate", lastOpenDate);
          intent.putExtra("localBuyDate", localBuyDate);

          intent.putExtra("bookFileNameWithoutExt", bookFileNameWithoutExt);
          intent.putExtra("packNumStr", packNumStr);
          intent.putExtra("bookFolderPath", bookFolderPath);

          // The reader gets the prefix plus an underscore as its file name pattern.
          String bookFolderPattern = bookFilePrefix + "_";

          intent.putExtra("bookFileNamePattern", bookFolderPattern);

          intent.putExtra("expectedNumOfPacks", expectedNumOfPacks);
          intent.putExtra("packSize", packSize);

          intent.putExtra("bookName", bookName);
          intent.putExtra("authorName", authorName);
          intent.putExtra("categoryName", (String) null);
          intent.putExtra("publisherName", (String) null);

          intent.putExtra("pageInPack", pageInPack);
          intent.putExtra("currentPage", currentPage);
          intent.putExtra("pageCount", pageCount);

          intent.putExtra("preOptKey", preOptKey);
          intent.putExtra("optKey", optKey);

          String source = bookFolderPath + "/" + bookFileNameWithoutExt + ".mpub";
          intent.putExtra("source", source);

          intent.setAction(Intent.ACTION_VIEW);
          // The data URI points at whichever pack file was found above.
          intent.setData(Uri.fromFile(filePushed));

          // Request code 0; onActivityResult closes this screen when the reader returns resultCode
          // 0.
          startActivityForResult(intent, 0);
          readerLaunched = true;
        }
      }
    }
  }

  @Override
  public final void onStatusMessage(String status) {
    if (status.startsWith("downloadBookByUrl")) {
      downloadInProgress = false;
    }
  }

  @Override
  public final void onApiResult(String key, String jsonRespStr) {

    // The globals may have been cleared while the task ran, so they are restored before
    // currentUser is read.
    if (GlobalVariables.currentUser == null) {
      GlobalVariables.initialize(this);
    }

    if (key.startsWith("downloadBookByUrl")) {
      downloadInProgress = false;

      String strSplit = "/";
      // The key must hold exactly two tokens: "downloadBookByUrl/2" gives x =
      // {"downloadBookByUrl", "2"} and packNumJust 2. A key with a third token throws
      // ArrayIndexOutOfBoundsException.
      StringTokenizer st = new StringTokenizer(key, strSplit);

      int i = 0;
      String x[] = new String[2];
      while (st.hasMoreElements()) {
        x[i] = st.nextToken();
        i++;
      }
      int packNumJust = Integer.valueOf(x[1]);

      if (packNumJust == packNum && !readerLaunched) {
        launchReader();
      }

      // Counts .mpub files under the book folder and compares that with the expected pack count;
      // fewer means another download, otherwise the reader opens if it is not open yet.
      int numberOfPacks = listFilesRecursive(new File(StoragePaths.appDir
          + GlobalVariables.currentUser.userName + File.separator + bookFolderName),
          new MpubFileFilter(), false).size();
      int partialPack = (pageCount % packSize > 0) ? 1 : 0;
      int expectedNumOfPacks = (pageCount / packSize) + partialPack;
      String str12 = "numberOfPacks/expectedNumOfPacks = " + numberOfPacks
          + "/" + expectedNumOfPacks;

      if (numberOfPacks < expectedNumOfPacks) {
        checkAndDownloadPacks();
      } else if (!readerLaunched) {
        launchReader();
      }

    } else {

      // success starts false, so a reply that fails to parse counts as a failure with a null
      // message.
      Boolean success = false;
      JSONObject jsonObjRecv = null;
      String message = null;
      try {
        jsonObjRecv = new JSONObject(jsonRespStr);
        String s = "jsonObjRecv = " + jsonObjRecv.toString();

        // get status
        JSONObject status = jsonObjRecv.getJSONObject("status");
        message = status.getString("message");
        success = (Boolean) status.get("success");

        String str1 = "success = " + success;
        String str2 = "message = " + message;

      } catch (JSONException e) {
        e.printStackTrace();
      }

      if (!success) {
        String str = "Key: " + key + ", success false, massage: '" + message
            + "'";
        GlobalVariables.logDebug();
        String str1 = "\"MYBOOKInvalidToken\".equals(message) = "
            + "MYBOOKInvalidToken".equals(message);
        GlobalVariables.logDebug();
        // An invalid token on the download-start key is handled in the branch below, so the dialog
        // is shown only once.
        if ("MYBOOKInvalidToken".equals(message)
            && !key.startsWith("bookDownloadStartMeb")) {
          showConnectionLostDialog();
        }
      }

      if (key.startsWith("bookDownloadStartMeb")) {

        String[] arrStr = key.split("/");
        // The book id is read back from the key, so the row updated is the one the request was
        // made for.
        String bookIdStr = arrStr[1];
        String str15 = "bookIdStr from downloadStartMeb response = " + bookIdStr;

        if (success) {
          try {
            pageCount = jsonObjRecv.getInt("page_count");

            optKey = jsonObjRecv.getString("opt_key");

            bookFolderUrl = jsonObjRecv.getString("book_path");

            String str3 = "bookFolderUrl from json = " + bookFolderUrl;

            // encrypt user name + user id + optKey with the device id
            String userName = GlobalVariables.currentUser.userName;
            String deviceId = GlobalVariables.deviceId.toString();
            String sumStr = userName + GlobalVariables.currentUser.userId + optKey;

            String str3b = "sumStr = " + sumStr;

            String encKey = null;
            try {
              encKey = CryptoUtil.encrypt(deviceId, sumStr);
            } catch (Exception e) {
              e.printStackTrace();
            }
            encOptKey = encKey;

            SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
            db = GlobalVariables.dbHelper.getWritableDatabase();

            String queryString = "UPDATE mybooks SET page_count = ?, enc_optkey = ?"
                + " WHERE user_name = ? AND book_id = ?;";

            db.execSQL(queryString, new Object[] { pageCount,
                encKey, GlobalVariables.currentUser.userName,
                Integer.parseInt(bookIdStr) });
            db.close();
            GlobalVariables.logInfo();

            // Restores the expected file name before launching.
            bookFileName = bookFilePrefix + ".mpub";

            // launchReader opens the reader if a pack is already on disk, and
            // checkAndDownloadPacks then queues any missing pack.
            if (!readerLaunched) {
              launchReader();
            }
            checkAndDownloadPacks();

          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else if ("MYBOOKInvalidToken".equals(message)) {
          showConnectionLostDialog();
        }
      }
    }

    super.onApiResult(key, jsonRespStr);
  }

  /**
   * Sends the same download-start request as requestBookDownload, but through
   * BookDownloadStartTask, whose reply arrives in onApiResult under the key
   * bookDownloadStartMeb/<bookId>. Returns false without sending when offline or when the server
   * is not valid, and true once the task is started.
   */
  public final boolean startBookDownloadTask() {
    if (!isNetworkAvailable()) {
      return false;
    }
    checkServerValid();
    if (!GlobalVariables.serverValid)
      return false;

    JSONObject params = new JSONObject();
    try {
      params.put("token", GlobalVariables.currentUser.token);
      params.put("book_id", bookId);
      params.put("app_id", "YOUR_APP_ID");
      params.toString(2);
    } catch (JSONException jsonE) {
      jsonE.printStackTrace();
    }
    String urlStr = "https://www.bookstore.example/private/reader/api/released/index.php";

    GlobalVariables.logDebug();

    BookDownloadStartTask bdst = new BookDownloadStartTask("bookDownloadStartMeb"
        + "/" + Integer.toString(bookId), "MyBook",
        "bookDownloadStartMeb", params, this, false);
    bdst.execute(new String[] { urlStr });

    return true;
  }

  @Override
  public final void onRequestStatus(int i) {
    int max = 100;
    downloadProgress.setMax(max);
    int progress = i;
    downloadProgress.setProgress(progress);
  }

  @Override
  protected final void logout() {
    GlobalVariables.logDebug();

    Intent intent = new Intent();
    intent.putExtra("message", "MYBOOKInvalidToken");
    // The caller reads the "message" extra to handle the lost session.
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if ((data != null) && (data.getStringExtra("message") != null)) {
      Intent intent = new Intent();
      intent.putExtra("message", data.getStringExtra("message"));
      setResult(RESULT_OK, intent);
    } else {
      GlobalVariables.logDebug();
    }

    // 0 is RESULT_CANCELED, which is also the result of a reader that finishes without setting
    // one. exitRequested then keeps pending download callbacks from relaunching it.
    if (resultCode == 0) {
      exitRequested = true;

      Window window = getWindow();
      int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
      // Clears the keep-screen-on flag that onCreate added.
      window.clearFlags(flag);
      finish();
    }
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    String bookIdStr;

    super.onCreate(savedInstanceState);

    if (GlobalVariables.currentUser == null) {
      GlobalVariables.initialize(this);
    }

    // keep the screen on while this activity is shown
    Window w = getWindow();
    int f = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    w.addFlags(f);

    setContentView(R.layout.loading);

    loadingProgress = (ProgressBar) findViewById(R.id.loading_progressbar);
    downloadProgress = (ProgressBar) findViewById(R.id.download_progress_bar);
    loadingProgress.setVisibility(View.VISIBLE);
    downloadProgress.setVisibility(View.VISIBLE);

    optKey = null;

    Intent intent = getIntent();
    // A missing bookId extra gives book id 0.
    bookId = intent.getIntExtra("bookId", 0);
    bookIdStr = Integer.toString(bookId);

    if (GlobalVariables.dbHelper != null) {
      SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();

      String queryString = "SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;";
      String[] args = { GlobalVariables.currentUser.userName, bookIdStr };
      Cursor cur = db.rawQuery(queryString, args);

      // If several rows match, the values of the last one remain.
      cur.moveToFirst();

      while (!cur.isAfterLast()) {
        bookName = cur.getString(cur.getColumnIndex("book_name"));
        authorName = cur.getString(cur.getColumnIndex("author"));

        String str = "cur.getInt(11) = " + cur.getInt(11);

        isSample = cur.getInt(cur.getColumnIndex("is_sample")) != 0;
        buyDate = cur.getString(cur.getColumnIndex("buy_date"));
        downloadDate = cur.getString(cur.getColumnIndex("download_date"));
        lastOpenDate = cur.getString(cur.getColumnIndex("last_open_date"));
        localBuyDate = cur.getString(cur.getColumnIndex("local_buy_date"));

        pageCount = cur.getInt(cur.getColumnIndex("page_count"));
        encOptKey = cur.getString(cur.getColumnIndex("enc_optkey"));

        currentPage = cur.getInt(cur.getColumnIndex("current_page"));
        packSize = cur.getInt(cur.getColumnIndex("pack_size"));
        bookIdOffset = cur.getInt(cur.getColumnIndex("book_id_offset"));

        // A zero or negative pack size would break the pack divisions, so it is forced to 1.
        if (packSize <= 0) {
          packSize = 1;
        }

        if (isSample) {
          bookName = bookName + " - sample";
        }

        cur.moveToNext();
      }
      cur.close();
      db.close();

      // Same key recovery as launchReader: fetch when absent, fetch again when decryption fails,
      // and stop setup when no key results, leaving the screen on the loading layout.
      if (encOptKey == null) {
        requestBookDownload();
      }

      // AFTER DOWNLOAD: DECRYPT encOptKey using DEVICE-ID
      String deviceId = GlobalVariables.deviceId.toString();
      String decOptKey = null;
      try {
        decOptKey = CryptoUtil.decrypt(deviceId, encOptKey);
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (decOptKey == null) {
        requestBookDownload();
        if (encOptKey != null) {
          try {
            decOptKey = CryptoUtil.decrypt(deviceId, encOptKey);
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          return;
        }
      }

      if (decOptKey == null) {
        return;
      }

      optKey = decOptKey.replace(GlobalVariables.currentUser.userName
          + GlobalVariables.currentUser.userId, "");

      preOptKey = computePreOptKey("856", isSample, pageCount + "");

      // get startPage
      if (currentPage == 0) {
        packNum = 0;
        pageInPack = 0;
      } else {
        packNum = currentPage / packSize;
        pageInPack = currentPage % packSize;
      }

      String str7 = "this.currentPage = " + currentPage;
      String str8 = "this.packSize = " + packSize;
      String str9 = "this.packNum = " + packNum;
      String str10 = "this.pageInPack = " + pageInPack;

      // The user's folder is created before the book folder inside it.
      File file_mkdir = new File(StoragePaths.appDir
          + GlobalVariables.currentUser.userName);
      if (!file_mkdir.isDirectory()) {
        String s = "mkdir = " + file_mkdir;
        file_mkdir.mkdirs();
      }

      int length = 10;
      String padStr = "0";
      // The file stem is the book id left-padded with "0" to length 10, while the folder keeps the
      // unpadded id.
      this.bookFilePrefix = NumberPadder.padLeft("" + bookIdStr, length, padStr);
      this.bookFolderName = bookIdStr;

      File file = new File(StoragePaths.appDir
          + GlobalVariables.currentUser.userName + File.separator + bookFolderName);

      if (!file.isDirectory()) {
        file.mkdirs();
      }

      this.bookFileName = this.bookFilePrefix + ".mpub";

      bookPackFile = new File(file, bookFileName);

      // Compares the number of .mpub files already on disk with the number the page count needs.
      int numberOfPacks = this.listFilesRecursive(file,
          new MpubFileFilter(), false).size();

      int expectedNumOfPacks;
      int partialPack = (pageCount % packSize > 0) ? 1 : 0;
      expectedNumOfPacks = (pageCount / packSize) + partialPack;
      String str11 = "numberOfPacks/expectedNumOfPacks = " + numberOfPacks
          + "/" + expectedNumOfPacks;

      // With packs missing and a network, the download start is posted to the UI thread; offline,
      // the reader is tried with whatever is on disk.
      if (numberOfPacks < expectedNumOfPacks) {
        if (isNetworkAvailable()) {
          runOnUiThread(new DownloadStartRunnable(this));
        } else {
          launchReader();
        }
      } else {
        launchReader();
      }

      exitRequested = false;

      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      String curDate = sdf.format(Calendar.getInstance().getTime());

      // update has_new_edition, is_new and last_open_date in DB
      db = GlobalVariables.dbHelper.getWritableDatabase();

      String querySql;

      // Opening the book clears its new-edition and new flags and records the open time.
      querySql = "UPDATE mybooks SET has_new_edition = 0, is_new = 0, last_open_date  = ?"
          + " WHERE user_name = ? AND book_id = ?;";
      db.execSQL(querySql, new Object[] { curDate,
          GlobalVariables.currentUser.userName, bookId });
      db.close();

      // update the cached book as well
      if (GlobalVariables.bookMap.containsKey(bookId)) {
        BookItem book = GlobalVariables.bookMap.get(bookId);
        book.hasNewEdition = false;
        book.isNew = false;
        book.setLastOpenDate(curDate);
      }

      GlobalVariables.logInfo();

    } else {
      // Without a database helper no book can be loaded, so the screen closes.
      Window localWindow = getWindow();
      int i = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
      localWindow.clearFlags(i);
      finish();
    }
  }

  @Override
  protected void onPause() {
    // launchReader checks paused and does not start the reader while it is true.
    paused = true;
    super.onPause();
  }

  @Override
  public void onResume() {
    paused = false;
    super.onResume();
  }

}
