package com.ralvovo.client.ui;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.level.block.entity.SkullBlockEntity;

/**
 * Player faces by uuid, including players who aren't in this world.
 *
 * <p>A player who isn't here has no {@code PlayerInfo}, so their skin is fetched once through their
 * game profile; until it arrives the default skin for the uuid is used.
 */
public final class Faces {
    /** Skins fetched for players not in this world. */
    private static final Map<UUID, PlayerSkin> resolved = new ConcurrentHashMap<>();
    /** Who's been asked, so one face costs one lookup even while it's still on its way. */
    private static final Map<UUID, Boolean> pending = new ConcurrentHashMap<>();

    private Faces() {
    }

    /**
     * Their skin, as far as this session knows: the tab list's copy if they're here, the fetched one
     * if it has arrived, otherwise the default (and a lookup is started).
     */
    public static PlayerSkin skin(UUID uuid) {
        Minecraft mc = Minecraft.getInstance();
        // No connection (at the title screen) counts the same as not in this world.
        PlayerInfo online = mc.getConnection() == null ? null : mc.getConnection().getPlayerInfo(uuid);
        if (online != null) return online.getSkin();
        PlayerSkin known = resolved.get(uuid);
        if (known != null) return known;
        // putIfAbsent lets only the first caller start a fetch. A failed or empty lookup leaves
        // the uuid pending, so it is not tried again until reset.
        if (pending.putIfAbsent(uuid, Boolean.TRUE) == null) {
            // Fetch the profile, then load its skin through the skin manager.
            SkullBlockEntity.fetchGameProfile(uuid)
                    .thenCompose(p -> p.isPresent()
                            ? mc.getSkinManager().getOrLoad(p.get()).thenApply(Optional::of)
                            : CompletableFuture.<Optional<PlayerSkin>>completedFuture(Optional.empty()))
                    .thenAccept(o -> o.ifPresent(s -> resolved.put(uuid, s)));
        }
        return DefaultPlayerSkin.get(uuid);
    }

    /** Draws a player's face. */
    public static void draw(GuiGraphics g, UUID uuid, int x, int y, int size) {
        PlayerFaceRenderer.draw(g, skin(uuid), x, y, size);
    }

    /** A face as an {@link Icon}, for dialogs and lists. */
    public static Icon icon(UUID uuid) {
        // Looks the skin up on every draw, so a skin that arrives later replaces the default.
        return (g, x, y, size) -> draw(g, uuid, x, y, size);
    }

    /** Forget fetched skins, so they're looked up again. */
    public static void reset() {
        // Clears both maps so the next call fetches again; a fetch still running can put its skin
        // back afterwards.
        resolved.clear();
        pending.clear();
    }
}
