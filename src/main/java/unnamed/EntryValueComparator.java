/*
 * Orders Map entries by value, largest first, by comparing the right value to the left; values
 * must be mutually Comparable.
 */
package unnamed;

import java.util.Comparator;
import java.util.Map;

public final class EntryValueComparator implements Comparator
{

    public final int compare(Object left, Object right)
    {
        Map.Entry leftEntry = (Map.Entry)left;
        Map.Entry rightEntry = (Map.Entry)right;
        return ((Comparable)rightEntry.getValue()).compareTo(leftEntry.getValue());
    }
}
