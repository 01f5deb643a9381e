// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.packets.MicrophonePacket: only what the mod calls.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket {
    boolean isWhispering();

    byte[] getOpusEncodedData();
}
