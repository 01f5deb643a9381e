// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * A player on the server. Messages sent to it are kept in {@link #messages} (chat) and
 * {@link #actionBar} (overlay) and printed as "[to NAME] text"; packets go to its connection.
 */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public final List<Component> messages = Collections.synchronizedList(new ArrayList<>());
    public final List<Component> actionBar = Collections.synchronizedList(new ArrayList<>());
    private ClientInformation clientInformation = ClientInformation.createDefault();
    @Nullable
    private Entity camera;
    /** The level the player is in now (it changes on teleports to another level). */
    @Nullable
    private ServerLevel currentLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(server, this, false);
        this.currentLevel = level;
    }

    @Override
    public ServerLevel level() {
        return currentLevel != null ? currentLevel : (ServerLevel) super.level();
    }

    public ServerLevel serverLevel() {
        return level();
    }

    public boolean hasPermissions(int level) {
        return server.getProfilePermissions(getGameProfile()) >= level;
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        (overlay ? actionBar : messages).add(message);
        // Nothing is added to connection.sent, unlike Minecraft, which sends each message to the
        // client as a packet.
        System.out.println("[to " + getGameProfile().getName() + (overlay ? ", action bar" : "") + "] "
                + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        sendSystemMessage(message, overlay);
    }

    public boolean setGameMode(GameType type) {
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        if (type != GameType.SPECTATOR) setCamera(this);
        return true;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public void updateOptions(ClientInformation info) {
        this.clientInformation = info;
        setMainArm(info.mainHand());
    }

    public Entity getCamera() {
        return camera == null ? this : camera;
    }

    /** Views the game through the entity (null: the player itself); the player moves along to it. */
    public void setCamera(@Nullable Entity entity) {
        Entity previous = getCamera();
        this.camera = entity == null ? this : entity;
        // No camera packet is sent, unlike Minecraft, which sends one on each change.
        if (previous != this.camera && this.camera != this) {
            moveTo(this.camera.getX(), this.camera.getY(), this.camera.getZ(), getYRot(), getXRot());
        }
    }

    /** The player's tick: a camera whose entity was removed, or left by sneaking, comes back to the player. */
    @Override
    public void tick() {
        super.tick();
        // Only removal ends the camera, unlike Minecraft, where a dead camera entity also ends it.
        if (camera != null && camera != this && (camera.isRemoved() || isShiftKeyDown())) setCamera(this);
    }

    /** Moves the player, to another level if needed (leaving the old one). */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setCamera(this);
        ServerLevel from = serverLevel();
        if (level != from) {
            from.removePlayerForTeleport(this);
            currentLevel = level;
            moveTo(x, y, z, yRot, xRot);
            level.addNewPlayer(this);
        } else {
            moveTo(x, y, z, yRot, xRot);
        }
        level.getChunkSource().move(this);
    }
}
