/*
 * Shows the book's full details through showDetails when the detail screen's canHandleClick check
 * passes; a click it rejects has no effect at all.
 */
package com.belroto.meb;

import android.view.View;

class BookDetailDescriptionClickListener implements View.OnClickListener {
   private StoreBookDetailActivity activity;

   BookDetailDescriptionClickListener(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View view) {
      StoreBookDetailActivity detailActivity = this.activity;
      boolean ready = StoreBookDetailActivity.canHandleClick(detailActivity);
      if(ready) {
         this.activity.showDetails();
      }
   }
}
