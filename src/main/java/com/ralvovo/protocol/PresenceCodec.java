/*
 * Sends the whole presence list as one payload: an int count followed by one fixed-order record
 * per player. Decoding reads the same order and refuses a count that is negative or above
 * Protocol.MAX_LIST before it reads any entry.
 */
package com.ralvovo.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/** PLAYER_PRESENCE: the full list of players on the player server. */
public final class PresenceCodec {
    private PresenceCodec() {}

    public static byte[] encode(List<PresenceEntry> entries) throws IOException {
        return Protocol.encode(entries, (out, list) -> Protocol.writeList(out, list, PresenceCodec::write));
    }

    public static List<PresenceEntry> decode(byte[] payload) throws IOException {
        return Protocol.decode(payload, in -> Protocol.readList(in, Protocol.MAX_LIST, PresenceCodec::read));
    }

    /**
     * The field order here must match read exactly, since nothing on the wire marks the fields; a
     * null name or dimension goes out as an empty string.
     */
    private static void write(DataOutputStream out, PresenceEntry e) throws IOException {
        Protocol.writeUuid(out, e.uuid());
        Protocol.writeUtf(out, e.name());
        Protocol.writeUtf(out, e.dimension());
        out.writeDouble(e.x());
        out.writeDouble(e.y());
        out.writeDouble(e.z());
        out.writeFloat(e.yaw());
        out.writeFloat(e.pitch());
    }

    /**
     * Strings read here are never null, and readList returns an immutable list.
     */
    private static PresenceEntry read(DataInputStream in) throws IOException {
        return new PresenceEntry(Protocol.readUuid(in), Protocol.readUtf(in), Protocol.readUtf(in),
                in.readDouble(), in.readDouble(), in.readDouble(), in.readFloat(), in.readFloat());
    }
}
