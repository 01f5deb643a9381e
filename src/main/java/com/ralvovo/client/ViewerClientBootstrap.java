/*
 * Writes one info line with the client key hints to the shared logger; it holds no state.
 */
package com.ralvovo.client;

import com.ralvovo.RalvoVo;

/** Client-side startup hook. */
public final class ViewerClientBootstrap {
    private ViewerClientBootstrap() {
    }

    public static void init() {
        RalvoVo.LOGGER.info(
            "SIMP Bridge client ready (G menu, F/[ ] follow, P pet)");
    }
}
