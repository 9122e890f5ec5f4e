/*
 * Runs a two-step checkout for the items in the global cart. Pressing pay opens OwnPayActivity
 * when the selected payment method is -1. Otherwise it calls requestCheckout, which posts the
 * token, app details, payment method and one entry per cart item to
 * Store/requestBuyBookAndSubscriptionViaWeb. When that reply succeeds, onApiResult reads the order
 * number and amount and posts them to Store/sendPaySbuyDataToServer. When that second reply
 * succeeds, it opens WebViewClientActivity with the returned redirect URL. The first step's event
 * name carries the payment method after a slash and the second's carries the order number, and one
 * progress dialog field is reused by both requests.
 */
package com.belroto.meb;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BookDownloadStartTask;
import unnamed.BookItem;
import unnamed.PaymentTypeCheckedListener;

public class CheckOutActivity extends ASKActivity
{
	private Button cancelButton;
	private Button payButton;
	private TextView paymentLabel;
	private TextView totalAmountLabel;
	private RadioGroup paymentMethodGroup;
	private RadioButton creditCardRadio;
	private RadioButton counterServiceRadio;
	private RadioButton paysBuyRadio;
	private RadioButton atmBankingRadio;

	private ProgressDialog connectingDialog;

	/**
	 * These static accessors let code outside the class read and change the private selection. The
	 * pay button reads it through the getter at click time.
	 */
	public static int getPaymentMethod(CheckOutActivity a)
	{
		return a.paymentMethod;
	}

	public static void setPaymentMethod(CheckOutActivity a, int m)
	{
		a.paymentMethod = m;
	}

	// selected payment method; -1 opens OwnPayActivity
	private int paymentMethod = 2;

