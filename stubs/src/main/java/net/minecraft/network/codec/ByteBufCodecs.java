// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs: only what the mod calls; real encode/decode.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

public interface ByteBufCodecs {
    int MAX_STRING_LENGTH = 32767;
    long MAX_NBT_BYTES = 2_097_152L;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(MAX_STRING_LENGTH);
    /** One unnamed compound (type id + payload), read with a 2 MiB accounter. */
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(
            (buf, tag) -> {
                try {
                    NbtIo.writeAnyTag(tag == null ? EndTag.INSTANCE : tag, new ByteBufOutputStream(buf));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            },
            buf -> {
                Tag tag;
                try {
                    tag = NbtIo.readAnyTag(new ByteBufInputStream(buf), NbtAccounter.create(MAX_NBT_BYTES));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                if (tag instanceof CompoundTag c) return c;
                // Fails with IllegalStateException here, where Minecraft throws netty's
                // DecoderException.
                throw new IllegalStateException("Expected a compound tag, got " + tag);
            });

    /** VarInt byte length, then UTF-8 bytes; more than maxLength chars fails both ways. */
    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of(
                (buf, s) -> {
                    // Encode limits throw IllegalArgumentException and decode limits
                    // IllegalStateException here; Minecraft throws netty's EncoderException and
                    // DecoderException.
                    if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
                    byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
                    if (bytes.length > maxLength * 3L) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3L + ")");
                    writeVarInt(buf, bytes.length);
                    buf.writeBytes(bytes);
                },
                buf -> {
                    int n = readVarInt(buf);
                    if (n < 0 || n > maxLength * 3L) throw new IllegalStateException("The received encoded string buffer length is invalid: " + n + " (max " + maxLength * 3L + ")");
                    if (n > buf.readableBytes()) throw new IllegalStateException("Not enough bytes in buffer, expected " + n + ", but got " + buf.readableBytes());
                    String s = buf.readCharSequence(n, StandardCharsets.UTF_8).toString();
                    if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
                    return s;
                });
    }

    /** VarInt count, then each element; more than maxSize elements fails both ways. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> StreamCodec.of(
                (buf, list) -> {
                    // As in stringUtf8, Minecraft throws EncoderException for this check and
                    // DecoderException for the matching check on read.
                    if (list.size() > maxSize) throw new IllegalArgumentException(list.size() + " elements exceeded max size of: " + maxSize);
                    writeVarInt(buf, list.size());
                    for (V v : list) codec.encode(buf, v);
                },
                buf -> {
                    int n = readVarInt(buf);
                    if (n < 0 || n > maxSize) throw new IllegalStateException(n + " elements exceeded max size of: " + maxSize);
                    List<V> out = new ArrayList<>(Math.min(n, 65536));
                    for (int i = 0; i < n; i++) out.add(codec.decode(buf));
                    return out;
                });
    }

    /** 7 bits per byte, low bits first, high bit set on all but the last byte (at most 5 bytes). */
    static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }
}
