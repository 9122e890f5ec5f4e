/*
 * Shows the shopping cart: book items are copied from the shared cart into a local list, listed
 * with a running total, and any missing small thumbnails are fetched one at a time. Thumbnails go
 * through a sorted queue: requestNextThumbnail asks the store API for a link, onApiResult starts a
 * background download, drops that book from the queue and asks for the next one. Checkout either
 * opens a checkout screen with the total or posts an order to the store API. onApiResult then
 * routes each reply by the prefix of its tag, either to a payment web view or to an error dialog.
 * onCreate must build the views, the list and the queue before loadCart runs, because later
 * methods use them.
 */
package com.belroto.meb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BookDownloadStartTask;
import unnamed.BookItem;
import unnamed.BookListAdapter;
import unnamed.CartItemList;
import unnamed.PaymentOptionListener;
import unnamed.StoragePaths;

public class MyCartActivity extends ASKActivity
implements AbsListView.OnScrollListener
{
	private TextView totalText;
	private RadioGroup paymentGroup;
	public RadioButton paymentRadio;

	private ListView bookList;
	private BookListAdapter adapter;

	private Button checkoutButton;
	private Button closeButton;
    private ProgressDialog connectingDialog;

    /**
     * Local copy of the shared cart's items and the adapter's backing list, so removeBook has to
     * change both this list and the shared cart.
     */
    private ArrayList cartItems;
    /**
     * Books whose thumbnail file is missing, keyed by clock-based strings. A TreeMap sorts String
     * keys by character, not by number, so "9000_1" comes after "14703250_0" and firstKey returns
     * the lowest key in that order.
     */
    private SortedMap thumbnailQueue;
	/**
	 * Set while a thumbnail-link request is waiting for its reply, so only one such request is
	 * ever sent at a time. The thumbnail branch of onApiResult clears it.
	 */
	private boolean thumbnailRequestPending;
	/**
	 * Counts the books whose thumbnail file loadCart did not find. The count only goes up.
	 */
	private int missingThumbnailCount;
    
    /**
     * Payment method that the checkout button passes to checkoutWithMethod. It ends up both in the
     * request tag (for example "requestBuyBookAndSubscriptionViaPayAtAll/11") and in the request
     * body.
     */
    public String mode = "11";
	/**
	 * Sum of the cart's prices, recomputed by updateCartView and read by the checkout button
	 * before it opens the checkout screen.
	 */
	double totalPrice = 0; 

    /**
     * Makes the adapter get created only once; every later refresh goes through
     * notifyDataSetChanged on that same adapter.
     */
    private Boolean firstLoad = true;
    /**
     * Walks the entries in key order and returns the first key whose value equals the given value,
     * or null if none does. Values are boxed Integers, so an Integer book id such as 42 matches a
     * stored 42 through equals.
     */
    private static Object findKeyByValue(SortedMap tags,Object value) {
        for (Object o : tags.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            if ( value.equals(entry.getValue()) ) {
                return entry.getKey();
            }
        }
        return null;         
    }
    
	public MyCartActivity()
	{
		Environment.getExternalStorageDirectory();
		thumbnailRequestPending = false;
		missingThumbnailCount = 0;
	}
	
	/**
	 * Needs cartItems and thumbnailQueue to exist already; onCreate creates both just before
	 * calling this. Each book is copied, and queued if its thumbnail file is missing. The list and
	 * total are then drawn once before the first thumbnail request goes out.
	 */
	private void loadCart()
	{
		if(GlobalVariables.cart == null)
			GlobalVariables.initialize(this);
		
		for(int i = 0; i < GlobalVariables.cart.items.size(); i++)
		{
			BookItem item = (BookItem) GlobalVariables.cart.items.get(i);
			cartItems.add(item);
			
			int thumbnailBookId = item.bookId;
			String thumbnailBookIdStr = String.valueOf(thumbnailBookId);

			// This is the same path downloadThumbnail writes to, so a thumbnail that was
			// downloaded once is not queued again the next time the cart opens.
			File fimageCheck = new File(StoragePaths.storeThumbnailsDir + "small/"+ thumbnailBookIdStr + ".jpgmeb");
			
			// For downloading if not exist
			Calendar cal = Calendar.getInstance();
			
			int _millisecond = cal.get(Calendar.MILLISECOND);
			int _second = cal.get(Calendar.SECOND) * 1000;
			int _minute = cal.get(Calendar.MINUTE) * 1000 * 60;
			// Calendar.HOUR is the 12-hour field (0 to 11). The largest key is 11 * 1440000 + 59 *
			// 60000 + 59 * 1000 + 999 = 19439999, which fits in an int.
			int _hour = cal.get(Calendar.HOUR) * 1000 * 60 * 24;

			// The key is built from the clock. At 10:05:03.250, with 10 as the 12-hour field, it
			// is 250 + 3 * 1000 + 5 * 60000 + 10 * 1440000 = 14703250, stored for row 0 as "14703250_0".
			String rank = String.valueOf(_millisecond + _second + _minute + _hour); 
			// The index keeps two books queued in the same millisecond apart.
			String bookIdQueueKey = rank + "_" + i;

			if(!fimageCheck.exists())
			{
				String tmpMsg = "thumbnail not found!: " + thumbnailBookIdStr;
				missingThumbnailCount++;
				thumbnailQueue.put(bookIdQueueKey, item.bookId);
			}
		}

		updateCartView();
		requestNextThumbnail();
	}
	
	/**
	 * Only looks at the front of the queue and does not remove it; the entry is removed when its
	 * reply reaches onApiResult. If a request is already pending this does nothing, and the reply
	 * handler calls it again.
	 */
	private void requestNextThumbnail()
	{
		if(!thumbnailQueue.isEmpty())
		{
			int bookId = (Integer) thumbnailQueue.get(thumbnailQueue.firstKey());
			String tmpMsg = "getBookThumbnailLink bookid : " + bookId;
			
			if(!thumbnailRequestPending)
			{
				thumbnailRequestPending = true;

				JSONObject jsonObjSend = new JSONObject();
				try{
					jsonObjSend.put("size", "small");
					jsonObjSend.put("book_id",bookId);

					jsonObjSend.toString(2);
					GlobalVariables.logDebug();
				}catch (JSONException jsonException){
					jsonException.printStackTrace();
				}

				// "getBookThumbnailLink" has 20 characters, so with the slash the book id starts
				// at index 21. That is why onApiResult reads the id with substring(21).
				new BookDownloadStartTask("getBookThumbnailLink/"+bookId, "MyBook", "getBookThumbnailLink", jsonObjSend,this,false)
				.execute("https://www.store.example/private/store/api/released/index.php");				
			}
		}
	}
	
	/**
	 * Runs on a worker thread started from onApiResult. The second "/"-separated part of the tag
	 * is taken as the book id, the image is downloaded to the shared thumbnail folder, and the
	 * list is refreshed on the UI thread.
	 */
	private void downloadThumbnail(String tag, String fileUrl)
	{
		String tmpMsg = "downloadThumbnailByUrl : " + fileUrl;
		
        try {
        	StringTokenizer friendURL = new StringTokenizer(tag, "/");
    		String[] eachURLStr = new String[2];
    		int i = 0;

    		while (friendURL.hasMoreElements()) {
    			eachURLStr[i] = friendURL.nextToken();
    			i++;
    		}

    		final String bookId = eachURLStr[1]; // bookIdSplit

    		tmpMsg = "thumbnail bookId = " + bookId;

    		File fileRoot = new File(StoragePaths.storeThumbnailsDir+ "small/");
    		String dirFilePath = StoragePaths.storeThumbnailsDir + "small/"+ bookId + ".jpgmeb";

    		// create folder for the thumbnails
    		if (!fileRoot.isDirectory()) {
    			boolean dirCreated = fileRoot.mkdirs(); // create folder
    			tmpMsg = "hasDirCreated = " + dirCreated;
    		}

            URL url = new URL(fileUrl);
            File file = new File(dirFilePath);

            InputStream is = url.openConnection().getInputStream();
            tmpMsg = "is = " + is;
            BufferedInputStream bis = new BufferedInputStream(is);

            // The buffer starts at 1024 bytes and grows as single bytes are appended, so the whole
            // image is in memory before anything is written.
            ByteArrayBuffer baf = new ByteArrayBuffer(1024);
            int current = 0;
            while ((current = bis.read()) != -1) {
            	baf.append((byte) current);
            }

            // The file is opened only after the full read has succeeded. An IOException during
            // download therefore leaves no partial file, and the book is queued again on the next
            // load.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(baf.toByteArray());
            fos.close();

            tmpMsg = "file created: "+dirFilePath;

            // Views may only be touched on the UI thread. The list is redrawn only if the
            // downloaded book is still one of its rows, for example if it was not removed from the
            // cart meanwhile.
            runOnUiThread(new Runnable() {
            	public void run() {
                    MyCartActivity.this.bookList.getChildCount();

                    for (int startPos = 0; startPos < MyCartActivity.this.bookList.getCount(); startPos++) {
                    	BookItem firstCheck = ((BookItem) MyCartActivity.this.bookList.getItemAtPosition(startPos));
                    	if (firstCheck.bookId == Integer.parseInt(bookId)) {
                    		adapter.notifyDataSetChanged();
                    		break;
                    	}
                    }
            	}
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * The first call binds a new adapter to cartItems; later calls tell that adapter its list
	 * changed. Every call then adds up bahtPrice over all items.
	 */
	private void updateCartView()
	{
		if(firstLoad)
		{
			firstLoad = false;
			adapter = new BookListAdapter(this, cartItems);
			bookList.setAdapter(adapter);

		}
		else
		{
			adapter.notifyDataSetChanged();
		}

        totalPrice = 0;         
		for(int i = 0; i < cartItems.size(); i++)
		{
			BookItem item = (BookItem) cartItems.get(i);
			totalPrice += item.bahtPrice;
		}
		
		// "0.##" drops trailing zeros and keeps at most two decimals. Prices 59.0 and 70.5 show as
		// "Total amount : 129.5 baht", and a sum of 100.0 shows as "100".
		totalText.setText("Total amount : "+new java.text.DecimalFormat("0.##").format(totalPrice)+" baht");
	}

	/**
	 * Uses the application context and does not finish this activity, so the cart stays underneath
	 * on the back stack.
	 */
	public final void openMainTab()
	{
		Intent startscreenIntent = new Intent(getApplicationContext(), MainTabViewActivity.class);
    	startActivity(startscreenIntent);
	}
	
	/**
	 * Every API reply comes here. The "status" object is read first; if the reply is not JSON,
	 * success stays false and message stays null, so the branches below that read jsonObjRecv only
	 * do so when success is true. After the branch for the tag, the reply is also passed to the
	 * base class.
	 */
	@Override
	public final void onApiResult(final String tag, final String response)
	{
		if(GlobalVariables.currentUser == null)
			GlobalVariables.initialize(MyCartActivity.this);

		JSONObject jsonObjRecv = null;
		String message = null;
		Boolean success = false;
	   	try {
			jsonObjRecv = new JSONObject(response);
			String tmpMsg = "jsonObjRecv = " + jsonObjRecv.toString();
			JSONObject status = jsonObjRecv.getJSONObject("status");

			message = status.getString("message");
			success = (Boolean)status.get("success");
			tmpMsg = "success = " + success;
			tmpMsg = "message = " + message;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(tag.startsWith("getBookThumbnailLink"))
		{
			String tmpMsg = "bookid = " + tag.substring(21);

			// The download runs on its own thread, and the queue is advanced right away without
			// waiting for it. So the next link request can go out while earlier images are still
			// downloading.
			if(success)
			{
				try
				{
					final String bookThumbnailLink = jsonObjRecv.getString("link");

					tmpMsg = "link from json = " + bookThumbnailLink;

					// Download off the UI thread; the list is refreshed back on it
					new Thread(new Runnable() {
						public void run() {
							downloadThumbnail(tag, bookThumbnailLink);
						}
					}).start();

				}catch (JSONException e){
					e.printStackTrace();
				}
			}

			// The queue is keyed by clock strings, not by book id, so the entry has to be found by
			// its value. The entry is removed even when success is false, so a failed lookup
			// cannot stall the rest of the queue.
			if(!thumbnailQueue.isEmpty())
			{
				String bookIdQueueKey = (String) findKeyByValue(thumbnailQueue, Integer.parseInt(tag.substring(21)));
				tmpMsg = "bookIdQueue remove key = " + bookIdQueueKey;
				tmpMsg = "bookIdQueue remove bookid = " + tag.substring(21);
				thumbnailQueue.remove(bookIdQueueKey);
			}
			
			thumbnailRequestPending = false;
			requestNextThumbnail();
		
		}
		else if(tag.startsWith("requestBuyBookAndSubscriptionViaWeb")){
			// The second "/"-separated part of the tag is parsed as an integer below and sent as
			// "method" with the order number and amount from the reply.
			StringTokenizer friendURL = new StringTokenizer(tag, "/");
			String[] eachURLStr = new String[2];
			String bookId = "";
			int i = 0;
			while (friendURL.hasMoreElements()) {
				eachURLStr[i] = friendURL.nextToken();
				i++;
			}
			bookId = eachURLStr[1];
			String tmpMsg = "request Buy Book Via Web method" + bookId;

			if(success)
			{
				try
				{
					String orderNo = "";
					String amount = "";
					new JSONArray();

					jsonObjRecv = new JSONObject(response);
					tmpMsg = "jsonObjRecv = " + jsonObjRecv.toString();
					JSONObject jsonOrder = jsonObjRecv.getJSONObject("order");
					orderNo = jsonOrder.getString("number");
					amount = jsonOrder.getString("amount");
					int method = Integer.parseInt(bookId);
					GlobalVariables.logDebug();

					if(!isNetworkAvailable())
					{
						if("NIP".equals("ASK"))
						{
							showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
						}
						else
						{
							showAlertMessage("No internet connection. Cannot checkout");
						}
					}
					else
					{
						JSONArray jsonArray = new JSONArray();
						JSONObject jsonObjSend = new JSONObject();

						try {

							jsonObjSend.put("token", GlobalVariables.currentUser.token);
							jsonObjSend.put("order_no",orderNo);
							jsonObjSend.put("amount",amount);
							jsonObjSend.put("method",method);

							jsonObjSend.toString(4);
							GlobalVariables.logDebug();
						}catch (JSONException e) {
							e.printStackTrace();
						}

						// send order data to the store server
						new BookDownloadStartTask("sendPaySbuyDataToServer/"+orderNo , "Store", "sendPaySbuyDataToServer", jsonObjSend,this,false)
						.execute("https://www.store.example/private/store/api/released/index.php");

					}
				}catch (JSONException e){
					e.printStackTrace();
				}
				

			}
			else
			{
				if(message != null && message.length() > 0)
				{
					// The four server message codes listed here all lead to the same "already have
					// this book" dialog; any other non-empty message is shown exactly as received.
					if(message.contentEquals("requestFreeBookViaWebHasBookAlready")
						|| message.contentEquals("requestBuyBookAndSubscriptionViaWebNoBookAndSubscriptionToBuy")
						|| message.contentEquals("requestBuyBookAndSubscriptionViaWebNoBookToBuy")
						|| message.contentEquals("requestBuyBookAndSubscriptionViaWebNoSubscriptionToBuy"))
					{
						showDialog("Get Book Error","You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
						if(connectingDialog != null && connectingDialog.isShowing())
							connectingDialog.dismiss();
					}
					else
					{
						showDialog("Get Book Error",message);
							if(connectingDialog != null && connectingDialog.isShowing())
								connectingDialog.dismiss();
					}
				}
				else if(connectingDialog != null && connectingDialog.isShowing())
					connectingDialog.dismiss();
			}
		}
		else if(tag.startsWith("requestBuyBookAndSubscriptionViaPayAtAll"))
		{
			// An empty reply only shows an error. The code still goes on to split the tag, and the
			// dialog at the end of the branch is dismissed either way.
			if(response == null || response.equals(""))
			{
				showDialog("Get Book Error", "request buy book failed");
			}

			String tmpMsg = "requestBuyBookAndSubscriptionViaPayAtAll result: '" + response + "'";
			GlobalVariables.logDebug();
			
			StringTokenizer friendURL = new StringTokenizer(tag, "/");
			String[] eachURLStr = new String[2];
			int i = 0;
			while (friendURL.hasMoreElements()) {
				eachURLStr[i] = friendURL.nextToken();
				i++;
			}
			// This second tag segment is the payment method that checkoutWithMethod appended, for
			// example "11", and it is passed to the web view as the "method" extra.
			String bookId = eachURLStr[1];

			 tmpMsg = "request Buy Book Via pay@all method " + bookId;

			if(success)
			{
				try
				{
					// open the pay@all checkout form
					String orderNo = "";
					String extOrderId = "";
					String amount = "";
					new JSONArray();

					jsonObjRecv = new JSONObject(response);
					tmpMsg = "jsonObjRecv = " + jsonObjRecv.toString();
					JSONObject jsonOrder = jsonObjRecv.getJSONObject("order");
					extOrderId = jsonOrder.getString("ext_order_id");
					amount = jsonOrder.getString("amount");
					orderNo = jsonOrder.getString("order_no");

					if(connectingDialog != null && connectingDialog.isShowing())
						connectingDialog.dismiss();

					Intent webViewIntent = new Intent(getApplicationContext(), WebViewClientActivity.class);
					webViewIntent.putExtra("paysbuyURL", "https://www.store.example/form_checkout_payatall.php");
					webViewIntent.putExtra("ext_order_id", extOrderId);
					webViewIntent.putExtra("amount", amount);
					webViewIntent.putExtra("order_no", orderNo);
					webViewIntent.putExtra("method", bookId);

					// Request code 1995 is the one onActivityResult checks, so the result of this
					// form is examined there.
					startActivityForResult(webViewIntent,1995);

				}catch (JSONException e){
					e.printStackTrace();
				}

			}
			else
			{
				if(message != null && message.length() > 0)
				{
					if(message.contentEquals("requestBuyBookAndSubscriptionViaPayAtAllHasBookAlready")
							|| message.contentEquals("requestBuyBookAndSubscriptionViaPayAtAllNoBookAndSubscriptionToBuy")
							|| message.contentEquals("requestBuyBookAndSubscriptionViaPayAtAllNoBookToBuy")
							|| message.contentEquals("requestBuyBookAndSubscriptionViaPayAtAllNoSubscriptionToBuy"))
					{
						showDialog("Get Book Error","You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
					}
					else
					{
						showDialog("Get Book Error", message);
					}
				}
			}

			if(connectingDialog != null && connectingDialog.isShowing())
				connectingDialog.dismiss();
		}
		else if(tag.startsWith("sendPaySbuyDataToServer"))
		{
			StringTokenizer friendURL = new StringTokenizer(tag, "/");
			String[] eachURLStr = new String[2];
			int i = 0;
			while (friendURL.hasMoreElements()) {
				eachURLStr[i] = friendURL.nextToken();
				i++;
			}
			// The order number comes back from the tag built in the ViaWeb branch,
			// "sendPaySbuyDataToServer/" plus the order number.
			String orderNo = eachURLStr[1];
			String tmpMsg = "sendPaySbuyDataToServer : orderNo " + orderNo;

			if(success)
			{
				try
				{
					String bookURL = jsonObjRecv.getString("redirect");

					tmpMsg = "link to paysbuy = " + bookURL;

					if(connectingDialog != null && connectingDialog.isShowing())
						connectingDialog.dismiss();

					// open webview to PaySbuy payment url
					if(isNetworkAvailable() == true)
					{
						Intent webViewIntent = new Intent(getApplicationContext(), WebViewClientActivity.class);
						webViewIntent.putExtra("paysbuyURL", bookURL);
						// Request code 0 is also what the checkout screen uses, and
						// onActivityResult does nothing for it.
						startActivityForResult(webViewIntent,0);
					}
					else
					{
						showAlertMessage("No internet connection. Cannot check out");
					}

				}catch (JSONException e){
					e.printStackTrace();
				}
			}
		}
		else if(tag == "syncMyBooks")
		{
			// The queue is emptied, but thumbnailRequestPending is left as it is.
			thumbnailQueue.clear();

			if(success)
			{
				try {
					int update = jsonObjRecv.getInt("update");

					// An update value of 1 empties the shared cart and offers a dialog whose OK
					// button opens the main tabs. This screen's local list keeps its rows until it
					// is rebuilt.
					if (update == 1)
					{
						if(GlobalVariables.cart == null)
							GlobalVariables.initialize(MyCartActivity.this);

						GlobalVariables.cart.items.clear();
						
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("Shelf is update");
						builder.setIcon(R.drawable.dialog_icon);
						//set dialog message
						builder
						.setMessage("Your shelf is update Press 'OK' to back to shelf")
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								// back to the main tabs
								openMainTab();
							}
						  });
						builder.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				boolean isLandscape = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				if (!isLandscape) {
					if (connectingDialog != null && connectingDialog.isShowing())
						connectingDialog.dismiss();
				}
			}
			else
			{
				boolean isLandscape = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				if (!isLandscape) {
					if (connectingDialog != null && connectingDialog.isShowing())
						connectingDialog.dismiss();
				}
			}
		}
		super.onApiResult(tag, response);
	}

	@Override
	public final void onCleanup()
	{

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		{
			String tmpMsg = "onActivityResult " + requestCode + " resultCode " + resultCode;
			GlobalVariables.logDebug();
			// Only request code 1995, used by the pay@all form and the partner payment page, is
			// examined here.
			if(requestCode == 1995)
			{
				if("NIP".equals("ASK"))
				{
					if(resultCode == Activity.RESULT_CANCELED)
					{
						connectingDialog = ProgressDialog.show(MyCartActivity.this, "Connect to Server", "Connecting ... Please wait", true, false);

						if (!isNetworkAvailable()) 
						{
							if("NIP".equals("ASK"))
							{
								showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
							}
							else
							{
								showAlertMessage("No internet connection detected. My Shelf could not be synced.");
							}
						} 
						else 
						{
								// checkServerValid has to run first, because the next line reads
								// the flag it sets.
								checkServerValid();
								if (!GlobalVariables.serverValid) 
								{
									showAlertMessage("Cannot connect to server. My Shelf could not be synced.");
								}
								else
								{
									// request a shelf sync
									JSONObject jsonObjSend = new JSONObject();

									try
									{
										String token = GlobalVariables.currentUser.token;
										// The current shelf version is sent with the token, and
										// the reply's "update" field decides whether the cart is
										// cleared in the syncMyBooks branch.
										int version = GlobalVariables.currentUser.myBooksVersion;

										jsonObjSend.put("token", token);
										jsonObjSend.put("version", version);

										jsonObjSend.toString(2);
									}
									catch (JSONException e){e.printStackTrace();}

						            new BookDownloadStartTask("syncMyBooks", "MyBook", "syncMyBooks", jsonObjSend,this,false)
									.execute("https://www.store.example/private/store/api/released/index.php");
								}
						}
					}
				}
				if("BS7".equals("ASK"))
				{
					if(resultCode == Activity.RESULT_OK)
					{
						// Only RESULT_OK is handled, and a missing "payment_success" extra counts
						// as false.
						Bundle extras = data.getExtras();
						if(extras.getBoolean("payment_success", false)) 
							openMainTab();
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(GlobalVariables.currentUser == null)
			GlobalVariables.initialize(this);
			
        // The extra-large layout and the normal layout both have to define the ids looked up
        // below.
        if (GlobalVariables.isXLargeScreen(this)) {
	        	setContentView(R.layout.cart_xlarge);
        }
        else {
	        	setContentView(R.layout.cart);
        }
        
		bookList = (ListView) findViewById(R.id.list_cartitem);
		bookList.setBackgroundResource(R.drawable.list_item_background);	
		bookList.setOnScrollListener(this);
		
		Toast emptyToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		totalText = (TextView) findViewById(R.id.text_totalamount);
		paymentGroup = (RadioGroup) findViewById(R.id.paymentGroup);
		findViewById(R.id.radioCredit);
		paymentRadio = (RadioButton) findViewById(R.id.paymentRadio1);

		if("CUB".equals("ASK")
		|| "NIP".equals("ASK"))
		{
			paymentGroup.setVisibility(View.GONE);
		}

		// Registering the list for a context menu lets long-pressed rows open the menu that the
		// base activity provides.
		this.registerForContextMenu(bookList);

		PackageManager pm = getPackageManager();
		PackageInfo info;
		try {
			info = pm.getPackageInfo(this.getPackageName(), 0);
			String versionName = info.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		checkoutButton = (Button) findViewById(R.id.button_apply);
		checkoutButton.setOnClickListener( new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if("CUB".equals("ASK"))
				{
					checkoutCart();
				}
				else if("NIP".equals("ASK"))
				{
					checkoutCart();
				}
				else if("BS7".equals("MNH"))
				{
					checkoutWithMethod(mode);
				}
				else
				{
					
					// Both checks must pass: a cart that holds only zero-priced items, such as two
					// free books with a total of 0, gets "No book in cart" just like an empty
					// cart.
					if(GlobalVariables.cart.items.size() > 0){
						if(totalPrice > 0){
						    Intent checkOutIntent = new Intent(getApplicationContext(), CheckOutActivity.class);
						    checkOutIntent.putExtra("totalPrice", totalPrice);
						    startActivityForResult(checkOutIntent,0);
						}
						else{
							
							showAlertMessage("No book in cart");
						}
						
					}
					else{
						showAlertMessage("No book in cart");
					}
				}
				
			}
		});

		// findViewById returns null when the inflated layout has no such view, so the button is
		// only configured when it exists.
		closeButton = (Button) findViewById(R.id.button_closebox);
		if(closeButton != null)
		{
			if("NIP".equals("ASK"))
			{
				closeButton.setOnClickListener( new Button.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						MyCartActivity.this.finish();
					}
				});
			}
			else
			{
				closeButton.setVisibility(View.GONE);
			}
		}

		if("BS7".equals("MNH"))
		{
			paymentGroup.setOnCheckedChangeListener(new PaymentOptionListener(this));
			paymentGroup.setVisibility(View.VISIBLE);
		}
		else
		{
			paymentGroup.setVisibility(View.GONE);
		}
        
		// These must be created before loadCart, which adds to both; thumbnailQueue must also
		// exist before any API reply arrives.
		cartItems = new ArrayList<BookItem>();
        thumbnailQueue = new TreeMap();
		thumbnailQueue.clear();
		loadCart();
	}
	/**
	 * Takes the id as a string and parses it as an int for each comparison, so a non-numeric id
	 * throws NumberFormatException. Matches are removed from the shared cart and the local copy,
	 * and then the total is recomputed.
	 */
	public final void removeBook(String bookId)
	{
		if(GlobalVariables.cart == null)
			GlobalVariables.initialize(MyCartActivity.this);
		
		CartItemList cb = GlobalVariables.cart;
		for (int i = 0; i < cb.items.size(); i++)
		{
			if (((BookItem) cb.items.get(i)).bookId == Integer.parseInt(bookId))
			{
				cb.items.remove(i);
			}
		}

		for (int i = 0; i < cartItems.size(); i++)
		{
			if (((BookItem) cartItems.get(i)).bookId == Integer.parseInt(bookId))
			{
				cartItems.remove(i);
			}
		}

		updateCartView();
	}


	/**
	 * With books in the cart and a network connection, this opens the partner payment page under
	 * request code 1995 without sending anything to the store API first.
	 */
	public final void checkoutCart()
	{
		if(GlobalVariables.cart == null)
			GlobalVariables.initialize(this);

		if(GlobalVariables.cart.items.size() <= 0){
			showAlertMessage("No book in cart");
		}

		else
		{
			if(!isNetworkAvailable())
			{
				if("NIP".equals("ASK"))
				{
					
					showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
				}
				else
				{
					showAlertMessage("No internet connection. Cannot buy book");
				}
			}
			else
			{
				connectingDialog = ProgressDialog.show(MyCartActivity.this, "Connect to Server", "Connecting ... Please wait", true, false);
				if(connectingDialog != null && connectingDialog.isShowing())
					connectingDialog.dismiss();
				Intent webViewIntent = new Intent(getApplicationContext(), WebViewClientActivity.class);
				webViewIntent.putExtra("paysbuyURL", "https://secure.partner.example/StartReqExtPayment.php");
				startActivityForResult(webViewIntent,1995);
			}

			
		}

	}

	/**
	 * Sends the whole cart as an order to the store API under the given payment method. The
	 * progress dialog shown here stays open until the pay@all branch of onApiResult dismisses it.
	 */
	public final void checkoutWithMethod(String method)
	{
		GlobalVariables.logDebug();
		if(GlobalVariables.cart == null)
			GlobalVariables.initialize(MyCartActivity.this);
   
		if(GlobalVariables.cart.items.size() <= 0){
			showAlertMessage("No book in cart");
					
		}
		else
		{
			if(!isNetworkAvailable())
			{
				if("NIP".equals("ASK"))
				{
					showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
				}
				else
				{
					showAlertMessage("No internet connection. Cannot buy book");
				}
			}
			else
			{
				connectingDialog = ProgressDialog.show(MyCartActivity.this, "Connect to Server", "Connecting ... Please wait", true, false);

				String versionName = "";

				PackageManager pm = getPackageManager();
				PackageInfo info;
				try {
					info = pm.getPackageInfo(this.getPackageName(), 0);
					// If the package lookup fails, app_ver is sent as the empty string.
					versionName = info.versionName;

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
	
				// send the order to the store server
				JSONObject jsonObjSend = new JSONObject();
				JSONArray jsonOrder = new JSONArray();
	
				try
				{
					jsonObjSend.put("token", GlobalVariables.currentUser.token);
					jsonObjSend.put("app_id", "MNH");
					jsonObjSend.put("app_platform", "AND");
					jsonObjSend.put("app_ver", versionName);
					jsonObjSend.put("method", method);
	
					// Each cart entry becomes one order item: a book sends book_id and a
					// subscription sends subs_package_id. A cart holding book 12 and package 3
					// becomes [{"book_id":12,...},{"subs_package_id":3,...}], and each item has
					// empty seller and promo fields.
					for (int i = 0; i < GlobalVariables.cart.items.size(); i++)
					{
						JSONObject order_item = new JSONObject();
	
						BookItem item = ((BookItem) GlobalVariables.cart.items.get(i));
	
						if(!item.isSubscription){
							order_item.put("book_id", item.bookId);
						}
						else{
							order_item.put("subs_package_id", item.subsPackageId);
						}
	
						order_item.put("user_id_seller", "");
						order_item.put("promo_code", "");
						jsonOrder.put(i, order_item);
					}
	
					jsonObjSend.put("order", jsonOrder);
					jsonObjSend.toString(2);
					GlobalVariables.logDebug();
	
				}catch (JSONException e) {
					e.printStackTrace();
				}
	
				// The method is put into the tag so the reply handler can pass it on to the
				// payment form.
				String requestURL ="requestBuyBookAndSubscriptionViaPayAtAll/"+method;
				BookDownloadStartTask mTask = new BookDownloadStartTask(requestURL , "Store", "requestBuyBookAndSubscriptionViaPayAtAll", jsonObjSend,MyCartActivity.this,false);
				
				GlobalVariables.logDebug();
				mTask.execute("https://www.store.example/private/store/api/released/index.php");
			}
		}
	}
	
	/**
	 * These callbacks arrive because onCreate registers this activity as the list's scroll
	 * listener, but neither one reacts to scrolling.
	 */
	@Override
	public void onScroll(AbsListView view,int firstVisibleItem,
		int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { }	
}
