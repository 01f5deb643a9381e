// Stand-in for Minecraft's net.minecraft.client.gui.components.DebugScreenOverlay (F3): only whether it shows.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean renderDebug;

    public boolean showDebugScreen() {
        return renderDebug;
    }

    public void toggleOverlay() {
        renderDebug = !renderDebug;
    }
}