	/**
	 * The parameter shadows the field, so the value sent is whatever the caller passes. When the
	 * cart is empty or the network is down, it shows an alert and sends nothing.
	 */
	public final void requestCheckout(int paymentMethod)
	{
		if (GlobalVariables.cart == null)
		{
			GlobalVariables.initialize(this);
		}
		if (GlobalVariables.cart.items.size() <= 0)
		{
			showAlertMessage("No book in cart");
		}
		else
		{
			// Check internet access
			if (!isNetworkAvailable())
			{
				if ("NIP".equals("ASK"))
				{
					showAlertMessage("Internet connection appears to be offline \n" +
							"ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
				}
				else
				{
					showAlertMessage("No internet connection. Cannot buy book");
				}
			}
			else
			{
				// Dismisses any dialog left from an earlier attempt before showing a new one,
				// because the field holds only one reference.
				if ((connectingDialog != null) && (connectingDialog.isShowing()))
				{
					connectingDialog.dismiss();
				}
				connectingDialog = ProgressDialog.show(CheckOutActivity.this, "Connect to Server", "Connecting ... Please wait", true, false);

				JSONObject jsonObjSend = new JSONObject();
				JSONArray jArraySend = new JSONArray();
				JSONObject jObj;
				String versionName;
				try
				{
					// The app's version name is sent as app_ver. If the package lookup fails, an
					// empty string is sent instead.
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					versionName = pInfo.versionName;
				}
				catch (NameNotFoundException e1)
				{
					e1.printStackTrace();
					versionName = "";
				}

				try
				{
					jsonObjSend.put("token", GlobalVariables.currentUser.token);
					jsonObjSend.put("app_id", "YOUR_APP_ID");
					jsonObjSend.put("app_platform", "AND");
					jsonObjSend.put("app_ver", versionName);
					jsonObjSend.put("method", paymentMethod);

					// Recheck data
					for (int bookIndex = 0; bookIndex < GlobalVariables.cart.items.size(); bookIndex++)
					{
						jObj = new JSONObject();
						BookItem theItem = GlobalVariables.cart.items.get(bookIndex);
						if (theItem.isSubscription == false)
						{
							jObj.put("book_id", theItem.bookId);

						}
						else
						{
							jObj.put("subs_package_id", theItem.subsPackageId);
						}
						jObj.put("user_id_seller", "");
						jObj.put("promo_code", "");
						jArraySend.put(bookIndex, jObj);
					}
					jsonObjSend.put("order", jArraySend);
					jsonObjSend.toString(2);
					GlobalVariables.logDebug();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				// The payment method is appended after a slash so onApiResult can recover it from
				// the event name. With method 2 the event is
				// requestBuyBookAndSubscriptionViaWeb/2.
				BookDownloadStartTask getDigiBook = new BookDownloadStartTask("requestBuyBookAndSubscriptionViaWeb/" +
								paymentMethod, "Store", "requestBuyBookAndSubscriptionViaWeb", jsonObjSend, this, false);
				getDigiBook.execute("https://api.store.example/private/app/api/released/index.php");
			}
		} // end of else
	}

	@Override
	public final void onApiResult(String eventName, String result)
	{
		if (GlobalVariables.currentUser == null)
		{
			GlobalVariables.initialize(this);
		}

		JSONObject jsonObjRecv = null;
		String msg = null;
		String message = null;
		// Starts as false, so an unparseable reply, or one without status, takes the failure path
		// of whichever branch matches.
		Boolean success = false;
		try
		{
			jsonObjRecv = new JSONObject(result);
			msg = "jsonObjRecv = " + jsonObjRecv.toString();
			JSONObject status = jsonObjRecv.getJSONObject("status");
			message = status.getString("message");
			success = (Boolean) status.get("success");
			msg = "success = " + success;
			msg = "message = " + message;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Events are matched by prefix because the suffix after the slash differs per request.
		if (eventName.startsWith("requestBuyBookAndSubscriptionViaWeb"))
		{
			if ((connectingDialog != null) && (connectingDialog.isShowing()))
			{
				connectingDialog.dismiss();
			}
			// Splits the event name on slashes into eventDetail, so eventDetail[1] is the suffix
			// added when the request was built. For example,
			// "requestBuyBookAndSubscriptionViaWeb/2" gives method "2".
			StringTokenizer eventTokens = new StringTokenizer(eventName, "/");
			String[] eventDetail = new String[2];
			int i = 0;
			while (eventTokens.hasMoreElements())
			{
				eventDetail[i] = eventTokens.nextToken();
				i++;
			}
			String method = eventDetail[1]; // get parameters

			msg = "request Buy Book Via Web method" + method;

			if (success)
			{
				JSONArray jsonArray = new JSONArray();
				JSONObject orderObj;

				try
				{
					// Re-parses the reply to read the order object. If order, number or amount is
					// missing, the JSONException skips the second request and is only printed.
					jsonObjRecv = new JSONObject(result);
					msg = "jsonObjRecv = " + jsonObjRecv.toString();
					String orderNo;
					String orderAmount;

					orderObj = jsonObjRecv.getJSONObject("order");
					orderNo = orderObj.getString("number");
					orderAmount = orderObj.getString("amount");
					// The method goes back to an int, so the second request sends it as a number,
					// as the first request did.
					int theMethod = Integer.parseInt(method);

					GlobalVariables.logDebug();

					// Check internet access
					if (!isNetworkAvailable())
					{
						if ("NIP".equals("ASK"))
						{
							showAlertMessage("Internet connection appears to be offline \n" +
									"ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้");
						}
						else
						{
							showAlertMessage("No internet connection. Cannot checkout");
						}
					}
					else
					{
						// Close dialog
						if ((connectingDialog != null) && (connectingDialog.isShowing()))
						{
							connectingDialog.dismiss();
						}
						// A fresh dialog covers the second request. It is dismissed when the
						// sendPaySbuyDataToServer reply arrives.
						connectingDialog = ProgressDialog.show(CheckOutActivity.this, "Connect to Server", "Connecting ... Please wait", true, false);

						JSONObject jsonObjSend = new JSONObject();
						try
						{
							jsonObjSend.put("token", GlobalVariables.currentUser.token);
							jsonObjSend.put("order_no", orderNo);
							jsonObjSend.put("amount", orderAmount);
							jsonObjSend.put("method", theMethod);
							jsonObjSend.toString(4);
							GlobalVariables.logDebug();
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						// The order number rides in the event name after the slash, and the
						// sendPaySbuyDataToServer branch splits it back out.
						BookDownloadStartTask getDigiBook = new BookDownloadStartTask("sendPaySbuyDataToServer/" +
										orderNo, "Store", "sendPaySbuyDataToServer", jsonObjSend, this, false);
						getDigiBook.execute("https://api.store.example/private/app/api/released/index.php");

					} // end of else
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// A failure with an absent or empty message shows nothing more, because the dialog
				// was already dismissed at the top of this branch.
				if ((message != null) && (message.length() > 0))
				{
					// These four server messages share one already-owned dialog. Any other message
					// is shown as the server sent it.
					if (message.contentEquals("requestFreeBookViaWebHasBookAlready") ||
							message.contentEquals("requestBuyBookAndSubscriptionViaWebNoBookAndSubscriptionToBuy") ||
							message.contentEquals("requestBuyBookAndSubscriptionViaWebNoBookToBuy") ||
							message.contentEquals("requestBuyBookAndSubscriptionViaWebNoSubscriptionToBuy"))
					{
						String title = "Get Book Error";
						String dialogMessage = "You already have this Book " +
										"คุณมีหนังสือเล่มนี้อยู่แล้ว";
						showDialog(title, dialogMessage);

						if ((connectingDialog != null) && (connectingDialog.isShowing()))
						{
							connectingDialog.dismiss();
						}
					}
					else
					{
						// show web error message
						String title = "Get Book Error";
						String dialogMessage = message;
						showDialog(title, dialogMessage);

						if ((connectingDialog != null) && (connectingDialog.isShowing()))
						{
							connectingDialog.dismiss();
						}
					}
				}
			}
		}

		else if (eventName.startsWith("sendPaySbuyDataToServer"))
		{
			if ((connectingDialog != null) && (connectingDialog.isShowing()))
			{
				connectingDialog.dismiss();
			}

			StringTokenizer eventTokens = new StringTokenizer(eventName, "/");
			String[] eventDetail = new String[2];
			int i = 0;
			while (eventTokens.hasMoreElements())
			{
				eventDetail[i] = eventTokens.nextToken();
				i++;
			}
			String orderNo = eventDetail[1];

			msg = "sendPaySbuyDataToServer : orderNo " + orderNo;

			// Only a successful reply is acted on. On failure, the user stays on this screen with
			// the dialog closed.
			if (success)
			{
				String paysbuyURL;
				try
				{
					// jsonObjRecv comes from the parse at the top of the method. A reply without
					// redirect only prints the exception.
					paysbuyURL = jsonObjRecv.getString("redirect");
					msg = "link to paysbuy = " + paysbuyURL;
					// Close dialog
					if ((connectingDialog != null) && (connectingDialog.isShowing()))
					{
						connectingDialog.dismiss();
					}

					// The network is checked again just before the payment URL is handed to
					// WebViewClientActivity in the paysbuyURL extra, with request code 0.
					if (isNetworkAvailable())
					{
						Intent intent = new Intent(getApplicationContext(), WebViewClientActivity.class);
						intent.putExtra("paysbuyURL", paysbuyURL);
						startActivityForResult(intent, 0);
					}
					else
					{
						showAlertMessage("No internet connection. Cannot check out");
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	} // end of onApiResult

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Check global variable
		if (GlobalVariables.currentUser == null)
		{
			GlobalVariables.initialize(this);
		}

		// Check device
		if (GlobalVariables.isTablet(this))
		{
			setContentView(R.layout.check_out_tablet);
		}
		else
		{
			setContentView(R.layout.check_out);
		}

		cancelButton = (Button) findViewById(R.id.checkOutCancelButton);
		payButton = (Button) findViewById(R.id.checkOutPayButton);
		paymentLabel = (TextView) findViewById(R.id.checkOutPaymentMethodLabel);
		totalAmountLabel = (TextView) findViewById(R.id.checkOutTotalAmountLabel);
		paymentMethodGroup = (RadioGroup) findViewById(R.id.checkOutPaymentMethodGroup);
		creditCardRadio = (RadioButton) findViewById(R.id.checkOutCreditCardRadio);
		counterServiceRadio = (RadioButton) findViewById(R.id.checkOutCounterServiceRadio);
		paysBuyRadio = (RadioButton) findViewById(R.id.checkOutPaysBuyRadio);
		atmBankingRadio = (RadioButton) findViewById(R.id.checkOutAtmBankingRadio);

		// These texts are set in code, on top of whatever the layout defines.
		paymentLabel.setText("Choose Payment Method");

		creditCardRadio.setText("Credit Card");
		counterServiceRadio.setText("Counter Service (7-11, TESCO Lotus, Just Pay, mPay)");
		paysBuyRadio.setText("PaysBuy");
		atmBankingRadio.setText("ATM/Internet Banking (ลดเพิ่มอีก 3% เมื่อยอดโอนเกิน 500 บาท)");

		// Selection changes go to PaymentTypeCheckedListener, which is built with this activity.
		// paymentMethod stays at 2 until something sets it.
		paymentMethodGroup.setOnCheckedChangeListener(new PaymentTypeCheckedListener(this));

		cancelButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();

			}
		});

		payButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// A value of -1 sends the user to OwnPayActivity instead of the server checkout.
				// Any other value goes to requestCheckout.
				int p = CheckOutActivity.getPaymentMethod(CheckOutActivity.this);
				if (p == -1)
				{
					startActivity(new Intent(getApplicationContext(), OwnPayActivity.class));
				}
				else
				{
					requestCheckout(CheckOutActivity.getPaymentMethod(CheckOutActivity.this));
				}

			}
		});

		// The launching Intent must carry extras. getDouble returns 0 when "totalPrice" is absent.
		totalAmountLabel.setText("Total amount : " + new java.text.DecimalFormat("0.##").format(getIntent().getExtras().getDouble("totalPrice")) + " baht");

	}
}
