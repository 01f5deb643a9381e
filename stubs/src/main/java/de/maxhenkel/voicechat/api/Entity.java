// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.Entity: only what the mod calls.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Entity {
    UUID getUuid();

    /** The wrapped Minecraft entity. */
    Object getEntity();
}
