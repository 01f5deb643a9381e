// Stand-in for Minecraft's net.minecraft.network.protocol.common.ClientCommonPacketListener: marker for client-bound common packets.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

public interface ClientCommonPacketListener extends PacketListener {
}
