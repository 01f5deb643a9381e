// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: only what the mod calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** Runs the task on the receiving side's main thread (the server's task queue, or the client's executor). */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** The sending player on the server side; the local client's player on the client side. */
    Player player();
}
