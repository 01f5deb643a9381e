// Stand-in for Minecraft's net.minecraft.world.entity.animal.frog.Frog: only what the mod calls.
package net.minecraft.world.entity.animal.frog;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.FrogVariant;
import net.minecraft.world.level.Level;

public class Frog extends Animal {
    /**
     * Null until set in this stub, so a new frog saves no "variant" key; Minecraft's frog always
     * starts with a default variant.
     */
    @Nullable private Holder<FrogVariant> variant;

    public Frog(EntityType<? extends Frog> type, Level level) {
        super(type, level);
    }

    public void setVariant(Holder<FrogVariant> variant) { this.variant = variant; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (variant instanceof Holder.Reference<FrogVariant> ref) {
            tag.putString("variant", ref.key().location().toString());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        ResourceLocation id = tag.contains("variant") ? ResourceLocation.tryParse(tag.getString("variant")) : null;
        if (id != null) {
            BuiltInRegistries.FROG_VARIANT.getHolder(ResourceKey.create(Registries.FROG_VARIANT, id))
                    .ifPresent(this::setVariant);
        }
    }
}
