// Stand-in for Simple Voice Chat's audio channels: each frame sent is recorded with the players it reached.
package de.maxhenkel.voicechat.api.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import de.maxhenkel.voicechat.api.Entity;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

abstract class HostChannel implements AudioChannel {
    final HostApi api;
    final UUID id;
    volatile boolean closed;
    volatile @Nullable Predicate<ServerPlayer> filter;

    HostChannel(HostApi api, UUID id) {
        this.api = api;
        this.id = id;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void setFilter(Predicate<ServerPlayer> filter) {
        this.filter = filter;
    }

    @Override
    public void send(byte[] opusData) {
        if (closed) {
            return;
        }
        Predicate<ServerPlayer> f = filter;
        List<UUID> to = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (HostApi.PlayerRef listener : candidates()) {
            if (f == null || f.test(listener)) {
                to.add(listener.getUuid());
                names.add(((net.minecraft.server.level.ServerPlayer) listener.getPlayer()).getGameProfile().getName());
            }
        }
        // What a listener's client would play, printed so a run can see it (speak sends text as the audio).
        if (!to.isEmpty()) {
            System.out.println("[voice " + kind() + " to " + String.join(", ", names) + "] "
                    + new String(opusData, java.nio.charset.StandardCharsets.UTF_8));
        }
        // This stub sends nothing over the network: every frame is only recorded on the VoiceHost,
        // even one that reached nobody, while voice chat delivers the audio to clients.
        api.host.record(new VoiceHost.Sent(id, kind(), source(), List.copyOf(to), whispering(), opusData.clone()));
    }

    abstract String kind();

    abstract @Nullable UUID source();

    abstract List<HostApi.PlayerRef> candidates();

    boolean whispering() {
        return false;
    }

    /** Heard by connected players in the entity's level within hearing distance, the entity itself excepted. */
    static final class EntityChannel extends HostChannel implements EntityAudioChannel {
        private volatile Entity entity;
        private volatile boolean whispering;

        EntityChannel(HostApi api, UUID id, Entity entity) {
            super(api, id);
            this.entity = entity;
        }

        @Override
        public Entity getEntity() {
            return entity;
        }

        @Override
        public void updateEntity(Entity entity) {
            this.entity = entity;
        }

        @Override
        public void setWhispering(boolean whispering) {
            this.whispering = whispering;
        }

        @Override
        boolean whispering() {
            return whispering;
        }

        @Override
        String kind() {
            return "entity";
        }

        @Override
        UUID source() {
            return entity.getUuid();
        }

        @Override
        List<HostApi.PlayerRef> candidates() {
            net.minecraft.world.entity.Entity speaker = (net.minecraft.world.entity.Entity) entity.getEntity();
            List<HostApi.PlayerRef> out = new ArrayList<>();
            for (HostApi.PlayerRef ref : api.listeners()) {
                net.minecraft.server.level.ServerPlayer player = (net.minecraft.server.level.ServerPlayer) ref.getPlayer();
                // Whispering does not shorten the range here; the fixed HEARING_DISTANCE always
                // applies, whereas voice chat gives whispers a shorter range.
                if (player != speaker && player.level() == speaker.level()
                        && player.distanceTo(speaker) <= VoiceHost.HEARING_DISTANCE) {
                    out.add(ref);
                }
            }
            return out;
        }
    }

    /** Heard by the one connection it was made for, while that connection lasts. */
    static final class StaticChannel extends HostChannel implements StaticAudioChannel {
        private final ServerLevel level;
        private final VoicechatConnection connection;

        StaticChannel(HostApi api, UUID id, ServerLevel level, VoicechatConnection connection) {
            super(api, id);
            this.level = level;
            this.connection = connection;
        }

        @Override
        String kind() {
            return "static";
        }

        @Override
        @Nullable
        UUID source() {
            return null;
        }

        @Override
        List<HostApi.PlayerRef> candidates() {
            HostApi.PlayerRef ref = (HostApi.PlayerRef) connection.getPlayer();
            return connection.isConnected() ? List.of(ref) : List.of();
        }
    }
}
