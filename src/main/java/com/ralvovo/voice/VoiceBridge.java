package com.ralvovo.voice;

import com.ralvovo.config.BridgeConfig;
import com.ralvovo.protocol.VoiceData;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/**
 * Entry point for the voice relay. Centralises the
 * "is Simple Voice Chat installed?" and "is the relay enabled?" checks so the
 * rest of the mod can call voice hooks unconditionally. The relay hooks are
 * inert when either is false.
 */
public final class VoiceBridge {

    /**
     * Static entry points only; never instantiated.
     */
    private VoiceBridge() {}

    /** Whether Simple Voice Chat is present on this server at all. */
    public static boolean installed() {
        // Checked on every call, so every method below is a no-op or returns its fallback when the
        // mod id "voicechat" is not loaded.
        return ModList.get().isLoaded("voicechat");
    }

    /** The relay is on: SVC installed and the operator hasn't turned it off. */
    public static boolean enabled() {
        // Installed is tested first, so the config value is read only when SVC is present.
        return installed() && BridgeConfig.RELAY_VOICE.get();
    }

    /**
     * Incoming relay traffic is dropped when the relay is off or SVC is missing.
     */
    public static void onFrame(MinecraftServer server, VoiceData.Frame frame) {
        if (enabled()) VoiceRelay.onFrame(server, frame);
    }

    public static void onGroups(MinecraftServer server, java.util.List<VoiceData.Group> groups) {
        if (enabled()) VoiceRelay.onGroups(server, groups);
    }

    public static void onTalkBack(MinecraftServer server, VoiceData.TalkBack talk) {
        if (enabled()) VoiceRelay.onTalkBack(server, talk);
    }

    public static void tick(MinecraftServer server) {
        if (enabled()) VoiceRelay.tick(server);
    }

    /**
     * Like the other relay hooks, does nothing unless enabled() holds.
     */
    public static void join(ServerPlayer viewer, java.util.UUID playerGroup) {
        if (enabled()) VoiceRelay.join(viewer, playerGroup);
    }

    /** Voice-group rows for {@code viewer}, or empty if the relay is off. */
    public static java.util.List<Row> rowsFor(ServerPlayer viewer) {
        return enabled() ? VoiceRelay.rowsFor(viewer) : java.util.List.of();
    }

    /** The group {@code viewer} is listening to, or nil if the relay is off. */
    public static java.util.UUID listeningTo(ServerPlayer viewer) {
        // NIL_UUID rather than null, so callers get a non-null value when the relay is off.
        return enabled() ? VoiceRelay.listeningTo(viewer) : net.minecraft.Util.NIL_UUID;
    }

    // --- available whenever SVC is installed, independent of RELAY_VOICE ---

    /** Whether {@code player} has the Simple Voice Chat client connected. */
    public static boolean connected(ServerPlayer player) {
        // Only needs SVC installed; works even when RELAY_VOICE is off.
        return installed() && VoiceRelay.connected(player);
    }

    /** Voice groups for {@code player}, or empty if SVC is absent. */
    public static java.util.List<GroupInfo> groupsFor(ServerPlayer player) {
        return installed() ? VoiceRelay.groupsFor(player) : java.util.List.of();
    }

    /** The voice group {@code player} is in, or null. */
    @Nullable
    public static UUID groupOf(ServerPlayer player) {
        // Null both when SVC is absent and when VoiceRelay reports no group.
        return installed() ? VoiceRelay.groupOf(player.getUUID()) : null;
    }

    /** Whether the password of {@code group} is known; false if SVC is absent. */
    public static boolean knowsPassword(java.util.UUID group) {
        return installed() && VoiceRelay.knowsPassword(group);
    }

    /** Creates a group; returns null on success or an error message. */
    @Nullable
    public static String create(ServerPlayer player, String name, String type, String password) {
        // A null result means success, so callers must treat any non-null string as the failure
        // message.
        return installed() ? VoiceRelay.create(player, name, type, password)
                : "Simple Voice Chat isn't installed on this server.";
    }

    /** Joins {@code player} into {@code group}. Null if OK, else an error message. */
    @Nullable
    public static String joinGroup(ServerPlayer player, java.util.UUID group, String password) {
        return installed() ? VoiceRelay.joinGroup(player, group, password)
                : "Simple Voice Chat isn't installed on this server.";
    }

    public static void leave(ServerPlayer player) {
        if (installed()) VoiceRelay.leave(player);
    }

    public static void clear() {
        if (installed()) VoiceRelay.clear();
    }

    /**
     * A group as offered to one viewer, with its member count and that viewer's invited and joined
     * flags.
     */
    public record Row(java.util.UUID group, String name, int members, boolean invited, boolean joined) {}

    /** A group member. */
    public record Member(java.util.UUID uuid, String name) {}

    /** A voice group with its members. */
    public record GroupInfo(java.util.UUID id, String name, String type, boolean password, boolean hidden,
            java.util.List<Member> members) {}
}
