package com.ralvovo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.ralvovo.mixin.client.AgeableListModelAccessor;
import com.ralvovo.mixin.client.RabbitModelAccessor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.FoxModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.SkullModelBase;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.SkullBlockRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.SkullBlock;

/**
 * A perk hat for one mob: a renderer layer that parents the worn item to the model's own head
 * bones, so a turning head carries its hat. The head path is read from the model every frame in
 * {@link #render}.
 *
 * <p>Keyed by the exact renderer instance it was created for.
 */
public final class HatLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    /**
     * One hat layer per renderer; a weak-keyed map so renderers that are rebuilt and discarded do
     * not stay reachable through it. The layer is held weakly too, since it refers back to its
     * renderer (the renderer's layer list keeps it). Access is synchronized, but iteration would
     * still need the map's lock.
     */
    private static final Map<LivingEntityRenderer<?, ?>, WeakReference<HatLayer<?, ?>>> BY_RENDERER =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Skull models drawn for skull-block hats, keyed by skull type; built lazily on first use and
     * dropped by {@link #resetSkulls}. */
    @Nullable
    private static Map<SkullBlock.Type, SkullModelBase> skullModels;

    /**
     * Applied to the parent model each frame; parts are translated in list order, so each entry
     * must be a child of the one before it.
     */
    private final Function<M, List<ModelPart>> headPath;
    /**
     * Offsets and sizes are in model pixels; render divides positions by 16 to get block units,
     * and width 8 gives scale 1.
     */
    private final float topX;
    private final float topY;
    private final float topZ;
    private final float width;
    private final float height;
    @Nullable
    private Function<M, List<ModelPart>> hideParts;
    /**
     * Set false by neverHide; then partsToHide returns an empty list whatever the overrides say.
     */
    private boolean canHide = true;
    /** Extra per-frame transform applied before the head part transforms. */
    @Nullable
    private BiConsumer<PoseStack, T> modelTransform;

    public HatLayer(LivingEntityRenderer<T, M> parent, Function<M, List<ModelPart>> headPath,
                    float topX, float topY, float topZ, float width, float height) {
        super(parent);
        this.headPath = headPath;
        this.topX = topX;
        this.topY = topY;
        this.topZ = topZ;
        this.width = width;
        this.height = height;
        // The renderer is held weakly, so discarded renderers drop out of the map.
        BY_RENDERER.put(parent, new WeakReference<>(this));
    }

    /** The parts hidden while this mob wears the hat (default: the last part of the head path). */
    public HatLayer<T, M> hides(Function<M, List<ModelPart>> parts) {
        this.hideParts = parts;
        return this;
    }

    /** Never hide the base-model parts, even with a hat worn. */
    public HatLayer<T, M> neverHide() {
        this.canHide = false;
        return this;
    }

    /** Applies {@code transform} each frame before the head part transforms. */
    public HatLayer<T, M> modelTransform(BiConsumer<PoseStack, T> transform) {
        this.modelTransform = transform;
        return this;
    }

    /** The hat bound to {@code renderer}, if any. */
    @Nullable
    static HatLayer<?, ?> of(LivingEntityRenderer<?, ?> renderer) {
        WeakReference<HatLayer<?, ?>> layer = BY_RENDERER.get(renderer);
        return layer == null ? null : layer.get();
    }

    /** The parts this mob's hat hides: {@link #hides hidden-part overrides} or, by default, the
     * last element of the head path. A model without the expected parts hides nothing. */
    List<ModelPart> partsToHide(EntityModel<?> model) {
        // A model that lacks the expected parts or is the wrong type throws from the resolver;
        // that is treated as nothing to hide.
        if (!canHide) return List.of();
        try {
            @SuppressWarnings("unchecked")
            List<ModelPart> base = hideParts != null ? hideParts.apply((M) model) : headPath.apply((M) model);
            // Overrides are returned whole; the default takes only the deepest part of the head
            // path, so parent bones stay visible.
            return hideParts != null ? base : (base.isEmpty() ? List.of() : List.of(base.get(base.size() - 1)));
        } catch (RuntimeException cast) {
            return List.of();
        }
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        ClientCosmetics.Hat hat = ClientCosmetics.hat(entity);
        // An empty hat item means no hat; invisible mobs draw none either.
        if (hat.item().isEmpty() || entity.isInvisible()) return;

        List<ModelPart> path;
        try {
            // The model may not have the expected parts; then no hat is drawn.
            path = headPath.apply(getParentModel());
        } catch (RuntimeException cast) {
            return;
        }

        ItemStack stack = hat.item();
        // Hat scale relative to an 8-pixel-wide head: width 8 gives 1, width 6 gives 0.75.
        float s = width / 8f;
        // Everything below is undone by the matching popPose, so later layers see the pose
        // unchanged.
        pose.pushPose();
        // The root transform comes before the head bones, because the bone transforms are relative
        // to the model root.
        if (modelTransform != null) modelTransform.accept(pose, entity);
        for (ModelPart part : path) {
            part.translateAndRotate(pose);
        }
        // Skull blocks are drawn as skull models instead of through the item renderer.
        if (stack.getItem() instanceof BlockItem block && block.getBlock() instanceof AbstractSkullBlock skull) {
            // Skull: draw the skull model itself; worn as a head it is offset by the head height.
            float y = hat.asHead() ? topY + height : topY;
            pose.translate(topX / 16f, y / 16f, topZ / 16f);
            // Skull scale with Y and Z flipped.
            pose.scale(s * 1.1875f, -s * 1.1875f, -s * 1.1875f);
            // Recentres the skull's 1×1 block footprint on the head origin.
            pose.translate(-0.5f, 0f, -0.5f);
            SkullBlock.Type type = skull.getType();
            SkullModelBase model = skulls().get(type);
            // A skull type with no built model draws nothing, and no error is raised.
            if (model != null) {
                // The profile component selects a player-skin texture for player heads.
                RenderType renderType = SkullBlockRenderer.getRenderType(type, stack.get(DataComponents.PROFILE));
                SkullBlockRenderer.renderSkull(null, 180f, entity.walkAnimation.position(partialTick),
                        pose, buffers, light, model, renderType);
            }
        } else {
            Minecraft mc = Minecraft.getInstance();
            BakedModel baked = mc.getItemRenderer().getModel(stack, entity.level(), entity, entity.getId());
            // 3D items worn as hats sit on the head top; everything else is centred on the head.
            boolean flat = !hat.asHead() && baked.isGui3d();
            // Example: topY -8, height 8, s 1. The flat case gives -0.75, and the centred case
            // gives -0.25.
            float y = flat ? topY / 16f - 0.25f * s : (topY + height / 2f) / 16f;
            pose.translate(topX / 16f, y, topZ / 16f);
            pose.mulPose(Axis.YP.rotationDegrees(180f));
            pose.scale(0.625f * s, -0.625f * s, -0.625f * s);
            mc.gameRenderer.itemInHandRenderer.renderItem(
                    entity, stack, ItemDisplayContext.HEAD, false, pose, buffers, light);
        }
        pose.popPose();
    }

    private static Map<SkullBlock.Type, SkullModelBase> skulls() {
        if (skullModels == null) {
            // Built once from the current entity model set. After resource reloads, resetSkulls
            // must be called so stale models are rebuilt.
            skullModels = SkullBlockRenderer.createSkullRenderers(Minecraft.getInstance().getEntityModels());
        }
        return skullModels;
    }

    /** Drops cached skull models. */
    static void resetSkulls() {
        skullModels = null;
    }

    /**
     * Whether {@code stack} can be worn as a head: skull blocks always qualify, other items when
     * their model is 3D in the GUI.
     */
    public static boolean canBeHead(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Skull blocks are checked first so their item model is never looked up.
        if (stack.getItem() instanceof BlockItem block && block.getBlock() instanceof AbstractSkullBlock) return true;
        Minecraft mc = Minecraft.getInstance();
        // This uses the client level, which may be null outside a world; seed 0 is used because no
        // entity is involved.
        return mc.getItemRenderer().getModel(stack, mc.level, null, 0).isGui3d();
    }

    // ---- part-path resolvers: where each supported model hangs its head ----

    /** The model's {@code head}. */
    public static <M> List<ModelPart> humanoid(M model) {
        return List.of(((HeadedModel) model).getHead());
    }

    /** The first of the model's head parts. */
    public static <M> List<ModelPart> firstHead(M model) {
        // Takes only the first of the head parts. An empty collection throws, and render turns
        // that into drawing no hat.
        return List.of(((AgeableListModelAccessor) model).ralvovo$headParts().iterator().next());
    }

    /** Wolf: the head, then its {@code real_head} child. */
    public static <M> List<ModelPart> wolf(M model) {
        ModelPart head = firstHead(model).get(0);
        // Throws if the head has no real_head child; render catches that and draws no hat.
        return List.of(head, head.getChild("real_head"));
    }

    /** Fox: the head part. */
    public static <M> List<ModelPart> fox(M model) {
        return List.of(((FoxModel<?>) model).head);
    }

    /** Rabbit-family models: the head part. */
    public static <M> List<ModelPart> rabbit(M model) {
        return List.of(((RabbitModelAccessor) model).ralvovo$head());
    }

    /** Rabbit-family hiding: the head plus its ears and nose. */
    public static <M> List<ModelPart> rabbitWholeHead(M model) {
        RabbitModelAccessor rabbit = (RabbitModelAccessor) model;
        return List.of(rabbit.ralvovo$head(), rabbit.ralvovo$leftEar(),
                rabbit.ralvovo$rightEar(), rabbit.ralvovo$nose());
    }

    /** Rabbit-family root transform, separate for babies and adults. */
    public static void rabbitScale(PoseStack pose, LivingEntity rabbit) {
        if (rabbit.isBaby()) {
            // The baby scale is 17/30 of full size. Each branch scales and then translates, so the
            // translation is in scaled units.
            pose.scale(0.56666666f, 0.56666666f, 0.56666666f);
            pose.translate(0f, 1.375f, 0.125f);
        } else {
            pose.scale(0.6f, 0.6f, 0.6f);
            pose.translate(0f, 1.0f, 0f);
        }
    }

    // Path builders: a start part followed by the named children.

    public static <M> Function<M, List<ModelPart>> inBody(String... headChildren) {
        // Starts from the first body part; each name must be a direct child of the previous part,
        // or getChild throws.
        return m -> chain(((AgeableListModelAccessor) m).ralvovo$bodyParts().iterator().next(),
                headChildren);
    }

    public static <M> Function<M, List<ModelPart>> fromRoot(String... path) {
        return m -> chain(((HierarchicalModel<?>) m).root(), path);
    }

    private static List<ModelPart> chain(ModelPart start, String... path) {
        List<ModelPart> out = new ArrayList<>();
        // The start part is always the first element, so an empty name list yields a path of just
        // the start part.
        out.add(start);
        ModelPart part = start;
        for (String name : path) {
            part = part.getChild(name);
            out.add(part);
        }
        return out;
    }
}
