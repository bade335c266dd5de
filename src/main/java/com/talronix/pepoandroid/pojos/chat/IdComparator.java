/*
 * Orders objects by the long id each one holds. Both compared objects must themselves be
 * IdComparator instances, or the casts throw ClassCastException.
 */
package com.talronix.pepoandroid.pojos.chat;

import java.util.Comparator;

public class IdComparator implements Comparator {

    private long id;

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareById(( IdComparator ) lhs,( IdComparator ) rhs );
    }

    public IdComparator(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public int compareById( IdComparator goalItem, IdComparator compareToItem) {
        // Long.compare avoids the overflow that subtracting two ids could cause; for example, 3
        // against 8 gives a negative value.
        return Long.compare( goalItem.getId(), compareToItem.getId() );
    }

}
