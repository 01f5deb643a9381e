// Stand-in for Minecraft's net.minecraft.world.entity.animal.Fox: only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Fox extends Animal {
    private boolean sitting, sleeping;
    private Type variant = Type.RED;

    public Fox(EntityType<? extends Fox> type, Level level) {
        super(type, level);
    }

    public boolean isSitting() { return sitting; }
    public void setSitting(boolean sitting) { this.sitting = sitting; }
    public boolean isSleeping() { return sleeping; }
    // Private as in the game; the mod reaches it through its mixin invoker FoxAccessor.
    private void setSleeping(boolean sleeping) { this.sleeping = sleeping; }
    public void setVariant(Type variant) { this.variant = variant; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Writes the enum name ("RED"), where Minecraft writes the lowercase serialized name;
        // reading a game-written "red" makes valueOf throw in this stub.
        tag.putString("Type", variant.name());
        tag.putBoolean("Sitting", sitting);
        tag.putBoolean("Sleeping", sleeping);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Type")) variant = Type.valueOf(tag.getString("Type"));
        sitting = tag.getBoolean("Sitting");
        setSleeping(tag.getBoolean("Sleeping"));
    }

    public enum Type {
        RED, SNOW
    }
}
