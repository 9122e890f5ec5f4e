package com.belroto.meb;

import android.content.DialogInterface;

/**
 * A row of the subscription package list: puts that package into the cart.
 */
class BookDetailPackageDialogListener implements DialogInterface.OnClickListener {
   private StoreBookDetailActivity activity;

   BookDetailPackageDialogListener(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      this.activity.addPackageToCart(which);
   }
}
