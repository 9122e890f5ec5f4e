/*
 * Backs the store's book list: getView turns each BookItem into one of several row layouts chosen
 * by sentinel bookId values, and the same object runs the buying flow those rows start. Buying
 * goes through loadSubscriptionDetails, which asks the server for the book's subscription packages
 * and then either shows a package dialog or routes the book to getBook when it is free or to
 * addBookToCart when it has a price. checkSubscriptionIssuesLeft and requestFreeSubscription
 * handle renewals and free subscriptions. Every server call goes through the host ASKActivity's
 * postForm, and the JSON reply is read for a "status" object with "success" and "message". The
 * options array built by loadSubscriptionDetails is shared state that purchasePackage reads later,
 * so it must be loaded before a package is bought.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.MainTabViewActivity;
import com.belroto.meb.MyCartActivity;
import com.belroto.meb.R;
import com.belroto.meb.StoreCellBuyClickListener;
import com.belroto.meb.StoreCellBannerRefreshListener;
import com.belroto.meb.StoreCellRenewSubscriptionListener;
import com.belroto.meb.StoreCellCheckOutListener;
import com.belroto.meb.StoreCellGoToShelfListener;
import com.belroto.meb.StoreMainActivity;
import com.belroto.meb.view.CircularGallery;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be an ASKActivity, because every server, cart and dialog path casts
 * activity to it; banner and related-book rows also cast it to StoreMainActivity.
 */
public final class BookCellAdapter extends ArrayAdapter 
{
	/**
	 * Purchase choices for the book last passed to loadSubscriptionDetails. Index 0 is the
	 * single-issue purchase of that book in both outcomes, and indexes 1 to n follow the server's
	 * packages array in order. It is null until the first load.
	 */
	SubscriptionPackage[] options;
	/**
	 * The same list object passed to the ArrayAdapter superclass, so getView reads exactly the
	 * items the adapter holds, indexed directly by position.
	 */
	private final ArrayList books;
	final Activity activity;
	/**
	 * Context used for every dialog and alert built here. The constructor may replace the activity
	 * with an enclosing TabActivity.
	 */
	private Activity dialogContext;
	Dialog dialog;
	/**
	 * Only one progress dialog is tracked. Each call that shows one first dismisses any that is
	 * still showing.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Gallery position reapplied to the related-book gallery in getView; -1 means nothing is
	 * restored. No method in this class assigns it.
	 */
	int selectedPosition = -1;
	/**
	 * Returned by getSelectedPackageId. When no issues are left, checkSubscriptionIssuesLeft
	 * passes it to purchasePackage, which reads it as an index into options.
	 */
	int selectedPackageId = -1;
	/**
	 * One listener instance is shared by every related-book gallery row.
	 */
	private AdapterView.OnItemSelectedListener itemSelectedListener = new SpinnerSelectionListener(this);

	/**
	 * Walks up getParent for as long as the parent is a TabActivity, so an activity nested inside
	 * tab hosts ends with the outermost host as dialogContext. A standalone activity keeps itself.
	 */
	public BookCellAdapter(Activity paramActivity, ArrayList paramArrayList, String paramString)
	{
		super(paramActivity, R.layout.activity_bookcell_row, paramArrayList);
		this.activity = paramActivity;
		this.books = paramArrayList;
		this.dialogContext = paramActivity;
		while ((this.dialogContext.getParent() != null) && ((this.dialogContext.getParent() instanceof TabActivity)))
		{
			this.dialogContext = this.dialogContext.getParent();
		}
	}

	/**
	 * Accepts the book when it has a struct, when fileType is null, or when fileType is meb, mpub,
	 * the text null or empty. For example, fileType pdf without a struct shows the unsupported
	 * message and returns false. getBook, by contrast, calls contentEquals on fileType and so
	 * needs it non-null.
	 */
	public static boolean isBookSupported(BookCellAdapter bookCellAdapter, BookItem book){		
		boolean supported = book.hasStruct;
		String fileType = book.fileType;
		if(fileType!=null && !supported &&
				!(fileType.contentEquals("meb") || 
						fileType.contentEquals("mpub") ||
						fileType.contentEquals("null") ||
						fileType.contentEquals("")
						)){
			bookCellAdapter.showMessage("Book currently not support", "ขออภัยค่ะ ขณะนี้หนังสือเล่มนี้ยังไม่สามารถอ่านได้บน Android");
			return false;
		}
		return true;
	}

	/**
	 * Builds a cart entry for the package at index position. The metadata and bookId come from
	 * options[0].book, and the prices and package id come from options[position]. Nothing happens
	 * when options is null or position is at or past its length; position must not be negative.
	 */
	private void purchasePackage(int position)
	{
		GlobalVariables.logInfo();
		if ((options != null) && (position < options.length)) {
			BookItem q = new BookItem(options[0].book.bookId);
			// subsName was set on the cover book by loadSubscriptionDetails from subs_name. For a
			// package with issueCount 12, the name is that subscription name, a space, 12 and the
			// Thai issue word.
			q.bookName = options[0].book.subsName + " " + options[position].issueCount + " ฉบับ";
			q.author = options[0].book.author;
			q.publisher = options[0].book.publisher;
			q.description = options[0].book.description;
			q.edition = options[0].book.edition;
			q.series = options[0].book.series;
			q.subsId = options[0].book.subsId;
			q.rating = options[0].book.rating;
			// coverPrice takes the package's full price, and the two discounted prices take the
			// baht and dollar package prices.
			q.coverPrice = options[position].fullPrice;
			q.bahtPrice = options[position].bahtPrice;
			q.dollarPrice = options[position].dollarPrice;
			q.isSubscription = true;
			q.isSubscription = true;
			// The package id lets the cart tell subscription entries apart. The single-issue entry
			// at index 0 carries -1 here.
			q.subsPackageId = options[position].packageId;
			if ("NIP".equals("ASK")) {
				q.articleCode = options[position].articleCode;
			}
			addBookToCart(q);
		}
	}

	/**
	 * Lets code that holds only the adapter reach the private addBookToCart.
	 */
	public static void addBookToCartFor(BookCellAdapter bookCellAdapter, BookItem book){
		bookCellAdapter.addBookToCart(book);
	}

