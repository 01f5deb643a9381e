package com.ralvovo.protocol;

import java.util.UUID;

/**
 * A viewer steering their pet, values as the client sent them (unclamped). {@code flags}: 0x01
 * sneak, 0x02 sprint, 0x04 jump, 0x08 ambient sound.
 */
public record PetInput(UUID ownerUuid, float forward, float strafe, float yaw, float pitch, byte flags) {}
