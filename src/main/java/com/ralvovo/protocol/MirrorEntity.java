package com.ralvovo.protocol;

import java.util.UUID;

/**
 * One entity inside the interest area, as a viewer mirrors it. {@code pose} is the ordinal of the
 * entity's pose; {@code name} is the profile name for players and "" otherwise.
 */
public record MirrorEntity(UUID uuid, String typeId, String dimension, double x, double y, double z,
                           float yaw, float pitch, float headYaw, byte pose, String name) {}
