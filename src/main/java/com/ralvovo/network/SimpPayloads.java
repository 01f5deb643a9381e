/*
 * Declares the custom payloads the server and client exchange, each as a record with a fixed Type
 * id and a StreamCodec that writes its fields in a fixed order and reads them back in that same
 * order. Top-level payloads implement CustomPacketPayload and return their static TYPE from
 * type(). The row records (StreamerRow, PetRow, VoiceRow, VoiceHudRow, CosmeticEntry) are not
 * payloads; they travel only inside the lists of LiveInfo, VoiceInfo, VoiceHud and Cosmetics.
 * Length caps on strings and lists bound what a receiver will decode, and the JSON and NBT fields
 * are carried as opaque data for the receiving side to interpret.
 */
package com.ralvovo.network;

import com.ralvovo.RalvoVo;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Every custom payload exchanged between the server and the client.
 */
public final class SimpPayloads {

    /**
     * Private so the class only serves as a namespace for the nested records and is never
     * instantiated.
     */
    private SimpPayloads() {
    }

    /** Server -> client: the player's role and admin flag. */
    public record ServerInfo(String role, boolean admin) implements CustomPacketPayload {
        /**
         * The id built by RalvoVo.id identifies this payload on the wire, so sender and receiver
         * must use the same string.
         */
        public static final Type<ServerInfo> TYPE = new Type<>(RalvoVo.id("server_info"));
        /**
         * stringUtf8(16) caps the role at 16 characters; the library codec rejects a longer string
         * on encode and on decode rather than truncating it.
         */
        public static final StreamCodec<ByteBuf, ServerInfo> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(16), ServerInfo::role,
                ByteBufCodecs.BOOL, ServerInfo::admin,
                ServerInfo::new);

        /**
         * Returning the shared static TYPE, not a new instance, keeps every ServerInfo tied to the
         * single id its codec is paired with.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server -> client: the viewer's account state and the shop catalog as JSON. */
    public record AccountSync(String accountJson, String shopJson, String notice, byte noticeKind, String staffRole, String extrasJson) implements CustomPacketPayload {
        public static final Type<AccountSync> TYPE = new Type<>(RalvoVo.id("account_sync"));
        /**
         * Fields are written in the order listed here, which must match the record's component
         * order for the constructor reference to work. The three JSON strings are each capped at
         * 512 * 1024 = 524288 characters; noticeKind is a raw byte whose meaning is left to the
         * receiver.
         */
        public static final StreamCodec<ByteBuf, AccountSync> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(512 * 1024), AccountSync::accountJson,
                ByteBufCodecs.stringUtf8(512 * 1024), AccountSync::shopJson,
                ByteBufCodecs.stringUtf8(256), AccountSync::notice,
                ByteBufCodecs.BYTE, AccountSync::noticeKind,
                ByteBufCodecs.stringUtf8(16), AccountSync::staffRole,
                ByteBufCodecs.stringUtf8(512 * 1024), AccountSync::extrasJson,
                AccountSync::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client -> server: one menu action ({@code action} + raw JSON args). */
    public record MenuAction(String action, String argsJson) implements CustomPacketPayload {
        public static final Type<MenuAction> TYPE = new Type<>(RalvoVo.id("menu_action"));
        /**
         * These caps (48 for action, 2048 for the JSON args) bound what the server decodes from a
         * client, and an oversized string fails decoding.
         */
        public static final StreamCodec<ByteBuf, MenuAction> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(48), MenuAction::action,
                ByteBufCodecs.stringUtf8(2048), MenuAction::argsJson,
                MenuAction::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client -> server: spectate controls. Without a target the nil UUID is sent.
     */
    public record SpectateControl(byte action, java.util.UUID target) implements CustomPacketPayload {
        public static final Type<SpectateControl> TYPE = new Type<>(RalvoVo.id("spectate_control"));
        /**
         * UUIDUtil.STREAM_CODEC writes the UUID as two longs, so target must never be null; the
         * one-argument constructor exists for that reason.
         */
        public static final StreamCodec<ByteBuf, SpectateControl> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BYTE, SpectateControl::action,
                net.minecraft.core.UUIDUtil.STREAM_CODEC, SpectateControl::target,
                SpectateControl::new);

