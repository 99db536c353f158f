// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-memory tree
// that can be listened to and written; the cloud stand-in writes the tree through it too (not the
// real SDK).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(DataTree tree, List<String> path) {
        super(tree, path, null, 0);
    }

    /**
     * Replaces the value here; null removes it. Integers become Long, other whole numbers Long,
     * fractions Double, lists maps keyed "0", "1"..., objects maps through Gson. The write is done
     * when this returns; listeners hear of it on the main thread.
     */
    public Task<Void> setValue(Object value) {
        tree.write(Collections.singletonMap(path, DataTree.normalise(value)));
        return done();
    }

    /** Sets each child path ("a" or "a/b") below here to its value in one write; null removes it. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            List<String> childPath = new ArrayList<>(path);
            childPath.addAll(DataTree.split(entry.getKey()));
            values.put(childPath, DataTree.normalise(entry.getValue()));
        }
        tree.write(values);
        return done();
    }

    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
