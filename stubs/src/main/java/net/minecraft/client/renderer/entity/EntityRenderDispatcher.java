// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: the renderer of each entity type.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.FoxModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.RabbitModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class EntityRenderDispatcher {
    /** Renderers by entity type; the host may add more. */
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers =
            new EnumMap<>(PlayerSkin.Model.class);

    /**
     * Only these nine types and the players get renderers here, so getRenderer gives null for any
     * other type; Minecraft has a renderer for each built-in entity type.
     */
    public EntityRenderDispatcher() {
        playerRenderers.put(PlayerSkin.Model.WIDE, new PlayerRenderer(false));
        playerRenderers.put(PlayerSkin.Model.SLIM, new PlayerRenderer(true));
        living(EntityType.FOX, new FoxModel<>(root("head", "body")));
        living(EntityType.RABBIT, new RabbitModel<>(root("head", "right_ear", "left_ear", "nose")));
        living(EntityType.WOLF, ageable(root("head/real_head", "body"), List.of("head"), List.of("body")));
        living(EntityType.CAT, ageable(root("head", "body"), List.of("head"), List.of("body")));
        living(EntityType.AXOLOTL, ageable(root("body/head"), List.of(), List.of("body")));
        living(EntityType.BEE, ageable(root("bone/body"), List.of(), List.of("bone")));
        living(EntityType.PARROT, hierarchical(root("head", "body")));
        living(EntityType.ALLAY, hierarchical(root("head", "body")));
        living(EntityType.FROG, hierarchical(root("body/head")));
    }

    private <T extends LivingEntity, M extends EntityModel<T>> void living(EntityType<T> type, M model) {
        renderers.put(type, new LivingEntityRenderer<T, M>(model) {});
    }

    /** A part tree from paths: "head/real_head" is a head part with a real_head child. */
    private static ModelPart root(String... paths) {
        Map<String, List<String>> below = new LinkedHashMap<>();
        for (String path : paths) {
            String[] split = path.split("/", 2);
            List<String> rest = below.computeIfAbsent(split[0], name -> new ArrayList<>());
            if (split.length > 1) rest.add(split[1]);
        }
        Map<String, ModelPart> children = new LinkedHashMap<>();
        below.forEach((name, rest) -> children.put(name, root(rest.toArray(String[]::new))));
        return new ModelPart(children);
    }

    /** A model of the root's named head parts and body parts. */
    private static <T extends LivingEntity> AgeableListModel<T> ageable(ModelPart root, List<String> head,
                                                                       List<String> body) {
        return new AgeableListModel<>() {
            {
                parts = root;
            }

            @Override
            protected Iterable<ModelPart> headParts() {
                return head.stream().map(root::getChild).toList();
            }

            @Override
            protected Iterable<ModelPart> bodyParts() {
                return body.stream().map(root::getChild).toList();
            }
        };
    }

    /** A model hung from the root. */
    private static <T extends LivingEntity> HierarchicalModel<T> hierarchical(ModelPart root) {
        return new HierarchicalModel<>() {
            {
                parts = root;
            }

            @Override
            public ModelPart root() {
                return root;
            }
        };
    }

    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() {
        return playerRenderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            // The skin model comes from the UUID's default skin here; Minecraft asks the player's
            // own skin, so a custom slim or wide skin counts for nothing in this stub.
            return (EntityRenderer<? super T>) playerRenderers.get(DefaultPlayerSkin.get(player.getUUID()).model());
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    /** Draws the entity through its renderer (an entity without one is not drawn). */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
                                          PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        // The x, y and z offset is ignored here; Minecraft moves the pose by it and also draws the
        // shadow, fire and hitbox.
        if (renderer != null) renderer.render(entity, rotationYaw, partialTick, pose, buffers, light);
    }

    /** Packed block and sky light: full brightness (no lighting here). */
    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        return 15 << 20 | 15 << 4;
    }
}
