package com.ralvovo.protocol;

import java.util.List;
import java.util.UUID;

/** The voice relay's packets. */
public final class VoiceData {
    private VoiceData() {}

    /**
     * One Opus packet from a player. {@code group} is NIL_UUID outside a group; {@code groupType}
     * 0 none/normal, 1 open, 2 isolated.
     */
    public record Frame(UUID speaker, UUID group, byte groupType, boolean whispering, byte[] opus) {}

    /** A voice group on the player server and the viewers invited to talk back to it. */
    public record Group(UUID id, String name, byte type, boolean password, List<UUID> members, List<UUID> invited) {
        public Group {
            // Immutable copies, so a group cannot change after it is built. A null list or entry
            // throws here.
            members = List.copyOf(members);
            invited = List.copyOf(invited);
        }
    }

    /** One Opus packet from a viewer to a player-server group. */
    public record TalkBack(UUID viewer, String name, UUID group, byte[] opus) {}
}
