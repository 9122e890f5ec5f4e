package unnamed;

import java.util.Comparator;

/**
 * Orders shelf books by name, ignoring case; a missing name sorts first.
 */
public final class ByNameComparator implements Comparator {
  public int compare(Object a, Object b) {
    return compareText(((BookItem) a).bookName, ((BookItem) b).bookName);
  }

  static int compareText(String a, String b) {
    if (a == null || b == null) {
      return (a == null ? 0 : 1) - (b == null ? 0 : 1);
    }
    return a.compareToIgnoreCase(b);
  }
}
