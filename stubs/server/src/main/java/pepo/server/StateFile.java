// Part of the replacement backend server (stand-in for the app's API): the optional state file (setting pepo.state /
// PEPO_STATE). The Store's fields are written as plain JSON (its entities are plain fields, ids, sets and maps) and read back
// on start; uploaded bytes go to "<file>.files/<key>". URLs made with an earlier base (another port) are rewritten on load.
package pepo.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.*;

class StateFile {
    private final Store st;
    private final Path path;

    StateFile(Store st, Path path) { this.st = st; this.path = path; }
    boolean on() { return path != null; }

    private static boolean saved(Field f) {
        int m = f.getModifiers();
        return !Modifier.isStatic(m) && !f.isSynthetic() && f.getType() != byte[].class
                && !List.of("random", "base", "hub").contains(f.getName()) && f.getType() != SocketHub.class;
    }

    /** Called with the store locked. */
    void save() {
        if (path == null) return;
        try {
            JSONObject o = ((JSONObject) encode(st)).put("base", st.base);
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            if (path.getParent() != null) Files.createDirectories(path.getParent());
            Files.writeString(tmp, o.toString());
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) { System.err.println("pepo.state: not saved: " + e); }
    }

    void saveFile(String key, byte[] bytes) {
        if (path == null) return;
        try {
            Path dir = path.resolveSibling(path.getFileName() + ".files");
            Files.createDirectories(dir);
            Files.write(dir.resolve(key), bytes);
        } catch (Exception e) { System.err.println("pepo.state: upload not saved: " + e); }
    }

    /** The store as the state file holds it (called with the store locked). */
    String json() {
        try { return encode(st).toString(); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    /** Called with the store locked, before the server answers anything. */
    void load() {
        if (path == null || !Files.exists(path)) return;
        try {
            String text = Files.readString(path);
            String old = new JSONObject(text).optString("base");
            if (!old.isEmpty() && !old.equals(st.base)) text = text.replace(old, st.base);
            JSONObject o = new JSONObject(text);
            List<Field> fields = new ArrayList<>(Arrays.stream(Store.class.getDeclaredFields()).filter(StateFile::saved).toList());
            fields.sort(Comparator.comparing(f -> f.getType().isPrimitive())); // counters last: making entities bumps them
            for (Field f : fields) if (o.has(f.getName())) set(f, st, o.get(f.getName()));
            Path dir = path.resolveSibling(path.getFileName() + ".files");
            for (Map.Entry<String, Store.Upload> e : st.uploads.entrySet())
                if (Files.exists(dir.resolve(e.getKey()))) e.getValue().bytes = Files.readAllBytes(dir.resolve(e.getKey()));
            System.out.println("pepo.state: loaded " + path + " (" + st.users.size() + " users, " + st.convs.size() + " channels, " + st.msgs.size() + " messages)");
        } catch (Exception e) { throw new IllegalStateException("pepo.state: can't read " + path, e); }
    }

    private Object encode(Object v) throws IllegalAccessException {
        if (v == null) return JSONObject.NULL;
        if (v instanceof Number || v instanceof String || v instanceof Boolean || v instanceof JSONObject) return v;
        if (v instanceof Map<?, ?> m) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : m.entrySet()) o.put(String.valueOf(e.getKey()), encode(e.getValue()));
            return o;
        }
        if (v instanceof Collection<?> c) {
            JSONArray a = new JSONArray();
            for (Object x : c) a.put(encode(x));
            return a;
        }
        JSONObject o = new JSONObject();
        for (Field f : v.getClass().getDeclaredFields()) if (saved(f)) { f.setAccessible(true); o.put(f.getName(), encode(f.get(v))); }
        return o;
    }

    private void set(Field f, Object owner, Object json) throws Exception {
        f.setAccessible(true);
        Object cur = f.get(owner);
        Object v = decode(f.getGenericType(), json, cur instanceof Map || cur instanceof Collection ? cur : null);
        if (v != cur) f.set(owner, v);
    }

    @SuppressWarnings("unchecked")
    private Object decode(Type t, Object json, Object into) throws Exception {
        if (json == JSONObject.NULL) return null;
        Class<?> c = (Class<?>) (t instanceof ParameterizedType p ? p.getRawType() : t);
        String s = String.valueOf(json);
        if (c == long.class || c == Long.class) return Long.parseLong(s);
        if (c == int.class || c == Integer.class) return Integer.parseInt(s);
        if (c == double.class || c == Double.class) return Double.parseDouble(s);
        if (c == boolean.class || c == Boolean.class) return Boolean.parseBoolean(s);
        if (c == String.class) return s;
        if (c == JSONObject.class) return json;
        Type[] args = t instanceof ParameterizedType p ? p.getActualTypeArguments() : new Type[0];
        if (Map.class.isAssignableFrom(c)) {
            Map<Object, Object> m = into != null ? (Map<Object, Object>) into : new LinkedHashMap<>();
            m.clear();
            JSONObject o = (JSONObject) json;
            for (String k : o.keySet()) m.put(decode(args[0], k, null), decode(args[1], o.get(k), null));
            return m;
        }
        if (Collection.class.isAssignableFrom(c)) {
            Collection<Object> col = into != null ? (Collection<Object>) into : Set.class.isAssignableFrom(c) ? new LinkedHashSet<>() : new ArrayList<>();
            col.clear();
            for (Object x : (JSONArray) json) col.add(decode(args[0], x, null));
            return col;
        }
        Object o = Modifier.isStatic(c.getModifiers()) ? c.getDeclaredConstructor().newInstance() : c.getDeclaredConstructor(Store.class).newInstance(st);
        JSONObject j = (JSONObject) json;
        for (Field f : c.getDeclaredFields()) if (saved(f) && j.has(f.getName())) set(f, o, j.get(f.getName()));
        return o;
    }
}
