/*
 * Shows web pages in a shared WebView and turns page navigations into app actions such as toasts,
 * returned credentials, payment results or a sign-out followed by a sign-in. onCreate picks one of
 * three modes: embedded in a TabActivity (page chosen by tab tag), launched with a "url" extra
 * (account and contact forms), or otherwise a checkout page from the "paysbuyURL" extra. It then
 * either POSTs a form body or issues a GET. The handle*Url methods take a WebView and a URL and
 * always return true, either closing the activity with a result or loading the URL themselves.
 * Account switching chains three API requests: userLogout, then userLoginStart, then getUserInfo.
 * onApiResult starts each next step, keeping pendingUsername and pendingPassword and the static
 * GlobalVariables user between calls.
 */
package com.belroto.meb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.twmacinta.util.MD5;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BookDownloadStartTask;
import unnamed.BookItem;
import unnamed.CryptoUtil;
import unnamed.ActivityWebViewClient;
import unnamed.DefaultWebViewClient;
import unnamed.FixedTitleChromeClient;
import unnamed.LoadingChromeClient;
import unnamed.SessionHelper;
import unnamed.TitleChromeClient;

public class WebViewClientActivity extends ASKActivity{
	/**
	 * The URL onCreate loads first. handlePayAtAllUrl compares later navigations against it so
	 * that the zoom set for the first page is reset to 100% once the user moves to another page.
	 */
	public String lastUrl = null;
	
	/**
	 * Credentials captured by handleMemberPageUrl when the page was opened from the store. A
	 * successful userLogout sees both as non-null and signs in with them, and userLoginStart is
	 * processed only while pendingUsername is non-null.
	 */
	public String pendingUsername = null;
	public String pendingPassword = null;
	/**
	 * Taken from the "paysbuyURL" intent extra in the checkout mode of onCreate and used as the
	 * page URL there.
	 */
	private String paysbuyUrl;
	
	/**
	 * Static, so the most recently created instance overwrites it. handlePayAtAllUrl adjusts the
	 * scale through this field rather than through its view argument, and onDestroy clears it only
	 * when it still holds this activity's view.
	 */
	public static WebView webView;
	/**
	 * Null when the activity is not embedded in a tab host. That null is what sends onCreate to
	 * the "url" extra or checkout branches.
	 */
	private TabActivity tabActivity;
	/**
	 * Progress dialog shown while signing out (portrait only) or signing back in. onApiResult
	 * dismisses it whenever it is showing, before it looks at the response.
	 */
	private ProgressDialog signInOutDialog;
	/**
	 * Set by showDialogAndFinish so that the getUserInfo handling skips its own finish().
	 * Otherwise the activity would close before the user could read the dialog.
	 */
	private boolean finishOnDismiss = false;
	
