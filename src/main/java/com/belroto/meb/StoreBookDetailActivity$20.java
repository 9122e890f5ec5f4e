package com.belroto.meb;

import android.content.DialogInterface;

/**
 * Dialog button handler that opens the library, whichever button was pressed.
 */
class StoreBookDetailActivity$20 implements DialogInterface.OnClickListener {
   private StoreBookDetailActivity activity;

   StoreBookDetailActivity$20(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      this.activity.openLibrary();
   }
}
