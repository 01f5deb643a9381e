package com.ralvovo.viewer;

import com.ralvovo.link.BridgeLink;
import com.ralvovo.protocol.PresenceEntry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreAccess;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/**
 * Maintains the lobby's "Now Playing" sidebar scoreboard from {@link PresenceStore}.
 *
 * <p>The board is repainted only when marked dirty, when the presence revision
 * changes, or when the link state flips. Entries are name-only score holders
 * whose score is the row rank (first entry = highest).
 */
public final class LobbySidebar {
    private LobbySidebar() {}

    private static final String OBJECTIVE_ID = "simp_playing";

    /**
     * Volatile because markDirty is called from PresenceStore, which may run off the server
     * thread.
     */
    private static volatile boolean dirty = true;
    private static long lastRevision = -1L;
    /**
     * Starts as true, so an offline link at startup counts as a flip and forces a repaint.
     */
    private static boolean lastLinkUp = true;

    public static void markDirty() {
        dirty = true;
    }

    /** Called once per server tick; cheap no-op unless something changed. */
    public static void tick(MinecraftServer server) {
        boolean up = BridgeLink.get().isConnected();
        // A link flip changes both the title and whether rows show, so it forces a repaint.
        if (up != lastLinkUp) { lastLinkUp = up; dirty = true; }

        long rev = PresenceStore.get().revision();
        if (!dirty && rev == lastRevision) return;
        dirty = false;
        lastRevision = rev;
        refresh(server);
    }

    public static void clear(MinecraftServer server) {
        ServerScoreboard board = server.getScoreboard();
        Objective objective = board.getObjective(OBJECTIVE_ID);
        if (objective != null) {
            board.setDisplayObjective(DisplaySlot.SIDEBAR, null);
            board.removeObjective(objective);
        }
        dirty = true;
        // Reset so the next tick rebuilds the objective even if the revision has not moved.
        lastRevision = -1L;
    }

    private static void refresh(MinecraftServer server) {
        ServerScoreboard board = server.getScoreboard();
        boolean up = BridgeLink.get().isConnected();
        Component title = Component.literal(up ? "Now Playing" : "Offline");

        Objective objective = board.getObjective(OBJECTIVE_ID);
        if (objective == null) {
            objective = board.addObjective(OBJECTIVE_ID, ObjectiveCriteria.DUMMY, title,
                    ObjectiveCriteria.RenderType.INTEGER, true, null);
        } else {
            objective.setDisplayName(title);
        }
        board.setDisplayObjective(DisplaySlot.SIDEBAR, objective);

        List<PresenceEntry> entries = up ? PresenceStore.get().snapshot() : List.of();
        Set<String> keep = new HashSet<>();
        // Scores count down from the entry count; with 3 entries, the first row gets 3 and the
        // last gets 1, so the sidebar keeps snapshot order.
        int rank = entries.size();
        for (PresenceEntry entry : entries) {
            String line = trimName(entry.name());
            // Keys are the trimmed names, so two names that match in their first 40 characters
            // share one row.
            keep.add(line);
            ScoreAccess score = board.getOrCreatePlayerScore(ScoreHolder.forNameOnly(line), objective);
            score.set(rank--);
        }

        // Drop rows that left (or a link that went down) so stale names can't linger.
        for (ScoreHolder holder : List.copyOf(board.getTrackedPlayers())) {
            String name = holder.getScoreboardName();
            // Only holders that have a score in this objective are reset; scores in other
            // objectives stay as they are.
            if (!keep.contains(name) && board.getPlayerScoreInfo(holder, objective) != null) {
                board.resetSinglePlayerScore(holder, objective);
            }
        }

        // Empty state: one placeholder instead of a blank sidebar.
        ScoreHolder none = ScoreHolder.forNameOnly("(none)");
        if (entries.isEmpty()) {
            // Score 0 puts the placeholder below any rank; it is removed again as soon as there is
            // at least one entry.
            board.getOrCreatePlayerScore(none, objective).set(0);
        } else if (board.getPlayerScoreInfo(none, objective) != null) {
            board.resetSinglePlayerScore(none, objective);
        }
    }

    private static String trimName(String name) {
        // Keeps at most the first 40 characters.
        return name.length() <= 40 ? name : name.substring(0, 40);
    }
}
