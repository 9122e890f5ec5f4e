package unnamed;

import java.util.Comparator;

/**
 * Orders shelf books by last open date ("yyyy-MM-dd HH:mm:ss", "0" = never), newest first,
 * then by name.
 */
public final class ByLastOpenComparator implements Comparator {
  public int compare(Object a, Object b) {
    BookItem x = (BookItem) a;
    BookItem y = (BookItem) b;
    int c = ByNameComparator.compareText(y.lastOpenDate, x.lastOpenDate);
    return c != 0 ? c : ByNameComparator.compareText(x.bookName, y.bookName);
  }
}
