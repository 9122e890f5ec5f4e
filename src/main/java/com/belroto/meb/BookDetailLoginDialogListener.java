/*
 * Dialog button handler that calls login(true) on the detail activity only when the network is
 * available. Offline, it shows one of two messages chosen by comparing fixed store-code strings
 * and does not log in.
 */
package com.belroto.meb;

import android.content.DialogInterface;

class BookDetailLoginDialogListener implements DialogInterface.OnClickListener {
   private StoreBookDetailActivity activity;

   BookDetailLoginDialogListener(StoreBookDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      StoreBookDetailActivity detailActivity = this.activity;
      boolean connected = detailActivity.isNetworkAvailable();
      if(!connected) {
         boolean thaiMessage = "STB".equals("APP");
         if(thaiMessage) {
            detailActivity.showMessage("Internet connection appears to be offline \n\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
         } else {
            detailActivity.showMessage("No internet connection detected. Cannot connect to server.");
         }
      } else {
         // This is the only path to login(true) in these listeners; the cancel dialog listener
         // passes false.
         this.activity.login(true);
      }
   }
}
