// Stand-in for com.google.firebase:firebase-database (not served here): a query on the in-memory
// database (Store): orderByChild with startAt / endAt / equalTo and limitToLast, and its listeners.
package com.google.firebase.database;

public class Query {
    final String path;
    String orderChild;
    Object start, end;
    boolean hasStart, hasEnd;
    int limit;

    Query(String path) { this.path = path; }

    private Query copy() {
        Query q = new Query(path);
        q.orderChild = orderChild;
        q.start = start;
        q.end = end;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.limit = limit;
        return q;
    }

    boolean isQuery() { return orderChild != null || hasStart || hasEnd || limit > 0; }

    /**
     * Later bounds overwrite earlier ones here, while the library throws when a start or end bound
     * is set twice.
     */
    private Query range(Object v, boolean from, boolean to) {
        Query q = copy();
        if (from) { q.start = v; q.hasStart = true; }
        if (to) { q.end = v; q.hasEnd = true; }
        return q;
    }

    public Query orderByChild(String path) {
        Query q = copy();
        q.orderChild = Store.join("", path);
        return q;
    }

    public Query startAt(String value) { return range(value, true, false); }

    public Query endAt(String value) { return range(value, false, true); }

    public Query equalTo(String value) { return range(value, true, true); }

    public Query equalTo(boolean value) { return range(value, true, true); }

    public Query equalTo(double value) { return range(value, true, true); }

    /**
     * A limit of zero or less is kept here and means no limit, while the library's limitToLast
     * throws for it.
     */
    public Query limitToLast(int limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    public DatabaseReference getRef() { return new DatabaseReference(path); }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Store.add(this, listener, false, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) { Store.add(this, listener, true, false); }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Store.add(this, listener, false, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) { Store.remove(path, listener, false); }

    public void removeEventListener(ChildEventListener listener) { Store.remove(path, listener, true); }
}
