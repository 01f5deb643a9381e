/*
 * Writes one sound as three length-prefixed UTF-8 strings, then x, y and z as doubles and volume
 * and pitch as floats, and reads them back in that order.
 */
package com.ralvovo.protocol;

import java.io.IOException;

/** SOUND: one sound inside the interest area. */
public final class SoundCodec {
    private SoundCodec() {}

    public static byte[] encode(MirrorSound sound) throws IOException {
        return Protocol.encode(sound, (out, s) -> {
            Protocol.writeUtf(out, s.soundId());
            Protocol.writeUtf(out, s.category());
            Protocol.writeUtf(out, s.dimension());
            out.writeDouble(s.x());
            out.writeDouble(s.y());
            out.writeDouble(s.z());
            out.writeFloat(s.volume());
            out.writeFloat(s.pitch());
        });
    }

    /**
     * A string longer than MAX_STRING, a short payload or bytes after pitch each make decoding
     * throw IOException.
     */
    public static MirrorSound decode(byte[] payload) throws IOException {
        return Protocol.decode(payload, in -> new MirrorSound(Protocol.readUtf(in), Protocol.readUtf(in),
                Protocol.readUtf(in), in.readDouble(), in.readDouble(), in.readDouble(),
                in.readFloat(), in.readFloat()));
    }
}
