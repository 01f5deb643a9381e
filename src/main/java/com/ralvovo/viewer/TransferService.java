package com.ralvovo.viewer;

import com.ralvovo.RalvoVo;
import com.ralvovo.config.BridgeConfig;
import com.ralvovo.link.BridgeLink;
import com.ralvovo.protocol.TransferGrant;
import com.ralvovo.protocol.TransferQuery;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundStoreCookiePacket;
import net.minecraft.network.protocol.common.ClientboundTransferPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Issues a server transfer for a viewer who wants to join the player server.
 *
 * <p>/join is rate-limited per player (10s cooldown, max 3 attempts/min); automatic transfers are not.
 * The player server decides whether a transfer is allowed, see {@link #onGrant}.
 */
public final class TransferService {

    /**
     * Request ids start at 1 and tie each grant back to its Pending entry; a grant with an unknown
     * id is dropped.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Map<Integer, Pending> PENDING = new ConcurrentHashMap<>();

    /** Per-player cooldown to prevent /join spam. (/join cmd only.) */
    private static final Map<UUID, Long> COOLDOWN_UNTIL = new ConcurrentHashMap<>();
    /** Per-player rolling window of recent attempts. (/join cmd only.) */
    private static final Map<UUID, Deque<Long>> ATTEMPTS = new ConcurrentHashMap<>();
    private static final long COOLDOWN_MS = 10_000L;
    private static final long ATTEMPT_WINDOW_MS = 60_000L;
    private static final int MAX_ATTEMPTS_PER_WINDOW = 3;

    private TransferService() {
    }

    /** Called from the /join command. Rate-limited; returns 1 if the query was sent, 0 if refused. */
    public static int requestJoin(ServerPlayer player) {
        if (!BridgeConfig.isViewerRole()) {
            player.sendSystemMessage(Component.literal("Transfer is only available on the viewer server.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        if (!BridgeLink.get().isConnected()) {
            player.sendSystemMessage(Component.literal("Player server offline — lobby only.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Wall-clock time, so a system clock change moves both the cooldown and the window.
        long now = System.currentTimeMillis();
        // Single-shot cooldown.
        Long until = COOLDOWN_UNTIL.get(player.getUUID());
        if (until != null && until > now) {
            // Rounds up, so 1 ms left shows "1s": (1 + 999) / 1000 = 1.
            long secs = (until - now + 999) / 1000;
            player.sendSystemMessage(Component.literal("Please wait " + secs + "s before trying again.")
                    .withStyle(ChatFormatting.YELLOW));
            return 0;
        }
        // Rolling-window cap.
        Deque<Long> window = ATTEMPTS.computeIfAbsent(player.getUUID(), u -> new ArrayDeque<>());
        // Entries older than 60 s are evicted first, so the cap counts only recent attempts. With
        // a 10 s cooldown, three attempts fit in a minute and a fourth is refused until the oldest
        // one expires.
        while (!window.isEmpty() && now - window.peekFirst() > ATTEMPT_WINDOW_MS) {
            window.pollFirst();
        }
        if (window.size() >= MAX_ATTEMPTS_PER_WINDOW) {
            player.sendSystemMessage(Component.literal("Too many transfer attempts — try again in a minute.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // An attempt is recorded before the reply arrives, so denied or unanswered queries still
        // count toward the limits.
        window.addLast(now);
        COOLDOWN_UNTIL.put(player.getUUID(), now + COOLDOWN_MS);

        sendQuery(player, false);
        player.sendSystemMessage(Component.literal("Checking whitelist on the player server...").withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * Automatic transfer check. Unlike {@link #requestJoin} it is not rate-limited, and denials stay
     * silent so non-whitelisted players aren't bothered.
     */
    public static void autoTransfer(ServerPlayer player) {
        if (!BridgeConfig.isViewerRole() || !BridgeConfig.AUTO_TRANSFER.get() || !BridgeLink.get().isConnected()) {
            return;
        }
        sendQuery(player, true);
    }

    /** Run the automatic transfer check for every player already online. */
    public static void autoTransferAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            autoTransfer(player);
        }
    }

    private static void sendQuery(ServerPlayer player, boolean auto) {
        int id = NEXT_ID.getAndIncrement();
        // Registered before sending, so a fast reply still finds its entry. Entries with no reply
        // are never removed except by clear().
        PENDING.put(id, new Pending(player.getUUID(), player.getGameProfile().getName(), auto));
        BridgeLink.get().sendTransferQuery(new TransferQuery(
                id, player.getUUID(), player.getGameProfile().getName(), auto));
    }

    /** Called when a {@link TransferGrant} arrives from the player server. */
    public static void onGrant(TransferGrant grant) {
        // remove makes each grant single-use; a duplicate grant finds nothing and is logged only.
        Pending pending = PENDING.remove(grant.requestId());
        if (pending == null) {
            RalvoVo.LOGGER.debug("Transfer grant for unknown request {}", grant.requestId());
            return;
        }
        // Without a server the pending entry is already gone and the grant is dropped.
        MinecraftServer server = BridgeLink.get().server();
        if (server == null) {
            return;
        }
        // Apply on the server thread — touching the player and sending packets off-thread is unsafe.
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(pending.uuid);
            if (player == null) {
                return; // they disconnected while we were waiting
            }
            if (!grant.allowed()) {
                // Auto-join denials stay silent so non-whitelisted players aren't told loudly each join.
                if (pending.auto) {
                    return;
                }
                player.sendSystemMessage(Component.literal("Transfer denied: " + grant.reason()).withStyle(ChatFormatting.RED));
                return;
            }
            applyTransfer(player, grant);
        });
    }

    private static void applyTransfer(ServerPlayer player, TransferGrant grant) {
        // The cookie is stored before the transfer packet is sent, so the client holds the token
        // when it connects to the target.
        byte[] cookie = grant.token().getBytes(StandardCharsets.UTF_8);
        player.connection.send(new ClientboundStoreCookiePacket(RalvoVo.id("transfer_token"), cookie));
        player.connection.send(new ClientboundTransferPacket(grant.host(), grant.port()));
        player.sendSystemMessage(Component.literal("Transferring to " + grant.host() + ":" + grant.port() + "...")
                .withStyle(ChatFormatting.GREEN));
        RalvoVo.LOGGER.info("Transferring {} to {}:{}", player.getGameProfile().getName(), grant.host(), grant.port());
    }

    public static void clear() {
        PENDING.clear();
        COOLDOWN_UNTIL.clear();
        ATTEMPTS.clear();
    }

    private record Pending(UUID uuid, String name, boolean auto) {
    }
}
