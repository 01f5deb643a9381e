// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent: only what the mod uses.
package de.maxhenkel.voicechat.api.events;

public interface VoicechatServerStoppedEvent extends Event {
}
