package com.ralvovo.viewer;

import com.ralvovo.protocol.PetOut;
import com.ralvovo.protocol.PresenceEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Viewer-side fan-out for streamer content coming from the player server. Caches the latest HUD per
 * streamer so a viewer who arrives after the HUD was sent still gets it, computes "what is this viewer
 * watching", and sends them only that streamer's content. Also pushes each viewer's live info and
 * voice list.
 */
public final class WatchRelay {

    /**
     * streamer UUID -> the latest HUD tag; kept even when the HUD may not be relayed, so a later
     * permission grant can use it.
     */
    private static final Map<UUID, CompoundTag> huds = new HashMap<>();
    /** viewer UUID -> the UUID of the entity their camera was last on. */
    private static final Map<UUID, UUID> lastCamera = new HashMap<>();
    /** viewer UUID -> the last live info actually sent (resend only on change). */
    private static final Map<UUID, com.ralvovo.network.SimpPayloads.LiveInfo> sentLive = new HashMap<>();
    /** viewer UUID -> the last voice list actually sent (resend only on change). */
    private static final Map<UUID, List<com.ralvovo.network.SimpPayloads.VoiceRow>> sentVoice = new HashMap<>();
    /**
     * Replaced as a whole with an immutable copy, never changed in place.
     */
    private static List<PetOut> pets = List.of();
    /** Live info is pushed once every this many ticks. */
    private static final int LIVE_PERIOD_TICKS = 20;
    private static int tickCounter = 0;

    private WatchRelay() {
    }

