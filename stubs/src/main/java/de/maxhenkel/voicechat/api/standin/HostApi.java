// Stand-in for Simple Voice Chat's server API: groups, connections (group membership per player UUID) and channels.
package de.maxhenkel.voicechat.api.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import de.maxhenkel.voicechat.api.Entity;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

final class HostApi implements VoicechatServerApi {
    final VoiceHost host;
    private final Map<UUID, HostGroup> groups = new ConcurrentHashMap<>();
    private final Map<UUID, HostConnection> connections = new ConcurrentHashMap<>();
    private final Map<UUID, HostChannel> channels = new ConcurrentHashMap<>();

    HostApi(VoiceHost host) {
        this.host = host;
    }

    @Override
    public @Nullable Group getGroup(UUID groupId) {
        return groups.get(groupId);
    }

    @Override
    public Collection<Group> getGroups() {
        return List.copyOf(groups.values());
    }

    @Override
    public @Nullable VoicechatConnection getConnectionOf(UUID player) {
        return connections.get(player);
    }

    @Override
    public Group.Builder groupBuilder() {
        return new Builder();
    }

    @Override
    public boolean removeGroup(UUID groupId) {
        if (groups.remove(groupId) == null) {
            return false;
        }
        for (HostConnection connection : connections.values()) {
            if (groupId.equals(connection.group)) {
                connection.group = null;
            }
        }
        return true;
    }

    @Override
    public @Nullable EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity) {
        HostChannel.EntityChannel channel = new HostChannel.EntityChannel(this, channelId, entity);
        channels.put(channelId, channel);
        return channel;
    }

    @Override
    public @Nullable StaticAudioChannel createStaticAudioChannel(UUID channelId, ServerLevel level,
            VoicechatConnection connection) {
        HostChannel.StaticChannel channel = new HostChannel.StaticChannel(this, channelId, level, connection);
        channels.put(channelId, channel);
        return channel;
    }

    @Override
    public Entity fromEntity(Object entity) {
        return new EntityRef(entity);
    }

    @Override
    public ServerLevel fromServerLevel(Object level) {
        return new LevelRef(level);
    }

    void add(HostGroup group) {
        groups.put(group.id, group);
    }

    Collection<HostConnection> connections() {
        return connections.values();
    }

    HostConnection connect(net.minecraft.server.level.ServerPlayer player) {
        HostConnection connection = connections.computeIfAbsent(player.getUUID(), id -> new HostConnection(player));
        connection.player = new PlayerRef(player);
        return connection;
    }

    void disconnect(UUID player) {
        HostConnection connection = connections.get(player);
        if (connection != null) {
            connection.setGroup(null);
            connections.remove(player);
        }
    }

    void clear() {
        for (HostChannel channel : channels.values()) {
            channel.closed = true;
        }
        channels.clear();
        connections.clear();
        groups.clear();
    }

    /** A group that is not persistent goes once nobody is in it. */
    private void dropIfEmpty(@Nullable UUID groupId) {
        HostGroup group = groupId == null ? null : groups.get(groupId);
        if (group == null || group.persistent) {
            return;
        }
        for (HostConnection connection : connections.values()) {
            if (groupId.equals(connection.group)) {
                return;
            }
        }
        groups.remove(groupId);
    }

    static final class HostGroup implements Group {
        final UUID id;
        final String name;
        final Type type;
        final @Nullable String password;
        final boolean hidden;
        final boolean persistent;

        HostGroup(UUID id, String name, Type type, @Nullable String password, boolean hidden, boolean persistent) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.password = password;
            this.hidden = hidden;
            this.persistent = persistent;
        }

        @Override
        public UUID getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPassword() {
            return password != null && !password.isEmpty();
        }

        @Override
        public boolean isHidden() {
            return hidden;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public String toString() {
            return "Group[" + name + ", " + id + ", " + type + "]";
        }
    }

    /** build() creates the group on the voice server. */
    private final class Builder implements Group.Builder {
        private UUID id;
        private String name;
        private Group.Type type = Group.Type.NORMAL;
        private boolean persistent;
        private String password;

        @Override
        public Group.Builder setId(UUID id) {
            this.id = id;
            return this;
        }

        @Override
        public Group.Builder setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public Group.Builder setType(Group.Type type) {
            this.type = type;
            return this;
        }

        @Override
        public Group.Builder setPersistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        @Override
        public Group.Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        @Override
        public Group build() {
            if (name == null) {
                throw new IllegalStateException("A group needs a name");
            }
            HostGroup group = new HostGroup(id == null ? UUID.randomUUID() : id, name, type, password, false, persistent);
            add(group);
            return group;
        }
    }

    final class HostConnection implements VoicechatConnection {
        volatile PlayerRef player;
        volatile @Nullable UUID group;

        HostConnection(net.minecraft.server.level.ServerPlayer player) {
            this.player = new PlayerRef(player);
        }

        @Override
        public ServerPlayer getPlayer() {
            return player;
        }

        @Override
        public @Nullable Group getGroup() {
            UUID id = group;
            return id == null ? null : groups.get(id);
        }

        @Override
        public void setGroup(@Nullable Group value) {
            UUID old = group;
            if (value != null && !groups.containsKey(value.getId())) {
                if (!(value instanceof HostGroup hostGroup)) {
                    throw new IllegalArgumentException("Not a group of this voice server: " + value);
                }
                add(hostGroup);
            }
            group = value == null ? null : value.getId();
            if (old != null && !old.equals(group)) {
                dropIfEmpty(old);
            }
        }

        /**
         * Both isInstalled and isConnected are true exactly while this object is the connection
         * registered for its player's UUID, so this stub cannot report a client that has voice
         * chat installed but is not connected, which the real API can.
         */
        @Override
        public boolean isInstalled() {
            return connections.get(player.getUuid()) == this;
        }

        @Override
        public boolean isConnected() {
            return connections.get(player.getUuid()) == this;
        }
    }

    static class EntityRef implements Entity {
        final Object entity;

        EntityRef(Object entity) {
            this.entity = entity;
        }

        @Override
        public UUID getUuid() {
            return ((net.minecraft.world.entity.Entity) entity).getUUID();
        }

        @Override
        public Object getEntity() {
            return entity;
        }
    }

    static final class PlayerRef extends EntityRef implements ServerPlayer {
        PlayerRef(net.minecraft.server.level.ServerPlayer player) {
            super(player);
        }

        @Override
        public Object getPlayer() {
            return entity;
        }
    }

    record LevelRef(Object level) implements ServerLevel {
    }

    /** The connected players, as the filter of a channel sees them. */
    List<PlayerRef> listeners() {
        List<PlayerRef> out = new ArrayList<>();
        for (HostConnection connection : connections.values()) {
            out.add(connection.player);
        }
        return out;
    }
}
