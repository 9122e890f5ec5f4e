package com.belroto.meb;

import android.view.View;

class StoreAddCommentActivity$1 implements View.OnClickListener {
    private StoreAddCommentActivity activity;

    StoreAddCommentActivity$1(StoreAddCommentActivity storeAddCommentActivity) {
        this.activity = storeAddCommentActivity;
    }

    @Override
    public void onClick(View v) {
        // Without a connection nothing is read or sent.
        if (this.activity.isNetworkAvailable()) {
            this.activity.comment = this.activity.commentInput.getText().toString();
            if (this.activity.ratingBar.getRating() > 0.0f) {
                // The layout's RatingBar steps in whole stars, so the cast loses nothing.
                this.activity.rating = (int) this.activity.ratingBar.getRating();
            }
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
