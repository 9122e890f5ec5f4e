/*
 * Base activity that the store screens build on. It provides a blocking form POST (postForm),
 * login and logout requests sent through BookDownloadStartTask with this activity as the receiver
 * of results, and handling of the userLogout reply in onApiResult. State is shared through
 * GlobalVariables (currentUser, dbHelper, serverValid, deviceId) and through the username and
 * password fields. Those fields carry new-account credentials along one path: account creation
 * returns under request 6114, which triggers logout, and the userLogout reply then clears the
 * stored tokens and calls loginUser. A plain logout instead opens AskbookandroidActivity under
 * request 6112, which ends with a success dialog. The class also has toast and dialog helpers that
 * stay silent while paused, and static file-path utilities.
 */
package com.belroto.meb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.belroto.matichon.R;
import com.twmacinta.util.MD5;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DirectoryFilter;
import unnamed.BookDownloadStartTask;
import unnamed.SessionHelper;

/**
 * Activity พื้นฐาน
 *  
 * รวมหลัก ๆ คือ การ เรียก API การ ล็อกอิน/ล็อกเอาท์ การแสดง ข้อความ
 *
 */
public class ASKActivity extends Activity
{
    /**
     * While this is true, onApiResult ignores replies, and showAlertMessage and showAlertDialog
     * log an error instead of showing anything.
     */
    protected boolean paused = false; // หยุดการทำงานชั่วคราว
    
    // สำหรับ แสดงข้อความ ระหว่าง กำลังดำเนินการ
    private ProgressDialog progressDialog; 
    
    //ตัวแปร พวก ชื่อ User และ รหัสผ่าน
    private String username     = null;
    /**
     * Pending credentials from the account-creation screen. They are set in onActivityResult, read
     * when the userLogout reply arrives, and cleared after loginUser is called.
     */
    private String password     = null;

    //ทำงานต่อ จากการหยุดชั่วคราว 
    @Override
    protected void onResume() {
        // ตรวจสอบ ว่ามีอยู่หรือไม่ ถ้าไม่ โหลดใหม่
        if (GlobalVariables.currentUser == null) {
            // Global state is reloaded so that the code below can read GlobalVariables.currentUser
            // and dbHelper.
            GlobalVariables.initialize(this);
        }
        
        super.onResume();
    }

    /* ********************************************************************************************
     *      ส่วนของวิธี การ ส่ง API ต่างๆ
     * ****************************************************************************************** */
    
    /**
     * ส่งข้อมูล ขึ้น เซิฟเวอร์ server
     * 
     * @param urlstring
     *            : URL ที่ต้องการจ้องไป
     * @param post_api  : API ที่ถูกจ้อง
     * @param postMethod: method ของ API
     * @param jsonObject: json content
     * @param intTimeout: timeout (มิลลิวินาที)
     * @return string
     */
    public final String postForm(String urlstring, String post_api, String postMethod, JSONObject jsonObject, int intTimeout) {
        // Any failure during execution is caught below, so the caller gets an empty string rather
        // than an exception.
        String result = "";
        
        // อนุญาตให้ใช้ network บน main thread
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            // Lifting the StrictMode thread policy lets the blocking network call below run on the
            // calling thread, including the main thread, without being rejected on API 11 and
            // later.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        HttpParams httpParameters = new BasicHttpParams(); // Set the timeout in milliseconds until a connection is established.
        // The same value limits both the connection setup and each wait for incoming data. For
        // example, 6000 allows six seconds for each.
        HttpConnectionParams.setConnectionTimeout(httpParameters, intTimeout);
        HttpConnectionParams.setSoTimeout(httpParameters, intTimeout); // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
        HttpClient client = new DefaultHttpClient(httpParameters);

        HttpPost post = new HttpPost(urlstring);
        try {
            // The request body has exactly three form fields: api, method, and data, which is the
            // JSON serialized as a string. It is URL-encoded as application/x-www-form-urlencoded.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            nameValuePairs.add(new BasicNameValuePair("api", post_api));
            nameValuePairs.add(new BasicNameValuePair("method", postMethod));
            nameValuePairs.add(new BasicNameValuePair("data", jsonObject.toString()));

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            HttpResponse httpResponse = client.execute(post);
            HttpEntity httpEntity = httpResponse.getEntity();
            String charset = null;
            // The charset is taken from the Content-Type parameters. For example, "text/html;
            // charset=TIS-620" yields TIS-620; if no charset is given, UTF-8 is used below.
            if (httpEntity.getContentType() != null) {
                HeaderElement[] codecs = httpEntity.getContentType().getElements();
                if (codecs.length > 0) {
                    NameValuePair charsetNameValuePair = codecs[0].getParameterByName("charset");
                    if (charsetNameValuePair != null) {
                        charset = charsetNameValuePair.getValue();
                    }
                }
            }
            if (charset == null) {
                charset = "UTF-8";
            }
            InputStream is = httpResponse.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset), 8192);

