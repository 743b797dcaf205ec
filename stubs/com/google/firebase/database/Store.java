// Stand-in for com.google.firebase:firebase-database (not served here): the in-memory engine behind
// it. One JSON-like tree per process (TreeMap nodes in key order, String, Long, Double, Boolean
// leaves), replaced path by path on every write so that snapshots never change, plus the listener
// registrations. Every callback is posted to the main looper, never run inside the call.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.*;

final class Store {
    /** Key order: keys that are 32-bit integers first (numerically), then the others as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    static final class Reg {
        final Query q;
        final Object listener;
        final boolean once, child; // child: registered as a ChildEventListener (an object may be both kinds)
        boolean active = true;
        Object last; // value listeners: the last value sent; child listeners: the ordered children
        Reg(Query q, Object listener, boolean once, boolean child) { this.q = q; this.listener = listener; this.once = once; this.child = child; }
    }

    private static Object root;
    private static final List<Reg> regs = new ArrayList<>();
    private static long lastPushTime;
    private static final int[] pushTail = new int[12];
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    private static void post(Reg reg, Runnable r) {
        post(() -> { if (reg.active) r.run(); });
    }

    // ---- paths and tree ----

    private static Integer asInt(String s) {
        try {
            int i = Integer.parseInt(s);
            return String.valueOf(i).equals(s) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static List<String> segs(String path) {
        List<String> l = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) l.add(s);
        return l;
    }

    static String join(String path, String child) {
        List<String> l = segs(path);
        l.addAll(segs(child));
        return String.join("/", l);
    }

    static Object get(Object node, String path) {
        for (String s : segs(path)) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    /** A copy of node with value at segs[i..]; empty maps left behind are dropped (null). */
    private static Object put(Object node, List<String> segs, int i, Object value) {
        if (i == segs.size()) return value;
        TreeMap<String, Object> m = new TreeMap<>(KEYS);
        if (node instanceof Map) m.putAll(castMap(node));
        Object c = put(m.get(segs.get(i)), segs, i + 1, value);
        if (c == null) m.remove(segs.get(i)); else m.put(segs.get(i), c);
        return m.isEmpty() ? null : m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object o) { return (Map<String, Object>) o; }

    /** Writes tree values at absolute paths, then brings every listener up to date. */
    static synchronized void write(Map<String, Object> updates) {
        // Path keys are not checked here, while the library's writes throw for keys containing
        // '.', '#', '$', '[' or ']'.
        for (Map.Entry<String, Object> e : updates.entrySet()) root = put(root, segs(e.getKey()), 0, e.getValue());
        for (Reg r : new ArrayList<>(regs)) if (!r.once) refresh(r);
    }

    static synchronized void reset() {
        for (Reg r : regs) r.active = false;
        regs.clear();
        root = null;
    }

