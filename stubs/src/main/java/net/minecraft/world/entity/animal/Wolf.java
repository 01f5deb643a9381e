// Stand-in for Minecraft's net.minecraft.world.entity.animal.Wolf: only what the mod calls.
package net.minecraft.world.entity.animal;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal {
    private boolean interested;
    private DyeColor collarColor = DyeColor.RED;
    /**
     * Null until set in this stub, so a new wolf saves no "variant" key; Minecraft's wolf always
     * has a default variant.
     */
    @Nullable private Holder<WolfVariant> variant;

    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }
    public void setIsInterested(boolean interested) { this.interested = interested; }
    public void setVariant(Holder<WolfVariant> variant) { this.variant = variant; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putByte("CollarColor", (byte) collarColor.getId());
        if (variant instanceof Holder.Reference<WolfVariant> ref) {
            tag.putString("variant", ref.key().location().toString());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("CollarColor")) collarColor = DyeColor.byId(tag.getInt("CollarColor"));
        ResourceLocation id = tag.contains("variant") ? ResourceLocation.tryParse(tag.getString("variant")) : null;
        if (id != null) {
            registryAccess().registryOrThrow(Registries.WOLF_VARIANT)
                    .getHolder(ResourceKey.create(Registries.WOLF_VARIANT, id)).ifPresent(this::setVariant);
        }
    }
}