            result = "";
            // Lines are joined without separators, so a body of "a\nb" comes back as "ab".
            for (String line = null; (line = reader.readLine()) != null;) {
                result += line;
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MYAPP", "exception: " + e.getMessage());
            Log.e("MYAPP", "exception: " + e.toString());
        } finally {
            // Shutting down the connection manager in finally releases the connection whether the
            // request succeeded or threw.
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    /* ********************************************************************************************
     *      ส่วน Override Super Ovverride Class
     * ****************************************************************************************** */
    
    public void onRequestStatus(int status) { }
    /**
     * These hooks and onRequestStatus above are empty here; subclasses override the ones they
     * need.
     */
    public void onProgressUpdate(int total, int current) { }
    public void onCleanup() { }
    public void onStatusMessage(String statusMessage) { }
    
    // รับผลลัพธ์ จาก API
    public void onApiResult(String apiMethod, String apiResult) {
        
        // ตรวจสอบ ว่ามีอยู่ หรือ หยุดชั่วคราว อยู่
        if (apiResult == null || paused) {
            // A null reply, or any reply arriving while paused, is dropped without touching
            // dialogs or stored tokens.
            return;
        }
        
        String logMsg = "getASKAsyncTaskFinishedResponseString key: " + apiMethod + ", result: " + apiResult;
        GlobalVariables.logDebug();
        
        // ================================================
        Boolean bSuccess = false;
        String statusMessage = "";
        // The reply is expected to look like {"status":{"success":...,"message":...}}. If it is
        // not valid JSON, or the keys are missing, bSuccess stays false and statusMessage stays
        // "", so a malformed logout reply shows "Logout Fail!" with an empty message.
        try {
            JSONObject jsonObjRecv = new JSONObject(apiResult);
            String strObj = "jsonObjRecv = " + jsonObjRecv.toString();

            JSONObject statusObject = jsonObjRecv.getJSONObject("status");
            statusMessage = statusObject.getString("message");
            bSuccess = statusObject.getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // ถ้าเป็น ตำสั่ง ล็อคเอ๊าต์
        if (apiMethod.equals("userLogout")) {
            // Closes the "Signing out..." dialog that logout may have opened.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (bSuccess) {
                // Stored credentials mean this logout was started after an account was created, so
                // the app signs in again with that account instead of going to the store screen.
                if (username != null && password != null) {
                    // logout, then login with the new account
                    SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
                    db.execSQL("UPDATE users SET enc_token = \"\" "
                                    + ", device_token = \"\" WHERE user_name = ?;",
                            new Object[] { GlobalVariables.currentUser.userName });
                    db.close();

                    GlobalVariables.currentUser.setEncToken("");
                    
                    SessionHelper.setLoggedIn(this, false);
                    GlobalVariables.logDebug();

                    // The progress dialog is attached to the parent activity, as the logout dialog
                    // is.
                    progressDialog = ProgressDialog.show(getParent(), "eBook Store", "Logging in...Please wait.", true, false);
                    loginUser(username, password);
                    // Clearing the credentials here means a later logout takes the plain branch
                    // below.
                    username = null;
                    password = null;
                
                // ตกลง กลับไปหน้าเปิดหลัก
                } else {
                    GlobalVariables.logDebug();
                    // Go to Store after logout
                    Intent intent = new Intent(this, AskbookandroidActivity.class);
                        intent.putExtra("fromStore", true);
                        // When this request code comes back, onActivityResult shows the "Login
                        // Success!" dialog.
                        startActivityForResult(intent, 6112);

                    SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
                    db.execSQL("UPDATE users SET enc_token = \"\" "
                                    + ", device_token = \"\" WHERE user_name = ?;",
                            new Object[] { GlobalVariables.currentUser.userName });

                    db.close();
                    GlobalVariables.currentUser.setEncToken("");
                    
                    SessionHelper.setLoggedIn(this, false);
                    GlobalVariables.logDebug();
                }
            } else {
                // The server's own status message is shown as the failure reason.
                showDialog("Logout Fail!", statusMessage);
            }
        }
    }

    // แสดง dialog แจ้งเตือน บน activity นี้
    public void showDialog(String title, String msg) {
        showAlertDialog(this, title, msg);
    }

    // สำเร็จ แล้ว ทำงาน ต่อไป
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        String logMsg = "onActivityResult requestCode " + requestCode + ", resultCode " + resultCode;
        GlobalVariables.logDebug();
        // This is the return from AskbookandroidActivity, which was started after a plain logout.
        if (requestCode == 6112) {
            showDialog("Login Success!", "now you're login with account: " + GlobalVariables.currentUser.userName);
        }
        
        // This is the return from the account-creation screen opened by showLoginRequiredDialog.
        if (requestCode == 6114) {
            // new user
            if (resultCode == RESULT_OK) { //has registered
                // The new account's credentials are kept, then the current user is logged out. The
                // userLogout reply in onApiResult then logs in with them.
                username = data.getStringExtra("username");
                password = data.getStringExtra("password");
                logout();
            // error
            } else {
                showDialog("Add Book Failed", "cannot add book to cart without login.");
            }
        }
    }
    
