package com.ralvovo.voice;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

/**
 * Hooks RalvoVo into Simple Voice Chat. {@link #registerEvents} wires our
 * listeners to SVC's event bus; the rest is handled in {@link VoiceRelay}.
 */
@ForgeVoicechatPlugin
public final class SimpVoicePlugin implements VoicechatPlugin {

    @Override
    public String getPluginId() {
        // The id Simple Voice Chat uses to tell this plugin apart from others; changing it makes
        // it a different plugin to SVC.
        return "ralvovo";
    }

    @Override
    public void registerEvents(EventRegistration events) {
        // keep the SVC api handle in sync with the server lifecycle.
        events.registerEvent(VoicechatServerStartedEvent.class, e -> VoiceRelay.setApi(e.getVoicechat()));
        // Clearing the handle on stop keeps VoiceRelay from using an api that belongs to a server
        // that is gone.
        events.registerEvent(VoicechatServerStoppedEvent.class, e -> VoiceRelay.setApi(null));
        events.registerEvent(MicrophonePacketEvent.class, VoiceRelay::onMicrophone);
    }
}
