package com.belroto.meb;

import android.content.DialogInterface;

/**
 * Dialog button handler that shows the book preview, whichever button was pressed.
 */
class StoreBookDetailActivity$22 implements DialogInterface.OnClickListener {
   private StoreBookDetailActivity activity;

   StoreBookDetailActivity$22(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      this.activity.showPreview();
   }
}
