// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket: keeps what it was built with.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import javax.annotation.Nullable;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final LevelChunk chunk;
    private final LevelLightEngine lightEngine;
    @Nullable
    private final BitSet skyChangedLightSectionFilter;
    @Nullable
    private final BitSet blockChangedLightSectionFilter;

    /**
     * The game's constructor copies chunk and light data at once, while this stub only keeps the
     * references it is given and encodes nothing.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine,
                                                @Nullable BitSet skyChangedLightSectionFilter,
                                                @Nullable BitSet blockChangedLightSectionFilter) {
        this.chunk = chunk;
        this.lightEngine = lightEngine;
        this.skyChangedLightSectionFilter = skyChangedLightSectionFilter;
        this.blockChangedLightSectionFilter = blockChangedLightSectionFilter;
    }
}
