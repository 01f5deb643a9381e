// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: base of the renderers, nothing drawn.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer() {}

    /**
     * Empty here; Minecraft draws the name tag.
     */
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light) {}
}
