package com.ralvovo.protocol;

import java.util.UUID;

/**
 * A viewer's account as the player server holds it, for their menu. {@code noticeKind}: 0 silent,
 * 1 info, 2 success, 3 refusal. Null strings travel as "".
 */
public record AccountSnapshot(UUID owner, String accountJson, String shopJson, String notice, byte noticeKind,
                              String staffRole, String extrasJson) {}
