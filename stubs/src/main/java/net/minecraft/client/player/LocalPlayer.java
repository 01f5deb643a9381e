// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: this client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;
    public Input input = new Input();
    public float xBob;
    public float yBob;
    public float xBobO;
    public float yBobO;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
    }

    /** Shows the message in the action bar or in chat. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) minecraft.gui.setOverlayMessage(message, false);
        else minecraft.gui.chat.add(message);
    }
}
