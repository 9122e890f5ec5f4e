package com.belroto.meb;

import android.content.DialogInterface;

/**
 * Check Out button of the added-to-cart dialog: opens the cart.
 */
class BookDetailCheckOutDialogListener implements DialogInterface.OnClickListener {
   private StoreBookDetailActivity activity;

   BookDetailCheckOutDialogListener(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      StoreBookDetailActivity.openCart(this.activity);
   }
}
