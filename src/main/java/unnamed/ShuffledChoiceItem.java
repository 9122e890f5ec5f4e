/*
 * A BookItem built with -3 that carries parallel arrays of ids and names and can reorder both
 * together at random.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

// shuffled choice items
public final class ShuffledChoiceItem extends BookItem {
    // ids of the items
    public Integer[] ids;
    // names that are associated with the ids above
    public String[] names;

    public ShuffledChoiceItem(final Integer[] ids, final String[] names) {
        super(-3);
        this.ids = ids;
        this.names = names;
    }

    // shuffles the items
    public final void shuffle() {
        // Copies are taken so picked entries can be removed without touching the arrays until the
        // end.
        ArrayList<Integer> idsList = new ArrayList(Arrays.asList(this.ids));
        ArrayList<String> filmsList = new ArrayList(Arrays.asList(this.names));
        Random r = new Random();
        Integer[] newids = new Integer[this.ids.length];
        String[] newthumbs = new String[this.names.length];
        // Each pass moves one random remaining pair into the next slot, e.g. with 3 items the
        // picks come from 3, then 2, then 1, so each id keeps its name. names must be at least as
        // long as ids, and empty arrays just become new empty arrays.
        for (int i = 0; i < this.ids.length; i++) {
            int index = r.nextInt(idsList.size());
            Integer id = idsList.get(index);
            newids[i] = id;
            newthumbs[i] = filmsList.get(index);
            // remove(id) takes the Integer overload and removes by value, while
            // filmsList.remove(index) removes by position.
            idsList.remove(id);
            filmsList.remove(index);
        }
        this.ids = newids;
        this.names = newthumbs;
    }

}
