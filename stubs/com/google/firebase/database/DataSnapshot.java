// Stand-in for com.google.firebase:firebase-database (not served here): an unchanging view of one
// node (or of a query's matching children, in the query's order) of the in-memory database.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public String getKey() { return ref.getKey(); }

    public DatabaseReference getRef() { return ref; }

    public boolean exists() { return node != null; }

    /** Maps, lists, String, Long, Double, Boolean; null when there is nothing here. */
    public Object getValue() { return Store.toPlain(node); }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) { return (T) Store.convert(node, type); }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> type) {
        return (T) Store.convert(node, ((ParameterizedType) type.getClass().getGenericSuperclass()).getActualTypeArguments()[0]);
    }

    public long getChildrenCount() { return node instanceof Map ? ((Map<?, ?>) node).size() : 0; }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> l = new ArrayList<>();
        if (node instanceof Map)
            for (Map.Entry<String, Object> e : Store.castMap(node).entrySet()) l.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        return l;
    }
}
