// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the online players' entries.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();

    @Nullable
    public PlayerInfo getPlayerInfo(UUID id) {
        // Always null in this stub, unlike Minecraft.
        return playerInfoMap.get(id);
    }
}
