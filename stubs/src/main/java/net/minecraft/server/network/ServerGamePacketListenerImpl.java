// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: only what the mod calls.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The in-game connection of a player; a disconnected player leaves the server on the next task run. */
public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, boolean transferred) {
        super(server, transferred);
        this.player = player;
    }

    @Override
    protected void onDisconnect(Component reason) {
        // No left-the-game message is broadcast, unlike Minecraft.
        System.out.println("[server] " + player.getGameProfile().getName() + " lost connection: " + reason.getString());
        server.execute(() -> {
            if (server.getPlayerList().getPlayer(player.getUUID()) == player) server.getPlayerList().remove(player);
        });
    }
}
