/*
 * On each call while the bridge link is connected, gathers one pose entry for every online player
 * and every live pet into a single snapshot stamped with the current wall-clock time. It then
 * encodes the snapshot and broadcasts it as a CAMERA_POSES packet. Nothing is kept between calls.
 */
package com.ralvovo.player;

import com.ralvovo.RalvoVo;
import com.ralvovo.link.BridgeLink;
import com.ralvovo.protocol.CameraPoses;
import com.ralvovo.protocol.LiveCodec;
import com.ralvovo.protocol.PacketIds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/** Streams camera poses over the bridge link: every player's position, plus pets. */
public final class PoseStream {
    private PoseStream() {}

    public static void tick(MinecraftServer server) {
        if (!BridgeLink.get().isConnected()) return;
        List<CameraPoses.Entry> entries = new ArrayList<>();
        // Players stream their body yaw; pets below stream their head yaw.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            entries.add(new CameraPoses.Entry(p.getUUID(), p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(), p.getEyeHeight()));
        }
        for (Mob pet : PetController.get().livePets()) {
            entries.add(new CameraPoses.Entry(pet.getUUID(), pet.getX(), pet.getY(), pet.getZ(), pet.getYHeadRot(), pet.getXRot(), pet.getEyeHeight()));
        }
        // Skips sending an empty snapshot when no players and no pets are present.
        if (entries.isEmpty()) return;
        try {
            BridgeLink.get().send(PacketIds.CAMERA_POSES,
                    LiveCodec.encodePoses(new CameraPoses(System.currentTimeMillis(), entries)));
        } catch (IOException e) {
            // An encode failure is only logged at debug level, and that snapshot is dropped. The
            // next call sends a fresh one.
            RalvoVo.LOGGER.debug("Pose encode failed: {}", e.toString());
        }
    }
}
