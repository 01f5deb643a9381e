/*
 * Pairs an encoder and a decoder for six small lists: camera poses, cosmetics, pets, player
 * settings, shards and the roster. Each encoder goes through Protocol.encode and
 * Protocol.writeList, and each decoder goes through Protocol.decode and Protocol.readList with
 * Protocol.MAX_LIST as the cap. For every type, the element writer and element reader must use the
 * same field order, since nothing on the wire marks where a field starts. Pose and pet elements
 * use the private helpers at the end; the other types are written inline.
 */
package com.ralvovo.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The small live lists: camera poses, cosmetics, pets out, streamer settings, viewer servers
 * (player to viewers) and the viewer roster (viewer to player). Order is kept as sent.
 */
public final class LiveCodec {
    private LiveCodec() {}

    public static byte[] encodePoses(CameraPoses poses) throws IOException {
        return Protocol.encode(poses, (out, p) -> {
            // The sender's time is a single long ahead of the list, so decodePoses must read it
            // before the entries.
            out.writeLong(p.time());
            Protocol.writeList(out, p.entries(), LiveCodec::writePose);
        });
    }

    public static CameraPoses decodePoses(byte[] payload) throws IOException {
        // Constructor arguments are evaluated left to right, so the long is read before the list,
        // matching the write order.
        return Protocol.decode(payload, in -> new CameraPoses(in.readLong(),
                Protocol.readList(in, Protocol.MAX_LIST, LiveCodec::readPose)));
    }

    public static byte[] encodeCosmetics(List<CosmeticRow> rows) throws IOException {
        return Protocol.encode(rows, (out, list) -> Protocol.writeList(out, list, (o, r) -> {
            Protocol.writeUuid(o, r.entity());
            Protocol.writeUtf(o, r.hat());
            // asHead travels as one boolean byte between the hat and trail strings;
            // decodeCosmetics reads it with readBoolean at the same point.
            o.writeBoolean(r.asHead());
            Protocol.writeUtf(o, r.trail());
        }));
    }

    public static List<CosmeticRow> decodeCosmetics(byte[] payload) throws IOException {
        return Protocol.decode(payload, in -> Protocol.readList(in, Protocol.MAX_LIST,
                i -> new CosmeticRow(Protocol.readUuid(i), Protocol.readUtf(i), i.readBoolean(), Protocol.readUtf(i))));
    }

    public static byte[] encodePets(List<PetOut> pets) throws IOException {
        return Protocol.encode(pets, (out, list) -> Protocol.writeList(out, list, LiveCodec::writePet));
    }

    public static List<PetOut> decodePets(byte[] payload) throws IOException {
        return Protocol.decode(payload, in -> Protocol.readList(in, Protocol.MAX_LIST, LiveCodec::readPet));
    }

    public static byte[] encodeSettings(List<PlayerSettings> settings) throws IOException {
        return Protocol.encode(settings, (out, list) -> Protocol.writeList(out, list, (o, s) -> {
            Protocol.writeUuid(o, s.player());
            // flags is a full int. The blocked UUIDs follow through Protocol.writeUuids and are
            // read back with Protocol.readUuids.
            o.writeInt(s.flags());
            Protocol.writeUuids(o, s.blocked());
        }));
    }

    public static List<PlayerSettings> decodeSettings(byte[] payload) throws IOException {
        return Protocol.decode(payload, in -> Protocol.readList(in, Protocol.MAX_LIST,
                i -> new PlayerSettings(Protocol.readUuid(i), i.readInt(), Protocol.readUuids(i))));
    }

    public static byte[] encodeShards(List<ShardInfo> shards) throws IOException {
        return Protocol.encode(shards, (out, list) -> Protocol.writeList(out, list, (o, s) -> {
            Protocol.writeUtf(o, s.name());
            Protocol.writeUtf(o, s.host());
            // Port, online and max are three ints after the name and host strings; decodeShards
            // reads them in this order into ShardInfo.
            o.writeInt(s.port());
            o.writeInt(s.online());
            o.writeInt(s.max());
        }));
    }

    public static List<ShardInfo> decodeShards(byte[] payload) throws IOException {
        return Protocol.decode(payload, in -> Protocol.readList(in, Protocol.MAX_LIST,
                i -> new ShardInfo(Protocol.readUtf(i), Protocol.readUtf(i), i.readInt(), i.readInt(), i.readInt())));
    }

    public static byte[] encodeRoster(List<RosterEntry> roster) throws IOException {
        return Protocol.encode(roster, (out, list) -> Protocol.writeList(out, list, (o, r) -> {
            Protocol.writeUuid(o, r.viewer());
            Protocol.writeUtf(o, r.name());
            // Each roster entry has two UUIDs around the name, viewer first and group last, and
            // decodeRoster reads them back in that order.
            Protocol.writeUuid(o, r.group());
        }));
    }

    public static List<RosterEntry> decodeRoster(byte[] payload) throws IOException {
        return Protocol.decode(payload, in -> Protocol.readList(in, Protocol.MAX_LIST,
                i -> new RosterEntry(Protocol.readUuid(i), Protocol.readUtf(i), Protocol.readUuid(i))));
    }

    /**
     * Seven fields per entry: the UUID, three double coordinates, then yaw, pitch and eye height
     * as floats. readPose must stay in step with this.
     */
    private static void writePose(DataOutputStream out, CameraPoses.Entry e) throws IOException {
        Protocol.writeUuid(out, e.uuid());
        out.writeDouble(e.x());
        out.writeDouble(e.y());
        out.writeDouble(e.z());
        out.writeFloat(e.yaw());
        out.writeFloat(e.pitch());
        out.writeFloat(e.eye());
    }

    private static CameraPoses.Entry readPose(DataInputStream in) throws IOException {
        return new CameraPoses.Entry(Protocol.readUuid(in), in.readDouble(), in.readDouble(), in.readDouble(),
                in.readFloat(), in.readFloat(), in.readFloat());
    }

    private static void writePet(DataOutputStream out, PetOut p) throws IOException {
        // Eight fields: the owner UUID, three strings, the pet entity UUID in fifth place, two
        // more strings and the near distance last as a float.
        Protocol.writeUuid(out, p.owner());
        Protocol.writeUtf(out, p.ownerName());
        Protocol.writeUtf(out, p.petName());
        Protocol.writeUtf(out, p.species());
        Protocol.writeUuid(out, p.entity());
        Protocol.writeUtf(out, p.dimension());
        Protocol.writeUtf(out, p.nearPlayer());
        out.writeFloat(p.nearDistance());
    }

    private static PetOut readPet(DataInputStream in) throws IOException {
        // Reads the eight pet fields in writePet's order; a mismatch here would misread the rest
        // of the list.
        return new PetOut(Protocol.readUuid(in), Protocol.readUtf(in), Protocol.readUtf(in), Protocol.readUtf(in),
                Protocol.readUuid(in), Protocol.readUtf(in), Protocol.readUtf(in), in.readFloat());
    }
}
