/*
 * Writes one info log line giving the peer host and port and the public player-server host and
 * port that viewers are transferred to.
 */
package com.ralvovo.viewer;

import com.ralvovo.RalvoVo;
import com.ralvovo.config.BridgeConfig;

/**
 * Viewer-role bootstrap: logs the configured peer and transfer target.
 */
public final class ViewerBridgeBootstrap {

    /**
     * Private constructor, so the class is never instantiated and only its static init method is
     * used.
     */
    private ViewerBridgeBootstrap() {
    }

    public static void init() {
        RalvoVo.LOGGER.info("Viewer bridge role ready (peer {}:{}, transfer target {}:{})",
                BridgeConfig.PEER_HOST.get(), BridgeConfig.PEER_PORT.get(),
                BridgeConfig.PLAYER_PUBLIC_HOST.get(), BridgeConfig.PLAYER_PUBLIC_PORT.get());
    }
}
