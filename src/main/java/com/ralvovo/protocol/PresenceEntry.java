package com.ralvovo.protocol;

import java.util.UUID;

/** One player on the player server, as the viewer servers' lobbies list them. */
public record PresenceEntry(UUID uuid, String name, String dimension, double x, double y, double z,
                            float yaw, float pitch) {}
