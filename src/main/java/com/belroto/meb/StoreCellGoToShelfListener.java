/*
 * Dialog button handler that opens the shelf through the stored BookCellAdapter's openShelf and
 * does nothing else on the click.
 */
package com.belroto.meb;

import android.content.DialogInterface;

import unnamed.BookCellAdapter;

public class StoreCellGoToShelfListener implements DialogInterface.OnClickListener {
   private BookCellAdapter adapter;

   public StoreCellGoToShelfListener(BookCellAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      this.adapter.openShelf();
   }
}
