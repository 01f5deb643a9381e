/*
 * Applies an account's stored look choices to a live vanilla pet mob. variant turns a variant name
 * into that mob class's own variant value, and collar writes a dye color into the mob's saved
 * data. Both methods are static and keep no state, and each one does nothing when the mob class
 * lacks that feature.
 */
package com.ralvovo.account;

import java.util.Locale;

import net.minecraft.ResourceLocationException;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.item.DyeColor;

/** Small vanilla look helpers for pet mobs. */
public final class PetLooks {
    private PetLooks() {}

    /** Apply a pet's variant (a species-appropriate registry path) if the species has that kind. */
    public static void variant(Mob pet, String variant) {
        // An empty variant means the species default, so the mob's current look is left as it is.
        if (variant.isEmpty()) return;
        // Enum-backed kinds (parrot, fox, rabbit, axolotl) are looked up by constant name, so
        // "red_blue" becomes "RED_BLUE". valueOf throws IllegalArgumentException for an unknown
        // name, and the catch below swallows it.
        String upper = variant.toUpperCase(Locale.ROOT);
        try {
            // A string that is not a valid resource path throws ResourceLocationException here,
            // which the catch swallows.
            ResourceLocation id = ResourceLocation.withDefaultNamespace(variant);
            if (pet instanceof Wolf w) {
                // Wolf variants are read from the level's registry access, while cat and frog use
                // built-in registries. getHolder gives an empty result for an unknown key, so the
                // variant is left unchanged.
                pet.level().registryAccess().registryOrThrow(Registries.WOLF_VARIANT)
                        .getHolder(ResourceKey.create(Registries.WOLF_VARIANT, id)).ifPresent(w::setVariant);
            } else if (pet instanceof Cat c) {
                BuiltInRegistries.CAT_VARIANT.getHolder(ResourceKey.create(Registries.CAT_VARIANT, id))
                        .ifPresent(c::setVariant);
            } else if (pet instanceof Frog f) {
                BuiltInRegistries.FROG_VARIANT.getHolder(ResourceKey.create(Registries.FROG_VARIANT, id))
                        .ifPresent(f::setVariant);
            } else if (pet instanceof Parrot p) {
                p.setVariant(net.minecraft.world.entity.animal.Parrot.Variant.valueOf(upper));
            } else if (pet instanceof Fox fox) {
                fox.setVariant(net.minecraft.world.entity.animal.Fox.Type.valueOf(upper));
            } else if (pet instanceof Rabbit r) {
                r.setVariant(net.minecraft.world.entity.animal.Rabbit.Variant.valueOf(upper));
            } else if (pet instanceof Axolotl a) {
                a.setVariant(net.minecraft.world.entity.animal.axolotl.Axolotl.Variant.valueOf(upper));
            }
        } catch (IllegalArgumentException | ResourceLocationException ignored) {
            // unknown variant name — leave the default look
        }
    }

    /** Dye a wolf/cat collar. */
    public static void collar(Mob pet, DyeColor color) {
        if (!(pet instanceof Wolf) && !(pet instanceof Cat)) return;
        // The color is set by a round trip through NBT: save the whole mob state, overwrite the
        // CollarColor byte, then load it back so the mob's own load path applies it.
        CompoundTag tag = pet.saveWithoutId(new CompoundTag());
        tag.putByte("CollarColor", (byte) color.getId());
        pet.load(tag);
    }
}
