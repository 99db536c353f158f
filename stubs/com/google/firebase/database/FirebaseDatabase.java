// Stand-in for Firebase Realtime Database's entry point: one in-memory tree per database URL root
// (scheme and host), shared by the app and the cloud stand-in (not the real SDK).
package com.google.firebase.database;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final Map<String, DataTree> trees = new HashMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** For "http://host:port/a/b" the location a/b of the tree for "http://host:port". */
    public DatabaseReference getReferenceFromUrl(String url) {
        URI uri = URI.create(url.trim());
        if (uri.getScheme() == null || uri.getRawAuthority() == null) {
            throw new IllegalArgumentException("Invalid Firebase Database url: " + url);
        }
        String root = (uri.getScheme() + "://" + uri.getRawAuthority()).toLowerCase(Locale.ROOT);
        DataTree tree;
        synchronized (trees) {
            tree = trees.computeIfAbsent(root, key -> new DataTree());
        }
        return new DatabaseReference(tree, DataTree.split(uri.getPath() == null ? "" : uri.getPath()));
    }
}
