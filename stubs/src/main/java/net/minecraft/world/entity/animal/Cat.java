// Stand-in for Minecraft's net.minecraft.world.entity.animal.Cat: only what the mod calls.
package net.minecraft.world.entity.animal;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Cat extends TamableAnimal {
    private boolean lying;
    private DyeColor collarColor = DyeColor.RED;
    /**
     * Null until set in this stub, so a new cat saves no "variant" key; Minecraft's cat always has
     * a variant from its default.
     */
    @Nullable private Holder<CatVariant> variant;

    public Cat(EntityType<? extends Cat> type, Level level) {
        super(type, level);
    }
    public void setLying(boolean lying) { this.lying = lying; }
    public void setVariant(Holder<CatVariant> variant) { this.variant = variant; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putByte("CollarColor", (byte) collarColor.getId());
        if (variant instanceof Holder.Reference<CatVariant> ref) {
            tag.putString("variant", ref.key().location().toString());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("CollarColor")) collarColor = DyeColor.byId(tag.getInt("CollarColor"));
        ResourceLocation id = tag.contains("variant") ? ResourceLocation.tryParse(tag.getString("variant")) : null;
        if (id != null) {
            BuiltInRegistries.CAT_VARIANT.getHolder(ResourceKey.create(Registries.CAT_VARIANT, id))
                    .ifPresent(this::setVariant);
        }
    }
}
