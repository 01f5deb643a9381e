package com.ralvovo.protocol;

import java.util.UUID;

/**
 * A viewer steering their pet, values as the client sent them (unclamped). {@code flags}: 0x01
 * sit, 0x02 stand, 0x04 jump, 0x08 the drop key (the pet makes its ambient sound).
 */
public record PetInput(UUID ownerUuid, float forward, float strafe, float yaw, float pitch, byte flags) {}
