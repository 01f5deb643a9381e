// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundAnimatePacket: keeps entity id and action.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * This stub keeps the entity id and action as plain fields but has no getId, stream codec or
 * handle, unlike the game's packet.
 */
public class ClientboundAnimatePacket implements Packet<ClientGamePacketListener> {
    public static final int SWING_MAIN_HAND = 0;
    public static final int WAKE_UP = 2;
    public static final int SWING_OFF_HAND = 3;
    public static final int CRITICAL_HIT = 4;
    public static final int MAGIC_CRITICAL_HIT = 5;

    private final int id;
    private final int action;

    public ClientboundAnimatePacket(Entity entity, int action) {
        this.id = entity.getId();
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    @Override
    public String toString() {
        return "ClientboundAnimatePacket[id=" + id + ", action=" + action + "]";
    }
}
