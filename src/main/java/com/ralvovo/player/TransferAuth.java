package com.ralvovo.player;

import com.mojang.authlib.GameProfile;
import com.ralvovo.RalvoVo;
import com.ralvovo.config.BridgeConfig;
import com.ralvovo.link.BridgeLink;
import com.ralvovo.link.BridgeSession;
import com.ralvovo.protocol.TransferGrant;
import com.ralvovo.protocol.TransferQuery;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;

/**
 * Host side of the cross-server handoff.
 *
 * <p>A backend forwards {@link TransferQuery} on behalf of a connecting player.
 * We decide against the <em>host's own vanilla whitelist</em>, mint a one-shot
 * token, and reply with the public endpoint of the player server.
 */
public final class TransferAuth {

    private static final SecureRandom RANDOM = new SecureRandom();

    private TransferAuth() {}

    /**
     * True when {@code uuid}/{@code name} may transfer into the player server —
     * host OPs always pass; otherwise mirror vanilla whitelist enforcement.
     */
    public static boolean isWhitelisted(MinecraftServer server, UUID uuid, String name) {
        PlayerList list = server.getPlayerList();
        // A null name is replaced with an empty string, so the GameProfile still gets a non-null
        // name.
        GameProfile profile = new GameProfile(uuid, name == null ? "" : name);
        if (list.isOp(profile)) return true;
        // With the whitelist off, anyone may transfer manually, but auto-transfer below still
        // requires OP or a whitelist entry.
        if (!list.isUsingWhitelist()) return true;
        return list.getWhiteList().isWhiteListed(profile);
    }

    /** True when the player should auto-handoff without the [Transfer] click: operators,
     * or whitelisted players while the whitelist is in use. */
    public static boolean isAutoTransferEligible(MinecraftServer server, UUID uuid, String name) {
        PlayerList list = server.getPlayerList();
        GameProfile profile = new GameProfile(uuid, name == null ? "" : name);
        // Unlike isWhitelisted, a disabled whitelist does not make a player eligible; only
        // operators pass then.
        return list.isOp(profile)
                || (list.isUsingWhitelist() && list.getWhiteList().isWhiteListed(profile));
    }

    /** Evaluate a query and send a {@link TransferGrant} back to {@code from}. */
    public static void handleQuery(MinecraftServer server, BridgeSession from, TransferQuery query) {
        // Denials are only logged for manual (non-auto) requests.
        boolean allowed = query.auto()
                ? isAutoTransferEligible(server, query.playerUuid(), query.playerName())
                : isWhitelisted(server, query.playerUuid(), query.playerName());
        if (!allowed) {
            BridgeLink.get().sendTransferGrant(from, new TransferGrant(
                    query.requestId(), false, "Not whitelisted on the player server.", "", "", 0));
            // Auto requests are expected to fail for most players, so their denials are not
            // logged.
            if (!query.auto()) {
                RalvoVo.LOGGER.info("Transfer denied for {} ({})", query.playerName(), query.playerUuid());
            }
            return;
        }

        String token = newToken();
        // The token is stored before the grant is sent, so it exists by the time the player can
        // arrive.
        TransferTokenStore.get().put(query.playerUuid(), query.playerName(), token);

        // The reply always points to the configured player endpoint, not to the requesting
        // session.
        String host = BridgeConfig.PLAYER_PUBLIC_HOST.get();
        int port = BridgeConfig.PLAYER_PUBLIC_PORT.get();
        BridgeLink.get().sendTransferGrant(from, new TransferGrant(
                query.requestId(), true, "ok", token, host, port));
        RalvoVo.LOGGER.info("Transfer granted for {} ({}) from '{}' → {}:{}",
                query.playerName(), query.playerUuid(), from.name(), host, port);
    }

    private static String newToken() {
        // 16 random bytes give a 32-character lowercase hex token.
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
