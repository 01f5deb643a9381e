package com.ralvovo.viewer;

import com.ralvovo.protocol.PlayerSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Viewer-side mirror of every streamer's permissions, received from the player server. Holds one
 * settings record per streamer and answers "may viewers do X to this streamer?".
 *
 * <p>A streamer with no entry defaults to all-allowed.
 */
public final class StreamerSettings {

    /**
     * The whole map is swapped as one volatile reference and never changed in place, so readers on
     * other threads see either the old or the new mirror, never a partly built one.
     */
    private static volatile Map<UUID, PlayerSettings> byPlayer = Map.of();

    private StreamerSettings() {
    }

    /** Replace the whole mirror. */
    public static void replace(List<PlayerSettings> latest) {
        // If a list holds two records for one player, the later one wins.
        Map<UUID, PlayerSettings> map = new HashMap<>();
        for (PlayerSettings s : latest) {
            map.put(s.player(), s);
        }
        byPlayer = map;
    }

    /** Whether viewers are permitted the given permission flag on this streamer's session. */
    public static boolean allows(UUID streamer, int flag) {
        PlayerSettings s = byPlayer.get(streamer);
        // No entry counts as allowed for every flag, including streamers not yet received.
        return s == null || s.allows(flag);
    }

    /** Whether this viewer is on the streamer's watch blocklist. */
    public static boolean blocks(UUID streamer, UUID viewer) {
        PlayerSettings s = byPlayer.get(streamer);
        // No entry means nobody is blocked, matching the all-allowed default.
        return s != null && s.blocked().contains(viewer);
    }

    public static void clear() {
        byPlayer = Map.of();
    }
}
