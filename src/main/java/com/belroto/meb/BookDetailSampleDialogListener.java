/*
 * Dialog button handler that calls showPreview on the detail activity directly, with no
 * canHandleClick check first.
 */
package com.belroto.meb;

import android.content.DialogInterface;

class BookDetailSampleDialogListener implements DialogInterface.OnClickListener {
   private StoreBookDetailActivity activity;

   BookDetailSampleDialogListener(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      this.activity.showPreview();
   }
}
