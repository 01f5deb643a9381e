// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.EventRegistration: only what the mod calls.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> type, Consumer<T> listener);
}
