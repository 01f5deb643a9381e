package com.ralvovo.player;

import com.ralvovo.RalvoVo;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Consumes a stored grant on join; a missing token does not block the join. */
public final class TransferLogin {

    private TransferLogin() {}

    public static void onPlayerJoin(ServerPlayer player) {
        // The token argument is null, so the stored grant is consumed by UUID alone, and a player
        // with no grant joins without a message.
        if (TransferTokenStore.get().consume(player.getUUID(), null)) {
            player.sendSystemMessage(Component.literal("Welcome — transfer verified.")
                    .withStyle(ChatFormatting.GREEN));
            RalvoVo.LOGGER.info("Transfer grant consumed for {}", player.getGameProfile().getName());
        }
    }

    public static void clear() {
    }
}
