package com.ralvovo.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;

/**
 * Framing of the bridge link, plus the small read/write helpers every codec shares.
 *
 * <p>A frame is {@code int length} (payload length + 1), {@code ubyte packet id}, then the
 * payload; all numbers are big-endian, as {@link DataOutputStream} writes them. Strings are an
 * {@code int} byte count and UTF-8, so they are not limited to 64 KB like {@code writeUTF}.
 */
public final class Protocol {
    /** Largest payload a frame may carry; a longer length in a header is refused before allocating. */
    public static final int MAX_PAYLOAD = 16 * 1024 * 1024;
    /** Largest string, in UTF-8 bytes (an account JSON of 512 K chars fits three times over). */
    public static final int MAX_STRING = 4 * 1024 * 1024;
    /** Largest serialized NBT compound; the NBT reader applies its own 2 MiB size budget too. */
    static final int MAX_TAG = 4 * 1024 * 1024;
    /** Default cap on list counts in decoded payloads; a bigger count means a corrupt payload. */
    static final int MAX_LIST = 1 << 16;

    private Protocol() {}

    /** One decoded frame; the id is never null. */
    public record Frame(PacketIds id, byte[] payload) {}

    /**
     * The full wire bytes of one frame. Always a fresh array, because the caller may queue the same
     * array to several sessions.
     */
    public static byte[] frame(PacketIds id, byte[] payload) throws IOException {
        // Refused on the sending side too, so no frame goes out that readFrame would reject.
        if (payload.length > MAX_PAYLOAD) {
            throw new IOException(id + " payload too large: " + payload.length + " bytes");
        }
        // The length counts the id byte. An empty payload gives len 1; a 10-byte payload gives len
        // 11 and 15 bytes on the wire.
        int len = payload.length + 1;
        byte[] out = new byte[4 + len];
        // Big-endian, byte for byte what DataOutputStream.writeInt gives, so readFrame's readInt
        // reads it back.
        out[0] = (byte) (len >>> 24);
        out[1] = (byte) (len >>> 16);
        out[2] = (byte) (len >>> 8);
        out[3] = (byte) len;
        // Only the low 8 bits go out, and readFrame reads them unsigned, so ids must fit 0 to 255.
        out[4] = (byte) id.id();
        System.arraycopy(payload, 0, out, 5, payload.length);
        return out;
    }

    /**
     * Blocks until one whole frame has arrived. A short read, an impossible length or an id this
     * build does not know throws IOException, which ends the session.
     */
    public static Frame readFrame(DataInputStream in) throws IOException {
        int len = in.readInt();
        // Checked before anything is allocated: this also runs for peers that are not yet
        // authenticated.
        if (len < 1 || len > MAX_PAYLOAD + 1) {
            throw new IOException("Bad frame length: " + len);
        }
        int raw = in.readUnsignedByte();
        PacketIds id = PacketIds.byId(raw);
        if (id == null) {
            throw new IOException("Unknown packet id: " + raw);
        }
        // len was checked to be at least 1, so this is never negative. len 1 gives an empty
        // payload.
        byte[] payload = new byte[len - 1];
        in.readFully(payload);
        return new Frame(id, payload);
    }

