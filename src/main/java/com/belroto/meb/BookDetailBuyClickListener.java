/*
 * Handles the buy button on a book detail screen, routing one click to an alert, a free claim or a
 * purchase on the shared StoreBookDetailActivity.
 */
package com.belroto.meb;

import android.view.View;

class BookDetailBuyClickListener implements View.OnClickListener {
   private StoreBookDetailActivity activity;

   BookDetailBuyClickListener(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View view) {
      // Buy button. The checks run in order: verification, already owned, free price, and finally
      // the allowsPurchase gate before purchase.
      if(StoreBookDetailActivity.canHandleClick(this.activity)) {
         // The verification alert needs both a match of two fixed store-code strings and a current
         // user index of zero or less; otherwise control falls to the shelf check.
         if("ABC".equals("APP") && GlobalVariables.currentUser.index <= 0) {
            this.activity.showAlert("Verification needed",
                  "You cannot get book until student verification is success. Please verify your student status or wait until verification process finish");
         } else if(GlobalVariables.isAlreadyInShelf(this.activity.bookId)) {
            this.activity.showAlert("Book purchase failed",
                  "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
         } else if(this.activity.price == 0.0D) {
            this.activity.getFreeBook();
         } else if(StoreBookDetailActivity.allowsPurchase(this.activity)) {
            this.activity.purchase();
         }
      }
   }
}
