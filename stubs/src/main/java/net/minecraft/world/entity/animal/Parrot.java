// Stand-in for Minecraft's net.minecraft.world.entity.animal.Parrot: only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class Parrot extends TamableAnimal {
    private Variant variant = Variant.RED_BLUE;

    public Parrot(EntityType<? extends Parrot> type, Level level) {
        super(type, level);
    }
    public void setVariant(Variant variant) { this.variant = variant; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Minecraft saves "Variant" as the numeric id; this stub writes the enum name.
        tag.putString("Variant", variant.name());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Variant")) variant = Variant.valueOf(tag.getString("Variant"));
    }

    public enum Variant {
        RED_BLUE, BLUE, GREEN, YELLOW_BLUE, GRAY
    }
}
