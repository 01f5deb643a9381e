// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: plain registries the game's classes fill.
package net.minecraft.core.registries;

import java.util.List;
import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.CatVariant;
import net.minecraft.world.entity.animal.FrogVariant;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * The registries start empty; the cat and frog variants the mod offers are registered here, then
 * the classes listed in BOOTSTRAP are initialised (if present) and register their values with
 * Registry.register, so every registry is filled whichever class is touched first.
 */
public class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME));
    public static final Registry<SoundEvent> SOUND_EVENT = add(new MappedRegistry<>(Registries.SOUND_EVENT));
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(new MappedRegistry<>(Registries.PARTICLE_TYPE));
    public static final DefaultedRegistry<Block> BLOCK = add(new DefaultedMappedRegistry<>("air", Registries.BLOCK));
    public static final DefaultedRegistry<Item> ITEM = add(new DefaultedMappedRegistry<>("air", Registries.ITEM));
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = add(new DefaultedMappedRegistry<>("pig", Registries.ENTITY_TYPE));
    public static final Registry<CatVariant> CAT_VARIANT = add(new MappedRegistry<>(Registries.CAT_VARIANT));
    public static final Registry<FrogVariant> FROG_VARIANT = add(new MappedRegistry<>(Registries.FROG_VARIANT));

    /** Classes whose static init registers into the registries above. */
    private static final List<String> BOOTSTRAP = List.of(
            "net.minecraft.sounds.SoundEvents",
            "net.minecraft.core.particles.ParticleTypes",
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.entity.EntityType");

    static {
        // the cat and frog variants the mod offers (its Species lists)
        for (String name : List.of("tabby", "black", "red", "siamese", "british_shorthair", "calico", "persian",
                "ragdoll", "white", "jellie", "all_black")) {
            Registry.register(CAT_VARIANT, ResourceLocation.withDefaultNamespace(name),
                    new CatVariant(ResourceLocation.withDefaultNamespace("textures/entity/cat/" + name + ".png")));
        }
        for (String name : List.of("temperate", "warm", "cold")) {
            Registry.register(FROG_VARIANT, ResourceLocation.withDefaultNamespace(name),
                    new FrogVariant(ResourceLocation.withDefaultNamespace("textures/entity/frog/" + name + "_frog.png")));
        }
        // No registry is frozen after these run. In the game, bootstrap freezes the built-in
        // registries, and registering afterwards throws.
        for (String name : BOOTSTRAP) {
            try {
                Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
                // not written (yet): its registry stays empty
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <R extends Registry<?>> R add(R registry) {
        ResourceLocation id = registry.key().location();
        Registry.register((Registry) REGISTRY, id, registry);
        return registry;
    }
}
