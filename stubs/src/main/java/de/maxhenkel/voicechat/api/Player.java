// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.Player: only what the mod calls.
package de.maxhenkel.voicechat.api;

public interface Player extends Entity {
    /** The wrapped Minecraft player. */
    Object getPlayer();
}
