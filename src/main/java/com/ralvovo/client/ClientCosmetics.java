package com.ralvovo.client;

import com.ralvovo.network.SimpPayloads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Renders what everyone is wearing in-world.
 *
 * <p>The server tells each client what every entity wears, and the client draws
 * it: a hat is stored per entity id, and a particle trail is spawned around the
 * entity.
 */
@EventBusSubscriber(modid = "ralvovo", value = Dist.CLIENT)
public final class ClientCosmetics {

    public record Hat(ItemStack item, boolean asHead) {
        public static final Hat NONE = new Hat(ItemStack.EMPTY, false);
    }

    /** Everything one entity is wearing, as the server announced it. */
    private record Worn(Hat hat, @Nullable SimpleParticleType trail) {}

    /**
     * Keyed by entity id; a sync replaces the whole map, so entities left out lose their
     * cosmetics.
     */
    private static final Map<Integer, Worn> worn = new HashMap<>();
    /**
     * Previews are kept by reset-free syncs and win over the server's data until removed or reset.
     */
    private static final Map<Integer, Hat> previewHats = new HashMap<>();

    /** Parts switched off for this frame, re-shown after the model renders. */
    private static final List<ModelPart> hidden = new ArrayList<>();

    /**
     * Counts only unpaused ticks spent in a level with someone wearing something.
     */
    private static int tick;

    private ClientCosmetics() {}

    /** Replaces the local picture of who wears what with the server's. */
    public static void onSync(List<SimpPayloads.CosmeticEntry> entries) {
        worn.clear();
        for (var e : entries) {
            worn.put(e.entityId(), new Worn(
                    new Hat(item(e.hat()), e.asHead()),
                    particle(e.trail())));
        }
    }

    public static Hat hat(Entity entity) {
        Hat preview = previewHats.get(entity.getId());
        if (preview != null) return preview;
        Worn w = worn.get(entity.getId());
        return w == null ? Hat.NONE : w.hat();
    }

    /**
     * Shows a hat on this entity on this client only, overriding what it wears;
     * an empty stack removes the override.
     */
    public static void previewHat(Entity preview, ItemStack hat, boolean asHead) {
        if (hat.isEmpty()) previewHats.remove(preview.getId());
        else previewHats.put(preview.getId(), new Hat(hat, asHead));
    }

    public static void reset() {
        worn.clear();
        previewHats.clear();
    }

    public static ItemStack item(String id) {
        if (id == null || id.isEmpty()) return ItemStack.EMPTY;
        var rl = ResourceLocation.tryParse(id);
        // Unparseable ids become air and are returned as an empty stack.
        Item item = rl == null ? Items.AIR
                : BuiltInRegistries.ITEM.get(rl);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    @Nullable
    public static SimpleParticleType particle(String id) {
        var rl = id == null || id.isEmpty() ? null : ResourceLocation.tryParse(id);
        // Only simple particle types can be spawned without extra options; anything else gives no
        // trail.
        return rl != null && BuiltInRegistries.PARTICLE_TYPE.get(rl)
                instanceof SimpleParticleType p ? p : null;
    }

    // === Hat worn in a model layer ================================================

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPre(RenderLivingEvent.Pre<?, ?> event) {
        // Undo last entity's hiding first, so the layer only ever has to worry
        // about itself.
        restoreHidden();

        Hat h = hat(event.getEntity());
        if (!h.asHead() || h.item().isEmpty()) return;
        // Null when this renderer has no hat layer, in which case the model is drawn unchanged.
        HatLayer<?, ?> layer = HatLayer.of(event.getRenderer());
        if (layer == null) return;

        // Hide the parts the hat replaces, so the head reads as wearing the hat
        // instead of poking out the top of it.
        for (var part : layer.partsToHide(event.getRenderer().getModel())) {
            // Only parts that were visible are recorded, so parts already hidden stay hidden after
            // restoring.
            if (part.visible) {
                part.visible = false;
                hidden.add(part);
            }
        }
    }

    @SubscribeEvent
    public static void onRenderPost(RenderLivingEvent.Post<?, ?> event) {
        restoreHidden();
    }

    private static void restoreHidden() {
        for (var part : hidden) part.visible = true;
        hidden.clear();
    }

    // === Particle trail ============================================================

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused() || worn.isEmpty()) return;
        tick++;

        for (var entry : worn.entrySet()) {
            var trail = entry.getValue().trail();
            // Entities without a trail, or not loaded on this client, are skipped.
            var entity = trail == null ? null : mc.level.getEntity(entry.getKey());
            if (entity == null) continue;

            // Moving entities always trail; standing still thins it out to every
            // eighth tick.
            boolean moving = entity.getDeltaMovement().horizontalDistanceSqr() > 1.0e-4
                    || entity.xo != entity.getX() || entity.zo != entity.getZ();
            if (!moving && tick % 8 != 0) continue;

            // Spread across 40 percent of the width, centred on the entity.
            double r = entity.getBbWidth() * 0.4;
            mc.level.addParticle(trail,
                    entity.getX() + (mc.level.random.nextDouble() - 0.5) * r,
                    entity.getY() + 0.15 + mc.level.random.nextDouble() * entity.getBbHeight() * 0.4,
                    entity.getZ() + (mc.level.random.nextDouble() - 0.5) * r,
                    0.0, 0.01, 0.0);
        }
    }
}
