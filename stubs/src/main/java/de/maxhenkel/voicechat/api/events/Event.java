// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.Event: only what the mod uses.
package de.maxhenkel.voicechat.api.events;

public interface Event {
}