    // แสดงข้อความ แจ้งเตือน เมื่อ ยังไม่ได้ login
    public void showLoginRequiredDialog() {
        // The dialog is built on the parent activity rather than on this one.
        AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
        
        builder.setIcon(R.drawable.icon);
        builder.setTitle("Not Login");
        builder.setMessage("please login before add book to cart.\n\n" + "\u0e01\u0e23\u0e38\u0e13\u0e32\u0e25\u0e07\u0e0a\u0e37\u0e48\u0e2d\u0e40\u0e02\u0e49\u0e32\u0e43\u0e0a\u0e49\u0e01\u0e48\u0e2d\u0e19\u0e40\u0e1e\u0e34\u0e48\u0e21\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e25\u0e07\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32");

        // Login logs out the current session. With no stored credentials, the reply sends the user
        // to AskbookandroidActivity.
        builder.setNeutralButton("Login", new DialogInterface.OnClickListener() {
            private ASKActivity activity = ASKActivity.this;

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (activity.isNetworkAvailable()) {
                    activity.logout();
                } else {
                    // no internet case
                    if ("NIP".equals("ASK")) {
                        activity.showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
                    } else {
                        activity.showAlertMessage("No internet connection detected. Cannot connect to server.");
                    }
                }
            }
        });
        // Create Account opens a registration screen with request code 6114, whose result is
        // handled in onActivityResult.
        builder.setPositiveButton("Create Account", new DialogInterface.OnClickListener() {
            private ASKActivity activity = ASKActivity.this;

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (activity.isNetworkAvailable()) {
                    Intent intent;
                    // register via web page
                    if ("ASK".equals("CUB")) {
                        intent = new Intent(activity, WebViewClientActivity.class);
                        intent.putExtra("url", "https://secure.bookstore-a.example/e-book/Register_app_ebook.php");
                    } else if ("ASK".equals("NIP")) {
                        intent = new Intent(activity, WebViewClientActivity.class);
                        intent.putExtra("url", "https://www.bookstore-b.example/member-registration");
                        intent.putExtra("fromStore", true);
                    } else {
                        intent = new Intent(activity, CreateUserActivity.class);
                    }

                    activity.startActivityForResult(intent, 6114);
                } else {
                    // no internet case
                    if ("NIP".equals("ASK")) {
                        activity.showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
                    } else {
                        activity.showAlertMessage("No internet connection detected. Cannot connect to server.");
                    }
                }
            }
        });
        // A null listener makes Cancel only close the dialog.
        builder.setNegativeButton("Cancel", null);

        builder.show();
    }

    /* ********************************************************************************************
     *      ส่วนของวิธี การ ล้ง อิน ล้ง เอาท์ ต่างๆ
     * ****************************************************************************************** */
    
    // ล้ง อิน Login User
    public void loginUser(String username, String password) {

        // The device UUID is stored globally, and the server receives only its MD5 digest as a hex
        // string.
        GlobalVariables.deviceId = GlobalVariables.getDeviceUuid(this); // uuid
        MD5 mD5 = new MD5();
        try {
            mD5.Update(GlobalVariables.deviceId.toString(), null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String encDeviceUuid    = mD5.asHex();
        String strDbg1          = "encDeviceUuid = " + encDeviceUuid;
        String deviceName       = android.os.Build.MODEL;
        String strlog           = "deviceName = " + deviceName;
        // The version stays "" if the package lookup fails. Note that "" + null produces the text
        // "null" if versionName itself is null.
        String appVersionName = "";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_id", encDeviceUuid);
            jsonObject.put("device_name", deviceName);
            jsonObject.put("username", username);
            jsonObject.put("password", password);
            jsonObject.put("app_id", "YOUR_APP_ID");
            jsonObject.put("app_ver", "" + appVersionName);
            jsonObject.put("app_platform", "AND");
            
            String jsonStr = jsonObject.toString(2);
            GlobalVariables.logDebug();
            
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // send data to server for user login
        new BookDownloadStartTask("userLoginStart", "Users", "userLoginStart", jsonObject, this, false).execute("https://www.ebook-market.example/private/store/api/released/index.php");
    }

    // ล้ง อิน Logout
    protected void logout() {
        // START CHECK IF HAS INTERNET CONNECTION/////////////
        if (!isNetworkAvailable()) {
            // When there is no connection, the user gets a toast and no request is sent.
            if ("NIP".equals("ASK")) {
                showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
            } else {
                showAlertMessage("No internet connection detected. Cannot log out");
            }
            return;
        }
        // CHECK SERVER STATUS
        if (!GlobalVariables.serverValid) {
            // serverValid is the flag set by checkServerValid.
            showAlertMessage("Unable to connect server. Cannot log out");
            return;
        }

        // The "Signing out..." dialog is shown only in portrait. In landscape the request still
        // goes out, and onApiResult's null and isShowing check copes with there being no dialog.
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (!isLandscape) {
            // Any dialog still showing is dismissed first, so replacing the field does not leave
            // it stuck on screen.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialog.show(getParent(), "Logout", "Signing out...", true, false);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // The logout request carries only the current user's token.
            jsonObject.put("token", GlobalVariables.currentUser.token);
            String jsonStr = jsonObject.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // send data to server for user logout
        new BookDownloadStartTask("userLogout", "Users", "userLogout", jsonObject, this, false).execute("https://www.ebook-market.example/private/store/api/released/index.php");
    }

    /* ********************************************************************************************
     *      ส่วนของวิธี ส้าหรับ เช็ค ตรวจสอบ ไฟล์ ไดเรกทรอรี่ต่างๆ และ เซิฟเวอร์
     * ****************************************************************************************** */
    
    // ตรวจสอบ ว่ามี การเชื่อมต่อ อินเทอรืเน็ต หรือไม่
    public final boolean isNetworkAvailable() {
        ConnectivityManager conManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Get all connection info
        boolean isConnected;
        // Returns true only when there is an active network and it is both available and
        // connected; with no active network the result is false.
        if ((conManager.getActiveNetworkInfo() != null) && (conManager.getActiveNetworkInfo().isAvailable()) && (conManager.getActiveNetworkInfo().isConnected())) {
            isConnected = true;
        } else {
            Log.v("ASKActivity", "---- No Internet Connection Detected! ----");
            isConnected = false;
        }
        return isConnected;
    }

    // ตรวจสอบ ว่าเซิฟเวอร์ ใช้งานได้หรือไม่
    public final void checkServerValid() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mebtest", "input");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This blocks the calling thread for up to 6 seconds. The server counts as valid only if
        // the body ends with "mebok", so a failed request, which returns "", sets serverValid to
        // false.
        String server_result_str = postForm("http://www.ebook-market.example/private/store/api/released/index.php", "Users", "isServerValid", jsonObject, 6000);
        if (server_result_str.endsWith("mebok")) {
            GlobalVariables.serverValid = true;
        } else {
            GlobalVariables.serverValid = false;
        }
    }

    // แสดงข้อความ แจ้งเตือน ตรงหน้าจอว่า ไม่สำเร็จ อย่างไร อย่างนั้น
    public final void showAlertMessage(String alertMsg) {

        if(paused) {
            String logMsg = getClass().getName() + " showAlertMessage when activity is paused";
            GlobalVariables.logError();
            return;
        }
        
        Toast toast = Toast.makeText(this, alertMsg, Toast.LENGTH_LONG);
        // Centers the toast and halves its default offsets.
        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
        toast.show();
    }

    // แสดงข้อความ แจ้งเตือน ตรงหน้าจอว่า ไม่สำเร็จ อย่างไร อย่างนั้น : ใช้กับ DIALOG BOX
    public final void showAlertDialog(Context context, String title, String alertMsg) {

        if(paused) {
            String logMsg = context.getClass().getName() + " showAlertDialog when activity is paused";
            GlobalVariables.logError();
            return;
        }
        
        String logMsg = "showAlertDialog call from " + context.getClass().getName();
        GlobalVariables.logDebug();
        
        // A single "ok" button that only closes the dialog.
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(title);
        adb.setIcon(R.drawable.icon);
        adb.setMessage(alertMsg);
        adb.setPositiveButton("ok", null);
        adb.show();
    }

    // *static util methods start!!
    public static List listFilesRecursive(File directory, FileFilter fileFilter, boolean recurse) {
        // Builds an untyped list of File objects. Entries directly in this directory are added in
        // listFiles order, then the results from each subdirectory follow.
        List files = new ArrayList();

        // Get files / directories in the directory
        if (directory.exists() && directory.isDirectory()) {
            // The contains check only prevents duplicates within this directory's own list;
            // results from subdirectories are appended below without that check.
            for (File entry : directory.listFiles(fileFilter)) {
                if (!files.contains(entry)) {
                    files.add(entry);
                }
            }

            if (recurse) { // Go over entries again, if recurse is true and entry
                            // is a directory
                for (File file : directory.listFiles(new DirectoryFilter())) {
                    if (file.canRead()) {
                        files.addAll(listFilesRecursive(file, fileFilter, recurse));
                    }
                }
            }
        }
        return files;
    }

    /**
     * Splits a path in two passes over StringTokenizer: the first counts the tokens to size the
     * array, the second fills it. Empty segments are dropped, so "/sdcard//books/a.epub" gives
     * {"sdcard", "books", "a.epub"}, and "" or "/" gives an empty array.
     */
    public static String[] splitPath(String fullPath)
    {
        StringTokenizer st = new StringTokenizer(fullPath, "/");
        int count = 0;
        while (st.hasMoreElements())
        {
            st.nextToken();
            count++;
        }
        st = new StringTokenizer(fullPath, "/");
        String[] pathPart = new String[count];
        int i=0;
        while (st.hasMoreElements())
        {
            String value = st.nextToken();
            pathPart[i++] = value;
        }
        return pathPart;
    }
    
    public static void noOp() { }
    // *static util methods end
}
