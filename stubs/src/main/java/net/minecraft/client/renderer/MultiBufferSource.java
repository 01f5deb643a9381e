// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: where drawing goes; nothing is drawn,
// the frame's buffers keep a line for each thing asked to be drawn into them.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

public interface MultiBufferSource {
    /** Stand-in: one thing asked to be drawn into these buffers (other buffers than the frame's let it go). */
    default void draw(String what) {}

    /** The frame's buffers: each thing drawn, in drawing order. */
    class BufferSource implements MultiBufferSource {
        public final List<String> drawn = new ArrayList<>();

        @Override
        public void draw(String what) {
            drawn.add(what);
        }
    }
}
