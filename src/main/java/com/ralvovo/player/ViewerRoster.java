package com.ralvovo.player;

import com.ralvovo.link.BridgeSession;
import com.ralvovo.protocol.RosterEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/** Live mirror of the viewer's voice roster.
 *
 *  <p>Holds one roster list per session and merges them into a single view.
 *  Callers ask {@link #get}/{@link #listening} without needing to know which
 *  session a listener is on; {@link #sessionOf} tells which session a given
 *  viewer is reached through. */
public final class ViewerRoster {
    /** How long after a speaker's last audio packet they still count as talking. */
    private static final long TALKING_MS = 400;

    /** Latest roster per panel — replaced wholesale on every snapshot. */
    private static final Map<BridgeSession, List<RosterEntry>> bySession = new ConcurrentHashMap<>();
    /** Which panel every listener sits on. Entries may be stale — {@link #sessionOf}
     *  checks the session is still authenticated. */
    private static final Map<UUID, BridgeSession> sessionOf = new ConcurrentHashMap<>();

    /** Merged view across every panel. */
    private static volatile List<RosterEntry> entries = List.of();
    private static final Map<UUID, Long> talkedAt = new ConcurrentHashMap<>();

    private ViewerRoster() {}

    /** Replaces {@code session}'s roster with the snapshot it just sent. */
    public static void replace(BridgeSession session, List<RosterEntry> latest) {
        // Ignore snapshots from sessions that have not authenticated.
        if (!session.isAuthenticated()) return;
        // The snapshot is copied, so later changes to the caller's list do not alter the stored
        // roster.
        List<RosterEntry> previous = bySession.put(session, List.copyOf(latest));
        // Route newcomers in the snapshot to this panel, and forget those who
        // are no longer in it.
        Set<UUID> before = new HashSet<>();
        if (previous != null) for (RosterEntry e : previous) before.add(e.viewer());
        Set<UUID> now = new HashSet<>();
        for (RosterEntry e : latest) {
            now.add(e.viewer());
            // Only viewers new to this panel are rerouted; a viewer already listed keeps any route
            // set by seen().
            if (!before.contains(e.viewer())) sessionOf.put(e.viewer(), session);
        }
        for (UUID gone : before) {
            // The two-argument remove only clears the route if it still points at this session, so
            // a viewer who moved to another panel keeps that route.
            if (!now.contains(gone)) sessionOf.remove(gone, session);
        }
        merge();
    }

    /** Forgets a panel outright, together with its routing entries. */
    public static void drop(BridgeSession session) {
        bySession.remove(session);
        // Compared by identity, matching how sessions key bySession.
        sessionOf.values().removeIf(s -> s == session);
        merge();
    }

    /** Records where {@code viewer} is listening from, without waiting for the
     *  next roster snapshot. */
    public static void seen(UUID viewer, BridgeSession session) {
        sessionOf.put(viewer, session);
    }

    /** The panel {@code viewer} is listening from, or null if unknown. Only an
     *  authenticated session is returned. */
    @Nullable
    public static BridgeSession sessionOf(UUID viewer) {
        BridgeSession s = sessionOf.get(viewer);
        // Routes to a session that lost authentication are treated as unknown without being
        // removed.
        return s != null && s.isAuthenticated() ? s : null;
    }

    /** Number of people a single panel reports listening on it. */
    public static int count(BridgeSession session) {
        return bySession.getOrDefault(session, List.of()).size();
    }

    /** Everybody currently listening, across all panels. */
    public static List<RosterEntry> all() { return entries; }

    /** @return the roster entry for {@code viewer}, or null if not listening. */
    @Nullable
    public static RosterEntry get(UUID viewer) {
        // Linear scan of the merged list; for several entries with one viewer in a single-panel
        // roster, the first one wins.
        for (RosterEntry e : entries) if (e.viewer().equals(viewer)) return e;
        return null;
    }

    /** Who is listening to {@code group}. */
    public static List<RosterEntry> listening(UUID group) {
        List<RosterEntry> out = new ArrayList<>();
        for (RosterEntry e : entries) if (e.group().equals(group)) out.add(e);
        return out;
    }

    /** Marks {@code viewer} as transmitting. */
    public static void talked(UUID viewer) {
        talkedAt.put(viewer, System.currentTimeMillis());
    }

    /** @return whether {@code viewer} has sent audio within the last {@link #TALKING_MS}. */
    public static boolean isTalking(UUID viewer) {
        // A viewer never heard from defaults to 0, so the difference is far above TALKING_MS and
        // they count as silent.
        return System.currentTimeMillis() - talkedAt.getOrDefault(viewer, 0L) < TALKING_MS;
    }

    public static void clear() {
        bySession.clear();
        sessionOf.clear();
        entries = List.of();
        talkedAt.clear();
    }

    /** Rebuilds the merged view. Called on every snapshot and on every drop.
     *
     *  <p>When only one panel has reported, its list is used as-is. With two or
     *  more, each panel contributes its entries in the order it sent them, and
     *  the first entry seen for a viewer wins. */
    private static void merge() {
        // With one panel its stored, already-copied list is published directly, keeping duplicates
        // it may contain.
        if (bySession.size() <= 1) {
            entries = bySession.isEmpty() ? List.of() : bySession.values().iterator().next();
            return;
        }
        Map<UUID, RosterEntry> merged = new LinkedHashMap<>();
        for (List<RosterEntry> list : bySession.values()) {
            // Panel order follows the concurrent map's iteration, which is not the order panels
            // reported in.
            for (RosterEntry e : list) merged.putIfAbsent(e.viewer(), e);
        }
        entries = List.copyOf(merged.values());
    }
}
