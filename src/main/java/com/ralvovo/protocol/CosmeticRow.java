package com.ralvovo.protocol;

import java.util.UUID;

/** The hat and trail one pet or streamer wears; "" for none. Compared by value. */
public record CosmeticRow(UUID entity, String hat, boolean asHead, String trail) {}