	/**
	 * Builds a URL and an optional form body, then loads the page. A non-null postData is sent
	 * with postUrl as UTF-8 bytes; null is sent as a plain GET. Branches that never assign
	 * postData keep the default body built below, so those pages are still POSTed with the token
	 * and app details. The subscription page is the only path that returns early, with its own
	 * client and settings.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		
        // Everything below reads GlobalVariables.currentUser.token, so an uninitialised user would
        // throw a NullPointerException.
        if( GlobalVariables.currentUser == null )
        {
			GlobalVariables.initialize( this );
		}
      
		// Window features must be requested before setContentView, or Android throws an
		// AndroidRuntimeException.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.main_webviewclient);
	
		webView = (WebView)findViewById(R.id.webView1);		
		
		webView.getSettings().setJavaScriptEnabled(true); 
		
		String url = "";
		String postData = null;

		// getParent() is the hosting activity when this one runs inside a tab, and null when it is
		// started on its own.
		tabActivity = (TabActivity)getParent();
		webView.setInitialScale(100);
		
		String tokenLog = "check token = "+GlobalVariables.currentUser.token;
		GlobalVariables.logDebug();
		
		String app_ver = "";
		try {
			app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		// Default body: token plus app id, platform and version. An empty version is sent when the
		// package lookup above failed.
		postData = "token=" + GlobalVariables.currentUser.token + "&app_id=YOUR_APP_ID&app_platform=AND&app_ver=" + app_ver;
		
		String postDataLog = "postData = "+postData;
		GlobalVariables.logDebug();
		
		// Tab-hosted mode. The current tab tag decides which page and body to use.
		if (tabActivity != null)
		{	
			webView.setInitialScale(100);
			
			GlobalVariables.logVerbose();
			String curTabTag = tabActivity.getTabHost().getCurrentTabTag(); 
			if(curTabTag == "web")
			{				
				// Loaded with GET, because the null body skips postUrl at the end of onCreate.
				url = "https://www.facebook.com/ExampleMagazine";
				// a plain GET: the session token is for the store's own pages only
				postData = null;
				if(!url.contains("facebook"))
				{
					url = "https://www.facebook.com/ExampleMagazine";
					
					webView.getSettings().setBuiltInZoomControls(true);
					webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
					webView.getSettings().setSupportZoom(true);
					webView.getSettings().setUseWideViewPort(true);
					webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
					int width = getWindowManager().getDefaultDisplay().getWidth();
					webView.setInitialScale(100 * width / 980);
				}				
			}
			else if (curTabTag == "contact")
			{
				// Phones scale the form so a 320-pixel-wide layout fills the screen. For example,
				// a 720-pixel display gives 100 * 720 / 320 = 225%. Tablets keep the 100% set
				// above.
				if (GlobalVariables.isTablet(this))
				{
					url = "http://www.store.example/form_contact_tablet.php";
				}
				else
				{
					url = "http://www.store.example/form_contact.php";
					int width = getWindowManager().getDefaultDisplay().getWidth();
					webView.setInitialScale(100 * width / 320);
				}
				
				// Pre-fills the contact form with the user's identity and device details. Unlike
				// the standalone contact branch, a null email is not blanked here.
				postData = "email=" + GlobalVariables.currentUser.email + "&username=" + GlobalVariables.currentUser.userName + "&device=" + Build.MODEL + "&appid=YOUR_APP_ID&appplatform=AND&appver=" + app_ver + "&istablet=" + String.valueOf(GlobalVariables.isTablet(getBaseContext()));
			}
			else if (curTabTag == "market")
			{
				// Store pages in the tab host receive only the token, replacing the default body.
				url = "https://www.store.example/mobile/index.php";
				postData = "token=" + GlobalVariables.currentUser.token;
			}			
			else if (curTabTag == "feature") 
			{
				url = "https://www.store.example/mobile/index.php?action=NewEntry";
				postData = "token=" + GlobalVariables.currentUser.token;
			}
			else if (curTabTag == "category") 
			{
				url = "https://www.store.example/mobile/index.php?action=ListCategory";
				postData = "token=" + GlobalVariables.currentUser.token;
			}
			else if (curTabTag == "bestseller") 
			{
				url = "https://www.store.example/mobile/index.php?action=Bestseller";		
				postData = "token=" + GlobalVariables.currentUser.token;
			}
			else if (curTabTag == "publisher") 
			{
				url = "https://www.store.example/mobile/index.php?action=ListPublisher";		
				postData = "token=" + GlobalVariables.currentUser.token;
			}
			else 
			{
				// Unknown tags fall back to the store index and keep the default body.
				url = "https://www.store.example/mobile/index.php";
			}
			
			// Progress is shown on the parent's window because this activity's content sits inside
			// the tab host.
			tabActivity.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
			webView.setWebChromeClient(new LoadingChromeClient(WebViewClientActivity.this));	
		}
		else if(getIntent().getStringExtra("url") != null)
		{
			GlobalVariables.logVerbose();
			webView.setScrollContainer(true);
			
			webView.setWebChromeClient(new TitleChromeClient(WebViewClientActivity.this));
			
			url = getIntent().getStringExtra("url");
			// The subscription list takes the token in its query string. It is loaded by GET with
			// caching cleared. It returns early, so it skips the desktop user agent, the scale and
			// the ActivityWebViewClient set further down, and gets DefaultWebViewClient instead.
			if ("https://www.store.example/Page.php?action=list_my_subscription&istablet=FALSE&token=".equals(url) ||
				"https://www.store.example/Page.php?action=list_my_subscription&istablet=TRUE&token=".equals(url)) 
			{
				url = url + GlobalVariables.currentUser.token;
				webView.clearView();
				webView.clearCache(true);
								
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);

				
				webView.loadUrl(url);
					
				webView.setWebViewClient(new DefaultWebViewClient(WebViewClientActivity.this));
	            
				return;
			}
			else if ("http://www.ebooks-b.example/store-core/Page.php?action=list_my_privilege_naiinpann&token=".equals(url)) {
				// Switched to https and given the token in its query string. Unlike the
				// subscription page, it continues below, so it is still POSTed with the default
				// body and gets its own scale.
				url = url.replaceFirst("http:", "https:") + GlobalVariables.currentUser.token;
				webView.clearView();
				webView.clearCache(true);
			}
			else if ("https://secure.bookshop-a.example/e-book/Register_app_ebook.php".equals(url)) {
				
			} 
			else if ("https://secure.bookshop-a.example/e-book/EditProfile_app_ebook.php".equals(url)) {
				postData = "token=" + GlobalVariables.currentUser.token;
			}
			else if ("https://secure.bookshop-a.example/e-book/ChangePass.php".equals(url)) {
				postData = "token=" + GlobalVariables.currentUser.token;
			}
			else if ("https://secure.bookshop-a.example/e-book/inc_sendpassword_app.asp".equals(url)) {
				// The forgot-password form takes the address from the caller's "username" extra.
				postData = "email=" + getIntent().getStringExtra("username");
			}
			else if ("https://www.bookshop-b.example/ebooks/member-registration".equals(url)) {
			}
			else if ("https://www.bookshop-b.example/ebooks/member-edit-profile".equals(url)) {
				postData = "token=" + GlobalVariables.currentUser.token;
			}
			else if ("https://www.bookshop-b.example/ebooks/member-change-password".equals(url)) {
				postData = "token=" + GlobalVariables.currentUser.token;
			}
			else if ("https://www.bookshop-b.example/ebooks/member-forgot-password".equals(url)) {
				postData = "email=" + getIntent().getStringExtra("username");
			}
			//################################## Contact US 
			else if ("http://www.store.example/form_contact.php".equals(url) || "http://www.store.example/form_contact_tablet.php".equals(url)) {
				// Phones scale the 320-pixel form to full width. The scale set below then
				// overrides this value.
				if (!GlobalVariables.isTablet(this))
				{
					int width = getWindowManager().getDefaultDisplay().getWidth();
					webView.setInitialScale(100 * width / 320);
				}
				String email = GlobalVariables.currentUser.email;
				// A missing email, or the literal text "null" stored for one, is sent as empty so
				// the form field is not filled with "null".
				if(email==null || "null".equals(email))
				{
					email = "";
				}
				postData = "email=" + email + "&username=" + GlobalVariables.currentUser.userName + "&device=" + Build.MODEL + "&appid=YOUR_APP_ID&appplatform=AND&appver=" + app_ver + "&istablet=" + String.valueOf(GlobalVariables.isTablet(getBaseContext()));
			}
			getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
			// A desktop browser user agent is sent for every page in this mode.
			webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.19 (KHTML, like Gecko) Chrome/0.2.153.1 Safari/525.19");
			if ("http://www.ebooks-b.example/store-core/Page.php?action=list_my_privilege_naiinpann&token=".equals(url)) {
				int width = getWindowManager().getDefaultDisplay().getWidth();
				// Integer arithmetic. A 480-pixel display gives 48000 / 300 = 160%.
				webView.setInitialScale(100 * width / 300);
			} else if ("https://www.store.example/Page.php?action=list_my_subscription&istablet=FALSE&token=".equals(url)
					|| "https://www.store.example/Page.php?action=list_my_subscription&istablet=TRUE&token=".equals(url)) {
			}
			else
			{
				// Default for the other pages in this mode. For example, 480 pixels gives 48000 /
				// 322 = 149% after truncation.
				int width = getWindowManager().getDefaultDisplay().getWidth();
				webView.setInitialScale(100 * width / 322);
			}
	     	
		}
		else 
		{	
			// Checkout mode. The page comes from the caller's "paysbuyURL" extra.
			GlobalVariables.logVerbose();
			
			// Makes sure GlobalVariables is initialised in this mode too; the cart-based code
			// below reads GlobalVariables.cart.
			if(GlobalVariables.cart == null)
			{
				GlobalVariables.initialize( this );
			}
			paysbuyUrl = getIntent().getStringExtra("paysbuyURL");
			url = paysbuyUrl;
			if( "ASK".equals("CUB") )
			{
				String bookidList = "";
				for(int i=0; i<GlobalVariables.cart.items.size(); i++)
				{
					BookItem book = GlobalVariables.cart.items.get(i);					
					bookidList += "&book_id_list[" + i + "]=" + book.bookId ;
				}
				
				String bookIdListLog = "*** paysbuyURL bookIdList: " + bookidList;
				GlobalVariables.logVerbose();
				
				postData = "token=" + GlobalVariables.currentUser.token + "&username=" + GlobalVariables.currentUser.userName + bookidList + "&subs_package_id_list=" + null;
				
				String cartPostDataLog = "*** paysbuyURL postdata: " + postData;
				GlobalVariables.logVerbose();
							
				url = "https://secure.bookshop-a.example/StartReqExtPayment.php";
			} 			
			else if( "ASK".equals("NIP") )
			{
				String bookidList = "";
				for(int i=0; i<GlobalVariables.cart.items.size(); i++)
				{
					BookItem book = GlobalVariables.cart.items.get(i);
					
					bookidList += "&article_code[" + i + "]=" + book.articleCode;
					DecimalFormat df = new DecimalFormat("#.00");
					bookidList += "&price[" + i + "]=" + df.format(book.bahtPrice);	
				}		
				
				postData = "token=" + GlobalVariables.currentUser.token + bookidList; 
				
				url = "https://www.bookshop-b.example/shopping/check-out-ebooks-android";
				GlobalVariables.logVerbose();
			}
			else if( "ASK".equals("BS7") )
			{
				url = "https://www.store.example/form_checkout_payatall.php";
				postData = "method=" + getIntent().getStringExtra("method") + "&order_no=" + getIntent().getStringExtra("order_no") + "&ext_order_id=" + getIntent().getStringExtra("ext_order_id") + "&email=" + GlobalVariables.currentUser.email;
				
				DecimalFormat df = new DecimalFormat("#.00");
				
				postData += "&amount=" + df.format(Double.parseDouble(getIntent().getStringExtra("amount")));
				
				int width = getWindowManager().getDefaultDisplay().getWidth();
				webView.setInitialScale(100 * width / 320);
			}
			
			String finalPostDataLog = "postData = "+postData;
			GlobalVariables.logDebug();
			// Checkout pages get the desktop user agent, zoom controls and a wide viewport.
			// JavaScript may also open windows on its own.
			getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
			webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.19 (KHTML, like Gecko) Chrome/0.2.153.1 Safari/525.19");
			webView.getSettings().setBuiltInZoomControls(true );
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			webView.setScrollContainer(true);
			webView.setWebChromeClient( new FixedTitleChromeClient(WebViewClientActivity.this) );
     	}
		// Installed for every path except the early-returning subscription page.
		webView.setWebViewClient( new ActivityWebViewClient(WebViewClientActivity.this) );
	
		// Recorded before loading, so the first navigation check in handlePayAtAllUrl sees the
		// starting page.
		lastUrl = url;
		
		if (postData != null)
		{
			String requestLog = "---- url: " + url + ", postData: " + postData;
			GlobalVariables.logVerbose();
			webView.postUrl(url, EncodingUtils.getBytes(postData, "utf-8"));			
		}
		else
		{
			webView.loadUrl(url);		
		}	
	}
	/**
	 * Starts the main tab screen from the application context. This activity is not finished here.
	 */
	public final void goToMainTab() {
		Intent newIntent = new Intent(this.getApplicationContext(),MainTabViewActivity.class);
		startActivity(newIntent);
	}
	/**
	 * Handles account form pages. A "?success=true" or "?success=false" marker shows a toast,
	 * worded by page prefix, and finishes; success is checked first. A URL carrying username= and
	 * password= is split on "&password=": "...?username=bob&password=x1" gives "bob" (from just
	 * after "username=", 9 characters) and "x1" (from just after "&password=", 10 characters).
	 * These go back to the caller as RESULT_OK extras. Any other URL is loaded in the view.
	 */
	public final boolean handleAccountFormUrl( WebView view, String url )
	{
		if (url.contains("?success=true")) {
			String msg = "Successful!";
			if(url.startsWith("https://secure.bookshop-a.example/e-book/ChangePass.php"))
			{
				msg = "Changing Password is successful!";
			}
			else if(url.startsWith("https://secure.bookshop-a.example/e-book/EditProfile_app_ebook.php"))
			{
				msg = "Profile updated.";
			}
			else if(url.startsWith("https://secure.bookshop-a.example/e-book/inc_sendpassword_app.asp"))
			{
				msg = "Your request for password has been sent. Please check your e-mail.";
			}
			
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			// Offsets are halved from the toast defaults while gravity is centred.
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
			finish();
		} else if (url.contains("?success=false")) {
			String msg = "Unsuccessful!";
			if(url.startsWith("https://secure.bookshop-a.example/e-book/inc_sendpassword_app.asp"))
			{
				msg = "Cannot found username. Please check your username.";
			}
			Toast toast = Toast.makeText(this,  msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
			finish();
		} else if (url.contains("username=") && url.contains("password=")) {
			String username = url.substring(url.indexOf("username=") + 9, url.indexOf("&password="));
			String password = url.substring(url.indexOf("&password=") + 10);
			// Either part empty: only a warning is logged. The activity stays open and the URL is
			// not loaded.
			if(username.equals("") || password.equals(""))
			{
				GlobalVariables.logWarning();
			}
			else
			{
				Intent data = new Intent();
      			//---set the data to pass back---
      			data.putExtra("username", username);
      			data.putExtra("password", password);
      			
      			setResult(RESULT_OK, data);
      			//---close the activity---
      			finish();
				
			}
		} else {
			view.loadUrl(url);
		}
		return true;
	}
	@Override
	protected void onDestroy() {
		// Another instance may have replaced the static view since this one was created. Clearing
		// it only when it is still this activity's view leaves the newer instance's view in place.
		if (webView == findViewById(R.id.webView1)) {
			webView = null;
		}
		super.onDestroy();
	}
	/**
	 * Shows an alert that closes the activity however it is dismissed. It sets finishOnDismiss so
	 * onApiResult leaves the finish to the dialog.
	 */
	private void showDialogAndFinish(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setIcon(R.drawable.ic_popup_reminder_2);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", null);
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				finish();
			}
		});
		finishOnDismiss = true;
		dialog.show();
	}
	/**
	 * Static accessor for the hosting TabActivity, which is null outside a tab host.
	 */
	public static TabActivity getTabActivity(WebViewClientActivity webViewClientActivity) {
		return webViewClientActivity.tabActivity;
	}
	@Override
	public final void showDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setIcon(R.drawable.ic_popup_reminder_2);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});

		builder.show();
	}
	
	/**
	 * Handles member pages. A URL ending in "-success" shows a toast and finishes. A URL with
	 * username= and password= has its credentials extracted, and any other URL is loaded in the
	 * view. After extraction, credentials either go back to the caller as RESULT_OK extras or,
	 * when the intent has "fromStore" set, start a logout whose result signs in with them. Empty
	 * credentials finish the activity without a result.
	 */
	public final boolean handleMemberPageUrl( WebView view, String url )
	{
		if (url.endsWith("-success")) {
			String msg = "Successful!";
			if(url.startsWith("https://www.bookshop-b.example/ebooks/member-change-password"))
			{
				msg = "Changing Password is successful!";
			}
			else if(url.equals("https://www.bookshop-b.example/ebooks/member-edit-profile-success"))
			{
				msg = "Profile updated.";
			}
			else if(url.equals("https://www.bookshop-b.example/ebooks/member-forgot-password-success"))
			{
				msg = "Your request for password has been sent. Please check your e-mail.";
			}
			
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
			finish();
		} else if (url.contains("username=") && url.contains("password=")) {
			// the separator may arrive HTML-escaped as "&amp;"
			String username = "";
			String password = "";
			if (url.contains("&amp;password=")) {
				// Offset 14 is the length of "&amp;password=". For example,
				// "...username=amy&amp;password=p1" yields "amy" and "p1".
				username = url.substring(url.indexOf("username=") + 9, url.indexOf("&amp;password="));
				password = url.substring(url.indexOf("&amp;password=") + 14);
			} else if (url.contains("&password=")) {
				// Plain separator: offset 10 skips "&password=".
				username = url.substring(url.indexOf("username=") + 9, url.indexOf("&password="));
				password = url.substring(url.indexOf("&password=") + 10);
			}
			if(username.equals("") || password.equals(""))
			{
				GlobalVariables.logWarning();
				String credentialsLog = "Username: '" + username + "', Password: '" + password + "'";
				GlobalVariables.logVerbose();
				finish();
			}
			else
			{
				if (getIntent().getBooleanExtra("fromStore", false)) {
					// registration started from the store: sign out, then sign in with the new account
					pendingUsername = username;
					pendingPassword = password;
					logout();
				} else {
					Intent data = new Intent();
	      			data.putExtra("username", username);
	      			data.putExtra("password", password);
	      			setResult(RESULT_OK, data);
	      			finish();
				}
			}
		} else {
			String unknownUrlLog = "load unknown url: " + url;
			GlobalVariables.logDebug();
			view.loadUrl(url);
		}
		return true;
	}
	@Override
	public final void loginUser(String username,String password) {
		String userLogin = "WebViewClientActivity ---- doUserLogin(" + username + "," + password + ")";
		GlobalVariables.logDebug();
		
		GlobalVariables.deviceId = GlobalVariables.getDeviceUuid(this);
		
		MD5 md5 = new MD5();
		try {
			md5.Update(GlobalVariables.deviceId.toString(), null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
		String encDeviceUuid = md5.asHex();
		String encDeviceUuidLog = "encDeviceUuid = "+encDeviceUuid;
		   
		String deviceName = Build.MODEL;
		String deviceNameLog = "deviceName = "+deviceName;
		String app_ver = "";
		try {
			app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		JSONObject jsonObj = new JSONObject();
		try{
			jsonObj.put("device_id",encDeviceUuid);		
			jsonObj.put("device_name", deviceName);
			jsonObj.put("username",username);			
			jsonObj.put("password", password);	
			jsonObj.put("app_id", "YOUR_APP_ID");	
			jsonObj.put("app_ver", ""+app_ver);	
			jsonObj.put("app_platform", "AND");
	    }catch (JSONException e) {
	        e.printStackTrace();
	    }
		new BookDownloadStartTask(
				"userLoginStart", 
				"Users", 
				"userLoginStart", jsonObj, WebViewClientActivity.this, false).execute("https://www.store.example/private/store/api/released/index.php");	
	}
	
	@Override
	public final void logout() {
	    GlobalVariables.logDebug();
	    
        if( !isNetworkAvailable() )
        {   
        	if( "NIP".equals("ASK") )
        	{
        		showAlertMessage("Internet connection appears to be offline \n"+"ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
        	}
            else{
            	showAlertMessage("No internet connection detected. Cannot log out");
            }            	
        }            
        else if(GlobalVariables.serverValid == false)
        {        	
        	showAlertMessage("Unable to connect server. Cannot log out");        	
        }
        else
        {
        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
        		
			}
        	else
        	{
        		signInOutDialog = ProgressDialog.show(WebViewClientActivity.this, "Logout", "Signing out...", true, false);
        	}
			
        	JSONObject jsonObj = new JSONObject();
    		try{
    			jsonObj.put("token", GlobalVariables.currentUser.token);		
    			
    			// The formatted text is discarded. This call only runs the JSON serialisation
    			// inside the try.
    			jsonObj.toString(2);
    	    }catch (JSONException e) {
    	        e.printStackTrace();
    	    }
    		
        	new BookDownloadStartTask(
				"userLogout", 
				"Users", 
				"userLogout", jsonObj, WebViewClientActivity.this, false).execute("https://www.store.example/private/store/api/released/index.php");
        }	
	}
	
	@Override
    public final void onApiResult(String responseWhat, final String responseStr) 
    {
		Boolean success = false;
		String message = "";
		JSONObject jsonObjRecv = null;
		
		Boolean isError = false;
		
		if( (signInOutDialog)!=null )
		{
			if( signInOutDialog.isShowing() )
			{
				signInOutDialog.dismiss();		
			}
		}
		
		if(responseStr!=null && responseStr != "")
		{
			try {
				jsonObjRecv = new JSONObject(responseStr);		
				
				String debugStr = "jsonObjRecv = " + jsonObjRecv.toString();
				
					
				JSONObject statusObject = jsonObjRecv.getJSONObject("status");
			
				if(statusObject==null)
				{
					showAlertMessage("No internet connection. Cannot connect to server.");
				}
				
				message = statusObject.getString("message");
				// The "success" value must be a JSON boolean for this cast.
				success = (Boolean)statusObject.get("success");
									
				String successLog = "success = " + success;
				String messageLog = "message = " + message;
				String resultLog = "Default case of result" + jsonObjRecv.toString();
				
			} catch (JSONException e) {
				e.printStackTrace();
				isError = true;
			}
			
		}
		
		
		// After a successful logout, the stored token is blanked for the current user in both the
		// users table and memory, and the session is marked logged out. If credentials are
		// pending, a "Logging in" dialog opens and loginUser starts the next step of the chain.
		if(responseWhat.equals("userLogout"))
		{	
			if(success)
			{
				if(pendingUsername != null && pendingPassword != null)
				{
					SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
    				
    				db.execSQL( "UPDATE users SET enc_token = \"\" , device_token = \"\" WHERE user_name = ?;", new Object[]{GlobalVariables.currentUser.userName});
    				db.close();
    				
    				GlobalVariables.currentUser.setEncToken("");
    				
    				SessionHelper.setLoggedIn(WebViewClientActivity.this, false);
    				
    				GlobalVariables.logVerbose();
        			signInOutDialog = ProgressDialog.show(WebViewClientActivity.this, "Example Magazine", "Logging in...Please wait.", true, false);
					
					loginUser(pendingUsername, pendingPassword);
				}
				else
				{
					GlobalVariables.logVerbose();
					
					SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
    				
    				db.execSQL( "UPDATE users SET enc_token = \"\" , device_token = \"\" WHERE user_name = ?;", new Object[]{GlobalVariables.currentUser.userName});
    				db.close();
    				
    				GlobalVariables.currentUser.setEncToken("");
    				
    				SessionHelper.setLoggedIn( WebViewClientActivity.this, false);
    				
    				GlobalVariables.logVerbose();

				}
			}
			else
			{
				// Failed logout: the activity stays open and the user sees the server's message.
				showDialog("Logout Fail!", message);
			}
		}
		else if(responseWhat.equals("getUserInfo"))
		{
			if(success)
			{	

				try {
					JSONObject userInfo = jsonObjRecv.getJSONObject("data");
					String userIdStr = userInfo.getString("user_id");
					if(userIdStr == null) userIdStr = "0";
					String userTypeStr = userInfo.getString("user_type");
					String userName = userInfo.getString("username");
					if(userName == null) userName = "unknown";
					String firstName = userInfo.getString("user_firstname");
					if(firstName == null) firstName = "firstname";
					String lastName = userInfo.getString("user_lastname");
					if(lastName == null) lastName = "lastname";
					String genderStr = userInfo.getString("user_gender");
					// Gender defaults to 1 unless the server sends a non-empty value other than
					// "null". A non-numeric value would make parseInt throw NumberFormatException,
					// which this catch does not handle.
					int gender = 1;
					if(genderStr != null && !"null".equals(genderStr) && genderStr.length() > 0)
					{
						String genderLog = "genderStr = "+genderStr;
						gender = Integer.parseInt(genderStr);
					}
						
					String birthDateStr = userInfo.getString("user_birthday");
					if(birthDateStr == null) birthDateStr = "1970-01-01";
					String emailStr = userInfo.getString("email");
					if(emailStr == null) emailStr = "email";
					
					String userIdLog = "userIdStr = "+userIdStr;
					// The user id is stored Base64-encoded. For example, "42" is stored as the
					// Base64 of its bytes, with Base64.DEFAULT adding a trailing newline.
					String encUserID = Base64.encodeToString(userIdStr.getBytes(), Base64.DEFAULT);										
					
					String encUserIdLog = "encUserId = "+encUserID;

					SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
					
	            	ContentValues cv = new ContentValues();
					
	            	cv.put("enc_user_id", encUserID);
	            	cv.put("firstname", firstName);
	            	cv.put("lastname", lastName);
	            	cv.put("gender", gender);
	            	cv.put("email", emailStr);
	            	cv.put("birthday", birthDateStr);
	            	
	            	// Matched on the lowercased name, the same form userLoginStart stored the row
	            	// under.
	            	long rowAffect = db.update("users", cv, "user_name=?", new String[]{userName.toLowerCase()});
	            	
	            	String rowAffectLog = "rowAffected = " + rowAffect;
	            	
	            	db.close();
	            	
            	
					db = GlobalVariables.dbHelper.getReadableDatabase();
		    		
		           	Cursor cursor = db.rawQuery("SELECT * FROM users", null);
		           	
		           	// Walks the rows until the first one with a non-empty enc_token. The reading
		           	// preferences come from that row, which is not necessarily the row just
		           	// updated.
		           	if( cursor.moveToFirst() == true)
		           	{
		           		for( int i=0; i < cursor.getCount(); i++)
		        		{
		           			String token = cursor.getString(cursor.getColumnIndex("enc_token"));
		        			
		           			if( token!=null && token.length() != 0 )
		           			{	
		           				String rowsLog = "rows = " + cursor.getCount();
		        				
		           				String fooLog = "FOO = " + cursor.getString(cursor.getColumnIndex("user_name")) + "," + cursor.getString(cursor.getColumnIndex("enc_user_id")) + "," + cursor.getString(cursor.getColumnIndex("enc_token")) + ",fstname=" + cursor.getString(cursor.getColumnIndex("firstname")) + ",last=" + cursor.getString(cursor.getColumnIndex("lastname"));
		        				   	
		        				GlobalVariables.currentUser.useRightHand = cursor.getInt(cursor.getColumnIndex("useRightHand"));
		        				cursor.getInt(cursor.getColumnIndex("orientLock"));
		        				GlobalVariables.currentUser.colorMode = cursor.getString(cursor.getColumnIndex("colorMode"));
		       				   
		        				break;
		           			}
		        			else
		        			{
		        				cursor.moveToNext();
		        			}
		        		} 
		           	}
		           	cursor.close();		           	
		           	
		           	db.close();
		           	
		           	GlobalVariables.currentUser.userId = userIdStr;
					GlobalVariables.currentUser.userName = userName;
					GlobalVariables.currentUser.firstName = firstName;
					GlobalVariables.currentUser.lastName = lastName;
					GlobalVariables.currentUser.gender = gender;
					GlobalVariables.currentUser.birthday = birthDateStr;
					GlobalVariables.currentUser.email = emailStr;
					    						
					if((signInOutDialog)!=null)
					{
						if(signInOutDialog.isShowing())
						{
							signInOutDialog.dismiss();
						}
					}					
					
					if(GlobalVariables.currentUser!=null)
					{
						// guest accounts cannot buy
						if(GlobalVariables.currentUser.userName.startsWith("mebuser-"))
						{
							GlobalVariables.isGuest  = true;
							showDialogAndFinish("Add Book Failed", "cannot add book to cart without login.");							
						}
						else
						{
							GlobalVariables.isGuest  = false;
						}						
					}
					else
					{
						showDialogAndFinish("Login Failed!", "Cannot get user info");
					}                    

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
			{
				if((signInOutDialog)!=null)
				{
					if(signInOutDialog.isShowing())
					{
						signInOutDialog.dismiss();
					}
				}	
				
				if(jsonObjRecv==null)
				{
					showDialogAndFinish("Connection Error!", "There is a connection error. Cannot connect server");
				}
				else
				{
					showDialogAndFinish("Login Failed!", "Fail to login : " + message);
				}
			}
			// Closes at once unless a dialog set finishOnDismiss, in which case dismissing that
			// dialog closes the activity.
			if(!finishOnDismiss)
			{
				finish();
			}
			
		}
		else if(responseWhat.equals("userLoginStart"))
		{
			// Second step: runs only when the login succeeded and the credentials came from
			// handleMemberPageUrl. It stores the new token encrypted, updating the user's row or
			// inserting a new one, then requests "getUserInfo" with the plain token.
			if(success && pendingUsername != null)
			{
				String token = null;
				try {
					token = jsonObjRecv.getJSONObject("data").getString("token");	
					
					String tokenLog = "token = "+token;
				} catch (JSONException e) {
					e.printStackTrace();
				}		
				// Lowercased so the row key matches the update in the getUserInfo branch.
				String userName = pendingUsername.toLowerCase();
				
				String toLog = "check username = "+userName;
				
				GlobalVariables.currentUser.userName = userName;
				GlobalVariables.currentUser.token = token;
				
				String encToken = CryptoUtil.encrypt(GlobalVariables.currentUser.token);
				String tempLog = "encToken = "+encToken;
				SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
				
				Cursor cursor = db.rawQuery("SELECT * FROM users WHERE user_name = ?", new String[]{GlobalVariables.currentUser.userName});				
				 
	        	if( cursor.moveToFirst() == true)
	        	{
	        		//Do update
	        		String rowsLog = "rows = " + cursor.getCount();
	    			
	    			cursor.close();
	    			
	    			db.close();
	        		
					db = GlobalVariables.dbHelper.getWritableDatabase();
														
					db.execSQL( "UPDATE users SET enc_token = ? WHERE user_name = ?;", new Object[]{encToken, GlobalVariables.currentUser.userName});
					db.close();
	        	}
	        	else
	        	{
					cursor.close();
					db.close();
					
					//Do insert
					db = GlobalVariables.dbHelper.getWritableDatabase();
					
					db.execSQL( "INSERT INTO users (user_name,enc_token) VALUES (?,?)", new Object[]{GlobalVariables.currentUser.userName, encToken});
					db.close();
	        	}
				
				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj.put("token", token);
					
					jsonObj.toString(2);
					GlobalVariables.logVerbose();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				new BookDownloadStartTask(
						"getUserInfo", 
						"Users", 
						"getUserInfo", jsonObj, WebViewClientActivity.this, false).execute("https://www.store.example/private/store/api/released/index.php");
				
			}
			else
			{
				if( (signInOutDialog)!=null )
				{
					if( signInOutDialog.isShowing() )
					{
						signInOutDialog.dismiss();		
					}
				}
				
				if( responseStr!=null && responseStr != "")
				{
					// Known server codes become readable text. An empty or "null" message becomes
					// a generic retry hint. No response at all is reported as a connection
					// failure.
					if( message.contains("USERUserLoginIncorrectUsernameOrPassword") )
					{
						message = "incorrect username or password";
					}
					else
					if( message.contains("USERUserLoginStartDataPasswordError") )
					{
						message = "incorrect password";
					}
					else if( message != null )
					{
						if( "".equals(message) || "null".equals(message) )
						{
							message = "unknown error, please try again later";
						}
					}				
					else
					{
						message = "unknown error, please try again later";
					}
					
					showDialog("Login Failed!", "Fail to login : " + message);
				}
				else
				{
					showDialog("Login Failed!", "Fail to login : " + "cannot connect server");
				}
			}
			
		}
	
		// Every result except userLogout is also passed on to ASKActivity's onApiResult.
		if(!responseWhat.equals("userLogout"))
		{
			super.onApiResult(responseWhat, responseStr);
		}
	
	}
	
	/**
	 * Alert whose Ok button empties both cart lists and opens the main tab. The cart is
	 * initialised first so the click handler has one to clear.
	 */
	public final void showDialog2(String title, String message) {
		if (GlobalVariables.cart == null) {
			GlobalVariables.initialize(this);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setIcon(R.drawable.ic_popup_reminder_2);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				GlobalVariables.cart.items.clear();
				
				GlobalVariables.cart.pendingItems.clear();
				
				goToMainTab();
			}
		});

		
		builder.show();
	}
	/**
	 * Handles checkout pages. Leaving the first page resets the scale to 100%, because the
	 * width-based scale from onCreate was chosen for that page only. The return-page prefix ends
	 * the activity with RESULT_OK and a "payment_success" extra. That extra is true only when the
	 * URL contains "?success=true", so callers must read it to tell the outcome.
	 */
	public final boolean handlePayAtAllUrl( WebView view, String url )
	{
		final String urlLog = "shouldOverrideUrlLoading_payAtAll " + url;
		GlobalVariables.logVerbose();
		
		if( !(url.equals(lastUrl)) )
		{
			webView.setInitialScale(100);
		}		
		
		if (url.startsWith("http://www.store.example/form_payatall_url_back.php")) 
		{
			String msg = "Unsuccessful!";

			boolean mIsSuccess = false;
		
			if (url.contains("?success=true")) 
			{
				msg = "Successful!";
				mIsSuccess = true;
			} 
			else if (url.contains("?success=false")) 
			{
				msg = "Unsuccessful!";
			}
			
			Toast toast = Toast.makeText(WebViewClientActivity.this, msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
					toast.getYOffset() / 2);
			toast.show();

			Intent data = new Intent();
			// ---set the data to pass back---
			data.putExtra("payment_success", mIsSuccess);

			setResult(RESULT_OK, data);
			// ---close the activity---
			finish();
			
			
		}
		else
		{
			// Any other URL keeps the user in the checkout flow inside this view.
			view.loadUrl(url);
		}

		return true;
	}
}
