// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.MicrophonePacketEvent: only what the mod calls.
package de.maxhenkel.voicechat.api.events;

import javax.annotation.Nullable;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public interface MicrophonePacketEvent extends Event {
    @Nullable
    VoicechatConnection getSenderConnection();

    MicrophonePacket getPacket();
}
