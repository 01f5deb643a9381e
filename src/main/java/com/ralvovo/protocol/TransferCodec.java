/*
 * Encodes a transfer query and its grant. Both start with an int requestId, and every field is
 * written in a fixed order that the matching decoder reads back.
 */
package com.ralvovo.protocol;

import java.io.IOException;

/** TRANSFER_QUERY and TRANSFER_GRANT. */
public final class TransferCodec {
    private TransferCodec() {}

    public static byte[] encodeQuery(TransferQuery query) throws IOException {
        return Protocol.encode(query, (out, q) -> {
            out.writeInt(q.requestId());
            Protocol.writeUuid(out, q.playerUuid());
            Protocol.writeUtf(out, q.playerName());
            // A boolean takes one byte, so a query with a 5-character ASCII name is 8 + 16 + 4 + 5
            // + 1 = 34 bytes.
            out.writeBoolean(q.auto());
        });
    }

    public static TransferQuery decodeQuery(byte[] payload) throws IOException {
        return Protocol.decode(payload, in -> new TransferQuery(in.readInt(), Protocol.readUuid(in),
                Protocol.readUtf(in), in.readBoolean()));
    }

    public static byte[] encodeGrant(TransferGrant grant) throws IOException {
        return Protocol.encode(grant, (out, g) -> {
            out.writeInt(g.requestId());
            out.writeBoolean(g.allowed());
            // Reason, token and host are written even when a grant is refused; a null one goes out
            // as an empty string and decodes as "", never null.
            Protocol.writeUtf(out, g.reason());
            Protocol.writeUtf(out, g.token());
            Protocol.writeUtf(out, g.host());
            // The port goes out as a full int and is not range-checked on either side.
            out.writeInt(g.port());
        });
    }

    public static TransferGrant decodeGrant(byte[] payload) throws IOException {
        return Protocol.decode(payload, in -> new TransferGrant(in.readInt(), in.readBoolean(),
                Protocol.readUtf(in), Protocol.readUtf(in), Protocol.readUtf(in), in.readInt()));
    }
}
