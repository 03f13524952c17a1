/* Stand-in for Realm's query (see Realm): filters and sorts the objects of one class by field. */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {
    private final List<E> rows;

    RealmQuery(List<E> rows) {
        this.rows = rows;
    }

    static Object value(Object row, String fieldName) {
        try {
            Field field = row.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(row);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName, e);
        }
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        List<E> kept = new ArrayList<>();
        for (E row : rows) {
            if (Objects.equals(value(row, fieldName), value)) kept.add(row);
        }
        // Returns a new query and leaves this one unfiltered, whereas Realm narrows the same query
        // object and returns it.
        return new RealmQuery<>(kept);
    }

    public E findFirst() {
        return rows.isEmpty() ? null : rows.get(0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> findAllSorted(final String fieldName, final Sort order) {
        RealmResults<E> results = new RealmResults<>(rows);
        Collections.sort(results, (a, b) -> {
            Comparable x = (Comparable) value(a, fieldName);
            Comparable y = (Comparable) value(b, fieldName);
            int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
            return order == Sort.DESCENDING ? -c : c;
        });
        return results;
    }
}
