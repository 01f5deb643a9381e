// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityAccess: only what the mod calls.
package net.minecraft.world.level.entity;

import java.util.UUID;

public interface EntityAccess {
    int getId();

    UUID getUUID();

    boolean isRemoved();
}
