// Stand-in for Minecraft's net.minecraft.client.gui.Gui (the in-game HUD): keeps the action-bar and chat messages.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

public class Gui {
    /** Chat lines shown to the player, oldest first. */
    public final List<Component> chat = new ArrayList<>();
    @Nullable
    private Component overlayMessage;

    /**
     * animateColor is ignored here.
     */
    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
    }
}
