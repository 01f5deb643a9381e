// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarratableEntry: a marker here.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
