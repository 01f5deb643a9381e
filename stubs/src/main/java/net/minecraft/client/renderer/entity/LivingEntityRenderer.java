// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer: a model and its layers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(M model) {
        this.model = model;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    /** RenderLivingEvent.Pre (cancelled: nothing drawn), the model (recorded with the parts it leaves out),
     *  the layers, RenderLivingEvent.Post. */
    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light) {
        if (NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, pose, buffers, light))
                .isCanceled()) return;
        List<String> hidden = model.hiddenParts();
        buffers.draw(entity.getType().toShortString() + " '" + entity.getName().getString() + "'"
                + (hidden.isEmpty() ? "" : ", hidden: " + String.join(", ", hidden)));
        // No animation here: the limb swing, age and head turn are left at rest.
        for (RenderLayer<T, M> layer : layers) layer.render(pose, buffers, light, entity, 0, 0, partialTick, 0, 0, 0);
        // Unlike Minecraft, no name tag is drawn before Post.
        NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this, partialTick, pose, buffers, light));
    }

    @Override
    public M getModel() {
        return model;
    }
}
