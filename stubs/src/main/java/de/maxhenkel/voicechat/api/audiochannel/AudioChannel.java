// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.audiochannel.AudioChannel: only what the mod calls.
package de.maxhenkel.voicechat.api.audiochannel;

import java.util.function.Predicate;

import de.maxhenkel.voicechat.api.ServerPlayer;

public interface AudioChannel {
    boolean isClosed();

    void send(byte[] opusData);

    void setFilter(Predicate<ServerPlayer> filter);
}
