/*
 * Relays Simple Voice Chat audio and group state between a player-role server and a viewer-role
 * server over the bridge link. On the player side, microphone packets and the full group list are
 * encoded and sent across the link, invited viewers' talk-back audio is played to group members,
 * and each player gets a HUD of the viewers listening. On the viewer side, received groups are
 * mirrored as persistent open "[LIVE]" copy groups. Frames are played by proximity from the
 * streamer's puppet or on static channels to viewers in the copy, and invited viewers in a copy
 * can talk back. All state is static and shared; setApi must supply the API before anything acts,
 * and clear drops it all.
 */
package com.ralvovo.voice;

import com.ralvovo.RalvoVo;
import com.ralvovo.config.BridgeConfig;
import com.ralvovo.link.BridgeLink;
import com.ralvovo.network.SimpNetwork;
import com.ralvovo.network.SimpPayloads;
import com.ralvovo.player.PlayerPrefs;
import com.ralvovo.player.ViewerRoster;
import com.ralvovo.player.VoiceInvites;
import com.ralvovo.protocol.PacketIds;
import com.ralvovo.protocol.PresenceEntry;
import com.ralvovo.protocol.RosterEntry;
import com.ralvovo.protocol.VoiceCodec;
import com.ralvovo.protocol.VoiceData;
import com.ralvovo.viewer.PresenceStore;
import com.ralvovo.viewer.PuppetManager;
import com.ralvovo.viewer.StreamerSettings;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Static-only holder; every map below is shared by the voice chat event handlers, the tick, and
 * the bridge receive handlers.
 */
final class VoiceRelay {
    /**
     * At the server's usual 20 ticks per second, the group list goes out about once a second.
     */
    private static final int GROUPS_PERIOD_TICKS = 20;
    private static final int HUD_PERIOD_TICKS = 4;
    /**
     * In the viewer HUD, a streamer counts as talking for this long after their last frame
     * arrived.
     */
    private static final long TALKING_MS = 400;
    /**
     * Caps the player HUD rows; when more viewers are listening, the title shows the full count
     * instead.
     */
    private static final int MAX_HUD_ROWS = 24;
    private static final String LIVE_PREFIX = "[LIVE] ";

    /**
     * The first character may not be whitespace, and up to 23 more may be anything but newline,
     * carriage return or tab, so 1–24 characters; "My team" matches, "\tx" does not.
     */
    private static final java.util.regex.Pattern GROUP_NAME = java.util.regex.Pattern.compile("^[^\\n\\r\\t\\s][^\\n\\r\\t]{0,23}$");
    /**
     * An empty title with no rows means the HUD is hidden; sendHud never sends it to a player who
     * has been sent nothing yet.
     */
    private static final SimpPayloads.VoiceHud NO_HUD = new SimpPayloads.VoiceHud("", java.util.List.of());

    /**
     * Most methods copy this into a local once, so the null check and later calls see the same
     * instance.
     */
    private static volatile @Nullable VoicechatServerApi api;

    /**
     * Counts ticks only while the API is set; modulo picks which periodic work runs, and clear
     * resets it.
     */
    private static int tickCounter;

    /**
     * Keyed by channelId("static", speaker, listener): one channel per speaker/listener pair,
     * reused until closed.
     */
    private static final java.util.Map<UUID, AudioChannel> staticChannels = new java.util.HashMap<>();
    /**
     * Keyed by speaker UUID; each channel is attached to that streamer's puppet entity.
     */
    private static final java.util.Map<UUID, EntityAudioChannel> proximity = new java.util.HashMap<>();
    /**
     * Last HUD sent per player UUID, so only changes go over the network.
     */
    private static final java.util.Map<UUID, SimpPayloads.VoiceHud> sentHud = new java.util.HashMap<>();

