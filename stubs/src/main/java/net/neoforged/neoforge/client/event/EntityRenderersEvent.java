// Stand-in for NeoForge's net.neoforged.neoforge.client.event.EntityRenderersEvent: only what the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Exposes only the renderer maps here; NeoForge's AddLayers also gives the entity model set and
 * the renderer context.
 */
public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    /** Mod bus: lets mods add layers to the built renderers. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRenderer<?>> renderers;
        private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skinMap;

        public AddLayers(Map<EntityType<?>, EntityRenderer<?>> renderers,
                         Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skinMap) {
            this.renderers = renderers;
            this.skinMap = skinMap;
        }

        @Nullable
        public EntityRenderer<?> getRenderer(EntityType<?> type) {
            return renderers.get(type);
        }

        public Set<PlayerSkin.Model> getSkins() {
            return skinMap.keySet();
        }

        @Nullable
        public EntityRenderer<? extends Player> getSkin(PlayerSkin.Model model) {
            return skinMap.get(model);
        }
    }
}
