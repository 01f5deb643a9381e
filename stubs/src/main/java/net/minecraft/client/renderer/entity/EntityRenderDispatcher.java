// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: the renderer of each entity type.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.FoxModel;
import net.minecraft.client.model.RabbitModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.player.Player;

public class EntityRenderDispatcher {
    /** Renderers by entity type; the host may add more. */
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers =
            new EnumMap<>(PlayerSkin.Model.class);

    public EntityRenderDispatcher() {
        playerRenderers.put(PlayerSkin.Model.WIDE, new PlayerRenderer(false));
        playerRenderers.put(PlayerSkin.Model.SLIM, new PlayerRenderer(true));
        renderers.put(EntityType.FOX, new LivingEntityRenderer<Fox, FoxModel<Fox>>(
                new FoxModel<>(root("head", "body"))) {});
        renderers.put(EntityType.RABBIT, new LivingEntityRenderer<Rabbit, RabbitModel<Rabbit>>(
                new RabbitModel<>(root("head", "right_ear", "left_ear", "nose"))) {});
    }

    private static ModelPart root(String... parts) {
        Map<String, ModelPart> children = new HashMap<>();
        for (String part : parts) children.put(part, new ModelPart(Map.of()));
        return new ModelPart(children);
    }

    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() {
        return playerRenderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            return (EntityRenderer<? super T>) playerRenderers.get(DefaultPlayerSkin.get(player.getUUID()).model());
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    /** Draws the entity through its renderer (an entity without one is not drawn). */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
                                          PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer != null) renderer.render(entity, rotationYaw, partialTick, pose, buffers, light);
    }

    /** Packed block and sky light: full brightness (no lighting here). */
    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        return 15 << 20 | 15 << 4;
    }
}
