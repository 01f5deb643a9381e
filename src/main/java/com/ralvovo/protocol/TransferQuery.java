package com.ralvovo.protocol;

import java.util.UUID;

/** A viewer server asks whether a player may move to the player server; {@code auto} on join. */
public record TransferQuery(int requestId, UUID playerUuid, String playerName, boolean auto) {}
