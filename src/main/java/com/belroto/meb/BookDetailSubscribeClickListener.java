/*
 * Handles the book detail screen's subscribe button, acting only when canHandleClick allows. A
 * click opens the subscription the book already belongs to, or asks before renewing while books
 * remain in the current subscription, or else subscribes at once. The renewal dialog's Continue
 * button holds this handler rather than the activity and reaches the activity through its
 * package-private field when pressed.
 */
package com.belroto.meb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

class BookDetailSubscribeClickListener implements View.OnClickListener {
   /**
    * This field is package-private so the nested Continue handler can reach the activity.
    */
   StoreBookDetailActivity activity;

   BookDetailSubscribeClickListener(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View view) {
      if(StoreBookDetailActivity.canHandleClick(this.activity)) {
         // The two literals differ, so this condition is always false and the user's index is
         // never read; the real choice starts with the next branch.
         if("ABC".equals("APP") && GlobalVariables.currentUser.index <= 0) {
            this.activity.showAlert("Verification needed",
                  "You cannot get book until student verification is success. Please verify your student status or wait until verification process finish");
         } else if(this.activity.isSubscribed && this.activity.subscriptionCode != null && !this.activity.subscriptionCode.equals("null")) {
            // An existing subscription comes first: with isSubscribed set and a code that is
            // neither null nor the text "null", the subscription opens instead of a new one being
            // made.
            this.activity.openSubscription(this.activity.subscriptionId, this.activity.subscriptionCode);
         } else if(this.activity.remainingSubscriptionBooks > 0) {
            // ask before renewing while books remain in the current subscription
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setIcon(R.drawable.ic_meb);
            builder.setTitle("\u0e22\u0e37\u0e19\u0e22\u0e31\u0e19\u0e01\u0e32\u0e23\u0e15\u0e48\u0e2d\u0e2d\u0e32\u0e22\u0e38\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01");
            // The remaining count is joined between the two text parts, so the prompt always
            // states it; for example, 3 remaining books puts 3 there.
            builder.setMessage("\t\u0e04\u0e38\u0e13\u0e23\u0e31\u0e1a subscription \u0e02\u0e2d\u0e07\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27  \u0e41\u0e25\u0e30\u0e22\u0e31\u0e07\u0e40\u0e2b\u0e25\u0e37\u0e2d\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e17\u0e35\u0e48\u0e08\u0e30\u0e44\u0e14\u0e49\u0e23\u0e31\u0e1a\u0e2d\u0e35\u0e01 "
                  + this.activity.remainingSubscriptionBooks
                  + " \u0e40\u0e25\u0e48\u0e21\n\n\t\u0e2b\u0e32\u0e01\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e15\u0e48\u0e2d\u0e2d\u0e32\u0e22\u0e38\u0e2a\u0e21\u0e32\u0e0a\u0e34\u0e01\u0e40\u0e1e\u0e34\u0e48\u0e21 \u0e43\u0e2b\u0e49\u0e01\u0e14 Continue");
            // Continue is given this handler, and the activity is read from it only when the
            // button is pressed.
            builder.setPositiveButton("Continue", new ContinueClickListener(this));
            // A null listener means Cancel only closes the dialog, and no subscription is made.
            builder.setNegativeButton("Cancel", null);
            builder.show();
         } else {
            // No usable subscription code and no books left, so this subscribes straight away
            // without a prompt.
            this.activity.subscribe();
         }
      }
   }

   /**
    * Continue button of the renewal prompt. It subscribes through the parent handler's activity.
    */
   static class ContinueClickListener implements DialogInterface.OnClickListener {
      private BookDetailSubscribeClickListener parent;

      ContinueClickListener(BookDetailSubscribeClickListener parent) {
         this.parent = parent;
      }

      @Override
      public void onClick(DialogInterface dialog, int which) {
         this.parent.activity.subscribe();
      }
   }
}
