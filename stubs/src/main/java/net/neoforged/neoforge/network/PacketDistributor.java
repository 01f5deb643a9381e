// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: sends payloads through their codec to the recorded target and the local client.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private static final Logger LOGGER = LoggerFactory.getLogger(PacketDistributor.class);

    /** UUID of the player whose game client runs in this process (the client run); null on a dedicated server. */
    public static volatile UUID localClient;
    /** Server the local client is connected to: sendToServer looks the sender up in its player list. */
    public static volatile MinecraftServer localServer;
    /** The client-side player, given to client handlers as ctx.player(). */
    public static volatile Supplier<? extends Player> clientPlayer = () -> null;
    /** Where client handlers' enqueueWork runs (the client runner may plug its main-thread queue in). */
    public static volatile Executor clientExecutor = Runnable::run;

    private static final Map<UUID, List<CustomPacketPayload>> SENT_TO_PLAYER = new ConcurrentHashMap<>();
    /** Every decoded payload the local client sent to the server, in order. */
    public static final List<CustomPacketPayload> SENT_TO_SERVER = new CopyOnWriteArrayList<>();

    private PacketDistributor() {}

    /** Host side: attaches the local game client to its player on the server. */
    public static void attachClient(ServerPlayer player, Supplier<? extends Player> clientSidePlayer) {
        localServer = player.getServer();
        localClient = player.getUUID();
        clientPlayer = clientSidePlayer;
        // The game client is connected before the player logs in: what login sent reaches it now.
        for (CustomPacketPayload p : sentTo(player.getUUID())) {
            PayloadRegistrar.clientbound(p.type()).handle(p, new Context(clientSidePlayer.get(), clientExecutor));
        }
    }

    /** Every decoded payload sent to that player, in order. */
    public static List<CustomPacketPayload> sentTo(UUID player) {
        return SENT_TO_PLAYER.computeIfAbsent(player, k -> new CopyOnWriteArrayList<>());
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (CustomPacketPayload p : all(payload, payloads)) {
            PayloadRegistrar.Registration<?> reg = PayloadRegistrar.clientbound(p.type());
            if (reg == null) throw new IllegalStateException("Payload not registered to the client: " + p.type().id());
            CustomPacketPayload decoded = reg.roundTrip(p, buffer(player));
            sentTo(player.getUUID()).add(decoded);
            if (player.getUUID().equals(localClient)) {
                Player receiver = clientPlayer.get();
                // The client handler runs inside this call, before the next payload goes out. Over
                // NeoForge's connection it runs later, on the receiving side.
                reg.handle(decoded, new Context(receiver, clientExecutor));
            }
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = localServer;
        UUID id = localClient;
        ServerPlayer sender = server == null || id == null ? null : server.getPlayerList().getPlayer(id);
        if (sender == null) throw new IllegalStateException("No local client connected to a server");
        for (CustomPacketPayload p : all(payload, payloads)) {
            PayloadRegistrar.Registration<?> reg = PayloadRegistrar.serverbound(p.type());
            if (reg == null) throw new IllegalStateException("Payload not registered to the server: " + p.type().id());
            CustomPacketPayload decoded = reg.roundTrip(p, buffer(sender));
            SENT_TO_SERVER.add(decoded);
            reg.handle(decoded, new Context(sender, server));
        }
    }

    private static List<CustomPacketPayload> all(CustomPacketPayload first, CustomPacketPayload[] rest) {
        List<CustomPacketPayload> list = new ArrayList<>();
        list.add(first);
        if (rest != null) list.addAll(List.of(rest));
        return list;
    }

    private static RegistryFriendlyByteBuf buffer(ServerPlayer player) {
        return new RegistryFriendlyByteBuf(player.registryAccess());
    }

    private record Context(@Nullable Player player, Executor executor) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> done = CompletableFuture.runAsync(task, executor);
            done.whenComplete((v, t) -> {
                if (t != null) LOGGER.error("Payload work failed", t);
            });
            return done;
        }
    }
}
