// Stand-in for Minecraft's net.minecraft.server.players.StoredUserList: only what the mod calls.
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Entries by user key, saved to and loaded from a JSON array file. add and remove save at once. */
public abstract class StoredUserList<K, V extends StoredUserEntry<K>> {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final File file;
    private final Map<String, V> map = new LinkedHashMap<>();

    public StoredUserList(File file) {
        this.file = file;
    }

    public void add(V entry) {
        synchronized (map) {
            map.put(getKeyForUser(entry.getUser()), entry);
        }
        trySave();
    }

    @Nullable
    public V get(K user) {
        synchronized (map) {
            return map.get(getKeyForUser(user));
        }
    }

    public void remove(K user) {
        synchronized (map) {
            map.remove(getKeyForUser(user));
        }
        trySave();
    }

    public void remove(StoredUserEntry<K> entry) {
        remove(entry.getUser());
    }

    public String[] getUserList() {
        synchronized (map) {
            return map.keySet().toArray(new String[0]);
        }
    }

    public Collection<V> getEntries() {
        synchronized (map) {
            return new ArrayList<>(map.values());
        }
    }

    protected String getKeyForUser(K user) {
        return user.toString();
    }

    protected boolean contains(K user) {
        synchronized (map) {
            return map.containsKey(getKeyForUser(user));
        }
    }

    protected abstract V createEntry(JsonObject json);

    private void trySave() {
        try {
            save();
        } catch (IOException e) {
            // Save errors are printed to standard error in this stub; Minecraft logs them instead.
            System.err.println("Could not save " + file + ": " + e);
        }
    }

    public void save() throws IOException {
        JsonArray array = new JsonArray();
        for (V entry : getEntries()) {
            JsonObject json = new JsonObject();
            entry.serialize(json);
            array.add(json);
        }
        File parent = file.getAbsoluteFile().getParentFile();
        // This stub creates missing parent folders before writing; Minecraft's save does not.
        if (parent != null) Files.createDirectories(parent.toPath());
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(array, out);
        }
    }

    /** Replaces the entries with the file's (nothing happens when there is no file). */
    public void load() throws IOException {
        if (!file.exists()) return;
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(in);
            synchronized (map) {
                // An empty file parses to JSON null here, so the entries are still cleared;
                // Minecraft keeps them when it reads no array.
                map.clear();
                if (root != null && root.isJsonArray()) {
                    for (JsonElement e : root.getAsJsonArray()) {
                        // This stub skips elements that are not objects; Minecraft's loader throws
                        // on them.
                        if (!e.isJsonObject()) continue;
                        V entry = createEntry(e.getAsJsonObject());
                        if (entry.getUser() != null) map.put(getKeyForUser(entry.getUser()), entry);
                    }
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Bad " + file + ": " + e.getMessage(), e);
        }
    }
}
