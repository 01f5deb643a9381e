// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: only what the mod calls.
package net.minecraft.world.entity;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * Types are built with no feature-flag check, so create never returns null for a type disabled
     * in the level, unlike Minecraft, whose create does return null in that case.
     */
    public static final EntityType<Allay> ALLAY = register("allay", Allay::new, 0.35F, 0.6F);
    public static final EntityType<Axolotl> AXOLOTL = register("axolotl", Axolotl::new, 0.75F, 0.42F);
    public static final EntityType<Bee> BEE = register("bee", Bee::new, 0.7F, 0.6F);
    public static final EntityType<Cat> CAT = register("cat", Cat::new, 0.6F, 0.7F);
    public static final EntityType<Fox> FOX = register("fox", Fox::new, 0.6F, 0.7F);
    public static final EntityType<Frog> FROG = register("frog", Frog::new, 0.5F, 0.5F);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F);
    public static final EntityType<Parrot> PARROT = register("parrot", Parrot::new, 0.5F, 0.9F);
    // Players are made by the server (ServerPlayer), never by create().
    public static final EntityType<Player> PLAYER =
            register("player", new EntityType<>(null, new EntityDimensions(0.6F, 1.8F, 1.62F)));
    public static final EntityType<Rabbit> RABBIT = register("rabbit", Rabbit::new, 0.4F, 0.5F);
    public static final EntityType<Wolf> WOLF = register("wolf", Wolf::new, 0.6F, 0.85F);

    @Nullable private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;

    public EntityType(@Nullable EntityFactory<T> factory, EntityDimensions dimensions) {
        this.factory = factory;
        this.dimensions = dimensions;
    }

    private static <T extends Entity> EntityType<T> register(String path, EntityFactory<T> factory, float w, float h) {
        return register(path, new EntityType<>(factory, EntityDimensions.scalable(w, h)));
    }

    private static <T extends Entity> EntityType<T> register(String path, EntityType<T> type) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(path), type);
    }

    public static Optional<EntityType<?>> byString(String id) {
        return BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse(id));
    }

    /** A new entity of this type in the given level (not yet added to it); null for players. */
    @Nullable
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        return BuiltInRegistries.ENTITY_TYPE.getHolder(BuiltInRegistries.ENTITY_TYPE.getKey(this)).orElseThrow();
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public String toShortString() {
        return BuiltInRegistries.ENTITY_TYPE.getKey(this).getPath();
    }

    @Override
    public String toString() {
        return "entity.minecraft." + toShortString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
