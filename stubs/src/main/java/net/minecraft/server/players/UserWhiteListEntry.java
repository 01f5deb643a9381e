// Stand-in for Minecraft's net.minecraft.server.players.UserWhiteListEntry: only what the mod calls.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

public class UserWhiteListEntry extends StoredUserEntry<GameProfile> {
    public UserWhiteListEntry(GameProfile profile) {
        super(profile);
    }

    public UserWhiteListEntry(JsonObject json) {
        super(ServerOpListEntry.profileFrom(json));
    }

    @Override
    protected void serialize(JsonObject json) {
        ServerOpListEntry.profileTo(getUser(), json);
    }
}
