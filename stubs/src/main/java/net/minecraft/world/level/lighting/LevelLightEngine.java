// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine: only what the mod calls.
package net.minecraft.world.level.lighting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

/**
 * Keeps the light layers each section was given, the sections marked empty, and the block
 * positions queued for a light check. Light is stored, never computed (no light propagation).
 */
public class LevelLightEngine {
    protected final LevelHeightAccessor level;
    private final Map<Long, DataLayer> blockLight = new HashMap<>();
    private final Map<Long, DataLayer> skyLight = new HashMap<>();
    private final Set<Long> emptySections = new HashSet<>();
    private final Set<Long> pendingChecks = new HashSet<>();

    public LevelLightEngine(LevelHeightAccessor level) {
        this.level = level;
    }

    public int getMinLightSection() {
        return level.getMinSection() - 1;
    }

    public int getMaxLightSection() {
        return level.getMaxSection() + 1;
    }

    private static long key(SectionPos pos) {
        return BlockPos.asLong(pos.x(), pos.y(), pos.z());
    }

    public synchronized void checkBlock(BlockPos pos) {
        pendingChecks.add(pos.asLong());
    }

    /** Takes the queued checks; returns how many there were. */
    public synchronized int runLightUpdates() {
        int n = pendingChecks.size();
        pendingChecks.clear();
        return n;
    }

    public synchronized void updateSectionStatus(SectionPos pos, boolean empty) {
        if (empty) emptySections.add(key(pos));
        else emptySections.remove(key(pos));
    }

    public void updateSectionStatus(BlockPos pos, boolean empty) {
        updateSectionStatus(SectionPos.of(pos), empty);
    }

    public synchronized void queueSectionData(LightLayer layer, SectionPos pos, @Nullable DataLayer data) {
        Map<Long, DataLayer> map = layer == LightLayer.BLOCK ? blockLight : skyLight;
        if (data == null) map.remove(key(pos));
        else map.put(key(pos), data.copy());
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        Map<Long, DataLayer> map = layer == LightLayer.BLOCK ? blockLight : skyLight;
        return new LayerLightEventListener() {
            @Override
            @Nullable
            public DataLayer getDataLayerData(SectionPos pos) {
                synchronized (LevelLightEngine.this) {
                    return map.get(key(pos));
                }
            }
        };
    }
}
