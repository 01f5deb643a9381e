/*
 * Routes client ticks, key presses, movement input, pause-screen setup and logout to the mod's
 * client features. The pre-tick handler takes over the inventory key while a watched player's HUD
 * is shown. The post-tick handler drains each keybind and then ticks pet mode. Menus and spectate
 * packets depend on the server role cached in ClientAccount, so they do nothing until server info
 * has arrived.
 */
package com.ralvovo.client;

import com.ralvovo.client.ui.Faces;
import com.ralvovo.client.ui.Previews;
import com.ralvovo.network.SimpPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client-side input and lifecycle. */
@EventBusSubscriber(modid = "ralvovo", value = Dist.CLIENT)
public final class ClientEvents {

    private ClientEvents() {}

    /**
     * While watching someone with their HUD shown, the inventory key opens the
     * watched player's inventory instead.
     */
    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Skipped while any screen is open, so the inventory key keeps its usual meaning inside
        // menus and is not drained here.
        if (mc.screen != null) return;
        if (WatchState.hudForCamera() == null || WatchState.watched() == null) return;

        // All queued presses are consumed, so several presses in one tick open a single screen and
        // none are left for the normal inventory handling.
        boolean open = false;
        while (mc.options.keyInventory.consumeClick()) open = true;
        if (open) {
            mc.setScreen(new StreamerInventoryScreen(WatchState.watched().getName()));
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        while (SimpKeybinds.TOGGLE_PET.consumeClick()) PetMode.toggle();

        while (SimpKeybinds.OPEN_MENU.consumeClick()) {
            openMenu();
        }

        while (SimpKeybinds.EMOTE_WHEEL.consumeClick()) EmoteWheelScreen.open();

        // Spectate actions: 3 toggles following, 1 is next player, 2 previous.
        while (SimpKeybinds.TOGGLE_FOLLOW.consumeClick()) spectate((byte) 3);
        while (SimpKeybinds.NEXT_PLAYER.consumeClick()) spectate((byte) 1);
        while (SimpKeybinds.PREV_PLAYER.consumeClick()) spectate((byte) 2);

        // Runs after the toggle key has been drained, so it sees a toggle made in this same tick.
        PetMode.tick();
    }

    /** Hands the movement input to pet control while it is active. */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        // Movement input only goes to pet control while pet mode is active; otherwise it moves the
        // player as usual.
        if (PetMode.isActive()) PetMode.capture(event.getInput());
    }

    /** Adds a SIMP Menu button to the pause screen for both server roles. */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof PauseScreen)) return;
        // The role is empty until server info arrives, so servers without it never get the button.
        if (!ClientAccount.isViewerServer() && !ClientAccount.isPlayerServer()) return;

        event.addListener(Button.builder(Component.literal("SIMP Menu"), b -> openMenu())
                .bounds(4, 4, 80, 20)
                .build());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears every client-side cache on logout, so the next session starts from empty state
        // instead of the previous server's data.
        ClientAccount.reset();
        WatchState.reset();
        PetMode.reset();
        ClientCosmetics.reset();
        Previews.reset();
        PlayerMenuScreen.reset();
        VoiceHudOverlay.reset();
        Faces.reset();
        CameraStream.reset();
    }

    /** The menu that matches the server's role. */
    private static void openMenu() {
        // With no known role, nothing opens.
        if (ClientAccount.isViewerServer()) SimpMenuScreen.open();
        else if (ClientAccount.isPlayerServer()) PlayerMenuScreen.open();
    }

    private static void spectate(byte action) {
        // On a player server, or before the role is known, the spectate keys send nothing.
        if (!ClientAccount.isViewerServer()) return;
        PacketDistributor.sendToServer(new SimpPayloads.SpectateControl(action));
    }

}
