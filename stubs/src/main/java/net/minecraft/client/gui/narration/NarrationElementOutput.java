// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarrationElementOutput: a parameter type here.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
