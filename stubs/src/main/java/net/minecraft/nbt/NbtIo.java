// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: reads and writes the standard NBT binary format.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NbtIo {
    private NbtIo() {
    }

    /** An unnamed tag (type id, payload), as sent over the network; END stands for no tag. */
    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(out);
    }

    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte id = in.readByte();
        // IOExceptions from reading the payload propagate unchanged here; Minecraft wraps them in
        // an unchecked ReportedNbtException.
        return id == Tag.TAG_END ? EndTag.INSTANCE : readPayload(id, in, accounter);
    }

    static Tag readPayload(byte id, DataInput in, NbtAccounter acc) throws IOException {
        switch (id) {
            case Tag.TAG_END -> { return EndTag.INSTANCE; }
            case Tag.TAG_BYTE -> { acc.accountBytes(9); return ByteTag.valueOf(in.readByte()); }
            case Tag.TAG_SHORT -> { acc.accountBytes(10); return ShortTag.valueOf(in.readShort()); }
            case Tag.TAG_INT -> { acc.accountBytes(12); return IntTag.valueOf(in.readInt()); }
            case Tag.TAG_LONG -> { acc.accountBytes(16); return LongTag.valueOf(in.readLong()); }
            case Tag.TAG_FLOAT -> { acc.accountBytes(12); return FloatTag.valueOf(in.readFloat()); }
            case Tag.TAG_DOUBLE -> { acc.accountBytes(16); return DoubleTag.valueOf(in.readDouble()); }
            case Tag.TAG_STRING -> {
                String s = in.readUTF();
                acc.accountBytes(36 + 2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_BYTE_ARRAY -> {
                int n = length(in);
                acc.accountBytes(24 + n);
                byte[] a = new byte[n];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY -> {
                int n = length(in);
                acc.accountBytes(24 + 4L * n);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY -> {
                int n = length(in);
                acc.accountBytes(24 + 8L * n);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST -> {
                acc.pushDepth();
                try {
                    byte type = in.readByte();
                    int n = length(in);
                    if (type == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                    acc.accountBytes(37 + 4L * n);
                    List<Tag> list = new ArrayList<>(Math.min(n, 1024));
                    for (int i = 0; i < n; i++) list.add(readPayload(type, in, acc));
                    return new ListTag(list, n == 0 ? Tag.TAG_END : type);
                } finally {
                    acc.popDepth();
                }
            }
            case Tag.TAG_COMPOUND -> {
                acc.pushDepth();
                try {
                    acc.accountBytes(48);
                    Map<String, Tag> map = new HashMap<>();
                    byte type;
                    while ((type = in.readByte()) != Tag.TAG_END) {
                        String key = in.readUTF();
                        acc.accountBytes(28 + 2L * key.length() + 4);
                        map.put(key, readPayload(type, in, acc));
                    }
                    return new CompoundTag(map);
                } finally {
                    acc.popDepth();
                }
            }
            default -> throw new IOException("Invalid tag id: " + id);
        }
    }

    private static int length(DataInput in) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative length: " + n);
        return n;
    }
}
