/*
 * Dialog button handler that checks out the cart held by the stored BookCellAdapter through its
 * static checkOutCart method, with no checks first.
 */
package com.belroto.meb;

import android.content.DialogInterface;

import unnamed.BookCellAdapter;

public class StoreCellCheckOutListener implements DialogInterface.OnClickListener {
   private BookCellAdapter adapter;

   public StoreCellCheckOutListener(BookCellAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      BookCellAdapter.checkOutCart(this.adapter);
   }
}
