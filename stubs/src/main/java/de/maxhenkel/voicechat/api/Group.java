// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.Group: only what the mod calls.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Group {
    UUID getId();

    String getName();

    boolean hasPassword();

    boolean isHidden();

    Type getType();

    enum Type {
        NORMAL, OPEN, ISOLATED
    }

    interface Builder {
        Builder setId(UUID id);

        Builder setName(String name);

        Builder setType(Type type);

        Builder setPersistent(boolean persistent);

        Builder setPassword(String password);

        Group build();
    }
}
