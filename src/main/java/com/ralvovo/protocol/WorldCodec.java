/*
 * Serializes the world-mirroring payloads: entity NBT, effect lists, clock and weather,
 * block-change batches and whole chunks. Every payload goes through Protocol.encode and
 * Protocol.decode, so a short payload, trailing bytes or a runtime failure inside a reader
 * surfaces as IOException. Chunks alone get an extra stage: writeChunk's bytes are deflated, and
 * decodeChunk inflates with a size cap before parsing, so a chunk payload is readable only by
 * decodeChunk. NBT goes through Protocol.writeTag and readTag, which reuse the game's network
 * codec and cap each tag at MAX_TAG.
 */
package com.ralvovo.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * World payloads: entity/HUD NBT, effects, and the terrain stream (chunks, block changes, clock and
 * weather). Chunks are the big payload, so they are deflated; block-state and biome strings repeat
 * a lot and compress well.
 */
public final class WorldCodec {
    /** Largest inflated chunk accepted; a real chunk is a few hundred KB before compression. */
    private static final int MAX_CHUNK = 64 * 1024 * 1024;
    /** Largest light layer accepted (a real one is 2048 bytes). */
    private static final int MAX_LIGHT = 64 * 1024;

    private WorldCodec() {}

    // Entity data and HUDs

    public static byte[] encodeEntityData(EntityData data) throws IOException {
        // writeTag turns any runtime failure of the NBT encoder into IOException.
        return Protocol.encode(data, (out, d) -> {
            Protocol.writeUuid(out, d.uuid());
            Protocol.writeUtf(out, d.typeId());
            Protocol.writeTag(out, d.tag());
        });
    }

    public static EntityData decodeEntityData(byte[] payload) throws IOException {
        return Protocol.decode(payload, in -> new EntityData(Protocol.readUuid(in), Protocol.readUtf(in),
                Protocol.readTag(in)));
    }

    // Effects

    public static byte[] encodeFx(List<WorldFx> effects) throws IOException {
        // Each effect's entity UUID must be non-null, because writeUuid reads its bits directly.
        return Protocol.encode(effects, (out, list) -> Protocol.writeList(out, list, (o, fx) -> {
            o.writeByte(fx.kind());
            Protocol.writeUtf(o, fx.dimension());
            Protocol.writeUuid(o, fx.entity());
            o.writeLong(fx.pos());
            o.writeInt(fx.a());
            o.writeInt(fx.b());
            Protocol.writeUtf(o, fx.state());
        }));
    }

    public static List<WorldFx> decodeFx(byte[] payload) throws IOException {
        return Protocol.decode(payload, in -> Protocol.readList(in, Protocol.MAX_LIST,
                i -> new WorldFx(i.readByte(), Protocol.readUtf(i), Protocol.readUuid(i), i.readLong(),
                        i.readInt(), i.readInt(), Protocol.readUtf(i))));
    }

    // Clock and weather

    public static byte[] encodeState(WorldState state) throws IOException {
        // The payload is always 8 + 1 + 1 + 8 + 4 = 22 bytes; decodeState rejects any other length
        // through EOF or the trailing-bytes check.
        return Protocol.encode(state, (out, s) -> {
            out.writeLong(s.dayTime());
            out.writeBoolean(s.raining());
            out.writeBoolean(s.thundering());
            out.writeLong(s.spawnPos());
            out.writeFloat(s.spawnAngle());
        });
    }

    public static WorldState decodeState(byte[] payload) throws IOException {
        return Protocol.decode(payload, in -> new WorldState(in.readLong(), in.readBoolean(), in.readBoolean(),
                in.readLong(), in.readFloat()));
    }

    // Block changes

    public static byte[] encodeBlocks(WorldBlocks blocks) throws IOException {
        return Protocol.encode(blocks, (out, b) -> {
            Protocol.writeUtf(out, b.dimension());
            Protocol.writeList(out, b.changes(), (o, c) -> {
                o.writeLong(c.pos());
                Protocol.writeUtf(o, c.state());
                // A presence flag comes before the optional tag, so the decoder reads a tag only
                // when the flag is true and a missing block entity stays null.
                o.writeBoolean(c.blockEntity() != null);
                if (c.blockEntity() != null) Protocol.writeTag(o, c.blockEntity());
            });
        });
    }