    /** Writes an {@code int} UTF-8 byte count and the bytes; null is written as "". */
    public static void writeUtf(DataOutput out, String s) throws IOException {
        // A null comes back as "", so readers never need a null check.
        byte[] bytes = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        // The cap counts UTF-8 bytes, not chars: 2 M chars of 3-byte characters make 6 MB and are
        // refused.
        if (bytes.length > MAX_STRING) {
            throw new IOException("String too long: " + bytes.length + " bytes");
        }
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** Reads a string written by {@link #writeUtf}; never returns null. */
    public static String readUtf(DataInput in) throws IOException {
        int len = in.readInt();
        // Checked before allocating, so a corrupt length cannot ask for a huge or negative array.
        if (len < 0 || len > MAX_STRING) {
            throw new IOException("Bad string length: " + len);
        }
        byte[] bytes = new byte[len];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // Shared codec helpers (package-private)

    @FunctionalInterface
    interface Writer<T> {
        void write(DataOutputStream out, T value) throws IOException;
    }

    @FunctionalInterface
    interface Reader<T> {
        T read(DataInputStream in) throws IOException;
    }

    /** Runs one encoder into a fresh byte array. */
    static <T> byte[] encode(T value, Writer<T> writer) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
        DataOutputStream out = new DataOutputStream(bos);
        writer.write(out, value);
        out.flush();
        return bos.toByteArray();
    }

    /**
     * Runs one decoder over a whole payload. Leftover bytes, and any runtime failure inside the
     * decoder, are reported as IOException so a malformed payload closes the session cleanly.
     */
    static <T> T decode(byte[] payload, Reader<T> reader) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        T value;
        try {
            value = reader.read(in);
        } catch (RuntimeException e) {
            throw new IOException("Malformed payload: " + e, e);
        }
        // ByteArrayInputStream reports exactly the unread bytes. A decoder that reads fewer fields
        // than were written fails here instead of passing silently.
        if (in.available() > 0) {
            throw new IOException("Payload has " + in.available() + " trailing bytes");
        }
        return value;
    }

    /**
     * Always 16 bytes, most significant half first; readUuid reads them in the same order.
     */
    static void writeUuid(DataOutput out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    static UUID readUuid(DataInput in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    /** Reads a count written as an {@code int}, refusing a negative one or one above {@code max}. */
    static int readCount(DataInput in, int max) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > max) {
            throw new IOException("Bad count: " + n);
        }
        return n;
    }

    static void writeBytes(DataOutput out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    static byte[] readBytes(DataInput in, int max) throws IOException {
        // readCount refuses a negative or over-max length before the array is allocated.
        byte[] bytes = new byte[readCount(in, max)];
        in.readFully(bytes);
        return bytes;
    }

    static <T> void writeList(DataOutputStream out, List<T> list, Writer<T> writer) throws IOException {
        out.writeInt(list.size());
        for (T t : list) writer.write(out, t);
    }

    /** Reads a list written by {@link #writeList}; the result is immutable and holds no null. */
    static <T> List<T> readList(DataInputStream in, int max, Reader<T> reader) throws IOException {
        int n = readCount(in, max);
        // Capacity is capped at 1024, so a large count claimed by a short payload reserves little.
        // The list grows only as entries actually decode.
        List<T> out = new ArrayList<>(Math.min(n, 1024));
        for (int i = 0; i < n; i++) out.add(reader.read(in));
        // The copy is immutable and throws on a null entry, which decode reports as IOException.
        return List.copyOf(out);
    }

    static void writeUuids(DataOutputStream out, List<UUID> ids) throws IOException {
        writeList(out, ids, Protocol::writeUuid);
    }

    static List<UUID> readUuids(DataInputStream in) throws IOException {
        return readList(in, MAX_LIST, Protocol::readUuid);
    }

    /** A compound in the same NBT form the game's network codec uses, length-prefixed. */
    static void writeTag(DataOutput out, CompoundTag tag) throws IOException {
        // The heap buffer is released in finally, even when encoding throws.
        ByteBuf buf = Unpooled.buffer();
        try {
            ByteBufCodecs.COMPOUND_TAG.encode(buf, tag);
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            writeBytes(out, bytes);
        } catch (RuntimeException e) {
            throw new IOException("NBT encode failed: " + e, e);
        } finally {
            buf.release();
        }
    }

    static CompoundTag readTag(DataInput in) throws IOException {
        // Length is capped at MAX_TAG (4 MiB) before the bytes are allocated.
        ByteBuf buf = Unpooled.wrappedBuffer(readBytes(in, MAX_TAG));
        try {
            CompoundTag tag = ByteBufCodecs.COMPOUND_TAG.decode(buf);
            // Unread bytes left in the blob mean the length prefix and the NBT disagree.
            if (tag == null || buf.isReadable()) {
                throw new IOException("Malformed NBT");
            }
            return tag;
        } catch (RuntimeException e) {
            throw new IOException("Malformed NBT: " + e, e);
        }
    }
}
