// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundEntityEventPacket: keeps entity id and event id.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * Unlike the game's class, this stub has no getEntity(Level), so only the event id can be read
 * back.
 */
public class ClientboundEntityEventPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final byte eventId;

    public ClientboundEntityEventPacket(Entity entity, byte eventId) {
        this.entityId = entity.getId();
        this.eventId = eventId;
    }

    public byte getEventId() {
        return eventId;
    }

    @Override
    public String toString() {
        return "ClientboundEntityEventPacket[entityId=" + entityId + ", eventId=" + eventId + "]";
    }
}