        /**
         * For actions with no target, this fills target with Util.NIL_UUID so the UUID codec
         * always has a value to encode.
         */
        public SpectateControl(byte action) {
            this(action, net.minecraft.Util.NIL_UUID);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ----- LIVE tab: active streamers + Simp Pets -----

    /** Server -> client: active streamers and pets. */
    public record LiveInfo(List<StreamerRow> streamers, List<PetRow> pets) implements CustomPacketPayload {
        public static final Type<LiveInfo> TYPE = new Type<>(RalvoVo.id("live_info"));
        /**
         * Each list codec writes a VarInt count followed by the elements; more than 64 streamers
         * or 1024 pets fails encoding or decoding.
         */
        public static final StreamCodec<ByteBuf, LiveInfo> STREAM_CODEC = StreamCodec.composite(
                StreamerRow.STREAM_CODEC.apply(ByteBufCodecs.list(64)), LiveInfo::streamers,
                PetRow.STREAM_CODEC.apply(ByteBufCodecs.list(1024)), LiveInfo::pets,
                LiveInfo::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One active streamer. {@code flags} is a bit set, not an enum; see the constants below. */
    public record StreamerRow(java.util.UUID uuid, String name, String dimension, byte flags) {
        /**
         * Each constant occupies a distinct bit (1, 2, 4, 8, 16, 32), so any combination fits in
         * the six low bits of the byte; for example flags = 5 means WATCH and SOUNDS.
         */
        public static final byte WATCH = 1;
        public static final byte HUD = 1 << 1;
        public static final byte SOUNDS = 1 << 2;
        public static final byte HATS = 1 << 3;
        public static final byte VOICE = 1 << 4;
        public static final byte BLOCKED_YOU = 1 << 5;

        /**
         * The name and dimension strings use STRING_UTF8, which carries the library's default
         * maximum length instead of an explicit cap like the payload fields above.
         */
        public static final StreamCodec<ByteBuf, StreamerRow> STREAM_CODEC = StreamCodec.composite(
                net.minecraft.core.UUIDUtil.STREAM_CODEC, StreamerRow::uuid,
                ByteBufCodecs.STRING_UTF8, StreamerRow::name,
                ByteBufCodecs.STRING_UTF8, StreamerRow::dimension,
                ByteBufCodecs.BYTE, StreamerRow::flags,
                StreamerRow::new);

        /**
         * Tests with a bitwise AND, so a mask of several bits returns true when any one of them is
         * set; with flags = 5, has(SOUNDS) is true and has(HUD) is false.
         */
        public boolean has(byte flag) {
            return (flags & flag) != 0;
        }

        /**
         * A streamer is watchable exactly when the WATCH bit is set; other bits do not affect
         * this.
         */
        public boolean watchable() {
            return has(WATCH);
        }
    }

    /**
     * No Type of its own; a PetRow is only ever sent inside LiveInfo's pet list.
     */
    public record PetRow(java.util.UUID owner, String ownerName, String petName,
                         java.util.UUID entity, String nearPlayer, float nearDistance, boolean watchable) {
        /**
         * Written by hand with StreamCodec.of, so the encoder's write order and the decoder's read
         * order must be kept identical by hand. The decoder relies on Java evaluating constructor
         * arguments left to right, which makes the reads happen in the same sequence as the
         * writes.
         */
        public static final StreamCodec<ByteBuf, PetRow> STREAM_CODEC = StreamCodec.of(
                (buf, r) -> {
                    // owner, entity and the three strings must be non-null, since their codecs
                    // have no null marker.
                    net.minecraft.core.UUIDUtil.STREAM_CODEC.encode(buf, r.owner());
                    ByteBufCodecs.STRING_UTF8.encode(buf, r.ownerName());
                    ByteBufCodecs.STRING_UTF8.encode(buf, r.petName());
                    net.minecraft.core.UUIDUtil.STREAM_CODEC.encode(buf, r.entity());
                    ByteBufCodecs.STRING_UTF8.encode(buf, r.nearPlayer());
                    // The distance goes out as a raw 4-byte float and the flag as a single byte,
                    // matching readFloat and readBoolean on the decode side.
                    buf.writeFloat(r.nearDistance());
                    buf.writeBoolean(r.watchable());
                },
                buf -> new PetRow(
                        net.minecraft.core.UUIDUtil.STREAM_CODEC.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        net.minecraft.core.UUIDUtil.STREAM_CODEC.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        buf.readFloat(),
                        buf.readBoolean()));
    }

    // ----- Proximity voice groups -----

    /** Server -> client: the viewer's proximity groups. */
    public record VoiceInfo(List<VoiceRow> groups) implements CustomPacketPayload {
        public static final Type<VoiceInfo> TYPE = new Type<>(RalvoVo.id("voice_info"));
        /**
         * Up to 256 groups, each decoded with VoiceRow's codec after a VarInt count.
         */
        public static final StreamCodec<ByteBuf, VoiceInfo> STREAM_CODEC = StreamCodec.composite(
                VoiceRow.STREAM_CODEC.apply(ByteBufCodecs.list(256)), VoiceInfo::groups,
                VoiceInfo::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * No Type of its own; it exists only as an element of VoiceInfo.groups.
     */
    public record VoiceRow(java.util.UUID group, String name, int members, boolean invited, boolean joined) {
        /**
         * members is a VarInt, so counts from 0 to 127 take a single byte.
         */
        public static final StreamCodec<ByteBuf, VoiceRow> STREAM_CODEC = StreamCodec.composite(
                net.minecraft.core.UUIDUtil.STREAM_CODEC, VoiceRow::group,
                ByteBufCodecs.STRING_UTF8, VoiceRow::name,
                ByteBufCodecs.VAR_INT, VoiceRow::members,
                ByteBufCodecs.BOOL, VoiceRow::invited,
                ByteBufCodecs.BOOL, VoiceRow::joined,
                VoiceRow::new);
    }

    // ----- Proximity voice HUD -----

    /**
     * Server -> client: the current speaker HUD.
     *
     * @param title       the group name shown above the list
     * @param rows        the participants shown in the HUD
     */
    public record VoiceHud(String title, java.util.List<VoiceHudRow> rows)
            implements CustomPacketPayload {
        public static final Type<VoiceHud> TYPE = new Type<>(RalvoVo.id("voice_hud"));
        /**
         * The title is capped at 128 characters and the list at 256 rows, each decoded by
         * VoiceHudRow's codec.
         */
        public static final StreamCodec<ByteBuf, VoiceHud> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(128), VoiceHud::title,
                VoiceHudRow.STREAM_CODEC.apply(ByteBufCodecs.list(256)), VoiceHud::rows,
                VoiceHud::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One row of the speaker HUD: a player and the state of his mic. */
    public record VoiceHudRow(java.util.UUID uuid, String name, byte flags) {
        /**
         * Bit values 1, 2 and 4 can be combined; flags = 3 means TALKING and CAN_TALK both hold
         * while MUTED does not.
         */
        public static final byte TALKING = 1;
        public static final byte CAN_TALK = 2;
        public static final byte MUTED = 4;

        public static final StreamCodec<ByteBuf, VoiceHudRow> STREAM_CODEC = StreamCodec.composite(
                net.minecraft.core.UUIDUtil.STREAM_CODEC, VoiceHudRow::uuid,
                ByteBufCodecs.STRING_UTF8, VoiceHudRow::name,
                ByteBufCodecs.BYTE, VoiceHudRow::flags,
                VoiceHudRow::new);

        /**
         * Same any-bit test as StreamerRow.has: it returns true if at least one bit of the given
         * mask is set in flags.
         */
        public boolean has(byte flag) {
            return (flags & flag) != 0;
        }
    }

    /** Client -> server: voice control for a proximity group. */
    public record VoiceControl(java.util.UUID group) implements CustomPacketPayload {
        public static final Type<VoiceControl> TYPE = new Type<>(RalvoVo.id("voice_control"));
        /**
         * Carries only the group id, with no action code, so how the server responds depends on
         * its own handling of the payload.
         */
        public static final StreamCodec<ByteBuf, VoiceControl> STREAM_CODEC = StreamCodec.composite(
                net.minecraft.core.UUIDUtil.STREAM_CODEC, VoiceControl::group,
                VoiceControl::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server -> client: which entity renders which hat and trail. */
    public record Cosmetics(List<CosmeticEntry> entries) implements CustomPacketPayload {
        public static final Type<Cosmetics> TYPE = new Type<>(RalvoVo.id("cosmetics"));
        /**
         * Up to 4096 entries per packet; a larger list fails to encode or decode.
         */
        public static final StreamCodec<ByteBuf, Cosmetics> STREAM_CODEC = StreamCodec.composite(
                CosmeticEntry.STREAM_CODEC.apply(ByteBufCodecs.list(4096)), Cosmetics::entries,
                Cosmetics::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Keyed by the numeric entity id (written as a VarInt) rather than a UUID; hat and trail are
     * strings and must be non-null for STRING_UTF8.
     */
    public record CosmeticEntry(int entityId, String hat, boolean asHead, String trail) {
        public static final StreamCodec<ByteBuf, CosmeticEntry> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, CosmeticEntry::entityId,
                ByteBufCodecs.STRING_UTF8, CosmeticEntry::hat,
                ByteBufCodecs.BOOL, CosmeticEntry::asHead,
                ByteBufCodecs.STRING_UTF8, CosmeticEntry::trail,
                CosmeticEntry::new);
    }

    /**
     * Server -> client: everything the player-panel HUD shows, as one JSON blob.
     */
    public record PlayerPanelData(String json) implements CustomPacketPayload {
        public static final Type<PlayerPanelData> TYPE = new Type<>(RalvoVo.id("player_panel"));
        /**
         * The whole panel state is one string capped at 512 * 1024 characters, so everything the
         * HUD needs must fit in that single blob.
         */
        public static final StreamCodec<ByteBuf, PlayerPanelData> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(512 * 1024), PlayerPanelData::json,
                PlayerPanelData::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client -> server: a panel click ({@code action} + raw JSON args). */
    public record PlayerPanelAction(String action, String argsJson) implements CustomPacketPayload {
        public static final Type<PlayerPanelAction> TYPE = new Type<>(RalvoVo.id("player_panel_action"));
        /**
         * Caps are tighter than MenuAction's: 32 characters for the action and 512 for the JSON
         * args.
         */
        public static final StreamCodec<ByteBuf, PlayerPanelAction> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(32), PlayerPanelAction::action,
                ByteBufCodecs.stringUtf8(512), PlayerPanelAction::argsJson,
                PlayerPanelAction::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server -> client: where the client's spectate camera should be. */
    public record CameraPose(java.util.UUID target, long time,
                             double x, double y, double z, float yaw, float pitch, float eye)
            implements CustomPacketPayload {
        public static final Type<CameraPose> TYPE = new Type<>(RalvoVo.id("camera_pose"));
        /**
         * Fixed-size layout of 16 (UUID) + 8 (time) + 3 × 8 (x, y, z) + 3 × 4 (yaw, pitch, eye) =
         * 60 bytes. The decoder reads in the same order as the writes, relying on left-to-right
         * argument evaluation, so reordering either side swaps values silently.
         */
        public static final StreamCodec<ByteBuf, CameraPose> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    net.minecraft.core.UUIDUtil.STREAM_CODEC.encode(buf, p.target());
                    buf.writeLong(p.time());
                    buf.writeDouble(p.x());
                    buf.writeDouble(p.y());
                    buf.writeDouble(p.z());
                    buf.writeFloat(p.yaw());
                    buf.writeFloat(p.pitch());
                    buf.writeFloat(p.eye());
                },
                buf -> new CameraPose(
                        net.minecraft.core.UUIDUtil.STREAM_CODEC.decode(buf),
                        buf.readLong(),
                        buf.readDouble(), buf.readDouble(), buf.readDouble(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server -> spectators: the streamer's HUD as an NBT compound.
     */
    public record StreamerHud(java.util.UUID uuid, net.minecraft.nbt.CompoundTag hud)
            implements CustomPacketPayload {
        public static final Type<StreamerHud> TYPE = new Type<>(RalvoVo.id("streamer_hud"));
        /**
         * COMPOUND_TAG serializes the NBT compound in full, so the size of this payload grows with
         * whatever the hud tag contains.
         */
        public static final StreamCodec<ByteBuf, StreamerHud> STREAM_CODEC = StreamCodec.composite(
                net.minecraft.core.UUIDUtil.STREAM_CODEC, StreamerHud::uuid,
                ByteBufCodecs.COMPOUND_TAG, StreamerHud::hud,
                StreamerHud::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client -> server: steering input for the owner's pet. */
    public record PetControl(float forward, float strafe, float yaw, float pitch, byte flags)
            implements CustomPacketPayload {
        public static final Type<PetControl> TYPE = new Type<>(RalvoVo.id("pet_control"));
        /**
         * Fixed layout of four 4-byte floats and one byte, 17 bytes per packet; the meaning of the
         * flags bits is left to the receiving side.
         */
        public static final StreamCodec<ByteBuf, PetControl> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.FLOAT, PetControl::forward,
                ByteBufCodecs.FLOAT, PetControl::strafe,
                ByteBufCodecs.FLOAT, PetControl::yaw,
                ByteBufCodecs.FLOAT, PetControl::pitch,
                ByteBufCodecs.BYTE, PetControl::flags,
                PetControl::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
