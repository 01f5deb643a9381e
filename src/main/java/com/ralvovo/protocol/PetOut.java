package com.ralvovo.protocol;

import java.util.UUID;

/** A pet that is out, with the nearest player ("" and -1 when none). */
public record PetOut(UUID owner, String ownerName, String petName, String species, UUID entity,
                     String dimension, String nearPlayer, float nearDistance) {}
