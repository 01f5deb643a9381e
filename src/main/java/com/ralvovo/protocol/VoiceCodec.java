/*
 * Encodes the voice relay's three payloads: player frames, viewer talk-back and the group list.
 * Both audio payloads end with the Opus bytes as an int length plus data, and decoding refuses a
 * length above MAX_OPUS before allocating. Each group nests two UUID lists, capped at MAX_LIST
 * like the outer list. The class keeps no mutable state, so calls from the voice thread and other
 * threads do not share anything.
 */
package com.ralvovo.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/** VOICE, VOICE_TALKBACK and VOICE_GROUPS. Runs on the voice chat's network thread too. */
public final class VoiceCodec {
    /** One Opus packet is well under this. */
    private static final int MAX_OPUS = 64 * 1024;

    private VoiceCodec() {}

    public static byte[] encodeFrame(VoiceData.Frame frame) throws IOException {
        return Protocol.encode(frame, (out, f) -> {
            Protocol.writeUuid(out, f.speaker());
            Protocol.writeUuid(out, f.group());
            out.writeByte(f.groupType());
            out.writeBoolean(f.whispering());
            // The sender applies no size cap, but decodeFrame refuses an Opus block longer than
            // MAX_OPUS (65536 bytes).
            Protocol.writeBytes(out, f.opus());
        });
    }

    public static VoiceData.Frame decodeFrame(byte[] payload) throws IOException {
        // groupType comes back as a signed byte, so the written values 0 to 2 are unchanged.
        return Protocol.decode(payload, in -> new VoiceData.Frame(Protocol.readUuid(in), Protocol.readUuid(in),
                in.readByte(), in.readBoolean(), Protocol.readBytes(in, MAX_OPUS)));
    }

    public static byte[] encodeTalkBack(VoiceData.TalkBack talk) throws IOException {
        return Protocol.encode(talk, (out, t) -> {
            Protocol.writeUuid(out, t.viewer());
            Protocol.writeUtf(out, t.name());
            Protocol.writeUuid(out, t.group());
            // The Opus block goes last, after the name string, so the reader knows its length only
            // after the name has been read.
            Protocol.writeBytes(out, t.opus());
        });
    }

    public static VoiceData.TalkBack decodeTalkBack(byte[] payload) throws IOException {
        return Protocol.decode(payload, in -> new VoiceData.TalkBack(Protocol.readUuid(in), Protocol.readUtf(in),
                Protocol.readUuid(in), Protocol.readBytes(in, MAX_OPUS)));
    }

    public static byte[] encodeGroups(List<VoiceData.Group> groups) throws IOException {
        return Protocol.encode(groups, (out, list) -> Protocol.writeList(out, list, VoiceCodec::writeGroup));
    }

    public static List<VoiceData.Group> decodeGroups(byte[] payload) throws IOException {
        return Protocol.decode(payload, in -> Protocol.readList(in, Protocol.MAX_LIST, VoiceCodec::readGroup));
    }

    private static void writeGroup(DataOutputStream out, VoiceData.Group g) throws IOException {
        Protocol.writeUuid(out, g.id());
        Protocol.writeUtf(out, g.name());
        out.writeByte(g.type());
        out.writeBoolean(g.password());
        // Members come before invited, each as an int count plus 16 bytes per UUID; readGroup must
        // read them in this order, and Group's constructor copies both into immutable lists.
        Protocol.writeUuids(out, g.members());
        Protocol.writeUuids(out, g.invited());
    }

    private static VoiceData.Group readGroup(DataInputStream in) throws IOException {
        return new VoiceData.Group(Protocol.readUuid(in), Protocol.readUtf(in), in.readByte(), in.readBoolean(),
                Protocol.readUuids(in), Protocol.readUuids(in));
    }
}
