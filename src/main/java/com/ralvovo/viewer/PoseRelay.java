package com.ralvovo.viewer;

import com.ralvovo.network.SimpNetwork;
import com.ralvovo.network.SimpPayloads;
import com.ralvovo.protocol.CameraPoses;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Fan-out for camera poses: each viewer whose camera is on another entity gets
 * the pose for that entity, if the batch contains one. Pose packets are built
 * once per entity and shared between viewers.
 */
public final class PoseRelay {
    private PoseRelay() {}

    public static void onPoses(MinecraftServer server, CameraPoses poses) {
        // Built lazily so a batch with no spectating viewers costs no map at all.
        Map<UUID, CameraPoses.Entry> byUuid = null;
        Map<UUID, SimpPayloads.CameraPose> built = new HashMap<>();
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            Entity cam = viewer.getCamera();
            // Viewers who are not spectating are skipped; spectators whose target is not in the
            // batch get nothing this round.
            if (cam == viewer) continue;                         // not spectating
            if (byUuid == null) {
                byUuid = new HashMap<>();
                // If a UUID appears twice in the batch, the later entry wins.
                for (CameraPoses.Entry e : poses.entries()) byUuid.put(e.uuid(), e);
            }
            CameraPoses.Entry e = byUuid.get(cam.getUUID());
            if (e != null) {
                SimpNetwork.sendCameraPose(viewer,
                        built.computeIfAbsent(e.uuid(), k ->
                                new SimpPayloads.CameraPose(e.uuid(), poses.time(),
                                        e.x(), e.y(), e.z(), e.yaw(), e.pitch(), e.eye())));
            }
        }
    }
}
