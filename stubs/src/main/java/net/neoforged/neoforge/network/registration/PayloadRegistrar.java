// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar: keeps every handler in a static registry by payload type id.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();

    /**
     * The version is only stored and never compared, while NeoForge checks both sides' versions
     * when a connection is set up.
     */
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // Registering an id twice replaces the earlier entry here, where NeoForge rejects the
        // duplicate.
        TO_CLIENT.put(type.id(), new Registration<>(type, codec, handler, version));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_SERVER.put(type.id(), new Registration<>(type, codec, handler, version));
        return this;
    }

    @Nullable
    public static Registration<?> clientbound(CustomPacketPayload.Type<?> type) {
        return TO_CLIENT.get(type.id());
    }

    @Nullable
    public static Registration<?> serverbound(CustomPacketPayload.Type<?> type) {
        return TO_SERVER.get(type.id());
    }

    /** One registered payload: its codec and the handler of the receiving side. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
        @SuppressWarnings("unchecked")
        public T roundTrip(CustomPacketPayload payload, RegistryFriendlyByteBuf buf) {
            codec.encode(buf, (T) payload);
            return codec.decode(buf);
        }

        @SuppressWarnings("unchecked")
        public void handle(CustomPacketPayload payload, IPayloadContext context) {
            handler.handle((T) payload, context);
        }
    }
}
