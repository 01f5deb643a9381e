// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel: only what the mod uses.
package de.maxhenkel.voicechat.api.audiochannel;

public interface StaticAudioChannel extends AudioChannel {
}
