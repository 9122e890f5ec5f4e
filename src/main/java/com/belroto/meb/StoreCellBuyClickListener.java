/*
 * Handles the buy button on one store list cell. It looks up the book by the cell's position in
 * the adapter's list and routes it to a free subscription request, a subscription details load, an
 * ownership message, a free claim, or the cart.
 */
package com.belroto.meb;

import android.view.View;

import unnamed.BookCellAdapter;
import unnamed.BookItem;

public class StoreCellBuyClickListener implements View.OnClickListener {
   private BookCellAdapter adapter;
   /**
    * The position is fixed at construction, so a click reads whatever book sits at that index in
    * the adapter's list at that moment.
    */
   private final int position;

   public StoreCellBuyClickListener(BookCellAdapter adapter, int position) {
      this.adapter = adapter;
      this.position = position;
   }

   @Override
   public void onClick(View view) {
      BookItem book = (BookItem)BookCellAdapter.getBooks(this.adapter).get(this.position);
      // debug text, built but not used
      new StringBuilder(String.valueOf(book.bookName)).append(" HasSubsPackage ").append(book.hasSubsPackage).toString();
      GlobalVariables.logDebug();
      // The subscription checks come before isBookSupported, so subscription books skip the
      // support, shelf and price checks.
      if(book.isFreeSubscription) {
         this.adapter.requestFreeSubscription(book.subsId, book.promoCode);
      } else if(book.hasSubsPackage) {
         this.adapter.loadSubscriptionDetails(book);
      } else if(BookCellAdapter.isBookSupported(this.adapter, book)) {
         if(GlobalVariables.isAlreadyInShelf(book.bookId) && !book.isFreeSubscription) {
            this.adapter.showMessage("Book purchase failed",
                  "You already have this Book \u0e04\u0e38\u0e13\u0e21\u0e35\u0e2b\u0e19\u0e31\u0e07\u0e2a\u0e37\u0e2d\u0e40\u0e25\u0e48\u0e21\u0e19\u0e35\u0e49\u0e2d\u0e22\u0e39\u0e48\u0e41\u0e25\u0e49\u0e27");
         } else if(book.bahtPrice == 0.0D) {
            this.adapter.getBook(book);
         } else {
            BookCellAdapter.addBookToCartFor(this.adapter, book);
         }
      }
   }
}
