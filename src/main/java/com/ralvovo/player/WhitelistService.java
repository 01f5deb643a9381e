package com.ralvovo.player;

import com.mojang.authlib.GameProfile;
import com.ralvovo.RalvoVo;
import com.ralvovo.account.Account;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.UserWhiteList;
import net.minecraft.server.players.UserWhiteListEntry;

/** Manages the server's vanilla Minecraft whitelist: listing, adding and
 *  removing players by name. */
public final class WhitelistService {
    private WhitelistService() {}

    /** Whitelisted player names, sorted case-insensitively. */
    public static List<String> listNames(MinecraftServer server) {
        String[] names = server.getPlayerList().getWhiteList().getUserList();
        List<String> out = new ArrayList<>(Arrays.asList(names));
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /** Whether the server currently has whitelist enforcement on. */
    public static boolean isUsingWhitelist(MinecraftServer server) {
        return server.getPlayerList().isUsingWhitelist();
    }

    /** Resolves {@code rawName} to a profile and adds it to the whitelist.
     *  Rejects names that don't resolve. Returns a status string; a leading
     *  "!" marks an error. */
    public static String add(MinecraftServer server, String rawName) {
        String name = normalize(rawName);
        if (name == null) return "!Enter a valid Minecraft username.";
        GameProfile profile = resolve(server, name);
        if (profile == null) {
            // Reached only when the name is in neither the profile cache nor the account store and
            // the server requires authentication.
            return "!Unknown player \"" + name + "\". Have them join the viewer once first, then try again.";
        }
        PlayerList list = server.getPlayerList();
        UserWhiteList whitelist = list.getWhiteList();
        // Checking first keeps a duplicate add from rewriting the file and logging a second time.
        if (whitelist.isWhiteListed(profile)) {
            return "!" + profile.getName() + " is already whitelisted.";
        }
        // The change is in memory; if save fails it is only logged, and success is still reported.
        whitelist.add(new UserWhiteListEntry(profile));
        save(whitelist);
        RalvoVo.LOGGER.info("Whitelist add {} ({})", profile.getName(), profile.getId());
        return "Whitelisted " + profile.getName() + ". They can transfer to the player server.";
    }

    /** Removes the player whose name matches (case-insensitive). Resolves the
     *  current {@link GameProfile} so the profile keys the removal.
     *  Returns a status string; "!" prefix marks errors. */
    public static String remove(MinecraftServer server, String rawName) {
        String name = normalize(rawName);
        if (name == null) return "!Enter a valid Minecraft username.";
        GameProfile profile = resolve(server, name);
        if (profile == null) {
            // Fall back: scan the whitelist for a case-insensitive name match.
            for (String listed : listNames(server)) {
                if (listed.equalsIgnoreCase(name)) {
                    // This may also return null, which falls through to the error below.
                    profile = resolve(server, listed);
                    break;
                }
            }
        }
        if (profile == null) return "!Could not resolve player \"" + name + "\".";
        UserWhiteList whitelist = server.getPlayerList().getWhiteList();
        if (!whitelist.isWhiteListed(profile)) {
            return "!" + profile.getName() + " is not on the whitelist.";
        }
        // The entry is built from the resolved profile, so removal depends on its matching the
        // stored whitelist entry.
        whitelist.remove(new UserWhiteListEntry(profile));
        save(whitelist);
        RalvoVo.LOGGER.info("Whitelist remove {} ({})", profile.getName(), profile.getId());
        return "Removed " + profile.getName() + " from the whitelist.";
    }

    // ---- helpers ----

    @Nullable
    private static String normalize(String raw) {
        if (raw == null) return null;
        String name = raw.trim();
        // Accepts 1 to 16 letters, digits or underscores after trimming; anything else gives the
        // generic error.
        if (name.isEmpty() || name.length() > 16 || !name.matches("[A-Za-z0-9_]+")) return null;
        return name;
    }

    /** Resolves a username to a {@link GameProfile}. Checks the server's
     *  profile cache first, then the {@link AccountStore}, and finally falls
     *  back to a deterministic offline-mode profile when the server doesn't
     *  require authentication. */
    @Nullable
    private static GameProfile resolve(MinecraftServer server, String name) {
        GameProfileCache cache = server.getProfileCache();
        if (cache != null) {
            Optional<GameProfile> cached = cache.get(name);
            if (cached.isPresent()) return cached.get();
        }
        UUID known = AccountStore.get().findByName(name);
        if (known != null) {
            // Prefer the name the account store has; fall back to the typed one.
            Account account = AccountStore.get().get(known);
            // An account with an empty stored name falls back to the name as typed.
            String n = (account != null && !account.name.isEmpty()) ? account.name : name;
            GameProfile profile = new GameProfile(known, n);
            // Putting the built profile into the cache lets later lookups for the name skip the
            // account store.
            if (cache != null) cache.add(profile);
            return profile;
        }
        if (!server.usesAuthentication()) {
            GameProfile offline = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
            if (cache != null) cache.add(offline);
            return offline;
        }
        return null;
    }

    private static void save(UserWhiteList whitelist) {
        try {
            whitelist.save();
        } catch (Exception e) {
            RalvoVo.LOGGER.error("Failed to save whitelist: {}", e.toString());
        }
    }
}
