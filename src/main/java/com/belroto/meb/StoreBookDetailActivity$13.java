package com.belroto.meb;

import android.view.View;

class StoreBookDetailActivity$13 implements View.OnClickListener {
   private StoreBookDetailActivity activity;

   StoreBookDetailActivity$13(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View view) {
      StoreBookDetailActivity detailActivity = this.activity;
      // A click is ignored unless canHandleClick returns true, so sharing never starts while it
      // refuses.
      boolean ready = StoreBookDetailActivity.canHandleClick(detailActivity);
      if(ready) {
         this.activity.shareBook();
      }
   }
}
