package com.ralvovo.viewer;

import com.ralvovo.protocol.PresenceEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Spectator control on the viewer server. Lets spectating viewers watch a streamer through the eyes of
 * that streamer's puppet, cycle between streamers, or follow another puppet, and keeps each following
 * viewer's camera attached to the followed puppet.
 */
public final class SpectateService {

    public static final byte STOP = 0;
    public static final byte NEXT = 1;
    public static final byte PREV = 2;
    public static final byte TOGGLE = 3;
    public static final byte WATCH = 4;
    public static final byte DRIVE = 5;

    /** Ticks the camera stays detached after moving near a target, before it attaches. */
    private static final int ATTACH_DELAY_TICKS = 10;
    /** A viewer farther than this from the target (or in another level) is teleported to it first. */
    private static final double ATTACH_RANGE = 64.0;

    /** viewer UUID -> streamer UUID they are currently watching. */
    private static final Map<UUID, UUID> following = new HashMap<>();
    /** viewer UUID -> ticks left until this viewer's camera attaches to their target. */
    private static final Map<UUID, Integer> attachIn = new HashMap<>();
    /** viewer UUID -> the puppet currently driving their camera (null = free-flying). */
    private static final Map<UUID, Entity> attachedTo = new HashMap<>();

    private SpectateService() {
    }

    /**
     * Entry point for a viewer's spectate action; non-spectators are ignored. TOGGLE starts
     * cycling when the viewer follows nobody and stops otherwise; STOP always stops. Any other
     * action byte falls into the cycle branch and steps forward.
     */
    public static void handle(ServerPlayer viewer, byte action, UUID target) {
        if (!viewer.isSpectator()) {
            return;
        }
        UUID current = following.get(viewer.getUUID());

        // Only STOP, or TOGGLE while already following someone, reaches stop() below; everything
        // else is handled in this block and returns.
        if (action != STOP && (action != TOGGLE || current == null)) {
            if (action == DRIVE) {
                // Drive: follow a puppet that isn't a player copy.
                Entity puppet = PuppetManager.puppet(target);
                // Player puppets (FakePlayer) are refused here, so DRIVE only follows non-player
                // puppets and is not gated by the streamer's watch permission.
                if (puppet == null || puppet instanceof net.neoforged.neoforge.common.util.FakePlayer) {
                    return;
                }
                following.put(viewer.getUUID(), target);
                // Clearing attachedTo keeps tick() from reading the camera drop that moveNear
                // causes as the viewer leaving on purpose.
                attachedTo.remove(viewer.getUUID());
                moveNear(viewer, puppet);
                return;
            }
            if (action == WATCH) {
                // Watch: snap onto exactly this streamer. Permission-gated.
                Entity puppet = PuppetManager.puppet(target);
                if (puppet == null) {
                    viewer.displayClientMessage(Component.literal("They aren't visible right now.")
                            .withStyle(ChatFormatting.YELLOW), true);
                    return;
                }
                if (!watchable(target)) {
                    viewer.displayClientMessage(Component.literal(
                            puppet.getName().getString() + " doesn't let viewers watch through their eyes.")
                            .withStyle(ChatFormatting.YELLOW), true);
                    return;
                }
                watch(viewer, target, puppet.getName().getString());
                return;
            }
            // Cycle through the streamers that can be watched.
            List<PresenceEntry> candidates = streamers();
            if (candidates.isEmpty()) {
                viewer.displayClientMessage(Component.literal("Nobody is playing right now.")
                        .withStyle(ChatFormatting.YELLOW), true);
                return;
            }
            // Stays -1 when the viewer follows nobody or a streamer no longer in the list, so NEXT
            // lands on index 0 and PREV on the last entry.
            int index = -1;
            for (int i = 0; i < candidates.size(); i++) {
                if (candidates.get(i).uuid().equals(current)) {
                    index = i;
                }
            }
            int step = action == PREV ? -1 : 1;
            // floorMod wraps both ends: with 3 candidates, PREV from index 0 gives floorMod(-1, 3)
            // = 2, and NEXT from index -1 gives 0.
            PresenceEntry next = candidates.get(Math.floorMod(index + step, candidates.size()));
            watch(viewer, next.uuid(), next.name());
            return;
        }

        stop(viewer);
    }

