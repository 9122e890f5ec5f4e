/*
 * Lets a signed-in user pay for the books and subscription packages in the global cart by bank
 * transfer. onCreate inflates a phone or tablet layout, prefills name and email from the current
 * user, and routes the send button to BuyClickListener, which checks the four account fields and
 * the email before calling submitPayment. submitPayment joins the account parts, builds a JSON
 * request from the cart and the form, shows a progress dialog and starts a BookDownloadStartTask.
 * onApiResult dismisses that dialog and, for a successful requestBuyBookViaOwnPay reply, fills the
 * transfer details and swaps the form panel for the result panel; the joined account is carried
 * between the two in bankAccount.
 */
package com.belroto.meb;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BookDownloadStartTask;
import unnamed.BookItem;
import unnamed.FieldAdvanceOnLengthFiveListener;
import unnamed.FieldAdvanceOnLengthOneListener;
import unnamed.FieldAdvanceOnLengthThreeListener;

public class OwnPayActivity extends ASKActivity {
    /**
     * The account number is typed in four pieces that submitPayment joins with hyphens, so 123, 4,
     * 56789 and 0 become 123-4-56789-0.
     */
    public EditText bankAccountPart1;
    public EditText bankAccountPart2;
    public EditText bankAccountPart3;
    public EditText bankAccountPart4;
    private Button buyButton;
    private TextView expireDateText;
    protected EditText emailInput;
    /**
     * onCreate shows formLayout and hides resultLayout; a successful purchase reply reverses that.
     */
    private LinearLayout formLayout;
    private TextView accountNumberText;
    private TextView instructionText;
    private EditText mobileInput;
    private EditText nameInput;
    private LinearLayout resultLayout;
    /**
     * Discount row, hidden when the reply's sale_amount is exactly 0.
     */
    private LinearLayout saleAmountLayout;
    private TextView saleAmountText;
    private TextView transferAmountText;
    private ProgressDialog progressDialog;
    /**
     * Joined account number written by submitPayment and read by onApiResult for the result panel;
     * it stays empty until a submit.
     */
    private String bankAccount = "";

