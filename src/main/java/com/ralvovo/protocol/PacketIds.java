package com.ralvovo.protocol;

/**
 * Every packet the bridge link carries, with the number that stands for it on the wire.
 *
 * <p>Both ends run the same jar, and HELLO carries the protocol version, so the numbers only have
 * to stay unique; they never need to match another build.
 */
public enum PacketIds {
    // Handshake and keep-alive, both directions; their payloads are built in BridgeSession.
    HELLO(1),
    AUTH(2),
    HEARTBEAT(3),

    // Player server -> viewer servers.
    PLAYER_PRESENCE(10),
    ENTITY_UPDATE(11),
    ENTITY_DATA(12),
    SOUND(13),
    WORLD_CHUNK(14),
    WORLD_BLOCKS(15),
    WORLD_STATE(16),
    STREAMER_HUD(17),
    PETS_OUT(18),
    WORLD_FX(19),
    COSMETICS(20),
    VOICE(21),
    VOICE_GROUPS(22),
    PLAYER_SETTINGS(23),
    CAMERA_POSES(24),
    SHARD_LIST(25),
    TRANSFER_GRANT(26),
    ACCOUNT_SNAPSHOT(27),

    // Viewer servers -> player server.
    VOICE_TALKBACK(40),
    VIEWER_ROSTER(41),
    TRANSFER_QUERY(42),
    PET_INPUT(43),
    ACCOUNT_ACTION(44);

    /** Looked up by wire number; an id fits in one unsigned byte. */
    private static final PacketIds[] BY_ID = new PacketIds[256];

    static {
        for (PacketIds p : values()) {
            // A clash fails class initialization, so it shows on first use instead of routing one
            // packet's payload to another's handler.
            if (BY_ID[p.id] != null) throw new IllegalStateException("Duplicate packet id " + p.id);
            BY_ID[p.id] = p;
        }
    }

    private final int id;

    PacketIds(int id) {
        this.id = id;
    }

    /** The wire number, 0-255. */
    public int id() {
        return id;
    }

    /** The packet for a wire number, or null when this build has none. */
    public static PacketIds byId(int id) {
        // Out-of-range and unassigned numbers both give null, e.g. byId(4) or byId(300).
        return id >= 0 && id < BY_ID.length ? BY_ID[id] : null;
    }
}
