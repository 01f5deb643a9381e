// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: base of the renderers, nothing drawn.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer() {}
}
