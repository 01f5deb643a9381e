package com.ralvovo.client.ui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/**
 * Something drawn in a square icon slot: an item, a player's face, a pet's head. Lambdas are
 * never empty; only an item icon of an empty stack is.
 */
@FunctionalInterface
public interface Icon {
    /** Draws the icon into the {@code size} x {@code size} square at x, y. */
    void draw(GuiGraphics g, int x, int y, int size);

    /** Draws the icon in a standard 16 px slot. */
    default void draw(GuiGraphics g, int x, int y) {
        draw(g, x, y, 16);
    }

    /** An empty icon draws nothing, and lists leave its slot out. */
    default boolean isEmpty() {
        return false;
    }

    /** An item's icon; empty when the stack is. */
    static Icon of(ItemStack stack) {
        return new Item(stack);
    }

    /** A record rather than a lambda, because it has to answer {@link #isEmpty()}. */
    record Item(ItemStack stack) implements Icon {
        @Override
        public void draw(GuiGraphics g, int x, int y, int size) {
            // An empty stack draws nothing, matching isEmpty(), so a list can leave the slot out
            // and the square stays blank.
            if (stack.isEmpty()) return;
            if (size == 16) {
                g.renderItem(stack, x, y);
                return;
            }
            // Items render at 16 px; other sizes scale the pose around the slot's corner.
            PoseStack pose = g.pose();
            pose.pushPose();
            pose.translate(x, y, 0);
            // For example, size 32 gives a factor of 2, so the 16 px item drawn at 0,0 fills the
            // 32 px square. Z keeps a scale of 1 so depth is unchanged.
            pose.scale(size / 16f, size / 16f, 1f);
            g.renderItem(stack, 0, 0);
            // Restores the pose so later draws are not shifted or scaled.
            pose.popPose();
        }

        @Override
        public boolean isEmpty() {
            return stack.isEmpty();
        }
    }
}
