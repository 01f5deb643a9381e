package com.ralvovo.mixin;

import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The `transferred` flag of the common packet listener. */
@Mixin(ServerCommonPacketListenerImpl.class)
public interface ServerCommonPacketListenerAccessor {
    /**
     * Read-only getter; reports whether this connection arrived by transfer.
     */
    @Accessor("transferred")
    boolean ralvovo$transferred();
}
