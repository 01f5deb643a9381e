/*
 * Hooks the mod into NeoForge events and sends each lifecycle, tick, chunk, login, logout and
 * sound event to the player-role or viewer-role services, according to BridgeConfig's role.
 * Startup loads the player-role stores before starting the bridge link, and shutdown resets each
 * role's services before stopping the link last. Every server tick runs the role's periodic tasks
 * in a fixed order, each wrapped by guard. A task that throws is then logged with throttling, and
 * the remaining tasks still run. Chunk and sound events are forwarded only on the player role,
 * where they feed world and interest capture.
 */
package com.ralvovo.event;

import com.ralvovo.RalvoVo;
import com.ralvovo.command.SimpCommands;
import com.ralvovo.config.BridgeConfig;
import com.ralvovo.link.BridgeLink;
import com.ralvovo.network.SimpNetwork;
import com.ralvovo.player.AccountStore;
import com.ralvovo.player.CosmeticsService;
import com.ralvovo.player.FxCapture;
import com.ralvovo.player.InterestCapture;
import com.ralvovo.player.PetController;
import com.ralvovo.player.PlayerPanel;
import com.ralvovo.player.PlayerPrefs;
import com.ralvovo.player.PoseStream;
import com.ralvovo.player.PresencePublisher;
import com.ralvovo.player.SettingsPublisher;
import com.ralvovo.player.ShardPublisher;
import com.ralvovo.player.ShopCatalog;
import com.ralvovo.player.StaffAudit;
import com.ralvovo.player.StaffStore;
import com.ralvovo.player.TransferLogin;
import com.ralvovo.player.TransferTokenStore;
import com.ralvovo.player.ViewerRoster;
import com.ralvovo.player.VoiceInvites;
import com.ralvovo.player.WorldCapture;
import com.ralvovo.protocol.MirrorSound;
import com.ralvovo.twitch.TwitchService;
import com.ralvovo.viewer.AccountRelay;
import com.ralvovo.viewer.CosmeticsRelay;
import com.ralvovo.viewer.LinkMonitor;
import com.ralvovo.viewer.LobbySidebar;
import com.ralvovo.viewer.PresenceStore;
import com.ralvovo.viewer.PuppetManager;
import com.ralvovo.viewer.RosterPublisher;
import com.ralvovo.viewer.ShardOverflow;
import com.ralvovo.viewer.SpectateService;
import com.ralvovo.viewer.StreamerSettings;
import com.ralvovo.viewer.TransferService;
import com.ralvovo.viewer.WatchRelay;
import com.ralvovo.viewer.WorldReplica;
import com.ralvovo.voice.VoiceBridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ralvovo")
public final class BridgeEvents {

