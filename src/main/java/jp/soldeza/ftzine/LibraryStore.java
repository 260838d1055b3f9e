/*
 * Keeps a guest's saved items in memory, mirrored to private SharedPreferences as one JSON array
 * under "items". The constructor loads the array once. toggle adds or removes an item by key,
 * writes the whole new list synchronously, and only then swaps it into memory, so memory never
 * runs ahead of storage.
 */
package jp.soldeza.ftzine;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LibraryStore {
    private final SharedPreferences preferences;
    private final LinkedHashMap<String, Content.Item> saved = new LinkedHashMap<>();
    /**
     * Set when the stored JSON cannot be parsed; toggle then refuses every change, leaving the
     * unreadable stored value in place.
     */
    private boolean damaged;

    LibraryStore(Context context) {
        preferences = context.getSharedPreferences("ftz.android.guest-library.v1", Context.MODE_PRIVATE);
        try {
            JSONArray array = new JSONArray(preferences.getString("items", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject in = array.getJSONObject(i);
                Content.Item item = new Content.Item(in.getString("id"), in.getString("title"),
                        in.optString("subtitle"), Content.safeUrl(in.optString("imageUrl")),
                        Content.safeUrl(in.optString("url")), in.getString("kind"));
                // Entries sharing a key collapse into the last one read, in the first one's
                // position.
                saved.put(item.key(), item);
            }
        } catch (JSONException ignored) {
            saved.clear(); damaged = true;
        }
    }

    synchronized boolean contains(Content.Item item) { return saved.containsKey(item.key()); }
    /**
     * Returns a copy, so callers cannot change the store or observe a later toggle.
     */
    synchronized List<Content.Item> items() { return new ArrayList<>(saved.values()); }

    boolean toggle(Content.Item item) {
        synchronized (this) {
            if (damaged) return false;
            LinkedHashMap<String, Content.Item> next = new LinkedHashMap<>(saved);
            if (next.containsKey(item.key())) next.remove(item.key());
            else next.put(item.key(), item);
            JSONArray array = new JSONArray();
            try {
                for (Content.Item value : next.values()) {
                    array.put(new JSONObject()
                            .put("id", value.id).put("title", value.title)
                            .put("subtitle", value.subtitle).put("imageUrl", value.imageUrl)
                            .put("url", value.url).put("kind", value.kind));
                }
            } catch (JSONException ignored) { return false; }
            // commit writes synchronously and reports failure; on false the in-memory map is left
            // untouched and the toggle reports no change.
            if (!preferences.edit().putString("items", array.toString()).commit()) return false;
            saved.clear(); saved.putAll(next); return true;
        }
    }
}
