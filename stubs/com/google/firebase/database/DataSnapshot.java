// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of the value at one
// location of the in-memory tree (not the real SDK).
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** A fresh Map&lt;String, Object&gt;, List (array-like children), Long, Double, Boolean, String or null. */
    public Object getValue() {
        return DataTree.copy(value);
    }

    /** The value converted to the class through its JSON form. */
    public <T> T getValue(Class<T> valueType) {
        return value == null ? null : DataTree.GSON.fromJson(DataTree.GSON.toJsonTree(DataTree.copy(value)), valueType);
    }

    public boolean hasChildren() {
        return value instanceof Map && !((Map<?, ?>) value).isEmpty();
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