    private BridgeEvents() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Registered with no role check, so the commands exist even when the role setting is
        // invalid.
        SimpCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // With an invalid role nothing is loaded and no link starts; the tick handler also does
        // nothing, since neither of its branches matches.
        if (!BridgeConfig.isPlayerRole() && !BridgeConfig.isViewerRole()) {
            RalvoVo.LOGGER.warn("SIMP Bridge role '{}' is invalid — link not started",
                    BridgeConfig.ROLE.get());
            return;
        }
        if (BridgeConfig.isPlayerRole()) {
            // The player-role stores are loaded before the link is started below, so their data is
            // in place before any link traffic is handled.
            AccountStore.get().load(event.getServer());
            ShopCatalog.get().load(event.getServer());
            PlayerPrefs.get().load(event.getServer());
            StaffStore.get().load(event.getServer());
            StaffAudit.load(event.getServer());
        }
        // The viewer's link monitor is reset before the link starts, so it begins from a fresh
        // state.
        if (BridgeConfig.isViewerRole()) LinkMonitor.reset();
        BridgeLink.get().start(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (BridgeConfig.isViewerRole()) {
            // Runs at ServerStarted rather than ServerStarting, after the server has finished
            // starting and its levels exist.
            WorldReplica.lockDown(event.getServer());
        }
        if (BridgeConfig.isPlayerRole()) {
            TwitchService.get().start(event.getServer());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Viewer services are cleared here, player services in the next block. VoiceBridge, used
        // by both roles, is cleared after either set.
        if (BridgeConfig.isViewerRole()) {
            LobbySidebar.clear(event.getServer());
            PuppetManager.clear();
            WorldReplica.clear();
            SpectateService.clear();
            WatchRelay.clear();
            CosmeticsRelay.clear();
            PresenceStore.get().clear();
            TransferService.clear();
            AccountRelay.clear();
            LinkMonitor.reset();
            StreamerSettings.clear();
            RosterPublisher.clear();
            ShardOverflow.clear();
        }
        if (BridgeConfig.isPlayerRole()) {
            TwitchService.get().stop();
            WorldCapture.reset();
            InterestCapture.reset();
            FxCapture.reset();
            TransferTokenStore.get().clear();
            TransferLogin.clear();
            PetController.get().clear();
            CosmeticsService.clear();
            AccountStore.get().clear();
            PlayerPrefs.get().clear();
            StaffStore.get().clear();
            StaffAudit.clear();
            VoiceInvites.clear();
            ViewerRoster.clear();
            SettingsPublisher.clear();
            ShardPublisher.clear();
        }
        VoiceBridge.clear();
        // Stopped last, after every service above has been cleared.
        BridgeLink.get().stop();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Each task runs inside guard() so one failing task can't crash the
        // whole server. A tick that keeps failing is logged once in full, then
        // briefly at most once a minute, instead of spamming every tick.
        if (BridgeConfig.isPlayerRole()) {
            guard("presence", () -> PresencePublisher.tick(server));
            guard("interest", () -> InterestCapture.tick(server));
            guard("world capture", () -> WorldCapture.tick(server));
            guard("pets", () -> PetController.get().tick(server));
            guard("cosmetics", () -> CosmeticsService.tick(server));
            // Flushes after the presence, interest, world, pet and cosmetics tasks earlier in the
            // same tick.
            guard("effects", FxCapture::flush);
            // Ticked on both roles, once per tick in either branch.
            guard("voice", () -> VoiceBridge.tick(server));
            guard("settings", () -> SettingsPublisher.tick(server));
            guard("camera poses", () -> PoseStream.tick(server));
            guard("viewer servers", () -> ShardPublisher.tick(server));
        } else if (BridgeConfig.isViewerRole()) {
            // Viewer tasks run in this order every tick; a throw in one is caught by guard and the
            // following tasks still run.
            guard("roster", () -> RosterPublisher.tick(server));
            guard("voice", () -> VoiceBridge.tick(server));
            guard("world copy", () -> WorldReplica.tick(server));
            guard("spectate", () -> SpectateService.tick(server));
            guard("watch", () -> WatchRelay.tick(server));
            guard("cosmetics", () -> CosmeticsRelay.tick(server));
            guard("sidebar", () -> LobbySidebar.tick(server));
            guard("link monitor", () -> LinkMonitor.tick(server));
        }
    }

    /** what -> last time its error was logged */
    private static final Map<String, Long> lastTickError = new ConcurrentHashMap<>();

    /**
     * Only RuntimeException and LinkageError are caught. Other Errors still propagate, and a
     * Runnable cannot throw checked exceptions.
     */
    private static void guard(String what, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException | LinkageError e) {
            long now = System.currentTimeMillis();
            // put records now and returns the previously logged time, or null on the first failure
            // for this label.
            Long last = lastTickError.put(what, now);
            if (last == null) {
                // The first failure is logged with its full stack trace.
                RalvoVo.LOGGER.error("SIMP {} tick failed (server keeps running)", what, e);
            } else if (now - last > 60_000) {
                RalvoVo.LOGGER.error("SIMP {} tick still failing: {}", what, e.toString());
            } else {
                // Undoes the put so the 60-second window counts from the last logged failure. For
                // example, failures at 0 s, 30 s and 61 s log in full at 0, stay silent at 30, and
                // log the short form at 61, which starts a new window.
                lastTickError.put(what, last); // keep the old throttle window
            }
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only LevelChunk instances on server levels are forwarded; other chunk kinds are skipped.
        if (BridgeConfig.isPlayerRole() && event.getLevel() instanceof ServerLevel level
                && event.getChunk() instanceof LevelChunk chunk) {
            WorldCapture.onChunkLoad(level, chunk);
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (BridgeConfig.isPlayerRole() && event.getLevel() instanceof ServerLevel level
                && event.getChunk() instanceof LevelChunk chunk) {
            // Mirrors the load handler with the same player-role and chunk-type checks.
            WorldCapture.onChunkUnload(level, chunk);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (BridgeConfig.isPlayerRole() && event.getEntity() instanceof ServerPlayer player) {
            // Passes whether the player has permission level 2, the usual operator level.
            SimpNetwork.sendServerInfo(player, "player",
                    player.hasPermissions(2));
            // Presence and settings are only requested here; their publishers run from the tick
            // handler.
            PresencePublisher.requestSend();
            TransferLogin.onPlayerJoin(player);
            CosmeticsService.sendTo(event.getEntity().getServer(), player);
            SettingsPublisher.requestSend();
            // The notice needs voice enabled, voiceNotice on, and the player's stored preference
            // to allow it; if any of these fails, the join is silent.
            if (VoiceBridge.enabled() && BridgeConfig.VOICE_NOTICE.get()
                    && PlayerPrefs.get().allows(player.getUUID(), 1)) {
                player.sendSystemMessage(Component.literal(
                                "Heads up: viewers can hear your voice chat — nearby and in "
                                        + "voice groups. Press G → Settings to change what viewers can do.")
                        .withStyle(ChatFormatting.GOLD));
            }
        } else if (BridgeConfig.isViewerRole() && event.getEntity() instanceof ServerPlayer player) {
            // When this returns true, none of the lobby setup below runs for this player.
            if (ShardOverflow.onJoin(player)) return;
            SimpNetwork.sendServerInfo(player, "viewer",
                    player.hasPermissions(2));
            // byName falls back to null for an empty or unknown name, which leaves the game mode
            // untouched. For example, "spectator" gives SPECTATOR, while "" or "hardcore" gives
            // null.
            GameType lobbyMode = GameType.byName(BridgeConfig.LOBBY_GAME_MODE.get(), null);
            if (lobbyMode != null) {
                player.setGameMode(lobbyMode);
            }
            PuppetManager.onViewerJoin(player);
            CosmeticsRelay.sendTo(player);
            LinkMonitor.notifyPlayer(player);
            // The account touch and auto-transfer happen only while the link is connected; a
            // player who joins while it is down gets neither at join time.
            if (BridgeLink.get().isConnected()) {
                AccountRelay.touch(player);
                TransferService.autoTransfer(player);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (BridgeConfig.isPlayerRole()) {
            // Both publishers are asked to send again so the next publish reflects the departure.
            PresencePublisher.requestSend();
            SettingsPublisher.requestSend();
            // Per-player state is dropped by UUID on both roles so it does not outlive the
            // session.
            PlayerPanel.forget(event.getEntity().getUUID());
        } else if (BridgeConfig.isViewerRole()) {
            AccountRelay.forget(event.getEntity().getUUID());
            SpectateService.forget(event.getEntity().getUUID());
            WatchRelay.forget(event.getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void onSoundAtPosition(PlayLevelSoundEvent.AtPosition event) {
        // Sounds are mirrored only from the player role; the viewer ignores them.
        if (!BridgeConfig.isPlayerRole()) return;
        if (event.getLevel() instanceof ServerLevel level) {
            Holder<SoundEvent> sound = event.getSound();
            // A null holder or a sound with no registry key is dropped rather than sent.
            if (sound == null) return;
            ResourceLocation key = BuiltInRegistries.SOUND_EVENT.getKey(sound.value());
            if (key == null) return;
            // Builds the mirrored sound from the registry id, source name, dimension id, event
            // position, and the volume and pitch as they stand after any listener changed them.
            InterestCapture.onSound(level, new MirrorSound(key.toString(),
                    event.getSource().getName(),
                    level.dimension().location().toString(),
                    event.getPosition().x(), event.getPosition().y(), event.getPosition().z(),
                    event.getNewVolume(), event.getNewPitch()));
        }
    }

    @SubscribeEvent
    public static void onSoundAtEntity(PlayLevelSoundEvent.AtEntity event) {
        if (!BridgeConfig.isPlayerRole()) return;
        if (event.getLevel() instanceof ServerLevel level) {
            Holder<SoundEvent> sound = event.getSound();
            // Also skips a missing entity, since its coordinates become the sound's position.
            if (sound == null || event.getEntity() == null) return;
            ResourceLocation key = BuiltInRegistries.SOUND_EVENT.getKey(sound.value());
            if (key == null) return;
            InterestCapture.onSound(level, new MirrorSound(key.toString(),
                    event.getSource().getName(),
                    level.dimension().location().toString(),
                    event.getEntity().getX(), event.getEntity().getY(), event.getEntity().getZ(),
                    event.getNewVolume(), event.getNewPitch()));
        }
    }
}
