// Stand-in for Firebase Realtime Database: the in-memory JSON tree behind one database URL root,
// with its listener registrations (not the real SDK).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the tree as normalised values only: a non-empty Map with String keys, Long, Double,
 * Boolean or String; an empty map is no value. Stored maps are never changed after they are built
 * (a write copies the maps along its path), so snapshots can share them. Every listener call is
 * posted, in order, to the main looper.
 */
final class DataTree {

    static final Gson GSON = new Gson();

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    /** One listener attached to one query. */
    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }
    }

    synchronized DataSnapshot snapshot(Query query) {
        return new DataSnapshot(query.key(), query.value(root));
    }

    /** Attaches a listener and queues its first calls: the current value, or every current child. */
    synchronized void register(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
        Registration registration = new Registration(query, valueListener, childListener, once);
        registrations.add(registration);
        if (valueListener != null) {
            final DataSnapshot snapshot = new DataSnapshot(query.key(), query.value(root));
            post(registration, () -> valueListener.onDataChange(snapshot));
        } else {
            String previous = null;
            for (Map.Entry<String, Object> child : query.children(root)) {
                final DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                final String previousName = previous;
                post(registration, () -> childListener.onChildAdded(snapshot, previousName));
                previous = child.getKey();
            }
        }
    }

    /** Detaches the listener from every query at the path; queued calls to it are dropped. */
    synchronized void unregister(List<String> path, Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if ((registration.valueListener == listener || registration.childListener == listener)
                    && registration.query.path.equals(path)) {
                registration.active = false;
                registrations.remove(i);
            }
        }
    }

    /** Sets each absolute path to its normalised value (null removes it), then tells the listeners. */
    synchronized void write(Map<List<String>, Object> values) {
        Object before = root;
        Object after = root;
        for (Map.Entry<List<String>, Object> entry : values.entrySet()) {
            after = with(after, entry.getKey(), 0, entry.getValue());
        }
        root = after;
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.once) {
                continue;
            }
            Query query = registration.query;
            if (registration.valueListener != null) {
                Object newValue = query.value(after);
                if (!Objects.equals(query.value(before), newValue)) {
                    final DataSnapshot snapshot = new DataSnapshot(query.key(), newValue);
                    post(registration, () -> registration.valueListener.onDataChange(snapshot));
                }
            } else {
                postChildChanges(registration, query.children(before), query.children(after));
            }
        }
    }

    private void postChildChanges(Registration registration, List<Map.Entry<String, Object>> before,
                                  List<Map.Entry<String, Object>> after) {
        ChildEventListener listener = registration.childListener;
        Map<String, Object> oldValues = toMap(before);
        Map<String, Object> newValues = toMap(after);
        for (Map.Entry<String, Object> child : before) {
            if (!newValues.containsKey(child.getKey())) {
                final DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                post(registration, () -> listener.onChildRemoved(snapshot));
            }
        }
        // Children in both lists, in old and in new order: a changed child moved when the child
        // before it among these differs.
        List<String> oldKept = new ArrayList<>();
        for (Map.Entry<String, Object> child : before) {
            if (newValues.containsKey(child.getKey())) {
                oldKept.add(child.getKey());
            }
        }
        List<String> newKept = new ArrayList<>();
        for (Map.Entry<String, Object> child : after) {
            if (oldValues.containsKey(child.getKey())) {
                newKept.add(child.getKey());
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> child : after) {
            final String key = child.getKey();
            final String previousName = previous;
            final DataSnapshot snapshot = new DataSnapshot(key, child.getValue());
            if (!oldValues.containsKey(key)) {
                post(registration, () -> listener.onChildAdded(snapshot, previousName));
            } else if (!Objects.equals(oldValues.get(key), child.getValue())) {
                post(registration, () -> listener.onChildChanged(snapshot, previousName));
                int newIndex = newKept.indexOf(key);
                int oldIndex = oldKept.indexOf(key);
                String newBefore = newIndex == 0 ? null : newKept.get(newIndex - 1);
                String oldBefore = oldIndex == 0 ? null : oldKept.get(oldIndex - 1);
                if (!Objects.equals(newBefore, oldBefore)) {
                    post(registration, () -> listener.onChildMoved(snapshot, previousName));
                }
            }
            previous = key;
        }
    }

    private static Map<String, Object> toMap(List<Map.Entry<String, Object>> children) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> child : children) {
            map.put(child.getKey(), child.getValue());
        }
        return map;
    }

    /** Queues a call on the main thread; it is dropped if the listener was removed meanwhile. */
    private void post(Registration registration, Runnable call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!registration.active) {
                return;
            }
            if (registration.once) {
                registration.active = false;
                synchronized (DataTree.this) {
                    registrations.remove(registration);
                }
            }
            call.run();
        });
    }

    /** A copy of node with the value at path[index..] replaced, copying only the maps on the path. */
    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> copy = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        String key = path.get(index);
        Object child = with(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>(Arrays.asList(path.split("/")));
        keys.removeIf(String::isEmpty);
        return keys;
    }

    /**
     * A mutable copy for callers: maps are copied all the way down, leaves are immutable. As the
     * service reads them, children whose keys are all whole numbers, with more than half of the
     * indexes from 0 to the largest present, come back as a List (missing ones null).
     */
    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        int max = -1;
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
            max = max < -1 || !entry.getKey().matches("0|[1-9][0-9]{0,8}") ? -2
                    : Math.max(max, Integer.parseInt(entry.getKey()));
        }
        if (max < 0 || copy.size() * 2 <= max + 1) {
            return copy;
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i <= max; i++) {
            list.add(copy.get(String.valueOf(i)));
        }
        return list;
    }

    /**
     * Turns a written value into the tree's form: whole numbers become Long and other numbers
     * Double (as the service returns them), lists and arrays become maps keyed "0", "1"..., nulls
     * and empty maps vanish, org.json and Gson trees and other objects go through their JSON form.
     */
    static Object normalise(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return number((Number) value);
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalise(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Collection) {
            return normalise(indexed(new ArrayList<>((Collection<?>) value)));
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return normalise(indexed(list));
        }
        if (JSONObject.NULL.equals(value)) {
            return null;
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return normalise(fromJson(JsonParser.parseString(value.toString())));
        }
        if (value instanceof JsonElement) {
            return normalise(fromJson((JsonElement) value));
        }
        return normalise(fromJson(GSON.toJsonTree(value)));
    }

    private static Map<String, Object> indexed(List<?> list) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            map.put(String.valueOf(i), list.get(i));
        }
        return map;
    }

    private static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            return primitive.isNumber() ? number(primitive.getAsNumber()) : primitive.getAsString();
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(fromJson(item));
            }
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            map.put(entry.getKey(), fromJson(entry.getValue()));
        }
        return map;
    }

    private static Object number(Number number) {
        if (number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte) {
            return number.longValue();
        }
        try {
            return new BigDecimal(number.toString()).longValueExact();
        } catch (ArithmeticException | NumberFormatException notWhole) {
            return number.doubleValue();
        }
    }

    /** The service's order of values: null, false, true, numbers, strings, then maps. */
    static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        return value instanceof String ? 3 : 4;
    }

    /** The service's order of keys: keys that are 32-bit integers first, by value, then the rest. */
    static int compareKeys(String a, String b) {
        Integer first = asInt(a);
        Integer second = asInt(b);
        if (first != null && second != null) {
            return Integer.compare(first, second);
        }
        if (first != null || second != null) {
            return first != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})") || key.equals("-0")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }
}
