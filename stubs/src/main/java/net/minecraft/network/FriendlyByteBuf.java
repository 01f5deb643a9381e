// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a real heap ByteBuf (every ByteBuf method works).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;

public class FriendlyByteBuf extends UnpooledHeapByteBuf {
    public FriendlyByteBuf() {
        super(UnpooledByteBufAllocator.DEFAULT, 256, Integer.MAX_VALUE);
    }

    /** A new buffer holding a copy of source's readable bytes (source is not changed). */
    public FriendlyByteBuf(ByteBuf source) {
        this();
        // Copies; Minecraft's wraps source, sharing its bytes and indices.
        writeBytes(source, source.readerIndex(), source.readableBytes());
    }
}