    public static WorldBlocks decodeBlocks(byte[] payload) throws IOException {
        return Protocol.decode(payload, in -> new WorldBlocks(Protocol.readUtf(in),
                Protocol.readList(in, Protocol.MAX_LIST, i -> new WorldBlocks.Change(i.readLong(),
                        Protocol.readUtf(i), i.readBoolean() ? Protocol.readTag(i) : null))));
    }

    // Chunks

    public static byte[] encodeChunk(WorldChunk chunk) throws IOException {
        // The whole uncompressed chunk is built in memory first and then deflated in one pass.
        return deflate(Protocol.encode(chunk, WorldCodec::writeChunk));
    }

    public static WorldChunk decodeChunk(byte[] payload) throws IOException {
        // Inflating comes first, so its MAX_CHUNK cap bounds memory before any field is parsed.
        return Protocol.decode(inflate(payload), WorldCodec::readChunk);
    }

    private static void writeChunk(DataOutputStream out, WorldChunk c) throws IOException {
        Protocol.writeUtf(out, c.dimension());
        out.writeInt(c.cx());
        out.writeInt(c.cz());
        out.writeInt(c.minSection());
        Protocol.writeList(out, c.sections(), WorldCodec::writeSection);
        out.writeInt(c.minLightSection());
        Protocol.writeList(out, c.light(), (o, l) -> {
            writeNullableBytes(o, l.block());
            writeNullableBytes(o, l.sky());
        });
        // Each block entity is its long position followed by a length-prefixed NBT compound.
        Protocol.writeList(out, c.blockEntities(), (o, be) -> {
            o.writeLong(be.pos());
            Protocol.writeTag(o, be.tag());
        });
    }

    private static WorldChunk readChunk(DataInputStream in) throws IOException {
        String dimension = Protocol.readUtf(in);
        int cx = in.readInt();
        int cz = in.readInt();
        int minSection = in.readInt();
        // readChunk reads in writeChunk's order; each list's count is refused above MAX_LIST
        // (65536) before its entries are read.
        List<WorldChunk.Section> sections = Protocol.readList(in, Protocol.MAX_LIST, WorldCodec::readSection);
        int minLightSection = in.readInt();
        List<WorldChunk.Light> light = Protocol.readList(in, Protocol.MAX_LIST,
                i -> new WorldChunk.Light(readNullableBytes(i), readNullableBytes(i)));
        List<WorldChunk.BlockEntityData> blockEntities = Protocol.readList(in, Protocol.MAX_LIST,
                i -> new WorldChunk.BlockEntityData(i.readLong(), Protocol.readTag(i)));
        return new WorldChunk(dimension, cx, cz, minSection, sections, minLightSection, light, blockEntities);
    }

