// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener: marker for client-bound game packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientCommonPacketListener;

public interface ClientGamePacketListener extends ClientCommonPacketListener {
}
