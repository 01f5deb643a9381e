package com.ralvovo.protocol;

import java.util.UUID;

/** A viewer on a viewer server and the voice group they listen to (NIL_UUID for none). */
public record RosterEntry(UUID viewer, String name, UUID group) {}
