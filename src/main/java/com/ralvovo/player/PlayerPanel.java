/*
 * Applies the actions a player presses in their settings panel and answers each one by rebuilding
 * and resending the whole panel. An action is rate-checked first, then its JSON arguments are
 * parsed leniently, then it is dispatched by name to the prefs store, pet controller, cosmetics,
 * voice bridge or voice invites. The reply then gathers state from those same services into one
 * PlayerPanelState. The only state held here is the per-player action counter, which forget
 * clears.
 */
package com.ralvovo.player;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ralvovo.account.Account;
import com.ralvovo.link.BridgeLink;
import com.ralvovo.network.PlayerPanelState;
import com.ralvovo.network.SimpNetwork;
import com.ralvovo.protocol.RosterEntry;
import com.ralvovo.voice.VoiceBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/**
 * Server side of the player settings panel. Every action round-trips here: we apply it and
 * answer by sending the panel again with fresh {@link PlayerPanelState}.
 * Everything a player can see in it - their toggles, who listens from where, nearby pets,
 * their hat - is assembled from state the bridge is already tracking.
 */
public final class PlayerPanel {
    /** How close a pet must be for a player to see it. */
    private static final double NEARBY = 32;
    /** Cap on how many accounts are added to the viewer list. */
    private static final int MAX_VIEWERS = 1000;
    /** Per-player actions a second. Excess is dropped silently. */
    private static final int MAX_ACTIONS_PER_SEC = 10;
    /**
     * Each value holds two ints: slot 0 is the current epoch second cast to int, and slot 1 is the
     * count of actions in that second. An entry is created on a player's first action and stays
     * until forget is called.
     */
    private static final Map<UUID, int[]> actionRate = new ConcurrentHashMap<>();

    private PlayerPanel() {}

    /** Every button in the panel arrives here. */
    public static void handle(ServerPlayer player, String action, String argsJson) {
        // This check runs before anything else, so a dropped action changes nothing and gets no
        // panel reply.
        if (overLimit(player.getUUID())) return;
        // The parse never throws. Bad input becomes an empty object, so every str lookup then
        // yields "" and every uuid lookup yields null.
        JsonObject args = parse(argsJson);
        UUID me = player.getUUID();
        String name = player.getGameProfile().getName();
        // The of call creates and stores default prefs when the player has none yet, so the next
        // save writes an entry for them.
        PlayerPrefs.Prefs prefs = PlayerPrefs.get().of(me);
        String notice = "";
        boolean error = false;

        switch (action) {
            case "setting" -> {
                String key = str(args, "key");
                // Only the text "true" turns a setting on, and a JSON boolean true also reads as
                // "true". A missing or any other value turns it off.
                boolean on = "true".equals(str(args, "on"));
                // The set call returns false for an unknown key, so nothing is saved or published
                // for it.
                if (prefs.set(key, on)) {
                    PlayerPrefs.get().save();
                    SettingsPublisher.requestSend();
                    // Turning hats off also takes off the one being worn.
                    if ("hats".equals(key) && !on) CosmeticsService.takeOff(me);
                }
            }
            case "viewer.block" -> {
                UUID viewer = uuid(args, "viewer");
                // A player can't block themselves. The notice is set even if the viewer was
                // already blocked, because block does not check for that.
                if (viewer != null && !viewer.equals(me)) { block(player, viewer); notice = "Blocked " + viewerName(viewer) + "."; }
            }
            case "viewer.unblock" -> {
                UUID viewer = uuid(args, "viewer");
                // The remove call returns false when the viewer was not blocked, so there is no
                // save, no publish and no notice.
                if (viewer != null && prefs.blocked.remove(viewer.toString())) {
                    PlayerPrefs.get().save();
                    SettingsPublisher.requestSend();
                    notice = "Unblocked " + viewerName(viewer) + ".";
                }
            }
            case "pet.home" -> {
                UUID pet = uuid(args, "entity");
                // The notice appears only when sendHome reports success.
                if (pet != null && PetController.get().sendHome(pet, name)) notice = "Sent home.";
            }
            case "hat.off" -> {
                if (CosmeticsService.takeOff(me)) notice = "Hat off.";
            }
            case "voice.create" -> {
                // The create call returns null on success and a message to show otherwise.
                String problem = VoiceBridge.create(player, str(args, "name"), str(args, "type"), str(args, "password"));
                error = problem != null;
                notice = problem != null ? problem
                        : "Made " + str(args, "name").trim() + " and joined it.";
            }
            case "voice.join" -> {
                UUID group = uuid(args, "group");
                // A missing or malformed group id gets a message straight away, without calling
                // joinGroup.
                String problem = group == null ? "That group is gone." : VoiceBridge.joinGroup(player, group, str(args, "password"));
                error = problem != null;
                notice = problem != null ? problem : "Joined.";
            }
            case "voice.leave" -> { VoiceBridge.leave(player); notice = "Left the group."; }
            case "voice.invite" -> {
                UUID viewer = uuid(args, "viewer");
                if (viewer != null) {
                    // An invite is refused while the viewer is blocked, and the refusal is flagged
                    // as an error.
                    if (PlayerPrefs.get().blocks(me, viewer)) { error = true; notice = "Unblock " + viewerName(viewer) + " first."; }
                    else { VoiceInvites.invite(me, viewer); notice = viewerName(viewer) + " can talk to your voice group."; }
                }
            }
            case "voice.kick" -> {
                UUID viewer = uuid(args, "viewer");
                if (viewer != null && VoiceInvites.kick(me, viewer)) notice = viewerName(viewer) + " can't talk to your group any more.";
            }
            // The toggleMute call returns the new state, so true means viewers are now muted.
            case "voice.mute" -> notice = VoiceInvites.toggleMute(me)
                    ? "Viewers are muted in your group." : "Viewers you let talk can talk again.";
            // An unknown action changes nothing, but the panel is still resent with an empty
            // notice.
            default -> {}
        }
        send(player, notice, error);
    }

