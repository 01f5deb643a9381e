package com.ralvovo.player;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Streamer-side invite lists: which listeners each streamer has invited. */
public final class VoiceInvites {
    private static final Map<UUID, Set<UUID>> invites = new ConcurrentHashMap<>();

    /** Streamers currently muted server-side. */
    private static final Set<UUID> muted = ConcurrentHashMap.newKeySet();

    private VoiceInvites() {}

    /** Invites {@code viewer} to hear {@code streamer}. @return true if new. */
    public static boolean invite(UUID streamer, UUID viewer) {
        // Each streamer's set is concurrent, so invite and kick may run from different threads.
        return invites.computeIfAbsent(streamer, s -> ConcurrentHashMap.newKeySet()).add(viewer);
    }

    /** Removes {@code viewer} from {@code streamer}'s list. @return true if present. */
    public static boolean kick(UUID streamer, UUID viewer) {
        Set<UUID> set = invites.get(streamer);
        return set != null && set.remove(viewer);
    }

    /** Mutes or unmutes a streamer entirely. @return the new muted state. */
    public static boolean toggleMute(UUID streamer) {
        // Remove doubles as the test: if it succeeds the streamer was muted and is now unmuted.
        if (muted.remove(streamer)) return false;
        muted.add(streamer);
        return true;
    }

    /** @return a copy of whoever {@code streamer} has invited (may be empty). */
    public static Set<UUID> invitedBy(UUID streamer) {
        // Callers get an immutable snapshot, unaffected by later invites or kicks.
        return Set.copyOf(invites.getOrDefault(streamer, Set.of()));
    }

    /** Union of every member's invited listeners. Returns an empty set as soon
     *  as any member is muted. */
    public static Set<UUID> allowedFor(Iterable<UUID> members) {
        Set<UUID> out = new HashSet<>();
        for (UUID m : members) {
            // One muted member empties the whole result, discarding invites gathered from earlier
            // members.
            if (muted.contains(m)) return Set.of();
            out.addAll(invites.getOrDefault(m, Set.of()));
        }
        return out;
    }

    /** @return whether {@code streamer} is muted. */
    public static boolean isMuted(UUID streamer) { return muted.contains(streamer); }

    public static void clear() { invites.clear(); muted.clear(); }
}
