package com.ralvovo;

import com.mojang.logging.LogUtils;
import com.ralvovo.client.ViewerClientBootstrap;
import com.ralvovo.config.BridgeConfig;
import com.ralvovo.network.SimpNetwork;
import com.ralvovo.player.PlayerBridgeBootstrap;
import com.ralvovo.viewer.ViewerBridgeBootstrap;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/**
 * Single mod jar for both bridge roles. {@code bridge.role} (common config) picks
 * which bootstrap runs: {@code player} → {@link PlayerBridgeBootstrap};
 * {@code viewer} → {@link ViewerBridgeBootstrap}.
 */
@Mod(RalvoVo.MODID)
public class RalvoVo {
    public static final String MODID = "ralvovo";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Registers the common config spec before any listener runs, so the role value can be read
     * once common setup fires.
     */
    public RalvoVo(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, BridgeConfig.SPEC);

        // Payload registration goes on the mod bus for both roles; only the bootstrap choice
        // depends on the role.
        modBus.addListener(SimpNetwork::register);
        modBus.addListener(this::onCommonSetup);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        // Run the bootstrap for the configured role as enqueued setup work.
        event.enqueueWork(() -> {
            // The role is read inside the enqueued work, after config loading, so it reflects the
            // loaded common config value.
            String role = BridgeConfig.ROLE.get();
            LOGGER.info("SIMP Bridge common setup — role={}", role);
            // Neither role matching leaves both bootstraps uninitialised; only a warning is logged
            // and setup continues.
            if (BridgeConfig.isPlayerRole()) {
                PlayerBridgeBootstrap.init();
            } else if (BridgeConfig.isViewerRole()) {
                ViewerBridgeBootstrap.init();
            } else {
                LOGGER.warn("Unknown bridge.role '{}'; expected 'player' or 'viewer'", role);
            }
            // CLIENT-dist switch: activate the client render layer, after each role's
            // init above.
            if (FMLEnvironment.dist.isClient()) {
                // Runs on every client dist, whatever the role, including when the role is
                // unknown.
                ViewerClientBootstrap.init();
            }
        });
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
