package unnamed;

import java.util.Comparator;

/**
 * Orders shelf books by publisher, ignoring case, then by name; a missing publisher sorts first.
 */
public final class ByPublisherComparator implements Comparator {
  public int compare(Object a, Object b) {
    BookItem x = (BookItem) a;
    BookItem y = (BookItem) b;
    int c = ByNameComparator.compareText(x.publisherName, y.publisherName);
    return c != 0 ? c : ByNameComparator.compareText(x.bookName, y.bookName);
  }
}
