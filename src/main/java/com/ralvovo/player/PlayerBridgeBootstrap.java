package com.ralvovo.player;

import com.ralvovo.RalvoVo;
import com.ralvovo.config.BridgeConfig;

import java.util.regex.Pattern;

/**
 * Server-role bring-up for the player role. Startup reports the role's bind and public endpoints and
 * warns if the public host (the address whitelisted players' clients are transferred to) looks like a
 * local or LAN address, since players joining from outside the network would time out on transfer.
 */
public final class PlayerBridgeBootstrap {
    /**
     * Matches loopback, 10/8, 192.168/16 and 172.16 to 172.31 only; a hostname other than
     * localhost never matches, so names that resolve to a LAN address pass without a warning.
     */
    private static final Pattern LOCAL_ADDRESS =
            Pattern.compile("^(localhost|127\\..*|10\\..*|192\\.168\\..*|172\\.(1[6-9]|2\\d|3[01])\\..*)$");

    private PlayerBridgeBootstrap() {}

    public static void init() {
        String host = BridgeConfig.PLAYER_PUBLIC_HOST.get();
        RalvoVo.LOGGER.info("Player bridge role ready (bind {}:{}, public {}:{}, interestRadius={})",
                BridgeConfig.BIND_HOST.get(), BridgeConfig.BIND_PORT.get(),
                host, BridgeConfig.PLAYER_PUBLIC_PORT.get(), BridgeConfig.INTEREST_RADIUS.get());
        // Only warns; startup carries on with whatever host is configured.
        if (LOCAL_ADDRESS.matcher(host).matches()) {
            RalvoVo.LOGGER.warn("playerPublicHost '{}' is a local/LAN address: whitelisted players joining the "
                    + "viewer from outside your network will time out when transferred. Set it to this server's "
                    + "public address (e.g. a playit.gg tunnel to its Minecraft port).", host);
        }
    }
}
