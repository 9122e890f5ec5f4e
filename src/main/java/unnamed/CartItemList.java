/*
 * Holds the cart's books and rejects duplicates on add. addItem scans every stored item before
 * deciding, appends only when no matching entry exists, and returns whether it appended. Books are
 * matched only against other books, by bookId, and movies only against other movies, by movieId.
 * So a book and a movie that share an id can both be in the cart.
 */
package unnamed;

import java.util.ArrayList;

public final class CartItemList {
    public ArrayList<BookItem> items = new ArrayList<BookItem>();
    public ArrayList pendingItems = new ArrayList();

    public final boolean addItem(final BookItem book) {
    	
    	// This branch matches items by productCode with equals instead of splitting books from
    	// movies.
    	if ("NIP".equals("ASK")) {
            Boolean duplicated = false; 
            
            // Book Checking
            
            for (int i = 0; i < this.items.size(); i++) {
            	if(((BookItem) items.get(i)).productCode .equals(book.productCode)){
            		duplicated = true;
            	}
            }
            if (!duplicated) {
                this.items.add(book);
            }
            return !duplicated;

    	} else {
	            // start item checking
	            boolean duplicated = false;
	            
	            
	            // The isMovie flag of the incoming item picks which kind of stored entry it is
	            // compared against.
	            if (!book.isMovie) {
	                // book
	                // begin book checking
	                for (int i = 0; i < this.items.size(); i++) {
	                    // Movies are skipped here, so a stored movie never blocks a book.
	                    if (!((BookItem) items.get(i)).isMovie) {
	                        if (((BookItem) items.get(i)).bookId == book.bookId) {
	                            duplicated = true;
	                        }
	                    }
	                }// end book checking
	                if (!duplicated) {
	                    this.items.add(book);
	                }
	            } else {
	                // movie
	                // movie checking
	                for (int i = 0; i < this.items.size(); i++) {
	                    if (((BookItem) items.get(i)).isMovie) {
	                        if (((BookItem) items.get(i)).movieId == book.movieId) {
	                            duplicated = true;
	                        }
	                    }
	                }// end movie checking
	                if (!duplicated) {
	                    this.items.add(book);
	                }
	            }
	            
	            // end item checking
	            return !duplicated;
    	}

    }
}
