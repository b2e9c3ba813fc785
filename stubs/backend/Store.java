/*
 * Part of the stand-in backend (see Backend): what the app sends, kept in memory as JSON rows per table.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Store {

    private final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
    private long nextId = 1000;

    public synchronized long newId() {
        return ++nextId;
    }

    /** Adds row to table; when it has no idKey yet it gets a new id. Returns the row. */
    public synchronized JSONObject insert(String table, String idKey, JSONObject row) {
        try {
            if (idKey != null && row.optLong(idKey, 0) == 0) {
                row.put(idKey, newId());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        rows(table).add(row);
        return row;
    }

    private List<JSONObject> rows(String table) {
        List<JSONObject> list = tables.get(table);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            tables.put(table, list);
        }
        return list;
    }

    public synchronized List<JSONObject> all(String table) {
        return new ArrayList<JSONObject>(rows(table));
    }

    /** Rows whose key holds value (compared as text). */
    public synchronized List<JSONObject> where(String table, String key, Object value) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject row : rows(table)) {
            if (row.has(key) && String.valueOf(row.opt(key)).equals(String.valueOf(value))) {
                out.add(row);
            }
        }
        return out;
    }

    public synchronized JSONObject find(String table, String key, Object value) {
        List<JSONObject> found = where(table, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    public synchronized boolean remove(String table, String key, Object value) {
        return rows(table).removeAll(where(table, key, value));
    }

    /**
     * One page of rows, newest (highest idKey) first, after the app's cursor {direction, maxId, minId}: direction 2
     * gives the rows older than minId, anything else the newest. Puts the rows under listKey and the next cursor
     * under "page" into data.
     */
    public static JSONObject page(List<JSONObject> rows, final String idKey, JSONObject cursor, int limit,
            JSONObject data, String listKey) throws Exception {
        List<JSONObject> sorted = new ArrayList<JSONObject>(rows);
        Collections.sort(sorted, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong(idKey), a.optLong(idKey));
            }
        });
        int direction = cursor == null ? 1 : cursor.optInt("direction", 1);
        long minId = cursor == null ? 0 : cursor.optLong("minId", 0);
        JSONArray out = new JSONArray();
        for (JSONObject row : sorted) {
            if (out.length() >= (limit <= 0 ? Integer.MAX_VALUE : limit)) {
                break;
            }
            if (direction == 2 && minId > 0 && row.optLong(idKey) >= minId) {
                continue;
            }
            out.put(row);
        }
        JSONObject page = new JSONObject();
        page.put("direction", 2);
        page.put("maxId", out.length() > 0 ? out.getJSONObject(0).optLong(idKey) : 0);
        page.put("minId", out.length() > 0 ? out.getJSONObject(out.length() - 1).optLong(idKey) : minId);
        data.put(listKey, out);
        data.put("page", page);
        return data;
    }
}
