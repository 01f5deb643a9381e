// Stand-in for NeoForge's net.neoforged.fml.ModList: the ids of the mods the host runner has present.
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Host side: marks a mod as present (ModContainer does this for its own id). */
    public void add(String modId) {
        loaded.add(modId);
    }

    public void remove(String modId) {
        loaded.remove(modId);
    }
}
