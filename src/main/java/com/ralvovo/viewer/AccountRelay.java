package com.ralvovo.viewer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvovo.account.Account;
import com.ralvovo.config.BridgeConfig;
import com.ralvovo.link.BridgeLink;
import com.ralvovo.network.SimpNetwork;
import com.ralvovo.protocol.AccountAction;
import com.ralvovo.protocol.AccountSnapshot;
import com.ralvovo.protocol.PetInput;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Forwards client account actions to the player server and caches the latest
 * account snapshot per player, pushing each snapshot on to its owner's client.
 */
public final class AccountRelay {
    private AccountRelay() {}

    /** Actions a client may send; anything else is dropped. */
    private static final Set<String> CLIENT_ACTIONS = Set.of(
            "pet.spawn", "pet.despawn", "pet.rename", "pet.default", "pet.variant",
            "pet.collar", "pet.hat", "pet.trail", "pet.hatmode", "pet.emote",
            "shop.buy", "fun.sound", "fun.hat", "menu.refresh",
            "twitch.link.start", "twitch.link.poll", "twitch.unlink", "twitch.streamer.start",
            "mod.search", "mod.gems", "mod.unlink", "mod.staff",
            "whitelist.add", "whitelist.remove", "whitelist.list");
    /**
     * Caps accepted actions per player within one wall-clock second; the ninth call in the same
     * second and later ones return 0.
     */
    private static final int MAX_ACTIONS_PER_SEC = 8;
    private static final Map<UUID, Account> LAST = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> actionsThisSecond = new ConcurrentHashMap<>();
    /**
     * Epoch second the counts in actionsThisSecond belong to; reset whenever a call lands in a new
     * second.
     */
    private static long actionSecond;

    /**
     * Sends a "touch" action with empty JSON arguments for this player.
     */
    public static void touch(ServerPlayer player) {
        send(player, "touch", "{}");
    }

    public static void touchAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) touch(player);
    }

    /** Returns 1 if accepted, 0 if rejected (bad action / role / offline / rate). */
    public static int action(ServerPlayer player, String action, String argsJson) {
        // Unknown actions are rejected before any message or rate counting, so they never use up a
        // player's quota.
        if (!CLIENT_ACTIONS.contains(action)) return 0;
        if (!BridgeConfig.isViewerRole()) {
            player.sendSystemMessage(Component.literal("Pets are managed from the viewer server.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        if (!BridgeLink.get().isConnected()) {
            player.sendSystemMessage(Component.literal("Player server offline — lobby only.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // The window is the whole epoch second, not a sliding one: 8 calls at x.999 and 8 more at
        // (x+1).000 are all accepted.
        long sec = System.currentTimeMillis() / 1000L;
        // actionSecond and the clear are not atomic; two threads crossing a second together may
        // each clear, which only lowers the counts.
        if (sec != actionSecond) {
            actionSecond = sec;
            actionsThisSecond.clear();
        }
        // merge counts this attempt before the check, so rejected attempts still count toward the
        // limit for the rest of that second.
        if (actionsThisSecond.merge(player.getUUID(), 1, Integer::sum) > MAX_ACTIONS_PER_SEC) {
            return 0; // silent
        }
        // Only spawns get the extra field; every other action passes its arguments through
        // untouched.
        if ("pet.spawn".equals(action)) argsJson = withNear(player, argsJson);
        send(player, action, argsJson);
        return 1;
    }

    /**
     * When the viewer's camera is on a fake player, adds that entity's UUID as
     * {@code near} to the spawn arguments. Unparseable arguments pass unchanged.
     */
    private static String withNear(ServerPlayer viewer, String argsJson) {
        Entity camera = viewer.getCamera();
        // The camera must be a FakePlayer other than the viewer itself; any other spectated entity
        // leaves the arguments unchanged.
        if (camera == viewer || !(camera instanceof FakePlayer)) {
            return argsJson;
        }
        try {
            JsonObject args = JsonParser.parseString(argsJson).getAsJsonObject();
            args.addProperty("near", camera.getUUID().toString());
            return args.toString();
        } catch (RuntimeException ignored) {
            return argsJson;
        }
    }

    /** Accounts feed: update the cache and push the snapshot to its owner if online. */
    public static void onSnapshot(AccountSnapshot snapshot) {
        // The cache is updated on the calling thread, before the server check, so account() sees
        // the snapshot even when there is no server to push to.
        LAST.put(snapshot.owner(), Account.fromJson(snapshot.accountJson()));
        MinecraftServer server = BridgeLink.get().server();
        if (server == null) return;
        // The player lookup and the send run on the server thread; the player may have logged out
        // by then, giving null.
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(snapshot.owner());
            if (player != null) SimpNetwork.sendAccountSync(player, snapshot);
        });
    }

    @Nullable
    public static Account account(UUID uuid) {
        return LAST.get(uuid);
    }

    /**
     * Movement input for the player's active pet, forwarded to the player
     * server. Dropped when not the viewer role, offline, or no pet is active.
     */
    public static void sendInput(ServerPlayer player, float forward, float strafe,
                                 float yaw, float pitch, byte flags) {
        if (!BridgeConfig.isViewerRole() || !BridgeLink.get().isConnected()) return;
        Account account = account(player.getUUID());
        // Input is forwarded only while the cached account names an active pet; with no snapshot
        // yet, input is dropped.
        if (account == null || account.activePetId.isEmpty()) return;
        BridgeLink.get().sendPetInput(new PetInput(
                player.getUUID(), forward, strafe, yaw, pitch, flags));
    }

    /**
     * Call on logout so neither map keeps an entry for a player who has left.
     */
    public static void forget(UUID uuid) {
        LAST.remove(uuid);
        actionsThisSecond.remove(uuid);
    }

    public static void clear() {
        LAST.clear();
        actionsThisSecond.clear();
    }

    private static void send(ServerPlayer player, String action, String argsJson) {
        BridgeLink.get().sendAccountAction(new AccountAction(
                player.getUUID(), player.getGameProfile().getName(), action, argsJson));
    }
}
