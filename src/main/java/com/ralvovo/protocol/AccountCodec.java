/*
 * Turns account requests and account snapshots into byte payloads and back, through
 * Protocol.encode and Protocol.decode. Each encoder writes the record's components in a fixed
 * order, and the matching decoder must read them back in exactly that order.
 */
package com.ralvovo.protocol;

import java.io.IOException;

/** ACCOUNT_ACTION and ACCOUNT_SNAPSHOT. The JSON strings may be far longer than 64 KB. */
public final class AccountCodec {
    private AccountCodec() {}

    public static byte[] encodeAction(AccountAction action) throws IOException {
        // Writes four fields: the owner UUID, then owner name, action and argument JSON as
        // strings; decodeAction reads the same four in the same order.
        return Protocol.encode(action, (out, a) -> {
            Protocol.writeUuid(out, a.owner());
            Protocol.writeUtf(out, a.ownerName());
            Protocol.writeUtf(out, a.action());
            Protocol.writeUtf(out, a.argsJson());
        });
    }

    public static AccountAction decodeAction(byte[] payload) throws IOException {
        return Protocol.decode(payload, in -> new AccountAction(Protocol.readUuid(in),
                Protocol.readUtf(in), Protocol.readUtf(in), Protocol.readUtf(in)));
    }

    public static byte[] encodeSnapshot(AccountSnapshot snapshot) throws IOException {
        return Protocol.encode(snapshot, (out, s) -> {
            Protocol.writeUuid(out, s.owner());
            Protocol.writeUtf(out, s.accountJson());
            Protocol.writeUtf(out, s.shopJson());
            Protocol.writeUtf(out, s.notice());
            // The notice kind is a single byte, placed between notice and staffRole.
            // decodeSnapshot reads it with readByte at the same position, so moving either side
            // shifts every later field.
            out.writeByte(s.noticeKind());
            Protocol.writeUtf(out, s.staffRole());
            Protocol.writeUtf(out, s.extrasJson());
        });
    }

    public static AccountSnapshot decodeSnapshot(byte[] payload) throws IOException {
        // Java evaluates constructor arguments left to right, which keeps these reads in wire
        // order.
        return Protocol.decode(payload, in -> new AccountSnapshot(Protocol.readUuid(in),
                Protocol.readUtf(in), Protocol.readUtf(in), Protocol.readUtf(in), in.readByte(),
                Protocol.readUtf(in), Protocol.readUtf(in)));
    }
}
