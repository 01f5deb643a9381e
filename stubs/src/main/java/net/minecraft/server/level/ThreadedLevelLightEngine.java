// Stand-in for Minecraft's net.minecraft.server.level.ThreadedLevelLightEngine: only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * The server's light engine: changes are queued and take effect when tryScheduleUpdate runs them
 * (on the calling thread; there is no separate light thread here).
 */
public class ThreadedLevelLightEngine extends LevelLightEngine {
    private final Queue<Runnable> pending = new ArrayDeque<>();

    public ThreadedLevelLightEngine(LevelHeightAccessor level) {
        super(level);
    }

    private void queue(Runnable task) {
        synchronized (pending) {
            pending.add(task);
        }
    }

    @Override
    public void checkBlock(BlockPos pos) {
        queue(() -> super.checkBlock(pos));
    }

    @Override
    public void updateSectionStatus(SectionPos pos, boolean empty) {
        queue(() -> super.updateSectionStatus(pos, empty));
    }

    @Override
    public void queueSectionData(LightLayer layer, SectionPos pos, @Nullable DataLayer data) {
        queue(() -> super.queueSectionData(layer, pos, data));
    }

    /** Runs every queued change, then the queued light checks. */
    public void tryScheduleUpdate() {
        while (true) {
            Runnable task;
            synchronized (pending) {
                task = pending.poll();
            }
            if (task == null) break;
            task.run();
        }
        runLightUpdates();
    }

    /** Completes once the work queued so far (for any chunk) has run. */
    public CompletableFuture<?> waitForPendingTasks(int chunkX, int chunkZ) {
        // The work runs on the calling thread before returning, unlike Minecraft, where the future
        // completes later on the light executor.
        tryScheduleUpdate();
        return CompletableFuture.completedFuture(null);
    }
}