    // ---- building state -----------------------------------------------------------------

    public static void send(ServerPlayer player) { send(player, "", false); }

    /**
     * Builds the full panel from current state in a fixed order: settings and link status, then
     * voice groups, then viewers, then nearby pets, then the hat. It is used both after every
     * action and on its own through the public overload.
     */
    private static void send(ServerPlayer player, String notice, boolean error) {
        UUID me = player.getUUID();
        PlayerPrefs.Prefs prefs = PlayerPrefs.get().of(me);
        PlayerPanelState s = new PlayerPanelState();
        s.notice = notice;
        s.noticeError = error;
        s.settings.voice = prefs.voice;
        s.settings.watch = prefs.watch;
        s.settings.hud = prefs.hud;
        s.settings.sounds = prefs.sounds;
        s.settings.hats = prefs.hats;
        s.settings.pets = prefs.pets;
        s.linked = BridgeLink.get().isConnected();
        s.voiceOnServer = VoiceBridge.installed();
        s.voiceConnected = VoiceBridge.connected(player);

        // -- groups, with every viewer currently in them --
        UUID mine = VoiceBridge.groupOf(player);
        // An empty string means the player is in no group.
        s.myGroup = mine == null ? "" : mine.toString();
        s.viewersMuted = VoiceInvites.isMuted(me);
        // Group id to name, limited to the groups this player can see. The viewer loop below uses
        // it to fill listeningTo.
        Map<UUID, String> groupNames = new HashMap<>();
        for (VoiceBridge.GroupInfo g : VoiceBridge.groupsFor(player)) {
            groupNames.put(g.id(), g.name());
            PlayerPanelState.Group row = new PlayerPanelState.Group();
            row.id = g.id().toString();
            row.name = g.name();
            row.type = g.type();
            row.password = g.password();
            row.passwordCheckable = VoiceBridge.knowsPassword(g.id());
            row.joined = g.id().equals(mine);
            for (VoiceBridge.Member m : g.members()) row.players.add(new PlayerPanelState.Person(m.uuid().toString(), m.name()));
            for (RosterEntry v : ViewerRoster.listening(g.id())) row.viewers.add(new PlayerPanelState.Person(v.viewer().toString(), v.name()));
            s.groups.add(row);
        }

        // -- everyone who shows up: viewers online now, every signed-in account, and everyone
        // we blocked or invited (their account may be gone). --
        Set<UUID> invited = VoiceInvites.invitedBy(me);
        // Keyed by UUID so a viewer who is online, has an account and is blocked still appears
        // once. Because viewer uses computeIfAbsent, the first name found wins, and online roster
        // names come first.
        Map<UUID, PlayerPanelState.Viewer> viewers = new LinkedHashMap<>();
        for (RosterEntry e : ViewerRoster.all()) {
            PlayerPanelState.Viewer v = viewer(viewers, e.viewer(), e.name());
            v.online = true;
            // A viewer listening to a group this player can't see gets an empty listeningTo.
            v.listeningTo = groupNames.getOrDefault(e.group(), "");
            v.listening = mine != null && mine.equals(e.group());
            v.talking = ViewerRoster.isTalking(e.viewer());
        }
        for (java.util.Map.Entry<UUID, Account> e : AccountStore.get().snapshot().entrySet()) {
            // The cap counts online viewers too. For example, with 990 online only 10 accounts are
            // added, and with 1000 online none are. Blocked and invited viewers below are added
            // past the cap.
            if (viewers.size() >= MAX_VIEWERS) break;
            viewer(viewers, e.getKey(), e.getValue().name);
        }
        for (UUID blocked : PlayerPrefs.get().blockedBy(me)) viewer(viewers, blocked, viewerName(blocked)).blocked = true;
        for (UUID id : invited) viewer(viewers, id, viewerName(id)).invited = true;
        // Drops the player's own id in case it showed up as a viewer or account.
        viewers.remove(me);
        List<PlayerPanelState.Viewer> list = new ArrayList<>(viewers.values());
        // Online viewers come first, then names in case-insensitive order. For example, an online
        // "bob" comes before an offline "Alice".
        list.sort((a, b) -> a.online != b.online ? (a.online ? -1 : 1) : a.name.compareToIgnoreCase(b.name));
        s.viewers = list;

        // -- pets of viewers standing nearby --
        for (Mob pet : PetController.get().livePets()) {
            UUID owner = PetController.get().ownerOf(pet);
            Account account = owner == null ? null : AccountStore.get().get(owner);
            Account.OwnedPet owned = account == null ? null : account.activePet();
            // A pet is skipped when it has no owner with an account, its owner has no active pet,
            // it is in another level, or it is more than NEARBY away. A pet exactly 32 away is
            // still listed.
            if (owned == null || pet.level() != player.level() || pet.distanceTo(player) > NEARBY) continue;
            PlayerPanelState.Pet p = new PlayerPanelState.Pet();
            p.entity = pet.getUUID().toString();
            p.owner = owner.toString();
            p.petName = owned.name;
            p.ownerName = account.name;
            p.species = owned.species;
            p.distance = pet.distanceTo(player);
            p.asleep = PetController.get().isAsleep(owner);
            s.nearby.add(p);
        }
        // The closest pet comes first.
        s.nearby.sort((a, b) -> Float.compare(a.distance, b.distance));

        CosmeticsService.StreamerHat hat = CosmeticsService.hatOn(me);
        // An empty string means no hat is worn.
        s.hat = hat == null ? "" : hat.name() + " from " + hat.from();
        SimpNetwork.sendPlayerPanel(player, s);
    }

