package com.belroto.meb;

import android.content.DialogInterface;

/**
 * Continue button of the renewal prompt. It subscribes through the parent handler's activity.
 */
class StoreBookDetailActivity$7$1 implements DialogInterface.OnClickListener {
   private BookDetailSubscribeClickListener parent;

   StoreBookDetailActivity$7$1(BookDetailSubscribeClickListener parent) {
      this.parent = parent;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      this.parent.activity.subscribe();
   }
}