    /**
     * Player-side group id to its local copy group; the copy's own id is derived by copyId.
     */
    private static final java.util.Map<UUID, Group> copies = new java.util.HashMap<>();
    /**
     * Reverse of copies: copy group id back to the player-side group id, used by onMicrophone and
     * listeningTo.
     */
    private static final java.util.Map<UUID, UUID> copyToPlayerGroup = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Player-side group id to the viewer UUIDs invited to talk there, replaced wholesale on each
     * group list.
     */
    private static final java.util.Map<UUID, java.util.Set<UUID>> invitedByGroup = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<UUID, VoiceData.Group> lastGroups = new java.util.HashMap<>();
    /**
     * Holds "viewer:group" keys, so each invite message goes to a viewer only once until clear.
     */
    private static final java.util.Set<String> notified = new java.util.HashSet<>();
    /**
     * Wall-clock milliseconds of the last frame received per streamer, read by viewerHuds.
     */
    private static final java.util.Map<UUID, Long> spokeAt = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Passwords of groups made through create only; joinGroup can check no others.
     */
    private static final java.util.Map<UUID, String> passwords = new java.util.concurrent.ConcurrentHashMap<>();

    private VoiceRelay() {
    }

    /**
     * Clearing on null drops the channels and copy groups, which belong to the old API instance;
     * invites, last group data, sent HUDs and passwords are kept until clear.
     */
    static void setApi(@Nullable VoicechatServerApi value) {
        api = value;
        if (value == null) {
            staticChannels.clear();
            proximity.clear();
            copies.clear();
            copyToPlayerGroup.clear();
        }
    }

    /**
     * Forwards one microphone packet over the link. Player role: any speaker, grouped or not.
     * Viewer role: only speakers inside a copy group who are on that group's invite list, sent as
     * talk-back tagged with the player-side group id. On an encode failure the packet is dropped
     * and logged at debug.
     */
    static void onMicrophone(MicrophonePacketEvent event) {
        VoicechatServerApi voiceApi = api;
        VoicechatConnection sender = event.getSenderConnection();
        if (voiceApi == null || sender == null || !VoiceBridge.enabled() || !BridgeLink.get().isConnected()) {
            return;
        }
        UUID speaker = sender.getPlayer().getUuid();
        Group group = sender.getGroup();
        try {
            if (BridgeConfig.isPlayerRole()) {
                // The same preference check decides whether the player HUD title adds "(can't hear
                // you)".
                if (!PlayerPrefs.get().allows(speaker, 1)) {
                    return;
                }
                // A speaker outside any group is sent with NIL_UUID, which onFrame treats as
                // proximity-only audio.
                VoiceData.Frame frame = new VoiceData.Frame(speaker, group == null ? net.minecraft.Util.NIL_UUID : group.getId(), type(group),
                        event.getPacket().isWhispering(), event.getPacket().getOpusEncodedData());
                BridgeLink.get().send(PacketIds.VOICE, VoiceCodec.encodeFrame(frame));
            } else if (BridgeConfig.isViewerRole() && group != null) {
                // Only copy groups map back, so a viewer talking in any other group is never
                // relayed.
                UUID playerGroup = copyToPlayerGroup.get(group.getId());
                if (playerGroup == null || !invitedByGroup.getOrDefault(playerGroup, Set.of()).contains(speaker)
                        || !(sender.getPlayer().getPlayer() instanceof ServerPlayer viewer)) {
                    return;
                }
                VoiceData.TalkBack talk = new VoiceData.TalkBack(speaker, viewer.getGameProfile().getName(), playerGroup, event.getPacket().getOpusEncodedData());
                BridgeLink.get().send(PacketIds.VOICE_TALKBACK, VoiceCodec.encodeTalkBack(talk));
            }
        } catch (IOException e) {
            RalvoVo.LOGGER.debug("Voice encode failed: {}", e.toString());
        }
    }

    /**
     * Runs every server tick but does nothing until the API is set. On tick 20, for example, the
     * player role both sends groups (20 % 20 == 0) and refreshes HUDs (20 % 4 == 0).
     */
    static void tick(MinecraftServer server) {
        if (api == null) {
            return;
        }
        tickCounter++;
        if (BridgeConfig.isPlayerRole()) {
            if (tickCounter % GROUPS_PERIOD_TICKS == 0) {
                // Pruning runs even when the link is down, so passwords of deleted groups do not
                // pile up.
                passwords.keySet().removeIf(id -> api == null || api.getGroup(id) == null);
                if (BridgeLink.get().isConnected()) {
                    sendGroups(server);
                }
            }
            if (tickCounter % HUD_PERIOD_TICKS == 0) {
                playerHuds(server);
            }
        } else if (BridgeConfig.isViewerRole() && tickCounter % HUD_PERIOD_TICKS == 0) {
            viewerHuds(server);
        }
    }

