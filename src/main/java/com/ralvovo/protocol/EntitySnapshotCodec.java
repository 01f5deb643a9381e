/*
 * Turns the full list of mirrored entities into one payload and back. encode hands the list to
 * Protocol.writeList with write for each entity. decode passes read and Protocol.MAX_LIST to
 * Protocol.readList. write and read are a pair that must agree field for field.
 */
package com.ralvovo.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * ENTITY_UPDATE: every mirrored entity at once. The viewer removes whatever is missing, so the
 * list is never cut short; a count past the cap fails instead.
 */
public final class EntitySnapshotCodec {
    private EntitySnapshotCodec() {}

    public static byte[] encode(List<MirrorEntity> entities) throws IOException {
        return Protocol.encode(entities, (out, list) -> Protocol.writeList(out, list, EntitySnapshotCodec::write));
    }

    public static List<MirrorEntity> decode(byte[] payload) throws IOException {
        return Protocol.decode(payload, in -> Protocol.readList(in, Protocol.MAX_LIST, EntitySnapshotCodec::read));
    }

    /**
     * Eleven fields in record order: UUID, type and dimension strings, three double coordinates,
     * yaw, pitch and head yaw as floats, the pose byte, then the name.
     */
    private static void write(DataOutputStream out, MirrorEntity e) throws IOException {
        Protocol.writeUuid(out, e.uuid());
        Protocol.writeUtf(out, e.typeId());
        Protocol.writeUtf(out, e.dimension());
        out.writeDouble(e.x());
        out.writeDouble(e.y());
        out.writeDouble(e.z());
        out.writeFloat(e.yaw());
        out.writeFloat(e.pitch());
        out.writeFloat(e.headYaw());
        out.writeByte(e.pose());
        Protocol.writeUtf(out, e.name());
    }

    private static MirrorEntity read(DataInputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so these reads consume the fields in
        // the order write produced them.
        return new MirrorEntity(Protocol.readUuid(in), Protocol.readUtf(in), Protocol.readUtf(in),
                in.readDouble(), in.readDouble(), in.readDouble(),
                in.readFloat(), in.readFloat(), in.readFloat(), in.readByte(), Protocol.readUtf(in));
    }
}
