// Stand-in for Minecraft's net.minecraft.network.protocol.common.ClientboundStoreCookiePacket: keeps key and payload.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public record ClientboundStoreCookiePacket(ResourceLocation key, byte[] payload) implements Packet<ClientCommonPacketListener> {
}
