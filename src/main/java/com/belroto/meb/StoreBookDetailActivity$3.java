package com.belroto.meb;

import android.view.View;

class StoreBookDetailActivity$3 implements View.OnClickListener {
   private StoreBookDetailActivity activity;

   StoreBookDetailActivity$3(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View view) {
      StoreBookDetailActivity detailActivity = this.activity;
      // Details open only when canHandleClick allows it. A refused click does nothing.
      boolean ready = StoreBookDetailActivity.canHandleClick(detailActivity);
      if(ready) {
         this.activity.showDetails();
      }
   }
}