	/**
	 * Success alert shown after a free book or subscription is granted. Keep Shopping just closes
	 * it, and Go to Shelf hands this adapter to StoreCellGoToShelfListener.
	 */
	private void showAlert(String alertTitle, String alertMessage)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.dialogContext);
		alertDialog.setTitle(alertTitle);
		alertDialog.setIcon(R.drawable.green_check);
		alertDialog.setMessage(alertMessage);
		alertDialog.setNegativeButton("Keep Shopping", null);
		alertDialog.setPositiveButton("Go to Shelf", new StoreCellGoToShelfListener(this));
		alertDialog.show();
	}

	public static ArrayList getBooks(BookCellAdapter bookCellAdapter) {
		return bookCellAdapter.books;
	}

	/**
	 * A null book is only logged. A guest gets the activity's login dialog and nothing is added.
	 * Otherwise the book goes into the global cart, and a false return from addItem is reported as
	 * the book already being in the cart. Both outcomes offer Check Out through
	 * StoreCellCheckOutListener.
	 */
	private void addBookToCart(BookItem book){        
		if (book==null){
			GlobalVariables.logError();
		}else{
			ASKActivity askActivity = (ASKActivity) activity ;

			if(GlobalVariables.isGuest)
				askActivity.showLoginRequiredDialog();
			else if(!book.hasStruct && book.hasStruct){
				showMessage("Book currently not support", "ขออภัยค่ะ ขณะนี้หนังสือเล่มนี้ยังไม่สามารถอ่านได้บน Android");
			}
			else{
				boolean addSuccess = false;
				addSuccess = GlobalVariables.cart.addItem(book);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.dialogContext);			            
				alertDialog.setIcon(R.drawable.green_check);                               
				alertDialog.setNegativeButton("Keep Shopping", null);				
				alertDialog.setPositiveButton("Check Out", new StoreCellCheckOutListener(this));
				if(addSuccess){
					alertDialog.setTitle("Success add book to cart");
					alertDialog.setMessage("เพิ่มหนังสือในตะกร้าเรียบร้อยแล้ว");
				}else{
					alertDialog.setTitle("Add book to cart fail");
					alertDialog.setMessage("คุณมีหนังสือเล่มนี้ในตะกร้าอยู่แล้ว");
				}
				alertDialog.show();
			}				
		}
	}

	/**
	 * Public entry to purchasePackage; position indexes options, so loadSubscriptionDetails must
	 * have filled options first.
	 */
	public static void purchaseSelected(BookCellAdapter bookCellAdapter, int position){
		bookCellAdapter.purchasePackage(position);
	}

	public static int getSelectedPackageId(BookCellAdapter bookCellAdapter){
		return bookCellAdapter.selectedPackageId;
	}

	/**
	 * With an empty cart (size zero or less) only the bilingual alert is shown. Otherwise
	 * MyCartActivity starts for a result with request code 0, so the host's onActivityResult
	 * receives the outcome.
	 */
	public static void checkOutCart(BookCellAdapter bookCellAdapter){
		ASKActivity askActivity = (ASKActivity) bookCellAdapter.activity;
		String seletNoBook = "No book in cart, please add book to cart button before check out \n \n ไม่พบหนังสือในตะกร้า กรุณาเลือกหนังสือลงตะกร้าก่อน Check Out";
		int cartSize = GlobalVariables.cart.items.size();
		if(cartSize<=0){
			askActivity.showAlertMessage(seletNoBook);
		}else{
			Intent checkoutBooks = new Intent(askActivity.getApplicationContext(), MyCartActivity.class);
			askActivity.startActivityForResult(checkoutBooks, 0);
		}
	}

	/**
	 * Starts MainTabViewActivity from the host activity; the host is not finished.
	 */
	public final void openShelf(){
		Intent mainTabViewActivity = new Intent(this.activity.getApplicationContext(), MainTabViewActivity.class);
		activity.startActivity(mainTabViewActivity);
	}

	/**
	 * Asks the server how many issues remain on subscription subsId for the current user. A
	 * non-zero count shows a confirmation whose Continue goes to
	 * StoreCellRenewSubscriptionListener. A zero count, or a missing issue_left that optInt reads
	 * as 0, buys the package at selectedPackageId directly. Any other status is only logged, and
	 * an unparseable reply shows the offline alert.
	 */
	public final void checkSubscriptionIssuesLeft(int subsId)
	{
		JSONObject jsonObj = new JSONObject();

		// currentUser must already be set; its token identifies the user in the request.
		String token = GlobalVariables.currentUser.token;				
		try {
			jsonObj.put("token", token);
			jsonObj.put("subs_id", subsId);			
			String logRequest = "jsonObj for getMySubscriptionIssueLeft = "+jsonObj.toString();
			GlobalVariables.logDebug();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// A progress dialog left over from an earlier call is closed first, so only one is ever on
		// screen.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// The last two arguments make it indeterminate and not cancelable, so the user cannot
		// dismiss it while the request runs.
		progressDialog = ProgressDialog.show(dialogContext, "Connect to Server", "Loading ... Please wait",
				true, false);

		final ASKActivity askActivity = (ASKActivity) this.activity;

		// postForm returns the reply body as a string. The progress dialog is closed right after
		// it returns, before the reply is parsed.
		String requestResult = askActivity.postForm("https://www.bookstore.example/private/api/released/index.php", "MyBook",
				"getMySubscriptionIssueLeft", jsonObj, 4000);
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Boolean trialLicense = false;
		JSONObject jsonObjRecv = null;
		try {
			jsonObjRecv = new JSONObject(requestResult);
			String logResponse = "requestFreeBookViaWeb jsonObjRecv = "+jsonObjRecv.toString();
			GlobalVariables.logDebug();
			JSONObject status = jsonObjRecv.getJSONObject("status");			
			String message = status.getString("message");

			// success must be a JSON boolean for this cast to work. The message must also match
			// exactly, so a successful status with any other message falls through to the
			// not-subscribed log.
			if ( (Boolean)status.get("success") && "MyBooksGetMySubscriptionIssueLeftSuccess".equals(message) ) {
				JSONObject data = jsonObjRecv.getJSONObject("data");				
				int issueLeft = data.optInt("issue_left");

				if(issueLeft != 0){
					String logIssueLeft="issue_left : "+issueLeft;
					GlobalVariables.logInfo();
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.dialogContext);

					alertDialog.setIcon(R.drawable.green_check);                    
					alertDialog.setTitle("ยืนยันการต่ออายุสมาชิก");	
					alertDialog.setMessage("\tคุณรับ subscription ของหนังสือเล่มนี้อยู่แล้ว"+
							"  และยังเหลือหนังสือที่จะได้รับอีก "+issueLeft+" เล่ม\n\n"+
							"\tหากต้องการต่ออายุสมาชิกเพิ่ม ให้กด Continue");

					alertDialog.setPositiveButton("Continue", new StoreCellRenewSubscriptionListener(this));
					alertDialog.setNegativeButton("Cancel", null);
					alertDialog.show();
				}
				else{
					purchasePackage(selectedPackageId);					
				}                
			}
			else {
				String logMessage="not subsribe, message: "+message;
				GlobalVariables.logInfo();					
			}
		} catch (JSONException e) {   		
			if ("NIP".equals("ASK"))
			{
				askActivity.showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			}else {																    		    
				askActivity.showAlertMessage("No internet connection. Cannot connect to server");	        
			}

			e.printStackTrace();	        			
		}
	}

	/**
	 * Claims subscription package subsPackageId for free, sending promoCode. Without a network
	 * only an alert is shown. On success the shelf alert appears; known failure messages map to
	 * fixed bilingual texts, and any other message is shown as received. No progress dialog is
	 * used here, and parse failures are only printed.
	 */
	public final void requestFreeSubscription(int subsPackageId, String promoCode)
	{

		ASKActivity askActivity = (ASKActivity) this.activity;
		if (!askActivity.isNetworkAvailable())
		{
			if ("NIP".equals("ASK"))
			{
				askActivity.showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			}else {																    		    
				askActivity.showAlertMessage("No internet connection. Cannot get the book");	        
			}
		}
		else
		{

			// versionName stays empty when the package lookup fails, and it is sent as app_ver
			// either way.
			String versionName = "";		                		
			try
			{
				versionName = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e1)
			{
				e1.printStackTrace();
			}		        		        		        		

			JSONObject jsonObj = new JSONObject();
			try {
				String token = GlobalVariables.currentUser.token;				
				jsonObj.put("token", token);
				jsonObj.put("subs_package_id", subsPackageId);
				jsonObj.put("app_id", "MNH");
				jsonObj.put("app_ver", ""+versionName);
				jsonObj.put("app_platform", "AND");
				jsonObj.put("promo_code", promoCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String requestResult = askActivity.postForm("https://www.bookstore.example/private/api/released/index.php", "Store",
					"requestFreeSubscriptionViaWeb", jsonObj, 4000);
			Boolean trialLicense = false;
			JSONObject jsonObjRecv = null;
			try {
				jsonObjRecv = new JSONObject(requestResult);
				String logResponse = "requestFreeSubscriptionViaWeb jsonObjRecv = "+jsonObjRecv.toString();
				GlobalVariables.logDebug();
				JSONObject status = jsonObjRecv.getJSONObject("status");
				String message = status.getString("message");

				// On success the message is not checked; on failure the message alone picks which
				// alert is shown.
				if ( (Boolean)status.get("success") ) {
					showAlert("Success","Subscription registered. The latest latest magazine issue has add to your shelf. \n สมัครสมาชิกเสร็จสมบูรณ์ เพิ่มหนังสือเล่มล่าสุดใน shelf ของคุณเรียบร้อยแล้ว");					

				}else if (message.contentEquals("getPriceFromPromoPromoCodeWasUsed")){
					showMessage("PromoCode was used", "PromoCode ถูกใช้ไปแล้ว");
				}else if (message.contentEquals("requestFreeSubscriptionViaWebNoFreeSubs") ||
						message.contentEquals("requestFreeSubscriptionViaWebInvalidSubsPackageID") ||
						message.contentEquals("requestFreeSubscriptionViaWebNoFreeSubs") ||
						message.contentEquals("requestFreeSubscriptionViaWebCannotAddSubsToMySubs")) {
					showMessage("Get Subscription Error", "Subscription not found \n ไม่พบรายการสมัครสมาชิกที่เลือก");					
				}else if (message.contentEquals("requestFreeSubscriptionViaWebAdultOnly")) {
					showMessage("Get Subscription Error", "This subscription is for adult only.\n การสมัครสมาชิกล้มเหลว นิตยาสารหัวนี้สำหรับผู้ใหญ่เท่านั้น");					
				}
				else{
					showMessage("Get Free Book Error",message);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the subscription that book b belongs to, by b.subsId, and rebuilds options around b.
	 * With a successful status it shows a dialog listing the single issue plus each package.
	 * Otherwise options holds only the single issue and the book is routed directly. A JSON
	 * failure shows the offline alert.
	 */
	public final void loadSubscriptionDetails(final BookItem b)
	{
		ASKActivity askActivity = (ASKActivity) this.activity;

		String versionName = "";
		try
		{
			versionName = this.activity.getPackageManager().getPackageInfo(askActivity.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("subs_id", b.subsId);

			jsonObj.put("app_id", "MNH");
			jsonObj.put("app_platform", "AND");
			jsonObj.put("app_ver", versionName);			
			String logRequest = "jsonObj for getSubscriptionDetailsApp = "+jsonObj.toString();
			GlobalVariables.logDebug();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = ProgressDialog.show(dialogContext, "Connect to Server", "Loading ... Please wait",
				true, false);


		String requestResult = askActivity.postForm("https://www.bookstore.example/private/api/released/index.php", "Store",
				"getSubscriptionDetailsApp", jsonObj, 4000);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Boolean trialLicense = false;
		JSONObject jsonObjRecv = null;
		try {
			jsonObjRecv = new JSONObject(requestResult);
			String logResponse = "getSubscriptionDetailsApp jsonObjRecv = "+jsonObjRecv.toString();
			GlobalVariables.logDebug();
			JSONObject status = jsonObjRecv.getJSONObject("status");
			String message = status.getString("message");

			if ( (Boolean)status.get("success") ) {
				String msg = ("NIP".equals("ASK")) ? 				
						"Please select your preferred subscription category. You will receive the latest magazine issue immediately upon completing your purchase and subsequent issues will be automatically delivered to My Shelf as they are published until the end of your subscription.\n\nกรุณาเลือกรูปแบบการซื้อ \nหากคุณเลือกสมัครสมาชิก คุณจะได้รับหนังสือเล่มล่าสุด 1 เล่ม และเล่มหลังจากนั้นจะทยอยเข้า My shelf อัตโนมัติเมื่อหนังสือเล่มใหม่ออกจนครบจำนวนที่เลือก \nหากคุณมีเล่มล่าสุดอยู่แล้ว คุณจะได้รับหนังสือเมื่อเล่มถัดไปออก" : 
							"กรุณาเลือกรูปแบบการซื้อ \nหากคุณเลือกสมัครสมาชิก คุณจะได้รับหนังสือเล่มล่าสุด 1 เล่ม และเล่มหลังจากนั้นจะทยอยเข้า My shelf อัตโนมัติเมื่อหนังสือเล่มใหม่ออกจนครบจำนวนที่เลือก \nหากคุณมีเล่มล่าสุดอยู่แล้ว คุณจะได้รับหนังสือเมื่อเล่มถัดไปออก";

				JSONObject subscription = jsonObjRecv.getJSONObject("subscription");
				String jsonSubsName = subscription.optString("subs_name");

				String category = subscription.optString("publisher");
				int adultOnly = subscription.optInt("adult_only");
				int jsonSubsId = subscription.optInt("subs_id");
				JSONArray packages = subscription.getJSONArray("packages");

				// One slot more than the server's package count. For 2 packages, options has
				// length 3: packages[0] lands in options[1] and packages[1] in options[2].
				options = new SubscriptionPackage[packages.length()+1];

				// entry 0 is the single-issue purchase of the book itself
				int coverBookId = b.bookId;
				// Stored on b so that purchasePackage can name subscription cart entries from
				// options[0].book.
				b.subsName = jsonSubsName;
				options[0] = new SubscriptionPackage(this);
				// packageId -1 and issueCount 1 mark the single-issue entry, whose prices and
				// article code are copied from the book itself.
				options[0].packageId = -1;
				options[0].issueCount = 1;
				options[0].bahtPrice = b.bahtPrice;
				options[0].dollarPrice = b.dollarPrice;
				options[0].fullPrice = b.coverPrice;
				options[0].articleCode = b.articleCode;
				options[0].book = b;
				String logCoverBook="coverBook '"+b.bookName+"'"+"price = '"+b.bahtPrice+"'";
				GlobalVariables.logInfo();
				String logString0="packages 0 added. >> '"+options[0].book.bookName+"'";
				GlobalVariables.logInfo();


				String logPkgLength= "packages length "+options.length;
				GlobalVariables.logInfo();

				for (int i=1; i < options.length; i++)
				{			    
					JSONObject subPackage = packages.getJSONObject(i-1);

					String logSubPkgDesc ="packages "+i+" "+subPackage.toString(2);
					GlobalVariables.logInfo();

					options[i] = new SubscriptionPackage(this);
					// Missing fields fall back to 0 from optInt, NaN from optDouble and an empty
					// string from optString.
					options[i].packageId = subPackage.optInt("subs_package_id");
					options[i].issueCount = subPackage.optInt("subs_issue_num");
					options[i].bahtPrice = subPackage.optDouble("subs_price_baht");
					options[i].dollarPrice = subPackage.optDouble("subs_price_dollar");
					options[i].fullPrice = subPackage.optDouble("subs_price_full");
					options[i].articleCode = subPackage.optString("article_code");
					String logPlaceHolderDesc ="packages "+i+" added. >> "+options[i];
					GlobalVariables.logInfo();
				}

				// Built on dialogContext and kept in the dialog field rather than a local
				// variable, so other code holding the adapter can reach it.
				dialog = new Dialog(this.dialogContext);


				LayoutInflater dialogInflator = (LayoutInflater)askActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout layout = (LinearLayout) dialogInflator.inflate(R.layout.store_dialog_content, null, false);
				TextView details = (TextView) layout.findViewById(R.id.subscription_desc_text);
				ListView packagesList = (ListView) layout.findViewById(R.id.packages_list);
				// setOverScrollMode only exists from API level 9, which is why SDK_INT is checked
				// first.
				if (Build.VERSION.SDK_INT > 8) {
					packagesList.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
				}
				// A cache colour hint of 0 (transparent) keeps the list background from being
				// painted a solid colour while it scrolls.
				packagesList.setCacheColorHint(0);

				// Taps on a package row go to PurchaseDialogItemClickListener with this adapter.
				// The rows come from SubscriptionPackageAdapter over the same options array.
				packagesList.setOnItemClickListener(new PurchaseDialogItemClickListener(this));
				packagesList.setAdapter(new SubscriptionPackageAdapter(this, askActivity, options));
				details.setText(msg);

				// Tablets get a larger description text of size 30.
				if (GlobalVariables.isTablet(askActivity.getBaseContext())) {
					details.setTextSize(30);
				}

				dialog.setTitle(jsonSubsName);

				dialog.setContentView(layout);
				dialog.show();
			} else {
				String logCannotSub="cannot subscribe, message: "+message;
				GlobalVariables.logInfo();
				// The fallback still fills options, so a later purchasePackage(0) has a
				// single-issue entry to use.
				options = new SubscriptionPackage[1];
				options[0] = new SubscriptionPackage(this);
				options[0].packageId = -1;
				options[0].issueCount = 1;
				options[0].bahtPrice = b.bahtPrice;
				options[0].dollarPrice = b.dollarPrice;
				options[0].fullPrice = b.coverPrice;
				options[0].articleCode = b.articleCode;
				options[0].book = b;

				// A book already on the shelf that is not a subscription only gets a message. A
				// bahtPrice of exactly 0 goes to getBook, and any other price goes to the cart.
				if(GlobalVariables.isAlreadyInShelf(b.bookId) && !b.isSubscription)
					showMessage("Book purchase failed", "You already have this Book คุณมีหนังสือเล่มนี้อยู่แล้ว");
				else if(b.bahtPrice == 0)
					getBook(b);
				else
					addBookToCart(b);
			}

		} catch (JSONException e) {
			if ("NIP".equals("ASK")){		        
				askActivity.showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			}else {																    		    
				askActivity.showAlertMessage("No internet connection. Cannot connect to server");	        
			}

			e.printStackTrace();	        			
		}

	}
	
	/**
	 * Every plain message goes through the host's showAlertDialog on dialogContext, so it appears
	 * on the outermost tab host.
	 */
	public final void showMessage(String title , String message){
		( (ASKActivity)activity).showAlertDialog(dialogContext, title, message);
	}

	/**
	 * Claims book b for free. Without a network only an alert is shown. Otherwise the file type is
	 * checked: an mpub book without a struct is logged and let through, while other unsupported
	 * types outside meb, the text null and empty stop with a message. Only a price of zero or less
	 * reaches the server, so a priced book passes the checks and the method returns without
	 * sending anything.
	 */
	public final void getBook(final BookItem b)
	{

		GlobalVariables.logInfo(); 
		ASKActivity askActivity = (ASKActivity) this.activity;

		if (!askActivity.isNetworkAvailable())
		{
			if ("NIP".equals("ASK"))
			{
				askActivity.showAlertMessage("Internet connection appears to be offline \nไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
			}else {																    		    
				askActivity.showAlertMessage("No internet connection. Cannot get the book");	        
			}
		}
		else {
			boolean supported = b.hasStruct;			
			String fileType = b.fileType;

			int bookId = b.bookId;
			double price = b.bahtPrice;		            		
			String versionName = "";		                		
			try
			{
				versionName = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e1)
			{
				e1.printStackTrace();
			}

			if(fileType.contentEquals("mpub") && (!supported)){
				String logBookShelfID ="token: "+GlobalVariables.currentUser.token+", book_id: "+bookId+", app_id: MNH, app_ver: "+versionName+", app_platform: AND, fileType: "+fileType;
				GlobalVariables.logDebug();
			}else{
				if(!(supported)){
					// The outer test already makes supported false, so this reduces to whether
					// fileType is meb, the text null or empty.
					if(!(supported || fileType.contentEquals("meb") || fileType.contentEquals("null") || fileType.contentEquals("") ))
					{
						showMessage("Book currently not support", "ขออภัยค่ะ ขณะนี้หนังสือเล่มนี้ยังไม่สามารถอ่านได้บน Android");
						return;
					}
				}
			}

			// The free request carries b.promoCode. The reply's message chooses between the
			// already-owned, promo-used and generic error alerts.
			if (price <= 0.0){
				JSONObject jsonObj = new JSONObject();
				try {
					String token = GlobalVariables.currentUser.token;				
					jsonObj.put("token", token);
					jsonObj.put("book_id", bookId);
					jsonObj.put("app_id", "MNH");
					jsonObj.put("app_ver", ""+versionName);
					jsonObj.put("app_platform", "AND");
					jsonObj.put("promo_code",b.promoCode);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String requestResult = askActivity.postForm("https://www.bookstore.example/private/api/released/index.php", "Store",
						"requestFreeBookViaWeb", jsonObj, 4000);
				JSONObject jsonObjRecv = null;
				Boolean trialLicense = false;
				try {
					jsonObjRecv = new JSONObject(requestResult);
					String logResponse = "requestFreeBookViaWeb jsonObjRecv = "+jsonObjRecv.toString();
					GlobalVariables.logDebug();
					JSONObject status = jsonObjRecv.getJSONObject("status");
					String message = status.getString("message");

					if ( (Boolean)status.get("success") ) {
						showAlert("Success get book", "The book has add to your shelf. \n เพิ่มหนังสือใน shelf ของคุณเรียบร้อยแล้ว");				
					}else if (message.contentEquals("requestFreeBookViaWebHasBookAlready")){						
						showMessage("Get Book Error", "You already have this Book คุณมีหนังสือเล่มนี้อยู่แล้ว");
					}else if (message.contentEquals("getPriceFromPromoPromoCodeWasUsed")){
						showMessage("PromoCode was used", "PromoCode ถูกใช้ไปแล้ว");
					}else{
						showMessage("Get Free Book Error",message);
					}					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
	}	

	/**
	 * Picks a layout from the item's bookId: -2 gives the banner, -1 the loading row, -3 the
	 * related-book gallery, -7770 the shelf placeholder, and anything else the book row. Tablets
	 * get large variants of the loading, related and book rows. The row's content description and
	 * the holder's imageUrl both record which kind a view is, so a recycled view is kept only when
	 * its kind matches the item. The holder's kind then selects one fill section.
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		// Positions beyond the list size skip all work and hand back the recycled view unchanged.
		if (position <= this.books.size()) {
			View row = convertView;

			String logGetView = "GetView :" + position;
			GlobalVariables.logDebug();

			LayoutInflater inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			BookDetailViewHolder detailViewHolder = null;
			// Fresh inflation: the holder keeps references to exactly the views that this kind's
			// fill section needs, and it is stored as the row's tag.
			if (convertView == null) {
				detailViewHolder = new BookDetailViewHolder();               
				if (((BookItem)this.books.get(position)).bookId == -2)
				{      
					GlobalVariables.logDebug();                	
					row = inflater.inflate(R.layout.store_main_bookcell_banner_layout,parent, false);
					row.setContentDescription("BookCellBannerLayout");	                    	
					detailViewHolder.imageUrl = new String("BookCellBannerLayout");
					detailViewHolder.rootLayout = ((RelativeLayout)row.findViewById(R.id.book_cell_banner_layout));
					detailViewHolder.badgeImage = ((ImageView)row.findViewById(R.id.book_cell_banner_layout_badge));
					detailViewHolder.downloadBar = ((ProgressBar)row.findViewById(R.id.progressbar_loading_banner));
				}
				else if (((BookItem)this.books.get(position)).bookId == -1)
				{
					if (GlobalVariables.isTablet(this.activity))
					{
						row = inflater.inflate(R.layout.activity_bookcell_large_loading_row,parent, false);
					}
					else
					{
						row = inflater.inflate(R.layout.activity_bookcell_loading_row,parent, false);
					}
					row.setContentDescription("BookCellLoadingLayout");

					detailViewHolder.imageUrl = new String("BookCellLoadingLayout");
				}
				else if (((BookItem)this.books.get(position)).bookId == -3)
				{

					if (GlobalVariables.isTablet(this.activity))
					{
						row = inflater.inflate(R.layout.store_main_relatedbook_cell_large_layout,parent, false);
					}
					else
					{
						row = inflater.inflate(R.layout.store_main_relatedbook_cell_layout,parent, false);
					}
					row.setContentDescription("BookCellRelatedLayout");

					detailViewHolder.imageUrl = new String("BookCellRelatedLayout");
					detailViewHolder.gallery = ((CircularGallery)row.findViewById(R.id.similar_book_gallery));
					detailViewHolder.container = ((LinearLayout)row.findViewById(R.id.circular_gallery_container));
					detailViewHolder.statusText = ((TextView)row.findViewById(R.id.loading_similar_book_status));
				}
				else if (((BookItem)this.books.get(position)).bookId == -7770)
				{
					// The shelf placeholder uses the same layout on phones and tablets.
					GlobalVariables.isTablet(this.activity);
					row = inflater.inflate(R.layout.activity_shelf_bookcell_layout,parent, false);
					row.setContentDescription("BookCellBookHolderLayout");

					detailViewHolder.imageUrl = new String("BookCellBookHolderLayout");
				}
				else
				{
					if (GlobalVariables.isTablet(this.activity))
					{
						row = inflater.inflate(R.layout.activity_bookcell_large_row,parent, false);
					}
					else {
						row = inflater.inflate(R.layout.activity_bookcell_row,parent, false);

					}
					row.setContentDescription("BookCellRowLayout");


					detailViewHolder.imageUrl = new String("BookCellRowLayout");                                    
					detailViewHolder.titleText = ((TextView)row.findViewById(R.id.book_name));
					detailViewHolder.subtitleText = ((TextView)row.findViewById(R.id.book_cell_publisher));
					detailViewHolder.priceText = ((TextView)row.findViewById(R.id.book_cell_desc));
					detailViewHolder.countText = ((TextView)row.findViewById(R.id.book_cell_count));					
					if ("NIP".equals("ASK")) {
						detailViewHolder.descriptionText = ((TextView)row.findViewById(R.id.book_cell_title));
						detailViewHolder.descriptionText.setVisibility(View.VISIBLE);
						detailViewHolder.buttonImage = ((ImageView)row.findViewById(R.id.book_cell_button));
						detailViewHolder.buttonImage.setVisibility(View.VISIBLE);
					}else{                        
						detailViewHolder.actionButton = ((Button)row.findViewById(R.id.book_cell_title));
						detailViewHolder.actionButton.setVisibility(View.VISIBLE);
					}
					detailViewHolder.ratingBar = ((RatingBar)row.findViewById(R.id.book_rating_bar));
					detailViewHolder.coverImage = ((ImageView)row.findViewById(R.id.image_book_cover));
					detailViewHolder.loadingBar = ((ProgressBar)row.findViewById(R.id.progressbar_loading));

					detailViewHolder.countText.setVisibility(View.VISIBLE);
				}
				row.setTag(detailViewHolder);
			}
			else {
				// A recycled view arrives. The chain below compares its content description with
				// the kind the item needs, testing the book row first, then loading, banner,
				// related and placeholder.
				detailViewHolder = new BookDetailViewHolder();                                                                
				CharSequence contentDesc = row.getContentDescription();    

				// recycled view is not a book row but a book row is needed
				if (((contentDesc.equals("BookCellRowLayout") == false) && ((BookItem)this.books.get(position)).bookId >= 0)){
					GlobalVariables.logDebug();                                 
					if (GlobalVariables.isTablet(this.activity))
					{
						row = inflater.inflate(R.layout.activity_bookcell_large_row,parent, false);
					}
					else {
						row = inflater.inflate(R.layout.activity_bookcell_row,parent, false);
					}
					row.setContentDescription("BookCellRowLayout");


					detailViewHolder.imageUrl = new String("BookCellRowLayout");                                    
					detailViewHolder.titleText = ((TextView)row.findViewById(R.id.book_name));
					detailViewHolder.subtitleText = ((TextView)row.findViewById(R.id.book_cell_publisher));
					detailViewHolder.priceText = ((TextView)row.findViewById(R.id.book_cell_desc));
					detailViewHolder.countText = ((TextView)row.findViewById(R.id.book_cell_count));					
					if ("NIP".equals("ASK")) {
						detailViewHolder.descriptionText = ((TextView)row.findViewById(R.id.book_cell_title));
						detailViewHolder.descriptionText.setVisibility(View.VISIBLE);
						detailViewHolder.buttonImage = ((ImageView)row.findViewById(R.id.book_cell_button));
						detailViewHolder.buttonImage.setVisibility(View.VISIBLE);
					}else{                        
						detailViewHolder.actionButton = ((Button)row.findViewById(R.id.book_cell_title));
						detailViewHolder.actionButton.setVisibility(View.VISIBLE);
					}
					detailViewHolder.ratingBar = ((RatingBar)row.findViewById(R.id.book_rating_bar));
					detailViewHolder.coverImage = ((ImageView)row.findViewById(R.id.image_book_cover));
					detailViewHolder.loadingBar = ((ProgressBar)row.findViewById(R.id.progressbar_loading));

					detailViewHolder.countText.setVisibility(View.VISIBLE);                
					int bookID = ((BookItem)this.books.get(position)).bookId;
					row.setTag(detailViewHolder);
				}else{
					contentDesc = row.getContentDescription();
					if ((((BookItem)this.books.get(position)).bookId == -1) && (!contentDesc.equals("BookCellLoadingLayout")))
					{
						GlobalVariables.logDebug();                                		
						if (GlobalVariables.isTablet(this.activity))
						{
							row = inflater.inflate(R.layout.activity_bookcell_large_loading_row,parent, false);
						}
						else
						{
							row = inflater.inflate(R.layout.activity_bookcell_loading_row,parent, false);
						}
						row.setContentDescription("BookCellLoadingLayout");

						detailViewHolder.imageUrl = new String("BookCellLoadingLayout");

						int bookID = ((BookItem)this.books.get(position)).bookId;
						row.setTag(detailViewHolder);

					}
					else{
						contentDesc = row.getContentDescription();
						if ((((BookItem)this.books.get(position)).bookId == -2) && (!contentDesc.equals("BookCellBannerLayout"))
								){
							row = inflater.inflate(R.layout.store_main_bookcell_banner_layout,parent, false);
							row.setContentDescription("BookCellBannerLayout");	                    	
							detailViewHolder.imageUrl = new String("BookCellBannerLayout");
							detailViewHolder.rootLayout = ((RelativeLayout)row.findViewById(R.id.book_cell_banner_layout));
							detailViewHolder.badgeImage = ((ImageView)row.findViewById(R.id.book_cell_banner_layout_badge));
							detailViewHolder.downloadBar = ((ProgressBar)row.findViewById(R.id.progressbar_loading_banner));
							row.setTag(detailViewHolder);

						}else {
							contentDesc = row.getContentDescription();
							if (((BookItem)this.books.get(position)).bookId == -3 && (!contentDesc.equals("BookCellRelatedLayout"))
									){
								if (GlobalVariables.isTablet(this.activity))
								{
									row = inflater.inflate(R.layout.store_main_relatedbook_cell_large_layout,parent, false);
								}
								else
								{
									row = inflater.inflate(R.layout.store_main_relatedbook_cell_layout,parent, false);
								}
								// No tag is set in this branch; the related-book fill section sets
								// it at its end.
								row.setContentDescription("BookCellRelatedLayout");

								detailViewHolder.imageUrl = new String("BookCellRelatedLayout");
								detailViewHolder.gallery = ((CircularGallery)row.findViewById(R.id.similar_book_gallery));
								detailViewHolder.container = ((LinearLayout)row.findViewById(R.id.circular_gallery_container));
								detailViewHolder.statusText = ((TextView)row.findViewById(R.id.loading_similar_book_status));
							}else{
								contentDesc = row.getContentDescription();
								// The shelf placeholder is tagged here. Its holder only carries the
								// layout kind, which none of the fill sections below match.
								if (((BookItem)this.books.get(position)).bookId == -7770 && (!contentDesc.equals("BookCellBookHolderLayout"))
										){

									GlobalVariables.isTablet(this.activity);
									row = inflater.inflate(R.layout.activity_shelf_bookcell_layout,parent, false);

									row.setContentDescription("BookCellBookHolderLayout");

									detailViewHolder.imageUrl = new String("BookCellBookHolderLayout");	                    
									row.setTag(detailViewHolder);
								}else{
									String logReuseView ="reuse view "+row.getContentDescription()+" bookID:"+((BookItem)this.books.get(position)).bookId;
									GlobalVariables.logDebug();
									// The kinds match, so the holder stored in the tag is reused
									// together with its view references.
									detailViewHolder = (BookDetailViewHolder)row.getTag();
								}
							}
						}
					}
				}
			}
			String logHolderType ="holder type: "+detailViewHolder.imageUrl;
			GlobalVariables.logDebug();	            

			// Fills the book row. Besides the BookCellRowLayout kind, any positive bookId also
			// enters this section.
			if (detailViewHolder.imageUrl.equals("BookCellRowLayout") || ((BookItem)this.books.get(position)).bookId > 0)
			{

				// publisher, bookName and author must be non-null, since each of them is trimmed.
				String logPublisherName= "getPublisherName '"+((BookItem)this.books.get(position)).publisher.trim()+"'";
				GlobalVariables.logDebug();
				String logBookName= "getBookName '"+((BookItem)this.books.get(position)).bookName.trim()+"'";
				GlobalVariables.logDebug();

				String logAuthor= "getAuthor '"+((BookItem)this.books.get(position)).author.trim()+"'";
				GlobalVariables.logDebug();	

				//Execution for normal book cell layout
				detailViewHolder.titleText.setText(((BookItem)this.books.get(position)).publisher.trim());	                                  
				// The view names differ from the fields they show: the title view shows the
				// publisher, the price view the book name and the subtitle view the author.
				detailViewHolder.priceText.setText(((BookItem)this.books.get(position)).bookName.trim());
				detailViewHolder.subtitleText.setText(((BookItem)this.books.get(position)).author.trim());

				// Percentage saved: a coverPrice of 200 and a bahtPrice of 150 give
				// (200-150)*100/200 = 25, which is shown as Sale 25%.
				double fullPrice = ((BookItem)this.books.get(position)).coverPrice;	                                    		
				double savedPrice = ((BookItem)this.books.get(position)).bahtPrice;

				double discount ;
				if(fullPrice==0){
					discount = 100;
				}else{
					discount = (double) (((fullPrice-savedPrice)*100)/fullPrice);
				}

				if(discount<0) discount=0; // savedPrice may be greater than fullPrice

				if(fullPrice==0) discount=100;
				DecimalFormat format = new DecimalFormat("0");
				if ("NIP".equals("ASK")) {
					detailViewHolder.countText.setText("Save " + format.format(discount) + "%");
				}
				else
				{
					detailViewHolder.countText.setText("Sale " + format.format(discount) + "%");
				}

				// A zero discount or a zero cover price clears the label. So a coverPrice of 0
				// shows nothing even though discount was set to 100, and a price of 250 against
				// 200 gives -25, is clamped to 0 and is also blank.
				if(discount==0 || fullPrice==0){
					detailViewHolder.countText.setText(""); // no discount to display
				}
				DecimalFormat priceFormat = new DecimalFormat("0");				 
				if ("NIP".equals("ASK")) {
					detailViewHolder.descriptionText.setText(priceFormat.format(savedPrice) + " Bht");
				}
				else
				{
					detailViewHolder.actionButton.setText(priceFormat.format(savedPrice) + " บาท");
				}

				// A bahtPrice of exactly 0 replaces the formatted price with FREE.
				if(savedPrice==0){ // free book
					if ("NIP".equals("ASK")) {
						detailViewHolder.descriptionText.setText("FREE");
					}else{
						detailViewHolder.actionButton.setText("FREE");						
					}

				}                  
				final Activity currentActivity = activity;
				if ("NIP".equals("ASK")) {                        
					BookCoverTouchListener detailShowListener = new BookCoverTouchListener(this, detailViewHolder, position);                        
					detailViewHolder.descriptionText.setOnTouchListener(detailShowListener);
					detailViewHolder.buttonImage.setOnTouchListener(detailShowListener);
				}else{
					// StoreCellBuyClickListener receives this adapter and the position of the row
					// that was tapped.
					detailViewHolder.actionButton.setOnClickListener(new StoreCellBuyClickListener(this, position));                            
				}       

				detailViewHolder.ratingBar.setRating((float) ((BookItem)this.books.get(position)).rating);
				String bookID = ((BookItem)this.books.get(position)).bookId + "";
				// Covers are looked up by bookId in the small folder under storeThumbnailsDir,
				// with the .jpgmeb extension. When the file is absent, the loading spinner is
				// shown instead.
				String coverImageFile = StoragePaths.storeThumbnailsDir + "small/" + bookID + ".jpgmeb";
				File coverImageFileObj = new File(coverImageFile);
				if (coverImageFileObj.exists())
				{
					detailViewHolder.loadingBar.setVisibility(View.INVISIBLE);
					detailViewHolder.coverImage.setVisibility(View.VISIBLE);

					Bitmap mBitmap = BitmapFactory.decodeFile(coverImageFileObj.getAbsolutePath());
					detailViewHolder.coverImage.setImageBitmap(mBitmap);

					int imageDrawableHeight = detailViewHolder.coverImage.getDrawable().getIntrinsicHeight();
					int imageDrawableWidth = detailViewHolder.coverImage.getDrawable().getIntrinsicWidth();
					// The target box is 80 by 96 dp on phones and 130 by 130 dp on tablets,
					// converted through dpToPx.
					int ratWidth =  (int) GlobalVariables.dpToPx(80.0F,this.activity);
					int ratHeight =  (int) GlobalVariables.dpToPx(96.0F,this.activity);
					int resizedWidth = ratWidth;
					int resizedHeight = ratHeight;
					if (GlobalVariables.isTablet(this.activity))
					{
						ratWidth = (int) GlobalVariables.dpToPx(130.0F,this.activity);
						ratHeight = (int) GlobalVariables.dpToPx(130.0F,this.activity);
					}


					// If either image size or the box height is zero, the cover falls back to a
					// fixed 80 by 96 pixels, with no dp conversion.
					if ((imageDrawableHeight == 0) || (ratHeight == 0) || (imageDrawableWidth == 0))
					{

						resizedHeight = 96;
						resizedWidth = 80;
					}
					else if (((float)imageDrawableWidth / imageDrawableHeight) > ((float)ratWidth / ratHeight))
					{

						// The image is wider than the box, so the width fills the box and the
						// height scales. In an 80 by 96 pixel box, a 160 by 100 image gets width
						// 80 and height 80*100/160 = 50.
						resizedWidth = ratWidth;
						resizedHeight = (resizedWidth * imageDrawableHeight / imageDrawableWidth);
					}
					else
					{
						// The image is taller than the box, so the height fills it. In the same 80
						// by 96 box, a 300 by 400 image has a ratio of 0.75, below 80/96, so its
						// height becomes 96 and its width 96*300/400 = 72.
						resizedHeight = ratHeight;
						resizedWidth = (resizedHeight * imageDrawableWidth / imageDrawableHeight);
					}

					// The sizes are written into the existing layout params and take effect when
					// the returned row is laid out.
					detailViewHolder.coverImage.getLayoutParams().height = resizedHeight;
					detailViewHolder.coverImage.getLayoutParams().width = resizedWidth;
				}
				else
				{
					detailViewHolder.coverImage.setVisibility(View.INVISIBLE);
					detailViewHolder.loadingBar.setVisibility(View.VISIBLE);
					String logLoadingSpinner ="Incase file not exist display spinner for BookID"+((BookItem)this.books.get(position)).bookId;
					GlobalVariables.logDebug();	                    	
				}

			}
			else if (detailViewHolder.imageUrl.equals("BookCellBannerLayout"))
			{
				// Banner rows require the host to be a StoreMainActivity, which supplies the
				// single banner view shared by these rows.
				StoreMainActivity storeMainActivity = (StoreMainActivity) this.activity;
				// With no banner view yet, the row becomes a full-width placeholder 314 pixels
				// high with the download spinner visible.
				if(storeMainActivity.getBannerView()==null){

					GlobalVariables.logError();				   	

					detailViewHolder.rootLayout.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
					detailViewHolder.rootLayout.getLayoutParams().height = 314;
					detailViewHolder.rootLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.gen_bg_zero_topproguct_color));
					detailViewHolder.downloadBar.setVisibility(View.VISIBLE);                    	
				}else{
					// A view can have only one parent, so a banner still attached to another row
					// is first removed from it. That parent is cast to RelativeLayout.
					if(storeMainActivity.getBannerView().getParent() == null){ //case not have parent
						GlobalVariables.logDebug();    	                        	
						detailViewHolder.rootLayout.addView(storeMainActivity.getBannerView());		                        		                        	
					}else{ //case have a parent
						GlobalVariables.logDebug();    		    	   
						((RelativeLayout)(storeMainActivity.getBannerView().getParent())).removeView(storeMainActivity.getBannerView());
						detailViewHolder.rootLayout.addView(storeMainActivity.getBannerView());
					}

					detailViewHolder.badgeImage.setImageBitmap(storeMainActivity.getBannerView().getBitmap());
					detailViewHolder.badgeImage.setBackgroundColor(this.activity.getResources().getColor(R.color.gen_bg_zero_topproguct_color));

					detailViewHolder.badgeImage.getLayoutParams().width = storeMainActivity.getBannerView().bannerWidth;
					detailViewHolder.badgeImage.getLayoutParams().height = storeMainActivity.getBannerView().bannerHeight;

					// Tapping the badge image goes to StoreCellBannerRefreshListener, which
					// receives both the adapter and the activity.
					detailViewHolder.badgeImage.setOnClickListener(new StoreCellBannerRefreshListener(this, storeMainActivity));

					RelativeLayout viewBannerLayout = (RelativeLayout)detailViewHolder.badgeImage.getParent();
					int paddingValue = 15;
					viewBannerLayout.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);
					viewBannerLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.gen_bg_zero_topproguct_color));

					// The root is sized to the banner's own width and height, and the download
					// spinner is removed from the layout.
					detailViewHolder.rootLayout.getLayoutParams().width = storeMainActivity.getBannerView().bannerWidth;
					detailViewHolder.rootLayout.getLayoutParams().height = storeMainActivity.getBannerView().bannerHeight;                        	                        	
					detailViewHolder.rootLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.gen_bg_zero_topproguct_color));
					detailViewHolder.downloadBar.setVisibility(View.GONE);

					storeMainActivity.getBannerView().start();                        	
				}
			}
			else if (detailViewHolder.imageUrl.equals("BookCellRelatedLayout"))
			{
				// An item at a -3 position must be a ShuffledChoiceItem, or this cast throws
				// ClassCastException. Its names feed the gallery.
				ShuffledChoiceItem similarBook = (ShuffledChoiceItem)this.books.get(position);
				detailViewHolder.gallery.setBooks(this.activity, similarBook.names);

				detailViewHolder.gallery.setSpacing((int)GlobalVariables.dpToPx(25.0F,this.activity));


				detailViewHolder.gallery.setOnItemClickListener(new StoreMainItemClickListener(this, similarBook));
				int parentWidth = this.activity.getWindowManager().getDefaultDisplay().getWidth();
				String logParentWidth = "ParentWidth" + parentWidth;
				GlobalVariables.logDebug();


				// The gallery width comes from getContentWidth through dpToPx and is capped at the
				// display width. For example, 900 against a 720-pixel display becomes 720.
				int galleryWidth = (int)GlobalVariables.dpToPx(detailViewHolder.gallery.getContentWidth(parentWidth),this.activity);

				String logGalleryWidth = "galleryWidth" + galleryWidth;
				GlobalVariables.logDebug();
				int galleryWidthResized = galleryWidth;
				if (galleryWidth > parentWidth)
				{
					galleryWidthResized = parentWidth;
					GlobalVariables.logDebug();
				}

				StoreMainActivity storeMainActivity = (StoreMainActivity) this.activity;

				// The heading follows the store tab. Any other tabSection value leaves whatever
				// text the layout or a recycled row already had.
				if (storeMainActivity.tabSection.equals("recommend"))
				{
					detailViewHolder.statusText.setText("Recommend");
				}
				else if (storeMainActivity.tabSection.equals("newentry"))
				{
					detailViewHolder.statusText.setText("New Entry");
				}
				else if (storeMainActivity.tabSection.equals("halloffame"))
				{
					detailViewHolder.statusText.setText("Hall of Fames");
				}

				// The tag is set here because the recycled-view branch that inflates a related row
				// does not set it.
				row.setTag(detailViewHolder);

				// The container takes the capped width and a height of 144 dp on tablets or 110 dp
				// on phones.
				if (GlobalVariables.isTablet(this.activity))
					detailViewHolder.container.setLayoutParams(new android.widget.LinearLayout.LayoutParams(galleryWidthResized, (int) GlobalVariables.dpToPx(144.0F,this.activity)));
				else {
					detailViewHolder.container.setLayoutParams(new android.widget.LinearLayout.LayoutParams(galleryWidthResized, (int) GlobalVariables.dpToPx(110.0F,this.activity)));
				}
				detailViewHolder.container.setVisibility(View.VISIBLE);                       

				// The shared listener is attached, and selectedPosition is reapplied to the
				// gallery whenever it is not -1.
				detailViewHolder.gallery.setOnItemSelectedListener(this.itemSelectedListener);
				if (this.selectedPosition != -1){
					detailViewHolder.gallery.setSelection(this.selectedPosition);

				}

			}           

			// Stripes alternate by position: even positions get background_striped and odd ones
			// get background_store_striped. Rows without book_cell_row_layout only log an error.
			if(row.findViewById(R.id.book_cell_row_layout) != null){            	          
				if( ( (position % 2) == 0  )){            	   
					row.findViewById(R.id.book_cell_row_layout).setBackgroundResource(R.drawable.background_striped);
				}else{            	   
					row.findViewById(R.id.book_cell_row_layout).setBackgroundResource(R.drawable.background_store_striped);
				}
			}else{
				GlobalVariables.logError();
			}
			return row;
		}
		return convertView;
	}
}
