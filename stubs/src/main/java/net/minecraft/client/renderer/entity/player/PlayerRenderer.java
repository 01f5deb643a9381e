// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.PlayerRenderer: draws nothing, records the arms.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(boolean slim) {
        // Only a head part and no layers; Minecraft builds the full body with armor, held item and
        // other layers.
        super(new PlayerModel<>(new ModelPart(Map.of("head", new ModelPart(Map.of()))), slim));
    }

    public void renderRightHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        buffers.draw("right arm of '" + player.getName().getString() + "'");
    }

    public void renderLeftHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        buffers.draw("left arm of '" + player.getName().getString() + "'");
    }
}
