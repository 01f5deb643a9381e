// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundDamageEventPacket: keeps who was hurt and by whom.
package net.minecraft.network.protocol.game;

import java.util.Optional;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

/** sourceCauseId / sourceDirectId are entity ids, -1 for none. */
public record ClientboundDamageEventPacket(int entityId, int sourceCauseId, int sourceDirectId, Optional<Vec3> sourcePosition)
        implements Packet<ClientGamePacketListener> {
}
