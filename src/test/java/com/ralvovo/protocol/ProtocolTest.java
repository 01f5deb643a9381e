/*
 * Feeds hand-built byte arrays to the frame reader, the string codec and the sound and chunk
 * decoders, and expects an IOException for each malformed case. It also round-trips a string too
 * long for DataOutputStream.writeUTF.
 */
package com.ralvovo.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** Framing rules of the bridge link: what a malformed frame or payload does. */
class ProtocolTest {
    /**
     * Wraps the array in a fresh stream, so each assertion reads its own bytes from the start.
     */
    private static DataInputStream in(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    @Nested
    class Framing {
        @Test
        void unknownIdThrows() {
            // Four length bytes announcing one byte, then that byte as frame id 255, which must be
            // refused.
            byte[] wire = {0, 0, 0, 1, (byte) 255};
            assertThrows(IOException.class, () -> Protocol.readFrame(in(wire)));
        }

        @Test
        void badLengthThrows() {
            // Read as a big-endian int, these leading four bytes give 0, a negative value and
            // 2130706432; each must be refused.
            assertThrows(IOException.class, () -> Protocol.readFrame(in(new byte[] {0, 0, 0, 0, 1})));
            assertThrows(IOException.class, () -> Protocol.readFrame(in(new byte[] {(byte) 0xFF, 0, 0, 0, 1})));
            assertThrows(IOException.class, () -> Protocol.readFrame(in(new byte[] {0x7F, 0, 0, 0, 1})));
            // Announces 9 payload bytes, then the stream ends.
            assertThrows(IOException.class, () -> Protocol.readFrame(in(new byte[] {0, 0, 0, 10, 1, 5})));
        }

        @Test
        void stringsLongerThan64KbPass() throws IOException {
            // 140,000 chars, and each é takes two UTF-8 bytes, so 210,000 bytes in all, well over
            // the 65,535 that DataOutputStream.writeUTF can hold.
            String big = "\u00e9x".repeat(70_000);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            Protocol.writeUtf(out, big);
            // A null string is written here and must read back as the empty string.
            Protocol.writeUtf(out, null);
            DataInputStream in = in(bos.toByteArray());
            assertEquals(big, Protocol.readUtf(in));
            assertEquals("", Protocol.readUtf(in));
            // With the top byte 0xFF, the length prefix is negative as an int and must throw.
            assertThrows(IOException.class, () -> Protocol.readUtf(in(new byte[] {(byte) 0xFF, 0, 0, 0})));
        }

        @Test
        void malformedPayloadThrows() throws IOException {
            byte[] good = SoundCodec.encode(new MirrorSound("a", "b", "c", 1, 2, 3, 1f, 1f));
            // A valid sound payload cut short by one byte, or padded by one, must throw either
            // way: the decoder has to consume the array exactly.
            assertThrows(IOException.class, () -> SoundCodec.decode(Arrays.copyOf(good, good.length - 1)));
            assertThrows(IOException.class, () -> SoundCodec.decode(Arrays.copyOf(good, good.length + 1)));
            // Three arbitrary bytes must not decode as a chunk.
            assertThrows(IOException.class, () -> WorldCodec.decodeChunk(new byte[] {1, 2, 3}));
        }
    }
}
