/*
 * While a viewer on a viewer server watches a player, this cancels the viewer's own first-person
 * hand render and draws the watched player's arm or held item instead. A client tick handler eases
 * four static bob angles toward the camera rotation. The render handler interpolates those angles
 * with the partial tick, removes the local player's hand sway and applies one driven by the
 * watched camera. The item path and the bare-arm path each build their first-person offset and
 * swing curve from the watched player's attack animation.
 */
package com.ralvovo.client;

import com.google.common.base.MoreObjects;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/**
 * The watched streamer's hand and held item, painted into the viewer's first-person view in place of
 * the viewer's own.
 */
@EventBusSubscriber(modid = "ralvovo", value = Dist.CLIENT)
public final class StreamerHand {

    // the camera's bob while watching, tracked the way the local player's xBob/yBob are
    private static float xBob, xBobO, yBob, yBobO;

    private StreamerHand() {}

    /**
     * Eases the bob toward the camera rotation each tick; rendering interpolates it with the partial tick.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Bob stops updating while nobody is watched, so the next watch eases in from the last
        // stored values.
        if (watchedPlayer() == null) return;
        Camera camera = mc.gameRenderer.getMainCamera();
        xBobO = xBob;
        yBobO = yBob;
        // Closes half the gap each tick: with xBob 0 and camera pitch 40, xBob becomes 20, then
        // 30.
        xBob += (camera.getXRot() - xBob) * 0.5F;
        // wrapDegrees takes the short way round: with camera yaw 350 and yBob 10, the difference
        // wraps to -20, so yBob steps to 0 instead of toward 180.
        yBob += Mth.wrapDegrees(camera.getYRot() - yBob) * 0.5F;
    }

    /** The watched player whose hand is painted, or {@code null} when there is none. */
    @Nullable
    public static AbstractClientPlayer watchedPlayer() {
        Entity cam = WatchState.watched();
        // A watched entity that is not a player, or a server that is not a viewer server, yields
        // null, and the vanilla hand is left alone.
        return cam instanceof AbstractClientPlayer p && ClientAccount.isViewerServer() ? p : null;
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        AbstractClientPlayer streamer = watchedPlayer();
        if (streamer == null) return;
        // the streamer's hand replaces the viewer's own
        event.setCanceled(true);

        var mc = Minecraft.getInstance();
        float partial = event.getPartialTick();
        InteractionHand hand = event.getHand();
        // swingingArm can be null before any swing, so MAIN_HAND is used as the default to keep
        // the comparison defined.
        var swinging = MoreObjects.firstNonNull(streamer.swingingArm, InteractionHand.MAIN_HAND);
        // Only the swinging hand animates; the other hand stays at swing 0.
        float swing = (hand == swinging) ? streamer.getAttackAnim(partial) : 0.0f;
        boolean main = hand == InteractionHand.MAIN_HAND;
        HumanoidArm arm = main ? streamer.getMainArm() : streamer.getMainArm().getOpposite();
        ItemStack stack = main ? streamer.getMainHandItem() : streamer.getOffhandItem();
        // Light is sampled at the streamer's position, not the viewer's.
        int light = mc.getEntityRenderDispatcher().getPackedLightCoords(streamer, partial);

        PoseStack pose = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        // Paired with popPose at the end, so these transforms do not reach later rendering.
        pose.pushPose();

        // undo the local player's hand bob, then apply the bob of the watched camera
        LocalPlayer me = mc.player;
        if (me != null) {
            float myXBob = Mth.lerp(partial, me.xBobO, me.xBob);
            float myYBob = Mth.lerp(partial, me.yBobO, me.yBob);
            // Negates the sway the local player's view would add, using the same 0.1 factor.
            pose.mulPose(Axis.YP.rotationDegrees(-(me.getViewYRot(partial) - myYBob) * 0.1F));
            pose.mulPose(Axis.XP.rotationDegrees(-(me.getViewXRot(partial) - myXBob) * 0.1F));
        }
        Camera camera = mc.gameRenderer.getMainCamera();
        float theirXBob = Mth.lerp(partial, xBobO, xBob);
        // Yaw is blended through wrapDegrees so that a crossing of ±180 goes the short way, unlike
        // the plain lerp used for pitch.
        float theirYBob = yBobO + Mth.wrapDegrees(yBob - yBobO) * partial;
        pose.mulPose(Axis.XP.rotationDegrees((camera.getXRot() - theirXBob) * 0.1F));
        // Example: camera yaw 100 with theirYBob 90 tilts the hand by 1 degree.
        pose.mulPose(Axis.YP.rotationDegrees(Mth.wrapDegrees(camera.getYRot() - theirYBob) * 0.1F));

        if (stack.isEmpty()) {
            // bare-handed: only the main arm, and only while the streamer is visible
            if (main && !streamer.isInvisible())
                renderArm(mc, streamer, pose, buffers, light, swing, arm);
        } else {
            // held item, with the first-person item transforms and swing
            boolean right = arm == HumanoidArm.RIGHT;
            // side mirrors every X offset and rotation for a left arm.
            int side = right ? 1 : -1;
            // The square root makes the swing rise early: swing 0.25 gives root 0.5, so
            // sin(root·π) is already at its peak of 1.
            float root = Mth.sqrt(swing);
            pose.translate(side * -0.4F * Mth.sin(root * Mth.PI), 0.2F * Mth.sin(root * Mth.TWO_PI), -0.2F * Mth.sin(swing * Mth.PI));
            // Rest position of the held item before the swing rotations.
            pose.translate(side * 0.56F, -0.52F, -0.72F);
            float swingCurve = Mth.sin(swing * swing * Mth.PI);
            pose.mulPose(Axis.YP.rotationDegrees(side * (45.0F + swingCurve * -20.0F)));
            float rootCurve = Mth.sin(root * Mth.PI);
            pose.mulPose(Axis.ZP.rotationDegrees(side * rootCurve * -20.0F));
            pose.mulPose(Axis.XP.rotationDegrees(rootCurve * -80.0F));
            pose.mulPose(Axis.YP.rotationDegrees(side * -45.0F));

            // The boolean argument marks a left-hand render when the arm is not the right one.
            mc.gameRenderer.itemInHandRenderer.renderItem(streamer, stack,
                    right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                    !right, pose, buffers, light);
        }
        pose.popPose();
    }

