package unnamed;

import java.util.Comparator;

/**
 * Orders shelf books by category, ignoring case, then by name; a missing category sorts first.
 */
public final class ByCategoryComparator implements Comparator {
  public int compare(Object a, Object b) {
    BookItem x = (BookItem) a;
    BookItem y = (BookItem) b;
    int c = ByNameComparator.compareText(x.categoryName, y.categoryName);
    return c != 0 ? c : ByNameComparator.compareText(x.bookName, y.bookName);
  }
}
