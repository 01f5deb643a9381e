/*
 * Holds the six key mappings for the mod's client controls as shared constants, and
 * RalvoVoClient.onRegisterKeys registers each one with the game. Every mapping uses the IN_GAME
 * conflict context, a keyboard key as its default and one shared category.
 */
package com.ralvovo.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * Client-side keybindings.
 */
public final class SimpKeybinds {
    /**
     * Translation key of the controls-screen category that groups every mapping below.
     */
    public static final String CATEGORY = "key.categories.ralvovo";

    public static final KeyMapping TOGGLE_FOLLOW = new KeyMapping("key.ralvovo.follow",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_F, CATEGORY);
    public static final KeyMapping NEXT_PLAYER = new KeyMapping("key.ralvovo.next_player",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_RBRACKET, CATEGORY);
    public static final KeyMapping PREV_PLAYER = new KeyMapping("key.ralvovo.prev_player",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_LBRACKET, CATEGORY);
    public static final KeyMapping TOGGLE_PET = new KeyMapping("key.ralvovo.pet",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_P, CATEGORY);
    public static final KeyMapping OPEN_MENU = new KeyMapping("key.ralvovo.menu",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_G, CATEGORY);
    public static final KeyMapping EMOTE_WHEEL = new KeyMapping("key.ralvovo.emote",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, InputConstants.KEY_R, CATEGORY);

    /**
     * Not instantiable; only the static constants are used.
     */
    private SimpKeybinds() {}
}
