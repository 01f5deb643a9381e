// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemRenderer: item models (block items are 3D).
package net.minecraft.client.renderer.entity;

import javax.annotation.Nullable;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    public BakedModel getModel(ItemStack stack, @Nullable Level level, @Nullable LivingEntity entity, int seed) {
        boolean block = stack.getItem() instanceof BlockItem;
        // Only block items are 3D here; Minecraft reads this from the model.
        return () -> block;
    }
}
