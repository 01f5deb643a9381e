// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.SkullBlockRenderer: no skull models are baked here.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.model.SkullModelBase;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.SkullBlock;

public class SkullBlockRenderer {
    private SkullBlockRenderer() {}

    /** The skull model of each skull type; the model set holds no baked layers here, so it is empty. */
    public static Map<SkullBlock.Type, SkullModelBase> createSkullRenderers(EntityModelSet models) {
        return new HashMap<>();
    }

    public static RenderType getRenderType(SkullBlock.Type type, @Nullable ResolvableProfile profile) {
        return new RenderType("skull:" + type);
    }

    public static void renderSkull(@Nullable Direction direction, float yRot, float mouthAnimation, PoseStack pose,
                                   MultiBufferSource buffers, int light, SkullModelBase model, RenderType renderType) {}
}
