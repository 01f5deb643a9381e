// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderFrameEvent: posted around each frame.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * Keeps the partial tick but exposes no getter, unlike NeoForge's event.
 */
public abstract class RenderFrameEvent extends Event {
    private final float partialTick;

    protected RenderFrameEvent(float partialTick) {
        this.partialTick = partialTick;
    }

    public static class Pre extends RenderFrameEvent {
        public Pre(float partialTick) {
            super(partialTick);
        }
    }

    public static class Post extends RenderFrameEvent {
        public Post(float partialTick) {
            super(partialTick);
        }
    }
}
