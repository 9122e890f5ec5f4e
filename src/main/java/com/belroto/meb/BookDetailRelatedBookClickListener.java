/*
 * Handles a click on a related book's cell. It keeps the book id and thumbnail path given at
 * construction and, when canHandleClick allows the click, asks the activity to open that book.
 */
package com.belroto.meb;

import android.view.View;

/**
 * A related book's cell: opens that book's page.
 */
class BookDetailRelatedBookClickListener implements View.OnClickListener {
   private StoreBookDetailActivity activity;
   private final int bookId;
   private final String thumbnailPath;

   BookDetailRelatedBookClickListener(StoreBookDetailActivity activity, int bookId, String thumbnailPath) {
      this.activity = activity;
      this.bookId = bookId;
      this.thumbnailPath = thumbnailPath;
   }

   @Override
   public void onClick(View view) {
      if(StoreBookDetailActivity.canHandleClick(this.activity)) {
         this.activity.openBook(this.bookId, this.thumbnailPath);
      }
   }
}
