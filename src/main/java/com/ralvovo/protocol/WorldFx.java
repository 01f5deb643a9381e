package com.ralvovo.protocol;

import java.util.UUID;

/**
 * One world effect. {@code kind}: 1 level event, 2 block-break progress, 3 animation, 4 entity
 * event, 5 damage. {@code a}/{@code b} are the kind's numbers, {@code state} a block-state string
 * for block-break particles, else "". {@code entity} is NIL_UUID when there is none.
 */
public record WorldFx(byte kind, String dimension, UUID entity, long pos, int a, int b, String state) {}