    /**
     * Indices are written one, two or four bytes wide, whichever the largest value needs, so a
     * section with up to 256 palette entries costs 4 KB before compression.
     */
    private static void writeSection(DataOutputStream out, WorldChunk.Section s) throws IOException {
        out.writeBoolean(s.palette() != null);
        if (s.palette() != null) writeStrings(out, s.palette());
        int[] indices = s.indices();
        out.writeBoolean(indices != null);
        if (indices != null) {
            // min and max start at 0, so an empty or all-small array keeps width 1; any negative
            // value forces width 4, because the 1- and 2-byte forms are read back unsigned.
            int min = 0, max = 0;
            for (int v : indices) {
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            // Example: a largest index of 300 with no negatives is above 0xFF, so width is 2 and
            // 4096 indices take 8192 bytes; a largest of 70000 gives width 4.
            int width = min < 0 || max > 0xFFFF ? 4 : max > 0xFF ? 2 : 1;
            out.writeInt(indices.length);
            out.writeByte(width);
            for (int v : indices) {
                // writeByte and writeShort keep only the low 8 or 16 bits, which the chosen width
                // guarantees hold the whole value.
                if (width == 1) out.writeByte(v);
                else if (width == 2) out.writeShort(v);
                else out.writeInt(v);
            }
        }
        writeStrings(out, s.biomes());
    }

    private static WorldChunk.Section readSection(DataInputStream in) throws IOException {
        // A false flag yields a null palette, the all-air case of Section.
        String[] palette = in.readBoolean() ? readStrings(in) : null;
        int[] indices = null;
        if (in.readBoolean()) {
            // The count is validated before the array is allocated.
            indices = new int[Protocol.readCount(in, Protocol.MAX_LIST)];
            int width = in.readUnsignedByte();
            // Any width byte other than 1, 2 or 4 means a corrupt payload.
            if (width != 1 && width != 2 && width != 4) throw new IOException("Bad index width: " + width);
            for (int i = 0; i < indices.length; i++) {
                // The 1- and 2-byte forms are read unsigned to match writeSection, so an index of
                // 255 stays 255 rather than -1.
                indices[i] = width == 1 ? in.readUnsignedByte() : width == 2 ? in.readUnsignedShort() : in.readInt();
            }
        }
        return new WorldChunk.Section(palette, indices, readStrings(in));
    }

    private static void writeStrings(DataOutputStream out, String[] strings) throws IOException {
        out.writeInt(strings.length);
        // A null element goes out as "" and comes back as an empty string, not null.
        for (String s : strings) Protocol.writeUtf(out, s);
    }

    private static String[] readStrings(DataInputStream in) throws IOException {
        // Both the element count (MAX_LIST) and each string's byte length (MAX_STRING) are checked
        // before allocating.
        String[] out = new String[Protocol.readCount(in, Protocol.MAX_LIST)];
        for (int i = 0; i < out.length; i++) out[i] = Protocol.readUtf(in);
        return out;
    }

    private static void writeNullableBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeBoolean(bytes != null);
        if (bytes != null) Protocol.writeBytes(out, bytes);
    }

    private static byte[] readNullableBytes(DataInputStream in) throws IOException {
        // A null layer round-trips as null; a present one longer than MAX_LIGHT is refused.
        return in.readBoolean() ? Protocol.readBytes(in, MAX_LIGHT) : null;
    }

    private static byte[] deflate(byte[] raw) {
        // BEST_SPEED is the lowest nonzero compression level.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            deflater.setInput(raw);
            deflater.finish();
            // The initial capacity is only a guess of a quarter of the raw size plus 64; the
            // stream grows when output is larger.
            ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 4 + 64);
            byte[] buf = new byte[16384];
            while (!deflater.finished()) {
                // deflate returns the byte count produced by this call, and the loop runs until
                // the end marker is out, since the output may span many 16 KB buffers.
                out.write(buf, 0, deflater.deflate(buf));
            }
            return out.toByteArray();
        } finally {
            // end() releases the native zlib memory, and the finally block runs it on failure too.
            deflater.end();
        }
    }

    /** Inflates a chunk payload, refusing truncated data, trailing bytes and anything past the cap. */
    private static byte[] inflate(byte[] payload) throws IOException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(payload);
            ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length * 4 + 64);
            byte[] buf = new byte[16384];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // Zero output while the inflater wants more input means the stream stopped before
                // its end marker; a dictionary request cannot be met because none is ever set.
                // Without this check either case would loop forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("Truncated chunk data");
                }
                out.write(buf, 0, n);
                // The size is checked after every buffer, so at most MAX_CHUNK plus one 16 KB
                // buffer is held before the call fails.
                if (out.size() > MAX_CHUNK) throw new IOException("Chunk data too large");
            }
            // Bytes left after the end marker are refused, so one payload holds exactly one
            // deflate stream.
            if (inflater.getRemaining() > 0) throw new IOException("Trailing bytes after chunk data");
            return out.toByteArray();
        } catch (DataFormatException e) {
            // DataFormatException comes from inflate on a corrupt stream and is turned into
            // IOException like every other decode failure.
            throw new IOException("Corrupt chunk data: " + e.getMessage(), e);
        } finally {
            // Frees the native inflater on every path, including the thrown ones.
            inflater.end();
        }
    }
}
