/*
 * Exposes ServerLevel's private entityManager, the persistent entity section manager holding the
 * level's entities, through a Mixin accessor.
 */
package com.ralvovo.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerLevel.class)
public interface ServerLevelAccessor {
    @Accessor("entityManager")
    PersistentEntitySectionManager<Entity> ralvovo$entityManager();
}
