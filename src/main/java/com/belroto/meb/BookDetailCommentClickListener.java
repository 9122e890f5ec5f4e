/*
 * Sends a click on the review control to openReviewForm on the owning detail activity, but only
 * when canHandleClick allows it; otherwise the click is dropped.
 */
package com.belroto.meb;

import android.view.View;

class BookDetailCommentClickListener implements View.OnClickListener {
   private StoreBookDetailActivity activity;

   BookDetailCommentClickListener(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View view) {
      StoreBookDetailActivity detailActivity = this.activity;
      boolean ready = StoreBookDetailActivity.canHandleClick(detailActivity);
      if(ready) {
         StoreBookDetailActivity.openReviewForm(this.activity);
      }
   }
}
