/*
 * Requests the book through requestBook when canHandleClick passes. It shares the
 * student-verification gate of the buy button but has no ownership or price checks.
 */
package com.belroto.meb;

import android.view.View;

class BookDetailRequestClickListener implements View.OnClickListener {
   private StoreBookDetailActivity activity;

   BookDetailRequestClickListener(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View view) {
      if(StoreBookDetailActivity.canHandleClick(this.activity)) {
         if("ABC".equals("APP") && GlobalVariables.currentUser.index <= 0) {
            this.activity.showAlert("Verification needed",
                  "You cannot get book until student verification is success. Please verify your student status or wait until verification process finish");
         } else {
            this.activity.requestBook();
         }
      }
   }
}
