// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.SkullBlockRenderer: draws nothing, records the skull.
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

    /** The skull model of each skull type (models here hold nothing). */
    public static Map<SkullBlock.Type, SkullModelBase> createSkullRenderers(EntityModelSet models) {
        Map<SkullBlock.Type, SkullModelBase> skulls = new HashMap<>();
        for (SkullBlock.Types type : SkullBlock.Types.values()) skulls.put(type, new SkullModelBase() {});
        return skulls;
    }

    /**
     * The profile is ignored here; Minecraft takes a player head's skin from it.
     */
    public static RenderType getRenderType(SkullBlock.Type type, @Nullable ResolvableProfile profile) {
        return new RenderType("skull:" + type);
    }

    public static void renderSkull(@Nullable Direction direction, float yRot, float mouthAnimation, PoseStack pose,
                                   MultiBufferSource buffers, int light, SkullModelBase model, RenderType renderType) {
        // Only the render type's name is recorded; the angles and the model go unused.
        buffers.draw(renderType.toString());
    }
}
