// Stand-in for Minecraft's net.minecraft.client.renderer.ItemInHandRenderer: draws nothing, records the item asked for.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                           PoseStack pose, MultiBufferSource buffers, int light) {
        if (stack.isEmpty()) return;
        buffers.draw(stack.getItem() + " on '" + entity.getName().getString() + "' ("
                + context.name().toLowerCase(Locale.ROOT) + ")");
    }
}
