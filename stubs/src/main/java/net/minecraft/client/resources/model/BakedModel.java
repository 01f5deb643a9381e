// Stand-in for Minecraft's net.minecraft.client.resources.model.BakedModel: only what the mod calls.
package net.minecraft.client.resources.model;

public interface BakedModel {
    boolean isGui3d();
}
