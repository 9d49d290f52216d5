// Stand-in for the Firebase Realtime Database service: the process's one in-memory tree, the
// listeners registered on it and Firebase's ordering rules. The hosted database is not available
// here. Values are kept as String, Long, Double, Boolean or a sorted map of children. A newly
// written userUplines/<uid>/<upline> node is handed to the server stand-in, as its database trigger.
// Reads at or under a location that the rules deny (FirebaseDatabase.setDeniedReads) are cancelled.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.functions.ServerFunctions;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class Repo {

    /** Keys that are 32-bit integers come first, in numeric order, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asIntKey(a), y = asIntKey(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    /** The part of the hosted database's security rules kept here: locations the app may not read. */
    private final List<List<String>> deniedReads = new ArrayList<>();

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        Object last;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // ---- reading ----

    synchronized Object get(List<String> path) {
        return valueAt(root, path);
    }

    static Object valueAt(Object node, List<String> path) {
        for (String segment : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    /** The value a query sees: the location's value, or its children ordered, filtered and limited. */
    synchronized Object evaluate(Query query) {
        Object value = valueAt(root, query.path);
        if (!query.isFiltered()) {
            return value;
        }
        if (!(value instanceof Map)) {
            return null;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) value).entrySet());
        children.sort((a, b) -> {
            int c = compareOrder(query, orderValue(query, a), orderValue(query, b));
            return c != 0 ? c : KEY_ORDER.compare(a.getKey(), b.getKey());
        });
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> child : children) {
            Object order = orderValue(query, child);
            if (query.hasStart && compareOrder(query, order, query.start) < 0) continue;
            if (query.hasEnd && compareOrder(query, order, query.end) > 0) continue;
            kept.add(child);
        }
        if (query.limit >= 0 && kept.size() > query.limit) {
            kept = query.limitFromStart ? kept.subList(0, query.limit) : kept.subList(kept.size() - query.limit, kept.size());
        }
        if (kept.isEmpty()) {
            return null;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : kept) {
            result.put(child.getKey(), child.getValue());
        }
        return result;
    }

    private static Object orderValue(Query query, Map.Entry<String, Object> child) {
        if (query.orderByChild != null) {
            return valueAt(child.getValue(), Query.split(query.orderByChild));
        }
        return child.getKey();
    }

    private static int compareOrder(Query query, Object a, Object b) {
        if (query.orderByChild == null) {
            return KEY_ORDER.compare(String.valueOf(a), String.valueOf(b));
        }
        return compareValues(a, b);
    }

    /** Firebase's order of values: null, false, true, numbers, strings, then objects. */
    static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }

    private static Integer asIntKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    // ---- writing ----

    void set(List<String> path, Object data, DatabaseReference.CompletionListener listener, DatabaseReference ref) {
        List<Runnable> events = new ArrayList<>();
        boolean uplineCreated;
        synchronized (this) {
            // ServerValue.TIMESTAMP takes the device clock here, not the server's clock as in
            // Firebase.
            Object value = toValue(data, System.currentTimeMillis());
            uplineCreated = path.size() == 3 && path.get(0).equals("userUplines") && valueAt(root, path) == null && value != null;
            root = setAt(root, path, 0, value);
            for (Registration registration : registrations) {
                if (!registration.once && related(registration.query.path, path)) {
                    Object now = evaluate(registration.query);
                    if (!Objects.equals(now, registration.last)) {
                        registration.last = now;
                        events.add(delivery(registration, now));
                    }
                }
            }
        }
        for (Runnable event : events) {
            post(event);
        }
        if (uplineCreated) {
            ServerFunctions.onUplineCreated(path.get(1), path.get(2));
        }
        // The completion listener always gets a null error because writes cannot fail here, while
        // Firebase reports rejected writes, such as permission denied.
        if (listener != null) {
            post(() -> listener.onComplete(null, ref));
        }
    }

    /** A transaction: no other write comes between the handler's read and its write. */
    void transact(List<String> path, Transaction.Handler handler, DatabaseReference ref) {
        Transaction.Result result;
        Object value;
        synchronized (this) {
            // The handler runs exactly once, on the calling thread and under the tree's lock, with
            // a null error in onComplete; Firebase may call doTransaction several times, so a
            // handler must not rely on that single call.
            result = handler.doTransaction(new MutableData(toJava(valueAt(root, path))));
            if (result.isSuccess()) {
                set(path, result.value(), null, ref);
            }
            value = valueAt(root, path);
        }
        post(() -> handler.onComplete(null, result.isSuccess(), new DataSnapshot(lastKey(path), value)));
    }

    private static String lastKey(List<String> path) {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    private static Object setAt(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            children.putAll((Map<String, Object>) node);
        }
        Object child = setAt(children.get(path.get(index)), path, index + 1, value);
        if (child == null) {
            children.remove(path.get(index));
        } else {
            children.put(path.get(index), child);
        }
        return children.isEmpty() ? null : children;
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    /** Turns what the app writes (maps, strings, numbers, booleans, model objects) into tree values;
     * ServerValue.TIMESTAMP becomes the time now. */
    static Object toValue(Object data, long now) {
        if (data == null || data instanceof String || data instanceof Boolean) {
            return data;
        }
        if (data instanceof Double || data instanceof Float) {
            double d = ((Number) data).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
        }
        if (data instanceof Number) {
            return ((Number) data).longValue();
        }
        TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (data instanceof Map) {
            if (data.equals(ServerValue.TIMESTAMP)) {
                return now;
            }
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                putChild(children, String.valueOf(entry.getKey()), toValue(entry.getValue(), now));
            }
        } else {
            // a model object: one child per getter (getIsAppRated -> "isAppRated", isX -> "x")
            try {
                // Only public getters are mapped; unlike Firebase's mapper, public fields and the
                // @Exclude and @PropertyName annotations are ignored.
                for (Method method : data.getClass().getMethods()) {
                    String name = method.getName();
                    if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0
                            || name.equals("getClass")) {
                        continue;
                    }
                    if (name.startsWith("get") && name.length() > 3) {
                        putChild(children, decapitalize(name.substring(3)), toValue(method.invoke(data), now));
                    } else if (name.startsWith("is") && name.length() > 2
                            && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                        putChild(children, decapitalize(name.substring(2)), toValue(method.invoke(data), now));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not serialize " + data.getClass().getName(), e);
            }
        }
        return children.isEmpty() ? null : children;
    }

    private static void putChild(Map<String, Object> children, String key, Object value) {
        if (value != null) {
            children.put(key, value);
        }
    }

    private static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /** A copy in plain Java types, as DataSnapshot.getValue() hands it out. */
    static Object toJava(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            copy.put(entry.getKey(), toJava(entry.getValue()));
        }
        return copy;
    }

    // ---- listening ----

    synchronized void denyReads(List<List<String>> paths) {
        deniedReads.clear();
        deniedReads.addAll(paths);
    }

    synchronized void listen(Query query, ValueEventListener listener, boolean once) {
        // Denials are checked only when a listener is added: listeners registered before
        // setDeniedReads keep receiving data, and writes are never denied, whereas Firebase's
        // rules also govern writes and revoke reads already granted.
        for (List<String> denied : deniedReads) {
            if (query.path.size() >= denied.size() && query.path.subList(0, denied.size()).equals(denied)) {
                post(() -> listener.onCancelled(new DatabaseError("Permission denied")));
                return;
            }
        }
        Registration registration = new Registration(query, listener, once);
        registration.last = evaluate(query);
        registrations.add(registration);
        post(delivery(registration, registration.last));
    }

    synchronized void unlisten(Query query, ValueEventListener listener) {
        Iterator<Registration> iterator = registrations.iterator();
        while (iterator.hasNext()) {
            Registration registration = iterator.next();
            // Matching uses the listener and the path only, so every registration of that listener
            // at the path goes, whatever its ordering or limits; Firebase removes it only from the
            // query given.
            if (registration.listener == listener && registration.query.path.equals(query.path)) {
                iterator.remove();
            }
        }
    }

    private Runnable delivery(Registration registration, Object value) {
        return () -> {
            synchronized (Repo.this) {
                if (!registrations.contains(registration)) {
                    return;
                }
                if (registration.once) {
                    registrations.remove(registration);
                }
            }
            List<String> path = registration.query.path;
            registration.listener.onDataChange(new DataSnapshot(lastKey(path), value));
        };
    }
}
