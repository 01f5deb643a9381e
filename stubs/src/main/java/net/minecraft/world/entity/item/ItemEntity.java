// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: only what the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }
    public void setUnlimitedLifetime() { this.age = -32768; }
    public void setNeverPickUp() { this.pickupDelay = 32767; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Written as ints in this stub; Minecraft writes "Age" and "PickupDelay" as shorts.
        tag.putInt("Age", age);
        tag.putInt("PickupDelay", pickupDelay);
        if (!item.isEmpty()) tag.put("Item", item.saveOptional(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getInt("Age");
        pickupDelay = tag.getInt("PickupDelay");
        if (tag.contains("Item")) item = ItemStack.parseOptional(registryAccess(), tag.getCompound("Item"));
    }
}
