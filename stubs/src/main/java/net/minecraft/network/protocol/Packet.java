// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: a game packet (kept as a plain object here).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/**
 * Unlike the game's Packet, this declares no type or handle method.
 */
public interface Packet<T extends PacketListener> {
}
