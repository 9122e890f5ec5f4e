/*
 * Opens a purchased book that is stored on the device as numbered pack files under a per-user,
 * per-book folder, and downloads missing packs. onCreate reads the book's mybooks row and derives
 * the pack that holds the saved page. It then either posts DialogRunnable (packs are missing and
 * the network is up) or calls openBook. openBook recovers the plain key from the stored encrypted
 * key, hashes a second key, and starts the viewer activity with both keys and the page position.
 * Pack downloads run one after another: downloadMissingPacks starts a DownloadTask, and
 * onApiResult handles its completion and starts the next one or opens the book. The flags
 * downloadInProgress, baseViewerOpened, finishing and paused are shared by these paths and keep
 * them from repeating work.
 */
package com.belroto.meb;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.artifex.mupdf.ASKMuPDFActivity;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CryptoUtil;
import unnamed.PackFileFilter;
import unnamed.BookDownloadStartTask;
import unnamed.DialogRunnable;
import unnamed.DelayedRetryRunnable;
import unnamed.BookItem;
import unnamed.StoragePaths;
import unnamed.DownloadTask;
import unnamed.NumberPadder;

public class ASKPdfViewerActivity extends ASKActivity {
	/**
	 * Set just before a pack download starts; cleared when onApiResult or onStatusMessage sees a
	 * "downloadBookByUrl" key, so downloadMissingPacks does not start another download while one
	 * is pending.
	 */
	private boolean downloadInProgress = false;
	private boolean isSample = false;
	private boolean invertReadDirection = false;
	/**
	 * Set once the viewer activity has been started, so the many download results that call
	 * openBook do not launch it a second time.
	 */
	private boolean baseViewerOpened = false;
	private int pageCount;
	private File bookFile;                    // pack file
	private String bookFolderUrl;
	private String bookIdStr;
	private String bookFileName;    // pack file name
	private String bookName;
	/**
	 * Built in onCreate as nativeBookId left-padded to 10 digits, e.g. bookId 1234 with offset 0
	 * gives "0000001234", so pack 3 is stored as "0000001234_3.meb".
	 */
	private String baseFileName;    // nativeBookId_0, nativeBookId_1, nativeBookId_2, ... ... nativeBookId_n
	/**
	 * Padded from bookId itself, without subtracting bookIdOffset, unlike baseFileName.
	 */
	private String paddedBookId;    // paddedBookId_0, paddedBookId_1, paddedBookId_2, ... ... paddedBookId_n
	private String buyDate;
	/**
	 * MD5 hex produced by generatePreOptKey and handed to the viewer.
	 */
	private String preOptKey;
	/**
	 * Plain key, recovered in openBook by decrypting encOptKey and removing the userName+userId
	 * prefix.
	 */
	private String optKey;
	/**
	 * Stored in mybooks.enc_optkey; it is userName+userId+optKey encrypted with the device id as
	 * pass phrase.
	 */
	private String encOptKey;
	private ProgressBar loadingProgressBar;
	private ProgressBar downloadProgressBar;
	private int currentPage;
	/**
	 * Pages per pack file; onCreate forces values of 0 or less to 1 so the divisions and
	 * remainders below never divide by zero.
	 */
	private int packSize = 1;
	/**
	 * Derived from currentPage in onCreate, e.g. page 25 with packSize 10 gives packNum 2 and
	 * pageInPack 5.
	 */
	private int packNum, pageInPack;
	/**
	 * Set when the viewer returns and the activity is closing; downloadMissingPacks,
	 * downloadBookPack and openBook do nothing once it is true.
	 */
	private boolean finishing = false;
	/**
	 * Subtracted from bookId to give nativeBookId, which names the local pack files.
	 */
	private int bookIdOffset = 0;
	private int nativeBookId;
	private int bookId;

	public ASKPdfViewerActivity() {
		Environment.getExternalStorageDirectory();
	}

