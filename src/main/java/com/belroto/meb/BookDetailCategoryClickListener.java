/*
 * Opens the store's book list for the detail screen's category when the click is allowed and the
 * network is up. Otherwise it shows an offline message whose wording is picked by comparing fixed
 * store-code strings.
 */
package com.belroto.meb;

import android.view.View;

import java.io.IOException;

class BookDetailCategoryClickListener implements View.OnClickListener {
   private StoreBookDetailActivity activity;

   BookDetailCategoryClickListener(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View view) {
      StoreBookDetailActivity detailActivity = this.activity;
      boolean ready = StoreBookDetailActivity.canHandleClick(detailActivity);
      if(ready) {
         // result is not used
         this.activity.categoryText.getText().equals(this.activity.categoryName);
         // The network is checked only after canHandleClick passes, so a rejected click never
         // shows the offline message.
         if(this.activity.isNetworkAvailable()) {
            try {
               if(false) {
                  throw (IOException)null;
               }
               // The list is keyed by the literal "category" plus the activity's stored id and
               // name, not the text shown on screen.
               this.activity.showBookList("category", this.activity.categoryId, this.activity.categoryName);
            } catch (IOException e) {
               e.printStackTrace();
            }
         } else if("STB".equals("APP")) {
            this.activity.showMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
         } else {
            this.activity.showMessage("No internet connection. Cannot change view");
         }
      }
   }
}
