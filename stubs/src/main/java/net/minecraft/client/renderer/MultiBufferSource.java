// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: passed on only.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
