/*
 * Dialog button handler that calls login(false) on the detail activity, the counterpart of the
 * login dialog's login(true) branch.
 */
package com.belroto.meb;

import android.content.DialogInterface;

class BookDetailLoginCancelDialogListener implements DialogInterface.OnClickListener {
   private StoreBookDetailActivity activity;

   BookDetailLoginCancelDialogListener(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      this.activity.login(false);
   }
}
