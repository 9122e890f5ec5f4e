/*
 * Dialog button handler that starts account registration from the book detail screen. Without
 * network it shows one of two offline messages. With network it picks a registration target by
 * comparing fixed store-code strings, either a web page shown in WebViewClientActivity or
 * CreateUserActivity, and starts it for a result.
 */
package com.belroto.meb;

import android.content.DialogInterface;
import android.content.Intent;

class BookDetailCreateAccountDialogListener implements DialogInterface.OnClickListener {
   private StoreBookDetailActivity activity;

   BookDetailCreateAccountDialogListener(StoreBookDetailActivity activity) {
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
         Intent intent;
         // registration page depends on the build's store code
         if("APP".equals("STA")) {
            // Both web branches hand the page address to WebViewClientActivity under the "url"
            // extra key.
            intent = new Intent(this.activity, WebViewClientActivity.class);
            intent.putExtra("url", "https://secure.store-one.example/e-book/Register_app_ebook.php");
         } else if("APP".equals("STB")) {
            intent = new Intent(this.activity, WebViewClientActivity.class);
            intent.putExtra("url", "https://www.store-two.example/member-registration");
         } else {
            intent = new Intent(this.activity, CreateUserActivity.class);
         }

         // The result comes back to the activity's onActivityResult with request code 6114, so any
         // handler there must match this value.
         this.activity.startActivityForResult(intent, 6114);
      }
   }
}
