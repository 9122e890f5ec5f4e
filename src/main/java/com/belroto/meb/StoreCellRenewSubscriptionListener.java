/*
 * Dialog button handler that buys the adapter's currently selected package. It reads the id
 * through getSelectedPackageId when the button is clicked and passes it to purchaseSelected.
 */
package com.belroto.meb;

import android.content.DialogInterface;

import unnamed.BookCellAdapter;

public class StoreCellRenewSubscriptionListener implements DialogInterface.OnClickListener {
   private BookCellAdapter adapter;

   public StoreCellRenewSubscriptionListener(BookCellAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      BookCellAdapter.purchaseSelected(this.adapter, BookCellAdapter.getSelectedPackageId(this.adapter));
   }
}