	/**
	 * The device id is hashed first and its hex digest is used as the prefix. bookState is "1" for
	 * a sample and "0" otherwise. For a non-sample book the final input is
	 * encDeviceId+userId+bookId+"0"+pageCount, and its hex digest is returned. An encoding
	 * exception is only printed, and hashing continues with whatever was fed in.
	 */
	private String generatePreOptKey(String mebBookIdStr, boolean isBookSample,
			String bookPageCount) {
		// preOptKey = md5(md5(deviceId) + userId + bookId + bookState + pageCount)
		String debugStr = "generatePreOptKeyMeb " + mebBookIdStr;
		MD5 md5 = new MD5();
		try {
			md5.Update(GlobalVariables.deviceId.toString(), null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String encDeviceId = md5.asHex();
		debugStr = "encDeviceId = " + encDeviceId;
		String userId = GlobalVariables.currentUser.userId.toString();
		String bookState = 0+"";
		if (isBookSample) {
			bookState = 1+"";
		}
		debugStr = "isSampleStr = " + bookState;
		String sumStr = encDeviceId+userId+mebBookIdStr+bookState+bookPageCount;
		debugStr = "sum preOptKey string BEFORE MD5 = " + sumStr;
		md5 = new MD5();
		try {
			md5.Update(sumStr, null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String temPreOptKeyStr = md5.asHex();
		debugStr = "preOptKey = " + temPreOptKeyStr;
		return temPreOptKeyStr;
	}

	/**
	 * Synchronous version of the start-download call: it blocks the caller until postForm returns
	 * or its 4-second timeout ends. On success it fills pageCount, optKey, bookFolderUrl and
	 * encOptKey and persists page_count and enc_optkey. It returns silently when offline or when
	 * the server check fails, and on any failure it leaves encOptKey unchanged.
	 */
	private void requestBookDownloadStart() {
		GlobalVariables.logDebug();
		if (!isNetworkAvailable()) {
			return;
		}
		// checkServerValid must run before GlobalVariables.serverValid is read, because the flag
		// is the result it leaves behind.
		checkServerValid();
		if(!GlobalVariables.serverValid){
			return;
		}
		String apiName = "bookDownloadStartMeb";
		String result = "";
		String url = "https://store.example/private/api/released/index.php";
		JSONObject jsonObjSend = new JSONObject();
		try {
			jsonObjSend.put("token", GlobalVariables.currentUser.token);
			jsonObjSend.put("book_id", bookId);
			jsonObjSend.put("app_id", "YOUR_APP_ID");
			String json = jsonObjSend.toString(2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int connectionTimeOutMilliSeconds = 4000;
		result = postForm(url, "MyBook", apiName, jsonObjSend,
				connectionTimeOutMilliSeconds);
		JSONObject jsonObjRecv = null;
		try {
			jsonObjRecv = new JSONObject(result);
			String debugStr = "jsonObjRecv = " + jsonObjRecv.toString();
			JSONObject status = jsonObjRecv.getJSONObject("status");
			String message = status.getString("message");
			boolean success = (Boolean) status.get("success");
			debugStr = "success = " + success;
			debugStr = "message = " + message;
			if (success) {
				try {
					pageCount = jsonObjRecv.getInt("page_count");
					optKey = jsonObjRecv.getString("opt_key");
					bookFolderUrl = jsonObjRecv.getString("book_path");
					debugStr = "optKey from json = " + optKey;
					debugStr = "bookFolderUrl from json = " + bookFolderUrl;
					// The user prefix is joined to the key before encryption, e.g. userName "ann",
					// userId 7, key "K" gives "ann7K"; openBook strips "ann7" after decrypting.
					String sumStr = GlobalVariables.currentUser.userName
							+ GlobalVariables.currentUser.userId + optKey;
					debugStr = "sumStr = " + sumStr;
					String passPhrase = GlobalVariables.deviceId.toString();
					String enstr = null;
					try {
						enstr = CryptoUtil.encrypt(passPhrase, sumStr);
					} catch (Exception e) {
						e.printStackTrace();
					}
					encOptKey = enstr;
					GlobalVariables.dbHelper.getReadableDatabase();
					SQLiteDatabase db = GlobalVariables.dbHelper
							.getWritableDatabase();
					String sql = "UPDATE mybooks SET page_count = ?, enc_optkey = ?"
							+ " WHERE user_name = ? AND book_id = ?;";
					// Only this user's row for this book is changed; markBookMapUpdated then
					// signals that the in-memory book map is stale.
					db.execSQL(sql, new Object[] { pageCount, encOptKey,
							GlobalVariables.currentUser.userName, bookId });
					db.close();
					GlobalVariables.markBookMapUpdated();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// An invalid token shows the connection dialog, whose button logs out; other
				// failure messages are only logged.
				if("MYBOOKInvalidToken".equals(message)) {
					showConnectionErrorDialog();
				} else {
					String debugMsg = "doBookDownloadStartMebSync fail message: " + message;
					GlobalVariables.logWarning();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String debugMsg = "doBookDownloadStartMebSync result encOptKey: " + encOptKey;
		GlobalVariables.logDebug();
	}

	/**
	 * The only button runs LogoutClickListener, which calls logout and hands "MYBOOKInvalidToken"
	 * back to the activity that started this one.
	 */
	private void showConnectionErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Connection Error");
		builder.setIcon(R.drawable.ic_meb);
		String message = "User's connect lost,please login again.\n\n" +
				" การเชื่อมต่อขัดข้อง"
				+ " กรุณา login ใหม่อีกครั้ง";
		builder.setMessage(message);		
		builder.setPositiveButton("Ok", new LogoutClickListener(this));
		AlertDialog dialog = builder.show();
	}

	/**
	 * Finds one missing pack and starts downloading it, checking in priority order. First it
	 * checks the pack read first (index 0, or the highest index when inverted). Next it checks
	 * packs from the current pack toward the end of the reading direction, and last it checks
	 * every pack. It returns true when a download is pending, was just started or the activity is
	 * finishing, and false when every pack file exists.
	 */
	private boolean downloadMissingPacks() {
		if (downloadInProgress || finishing) {
			return true;
		}
		int pageToReadIndex;
		int numberOfPacks;
		// Ceiling division: 45 pages with packSize 10 gives 4 full packs plus a remainder of 5, so
		// 5 packs (indices 0..4).
		numberOfPacks = pageCount / packSize;
		if (pageCount % packSize > 0) {
			numberOfPacks++;
		}
		File bookPackFile;
		String bookPackPath = StoragePaths.appDir + GlobalVariables.currentUser.userName
				+ File.separator + bookIdStr;
		Boolean missingPackFound = false;
		// Inverted books start from the highest pack index, (pageCount - 1) / packSize, e.g. 44 /
		// 10 = 4.
		if (invertReadDirection) {
			pageToReadIndex = (int) Math
					.ceil((pageCount - 1) / packSize);
		} else {
			pageToReadIndex = 0;
		}
		bookPackPath += "/" + baseFileName + "_"
				+ pageToReadIndex + ".meb";
		bookPackFile = new File(bookPackPath);
		if (!bookPackFile.exists()) {
			missingPackFound = true;
		}
		// Within each loop, an existing file resets missingPackFound to false and the first
		// missing file breaks with its index in pageToReadIndex. The flag is therefore true after
		// a loop only if some file was absent.
		if (!missingPackFound) {
			if (invertReadDirection) {
				// Inverted: from the current pack down to 0; e.g. currentPage 23, packSize 10
				// checks packs 2, 1, 0.
				for (int i = currentPage / packSize; i >= 0; i--) {
					bookPackPath = StoragePaths.appDir + GlobalVariables.currentUser.userName
							+ File.separator + bookIdStr;
					bookPackPath += "/" + baseFileName + "_"
							+ Integer.toString(i) + ".meb";
					bookPackFile = new File(bookPackPath);
					if (!bookPackFile.exists()) {
						pageToReadIndex = i;
						missingPackFound = true;
						String message = "bookPackPath not found: "
								+ bookPackPath;
						break;
					} else {
						missingPackFound = false;
						String message = "bookPackPath found in device: "
								+ bookPackPath;
					}
				}
			} else {
				// Forward: from the current pack up to the last index; e.g. currentPage 23 with 5
				// packs checks 2, 3, 4.
				for (int i = currentPage / packSize; i <= Math
						.ceil((pageCount - 1) / packSize); i++) {
					bookPackPath = StoragePaths.appDir + GlobalVariables.currentUser.userName
							+ File.separator + bookIdStr;
					bookPackPath += "/" + baseFileName + "_"
							+ Integer.toString(i) + ".meb";
					bookPackFile = new File(bookPackPath);
					if (!bookPackFile.exists()) {
						pageToReadIndex = i;
						missingPackFound = true;
						String message = "bookPackPath not found: "
								+ bookPackPath;
						break;
					} else {
						missingPackFound = false;
						String message = "bookPackPath found in device: "
								+ bookPackPath;
					}
				}
			}
			String message = "--------- 1 invert: " + invertReadDirection
					+ " found: " + missingPackFound;
			GlobalVariables.logInfo();
		}
		// Second pass over the whole book in reading order; it catches missing packs that lie
		// behind the current page.
		if (!missingPackFound) {
			if (invertReadDirection) {
				for (int i = (int) Math.ceil((pageCount - 1) / packSize); i >= 0; i--) {
					bookPackPath = StoragePaths.appDir + GlobalVariables.currentUser.userName
							+ File.separator + bookIdStr;
					bookPackPath += "/" + baseFileName + "_"
							+ Integer.toString(i) + ".meb";
					bookPackFile = new File(bookPackPath);
					if (!bookPackFile.exists()) {
						pageToReadIndex = i;
						missingPackFound = true;
						String message = "bookPackPath not found: "
								+ bookPackPath;
						break;
					} else {
						missingPackFound = false;
						String message = "bookPackPath found in device: "
								+ bookPackPath;
					}
				}
			} else {
				for (int i = 0; i <= Math
						.ceil((pageCount - 1) / packSize); i++) {
					bookPackPath = StoragePaths.appDir + GlobalVariables.currentUser.userName
							+ File.separator + bookIdStr;
					bookPackPath += "/" + baseFileName + "_"
							+ Integer.toString(i) + ".meb";
					bookPackFile = new File(bookPackPath);
					if (!bookPackFile.exists()) {
						pageToReadIndex = i;
						missingPackFound = true;
						String message = "bookPackPath not found: "
								+ bookPackPath;
						break;
					} else {
						missingPackFound = false;
						String message = "bookPackPath found in device: "
								+ bookPackPath;
					}
				}
			}
			String message = "--------- 2 invert: " + invertReadDirection
					+ " found: " + missingPackFound;
			GlobalVariables.logInfo();
		}
		// Third pass over the range 0..numberOfPacks-1, again in reading order.
		if (!missingPackFound) {
			if (invertReadDirection) {
				for (int i = numberOfPacks - 1; i >= 0; i--) {
					bookPackPath = StoragePaths.appDir + GlobalVariables.currentUser.userName
							+ File.separator + bookIdStr;
					bookPackPath += "/" + baseFileName + "_"
							+ Integer.toString(i) + ".meb";
					bookPackFile = new File(bookPackPath);
					if (!bookPackFile.exists()) {
						pageToReadIndex = i;
						missingPackFound = true;
						String message = "bookPackPath not found: "
								+ bookPackPath;
						break;
					} else {
						missingPackFound = false;
						String message = "bookPackPath found in device: "
								+ bookPackPath;
					}
				}
			} else {
				for (int i = 0; i < numberOfPacks; i++) {
					bookPackPath = StoragePaths.appDir + GlobalVariables.currentUser.userName
							+ File.separator + bookIdStr;
					bookPackPath += "/" + baseFileName + "_"
							+ Integer.toString(i) + ".meb";
					bookPackFile = new File(bookPackPath);
					if (!bookPackFile.exists()) {
						pageToReadIndex = i;
						missingPackFound = true;
						String message = "bookPackPath not found: "
								+ bookPackPath;
						break;
					} else {
						missingPackFound = false;
						String message = "bookPackPath found in device: "
								+ bookPackPath;
					}
				}
			}
			String message = "--------- 3 invert: " + invertReadDirection
					+ " found: " + missingPackFound;
			GlobalVariables.logInfo();
		}
		if (missingPackFound) {
			// downloadBookPack builds its URL from bookFolderUrl, so the folder is fetched
			// synchronously first when it is not yet known.
			if (bookFolderUrl == null || bookFolderUrl == "") {
				requestBookDownloadStart();
			}
			downloadInProgress = true;
			String message = "downloadBookByUrl invert"
					+ invertReadDirection + " currentPage "
					+ currentPage + " targetPack " + pageToReadIndex;
			GlobalVariables.logInfo();
			// Wait 0 is passed on to DelayedRetryRunnable only if the pack folder cannot be
			// created.
			downloadBookPack(pageToReadIndex, 0);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Does nothing while paused, after the viewer has been opened or while finishing. A missing or
	 * undecryptable key triggers one synchronous refetch; if that still fails the user sees an
	 * alert and the activity finishes. If no pack file exists yet, nothing is launched, and a
	 * later download result calls this method again.
	 */
	public final void openBook() {
		if (paused || baseViewerOpened || finishing) {
			return;
		}
		String passPhrase;
		if (encOptKey == null) {
			requestBookDownloadStart();
		}
		String bookIdString = Integer.toString(bookId);
		passPhrase = GlobalVariables.deviceId.toString();
		String message = "passPhrase: " + passPhrase;
		GlobalVariables.logInfo();
		message = "encOptKey: " + encOptKey;
		GlobalVariables.logInfo();
		String decOptKeyStr = null;
		// encOptKey is still null here only if the fetch above failed, and that leads to the
		// alert-and-finish branch at the end.
		if (encOptKey != null) {
			try {
				decOptKeyStr = CryptoUtil.decrypt(passPhrase, encOptKey);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (decOptKeyStr == null) {
				requestBookDownloadStart();
				if (encOptKey == null) {
					message = "finish ---- encOptKey: " + encOptKey
							+ " while create decOptKeyStr";
					GlobalVariables.logInfo();
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					showAlertMessage("Cannot open this book");
					this.finish();
					return;
				}
				try {
					decOptKeyStr = CryptoUtil.decrypt(passPhrase, encOptKey);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (decOptKeyStr == null) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					showAlertMessage("Cannot open this book");
					this.finish();
					return;
				}
			}
			message = "decOptKeyStr: " + decOptKeyStr;
			GlobalVariables.logInfo();
			message = "currentUserProfile: " + GlobalVariables.currentUser;
			GlobalVariables.logInfo();
			// String.replace removes every occurrence of userName+userId, e.g. "ann7K" becomes
			// "K".
			decOptKeyStr = decOptKeyStr.replace(
					GlobalVariables.currentUser.userName
							+ GlobalVariables.currentUser.userId, "");
			optKey = decOptKeyStr;
			String mebBookIdStr = bookId + "";
			boolean isBookSample = isSample;
			String bookBuyDateStr = buyDate;
			preOptKey = generatePreOptKey(mebBookIdStr,
					isBookSample,
					Integer.toString(pageCount));

			// This local shadows the field and holds the unpadded bookId, which is sent as the
			// "bookIdStr" extra.
			String bookIdStr = bookIdString;
			String bookFileNameWithoutExt = bookFileName.replace(".meb", "");
			String uiPageNumberStr = this.packNum + "";
			String nonNullBookFolderPath = StoragePaths.appDir
					+ GlobalVariables.currentUser.userName + File.separator
					+ this.bookIdStr;
			String filePath = "";
			String bookFileNamePattern = "";
			boolean isThisBookExist;
			File filePathObj;
			int numberOfPacks = pageCount
					/ packSize;
			if (pageCount % packSize > 0) {
				numberOfPacks++;
			}
			// bookFile is the pack for packNum, set in onCreate. If it is absent, the loop takes
			// the lowest-index pack that exists, and uiPageNumberStr and filePathObj then describe
			// that pack.
			filePathObj = bookFile;
			isThisBookExist = filePathObj.exists();
			if (!isThisBookExist) {
				// look for any pack of this book already on the device
				for (int i = 0; i <= (numberOfPacks - 1); i++) {
					uiPageNumberStr = Integer.toString(i);
					bookFileNameWithoutExt = baseFileName
							+ "_" + uiPageNumberStr + ".meb";
					nonNullBookFolderPath = StoragePaths.appDir
							+ GlobalVariables.currentUser.userName
							+ File.separator + this.bookIdStr;
					filePath = nonNullBookFolderPath
							+ "/" + bookFileNameWithoutExt;
					message = ".... looking for bookfile: " + filePath;
					GlobalVariables.logDebug();
					filePathObj = new File(nonNullBookFolderPath,
							bookFileNameWithoutExt);
					isThisBookExist = filePathObj
							.exists();
					if (!isThisBookExist) {
					} else {
						break;
					}
				}
			}
			message = "isThisBookExist " + isThisBookExist;
			GlobalVariables.logInfo();
			if (isThisBookExist) {
				String intentTransitionStr = "open book "
						+ bookFileNameWithoutExt;
				GlobalVariables.logInfo();
				Intent intent = new Intent(this,
						ASKMuPDFActivity.class);
				// This local shadows the field but holds the same value, bookId - bookIdOffset.
				int nativeBookId = bookId - bookIdOffset;
				intent.putExtra("bookIdStr", bookIdStr);
				intent.putExtra("nativeBookIdStr", nativeBookId+"");
				intent.putExtra("bookFileNameWithoutExt",
						bookFileNameWithoutExt);
				intent.putExtra("packNumStr",
						uiPageNumberStr);
				intent.putExtra("bookFolderPath",
						nonNullBookFolderPath);
				nativeBookId = bookId - bookIdOffset;
				// The viewer gets the prefix shared by all pack names, e.g. "0000001234_", plus
				// the expected pack count, so it can locate the sibling packs.
				String paddedBookId = NumberPadder.padLeft(nativeBookId + "", 10, "0");
				bookFileNamePattern = paddedBookId + "_";
				intent.putExtra("bookFileNamePattern", bookFileNamePattern);
				intent.putExtra("expectedNumOfPacks", numberOfPacks);
				intent.putExtra("packSize", packSize);
				intent.putExtra("bookName", bookName);
				intent.putExtra("pageInPack", pageInPack);
				intent.putExtra("currentPage", currentPage);
				intent.putExtra("pageCount", pageCount);
				intent.putExtra("preOptKey", preOptKey);
				intent.putExtra("optKey", optKey);
				intent.putExtra("hasStruct",
						getIntent().getBooleanExtra("hasStruct",
								false));
				intent.setAction(Intent.ACTION_VIEW);

				intent.setData(Uri.fromFile(filePathObj));
				GlobalVariables.logWarning();
				// The viewer reports back through onActivityResult; request code 0 is not checked
				// there.
				startActivityForResult(intent, 0);
				baseViewerOpened = true;
			}
		} else {
			message = "finish ---- encOptKey: " + encOptKey;
			GlobalVariables.logInfo();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			showAlertMessage("Cannot open this book");
			this.finish();
			return;
		}
	}


	/**
	 * Any status for a download key clears the pending flag, so the next downloadMissingPacks call
	 * can start another pack.
	 */
	@Override
	public final void onStatusMessage(String message) {
		if (message.startsWith("downloadBookByUrl")) {
			downloadInProgress = false;
		}
	}

	/**
	 * Handles keys of the form "name/argument". "downloadBookByUrl/<pack>" opens the book once the
	 * needed pack is present and starts the next missing download. "bookDownloadStartMeb/<bookId>"
	 * stores the server's key and book data, then opens and downloads. Any other failed result
	 * with an invalid token shows the logout dialog. Every result is then passed to the
	 * superclass.
	 */
	@Override
	public final void onApiResult(String apiResultKey, String result) {
		// Globals are rebuilt if the current user was lost, because the paths below need its
		// userName.
		if (GlobalVariables.currentUser == null) {
			GlobalVariables.initialize(this);
		}
		String debugMsg;
		if (apiResultKey.startsWith("downloadBookByUrl")) {
			downloadInProgress = false;
			// "downloadBookByUrl/3" splits into the two tokens "downloadBookByUrl" and "3".
			StringTokenizer tokenizer = new StringTokenizer(apiResultKey,
					"/");
			int index = 0;
			String[] strSegments = new String[2];
			while (tokenizer.hasMoreElements()) {
				strSegments[index++] = tokenizer.nextToken();
			}
			String downloadedPackNumStr = strSegments[1];
			debugMsg = apiResultKey + " isBaseViewerOpened" + baseViewerOpened;
			// As soon as the pack holding the saved page arrives, the viewer opens without waiting
			// for the rest.
			if (Integer.valueOf(downloadedPackNumStr) == this.packNum) {
				if (!baseViewerOpened) {
					openBook();
				}
			}
			String bookFolderpath = StoragePaths.appDir + GlobalVariables.currentUser.userName
					+ File.separator + bookIdStr;
			File bookFolder = new File(bookFolderpath);
			List<File> bookPackLists = listFilesRecursive(bookFolder,
					new PackFileFilter(), false);
			// Only the count of pack files is compared, not their indices. Once the count reaches
			// the expected total, the book is opened instead of downloading more.
			int numberOfPacks = bookPackLists.size();
			int expectedNumOfPacks = pageCount
					/ packSize;
			if (pageCount % packSize > 0) {
				expectedNumOfPacks++;
			}
			debugMsg = "numberOfPacks/expectedNumOfPacks = "
					+ numberOfPacks + "/" + expectedNumOfPacks;
			// While paused, no further download is chained from this result.
			if (!paused) {
				if (numberOfPacks < expectedNumOfPacks) {
					downloadMissingPacks();
				} else {
					if (!baseViewerOpened) {
						openBook();
					}
				}
			}
		} else {
			JSONObject jsonObjRecv = null;
			// If the JSON cannot be parsed, success stays false and message stays null, so only
			// the failure branches run.
			Boolean success = false;
			String message = null;
			try {
				jsonObjRecv = new JSONObject(result);
				String debugStr = "jsonObjRecv = "
						+ jsonObjRecv.toString();
				JSONObject status = jsonObjRecv
						.getJSONObject("status");
				message = status.getString("message");
				success = (Boolean) status
						.get("success");
				debugStr = "success = " + success;
				debugStr = "message = " + message;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String bookIdStr = null;
			if (apiResultKey.startsWith("bookDownloadStartMeb")) {
				if (apiResultKey.split("/") != null) {
					String[] nativeBookIdStrAry = apiResultKey
							.split("/");
					// "bookDownloadStartMeb/1234" yields "1234", which selects the row to update.
					bookIdStr = nativeBookIdStrAry[1];
					debugMsg = "bookIdStr from downloadStartMeb response = "
							+ bookIdStr;
				}
				if (success) {
					String enstr = null;
					try {
						pageCount = jsonObjRecv
								.getInt("page_count");
						optKey = jsonObjRecv
								.getString("opt_key");
						bookFolderUrl = jsonObjRecv
								.getString("book_path");
						debugMsg = "bookFolderUrl from json = "
								+
								bookFolderUrl;
						String sumStr = GlobalVariables.currentUser.userName
								+ GlobalVariables.currentUser.userId + optKey;
						debugMsg = "sumStr = " + sumStr;
						String passPhrase = GlobalVariables.deviceId.toString();
						try {
							enstr = CryptoUtil.encrypt(passPhrase, sumStr);
						} catch (Exception e) {
							e.printStackTrace();
						}
						encOptKey = enstr;
						GlobalVariables.dbHelper.getReadableDatabase();
						SQLiteDatabase db = GlobalVariables.dbHelper
								.getWritableDatabase();
						String sql = "UPDATE mybooks SET page_count = ?, "
								+ "enc_optkey = ? WHERE user_name = ? AND book_id = ?;";
						db.execSQL(sql, new Object[] { pageCount, encOptKey,
								GlobalVariables.currentUser.userName,
								Integer.parseInt(bookIdStr) });
						db.close();
						GlobalVariables.markBookMapUpdated();
						// bookFileName is reset to the pack for the saved page.
						bookFileName = baseFileName +
								"_" + this.packNum
								+ ".meb";
						String nonNullBookFolderPath = StoragePaths.appDir
								+ GlobalVariables.currentUser.userName
								+ File.separator + this.bookIdStr;
						File filePathObj = new File(
								nonNullBookFolderPath,
								bookFileName);
						if (!baseViewerOpened) {
							openBook();
						}
						// This starts the first missing pack, if any; when every pack exists it
						// returns false and nothing more happens.
						if (!downloadMissingPacks()) {
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if ("MYBOOKInvalidToken".equals(message)) {
						showConnectionErrorDialog();
					}
				}
			} else if (!success) {
				if("MYBOOKInvalidToken".equals(message)) {
					showConnectionErrorDialog();
				}
			}
		}
		super.onApiResult(apiResultKey, result);
	}

	/**
	 * Builds the remote URL by appending a name to bookFolderUrl. The name is the second-to-last
	 * non-empty path segment of bookFolderUrl, padded to 10 digits, then "_", the pack number and
	 * ".meb"; String.split drops a trailing empty segment. The local target is
	 * baseFileName_pack.meb in the book folder. The method requires bookFolderUrl to be set.
	 */
	public final void downloadBookPack(int packNum, int wait) {

		if (finishing) {
			return;
		}
		String downloadTargetPackPath = StoragePaths.appDir
				+ GlobalVariables.currentUser.userName + File.separator + bookIdStr
				+ "/" + baseFileName + "_" + Integer.toString(packNum) + ".meb";
		String message = "nativeFileName " + baseFileName + "_"
				+ Integer.toString(packNum) + ".meb";
		GlobalVariables.logInfo();
		String remoteFileName = paddedBookId + "_"
				+ Integer.toString(packNum) + ".meb";
		String[] locks = bookFolderUrl.split("/");
		String remoteBookFolderStr = locks[locks.length - 2];
		String nonNullBookFolderStr = NumberPadder.padLeft(remoteBookFolderStr, 10, "0");
		String downloadUrlStr = this.bookFolderUrl + nonNullBookFolderStr + "_"
				+ Integer.toString(packNum) + ".meb";
		String localFilePath = StoragePaths.appDir
				+ GlobalVariables.currentUser.userName + File.separator + bookIdStr
				+ "/" + baseFileName + "_" + Integer.toString(packNum) + ".meb";
		File MebBookPacksFolder = new File(StoragePaths.appDir
				+ GlobalVariables.currentUser.userName + File.separator + bookIdStr);
		boolean isbookFolderMade = true;
		// A plain file that occupies the folder path is deleted before mkdirs. If the folder still
		// cannot be made, it is deleted and created once more. If that also fails, the whole call
		// is retried after 3 seconds through DelayedRetryRunnable.
		if (!MebBookPacksFolder.isDirectory()) {
			if (MebBookPacksFolder.exists()) {
				GlobalVariables.deleteDirectory(MebBookPacksFolder);
			}

			isbookFolderMade = MebBookPacksFolder.mkdirs();
			if (!MebBookPacksFolder.isDirectory() || !isbookFolderMade) {
				MebBookPacksFolder = new File(StoragePaths.appDir
						+ GlobalVariables.currentUser.userName + File.separator + bookIdStr);
				message = "bookFolder mkdirs success " + isbookFolderMade;
				GlobalVariables.logDebug();
				GlobalVariables.deleteDirectory(MebBookPacksFolder);
				MebBookPacksFolder.mkdirs();
				if (!MebBookPacksFolder.isDirectory()) {
					GlobalVariables.logWarning();
					// folder still missing: retry later
					Handler handler = new Handler();
					handler.postDelayed(new DelayedRetryRunnable(this, wait, packNum), 3000L);
					return;
				}
			} else {
				message = "bookFolder " + MebBookPacksFolder.getAbsolutePath() + " was created";
				GlobalVariables.logDebug();
			}
		}
		// This name comes back as the apiResultKey that onApiResult splits, e.g.
		// "downloadBookByUrl/3".
		String downloadTaskName = "downloadBookByUrl"
				+ "/" + Integer.toString(packNum);
		DownloadTask downloadTask = new DownloadTask(downloadTaskName,
				localFilePath, this);
		downloadTask.execute(downloadUrlStr);
	}

	/**
	 * Asynchronous counterpart of requestBookDownloadStart: its result arrives in onApiResult
	 * under "bookDownloadStartMeb/<bookId>". It returns false when offline or when the server
	 * check fails, and true once the task has been started.
	 */
	public final boolean startBookDownload() {
		if (!isNetworkAvailable()) {
			return false;
		}
		checkServerValid();
		if(!GlobalVariables.serverValid){
			return false;
		}
		String apiName = "bookDownloadStartMeb";
		String url = "https://store.example/private/api/released/index.php";
		JSONObject jsonObjSend = new JSONObject();
		try {
			jsonObjSend.put("token", GlobalVariables.currentUser.token);
			jsonObjSend.put("book_id", bookId);
			jsonObjSend.put("app_id", "YOUR_APP_ID");
			String json = jsonObjSend.toString(2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		BookDownloadStartTask downloadEpubStartTask;
		String downloadStartRequestKey = apiName + "/"
				+ Integer.toString(bookId);
		downloadEpubStartTask = new BookDownloadStartTask(
				downloadStartRequestKey, "MyBook", apiName,
				jsonObjSend, this, false);
		downloadEpubStartTask.execute(url);
		return true;
	}


	/**
	 * Download progress is shown on a 0..100 scale.
	 */
	@Override
    public final void onRequestStatus(int result) {
		downloadProgressBar.setMax(100);
		downloadProgressBar.setProgress(result);
	}


	/**
	 * Returns "MYBOOKInvalidToken" with RESULT_OK, so the calling activity can react to the
	 * expired session.
	 */
	@Override
	protected final void logout() {
		GlobalVariables.logDebug();
		Intent data = new Intent();
		data.putExtra("message", "MYBOOKInvalidToken");
		setResult(RESULT_OK, data);
		finish();
	}


	/**
	 * Forwards any message from the viewer to this activity's caller, and logs out when the
	 * message is an invalid token. If the viewer returned no data, the activity finishes. If it
	 * returned RESULT_CANCELED with data, the page it reports is saved as the bookmark before
	 * finishing. Other result codes with data leave the activity open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		String logMsg = getClass().getName() + " ---- onActivityResult";
		GlobalVariables.logDebug();
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null && data.getStringExtra("message") != null) {
			Intent i = new Intent();
			i.putExtra("message", data.getStringExtra("message"));

			setResult(RESULT_OK, i);
			if ("MYBOOKInvalidToken".equals(data.getStringExtra("message"))) {
				logout();
			}
		} else {
			GlobalVariables.logDebug();
		}
		if (GlobalVariables.currentUser == null) {
			GlobalVariables.initialize(this);
			if (GlobalVariables.currentUser == null) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				finish();
				return;
			}
		}
		if (data == null || data.getExtras() == null) {
			finishing = true;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			finish();
		} else {
			if (resultCode == RESULT_CANCELED) {
				int currentPage = data.getIntExtra("currentPage", 0);

				logMsg = "bookmark on page = " + currentPage;
				String sql;
				SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
				// The finally block closes the database even if the update throws.
				try {
					sql = "UPDATE mybooks SET current_page = ?"
							+ " WHERE user_name = ? AND book_id = ?;";
					db.execSQL(sql, new Object[] { currentPage,
							GlobalVariables.currentUser.userName, bookId });
					GlobalVariables.markBookMapUpdated();
				} finally {
					db.close();
				}
				finishing = true;
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				finish();
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (GlobalVariables.currentUser == null) {
			GlobalVariables.initialize(this);
			if (GlobalVariables.currentUser == null) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				finish();
				return;
			}
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_pdf_loading);
		View rootView = findViewById(R.id.loading);
		loadingProgressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);
		downloadProgressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
		loadingProgressBar.setVisibility(View.VISIBLE);
		downloadProgressBar.setVisibility(View.VISIBLE);
		optKey = null;
		bookId = getIntent().getIntExtra("bookId", 0);
		String bookIdString = Integer.toString(bookId);
		if (GlobalVariables.dbHelper != null) {
			SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
			String sql = "SELECT * FROM mybooks WHERE user_name = ? AND book_id = ?;";
			Cursor cur = db.rawQuery(sql, new String[] { GlobalVariables.currentUser.userName, bookIdString });
			cur.moveToFirst();
			String msg;
			// If several rows match, the last one read wins; if none match, the fields keep their
			// defaults (pageCount 0, packSize 1, currentPage 0).
			while (!cur.isAfterLast()) {
				bookName = cur.getString(cur.getColumnIndex("book_name"));
				msg = "cur.getInt(11) = " + cur.getInt(11);
				isSample = cur.getInt(cur.getColumnIndex("is_sample")) != 0;
				buyDate = cur.getString(cur
						.getColumnIndex("buy_date"));
				pageCount = cur.getInt(cur.getColumnIndex("page_count"));
				encOptKey = cur.getString(cur.getColumnIndex("enc_optkey"));
				currentPage = cur.getInt(cur
						.getColumnIndex("current_page"));
				packSize = cur.getInt(cur.getColumnIndex("pack_size"));
				bookIdOffset = cur.getInt(cur.getColumnIndex("book_id_offset"));
				invertReadDirection = (cur.getInt(cur.getColumnIndex("invert_read_direction")) != 0);
				if(packSize <= 0){
					packSize = 1;
				}
				cur.moveToNext();
			}
			cur.close();
			db.close();
			
			nativeBookId = bookId - bookIdOffset;
			if (currentPage == 0) {
				packNum = 0;
				pageInPack = 0;
			} else {
				// For example, currentPage 37 with packSize 10 gives pack 3 and page 7 within that
				// pack.
				packNum = currentPage / packSize;
				pageInPack = currentPage % packSize;
			}
			String uiPageNumberStr = Integer.toString(packNum);
			msg = "this.currentPage = " + currentPage;
			msg = "this.packSize = " + packSize;
			msg = "this.packNum = " + packNum;
			msg = "this.pageInPack = " + pageInPack;
			File mebBookshelfFilder = new File(StoragePaths.appDir
					+ GlobalVariables.currentUser.userName);
			if (!mebBookshelfFilder.isDirectory()) {
				msg = "mkdir = " + mebBookshelfFilder;
				mebBookshelfFilder.mkdirs();
			}
			// Local names use the offset-adjusted id: bookId 1300 with offset 300 gives
			// baseFileName "0000001000", while paddedBookId is "0000001300".
			paddedBookId =  NumberPadder.padLeft(bookIdString, 10, "0");
			String bar = nativeBookId+"";
			bar =  NumberPadder.padLeft(bar, 10, "0");
			baseFileName = bar;
			bookIdStr = bookIdString;
			File bookFolderPath = new File(StoragePaths.appDir
					+ GlobalVariables.currentUser.userName + File.separator
					+ bookIdStr);
			if (!bookFolderPath.isDirectory()) {
				bookFolderPath.mkdirs();
			}
			String bookFileNameWithoutExt = baseFileName + "_"
					+ uiPageNumberStr;
			String finalBookfileName = bookFileNameWithoutExt + ".meb";
			bookFileName = finalBookfileName;
			bookFile = new File(bookFolderPath, bookFileName);
			String filePath = "";
			filePath = StoragePaths.appDir
					+ GlobalVariables.currentUser.userName + File.separator
					+ bookIdStr;
			File bookFolder = new File(StoragePaths.appDir
					+ GlobalVariables.currentUser.userName + File.separator
					+ bookIdStr);
			List<File> bookPackLists = listFilesRecursive(bookFolder,
					new PackFileFilter(), false);
			int numberOfPacks = bookPackLists.size();
			int expectedNumOfPacks = pageCount
					/ packSize;
			if (pageCount % packSize > 0) {
				expectedNumOfPacks++;
			}
			msg = "numberOfPacks/expectedNumOfPacks = " + numberOfPacks + "/"
					+ expectedNumOfPacks;
			// With packs missing and a connection available, DialogRunnable is posted to the UI
			// thread. Offline, openBook still tries whatever packs are already on the device.
			if (numberOfPacks < expectedNumOfPacks) {
				if (isNetworkAvailable()) {
					runOnUiThread(new DialogRunnable(this));
				} else {
					openBook();
				}
			} else {
				openBook();
			}
			finishing = false;

			SimpleDateFormat mdformat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String currentDateTimeString = mdformat.format(Calendar
					.getInstance().getTime());
			SQLiteDatabase mybooksDb = GlobalVariables.dbHelper
					.getWritableDatabase();
			// Opening the book clears has_new_edition and is_new and stamps last_open_date. The
			// same changes are mirrored into the in-memory BookItem when bookMap holds it.
			String sqlUpdate = "UPDATE mybooks SET has_new_edition = 0, is_new = 0, last_open_date  = ?"
					+ " WHERE user_name = ?"
					+ " AND book_id = ?;";
			mybooksDb.execSQL(sqlUpdate, new Object[] { currentDateTimeString,
					GlobalVariables.currentUser.userName, bookId });
			mybooksDb.close();
			if (GlobalVariables.bookMap.containsKey(bookId)) {
				BookItem aBookItem = GlobalVariables.bookMap.get(bookId);
				aBookItem.hasNewEdition = false;
				aBookItem.isNew = false;
				aBookItem.setLastOpenDate(currentDateTimeString);
			}
			GlobalVariables.markBookMapUpdated();
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			this.finish();
		}
	}


	@Override
	protected void onDestroy() {
		String msg = getClass().getName() + " ---- onDestroy";
		GlobalVariables.logDebug();
		super.onDestroy();
	}


	@Override
	protected void onPause() {
		String msg = getClass().getName() + " ---- onPause";
		GlobalVariables.logDebug();
		// paused makes openBook return early and stops onApiResult from chaining further
		// downloads.
		paused = true;
		super.onPause();
	}


	@Override
	protected void onResume() {
		String msg = getClass().getName() + " ---- onResume";
		GlobalVariables.logDebug();
		// Clearing paused lets later download results open the book again.
		paused = false;
		super.onResume();
	}

}
