/*
 * Loads the next page of reviews for the detail screen, showing a blocking progress dialog first.
 */
package com.belroto.meb;

import android.app.ProgressDialog;
import android.view.View;

class BookDetailLoadMoreClickListener implements View.OnClickListener {
   private StoreBookDetailActivity activity;

   BookDetailLoadMoreClickListener(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View view) {
      // A new dialog is shown only if one already exists and is hidden; a null progressDialog
      // stays null.
      if(this.activity.progressDialog != null && !this.activity.progressDialog.isShowing()) {
         // The last two arguments make the dialog indeterminate and not cancelable, so the user
         // cannot dismiss it while the page loads.
         this.activity.progressDialog = ProgressDialog.show(this.activity, "Connect to Server", "Loading ... Please wait", true, false);
      }

      // request the next page
      StoreBookDetailActivity.loadReviewPage(this.activity, this.activity.currentPage + 1);
   }
}
