package com.ralvovo.client;

import com.ralvovo.account.Account;
import com.ralvovo.network.SimpPayloads;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Drive-your-pet: direct control of the active pet. While driving, the local
 * movement input is taken from the player and sent each tick as a
 * {@link SimpPayloads.PetControl}, and the server is asked to put the camera
 * on the pet.
 */
@EventBusSubscriber(modid = "ralvovo", value = Dist.CLIENT)
public final class PetMode {
    /** Neck limits while driving: head turn ±75°, pitch ±50°. */
    private static final float MAX_HEAD_TURN = 75f;
    private static final float MAX_HEAD_PITCH = 50f;

    private static boolean active;
    /** Movement input captured from the local player. */
    private static float forward;
    private static float strafe;
    private static boolean jump;
    private static boolean sit;

    private PetMode() {
    }

    public static boolean isActive() {
        return active;
    }

    public static void toggle() {
        setActive(!active);
    }

    /**
     * Turn driving on or off. Turning off while the camera is on the pet asks
     * the server to stop spectating it.
     */
    public static void setActive(boolean on) {
        Minecraft mc = Minecraft.getInstance();
        // Enabling with no active pet is refused with a message, and the state stays off.
        if (on && activePet() == null) {
            if (mc.player != null) mc.player.displayClientMessage(Component.literal(
                    "Spawn a pet first (G → Pets).").withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        // Repeated calls with the same state are ignored, so they send no packet or message.
        if (active == on) {
            return;
        }
        active = on;
        // Camera acquisition starts over.
        cameraTries = 0;
        cameraWait = 0;
        // The old driving state is passed to the check, because after the flip drives() would
        // already report false.
        if (!on && drives(mc.getCameraEntity(), true)) {
            // Release the pet camera.
            PacketDistributor.sendToServer(new SimpPayloads.SpectateControl((byte) 0));
        }
        if (mc.player != null) {
            Account.OwnedPet pet = activePet();
            mc.player.displayClientMessage(Component.literal(active
                            ? "Driving " + (pet == null ? "your pet" : pet.name)
                            + " — WASD move, Space jump, Shift sit, R emotes, F5 camera, P to stop"
                            : "Stopped driving")
                    .withStyle(active ? ChatFormatting.GREEN : ChatFormatting.YELLOW), true);
        }
    }

    /** Whether the given camera entity is the pet we are driving. */
    public static boolean drives(@Nullable Entity camera) {
        return drives(camera, active);
    }

    /** Camera-acquisition retry budget: number of requests and ticks between them. */
    private static final int CAMERA_TRIES = 4;
    private static final int CAMERA_RETRY_TICKS = 30;

    private static int cameraTries;
    private static int cameraWait;

    private static boolean drives(@Nullable Entity camera, boolean driving) {
        UUID pet = petEntity();
        return driving && camera != null && pet != null && pet.equals(camera.getUUID());
    }

    /**
     * Takes the movement input for the pet and clears it from the player's
     * input, so the player itself does not move.
     */
    public static void capture(Input input) {
        forward = input.forwardImpulse;
        strafe = input.leftImpulse;
        jump = input.jumping;
        sit = input.shiftKeyDown;
        // The directional flags are cleared together with the impulses, so nothing later rebuilds
        // movement from the keys.
        input.forwardImpulse = 0f;
        input.leftImpulse = 0f;
        input.up = false;
        input.down = false;
        input.left = false;
        input.right = false;
        input.jumping = false;
        input.shiftKeyDown = false;
    }

    public static void tick() {
        if (!active) {
            return;
        }
        // If the pet is despawned or deselected, driving drops silently, with no release packet.
        if (activePet() == null) {
            active = false; // no active pet any more
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // Ask the server to put the camera on the pet, a limited number of
        // times with pauses in between, until the camera is there.
        UUID pet = petEntity();
        // The wait is decremented only while the camera is still not on the pet. The first request
        // goes out at once, then one every 30 ticks, up to 4 requests.
        if (pet != null && !drives(mc.getCameraEntity()) && cameraTries < CAMERA_TRIES
                && --cameraWait <= 0) {
            cameraTries++;
            cameraWait = CAMERA_RETRY_TICKS;
            PacketDistributor.sendToServer(new SimpPayloads.SpectateControl((byte) 5, pet));
        }
        // Bit 1 means sit and bit 2 means stand, so exactly one of them is always set. Bit 4 means
        // jump, and bit 8 means the drop key is held.
        byte flags = sit ? (byte) 1 : (byte) 2;
        if (jump) {
            flags |= 4;
        }
        if (mc.options.keyDrop.isDown()) {
            flags |= 8;
        }
        PacketDistributor.sendToServer(new SimpPayloads.PetControl(
                forward,
                strafe,
                mc.player.getYRot(),
                Mth.clamp(mc.player.getXRot(), -MAX_HEAD_PITCH, MAX_HEAD_PITCH),
                flags));
    }

    /**
     * Every frame, turns the driven pet's head toward the player's look,
     * within the neck limits. Both head fields are written together so the
     * interpolated head does not swing between samples.
     */
    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (!active || mc.player == null || !(mc.getCameraEntity() instanceof LivingEntity pet)
                || !drives(pet)) {
            return;
        }
        float body = pet.yBodyRot;
        // The head turn is measured relative to the body and wrapped to ±180 before clamping, so
        // it does not jump across the seam.
        float head = body + Mth.clamp(Mth.wrapDegrees(mc.player.getYRot() - body), -MAX_HEAD_TURN, MAX_HEAD_TURN);
        float pitch = Mth.clamp(mc.player.getXRot(), -MAX_HEAD_PITCH, MAX_HEAD_PITCH);
        pet.yHeadRot = head;
        // Setting the previous-tick value too stops partial-tick interpolation from blending
        // toward the stale angle.
        pet.yHeadRotO = head;
        pet.setXRot(pitch);
        pet.xRotO = pitch;
    }

    /** Disarm silently, without messages or packets. */
    public static void reset() {
        // The camera wait is not reset; setActive resets it on the next activation.
        active = false;
        cameraTries = 0;
    }

    private static @Nullable UUID petEntity() {
        Minecraft mc = Minecraft.getInstance();
        // The pet is looked up by the local player's UUID, and it is null before any pet data has
        // arrived.
        SimpPayloads.PetRow row = mc.player == null ? null : WatchState.petOf(mc.player.getUUID());
        return row == null ? null : row.entity();
    }

    private static Account.OwnedPet activePet() {
        Account account = ClientAccount.account();
        return account == null ? null : account.activePet();
    }
}
