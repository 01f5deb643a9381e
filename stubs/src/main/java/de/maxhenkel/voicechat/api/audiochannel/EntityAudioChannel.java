// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel: only what the mod calls.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.Entity;

public interface EntityAudioChannel extends AudioChannel {
    Entity getEntity();

    void updateEntity(Entity entity);

    void setWhispering(boolean whispering);
}
