package com.ralvovo.protocol;

import java.util.List;
import java.util.UUID;

/** One batch of camera poses; {@code time} is the sender's wall clock in millis. */
public record CameraPoses(long time, List<Entry> entries) {
    public CameraPoses {
        // Makes the record immutable. List.copyOf throws on a null list or null entries.
        entries = List.copyOf(entries);
    }

    /** A player (body yaw) or pet (head yaw) and its eye height. */
    public record Entry(UUID uuid, double x, double y, double z, float yaw, float pitch, float eye) {}
}
