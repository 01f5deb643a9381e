// Stand-in for Simple Voice Chat's server side: loads plugins, keeps connections, groups and channels, fires events.
package de.maxhenkel.voicechat.api.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

/**
 * The host runner's handle on the voice server: {@link #loadPlugin}, then {@link #start} when the game
 * server has started, {@link #connect} players whose client has voice chat, {@link #speak} for them,
 * and read what the channels sent in {@link #sent}.
 */
public final class VoiceHost {
    /** Players farther than this from an entity channel's entity, or in another level, do not hear it. */
    public static final double HEARING_DISTANCE = 48;

    /** One frame sent on a channel: its kind ("entity" or "static"), source entity, and who received it. */
    public record Sent(UUID channel, String kind, @Nullable UUID source, List<UUID> to, boolean whispering, byte[] opus) {
    }

    private record Packet(boolean isWhispering, byte[] getOpusEncodedData) implements MicrophonePacket {
    }

    private record Microphone(VoicechatConnection getSenderConnection, MicrophonePacket getPacket)
            implements MicrophonePacketEvent {
    }

    private record Started(VoicechatServerApi getVoicechat) implements VoicechatServerStartedEvent {
    }

    private record Stopped() implements VoicechatServerStoppedEvent {
    }

    private final Map<String, VoicechatPlugin> plugins = new LinkedHashMap<>();
    private final Map<Class<?>, List<Consumer<?>>> listeners = new ConcurrentHashMap<>();
    private final List<Sent> sent = new CopyOnWriteArrayList<>();
    private final HostApi api = new HostApi(this);
    private volatile boolean started;

    public VoiceHost() {
    }

    /** Loads a plugin class as voice chat finds it: annotated {@code @ForgeVoicechatPlugin}, no-argument constructor. */
    public VoicechatPlugin loadPlugin(String className) throws ReflectiveOperationException {
        Class<?> type = Class.forName(className);
        if (!type.isAnnotationPresent(ForgeVoicechatPlugin.class) || !VoicechatPlugin.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(className + " is not a @ForgeVoicechatPlugin VoicechatPlugin");
        }
        VoicechatPlugin plugin = (VoicechatPlugin) type.getDeclaredConstructor().newInstance();
        loadPlugin(plugin);
        return plugin;
    }

    /** Registers the plugin under its id and lets it register its event listeners. */
    public void loadPlugin(VoicechatPlugin plugin) {
        String id = plugin.getPluginId();
        if (plugins.containsKey(id)) {
            throw new IllegalStateException("A voice chat plugin with id " + id + " is already loaded");
        }
        plugins.put(id, plugin);
        plugin.registerEvents(new EventRegistration() {
            @Override
            public <T extends Event> void registerEvent(Class<T> type, Consumer<T> listener) {
                listeners.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add(listener);
            }
        });
    }

    /** Starts the voice server and tells the plugins (VoicechatServerStartedEvent). */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        fire(VoicechatServerStartedEvent.class, new Started(api));
    }

    /** Stops the voice server: channels close, connections and groups go, plugins are told. */
    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        api.clear();
        fire(VoicechatServerStoppedEvent.class, new Stopped());
    }

    public VoicechatServerApi api() {
        return api;
    }

    /** The player's client has voice chat installed and connected. */
    public VoicechatConnection connect(net.minecraft.server.level.ServerPlayer player) {
        if (!started) {
            throw new IllegalStateException("The voice server is not running");
        }
        return api.connect(player);
    }

    /** The player's voice connection ends; the player leaves its group. */
    public void disconnect(UUID player) {
        api.disconnect(player);
    }

    /**
     * The player talks: fires MicrophonePacketEvent with these Opus bytes on the calling thread. False
     * when the voice server is not running or the player is not connected.
     */
    public boolean speak(net.minecraft.server.level.ServerPlayer player, byte[] opus, boolean whispering) {
        VoicechatConnection connection = started ? api.getConnectionOf(player.getUUID()) : null;
        if (connection == null) {
            return false;
        }
        fire(MicrophonePacketEvent.class, new Microphone(connection, new Packet(whispering, opus.clone())));
        return true;
    }

    /** A group made in voice chat's own group screen: it is not persistent and its creator joins it. */
    public Group createGroup(net.minecraft.server.level.ServerPlayer creator, String name, Group.Type type,
            @Nullable String password, boolean hidden) {
        VoicechatConnection connection = api.getConnectionOf(creator.getUUID());
        if (connection == null) {
            throw new IllegalStateException(creator.getUUID() + " has no voice connection");
        }
        HostApi.HostGroup group = new HostApi.HostGroup(UUID.randomUUID(), name, type, password, hidden, false);
        api.add(group);
        connection.setGroup(group);
        return group;
    }

    /** Joins the group of that name in voice chat's own group screen; false when there is none or the password is wrong. */
    public boolean joinGroup(net.minecraft.server.level.ServerPlayer player, String name, @Nullable String password) {
        for (Group group : api.getGroups()) {
            if (group.getName().equals(name) && group instanceof HostApi.HostGroup g) {
                if (g.hasPassword() && !g.password.equals(password)) return false;
                api.getConnectionOf(player.getUUID()).setGroup(group);
                return true;
            }
        }
        return false;
    }

    /** The frames that reached this player. */
    public List<Sent> heardBy(UUID player) {
        List<Sent> out = new ArrayList<>();
        for (Sent s : sent) {
            if (s.to().contains(player)) {
                out.add(s);
            }
        }
        return out;
    }

    void record(Sent frame) {
        sent.add(frame);
    }

    @SuppressWarnings("unchecked")
    private <T extends Event> void fire(Class<T> type, T event) {
        for (Consumer<?> listener : listeners.getOrDefault(type, List.of())) {
            ((Consumer<T>) listener).accept(event);
        }
    }
}
