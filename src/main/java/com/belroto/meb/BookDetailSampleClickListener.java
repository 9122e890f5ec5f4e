/*
 * Opens the book's preview through showPreview when canHandleClick allows the click; the sample
 * dialog listener reaches the same call without that gate.
 */
package com.belroto.meb;

import android.view.View;

class BookDetailSampleClickListener implements View.OnClickListener {
   private StoreBookDetailActivity activity;

   BookDetailSampleClickListener(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View view) {
      StoreBookDetailActivity detailActivity = this.activity;
      boolean ready = StoreBookDetailActivity.canHandleClick(detailActivity);
      if(ready) {
         this.activity.showPreview();
      }
   }
}
