// Stand-in for Minecraft's net.minecraft.server.network.ServerCommonPacketListenerImpl: only what the mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * A client's connection on the server. Packets sent to it are kept in {@link #sent} (newest last,
 * at most SENT_LIMIT); {@link #disconnect} keeps the reason.
 */
public abstract class ServerCommonPacketListenerImpl {
    public static final int SENT_LIMIT = 1024;

    /** Packets sent to the client, oldest first. */
    public final List<Packet<?>> sent = Collections.synchronizedList(new ArrayList<>());
    /**
     * The payload channels the client has; null means every channel registered to clients (a
     * client with this mod), a set means exactly those (empty: a client without it).
     */
    @Nullable
    public volatile Set<ResourceLocation> channels;
    @Nullable
    public volatile Component disconnectReason;
    protected final MinecraftServer server;
    private final boolean transferred;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, boolean transferred) {
        this.server = server;
        this.transferred = transferred;
    }

    public void send(Packet<?> packet) {
        synchronized (sent) {
            sent.add(packet);
            while (sent.size() > SENT_LIMIT) sent.remove(0);
        }
    }

    public boolean hasChannel(CustomPacketPayload payload) {
        Set<ResourceLocation> known = channels;
        ResourceLocation id = payload.type().id();
        return known == null ? PayloadRegistrar.clientbound(payload.type()) != null : known.contains(id);
    }

    public void disconnect(Component reason) {
        // No disconnect packet is added to sent, unlike Minecraft, which sends one to the client
        // before closing.
        if (disconnectReason != null) return;
        disconnectReason = reason;
        onDisconnect(reason);
    }

    protected void onDisconnect(Component reason) {
    }
}