    static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now > lastPushTime) {
            lastPushTime = now;
            Random rnd = new Random();
            for (int i = 0; i < 12; i++) pushTail[i] = rnd.nextInt(64);
        } else { // same millisecond: count up so that the key still sorts after the last one
            int i = 11;
            while (i >= 0 && pushTail[i] == 63) pushTail[i--] = 0;
            if (i >= 0) pushTail[i]++;
        }
        char[] k = new char[20];
        long t = lastPushTime;
        for (int i = 7; i >= 0; i--, t >>>= 6) k[i] = PUSH_CHARS.charAt((int) (t & 63));
        for (int i = 0; i < 12; i++) k[8 + i] = PUSH_CHARS.charAt(pushTail[i]);
        return new String(k);
    }

    // ---- queries ----

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        return v instanceof String ? 4 : 5;
    }

    /** Order of values: missing, false, true, numbers, strings, objects. */
    static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static Object sortValue(Query q, Object child) {
        return q.orderChild == null ? null : get(child, q.orderChild);
    }

    /** The children that the query sees, in its order. */
    static LinkedHashMap<String, Object> children(Query q) {
        Object node = get(root, q.path);
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        if (!(node instanceof Map)) return out;
        List<Map.Entry<String, Object>> l = new ArrayList<>();
        for (Map.Entry<String, Object> e : castMap(node).entrySet()) {
            Object v = sortValue(q, e.getValue());
            if ((!q.hasStart || compare(v, q.start) >= 0) && (!q.hasEnd || compare(v, q.end) <= 0)) l.add(e);
        }
        l.sort((a, b) -> {
            int c = compare(sortValue(q, a.getValue()), sortValue(q, b.getValue()));
            return c != 0 ? c : KEYS.compare(a.getKey(), b.getKey());
        });
        if (q.limit > 0 && l.size() > q.limit) l = l.subList(l.size() - q.limit, l.size());
        for (Map.Entry<String, Object> e : l) out.put(e.getKey(), e.getValue());
        return out;
    }

    /** What a value listener on q sees: the node itself, or for a real query its matching children. */
    private static Object view(Query q) {
        if (!q.isQuery()) return get(root, q.path);
        LinkedHashMap<String, Object> c = children(q);
        return c.isEmpty() ? null : c;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Map && b instanceof Map)
            return new ArrayList<>(castMap(a).keySet()).equals(new ArrayList<>(castMap(b).keySet())) && a.equals(b);
        return Objects.equals(a, b);
    }

    // ---- registrations ----

    static synchronized void add(Query q, Object listener, boolean once, boolean child) {
        Reg r = new Reg(q, listener, once, child);
        regs.add(r);
        if (!child) {
            r.last = view(q);
            sendValue(r, r.last);
        } else {
            r.last = new LinkedHashMap<String, Object>();
            refresh(r);
        }
    }

    static synchronized void remove(String path, Object listener, boolean child) {
        for (Iterator<Reg> it = regs.iterator(); it.hasNext(); ) {
            Reg r = it.next();
            if (r.listener == listener && r.child == child && r.q.path.equals(path)) {
                r.active = false;
                it.remove();
            }
        }
    }

    private static void sendValue(Reg r, Object v) {
        // Only onDataChange is ever sent here; the library also calls onCancelled, for example
        // when a read is denied, which never happens in this store.
        post(r, () -> {
            if (r.once) remove(r.q.path, r.listener, false);
            ((ValueEventListener) r.listener).onDataChange(new DataSnapshot(r.q.getRef(), v));
        });
    }

    @SuppressWarnings("unchecked")
    private static void refresh(Reg r) {
        if (!r.child) {
            Object v = view(r.q);
            if (!same(v, r.last)) sendValue(r, r.last = v);
            return;
        }
        // After the removals, events go out child by child here (added or moved, then changed),
        // whereas the library raises all additions, then all moves, then all changes.
        LinkedHashMap<String, Object> old = (LinkedHashMap<String, Object>) r.last, now = children(r.q);
        r.last = now;
        ChildEventListener l = (ChildEventListener) r.listener;
        // sim mirrors the listener's list: removals first, then the new order is built front to back
        List<String> sim = new ArrayList<>();
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (now.containsKey(e.getKey())) sim.add(e.getKey());
            else { DataSnapshot s = snap(r, e.getKey(), e.getValue()); post(r, () -> l.onChildRemoved(s)); }
        }
        Set<String> pending = new HashSet<>(); // children that moved away and still have to be placed
        List<String> keys = new ArrayList<>(now.keySet());
        for (int i = 0; i < keys.size(); i++) {
            String k = keys.get(i), prev = i > 0 ? keys.get(i - 1) : null;
            DataSnapshot s = snap(r, k, now.get(k));
            boolean known = sim.contains(k);
            if (!known && !pending.remove(k)) {
                post(r, () -> l.onChildAdded(s, prev));
                sim.add(i, k);
                continue;
            }
            while (known && !sim.get(i).equals(k)) {
                String j = sim.get(i);
                if (compare(sortValue(r.q, old.get(j)), sortValue(r.q, now.get(j))) != 0) {
                    sim.remove(i); // j's own sort value changed: j is the one that moves
                    pending.add(j);
                } else {
                    known = false;
                }
            }
            if (!known) {
                sim.remove(k);
                sim.add(i, k);
                post(r, () -> l.onChildMoved(s, prev));
            }
            if (!Objects.equals(old.get(k), now.get(k))) post(r, () -> l.onChildChanged(s, prev));
        }
    }

    private static DataSnapshot snap(Reg r, String key, Object value) {
        return new DataSnapshot(new DatabaseReference(join(r.q.path, key)), value);
    }

    // ---- conversions ----

    /** App values to tree values: Clases objects by their public fields, null fields left out. */
    static Object toTree(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Long || o instanceof Double) return o;
        if (o instanceof Integer || o instanceof Short || o instanceof Byte) return ((Number) o).longValue();
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof Enum) return ((Enum<?>) o).name();
        TreeMap<String, Object> m = new TreeMap<>(KEYS);
        if (o instanceof Map) {
            // Map keys are made strings with String.valueOf here, while the library throws for
            // maps whose keys are not strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) putIfSet(m, String.valueOf(e.getKey()), toTree(e.getValue()));
        } else if (o instanceof Collection) {
            int i = 0;
            for (Object x : (Collection<?>) o) putIfSet(m, String.valueOf(i++), toTree(x));
        } else {
            try {
                // Only public fields are read here, not getters, unlike the library's mapping,
                // which also serializes public getters; an array has no public fields and so gives
                // null, where the library throws.
                for (Field f : o.getClass().getFields())
                    if (!Modifier.isStatic(f.getModifiers())) putIfSet(m, f.getName(), toTree(f.get(o)));
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Cannot read " + o.getClass().getName() + ": " + e);
            }
        }
        // An object with no public fields turns into null here, so writing it deletes the node,
        // while the library throws for a class with no properties to serialize.
        return m.isEmpty() ? null : m;
    }

    private static void putIfSet(Map<String, Object> m, String k, Object v) {
        if (v != null) m.put(k, v);
    }

    /** Tree to plain values: HashMap, or ArrayList when the keys are mostly the indexes 0..n. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> m = castMap(node);
        int max = -1;
        for (String k : m.keySet()) {
            Integer i = asInt(k);
            max = i == null || i < 0 || max == -2 ? -2 : Math.max(max, i);
        }
        if (max >= 0 && max < 2 * m.size()) {
            List<Object> l = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<String, Object> e : m.entrySet()) l.set(asInt(e.getKey()), toPlain(e.getValue()));
            return l;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), toPlain(e.getValue()));
        return out;
    }

    /** Tree to the given type: numbers as the type says, maps and lists by their type arguments, POJOs by public fields. */
    static Object convert(Object raw, Type t) {
        if (raw == null) return null;
        Type[] args = t instanceof ParameterizedType ? ((ParameterizedType) t).getActualTypeArguments() : null;
        Class<?> c = t instanceof Class ? (Class<?>) t : args != null ? (Class<?>) ((ParameterizedType) t).getRawType() : Object.class;
        if (c == Object.class) return toPlain(raw);
        if (raw instanceof Number) {
            Number n = (Number) raw;
            if (c == Double.class || c == double.class) return n.doubleValue();
            if (c == Long.class || c == long.class) return n.longValue();
            if (c == Integer.class || c == int.class) return n.intValue();
            if (c == Float.class || c == float.class) return n.floatValue();
            if (c == Number.class) return n;
        }
        if (raw instanceof Boolean && (c == Boolean.class || c == boolean.class)) return raw;
        if (raw instanceof String && c == String.class) return raw;
        if (raw instanceof Map) {
            if (Map.class.isAssignableFrom(c)) {
                Map<String, Object> out = new HashMap<>();
                for (Map.Entry<String, Object> e : castMap(raw).entrySet())
                    out.put(e.getKey(), convert(e.getValue(), args != null ? args[1] : Object.class));
                return out;
            }
            Object plain = toPlain(raw);
            if (Collection.class.isAssignableFrom(c) && plain instanceof List) {
                List<Object> out = new ArrayList<>();
                for (Object x : (List<?>) plain) out.add(convert(toTree(x), args != null ? args[0] : Object.class));
                return out;
            }
            try {
                Constructor<?> k = c.getDeclaredConstructor();
                k.setAccessible(true);
                Object o = k.newInstance();
                // Only public fields are filled here, not setters, and keys with no matching field
                // are skipped silently, where the library logs a warning.
                for (Field f : c.getFields()) {
                    Object v = castMap(raw).get(f.getName());
                    if (v != null && !Modifier.isStatic(f.getModifiers())) f.set(o, convert(v, f.getGenericType()));
                }
                return o;
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Cannot build " + c.getName() + ": " + e);
            }
        }
        throw new DatabaseException("Failed to convert a value of type " + raw.getClass().getName() + " to " + c.getName());
    }
}
