// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket: keeps actions and players.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener> {
    private final EnumSet<Action> actions;
    /**
     * The game turns each player into an entry copied when the packet is built, while this stub
     * holds the ServerPlayer objects themselves.
     */
    private final List<ServerPlayer> players;

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
        this.actions = EnumSet.copyOf(actions);
        this.players = List.copyOf(players);
    }

    /** Host-only: the players the packet was built with. */
    public List<ServerPlayer> players() {
        return players;
    }

    @Override
    public String toString() {
        return "ClientboundPlayerInfoUpdatePacket[actions=" + actions + ", players=" + players.size() + "]";
    }

    public enum Action {
        ADD_PLAYER,
        UPDATE_GAME_MODE,
        UPDATE_LISTED
    }
}
