/*
 * Builds a sorted list of cosmetic rows, from pets' equipped hats and trails in the shop catalog
 * plus temporary hats that streamers put on online players. tick() runs on a fixed tick period,
 * first dropping expired streamer hats. When the list differs from the last one it pushes the list
 * to every local client and the bridge; otherwise it sends only to bridge sessions that
 * shards.fresh() returns. sendTo() reuses the stored list and resolves each UUID to a live entity
 * id per client. All state is static and is reset by clear().
 */
package com.ralvovo.player;

import com.ralvovo.RalvoVo;
import com.ralvovo.account.Account;
import com.ralvovo.account.ShopItem;
import com.ralvovo.link.BridgeLink;
import com.ralvovo.link.BridgeSession;
import com.ralvovo.link.ShardTracker;
import com.ralvovo.network.SimpNetwork;
import com.ralvovo.network.SimpPayloads;
import com.ralvovo.protocol.CosmeticRow;
import com.ralvovo.protocol.LiveCodec;
import com.ralvovo.protocol.PacketIds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Mirrors pets' equipped hats/trails and streamer-applied player hats to local clients and the
 * bridge, checking for changes every PERIOD_TICKS ticks.
 */
public final class CosmeticsService {

    /**
     * With the counter check in tick(), work happens on every 10th call.
     */
    private static final int PERIOD_TICKS = 10;

    /** A hat a streamer put on a player, worn until the given epoch millis. */
    public record StreamerHat(String item, String name, UUID fromId, String from, long until) {}

    /**
     * At most one streamer hat per player; a later putHat replaces the earlier one.
     */
    private static final Map<UUID, StreamerHat> streamerHats = new ConcurrentHashMap<>();
    /**
     * Last broadcast rows, compared with each new collection to detect changes and replayed by
     * sendTo().
     */
    private static List<CosmeticRow> last = List.of();
    private static int tickCounter;
    /**
     * Reports bridge sessions that should receive the current rows even when nothing changed.
     */
    private static final ShardTracker shards = new ShardTracker();

    private CosmeticsService() {
    }

    @Nullable
    public static StreamerHat hatOn(UUID player) {
        return streamerHats.get(player);
    }

    public static void putHat(ServerPlayer target, ShopItem hat, UUID fromId, String from, int seconds) {
        // seconds * 1000L multiplies in long, so long durations do not overflow int.
        streamerHats.put(target.getUUID(), new StreamerHat(
                hat.item, hat.name, fromId, from, System.currentTimeMillis() + seconds * 1000L));
        // Whole minutes print as minutes, e.g. 120 gives "2 min" while 90 gives "90 s".
        target.sendSystemMessage(Component.literal(from + " put a " + hat.name + " on you for "
                + (seconds % 60 == 0 ? seconds / 60 + " min" : seconds + " s") + ". Press G to take it off.").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** @return false when the player had no streamer hat on */
    public static boolean takeOff(UUID player) {
        return streamerHats.remove(player) != null;
    }

    public static void tick(MinecraftServer server) {
        // Pre-increment means the first pass runs on the 10th call, then the 20th, and so on.
        if (++tickCounter % PERIOD_TICKS != 0) return;
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, StreamerHat>> it = streamerHats.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, StreamerHat> e = it.next();
            // Expired hats are removed before collect(), so they drop out of this tick's rows; the
            // notice shows on the action bar only if the player is online.
            if (now > e.getValue().until()) {
                it.remove();
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                if (p != null) {
                    p.displayClientMessage(Component.literal("Your " + e.getValue().name() + " fell off.")
                            .withStyle(ChatFormatting.GRAY), true);
                }
            }
        }
        List<CosmeticRow> rows = collect(server);
        List<BridgeSession> fresh = shards.fresh();
        // List equality works because collect() sorts by entity UUID, so the same cosmetics always
        // come out in the same order.
        boolean changed = !rows.equals(last);
        if (!changed && fresh.isEmpty()) return;
        if (changed) {
            last = rows;
            // Each local client gets the full list, not a diff.
            for (ServerPlayer p : server.getPlayerList().getPlayers()) sendTo(server, p);
        }
        try {
            byte[] payload = LiveCodec.encodeCosmetics(rows);
            if (changed) {
                BridgeLink.get().send(PacketIds.COSMETICS, payload);
            } else {
                // Unchanged rows go only to the fresh sessions; changed rows go to every bridge
                // session.
                BridgeLink.get().sendTo(fresh, PacketIds.COSMETICS, payload);
            }
        } catch (IOException e) {
            RalvoVo.LOGGER.debug("Cosmetics encode failed: {}", e.toString());
        }
    }

    /** Sends the full current cosmetic picture to one client. */
    public static void sendTo(MinecraftServer server, ServerPlayer player) {
        List<SimpPayloads.CosmeticEntry> entries = new ArrayList<>();
        // Rows whose entity is no longer a player or live pet are skipped for this client.
        for (CosmeticRow r : last) {
            Entity e = find(server, r.entity());
            if (e != null) entries.add(new SimpPayloads.CosmeticEntry(e.getId(), r.hat(), r.asHead(), r.trail()));
        }
        SimpNetwork.sendCosmetics(player, entries);
    }

    /** Forgets all streamer hats and the last snapshot. */
    public static void clear() {
        streamerHats.clear();
        last = List.of();
        tickCounter = 0;
    }

    private static List<CosmeticRow> collect(MinecraftServer server) {
        List<CosmeticRow> rows = new ArrayList<>();
        for (Mob pet : PetController.get().livePets()) {
            UUID owner = PetController.get().ownerOf(pet);
            Account account = owner == null ? null : AccountStore.get().get(owner);
            // Cosmetics come from the owner's active pet; pets without an owner, account or active
            // pet contribute no row.
            Account.OwnedPet owned = account == null ? null : account.activePet();
            if (owned == null) continue;
            // An empty id or one the catalog does not know counts as no hat or no trail.
            ShopItem hat = owned.hat.isEmpty() ? null : ShopCatalog.get().item(owned.hat);
            ShopItem trail = owned.trail.isEmpty() ? null : ShopCatalog.get().item(owned.trail);
            if (hat == null && trail == null) continue;
            // asHead can be true only when a hat was found.
            rows.add(new CosmeticRow(pet.getUUID(), hat == null ? "" : hat.item,
                    hat != null && owned.hatAsHead, trail == null ? "" : trail.particle));
        }
        for (Map.Entry<UUID, StreamerHat> e : streamerHats.entrySet()) {
            // Hats on offline players stay stored but are not broadcast; they still expire in
            // tick().
            if (server.getPlayerList().getPlayer(e.getKey()) == null) continue;
            // Streamer hats are never worn as head and carry no trail.
            rows.add(new CosmeticRow(e.getKey(), e.getValue().item(), false, ""));
        }
        rows.sort((a, b) -> a.entity().compareTo(b.entity()));
        return rows;
    }

    @Nullable
    private static Entity find(MinecraftServer server, UUID uuid) {
        // Players are checked first, then live pets by linear scan.
        ServerPlayer p = server.getPlayerList().getPlayer(uuid);
        if (p != null) return p;
        for (Mob pet : PetController.get().livePets()) {
            if (pet.getUUID().equals(uuid)) return pet;
        }
        return null;
    }
}
