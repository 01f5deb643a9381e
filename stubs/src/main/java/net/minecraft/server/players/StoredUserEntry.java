// Stand-in for Minecraft's net.minecraft.server.players.StoredUserEntry: only what the mod calls.
package net.minecraft.server.players;

import javax.annotation.Nullable;

import com.google.gson.JsonObject;

public abstract class StoredUserEntry<T> {
    @Nullable
    private final T user;

    public StoredUserEntry(@Nullable T user) {
        this.user = user;
    }

    @Nullable
    public T getUser() {
        return user;
    }

    protected abstract void serialize(JsonObject json);
}
