// Stand-in for Minecraft's net.minecraft.server.players.UserWhiteList: only what the mod calls.
package net.minecraft.server.players;

import java.io.File;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

/** Whitelisted profiles, keyed by UUID. */
public class UserWhiteList extends StoredUserList<GameProfile, UserWhiteListEntry> {
    public UserWhiteList(File file) {
        super(file);
    }

    @Override
    protected UserWhiteListEntry createEntry(JsonObject json) {
        return new UserWhiteListEntry(json);
    }

    public boolean isWhiteListed(GameProfile profile) {
        return contains(profile);
    }

    /** The names of the whitelisted players. */
    @Override
    public String[] getUserList() {
        return getEntries().stream().map(e -> e.getUser().getName()).toArray(String[]::new);
    }

    @Override
    protected String getKeyForUser(GameProfile profile) {
        return profile.getId().toString();
    }
}
