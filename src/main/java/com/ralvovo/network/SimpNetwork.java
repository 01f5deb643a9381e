/*
 * Registers each custom payload with its codec and handler, and offers one send helper for each
 * client-bound type. Client-bound handlers pass the payload's fields to client-side classes.
 * Server-bound handlers first check that the sender is a ServerPlayer and, for three payloads,
 * that this server runs in the player or viewer role, then call the matching server service. Every
 * handler defers its work with enqueueWork instead of running it on the network thread. Every
 * helper goes through send, which drops the payload when the player has no connection or has not
 * negotiated that channel.
 */
package com.ralvovo.network;

import com.ralvovo.client.CameraStream;
import com.ralvovo.client.ClientAccount;
import com.ralvovo.client.ClientCosmetics;
import com.ralvovo.client.PlayerMenuScreen;
import com.ralvovo.client.VoiceHudOverlay;
import com.ralvovo.client.WatchState;
import com.ralvovo.config.BridgeConfig;
import com.ralvovo.player.PlayerPanel;
import com.ralvovo.protocol.AccountSnapshot;
import com.ralvovo.viewer.AccountRelay;
import com.ralvovo.viewer.SpectateService;
import com.ralvovo.voice.VoiceBridge;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Player payload wiring: registrar, both directions, and the send helpers. */
public final class SimpNetwork {
    /**
     * Holds only static members and is never instantiated.
     */
    private SimpNetwork() {}

    /**
     * Must run inside the payload registration event, because payload types can be sent or
     * received only after they are registered there.
     */
    public static void register(final RegisterPayloadHandlersEvent event) {
        // The version string of this registrar. Both sides must register the same string for these
        // channels to be negotiated.
        final PayloadRegistrar r = event.registrar("11");

        // ---------- client-bound ----------
        r.playToClient(SimpPayloads.CameraPose.TYPE, SimpPayloads.CameraPose.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> CameraStream.onPose(p)));

        // Passes the server's role and the admin flag on to the client account state.
        r.playToClient(SimpPayloads.ServerInfo.TYPE, SimpPayloads.ServerInfo.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAccount.onServerInfo(p.role(), p.admin())));

        r.playToClient(SimpPayloads.AccountSync.TYPE, SimpPayloads.AccountSync.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientAccount.onSync(
                        p.accountJson(), p.shopJson(), p.notice(), p.noticeKind(),
                        p.staffRole(), p.extrasJson())));

        r.playToClient(SimpPayloads.LiveInfo.TYPE, SimpPayloads.LiveInfo.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> WatchState.onLive(p)));

        r.playToClient(SimpPayloads.StreamerHud.TYPE, SimpPayloads.StreamerHud.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> WatchState.onHud(p.uuid(), p.hud())));

        r.playToClient(SimpPayloads.VoiceInfo.TYPE, SimpPayloads.VoiceInfo.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> WatchState.onVoice(p.groups())));

        r.playToClient(SimpPayloads.Cosmetics.TYPE, SimpPayloads.Cosmetics.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientCosmetics.onSync(p.entries())));

        r.playToClient(SimpPayloads.PlayerPanelData.TYPE, SimpPayloads.PlayerPanelData.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> PlayerMenuScreen.onData(p.json())));

        r.playToClient(SimpPayloads.VoiceHud.TYPE, SimpPayloads.VoiceHud.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> VoiceHudOverlay.onHud(p)));

        // ---------- server-bound ----------
        r.playToServer(SimpPayloads.PlayerPanelAction.TYPE, SimpPayloads.PlayerPanelAction.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // Panel actions are handled only on a player-role server. On any other role,
                    // or if the sender is not a ServerPlayer, the packet is dropped silently.
                    if (ctx.player() instanceof ServerPlayer sp && BridgeConfig.isPlayerRole()) {
                        PlayerPanel.handle(sp, p.action(), p.argsJson());
                    }
                }));

        r.playToServer(SimpPayloads.VoiceControl.TYPE, SimpPayloads.VoiceControl.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // Joining a voice group is allowed only on a viewer-role server.
                    if (ctx.player() instanceof ServerPlayer sp && BridgeConfig.isViewerRole()) {
                        VoiceBridge.join(sp, p.group());
                    }
                }));

        r.playToServer(SimpPayloads.MenuAction.TYPE, SimpPayloads.MenuAction.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // Menu actions have no role check, so they are relayed in every role.
                    if (ctx.player() instanceof ServerPlayer sp) {
                        AccountRelay.action(sp, p.action(), p.argsJson());
                    }
                }));

        r.playToServer(SimpPayloads.SpectateControl.TYPE, SimpPayloads.SpectateControl.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // Spectate control is accepted only in the viewer role, and the target is
                    // passed on unchecked.
                    if (ctx.player() instanceof ServerPlayer sp && BridgeConfig.isViewerRole()) {
                        SpectateService.handle(sp, p.action(), p.target());
                    }
                }));

        r.playToServer(SimpPayloads.PetControl.TYPE, SimpPayloads.PetControl.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // Movement input for a pet goes to the relay in every role, and the raw axes,
                    // angles and flags are forwarded as they are.
                    if (ctx.player() instanceof ServerPlayer sp) {
                        AccountRelay.sendInput(sp, p.forward(), p.strafe(),
                                p.yaw(), p.pitch(), p.flags());
                    }
                }));
    }

    public static void sendServerInfo(ServerPlayer player, String role, boolean admin) {
        send(player, new SimpPayloads.ServerInfo(role, admin));
    }

    /**
     * A null staff role becomes "", and null or empty extras become "{}". This way the client gets
     * a string and a parseable extras object, while the other snapshot fields are sent as they
     * are.
     */
    public static void sendAccountSync(ServerPlayer player, AccountSnapshot snapshot) {
        send(player, new SimpPayloads.AccountSync(snapshot.accountJson(), snapshot.shopJson(),
                snapshot.notice(), snapshot.noticeKind(),
                snapshot.staffRole() == null ? "" : snapshot.staffRole(),
                snapshot.extrasJson() == null || snapshot.extrasJson().isEmpty() ? "{}"
                        : snapshot.extrasJson()));
    }

    public static void sendLiveInfo(ServerPlayer player, SimpPayloads.LiveInfo info) {
        send(player, info);
    }

    public static void sendVoiceInfo(ServerPlayer player, List<SimpPayloads.VoiceRow> groups) {
        send(player, new SimpPayloads.VoiceInfo(groups));
    }

    public static void sendCosmetics(ServerPlayer player, List<SimpPayloads.CosmeticEntry> entries) {
        send(player, new SimpPayloads.Cosmetics(entries));
    }

    /**
     * The whole panel state travels as one JSON string built by toJson.
     */
    public static void sendPlayerPanel(ServerPlayer player, PlayerPanelState state) {
        send(player, new SimpPayloads.PlayerPanelData(state.toJson()));
    }

    public static void sendVoiceHud(ServerPlayer player, SimpPayloads.VoiceHud hud) {
        send(player, hud);
    }

    public static void sendCameraPose(ServerPlayer player, SimpPayloads.CameraPose pose) {
        send(player, pose);
    }

    public static void sendStreamerHud(ServerPlayer player, UUID streamer, CompoundTag hud) {
        send(player, new SimpPayloads.StreamerHud(streamer, hud));
    }

    /**
     * The connection is null before the player joins the network, and hasChannel is false when the
     * client never registered this payload type. In both cases the payload is skipped instead of
     * being sent.
     */
    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (player.connection != null && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }
}