    /**
     * Sends every voice chat group, hidden ones included, with its online members and the viewers
     * allowed for those members. Groups with no one online get empty lists. The whole list goes
     * out each time, and onGroups treats any group left out as gone.
     */
    private static void sendGroups(MinecraftServer server) {
        VoicechatServerApi voiceApi = api;
        if (voiceApi == null) {
            return;
        }
        Map<UUID, List<UUID>> members = membersByGroup(voiceApi, server);

        List<VoiceData.Group> groups = new ArrayList<>();
        for (Group voiceGroup : voiceApi.getGroups()) {
            List<UUID> groupMembers = members.getOrDefault(voiceGroup.getId(), List.of());
            groups.add(new VoiceData.Group(voiceGroup.getId(), voiceGroup.getName(), type(voiceGroup), voiceGroup.hasPassword(),
                    groupMembers, List.copyOf(VoiceInvites.allowedFor(groupMembers))));
        }
        try {
            BridgeLink.get().send(PacketIds.VOICE_GROUPS, VoiceCodec.encodeGroups(groups));
        } catch (IOException e) {
            RalvoVo.LOGGER.debug("Voice groups encode failed: {}", e.toString());
        }
    }

    /**
     * Builds each online player's HUD. Rows appear only when the player is in a group, the link is
     * up, and viewers are listening to that group; otherwise NO_HUD hides it.
     */
    private static void playerHuds(MinecraftServer server) {
        VoicechatServerApi voiceApi = api;
        if (voiceApi == null) {
            return;
        }
        Map<UUID, List<UUID>> members = membersByGroup(voiceApi, server);
        boolean linked = BridgeLink.get().isConnected();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID group = groupOf(player.getUUID());
            SimpPayloads.VoiceHud hud = NO_HUD;
            if (group != null && linked) {
                Set<UUID> allowed = VoiceInvites.allowedFor(members.getOrDefault(group, List.of()));
                List<SimpPayloads.VoiceHudRow> rows = new ArrayList<>();
                List<RosterEntry> listening = ViewerRoster.listening(group);
                // Comparing y before x puts viewers allowed to talk first. List.sort is stable, so
                // the roster order is kept within each half.
                listening.sort((x, y) -> Boolean.compare(allowed.contains(y.viewer()), allowed.contains(x.viewer())));
                for (RosterEntry viewer : listening.subList(0, Math.min(listening.size(), MAX_HUD_ROWS))) {
                    // A blocked viewer gets only the MUTED flag, so their talk state is not shown.
                    boolean blocked = PlayerPrefs.get().blocks(player.getUUID(), viewer.viewer());
                    // Row flags: 4 = blocked, 2 = allowed to talk, 1 = talking
                    byte flags = 0;
                    if (blocked) {
                        flags |= SimpPayloads.VoiceHudRow.MUTED;
                    } else {
                        if (allowed.contains(viewer.viewer())) {
                            flags |= SimpPayloads.VoiceHudRow.CAN_TALK;
                        }
                        if (ViewerRoster.isTalking(viewer.viewer())) {
                            flags |= SimpPayloads.VoiceHudRow.TALKING;
                        }
                    }
                    rows.add(new SimpPayloads.VoiceHudRow(viewer.viewer(), viewer.name(), flags));
                }
                if (!rows.isEmpty()) {
                    String title = (PlayerPrefs.get().allows(player.getUUID(), 1)
                            ? "Viewers listening" : "Viewers listening (can't hear you)")
                            + (listening.size() > rows.size() ? " · " + listening.size() : "");
                    hud = new SimpPayloads.VoiceHud(title, rows);
                }
            }
            sendHud(player, hud);
        }
        // Dropping entries for players who left means a player who rejoins is sent their HUD
        // afresh.
        forgetHuds(server);
    }

    /**
     * Plays a viewer's talk-back to players who are in the named group on this server now. The
     * invite is checked again against the members present here, not taken from the viewer server.
     * Each listener who has not blocked the viewer hears it on a static channel keyed by viewer
     * and listener.
     */
    static void onTalkBack(MinecraftServer server, VoiceData.TalkBack talk) {
        VoicechatServerApi voiceApi = api;
        if (voiceApi == null || !BridgeConfig.isPlayerRole()) {
            return;
        }
        List<ServerPlayer> listeners = new ArrayList<>();
        List<UUID> memberIds = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            VoicechatConnection connection = voiceApi.getConnectionOf(player.getUUID());
            if (connection != null && connection.getGroup() != null && connection.getGroup().getId().equals(talk.group())) {
                listeners.add(player);
                memberIds.add(player.getUUID());
            }
        }
        if (!VoiceInvites.allowedFor(memberIds).contains(talk.viewer())) {
            return;
        }
        // Recorded only after the invite check passes, so the TALKING flag in playerHuds reflects
        // accepted audio.
        ViewerRoster.talked(talk.viewer());
        for (ServerPlayer listener : listeners) {
            if (!PlayerPrefs.get().blocks(listener.getUUID(), talk.viewer())) {
                send(staticChannel(voiceApi, talk.viewer(), listener), talk.opus());
            }
        }
    }

    /**
     * False when the API is unset, the player has no voice connection, or the mod is not installed
     * or not connected.
     */
    static boolean connected(ServerPlayer player) {
        VoicechatServerApi voiceApi = api;
        VoicechatConnection connection = voiceApi == null ? null : voiceApi.getConnectionOf(player.getUUID());
        return connection != null && connection.isInstalled() && connection.isConnected();
    }

    /**
     * Null when the API is unset, the player has no connection, or the player is in no group.
     */
    static @Nullable UUID groupOf(UUID player) {
        VoicechatServerApi voiceApi = api;
        VoicechatConnection connection = voiceApi == null ? null : voiceApi.getConnectionOf(player);
        return connection != null && connection.getGroup() != null ? connection.getGroup().getId() : null;
    }

    /**
     * Group list for a player's menu. A hidden group is shown only if it is the player's own.
     * Members come from online players, and the list is sorted by name, ignoring case.
     */
    static List<VoiceBridge.GroupInfo> groupsFor(ServerPlayer player) {
        VoicechatServerApi voiceApi = api;
        MinecraftServer server = player.getServer();
        if (voiceApi == null || server == null) {
            return List.of();
        }
        UUID mine = groupOf(player.getUUID());
        Map<UUID, List<VoiceBridge.Member>> members = new HashMap<>();
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            UUID gid = groupOf(other.getUUID());
            if (gid != null) {
                members.computeIfAbsent(gid, key -> new ArrayList<>()).add(new VoiceBridge.Member(other.getUUID(), other.getGameProfile().getName()));
            }
        }
        List<VoiceBridge.GroupInfo> out = new ArrayList<>();
        for (Group voiceGroup : voiceApi.getGroups()) {
            if (voiceGroup.isHidden() && !voiceGroup.getId().equals(mine)) {
                continue;
            }
            out.add(new VoiceBridge.GroupInfo(voiceGroup.getId(), voiceGroup.getName(), typeName(voiceGroup),
                    voiceGroup.hasPassword(), voiceGroup.isHidden(), members.getOrDefault(voiceGroup.getId(), List.of())));
        }
        out.sort((x, y) -> x.name().compareToIgnoreCase(y.name()));
        return out;
    }

    /**
     * Only groups whose password was set through create are true here, which is the case joinGroup
     * can handle.
     */
    static boolean knowsPassword(UUID group) {
        return passwords.containsKey(group);
    }

    /**
     * Returns null on success or a message for the player. The group is non-persistent; "open" and
     * "isolated" pick those types and any other string gives a normal group. An empty password
     * means none. The creator is moved into the new group.
     */
    static @Nullable String create(ServerPlayer player, String rawName, String type, String password) {
        VoicechatServerApi voiceApi = api;
        VoicechatConnection connection = voiceApi == null ? null : voiceApi.getConnectionOf(player.getUUID());
        if (voiceApi == null) {
            return "Voice chat isn't running on this server.";
        }
        if (connection == null || !connection.isInstalled()) {
            return "Install Simple Voice Chat to use voice groups.";
        }
        String name = rawName.trim();
        // The trimmed name is tested, so "  Team  " is checked and stored as "Team".
        if (!GROUP_NAME.matcher(name).matches()) {
            return "Group names are 1–24 characters.";
        }
        // Counts UTF-16 chars, not code points.
        if (password.length() > 32) {
            return "Passwords are at most 32 characters.";
        }
        Group.Type groupType = switch (type) {
            case "open" -> Group.Type.OPEN;
            case "isolated" -> Group.Type.ISOLATED;
            default -> Group.Type.NORMAL;
        };
        Group.Builder builder = voiceApi.groupBuilder().setName(name).setType(groupType).setPersistent(false);
        if (!password.isEmpty()) {
            builder.setPassword(password);
        }
        Group group = builder.build();
        if (!password.isEmpty()) {
            // The password is recorded under the new group's id before the creator joins, so
            // joinGroup can check it later.
            passwords.put(group.getId(), password);
        }
        connection.setGroup(group);
        return null;
    }

    /**
     * Returns null on success or a message. A password group is joinable here only when its
     * password is held from create; otherwise the player is sent to voice chat's own screen.
     */
    static @Nullable String joinGroup(ServerPlayer player, UUID groupId, String password) {
        VoicechatServerApi voiceApi = api;
        VoicechatConnection connection = voiceApi == null ? null : voiceApi.getConnectionOf(player.getUUID());
        if (voiceApi == null) {
            return "Voice chat isn't running on this server.";
        }
        if (connection == null || !connection.isInstalled()) {
            return "Install Simple Voice Chat to use voice groups.";
        }
        Group group = voiceApi.getGroup(groupId);
        if (group == null) {
            return "That group is gone.";
        }
        if (group.hasPassword()) {
            String known = passwords.get(groupId);
            if (known == null) {
                return "This group's password was set in voice chat itself — join it from voice chat's group screen.";
            }
            if (!known.equals(password)) {
                return "Wrong password.";
            }
        }
        connection.setGroup(group);
        return null;
    }

    /**
     * Quietly does nothing when the API is unset or the player has no connection.
     */
    static void leave(ServerPlayer player) {
        VoicechatServerApi voiceApi = api;
        VoicechatConnection connection = voiceApi == null ? null : voiceApi.getConnectionOf(player.getUUID());
        if (connection != null) {
            connection.setGroup(null);
        }
    }

    /**
     * Online players only: group id to member UUIDs. A group with no one online has no key.
     */
    private static Map<UUID, List<UUID>> membersByGroup(VoicechatServerApi voiceApi, MinecraftServer server) {
        Map<UUID, List<UUID>> members = new HashMap<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            VoicechatConnection connection = voiceApi.getConnectionOf(player.getUUID());
            if (connection != null && connection.getGroup() != null) {
                members.computeIfAbsent(connection.getGroup().getId(), id -> new ArrayList<>()).add(player.getUUID());
            }
        }
        return members;
    }

    /**
     * Mirrors the player server's group list. A copy is built, or rebuilt when its "[LIVE] " name
     * no longer matches, as a persistent open group. Invites and last data are replaced, and newly
     * invited viewers who are online are told once. Copies for groups missing from the list are
     * then removed with all their state.
     */
    static void onGroups(MinecraftServer server, List<VoiceData.Group> groups) {
        VoicechatServerApi voiceApi = api;
        if (voiceApi == null || !BridgeConfig.isViewerRole()) {
            return;
        }
        Set<UUID> seen = new HashSet<>();
        for (VoiceData.Group groupData : groups) {
            seen.add(groupData.id());
            String name = LIVE_PREFIX + groupData.name();
            Group copy = copies.get(groupData.id());
            if (copy == null || !copy.getName().equals(name)) {
                if (copy != null) {
                    voiceApi.removeGroup(copy.getId());
                }
                // copyId is deterministic, so a rebuilt copy keeps the same id and the reverse map
                // entry still matches.
                Group.Builder builder = voiceApi.groupBuilder().setId(copyId(groupData.id())).setName(name)
                        .setType(Group.Type.OPEN).setPersistent(true);
                copy = builder.build();
                copies.put(groupData.id(), copy);
                copyToPlayerGroup.put(copy.getId(), groupData.id());
            }
            invitedByGroup.put(groupData.id(), Set.copyOf(groupData.invited()));
            lastGroups.put(groupData.id(), groupData);
            for (UUID viewerId : groupData.invited()) {
                ServerPlayer viewer = server.getPlayerList().getPlayer(viewerId);
                // Viewers offline at the time are not recorded, so they get the message from a
                // later list while online.
                if (viewer != null && notified.add(viewerId + ":" + groupData.id())) {
                    viewer.sendSystemMessage(Component.literal("You've been invited to talk in " + name
                            + ". Join it from G → Voice, then use push-to-talk.").withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
        }
        // Iterates over a snapshot of the keys because copies.remove changes the map inside the
        // loop.
        for (UUID gone : new ArrayList<>(copies.keySet())) {
            if (!seen.contains(gone)) {
                Group copy = copies.remove(gone);
                copyToPlayerGroup.remove(copy.getId());
                voiceApi.removeGroup(copy.getId());
                invitedByGroup.remove(gone);
                lastGroups.remove(gone);
            }
        }
    }

    /**
     * Plays a streamer's frame on the viewer server. Ungrouped and open-group frames play by
     * proximity from the streamer's puppet, if one exists. Frames for a known copy also reach each
     * viewer inside it on static channels; a normal or isolated group with no copy yet is dropped.
     */
    static void onFrame(MinecraftServer server, VoiceData.Frame frame) {
        VoicechatServerApi voiceApi = api;
        if (voiceApi == null || !BridgeConfig.isViewerRole()) {
            return;
        }
        spokeAt.put(frame.speaker(), System.currentTimeMillis());
        boolean inGroup = !frame.group().equals(net.minecraft.Util.NIL_UUID);
        Group copy = inGroup ? copies.get(frame.group()) : null;
        // Group type 1 is an open group, which is also heard by proximity
        if (!inGroup || frame.groupType() == 1) {
            FakePlayer streamer = PuppetManager.playerPuppet(frame.speaker());
            if (streamer != null) {
                // The channel is made on first use, remade once closed, and moved when the puppet
                // entity is replaced.
                EntityAudioChannel channel = proximity.get(frame.speaker());
                if (channel == null || channel.isClosed()) {
                    channel = voiceApi.createEntityAudioChannel(channelId("prox", frame.speaker(), frame.speaker()),
                            voiceApi.fromEntity(streamer));
                    proximity.put(frame.speaker(), channel);
                } else if (channel.getEntity().getEntity() != streamer) {
                    channel.updateEntity(voiceApi.fromEntity(streamer));
                }
                channel.setWhispering(frame.whispering());
                UUID copyGroup = copy == null ? null : copy.getId();
                // Viewers inside the copy are excluded from proximity because they get the same
                // audio on static channels below and would hear it twice. With no copy, everyone
                // nearby hears it.
                channel.setFilter(listener -> copyGroup == null || !inGroup(voiceApi, listener.getUuid(), copyGroup));
                send(channel, frame.opus());
            }
        }
        if (copy != null) {
            for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
                if (inGroup(voiceApi, viewer.getUUID(), copy.getId())) {
                    send(staticChannel(voiceApi, frame.speaker(), viewer), frame.opus());
                }
            }
        }
    }

    /**
     * Builds each real viewer's HUD from the player group they are listening to; puppets are
     * skipped. Each streamer member is MUTED if their settings disallow it, otherwise TALKING
     * within 400 ms of their last frame. A frame at 1000 ms shows talking at 1300 but not at 1400.
     * Unknown names show as "?".
     */
    private static void viewerHuds(MinecraftServer server) {
        Map<UUID, String> names = new HashMap<>();
        for (PresenceEntry presence : PresenceStore.get().snapshot()) {
            names.put(presence.uuid(), presence.name());
        }
        long now = System.currentTimeMillis();
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            if (viewer instanceof FakePlayer) {
                continue;
            }
            UUID playerGroup = listeningTo(viewer);
            // listeningTo gives NIL_UUID when the viewer is not in a copy, leaving the HUD hidden.
            VoiceData.Group group = playerGroup.equals(net.minecraft.Util.NIL_UUID) ? null : lastGroups.get(playerGroup);
            SimpPayloads.VoiceHud hud = NO_HUD;
            if (group != null) {
                List<SimpPayloads.VoiceHudRow> rows = new ArrayList<>();
                for (UUID member : group.members()) {
                    byte flags = 0;
                    if (!StreamerSettings.allows(member, 1)) {
                        flags |= SimpPayloads.VoiceHudRow.MUTED;
                    } else if (now - spokeAt.getOrDefault(member, 0L) < TALKING_MS) {
                        flags |= SimpPayloads.VoiceHudRow.TALKING;
                    }
                    rows.add(new SimpPayloads.VoiceHudRow(member, names.getOrDefault(member, "?"), flags));
                }
                boolean canTalk = invitedByGroup.getOrDefault(playerGroup, Set.of()).contains(viewer.getUUID());
                hud = new SimpPayloads.VoiceHud("LIVE · " + group.name() + (canTalk ? " · you can talk" : ""), rows);
            }
            sendHud(viewer, hud);
        }
        forgetHuds(server);
    }

    /**
     * Moves a viewer into the copy of a player-side group; NIL_UUID leaves the current group. An
     * unknown group changes nothing. Without the API or the mod, the viewer is told to install it.
     */
    static void join(ServerPlayer viewer, UUID playerGroup) {
        VoicechatServerApi voiceApi = api;
        VoicechatConnection connection = voiceApi == null ? null : voiceApi.getConnectionOf(viewer.getUUID());
        if (connection == null || !connection.isInstalled()) {
            viewer.sendSystemMessage(Component.literal("Install Simple Voice Chat to listen to voice.")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        if (playerGroup.equals(net.minecraft.Util.NIL_UUID)) {
            connection.setGroup(null);
            return;
        }
        Group copy = copies.get(playerGroup);
        if (copy != null) {
            connection.setGroup(copy);
        }
    }

    /**
     * Maps the viewer's current group back to a player-side group, or NIL_UUID if it is not a copy
     * or the API is unset.
     */
    static UUID listeningTo(ServerPlayer viewer) {
        VoicechatServerApi voiceApi = api;
        VoicechatConnection connection = voiceApi == null ? null : voiceApi.getConnectionOf(viewer.getUUID());
        UUID playerGroup = connection != null && connection.getGroup() != null
                ? copyToPlayerGroup.get(connection.getGroup().getId()) : null;
        return playerGroup == null ? net.minecraft.Util.NIL_UUID : playerGroup;
    }

    /**
     * One menu row per copy group: name, member count from the last data (0 if none), invited
     * flag, and whether the viewer is in it now. Sorted by name; empty outside the viewer role.
     */
    static List<VoiceBridge.Row> rowsFor(ServerPlayer viewer) {
        VoicechatServerApi voiceApi = api;
        if (voiceApi == null || !BridgeConfig.isViewerRole()) {
            return List.of();
        }
        VoicechatConnection connection = voiceApi.getConnectionOf(viewer.getUUID());
        UUID current = connection == null || connection.getGroup() == null ? null : connection.getGroup().getId();
        List<VoiceBridge.Row> rows = new ArrayList<>();
        for (var entry : copies.entrySet()) {
            VoiceData.Group groupData = lastGroups.get(entry.getKey());
            rows.add(new VoiceBridge.Row(entry.getKey(), entry.getValue().getName(),
                    groupData == null ? 0 : groupData.members().size(),
                    invitedByGroup.getOrDefault(entry.getKey(), Set.of()).contains(viewer.getUUID()),
                    entry.getValue().getId().equals(current)));
        }
        rows.sort((x, y) -> x.name().compareToIgnoreCase(y.name()));
        return rows;
    }

    /**
     * Copy groups are removed from voice chat only while the API is known; the local maps are
     * emptied either way.
     */
    static void clear() {
        VoicechatServerApi voiceApi = api;
        if (voiceApi != null) {
            for (Group copy : copies.values()) {
                voiceApi.removeGroup(copy.getId());
            }
        }
        copies.clear();
        copyToPlayerGroup.clear();
        invitedByGroup.clear();
        lastGroups.clear();
        notified.clear();
        staticChannels.clear();
        proximity.clear();
        sentHud.clear();
        spokeAt.clear();
        passwords.clear();
        tickCounter = 0;
    }

    /**
     * Skips unchanged HUDs. It also skips NO_HUD for a player never sent one, since there is
     * nothing to hide. Once sent, NO_HUD is stored, so repeated empties are skipped.
     */
    private static void sendHud(ServerPlayer player, SimpPayloads.VoiceHud hud) {
        SimpPayloads.VoiceHud last = sentHud.get(player.getUUID());
        if (hud.equals(last) || (last == null && hud.equals(NO_HUD))) {
            return;
        }
        sentHud.put(player.getUUID(), hud);
        SimpNetwork.sendVoiceHud(player, hud);
    }

    private static void forgetHuds(MinecraftServer server) {
        sentHud.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
    }

    /**
     * Returns the cached or new static channel for this speaker and listener, in the listener's
     * level at creation. It is null when the listener has no voice connection, and send ignores
     * null.
     */
    private static AudioChannel staticChannel(VoicechatServerApi voiceApi, UUID speaker, ServerPlayer listener) {
        UUID key = channelId("static", speaker, listener.getUUID());
        AudioChannel channel = staticChannels.get(key);
        if (channel == null || channel.isClosed()) {
            VoicechatConnection connection = voiceApi.getConnectionOf(listener.getUUID());
            channel = connection == null ? null : voiceApi.createStaticAudioChannel(key, voiceApi.fromServerLevel(listener.serverLevel()), connection);
            if (channel != null) {
                staticChannels.put(key, channel);
            }
        }
        return channel;
    }

    private static void send(@Nullable AudioChannel channel, byte[] opus) {
        if (channel != null) {
            channel.send(opus);
        }
    }

    private static boolean inGroup(VoicechatServerApi voiceApi, UUID player, UUID group) {
        VoicechatConnection connection = voiceApi.getConnectionOf(player);
        return connection != null && connection.getGroup() != null && connection.getGroup().getId().equals(group);
    }

    /**
     * Wire code for a group type: 0 for no group or normal, 1 for open, 2 for any other type.
     * onFrame tests for 1.
     */
    private static byte type(@Nullable Group group) {
        if (group == null || group.getType() == Group.Type.NORMAL) {
            return 0;
        }
        return group.getType() == Group.Type.OPEN ? (byte) 1 : (byte) 2;
    }

    /**
     * These strings are the ones create accepts as its type argument.
     */
    private static String typeName(Group group) {
        return group.getType() == Group.Type.OPEN ? "open"
                : group.getType() == Group.Type.ISOLATED ? "isolated" : "normal";
    }

    /**
     * A name-based UUID, so a given kind, speaker and listener always give the same channel id;
     * "ralvovo:static:A:B" always maps to one key.
     */
    private static UUID channelId(String kind, UUID speaker, UUID listener) {
        return UUID.nameUUIDFromBytes(("ralvovo:" + kind + ":" + speaker + ":" + listener).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Deterministic, so a rebuilt copy keeps the same id as the one it replaces.
     */
    private static UUID copyId(UUID playerGroup) {
        return UUID.nameUUIDFromBytes(("ralvovo:group:" + playerGroup).getBytes(StandardCharsets.UTF_8));
    }
}
