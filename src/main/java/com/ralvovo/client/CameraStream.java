package com.ralvovo.client;

import com.ralvovo.mixin.client.CameraInvoker;
import com.ralvovo.network.SimpPayloads;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Smooths the camera while watching another entity from streamed poses.
 *
 * <p>Every pose is buffered with the time it was captured at, and the camera is
 * rendered a fixed {@link #DELAY_MS} in the past by interpolating between the two
 * poses that surround that moment. The playback time is kept on a smoothed clock
 * rather than read off the newest pose, because the newest is what jumps.
 *
 * <p>Angles are taken from the local player instead while piloting a pet. The
 * position always comes from the stream.
 */
@EventBusSubscriber(modid = "ralvovo", value = Dist.CLIENT)
public final class CameraStream {

    /** How far behind the newest pose the camera is rendered. */
    private static final double DELAY_MS = 50.0 + 50.0;
    /** Once nothing has arrived for this long, the stream is no longer used. */
    private static final long STALE_MS = 750;
    /** Beyond this the stream has jumped: snap to the nearer pose rather than fly to it. */
    private static final double TELEPORT_SQR = 8.0 * 8.0;

    /**
     * Times are milliseconds on the sender's clock; eye is the height above y that the camera sits
     * at.
     */
    private record Pose(long time, double x, double y, double z, float yaw, float pitch, float eye) {}
    private record Sample(double x, double y, double z, float yaw, float pitch) {}

    /**
     * Oldest first and strictly increasing in time; capped at 60 entries by onPose.
     */
    private static final ArrayDeque<Pose> poses = new ArrayDeque<>();

    @Nullable private static UUID target;
    /** The moment the camera is currently shown at, on the same clock as the poses. */
    private static double playTime = Double.NaN;
    /**
     * Zero means no frame has been sampled yet, so the first frame advances the clock by nothing.
     */
    private static long lastFrameNanos;
    private static long lastReceivedAt;

    /** Sampled once per frame so the whole frame uses one number, and read back later. */
    @Nullable private static Sample frame;
    @Nullable private static UUID frameFor;

    private CameraStream() {}

    /** Buffers one received pose. */
    public static void onPose(SimpPayloads.CameraPose p) {
        // A pose for a different entity discards the whole buffer rather than mixing two
        // timelines.
        if (!p.target().equals(target)) {
            target = p.target();
            poses.clear();
            playTime = Double.NaN; // a new target is a new timeline
        }
        // Ignore poses that are not newer than the last one; do not move the
        // camera backwards.
        var last = poses.peekLast();
        // Equal times are dropped too, which keeps every interpolation span above zero.
        if (last != null && p.time() <= last.time()) return;

        poses.addLast(new Pose(p.time(), p.x(), p.y(), p.z(), p.yaw(), p.pitch(), p.eye()));
        while (poses.size() > 60) poses.removeFirst(); // never grow because playback stopped
        // Wall-clock time of arrival, compared against STALE_MS regardless of the pose timestamps.
        lastReceivedAt = System.currentTimeMillis();
    }

    /** Drops everything, so the next stream starts cleanly rather than lerping from old data. */
    public static void reset() {
        poses.clear();
        target = null;
        playTime = Double.NaN;
        frame = null;
        frameFor = null;
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        var mc = Minecraft.getInstance();
        Entity camera = event.getCamera().getEntity();
        // Cleared first so afterSetup never reuses a sample from an earlier frame or another
        // entity.
        frame = null;
        frameFor = null;

        // Only when the camera is on another entity: the local player's own camera
        // is left alone.
        if (mc.player == null || camera == null || camera == mc.player) return;

        Sample s = sample(camera.getUUID());
        frame = s;
        // Recorded so afterSetup only applies the sample to the entity it was taken for.
        frameFor = camera.getUUID();

        if (PetMode.drives(camera)) {
            // While piloting a pet the view follows the player's mouse directly.
            // Only the angles: the position still comes from the stream.
            float pt = (float) event.getPartialTick();
            event.setYaw(mc.player.getViewYRot(pt));
            event.setPitch(mc.player.getViewXRot(pt));
            return;
        }

        if (s != null) {
            event.setYaw(s.yaw);
            event.setPitch(s.pitch);
        }
    }

    /** Positions the camera at the current sample, pulled back when detached. */
    public static void afterSetup(Camera camera, Entity entity, boolean detached, boolean mirrored) {
        Sample s = frame;
        // Nothing was sampled this frame, or this camera belongs to a different entity.
        if (s == null || !entity.getUUID().equals(frameFor)) return;

        var invoker = (CameraInvoker) camera;

        // The position is set here, after the entity camera has had its say, so our sample
        // wins.
        invoker.ralvovo$setPosition(s.x, s.y, s.z);

        if (detached) {
            // Non-living entities have no scale and are treated as normal size.
            float scale = entity instanceof LivingEntity living ? living.getScale() : 1f;
            float distance = ClientHooks
                    .getDetachedCameraDistance(camera, mirrored, scale, 4f) * scale;
            // Moves backwards along the view by the zoom the camera allows, so walls still shorten
            // the distance.
            invoker.ralvovo$move(-invoker.ralvovo$getMaxZoom(distance), 0f, 0f);
        }
    }

    @Nullable
    private static Sample sample(UUID camera) {
        long nowNanos = System.nanoTime();
        // Frame time in milliseconds, capped at 250 so a long hitch cannot throw the clock far
        // ahead.
        double dt = lastFrameNanos == 0 ? 0 : Math.min(250.0, (nowNanos - lastFrameNanos) / 1_000_000.0);
        lastFrameNanos = nowNanos;

        // A stale stream also resets the clock, so resuming snaps instead of drifting from an old
        // moment.
        if (!camera.equals(target) || poses.isEmpty()
                || System.currentTimeMillis() - lastReceivedAt > STALE_MS) {
            playTime = Double.NaN;
            return null;
        }

        double newest = poses.peekLast().time();
        double wanted = newest - DELAY_MS;
        // More than half a second off means a pause or a clock jump; catching up by drift would
        // take too long.
        if (Double.isNaN(playTime) || Math.abs(wanted - playTime) > 500.0) {
            // First frame, or too far off the wanted moment: snap rather than scrub.
            playTime = wanted;
        } else {
            // Drift toward the wanted moment rather than jumping to it.
            playTime += dt + (wanted - playTime) * Math.min(1.0, dt / 500.0);
        }
        // Never render past the data that exists.
        playTime = Math.min(playTime, newest);

        // Drop the poses we are past, keeping the last one at or before the moment.
        while (poses.size() >= 2) {
            // Looks at the second pose; the first may go only once the second is already at or
            // before playTime.
            Iterator<Pose> next = poses.iterator();
            next.next();
            if (!(next.next().time() <= playTime)) break;
            poses.removeFirst();
        }

        var itr = poses.iterator();
        Pose a = itr.next();
        Pose b = itr.hasNext() ? itr.next() : null;

        // Before the first pose or with only one left: hold that pose instead of extrapolating.
        if (b == null || playTime <= a.time) return at(a);

        double dx = b.x() - a.x(), dy = b.y() - a.y(), dz = b.z() - a.z();
        // Spans are never zero because onPose rejects equal times; the clamp keeps t within 0 to
        // 1.
        double t = Mth.clamp((playTime - a.time()) / (b.time() - a.time()), 0, 1);

        // A genuine jump (a portal, a bed) happens once; sliding there would mean flying
        // through the world.
        if (dx * dx + dy * dy + dz * dz > TELEPORT_SQR) return at(t < 0.5 ? a : b);

        // Yaw goes the short way round: from 170 to -170 it turns 20 degrees, not 340.
        float ft = (float) t;
        return new Sample(
                a.x() + dx * t,
                a.y() + a.eye() + ((b.y() + b.eye()) - (a.y() + a.eye())) * t,
                a.z() + dz * t,
                a.yaw() + Mth.wrapDegrees(b.yaw() - a.yaw()) * ft,
                Mth.lerp(ft, a.pitch(), b.pitch()));
    }

    /** The camera at a single pose: the watched entity's eyes. */
    private static Sample at(Pose p) {
        return new Sample(p.x(), p.y() + p.eye(), p.z(), p.yaw(), p.pitch());
    }
}
