/*
 * Takes the user to the library on click after canHandleClick passes, choosing goToLibrary or
 * openLibrary by comparing two fixed store-code strings.
 */
package com.belroto.meb;

import android.view.View;

class BookDetailShelfClickListener implements View.OnClickListener {
   private StoreBookDetailActivity activity;

   BookDetailShelfClickListener(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View view) {
      if(StoreBookDetailActivity.canHandleClick(this.activity)) {
         if("STB".equals("APP")) {
            StoreBookDetailActivity.goToLibrary(this.activity);
         } else {
            this.activity.openLibrary();
         }
      }
   }
}
