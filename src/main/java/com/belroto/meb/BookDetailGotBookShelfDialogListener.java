/*
 * Dialog button handler that opens the library from the detail screen, with no click gate or
 * network check before the call.
 */
package com.belroto.meb;

import android.content.DialogInterface;

class BookDetailGotBookShelfDialogListener implements DialogInterface.OnClickListener {
   private StoreBookDetailActivity activity;

   BookDetailGotBookShelfDialogListener(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      this.activity.openLibrary();
   }
}
