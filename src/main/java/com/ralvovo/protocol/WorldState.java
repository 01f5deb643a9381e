package com.ralvovo.protocol;

/** The overworld's clock, weather and spawn point ({@code spawnPos} is {@code BlockPos.asLong}). */
public record WorldState(long dayTime, boolean raining, boolean thundering, long spawnPos, float spawnAngle) {}
