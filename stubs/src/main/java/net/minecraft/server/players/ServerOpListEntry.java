// Stand-in for Minecraft's net.minecraft.server.players.ServerOpListEntry: only what the mod calls.
package net.minecraft.server.players;

import java.util.UUID;

import javax.annotation.Nullable;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

public class ServerOpListEntry extends StoredUserEntry<GameProfile> {
    private final int level;
    private final boolean bypassesPlayerLimit;

    public ServerOpListEntry(GameProfile profile, int level, boolean bypassesPlayerLimit) {
        super(profile);
        this.level = level;
        this.bypassesPlayerLimit = bypassesPlayerLimit;
    }

    public ServerOpListEntry(JsonObject json) {
        super(profileFrom(json));
        this.level = json.has("level") ? json.get("level").getAsInt() : 0;
        this.bypassesPlayerLimit = json.has("bypassesPlayerLimit") && json.get("bypassesPlayerLimit").getAsBoolean();
    }

    public int getLevel() {
        return level;
    }

    @Override
    protected void serialize(JsonObject json) {
        // This stub writes level and bypassesPlayerLimit even when the user is null; Minecraft
        // writes them only alongside the uuid and name.
        profileTo(getUser(), json);
        json.addProperty("level", level);
        json.addProperty("bypassesPlayerLimit", bypassesPlayerLimit);
    }

    @Nullable
    static GameProfile profileFrom(JsonObject json) {
        if (!json.has("uuid") || !json.has("name")) return null;
        try {
            return new GameProfile(UUID.fromString(json.get("uuid").getAsString()), json.get("name").getAsString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static void profileTo(@Nullable GameProfile profile, JsonObject json) {
        if (profile == null) return;
        json.addProperty("uuid", profile.getId().toString());
        json.addProperty("name", profile.getName());
    }
}
