/* Stand-in for Realm's query results (see Realm). */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A plain list that accepts add; Realm's results refuse it.
 */
public class RealmResults<E> extends ArrayList<E> {
    RealmResults(Collection<E> rows) {
        super(rows);
    }

    public E first() {
        return get(0);
    }
}
