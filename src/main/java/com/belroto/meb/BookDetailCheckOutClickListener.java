package com.belroto.meb;

import android.view.View;

class BookDetailCheckOutClickListener implements View.OnClickListener {
   private StoreBookDetailActivity activity;

   BookDetailCheckOutClickListener(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View view) {
      StoreBookDetailActivity detailActivity = this.activity;
      // A click is ignored unless canHandleClick returns true. Only then does the openCart step
      // run.
      boolean ready = StoreBookDetailActivity.canHandleClick(detailActivity);
      if(ready) {
         StoreBookDetailActivity.openCart(this.activity);
      }
   }
}
