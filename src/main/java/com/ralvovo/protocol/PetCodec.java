/*
 * Turns one steering input into a payload and back: the owner's UUID as two longs, then forward,
 * strafe, yaw and pitch as big-endian floats, then the flags byte.
 */
package com.ralvovo.protocol;

import java.io.IOException;

/** PET_INPUT: a viewer steering their pet. */
public final class PetCodec {
    private PetCodec() {}

    public static byte[] encodeInput(PetInput input) throws IOException {
        return Protocol.encode(input, (out, p) -> {
            Protocol.writeUuid(out, p.ownerUuid());
            out.writeFloat(p.forward());
            out.writeFloat(p.strafe());
            out.writeFloat(p.yaw());
            out.writeFloat(p.pitch());
            out.writeByte(p.flags());
        });
    }

    public static PetInput decodeInput(byte[] payload) throws IOException {
        // Java evaluates constructor arguments left to right, so fields come back in exactly
        // encodeInput's order; a payload that is short or has bytes left over fails with
        // IOException.
        return Protocol.decode(payload, in -> new PetInput(Protocol.readUuid(in),
                in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readByte()));
    }
}
