// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: only what the mod calls.
package net.minecraft.server.players;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The players online, the whitelist (whitelist.json, with its on/off flag) and the operators
 * (ops.json) in the server folder. placeNewPlayer and remove fire PlayerLoggedIn/OutEvent.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new ConcurrentHashMap<>();
    private final UserWhiteList whitelist;
    private final ServerOpList ops;
    private volatile boolean doWhiteList;
    private volatile int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
        this.whitelist = new UserWhiteList(server.getServerDirectory().resolve("whitelist.json").toFile());
        this.ops = new ServerOpList(server.getServerDirectory().resolve("ops.json").toFile());
        try {
            whitelist.load();
            ops.load();
            // The dedicated server's setting: white-list=true in server.properties turns it on.
            java.nio.file.Path props = server.getServerDirectory().resolve("server.properties");
            doWhiteList = java.nio.file.Files.exists(props) && java.nio.file.Files.readAllLines(props).contains("white-list=true");
        } catch (IOException e) {
            System.err.println("Could not load the whitelist or ops: " + e.getMessage());
        }
    }

    /** A player joins: into the list, the profile cache and its level, then PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        // A duplicate UUID throws, unlike Minecraft, which disconnects the player already online
        // during login.
        if (playersByUUID.putIfAbsent(player.getUUID(), player) != null) {
            throw new IllegalStateException(player.getGameProfile().getName() + " is already online");
        }
        players.add(player);
        server.getProfileCache().add(player.getGameProfile());
        player.serverLevel().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player leaves: PlayerLoggedOutEvent, then out of its level and the list. */
    public void remove(ServerPlayer player) {
        if (!playersByUUID.remove(player.getUUID(), player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    @Nullable
    public ServerPlayer getPlayer(UUID uuid) {
        return playersByUUID.get(uuid);
    }

    /** By name, ignoring case. */
    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
                return player;
            }
        }
        return null;
    }

    public String[] getPlayerNamesArray() {
        return players.stream().map(p -> p.getGameProfile().getName()).toArray(String[]::new);
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : players) player.connection.send(packet);
    }

    // Operators

    public ServerOpList getOps() {
        return ops;
    }

    public boolean isOp(GameProfile profile) {
        return ops.isOp(profile);
    }

    public void op(GameProfile profile) {
        // Bypassing the player limit is always false and no permission update reaches an online
        // player, unlike Minecraft.
        ops.add(new ServerOpListEntry(profile, server.getOperatorUserPermissionLevel(), false));
    }

    public void deop(GameProfile profile) {
        ops.remove(profile);
    }

    // Whitelist

    public UserWhiteList getWhiteList() {
        return whitelist;
    }

    public boolean isUsingWhitelist() {
        return doWhiteList;
    }

    public void setUsingWhiteList(boolean on) {
        this.doWhiteList = on;
    }

    /** Whether the profile may join: whitelist off, or an op, or whitelisted. */
    public boolean isWhiteListed(GameProfile profile) {
        return !doWhiteList || ops.isOp(profile) || whitelist.isWhiteListed(profile);
    }

    // View distance (chunks watched around each player)

    public int getViewDistance() {
        // Always 10, unlike Minecraft's dedicated server, which reads view-distance from
        // server.properties.
        return viewDistance;
    }
}
