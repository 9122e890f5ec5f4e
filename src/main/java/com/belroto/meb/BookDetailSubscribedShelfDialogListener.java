/*
 * Dialog button handler that opens the library on the detail activity, with no click gate or
 * network check before the call.
 */
package com.belroto.meb;

import android.content.DialogInterface;

class BookDetailSubscribedShelfDialogListener implements DialogInterface.OnClickListener {
   private StoreBookDetailActivity activity;

   BookDetailSubscribedShelfDialogListener(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      this.activity.openLibrary();
   }
}
