package com.ralvovo.viewer;

import com.ralvovo.RalvoVo;
import com.ralvovo.link.BridgeLink;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Watches the bridge link and tells players when the player server goes live
 * or down. Only transitions are announced.
 */
public final class LinkMonitor {
    private LinkMonitor() {}

    /**
     * Null until the first check, so startup is told apart from a real transition.
     */
    private static Boolean lastUp;
    private static int tickCounter;

    public static void reset() {
        lastUp = null;
        tickCounter = 0;
    }

    public static void tick(MinecraftServer server) {
        // Check once a second.
        tickCounter++;
        if (tickCounter % 20 != 0) return;

        boolean up = BridgeLink.get().isConnected();
        // No change means no announcement and no re-sync.
        if (lastUp != null && lastUp == up) return;
        boolean first = lastUp == null;
        lastUp = up;

        if (up) {
            // Every time the link comes up, including the first check, players are touched and
            // transfers are started, even though the first "up" is not announced.
            AccountRelay.touchAll(server);
            TransferService.autoTransferAll(server);
        }
        // On the first check, only announce when the link is down.
        if (!first || !up) {
            broadcastStatus(server, up);
        }
    }

    /** Call on login: warn the player when the player server is down. */
    public static void notifyPlayer(ServerPlayer player) {
        if (!BridgeLink.get().isConnected()) {
            player.sendSystemMessage(Component.literal(
                    "Player server offline — you're seeing the last copy of the world.")
                    .withStyle(ChatFormatting.YELLOW));
        }
    }

    private static void broadcastStatus(MinecraftServer server, boolean up) {
        Component msg = up
                ? Component.literal("Player server online — live again.").withStyle(ChatFormatting.GREEN)
                : Component.literal("Player server offline — showing the last copy of the world.")
                        .withStyle(ChatFormatting.RED);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.sendSystemMessage(msg);
            player.displayClientMessage(msg, true); // actionbar
        }
        RalvoVo.LOGGER.info("Viewer link status → {}", up ? "UP" : "DOWN");
    }
}
