package com.ralvovo.protocol;

import java.util.UUID;

/** A viewer's account request (e.g. "pet.spawn"), with its arguments as a JSON object string. */
public record AccountAction(UUID owner, String ownerName, String action, String argsJson) {}