    /**
     * The streamer's bare arm, drawn through their {@link PlayerRenderer}.
     */
    private static void renderArm(Minecraft mc, AbstractClientPlayer player, PoseStack pose,
                                  MultiBufferSource buffers, int light, float swing, HumanoidArm arm) {
        // first-person arm placement and swing animation
        boolean right = arm != HumanoidArm.LEFT;
        float sign = right ? 1.0F : -1.0F;
        float root = Mth.sqrt(swing);
        float xSway = -0.3F * Mth.sin(root * Mth.PI);
        float ySway = 0.4F * Mth.sin(root * Mth.TWO_PI);
        float zPush = -0.4F * Mth.sin(swing * Mth.PI);
        // Rest offset of about (0.64, -0.6, -0.72), mirrored by sign, plus the swing sway.
        pose.translate(sign * (xSway + 0.64000005F), ySway + -0.6F, zPush + -0.71999997F);
        pose.mulPose(Axis.YP.rotationDegrees(sign * 45.0F));
        float swingCurve = Mth.sin(swing * swing * Mth.PI);
        float rootCurve = Mth.sin(root * Mth.PI);
        pose.mulPose(Axis.YP.rotationDegrees(sign * rootCurve * 70.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(sign * swingCurve * -20.0F));
        // The second group of transforms turns and shifts the arm model into view; it is applied
        // after the swing, so the whole arm follows the swing.
        pose.translate(sign * -1.0F, 3.6F, 3.5F);
        pose.mulPose(Axis.ZP.rotationDegrees(sign * 120.0F));
        pose.mulPose(Axis.XP.rotationDegrees(200.0F));
        pose.mulPose(Axis.YP.rotationDegrees(sign * -135.0F));
        pose.translate(sign * 5.6F, 0.0F, 0.0F);

        // only drawn when the player's renderer is a PlayerRenderer
        if (mc.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer) {
            // The right flag picks which arm model the renderer draws.
            if (right) renderer.renderRightHand(pose, buffers, light, player);
            else renderer.renderLeftHand(pose, buffers, light, player);
        }
    }
}
