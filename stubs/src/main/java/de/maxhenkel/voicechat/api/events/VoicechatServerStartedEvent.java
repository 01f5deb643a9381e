// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent: only what the mod calls.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public interface VoicechatServerStartedEvent extends Event {
    VoicechatServerApi getVoicechat();
}
