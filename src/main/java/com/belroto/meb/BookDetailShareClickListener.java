/*
 * Starts sharing the book through shareBook on the detail activity, but only when canHandleClick
 * returns true; rejected clicks do nothing.
 */
package com.belroto.meb;

import android.view.View;

class BookDetailShareClickListener implements View.OnClickListener {
   private StoreBookDetailActivity activity;

   BookDetailShareClickListener(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View view) {
      StoreBookDetailActivity detailActivity = this.activity;
      boolean ready = StoreBookDetailActivity.canHandleClick(detailActivity);
      if(ready) {
         this.activity.shareBook();
      }
   }
}
