package com.ralvovo.protocol;

import java.util.List;
import java.util.UUID;

/**
 * One streamer's sharing switches and block list. Compared by value, so a publisher can tell when
 * something changed.
 */
public record PlayerSettings(UUID player, int flags, List<UUID> blocked) {
    public PlayerSettings {
        // The copy is immutable, so equality cannot change after a publisher compares. A null list
        // or entry throws.
        blocked = List.copyOf(blocked);
    }

    /** Whether the switch with bit {@code flag} is on. */
    public boolean allows(int flag) {
        return (flags & flag) != 0;
    }
}
