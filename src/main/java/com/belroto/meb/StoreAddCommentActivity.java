/*
 * Lets a user rate and review one book. onCreate reads the bookId extra and wires the submit and
 * cancel buttons. Submit checks the network, copies the comment and any star rating into fields,
 * validates, and submitReview posts token, book id, rating and text as JSON through
 * BookDownloadStartTask under the key addBookReview while a progress dialog shows. onApiResult
 * reads the reply status: on success it returns RESULT_OK with a success extra and finishes, on
 * failure it alerts with a readable form of the server's error code. Cancel clears the text and
 * finishes.
 */
package com.belroto.meb;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BookDownloadStartTask;

public class StoreAddCommentActivity extends ASKActivity {
    private Button cancelButton;
    EditText commentInput;
    /**
     * Taken from the bookId intent extra; 0 when the extra is absent.
     */
    private int bookId;
    private ProgressDialog progressDialog;
    RatingBar ratingBar;
    /**
     * Copied from the text box at submit time; submitReview sends this copy, not the live text.
     */
    String comment = "";
    private Button submitButton;
    /**
     * Set only from a positive star count, so it stays 0 when no stars are given and otherwise
     * keeps the last positive value read.
     */
    int rating = 0;

    /**
     * The progress dialog is shown before the body is built; a JSONException is only printed and
     * the request is still sent.
     */
    public final void submitReview() {
        this.progressDialog = ProgressDialog.show(this, "Add a Review", "Connecting to server...Please wait.");
        JSONObject jsonObjSend = new JSONObject();
        try {
            jsonObjSend.put("token", GlobalVariables.currentUser.token);
            jsonObjSend.put("book_id", this.bookId);
            jsonObjSend.put("rating", this.rating);
            jsonObjSend.put("review_detail", this.comment);
            String jsonStr = jsonObjSend.toString(2);
            GlobalVariables.logDebug();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // onApiResult acts only for the key addBookReview, the same text passed as the first
        // argument here.
        new BookDownloadStartTask("addBookReview", "MyBook", "addBookReview", jsonObjSend, this, Boolean.valueOf(false)).execute(new String[]{"https://www.bookstore.example/private/api/released/index.php"});
    }

    /**
     * Handles the review reply. An empty or null reply alerts that the server could not be
     * reached; either way the base handler is called at the end.
     */
    @Override
    public final void onApiResult(String apiId, String jsonStrRecv) {
        // Global state is reloaded if no user is present, as in onCreate.
        if (GlobalVariables.currentUser == null) {
            GlobalVariables.initialize(this);
        }
        // If parsing fails, success stays false and the failure path below runs with whatever
        // message was read, possibly null.
        Boolean success = Boolean.valueOf(false);
        if (jsonStrRecv != null && !jsonStrRecv.equals("")) {
            String message = null;
            try {
                JSONObject jsonObjRecv = new JSONObject(jsonStrRecv);
                String strLog = "jsonObjRecv = " + jsonObjRecv.toString();
                JSONObject jObj = jsonObjRecv.getJSONObject("status");
                message = jObj.getString("message");
                success = (Boolean) jObj.get("success");
                strLog = "success = " + success;
                strLog = "message = " + message;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (apiId == "addBookReview") {
                if (success.booleanValue()) {
                    // The dialog is closed before the alert, then the caller gets RESULT_OK with
                    // extra success set to the string true and the screen closes.
                    if (this.progressDialog != null && this.progressDialog.isShowing()) {
                        this.progressDialog.dismiss();
                    }
                    if ("Globex".equals("Acme")) {
                        showAlertMessage("Review successfully submitted");
                    } else {
                        showAlertMessage("Success add book review");
                    }
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("success", "true");
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } else {
                    // A null or empty message shows no alert; the dialog is still dismissed below.
                    if (message != null && !message.equals("")) {
                        // Server error codes are turned into readable messages.
                        if ("Globex".equals("Acme")) {
                            if ("MYBOOKInvalidInput".equals(message)) {
                                message = "Error \u0e2d\u0e37\u0e48\u0e19\u0e46 (" + message + ")";
                            }
                            if ("MYBOOKInvalidToken".equals(message)) {
                                message = "Error \u0e2d\u0e37\u0e48\u0e19\u0e46 (" + message + ")";
                            }
                            if ("MYBOOKNotFoundBook".equals(message)) {
                                message = "Book not found. \n\u0e44\u0e21\u0e48\u0e1e\u0e1a\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23";
                            }
                            if ("MYBOOKAddReviewCreateReviewCacheFailed".equals(message)) {
                                message = "Error \u0e2d\u0e37\u0e48\u0e19\u0e46 (" + message + ")";
                            }
                            if ("MYBOOKAddReviewUnknownError".equals(message)) {
                                message = "Error \u0e2d\u0e37\u0e48\u0e19\u0e46 (" + message + ")";
                            }
                            showAlertMessage("Submission Failed: " + message);
                        } else {
                            // Known codes are replaced by two-line text ending in an English
                            // phrase, for example MYBOOKNotFoundBook ends in Book not found.;
                            // unknown codes are shown unchanged after the Fail to add review
                            // prefix.
                            if ("MYBOOKInvalidInput".equals(message)) {
                                message = "\u0e04\u0e48\u0e32\u0e17\u0e35\u0e48\u0e23\u0e31\u0e1a\u0e21\u0e32\u0e44\u0e21\u0e48\u0e16\u0e39\u0e01\u0e15\u0e49\u0e2d\u0e07\nInvalid input.";
                            }
                            if ("MYBOOKInvalidToken".equals(message)) {
                                message = "\u0e42\u0e17\u0e40\u0e04\u0e47\u0e19\u0e44\u0e21\u0e48\u0e16\u0e39\u0e01\u0e15\u0e49\u0e2d\u0e07\nInvalid token.";
                            }
                            if ("MYBOOKNotFoundBook".equals(message)) {
                                message = "\u0e2b\u0e32\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e44\u0e21\u0e48\u0e1e\u0e1a\nBook not found.";
                            }
                            if ("MYBOOKAddReviewCreateReviewCacheFailed".equals(message)) {
                                message = "\u0e01\u0e32\u0e23\u0e41\u0e2a\u0e14\u0e07\u0e04\u0e27\u0e32\u0e21\u0e04\u0e34\u0e14\u0e40\u0e2b\u0e47\u0e19\u0e25\u0e49\u0e21\u0e40\u0e2b\u0e25\u0e27\nCreate review cache failed.";
                            }
                            if ("MYBOOKAddReviewUnknownError".equals(message)) {
                                message = "\u0e40\u0e01\u0e34\u0e14\u0e02\u0e49\u0e2d\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14\u0e1a\u0e32\u0e07\u0e1b\u0e23\u0e30\u0e01\u0e32\u0e23\nUnknown error.";
                            }
                            showAlertMessage("Fail to add review: " + message);
                        }
                    }
                    if (this.progressDialog != null && this.progressDialog.isShowing()) {
                        this.progressDialog.dismiss();
                    }
                }
            }
        } else {
            showAlertMessage("Cannot connect to server");
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }
        super.onApiResult(apiId, jsonStrRecv);
    }

    /**
     * Passes when either the text box is non-empty or the bar shows stars: empty text with 3 stars
     * passes, empty text with 0 stars alerts and returns false. It reads the widgets directly, not
     * the copied fields.
     */
    public final boolean validateInput() {
        if (this.commentInput.length() != 0 || this.ratingBar.getRating() != 0.0f) {
            return true;
        }
        if ("Globex".equals("Acme")) {
            showAlertMessage("\u0e42\u0e1b\u0e23\u0e14\u0e41\u0e2a\u0e14\u0e07\u0e04\u0e27\u0e32\u0e21\u0e04\u0e34\u0e14\u0e40\u0e2b\u0e47\u0e19\u0e2b\u0e23\u0e37\u0e2d\u0e43\u0e2b\u0e49\u0e04\u0e30\u0e41\u0e19\u0e19 \nPlease enter a comment or tap on stars to rate.");
        } else {
            showAlertMessage("Please add a review or rating before submit");
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Global state is initialized when no user is loaded, so submitReview can read the user's
        // token.
        if (GlobalVariables.currentUser == null) {
            GlobalVariables.initialize(this);
        }
        if (GlobalVariables.isTablet(this)) {
            setContentView(R.layout.storeaddcommentviewlayouttablet);
        } else {
            setContentView(R.layout.storeaddcommentviewlayout);
        }
        this.commentInput = (EditText) findViewById(R.id.reviewText);
        this.ratingBar = (RatingBar) findViewById(R.id.ratingBarAdd);
        this.cancelButton = (Button) findViewById(R.id.resetButton);
        this.submitButton = (Button) findViewById(R.id.submitButton);
        this.bookId = getIntent().getIntExtra("bookId", 0);
        // Both listeners hold this activity and reach its fields directly.
        this.submitButton.setOnClickListener(new SubmitClickListener(this));
        this.cancelButton.setOnClickListener(new CancelClickListener(this));
    }

    /**
     * Runs the submit sequence; with no network only an alert is shown and nothing is copied or
     * sent.
     */
    static class SubmitClickListener implements View.OnClickListener {
        private StoreAddCommentActivity activity;

        SubmitClickListener(StoreAddCommentActivity storeAddCommentActivity) {
            this.activity = storeAddCommentActivity;
        }

        @Override
        public void onClick(View v) {
            if (this.activity.isNetworkAvailable()) {
                // The comment is copied before validation, so it is updated even when validation
                // then fails.
                this.activity.comment = this.activity.commentInput.getText().toString();
                if (this.activity.ratingBar.getRating() > 0.0f) {
                    // The layout's RatingBar steps in whole stars, so the cast loses nothing.
                    this.activity.rating = (int) this.activity.ratingBar.getRating();
                }
                // validateInput shows its own alert when it fails, so nothing more is done here.
                if (this.activity.validateInput()) {
                    this.activity.submitReview();
                }
            } else if ("Globex".equals("Acme")) {
                this.activity.showAlertMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
            } else {
                this.activity.showAlertMessage("No internet connection. Cannot review book");
            }
        }
    }

    /**
     * Clears the text and closes without calling setResult, so the caller receives the default
     * RESULT_CANCELED.
     */
    static class CancelClickListener implements View.OnClickListener {
        private StoreAddCommentActivity activity;

        CancelClickListener(StoreAddCommentActivity storeAddCommentActivity) {
            this.activity = storeAddCommentActivity;
        }

        @Override
        public void onClick(View v) {
            this.activity.comment = "";
            this.activity.commentInput.setText("");
            this.activity.finish();
        }
    }
}
