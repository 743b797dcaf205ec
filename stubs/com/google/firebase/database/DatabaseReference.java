// Stand-in for com.google.firebase:firebase-database (not served here): a location in the in-memory
// database (Store). Writes change the tree at once; listeners, tasks and completion listeners
// hear of them later on the main thread.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(String path) { super(path); }

    /**
     * Checks nothing in the path; the real child() throws DatabaseException for paths holding '.',
     * '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String path) { return new DatabaseReference(Store.join(this.path, path)); }

    public String getKey() { return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1); }

    /** A child with a new unique key; later keys sort after earlier ones. */
    public DatabaseReference push() { return child(Store.pushKey()); }

    public Task<Void> setValue(Object value) { return write(Collections.singletonMap("", value), null); }

    public void setValue(Object value, CompletionListener listener) { write(Collections.singletonMap("", value), listener); }

    /** The priority is not kept: nothing here orders by priority. */
    public void setValue(Object value, Object priority, CompletionListener listener) { setValue(value, listener); }

    /** Keys may be paths ("a/b"); all of them are written together, with one round of events. */
    public void updateChildren(Map<String, Object> values, CompletionListener listener) { write(values, listener); }

    public Task<Void> removeValue() { return setValue(null); }

    private Task<Void> write(Map<String, Object> values, CompletionListener listener) {
        Map<String, Object> tree = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) tree.put(Store.join(path, e.getKey()), Store.toTree(e.getValue()));
        Store.write(tree);
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        // Completes on a later main-thread turn whatever happens, while the real SDK completes
        // only once the server has committed the write.
        Store.post(() -> {
            done.setResult(null);
            if (listener != null) listener.onComplete(null, this);
        });
        return done.getTask();
    }
}
