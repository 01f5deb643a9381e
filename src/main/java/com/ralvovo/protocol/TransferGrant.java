package com.ralvovo.protocol;

/** The answer to a {@link TransferQuery}, with a one-time token and where to connect when allowed. */
public record TransferGrant(int requestId, boolean allowed, String reason, String token, String host, int port) {}
