// Stand-in for Firebase Realtime Database's Query: a location in the in-memory tree, optionally
// ordered by a child and cut to its first children, that listeners attach to (not the real SDK).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final DataTree tree;
    final List<String> path;
    /** The child path that orders the children; null orders them by key. */
    private final List<String> orderBy;
    /** How many of the first children are shown; 0 shows all. */
    private final int limit;

    Query(DataTree tree, List<String> path, List<String> orderBy, int limit) {
        this.tree = tree;
        this.path = path;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public Query orderByChild(String childPath) {
        return new Query(tree, path, DataTree.split(childPath), limit);
    }

    public Query limitToFirst(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer");
        }
        return new Query(tree, path, orderBy, limit);
    }

    /** Called on the main thread with the current value (null too), then on every change. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        tree.register(this, listener, null, false);
        return listener;
    }

    /** Called once on the main thread with the current value. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        tree.register(this, listener, null, true);
    }

    /** Told of every current child in order, then of each child added, changed, removed or moved. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        tree.register(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        tree.unregister(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        tree.unregister(path, listener);
    }

    /** The current value; in this stand-in the task is already complete when returned. */
    public Task<DataSnapshot> get() {
        TaskCompletionSource<DataSnapshot> source = new TaskCompletionSource<>();
        source.setResult(tree.snapshot(this));
        return source.getTask();
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** The children this query shows in the given tree, in its order. */
    @SuppressWarnings("unchecked")
    List<Map.Entry<String, Object>> children(Object root) {
        Object node = DataTree.valueAt(root, path);
        if (!(node instanceof Map)) {
            return new ArrayList<>();
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        children.sort((a, b) -> {
            int order = orderBy == null ? 0
                    : DataTree.compareValues(DataTree.valueAt(a.getValue(), orderBy), DataTree.valueAt(b.getValue(), orderBy));
            return order != 0 ? order : DataTree.compareKeys(a.getKey(), b.getKey());
        });
        return limit > 0 && children.size() > limit ? new ArrayList<>(children.subList(0, limit)) : children;
    }

    /** The value this query shows in the given tree: a leaf, or the shown children in order. */
    Object value(Object root) {
        Object node = DataTree.valueAt(root, path);
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> shown = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children(root)) {
            shown.put(child.getKey(), child.getValue());
        }
        return shown;
    }
}
