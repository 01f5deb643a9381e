// Stand-in for Minecraft's net.minecraft.server.players.ServerOpList: only what the mod calls.
package net.minecraft.server.players;

import java.io.File;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

/** Operators with their permission levels, keyed by UUID. */
public class ServerOpList extends StoredUserList<GameProfile, ServerOpListEntry> {
    public ServerOpList(File file) {
        super(file);
    }

    @Override
    protected ServerOpListEntry createEntry(JsonObject json) {
        return new ServerOpListEntry(json);
    }

    public boolean isOp(GameProfile profile) {
        return contains(profile);
    }

    @Override
    public String[] getUserList() {
        return getEntries().stream().map(e -> e.getUser().getName()).toArray(String[]::new);
    }

    @Override
    protected String getKeyForUser(GameProfile profile) {
        return profile.getId().toString();
    }
}