    /**
     * Per-tick maintenance: detach viewers whose camera is on a streamer who no longer allows watching,
     * and move following viewers near their target and attach the camera once the delay has passed.
     */
    public static void tick(MinecraftServer server) {
        // A viewer whose camera sits on the puppet of a streamer who no longer allows watching is detached.
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            // Covers cameras set by any path, not only following, so a streamer revoking watch
            // permission takes effect within a tick.
            Entity cam = viewer.getCamera();
            if (cam != viewer && cam instanceof net.neoforged.neoforge.common.util.FakePlayer
                    && !watchable(cam.getUUID())) {
                forget(viewer.getUUID());
                viewer.setCamera(viewer);
                viewer.displayClientMessage(Component.literal(
                        cam.getName().getString() + " doesn't let viewers watch through their eyes.")
                        .withStyle(ChatFormatting.YELLOW), true);
            }
        }
        // The iterator is needed so entries can be removed while walking the map.
        var it = following.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer viewer = server.getPlayerList().getPlayer(e.getKey());
            // A viewer who left or stopped spectating loses all three maps' entries, so stale
            // state never outlives them.
            if (viewer == null || !viewer.isSpectator()) {
                it.remove();
                attachIn.remove(e.getKey());
                attachedTo.remove(e.getKey());
                continue;
            }
            Entity target = PuppetManager.puppet(e.getValue());
            Integer wait = attachIn.get(e.getKey());
            if (wait != null) {
                // Moved near the target, camera held off it for a few ticks; then latch on.
                if (wait > 0) {
                    attachIn.put(e.getKey(), wait - 1);
                    continue;
                }
                attachIn.remove(e.getKey());
                // If the puppet vanished during the delay, the viewer stays following and
                // unattached; the final branch retries moveNear once it reappears.
                if (target != null) {
                    viewer.setCamera(target);
                    attachedTo.put(e.getKey(), target);
                }
                continue;
            }
            Entity attached = attachedTo.get(e.getKey());
            // Compared by identity: a puppet that was replaced is a different Entity object even
            // though the streamer UUID is the same.
            if (viewer.getCamera() == viewer && attached != null) {
                // Camera dropped back to the viewer: if the puppet is unchanged they left on purpose, so
                // stop following; otherwise the puppet was replaced, so move to the new one.
                if (target == attached) {
                    it.remove();
                    attachedTo.remove(e.getKey());
                    continue;
                }
                attachedTo.remove(e.getKey());
                if (target != null) {
                    moveNear(viewer, target);
                }
                continue;
            }
            // Also covers a following viewer whose target had no puppet when watch() ran.
            if (attached == null && target != null) {
                moveNear(viewer, target); // not attached yet: move to the target
            }
        }
    }

    /** Forget a viewer's spectate state (disconnect). */
    public static void forget(UUID viewer) {
        following.remove(viewer);
        attachIn.remove(viewer);
        attachedTo.remove(viewer);
    }

    public static void clear() {
        following.clear();
        attachIn.clear();
        attachedTo.clear();
    }

    /**
     * Start following a streamer: move the viewer near their puppet; the camera attaches after a short
     * delay (see {@link #tick}).
     */
    private static void watch(ServerPlayer viewer, UUID streamer, String name) {
        // attachedTo is cleared for the same reason as in DRIVE: the detach in moveNear must not
        // count as a deliberate exit.
        following.put(viewer.getUUID(), streamer);
        attachedTo.remove(viewer.getUUID());
        Entity puppet = PuppetManager.puppet(streamer);
        if (puppet != null) {
            moveNear(viewer, puppet);
        }
        viewer.displayClientMessage(Component.literal("Watching " + name
                + " — Shift for free cam, [ ] to switch")
                .withStyle(ChatFormatting.AQUA), true);
    }

    private static void stop(ServerPlayer viewer) {
        forget(viewer.getUUID());
        viewer.setCamera(viewer); // release the puppet and return to their own spectator camera
        viewer.displayClientMessage(Component.literal("Free cam — fly anywhere. F to watch again.")
                .withStyle(ChatFormatting.GRAY), true);
    }

    /**
     * Detach the viewer's camera, teleport them to the target if it is in another level or out of range,
     * and start the delay before the camera attaches.
     */
    private static void moveNear(ServerPlayer viewer, Entity target) {
        viewer.setCamera(viewer); // detach from any current puppet before moving
        // A short hop within range is left to the client; the +1 on Y puts the viewer just above
        // the target.
        if (viewer.level() != target.level() || viewer.distanceTo(target) > ATTACH_RANGE) {
            viewer.teleportTo((net.minecraft.server.level.ServerLevel) target.level(),
                    target.getX(), target.getY() + 1, target.getZ(),
                    target.getYRot(), target.getXRot());
        }
        // Restarting the delay on every call means repeated moveNear calls keep postponing the
        // attach.
        attachIn.put(viewer.getUUID(), ATTACH_DELAY_TICKS);
    }

    private static boolean watchable(UUID streamer) {
        // Flag 2 is the same bit WatchRelay tests to set the watchable capability.
        return StreamerSettings.allows(streamer, 2);
    }

    /** Streamers who are online AND allow viewers to watch through their eyes. */
    private static List<PresenceEntry> streamers() {
        List<PresenceEntry> out = new ArrayList<>();
        // Only streamers with a player puppet here and watch permission are listed. Sorting by
        // name case-insensitively keeps the cycle order stable between calls.
        for (PresenceEntry p : PresenceStore.get().snapshot()) {
            if (PuppetManager.playerPuppet(p.uuid()) != null && watchable(p.uuid())) {
                out.add(p);
            }
        }
        out.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return out;
    }
}