    /**
     * Returns the existing row for id or creates one. An existing row keeps its name, and a null
     * or empty name becomes "Unknown viewer".
     */
    private static PlayerPanelState.Viewer viewer(Map<UUID, PlayerPanelState.Viewer> map, UUID id, String name) {
        return map.computeIfAbsent(id, k -> {
            PlayerPanelState.Viewer v = new PlayerPanelState.Viewer();
            v.id = k.toString();
            v.name = name != null && !name.isEmpty() ? name : "Unknown viewer";
            return v;
        });
    }

    /**
     * Beyond adding the block, this also removes the viewer's voice invite, sends home their pet
     * when it is close, and takes off a hat they gave. Settings are saved and published before
     * those side effects run.
     */
    private static void block(ServerPlayer player, UUID viewer) {
        UUID me = player.getUUID();
        PlayerPrefs.get().of(me).blocked.add(viewer.toString());
        PlayerPrefs.get().save();
        SettingsPublisher.requestSend();
        // Out of their voice invite.
        VoiceInvites.kick(me, viewer);
        // Their pet, if it is near this player, gets sent home.
        Mob pet = PetController.get().livePet(viewer);
        // This uses a strict less-than, so a pet exactly NEARBY away is not sent home.
        if (pet != null && pet.level() == player.level() && pet.distanceTo(player) < NEARBY) {
            PetController.get().sendHome(pet.getUUID(), player.getGameProfile().getName());
        }
        // And if they're the hat on my head, off it comes.
        CosmeticsService.StreamerHat hat = CosmeticsService.hatOn(me);
        // The hat comes off only when it came from this viewer.
        if (hat != null && viewer.equals(hat.fromId())) CosmeticsService.takeOff(me);
    }

    /**
     * Uses the live roster name first, then the stored account name, and falls back to "that
     * viewer" when neither gives a name.
     */
    private static String viewerName(UUID viewer) {
        RosterEntry online = ViewerRoster.get(viewer);
        if (online != null) return online.name();
        Account a = AccountStore.get().get(viewer);
        return a == null || a.name.isEmpty() ? "that viewer" : a.name;
    }

    /** True when this player has outrun the action budget for the current second. */
    private static boolean overLimit(UUID player) {
        long second = System.currentTimeMillis() / 1000;
        int[] slot = actionRate.computeIfAbsent(player, k -> new int[2]);
        // Resets the count when a new second starts. For example, ten calls in one second pass,
        // and the eleventh returns true until the second changes. The count keeps rising while
        // over the limit.
        if (slot[0] != (int) second) { slot[0] = (int) second; slot[1] = 0; }
        return ++slot[1] > MAX_ACTIONS_PER_SEC;
    }

    /**
     * Drops the player's rate slot so the map doesn't keep entries for every player ever seen.
     */
    public static void forget(UUID player) { actionRate.remove(player); }

    // ---- lenient JSON args (a bad button must never take the server down) ---------------

    private static JsonObject parse(String json) {
        try {
            // Null or empty input parses as "{}". Valid JSON that is not an object, such as an
            // array or a number, also ends up as an empty object.
            JsonElement el = JsonParser.parseString(json == null || json.isEmpty() ? "{}" : json);
            return el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
        } catch (JsonParseException ignored) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject args, String key) {
        JsonElement el = args.get(key);
        // A missing key, a JSON null, an object or an array all read as "".
        return el != null && el.isJsonPrimitive() ? el.getAsString() : "";
    }

    @Nullable
    private static UUID uuid(JsonObject args, String key) {
        try {
            String s = str(args, key);
            // A malformed UUID throws IllegalArgumentException, which is turned into null below,
            // the same as an absent key.
            return s.isEmpty() ? null : UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
