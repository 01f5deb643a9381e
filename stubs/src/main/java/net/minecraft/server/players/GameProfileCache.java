// Stand-in for Minecraft's net.minecraft.server.players.GameProfileCache: only what the mod calls.
package net.minecraft.server.players;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

/** Profiles seen on this server (players add themselves on joining), by name and by UUID. */
public class GameProfileCache {
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();
    private final Map<UUID, GameProfile> byUuid = new ConcurrentHashMap<>();

    public GameProfileCache() {
    }

    public void add(GameProfile profile) {
        GameProfile old = byUuid.put(profile.getId(), profile);
        if (old != null) byName.remove(old.getName().toLowerCase(Locale.ROOT), old);
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }

    /** By name, ignoring case. */
    public Optional<GameProfile> get(String name) {
        // A name not seen gives empty, unlike Minecraft, which asks the profile service.
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }

    public Optional<GameProfile> get(UUID uuid) {
        return Optional.ofNullable(byUuid.get(uuid));
    }
}
