package com.ralvovo.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * Client-side entry point: registers the keys and adds the hat layers to the mob and player renderers.
 */
@Mod(value = "ralvovo", dist = Dist.CLIENT)
public class RalvoVoClient {

    public RalvoVoClient(IEventBus modBus, ModContainer modContainer) {
        // keybindings are registered on the mod bus
        modBus.addListener(RalvoVoClient::onRegisterKeys);
        // hat layers
        modBus.addListener(RalvoVoClient::onAddLayers);
    }

    private static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // All six mappings must be registered here, since a mapping that skips this event is never
        // seen by the game.
        event.register(SimpKeybinds.TOGGLE_FOLLOW);
        event.register(SimpKeybinds.NEXT_PLAYER);
        event.register(SimpKeybinds.PREV_PLAYER);
        event.register(SimpKeybinds.TOGGLE_PET);
        event.register(SimpKeybinds.OPEN_MENU);
        event.register(SimpKeybinds.EMOTE_WHEEL);
    }

    private static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Skull state is cleared before any layer is added, so a repeated layer registration does
        // not keep entries from an earlier one.
        HatLayer.resetSkulls();
        // each hat follows its model's head part, so the hat tracks the head's animation
        hat(event, EntityType.WOLF, HatLayer::wolf, 1f, -3f, 0f, 6f, 6f);
        hat(event, EntityType.CAT, HatLayer::firstHead, 0f, -2f, -0.5f, 5f, 4f);
        hat(event, EntityType.FOX, HatLayer::fox, 1f, -2f, -2f, 8f, 6f);
        // rabbit: the hat gets the rabbit's model scale and hides along with the whole head
        HatLayer rabbit = hat(event, EntityType.RABBIT, HatLayer::rabbit, 0f, -4f, -2.5f, 5f, 4f);
        if (rabbit != null) {
            // The pose and entity reach this callback untyped because the layer is raw, so the
            // casts rely on the layer only ever being run for rabbits.
            rabbit.modelTransform((pose, e) -> HatLayer.rabbitScale((PoseStack) pose, (LivingEntity) e));
            rabbit.hides(HatLayer::rabbitWholeHead);
        }
        // the axolotl's head sits inside its body part
        hat(event, EntityType.AXOLOTL, HatLayer.inBody("head"), 0f, -3f, -2.5f, 8f, 5f);
        // the bee's hat hangs off its body and is never hidden
        HatLayer bee = hat(event, EntityType.BEE, HatLayer.inBody("body"), 0f, -4f, -2f, 7f, 7f);
        // The bee's hat never hides, unlike the others that hide with their head part.
        if (bee != null) bee.neverHide();
        // these mobs' head parts are found by name from the model root
        hat(event, EntityType.PARROT, HatLayer.fromRoot("head"), 0f, -1.5f, 0f, 3f, 3f);
        // The frog's head is looked up along the path body, then head, from the model root.
        hat(event, EntityType.FROG, HatLayer.fromRoot("body", "head"), 0f, -3.5f, -4f, 7f, 3.5f);
        hat(event, EntityType.ALLAY, HatLayer.fromRoot("head"), 0f, -5f, 0f, 5f, 5f);
        // players: one hat layer per skin model
        for (PlayerSkin.Model model : event.getSkins()) {
            // Skin renderers that are not living-entity renderers are skipped without a hat.
            if (event.getSkin(model) instanceof LivingEntityRenderer<?, ?> renderer) {
                addHat(renderer, HatLayer::humanoid, 0f, -8f, 0f, 8f, 8f);
            }
        }
    }

    /** Adds a hat to a mob's renderer, or returns {@code null} if that renderer is not a living-entity renderer. */
    private static HatLayer hat(EntityRenderersEvent.AddLayers event, EntityType<?> type,
                                Function<Object, List<ModelPart>> head,
                                float x, float y, float z, float w, float h) {
        // A type with no renderer, or one that is not a living-entity renderer, yields null, so
        // callers must check before configuring the layer.
        EntityRenderer<?> renderer = event.getRenderer(type);
        return renderer instanceof LivingEntityRenderer<?, ?> l
                ? addHat(l, head, x, y, z, w, h) : null;
    }

    /** Raw types let one layer serve every renderer's model. */
    @SuppressWarnings({"rawtypes"})
    private static HatLayer addHat(LivingEntityRenderer renderer,
                                   Function head,
                                   float x, float y, float z, float w, float h) {
        // The layer is added to the renderer before it is returned, so any later configuration by
        // the caller changes a layer that is already drawn.
        HatLayer layer = new HatLayer<>(renderer, head, x, y, z, w, h);
        renderer.addLayer(layer);
        return layer;
    }
}