    /** Cache + relay a streamer's HUD to the viewers watching them (permission-gated). */
    public static void onHud(net.minecraft.server.MinecraftServer server, UUID streamer, CompoundTag hud) {
        huds.put(streamer, hud);
        // Flag 4 gates HUD relay, and the same check runs again in tick() before a cached HUD is
        // sent.
        if (!StreamerSettings.allows(streamer, 4)) {
            return; // streamer doesn't allow HUD relay
        }
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            if (cameraUuid(viewer) instanceof UUID cam && cam.equals(streamer)) {
                com.ralvovo.network.SimpNetwork.sendStreamerHud(viewer, streamer, hud);
            }
        }
    }

    /** Replace the latest pet snapshot. */
    public static void onPetsOut(List<PetOut> latest) {
        pets = List.copyOf(latest);
    }

    /**
     * Per-tick: send the cached HUD to viewers whose camera moved to another streamer, and periodically
     * push live and voice info.
     */
    public static void tick(net.minecraft.server.MinecraftServer server) {
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            UUID cam = cameraUuid(viewer);
            // Records the current camera and fetches the previous one in a single map call; a
            // viewer on their own camera has their entry removed, so returning to the same
            // streamer later counts as a change.
            UUID prev = cam == null ? lastCamera.remove(viewer.getUUID()) : lastCamera.put(viewer.getUUID(), cam);
            // The cached HUD is sent only when the camera lands on a new entity, not on every
            // tick.
            if (cam != null && !cam.equals(prev) && huds.get(cam) instanceof CompoundTag hud
                    && StreamerSettings.allows(cam, 4)) {
                com.ralvovo.network.SimpNetwork.sendStreamerHud(viewer, cam, hud);
            }
        }
        // Periodically push each viewer's personalized live info (streamers + their pets) and voice list,
        // resending only when it actually changed.
        if (++tickCounter % LIVE_PERIOD_TICKS == 0) {
            // Pets are the same for everyone — build the row list once. A pet is viewable when it has a
            // puppet here.
            List<com.ralvovo.network.SimpPayloads.PetRow> petRows = new ArrayList<>();
            for (PetOut p : pets) {
                petRows.add(new com.ralvovo.network.SimpPayloads.PetRow(p.owner(), p.ownerName(), p.petName(),
                        p.entity(), p.nearPlayer(), Math.round(p.nearDistance()),
                        PuppetManager.puppet(p.entity()) != null));
            }
            List<PresenceEntry> presence = PresenceStore.get().snapshot();
            for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
                // Streamers, with per-viewer capability flags (block list + streamer settings).
                List<com.ralvovo.network.SimpPayloads.StreamerRow> streamers = new ArrayList<>();
                for (PresenceEntry p : presence) {
                    streamers.add(new com.ralvovo.network.SimpPayloads.StreamerRow(p.uuid(), p.name(),
                            p.dimension(), flagsFor(p.uuid(), viewer)));
                }
                var live = new com.ralvovo.network.SimpPayloads.LiveInfo(streamers, petRows);
                // Record equality compares the row lists by value, so an identical snapshot is not
                // sent again.
                if (!live.equals(sentLive.get(viewer.getUUID()))) {
                    sentLive.put(viewer.getUUID(), live);
                    com.ralvovo.network.SimpNetwork.sendLiveInfo(viewer, live);
                }

                // Voice groups for this viewer.
                List<com.ralvovo.network.SimpPayloads.VoiceRow> voice = new ArrayList<>();
                for (com.ralvovo.voice.VoiceBridge.Row r : com.ralvovo.voice.VoiceBridge.rowsFor(viewer)) {
                    voice.add(new com.ralvovo.network.SimpPayloads.VoiceRow(
                            r.group(), r.name(), r.members(), r.invited(), r.joined()));
                }
                if (!voice.equals(sentVoice.get(viewer.getUUID()))) {
                    sentVoice.put(viewer.getUUID(), voice);
                    com.ralvovo.network.SimpNetwork.sendVoiceInfo(viewer, voice);
                }
            }
            // HUDs of streamers whose player puppet is gone are pruned only on this periodic pass.
            huds.keySet().removeIf(uuid -> PuppetManager.playerPuppet(uuid) == null);
        }
    }

    public static void forget(UUID viewer) {
        lastCamera.remove(viewer);
        sentLive.remove(viewer);
        sentVoice.remove(viewer);
    }

    /** Drop all cached relay state. */
    public static void clear() {
        huds.clear();
        lastCamera.clear();
        sentLive.clear();
        sentVoice.clear();
        pets = List.of();
        tickCounter = 0;
    }

    /** The capability flags this viewer gets for one streamer, from the live permission mirror. */
    private static byte flagsFor(UUID streamer, ServerPlayer viewer) {
        boolean blocked = StreamerSettings.blocks(streamer, viewer.getUUID());
        int f = 0;
        // Bit 1 (watch) also needs a player puppet, matching the candidate filter in
        // SpectateService.streamers().
        if (PuppetManager.playerPuppet(streamer) != null && StreamerSettings.allows(streamer, 2)) {
            f |= com.ralvovo.network.SimpPayloads.StreamerRow.WATCH;
        }
        if (StreamerSettings.allows(streamer, 4)) {
            f |= com.ralvovo.network.SimpPayloads.StreamerRow.HUD;
        }
        // Being blocked clears bits 4 and 8 only; bit 0x20 tells the client the viewer is blocked.
        if (!blocked && StreamerSettings.allows(streamer, 8)) {
            f |= com.ralvovo.network.SimpPayloads.StreamerRow.SOUNDS;
        }
        if (!blocked && StreamerSettings.allows(streamer, 16)) {
            f |= com.ralvovo.network.SimpPayloads.StreamerRow.HATS;
        }
        if (StreamerSettings.allows(streamer, 1)) { // global, not block-gated
            f |= com.ralvovo.network.SimpPayloads.StreamerRow.VOICE;
        }
        if (blocked) {
            f |= com.ralvovo.network.SimpPayloads.StreamerRow.BLOCKED_YOU;
        }
        return (byte) f;
    }

    private static UUID cameraUuid(ServerPlayer viewer) {
        Entity cam = viewer.getCamera();
        // Null means the viewer is on their own camera.
        return cam == viewer ? null : cam.getUUID();
    }
}
