package unnamed;

import java.util.Comparator;

/**
 * Orders shelf books by author, ignoring case, then by name; a missing author sorts first.
 */
public final class ByAuthorComparator implements Comparator {
  public int compare(Object a, Object b) {
    BookItem x = (BookItem) a;
    BookItem y = (BookItem) b;
    int c = ByNameComparator.compareText(x.author, y.author);
    return c != 0 ? c : ByNameComparator.compareText(x.bookName, y.bookName);
  }
}