    /**
     * Sends the purchase request. A null cart triggers global initialization first; an empty cart,
     * or no network, ends with an alert and sends nothing.
     */
    public final void submitPayment() {
        if (GlobalVariables.cart == null) {
            GlobalVariables.initialize(this);
        }
        if (GlobalVariables.cart.items.size() <= 0) {
            showAlertMessage("No book in cart");
        } else if (isNetworkAvailable()) {
            String versionName;
            JSONObject jsonObjSend = new JSONObject();
            JSONArray bIdArray = new JSONArray();
            JSONArray spIdArray = new JSONArray();
            try {
                // If the package lookup fails the version falls back to an empty string, so the
                // request is still sent.
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                versionName = "";
                e.printStackTrace();
            }
            // A JSONException here is only printed: the request below is still sent, carrying
            // whatever fields were put before the failure.
            try {
                jsonObjSend.put("token", GlobalVariables.currentUser.token);
                jsonObjSend.put("app_id", "YOUR_APP_ID");
                jsonObjSend.put("app_platform", "AND");
                jsonObjSend.put("app_ver", versionName);
                BookItem bookItem;
                // Each cart item goes to exactly one list: subscriptions add their subsPackageId,
                // other items their bookId. Two books and one subscription give two entries in
                // book_id_list and one in subs_package_id_list.
                for (int i = 0; i < GlobalVariables.cart.items.size(); i++) {
                    bookItem = (BookItem) GlobalVariables.cart.items.get(i);
                    if (bookItem.isSubscription) {
                        spIdArray.put(bookItem.subsPackageId);
                    } else {
                        bIdArray.put(bookItem.bookId);
                    }
                }
                this.bankAccount = this.bankAccountPart1.getText() + "-" + this.bankAccountPart2.getText() + "-" + this.bankAccountPart3.getText() + "-" + this.bankAccountPart4.getText();
                jsonObjSend.put("book_id_list", bIdArray);
                jsonObjSend.put("subs_package_id_list", spIdArray);
                jsonObjSend.put("bank_account", this.bankAccount);
                jsonObjSend.put("email", this.emailInput.getText() + "");
                jsonObjSend.put("name", this.nameInput.getText() + "");
                jsonObjSend.put("mobile", this.mobileInput.getText() + "");
                jsonObjSend.toString(2);
                GlobalVariables.logDebug();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A dialog left from an earlier submit is dismissed so repeated taps do not leave one
            // stacked behind another.
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            // Indeterminate and not cancelable, so the user waits until onApiResult dismisses it.
            this.progressDialog = ProgressDialog.show(this, "Sending", "Please wait...", true, false);
            // The joined account is appended to the request key, for example
            // requestBuyBookViaOwnPay/123-4-56789-0; onApiResult matches keys by the
            // requestBuyBookViaOwnPay prefix, which this suffixed form still passes.
            String strUrl = "requestBuyBookViaOwnPay/" + this.bankAccount;
            new BookDownloadStartTask(strUrl, "Store", "requestBuyBookViaOwnPay", jsonObjSend, this, Boolean.valueOf(false)).execute(new String[]{"https://www.bookstore.example/private/api/released/index.php"});
        } else if ("Globex".equals("Acme")) {
            showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
        } else {
            showAlertMessage("No internet connection. Cannot buy book");
        }
    }

    /**
     * Handles a server reply. The progress dialog is dismissed before anything else, whatever the
     * outcome; a null reply then stops here without reaching the base handler, while any other
     * reply is passed on to it at the end, even after a parse error.
     */
    @Override
    public final void onApiResult(String apiId, String jsonStrRecv) {
        String strLog = "key: " + apiId + ", result: " + jsonStrRecv;
        GlobalVariables.logDebug();
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        if (jsonStrRecv != null) {
            JSONObject jsonObjRecv;
            String message = "";
            Boolean success = Boolean.valueOf(false);
            try {
                jsonObjRecv = new JSONObject(jsonStrRecv);
                strLog = "jsonObjRecv = " + jsonObjRecv.toString();
                // The reply must carry a status object with message and success; if either is
                // missing a JSONException skips to the catch below and nothing is shown.
                JSONObject jsonObjStatus = jsonObjRecv.getJSONObject("status");
                message = jsonObjStatus.getString("message");
                // success must be a JSON boolean for this cast to work.
                success = (Boolean) jsonObjStatus.get("success");
                if (apiId.startsWith("requestBuyBookViaOwnPay")) {
                    if (success.booleanValue()) {
                        JSONObject jsonObjData = jsonObjRecv.getJSONObject("data");
                        if (jsonObjData != null) {
                            // Missing amounts default to 0 and a missing expire_date to an empty
                            // string.
                            double transfer_amount = jsonObjData.optDouble("transfer_amount", 0.0d);
                            double sale_amount = jsonObjData.optDouble("sale_amount", 0.0d);
                            String expire_date = jsonObjData.optString("expire_date", "");
                            this.accountNumberText.setText(this.bankAccount);
                            // Pattern #.00 always gives two decimals and drops a lone leading
                            // zero: 1250.5 becomes 1250.50 and 0.5 becomes .50.
                            DecimalFormat twoDForm = new DecimalFormat("#.00");
                            if (sale_amount == 0.0d) {
                                this.saleAmountLayout.setVisibility(View.GONE);
                            } else {
                                this.saleAmountLayout.setVisibility(View.VISIBLE);
                                // The amount is followed by a fixed text suffix; transfer_amount
                                // below is shown the same way, but always, even when 0.
                                this.saleAmountText.setText(new StringBuilder(String.valueOf(twoDForm.format(sale_amount))).append(" \u0e1a\u0e32\u0e17").toString());
                            }
                            this.transferAmountText.setText(new StringBuilder(String.valueOf(twoDForm.format(transfer_amount))).append(" \u0e1a\u0e32\u0e17").toString());
                            // The expire date is appended after whatever text the label already
                            // holds, so it reads as label plus date.
                            this.expireDateText.setText(this.expireDateText.getText() + expire_date);
                        }
                        this.instructionText.setText("\u0e23\u0e32\u0e22\u0e25\u0e30\u0e40\u0e2d\u0e35\u0e22\u0e14\u0e01\u0e32\u0e23\u0e42\u0e2d\u0e19\u0e40\u0e07\u0e34\u0e19");
                        this.resultLayout.setVisibility(View.VISIBLE);
                        this.formLayout.setVisibility(View.GONE);
                    } else {
                        // On a failed purchase the server's status message is shown as is and the
                        // form stays visible.
                        showAlertMessage(message);
                    }
                }
            } catch (JSONException e) {
                // A malformed reply is logged as an error; the base handler is still called below.
                strLog = "" + e.getStackTrace();
                GlobalVariables.logError();
            }
            super.onApiResult(apiId, jsonStrRecv);
        }
    }

    /**
     * Inflates the tablet or phone layout, binds the views and starts in the form state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GlobalVariables.isTablet(this)) {
            setContentView(R.layout.ownpayactivitlayouttablet);
        } else {
            setContentView(R.layout.ownpayactivitlayout);
        }
        // Global state is initialized when no user is loaded, so the prefill below can use it; the
        // user is still checked for null afterwards.
        if (GlobalVariables.currentUser == null) {
            GlobalVariables.initialize(this);
        }
        this.instructionText = (TextView) findViewById(R.id.headerTextView);
        this.bankAccountPart1 = (EditText) findViewById(R.id.bankAccountEditText1);
        this.bankAccountPart2 = (EditText) findViewById(R.id.bankAccountEditText2);
        this.bankAccountPart3 = (EditText) findViewById(R.id.bankAccountEditText3);
        this.bankAccountPart4 = (EditText) findViewById(R.id.bankAccountEditText4);
        this.nameInput = (EditText) findViewById(R.id.nameEditText);
        this.emailInput = (EditText) findViewById(R.id.emailEditText);
        this.mobileInput = (EditText) findViewById(R.id.phoneNumberEditText);
        this.buyButton = (Button) findViewById(R.id.ownpaySendButton);
        this.instructionText.setText("\u0e02\u0e31\u0e49\u0e19\u0e15\u0e2d\u0e19\u0e01\u0e32\u0e23\u0e0a\u0e33\u0e23\u0e30\u0e40\u0e07\u0e34\u0e19\u0e1c\u0e48\u0e32\u0e19 ATM/Internet Banking");
        // The first three account fields get listeners whose names match the lengths the buy check
        // demands of them (3, 1 and 5); the fourth field has none.
        this.bankAccountPart1.setOnKeyListener(new FieldAdvanceOnLengthThreeListener(this));
        this.bankAccountPart2.setOnKeyListener(new FieldAdvanceOnLengthOneListener(this));
        this.bankAccountPart3.setOnKeyListener(new FieldAdvanceOnLengthFiveListener(this));
        this.buyButton.setOnClickListener(new BuyClickListener(this));
        if (GlobalVariables.currentUser != null) {
            // The first name is skipped when it is null or the literal text null, leaving the
            // field empty.
            if (!(GlobalVariables.currentUser.firstName == null || GlobalVariables.currentUser.firstName.equals("null"))) {
                this.nameInput.setText(GlobalVariables.currentUser.firstName);
            }
            this.emailInput.setText(GlobalVariables.currentUser.email);
        }
        this.formLayout = (LinearLayout) findViewById(R.id.ownpaySubmitForm);
        this.resultLayout = (LinearLayout) findViewById(R.id.ownpayResultForm);
        this.saleAmountLayout = (LinearLayout) findViewById(R.id.ownpayDiscountLayout);
        this.accountNumberText = (TextView) findViewById(R.id.ownpayResultBankAccountTextView);
        this.saleAmountText = (TextView) findViewById(R.id.ownpayResultTotalDiscountTextView);
        this.transferAmountText = (TextView) findViewById(R.id.ownpayResultTotalAmountTextView);
        this.expireDateText = (TextView) findViewById(R.id.ownpayResultExpireDateTextView);
        this.resultLayout.setVisibility(View.GONE);
        this.formLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Guards the buy button: submitPayment runs only when all four account fields pass the length
     * check and an email is entered; otherwise one alert names the first missing item, account
     * before email.
     */
    static class BuyClickListener implements View.OnClickListener {
        private OwnPayActivity activity;

        BuyClickListener(OwnPayActivity ownPayActivity) {
            this.activity = ownPayActivity;
        }

        @Override
        public void onClick(View v) {
            // Account parts need 3, 1 and 5 digits; the last part may not have 0, 2 or 3 digits.
            if (this.activity.bankAccountPart1.getText() != null && !this.activity.bankAccountPart1.getText().equals("") && this.activity.bankAccountPart1.getText().length() == 3 && this.activity.bankAccountPart2.getText() != null && !this.activity.bankAccountPart2.getText().equals("") && this.activity.bankAccountPart2.getText().length() == 1 && this.activity.bankAccountPart3.getText() != null && !this.activity.bankAccountPart3.getText().equals("") && this.activity.bankAccountPart3.getText().length() == 5 && this.activity.bankAccountPart4.getText() != null && !this.activity.bankAccountPart4.getText().equals("") && this.activity.bankAccountPart4.getText().length() != 0 && this.activity.bankAccountPart4.getText().length() != 2 && this.activity.bankAccountPart4.getText().length() != 3) {
                // Any non-empty email passes; its format is not checked here.
                if (this.activity.emailInput.getText() == null || this.activity.emailInput.getText().toString().equals("")) {
                    this.activity.showAlertMessage("please enter your e-mail");
                } else {
                    this.activity.submitPayment();
                }
            } else {
                this.activity.showAlertMessage("please enter your bank account");
            }
        }
    }
}
