/*
 * Runs one framed, two-way bridge link over a socket, shared by the player side and a viewer side.
 * start() launches a reader thread and a writer thread, then queues HELLO and an AUTH challenge.
 * The reader checks the protocol version and runs a mutual HMAC challenge-response through
 * LinkAuth. After authentication it decodes world, roster, transfer, pet and account frames and
 * hands them to player or viewer components, mostly through server.execute. Outbound frames pass
 * through enqueue into an urgent or a bulk queue, counted by one semaphore. close() can run from
 * either thread, and only the first call takes effect.
 */
package com.ralvovo.link;

import com.ralvovo.RalvoVo;
import com.ralvovo.config.BridgeConfig;
import com.ralvovo.player.AccountActions;
import com.ralvovo.player.PetController;
import com.ralvovo.player.TransferAuth;
import com.ralvovo.player.ViewerRoster;
import com.ralvovo.protocol.AccountAction;
import com.ralvovo.protocol.AccountCodec;
import com.ralvovo.protocol.CameraPoses;
import com.ralvovo.protocol.CosmeticRow;
import com.ralvovo.protocol.EntityData;
import com.ralvovo.protocol.EntitySnapshotCodec;
import com.ralvovo.protocol.LiveCodec;
import com.ralvovo.protocol.MirrorEntity;
import com.ralvovo.protocol.MirrorSound;
import com.ralvovo.protocol.PacketIds;
import com.ralvovo.protocol.PetCodec;
import com.ralvovo.protocol.PetInput;
import com.ralvovo.protocol.PetOut;
import com.ralvovo.protocol.PlayerSettings;
import com.ralvovo.protocol.PresenceCodec;
import com.ralvovo.protocol.PresenceEntry;
import com.ralvovo.protocol.Protocol;
import com.ralvovo.protocol.RosterEntry;
import com.ralvovo.protocol.ShardInfo;
import com.ralvovo.protocol.SoundCodec;
import com.ralvovo.protocol.TransferCodec;
import com.ralvovo.protocol.TransferGrant;
import com.ralvovo.protocol.TransferQuery;
import com.ralvovo.protocol.VoiceCodec;
import com.ralvovo.protocol.VoiceData;
import com.ralvovo.protocol.WorldBlocks;
import com.ralvovo.protocol.WorldChunk;
import com.ralvovo.protocol.WorldCodec;
import com.ralvovo.protocol.WorldFx;
import com.ralvovo.protocol.WorldState;
import com.ralvovo.viewer.AccountRelay;
import com.ralvovo.viewer.CosmeticsRelay;
import com.ralvovo.viewer.PoseRelay;
import com.ralvovo.viewer.PresenceStore;
import com.ralvovo.viewer.PuppetManager;
import com.ralvovo.viewer.ShardOverflow;
import com.ralvovo.viewer.StreamerSettings;
import com.ralvovo.viewer.TransferService;
import com.ralvovo.viewer.WatchRelay;
import com.ralvovo.viewer.WorldReplica;
import com.ralvovo.voice.VoiceBridge;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

/**
 * A single multiplexed TCP session to a peer bridge, either on the player side or on a
 * viewer side.
 *
 * <p>One socket carries every packet priority; a dedicated writer thread drains two
 * queues (an <em>urgent</em> queue and a <em>bulk</em> queue for world chunks, block
 * updates and world state) and always sends urgent traffic first.
 */
public final class BridgeSession implements AutoCloseable {
    /** Instance id sent by the player side; never treated as a real server. */
    private static final UUID NO_INSTANCE = new UUID(0L, 0L);

    /**
     * Both threads share this socket; close() closes it, which makes a blocked socket read in the
     * reader thread fail and end readLoop.
     */
    private final Socket socket;
    /**
     * Read only by the reader thread, one whole frame per Protocol.readFrame call.
     */
    private final DataInputStream in;
    /**
     * Written only by the writer thread; because it is buffered, frames collect in it until
     * writeLoop flushes when the queues run dry.
     */
    private final DataOutputStream out;
    /** true on the player-side, false on the viewer-side. */
    private final boolean localIsPlayer;
    /**
     * Set once by markAuthenticated and cleared by close(); every handler for a non-handshake
     * packet checks it before acting on a payload.
     */
    private final AtomicBoolean authenticated = new AtomicBoolean(false);
    /**
     * A one-way flag; the compareAndSet in close() makes the teardown steps run once, whichever
     * thread gets there first.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Stays -1 until the first heartbeat ack arrives; lastRttMillis passes -1 through instead of
     * converting it.
     */
    private final AtomicLong lastRttNanos = new AtomicLong(-1);
    /**
     * Starts at construction, so millisSinceLastRecv counts from session open until the peer's
     * first frame arrives.
     */
    private final AtomicLong lastRecvMillis = new AtomicLong(System.currentTimeMillis());
    private final long openedAt = System.currentTimeMillis();
    /**
     * The socket address text with a leading slash removed, used in log lines and toString.
     */
    private final String remote;
    /**
     * Runs on the reader thread, because markAuthenticated is reached only from handleAuth.
     */
    private final Consumer<BridgeSession> onAuthenticated;
    /**
     * Runs on whichever thread wins close(): the reader, the writer, or an outside caller.
     */
    private final Consumer<BridgeSession> onClosed;

    /** Outbound queues: urgent packets are written before any pending bulk packet. */
    private final ConcurrentLinkedQueue<byte[]> urgent = new ConcurrentLinkedQueue<>();
    /**
     * Holds world chunk, block and state frames; these go out only when the urgent queue is empty,
     * so a steady stream of urgent traffic delays them.
     */
    private final ConcurrentLinkedQueue<byte[]> bulk = new ConcurrentLinkedQueue<>();
    /**
     * Holds one permit per frame added to either queue; writeLoop takes one permit per pass and
     * then polls for a frame.
     */
    private final Semaphore queued = new Semaphore(0);
    /** Total bytes sitting in the bulk queue. */
    private final AtomicLong bulkBytes = new AtomicLong();

    /** Shard identity the viewer peer presented in HELLO (recorded on the player side only). */
    private volatile UUID instance = NO_INSTANCE;
    /**
     * Recorded only on the player side from the viewer's HELLO, cut to 32 characters; name()
     * returns it when it is not empty.
     */
    private volatile String name = "";
    /** Where the peer's viewers reach it (viewer peer only - its advertise config). */
    private volatile String publicHost = "";
    /**
     * Recorded from HELLO on the player side only; it stays 0 on a viewer side.
     */
    private volatile int publicPort;
    /**
     * Recorded from HELLO on the player side only; handleHello raises a negative advertised value
     * to 0.
     */
    private volatile int maxViewers;
    /** Whether this session ever reached the authenticated state. */
    private volatile boolean wasAuthenticated;
    /**
     * Set on each side before its challenge is queued. An AUTH response that arrives while this
     * is still null is rejected.
     */
    private volatile byte[] pendingNonce;
    /** Viewer side: the player answered this side's challenge, so its AUTH_OK is believed. */
    private volatile boolean playerProven;

    /**
     * Assigned in start(); nothing else refers to the reader after that.
     */
    private Thread reader;
    /**
     * Assigned in start(); close() uses it to interrupt a writer that is blocked waiting on the
     * semaphore.
     */
    private Thread writer;

    /**
     * Sets up streams only; no threads run and nothing is sent until the owner calls start().
     */
    BridgeSession(Socket socket, boolean localIsPlayer,
                  Consumer<BridgeSession> onAuthenticated, Consumer<BridgeSession> onClosed) throws IOException {
        this.socket = socket;
        // Turns off Nagle batching, so each flushed batch of small frames leaves at once rather
        // than waiting for more data.
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        // The streams are created once here and kept for the life of the session, one per
        // direction.
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        this.remote = String.valueOf(socket.getRemoteSocketAddress()).replaceFirst("^/", "");
        this.localIsPlayer = localIsPlayer;
        this.onAuthenticated = onAuthenticated;
        this.onClosed = onClosed;
    }

    /** Starts the reader/writer threads and kicks off the handshake. */
    void start() {
        // The reader starts first so the peer's HELLO and challenge are read even while this side
        // is still queuing its own.
        reader = new Thread(this::readLoop, "ralvovo-session-read");
        reader.setDaemon(true);
        reader.start();
        // The writer must be running before beginHandshake, because that method only queues frames
        // and relies on the writer to send them.
        writer = new Thread(this::writeLoop, "ralvovo-session-write");
        writer.setDaemon(true);
        writer.start();
        try {
            // If queuing HELLO or the challenge throws, the session is closed at once rather than
            // left half open.
            beginHandshake();
        } catch (IOException e) {
            RalvoVo.LOGGER.warn("Bridge handshake failed to start: {}", e.toString());
            close();
        }
    }

    public boolean isAuthenticated() {
        // close() clears authenticated anyway, but checking closed too covers a read made between
        // those two steps.
        return authenticated.get() && !closed.get();
    }

    /** On the player side the peer's shard name (or "viewer"); on a viewer side "player". */
    public String name() {
        // For example, a player-side session whose viewer sent an empty shard name reports
        // "viewer", and every viewer-side session reports "player".
        return localIsPlayer ? (name.isEmpty() ? "viewer" : name) : "player";
    }

    public String remoteAddress() {
        return remote;
    }

    /** Whether both peers report the same server-instance id. */
    boolean sameServerAs(BridgeSession other) {
        // Both ids come from viewer HELLOs recorded on the player side, so this compares two
        // viewer sessions; it returns false whenever this session's id is still NO_INSTANCE.
        return !instance.equals(NO_INSTANCE) && instance.equals(other.instance);
    }

    public String publicHost() {
        return publicHost;
    }

    public int publicPort() {
        return publicPort;
    }

    public int maxViewers() {
        return maxViewers;
    }

    public long lastRttMillis() {
        long nanos = lastRttNanos.get();
        // Integer division truncates: 2_700_000 ns gives 2 ms.
        return nanos < 0 ? -1 : nanos / 1_000_000L;
    }

    public long queuedBulkBytes() {
        // Counts bytes of framed bulk packets that enqueue has added and the writer has not yet
        // taken.
        return bulkBytes.get();
    }

    /** Milliseconds since the peer last sent a frame. */
    long millisSinceLastRecv() {
        // Relies on lastRecvMillis, which readLoop updates on every frame, heartbeats included.
        return System.currentTimeMillis() - lastRecvMillis.get();
    }

    /** Milliseconds since this session was created. */
    long millisSinceOpened() {
        return System.currentTimeMillis() - openedAt;
    }

    void sendHeartbeat() {
        // The peer acks only once it is authenticated, so probes sent before that point would get
        // no answer.
        if (!isAuthenticated()) {
            return;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(16);
            DataOutputStream dout = new DataOutputStream(bos);
            // false marks this as a probe; the peer echoes the same timestamp back with true, and
            // handleHeartbeat then computes the round trip.
            dout.writeBoolean(false); // ack = no
            // Uses this side's nanoTime, so the value echoed back can be subtracted from a later
            // reading of the same clock.
            dout.writeLong(System.nanoTime());
            sendRaw(PacketIds.HEARTBEAT, bos.toByteArray());
        } catch (IOException e) {
            RalvoVo.LOGGER.debug("Heartbeat send failed: {}", e.toString());
            // Any failure here ends the session rather than leaving a link with no liveness
            // signal.
            close();
        }
    }

    /** Queues an already framed packet once the session is authenticated. */
    void queueFrame(PacketIds id, byte[] frame) {
        // Frames that callers have already framed are dropped silently before authentication and
        // after close.
        if (isAuthenticated()) {
            enqueue(id, frame);
        }
    }

    private void beginHandshake() throws IOException {
        // HELLO and the challenge both go to the FIFO urgent queue, so the peer always sees HELLO,
        // and its version check, before the challenge.
        sendHello();
        // Both sides challenge: the player checks the viewer, and the viewer checks the player.
        byte[] nonce = LinkAuth.newNonce();
        // Stored before the challenge is queued, so a fast peer response finds a nonce to check in
        // handleAuth case 2.
        pendingNonce = nonce;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1 + nonce.length);
        DataOutputStream dout = new DataOutputStream(bos);
        // Payload layout: type byte 1, an unsigned-short length, then the nonce bytes; handleAuth
        // case 1 reads it back in that order.
        dout.writeByte(1); // AUTH_CHALLENGE
        dout.writeShort(nonce.length);
        dout.write(nonce);
        sendRaw(PacketIds.AUTH, bos.toByteArray());
    }

    private void sendHello() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(64);
        DataOutputStream dout = new DataOutputStream(bos);
        // The role byte is 1 for player and 2 for viewer; handleHello uses it only for its log
        // line.
        dout.writeByte(localIsPlayer ? 1 : 2); // role
        // Must equal the constant handleHello checks; any mismatch makes the peer throw and close
        // the session.
        dout.writeByte(12); // protocol version
        // The player side sends an empty identity; only viewer sides advertise themselves.
        UUID self = localIsPlayer ? NO_INSTANCE : BridgeLink.get().instance();
        dout.writeLong(self.getMostSignificantBits());
        dout.writeLong(self.getLeastSignificantBits());
        // The player side sends empty strings and zero ints in place of the viewer's advertised
        // shard name, host, port and capacity.
        Protocol.writeUtf(dout, localIsPlayer ? "" : BridgeConfig.SHARD_NAME.get().trim());
        Protocol.writeUtf(dout, localIsPlayer ? "" : BridgeConfig.VIEWER_PUBLIC_HOST.get().trim());
        dout.writeInt(localIsPlayer ? 0 : BridgeConfig.VIEWER_PUBLIC_PORT.get());
        dout.writeInt(localIsPlayer ? 0 : BridgeConfig.MAX_VIEWERS.get());
        sendRaw(PacketIds.HELLO, bos.toByteArray());
    }

    private void sendRaw(PacketIds id, byte[] payload) throws IOException {
        // Framing happens on the calling thread; the writer thread only copies finished byte
        // arrays to the stream.
        enqueue(id, Protocol.frame(id, payload));
    }

    private void enqueue(PacketIds id, byte[] frame) {
        // After close no frame is added and no permit is released, so the writer is not woken for
        // nothing.
        if (closed.get()) {
            return;
        }
        if (isBulk(id)) {
            bulk.add(frame);
            // bulkBytes goes up here and comes back down when writeLoop polls the frame off the
            // bulk queue.
            bulkBytes.addAndGet(frame.length);
        } else {
            urgent.add(frame);
        }
        // The permit is released after the frame is in its queue, so a writer that takes the
        // permit finds a frame when it polls.
        queued.release();
    }

    private static boolean isBulk(PacketIds id) {
        return id == PacketIds.WORLD_CHUNK || id == PacketIds.WORLD_BLOCKS || id == PacketIds.WORLD_STATE;
    }

    private void writeLoop() {
        try {
            while (!closed.get()) {
                // While permits remain, frames are written back to back without flushing; only
                // when nothing is waiting does the writer flush the buffer and block.
                if (!queued.tryAcquire()) {
                    out.flush(); // idle -> flush whatever was coalesced
                    queued.acquire(); // then block for the next frame
                }
                // The urgent queue is polled first on every pass, so a newly queued urgent frame
                // overtakes any bulk backlog.
                byte[] frame = urgent.poll();
                if (frame == null) {
                    frame = bulk.poll();
                    if (frame != null) {
                        bulkBytes.addAndGet(-frame.length);
                    }
                }
                // A frame can be null when close() has cleared the queues after its permit was
                // released; in that case nothing is written.
                if (frame != null) {
                    out.write(frame);
                }
            }
        } catch (InterruptedException e) {
            // Reached when close() interrupts a writer blocked in acquire; the interrupt flag is
            // restored before the finally block runs.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // Errors caused by this side's own close() are not logged.
            if (!closed.get()) {
                RalvoVo.LOGGER.info("Bridge write to {} failed: {}", remote, e.toString());
            }
        } finally {
            // Whichever way the loop exits, the session is closed; a repeat call to close()
            // returns immediately.
            close();
        }
    }

    private void readLoop() {
        try {
            while (!closed.get()) {
                // Blocks until a whole frame arrives; the loop ends only when this call or
                // handleFrame throws.
                Protocol.Frame frame = Protocol.readFrame(in);
                // Every frame counts as a sign of life, not just heartbeats.
                lastRecvMillis.set(System.currentTimeMillis());
                // A version mismatch, an auth failure or a decode error thrown from here ends the
                // loop and closes the session.
                handleFrame(frame);
            }
        } catch (IOException e) {
            if (!closed.get()) {
                RalvoVo.LOGGER.info("Bridge session with {} closed: {}", remote, e.toString());
            }
        } finally {
            close();
        }
    }

    private void handleFrame(Protocol.Frame frame) throws IOException {
        // Dispatch runs on the reader thread, so frames are handled in the order they arrive.
        switch (frame.id()) {
            case HELLO -> handleHello(frame.payload());
            case AUTH -> handleAuth(frame.payload());
            case HEARTBEAT -> handleHeartbeat(frame.payload());

            case PLAYER_PRESENCE, ENTITY_UPDATE, ENTITY_DATA, SOUND,
                    WORLD_CHUNK, WORLD_BLOCKS, WORLD_STATE, STREAMER_HUD, PETS_OUT, WORLD_FX,
                    COSMETICS, VOICE, VOICE_GROUPS, PLAYER_SETTINGS, CAMERA_POSES, SHARD_LIST ->
                    handleWorld(frame.id(), frame.payload()); // viewer-side only; ignored here if local is player
            // handleTalkBack drops these frames unless this is an authenticated player side.
            case VOICE_TALKBACK -> handleTalkBack(frame.payload()); // player-side only
            case VIEWER_ROSTER -> handleRoster(frame.payload());
            case TRANSFER_QUERY -> handleTransferQuery(frame.payload());
            case TRANSFER_GRANT -> handleTransferGrant(frame.payload());
            case PET_INPUT -> handlePetInput(frame.payload());
            case ACCOUNT_ACTION -> handleAccountAction(frame.payload());
            case ACCOUNT_SNAPSHOT -> handleAccountSnapshot(frame.payload());

            // Unlisted packet ids are logged and skipped; they do not end the session.
            default -> RalvoVo.LOGGER.debug("Ignoring packet {}", frame.id());
        }
    }

    private void handleHello(byte[] payload) throws IOException {
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(payload));
        byte role = din.readByte();
        int version = din.readUnsignedByte();
        // Only exact version 12 is accepted; throwing here makes readLoop close the session.
        if (version != 12) {
            throw new IOException("Peer protocol version mismatch: " + version);
        }
        // All fields are read even on the viewer side, where they are then discarded.
        UUID peerInstance = new UUID(din.readLong(), din.readLong());
        String peerName = Protocol.readUtf(din);
        String peerHost = Protocol.readUtf(din);
        int peerPort = din.readInt();
        int peerMax = din.readInt();
        if (localIsPlayer) { // record the viewer's identity + advertised capacity
            instance = peerInstance;
            // For example, a 40-character shard name keeps only its first 32 characters.
            name = peerName.length() > 32 ? peerName.substring(0, 32) : peerName;
            publicHost = peerHost;
            publicPort = peerPort;
            maxViewers = Math.max(0, peerMax);
        }
        RalvoVo.LOGGER.info("Bridge hello from {} {} at {} (v{})",
                role == 1 ? "player" : (role == 2 ? "viewer" : "?"), localIsPlayer ? "'" + name() + "'" : "server", remote, version);
    }

    private void handleAuth(byte[] payload) throws IOException {
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(payload));
        byte type = din.readByte();
        switch (type) {
            // This side answers with its own role's context: the player uses PLAYER_CONTEXT and
            // the viewer uses AUTH_CONTEXT.
            case 1 -> { // challenge - each side answers the other's
                int len = din.readUnsignedShort();
                byte[] nonce = din.readNBytes(len);
                byte[] mac = LinkAuth.hmac(BridgeConfig.SHARED_SECRET.get(), nonce, localIsPlayer);
                ByteArrayOutputStream bos = new ByteArrayOutputStream(3 + mac.length);
                DataOutputStream dout = new DataOutputStream(bos);
                dout.writeByte(2); // AUTH_RESPONSE
                dout.writeShort(mac.length);
                dout.write(mac);
                sendRaw(PacketIds.AUTH, bos.toByteArray());
            }
            case 2 -> { // response - to this side's challenge
                // The volatile field is read once, so the null check and the verify call use the
                // same nonce.
                byte[] nonce = pendingNonce;
                if (nonce == null) {
                    throw new IOException("No pending auth challenge");
                }
                int len = din.readUnsignedShort();
                byte[] mac = din.readNBytes(len);
                // The answer is checked against the peer's context, not this side's, so this
                // side's own answer reflected back does not verify.
                if (!LinkAuth.verify(BridgeConfig.SHARED_SECRET.get(), nonce, mac, !localIsPlayer)) {
                    throw new IOException("Auth HMAC mismatch");
                }
                // The player answers the viewer's challenge before it checks the viewer's answer,
                // so on the viewer side this comes ahead of the AUTH_OK.
                if (!localIsPlayer) {
                    playerProven = true;
                    break;
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream(1);
                DataOutputStream dout = new DataOutputStream(bos);
                dout.writeByte(3); // AUTH_OK
                sendRaw(PacketIds.AUTH, bos.toByteArray());
                // The player side authenticates right after queuing AUTH_OK, once the viewer's
                // answer has verified.
                markAuthenticated();
            }
            case 3 -> { // ok - we are the peer (viewer side)
                if (localIsPlayer) {
                    throw new IOException("Player received unexpected auth ok");
                }
                // An AUTH_OK counts only if the player first answered this side's challenge
                // correctly.
                if (!playerProven) {
                    throw new IOException("Auth ok before the player answered the challenge");
                }
                markAuthenticated();
            }
            default -> throw new IOException("Unknown auth type: " + type);
        }
    }

    /** True once this session ever authenticated. */
    boolean wasAuthenticated() {
        return wasAuthenticated;
    }

    private void markAuthenticated() {
        // The compareAndSet makes onAuthenticated fire at most once, even if several
        // authentication paths are reached.
        if (authenticated.compareAndSet(false, true)) {
            // This flag is never cleared, so callers can tell after close whether the link ever
            // authenticated.
            wasAuthenticated = true;
            RalvoVo.LOGGER.info("Bridge link authenticated with {} ({})", name(), remote);
            onAuthenticated.accept(this);
        }
    }

    private void handleHeartbeat(byte[] payload) throws IOException {
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(payload));
        boolean isAck = din.readBoolean();
        long sentAt = din.readLong();
        if (isAck) {
            // sentAt is this side's own nanoTime echoed back by the peer, so the difference is the
            // round trip; for example, 5_000_000 ns is stored and later reported as 5 ms.
            long rtt = System.nanoTime() - sentAt;
            if (rtt >= 0) {
                lastRttNanos.set(rtt);
            }
        } else if (authenticated.get()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(16);
            DataOutputStream dout = new DataOutputStream(bos);
            // The timestamp goes back unchanged with the ack flag set, so the sender can subtract
            // it from its own clock.
            dout.writeBoolean(true);
            dout.writeLong(sentAt);
            sendRaw(PacketIds.HEARTBEAT, bos.toByteArray());
        }
    }

    /**
     * Decodes a world-stream frame from the player side and hands it to the local viewer
     * components, mostly via {@code server.execute(...)}. The player side ignores these.
     */
    private void handleWorld(PacketIds id, byte[] payload) throws IOException {
        // World frames are acted on only by an authenticated viewer side; on the player side they
        // are read and dropped.
        if (localIsPlayer || !authenticated.get()) {
            return; // viewer-side only
        }
        MinecraftServer server = BridgeLink.get().server();
        if (server == null) {
            return;
        }
        switch (id) {
            case PLAYER_PRESENCE -> {
                // Decoding runs on the reader thread; only applying the result is handed to the
                // server thread through execute.
                List<PresenceEntry> entries = PresenceCodec.decode(payload);
                server.execute(() -> PresenceStore.get().replace(entries));
            }
            case ENTITY_UPDATE -> {
                List<MirrorEntity> entities = EntitySnapshotCodec.decode(payload);
                server.execute(() -> PuppetManager.onSnapshot(server, entities));
            }
            case ENTITY_DATA -> {
                EntityData data = WorldCodec.decodeEntityData(payload);
                server.execute(() -> PuppetManager.onData(data));
            }
            case SOUND -> {
                MirrorSound sound = SoundCodec.decode(payload);
                server.execute(() -> PuppetManager.playSound(server, sound));
            }
            case WORLD_CHUNK -> {
                WorldChunk chunk = WorldCodec.decodeChunk(payload);
                // Chunks and block updates go straight to WorldReplica from the reader thread,
                // without going through server.execute.
                WorldReplica.enqueue(chunk);
            }
            case WORLD_BLOCKS -> {
                WorldBlocks blocks = WorldCodec.decodeBlocks(payload);
                WorldReplica.enqueue(blocks);
            }
            case WORLD_STATE -> {
                WorldState state = WorldCodec.decodeState(payload);
                server.execute(() -> WorldReplica.applyState(server, state));
            }
            case STREAMER_HUD -> {
                EntityData hud = WorldCodec.decodeEntityData(payload);
                // The HUD frame reuses the entity-data codec; only its uuid and tag are passed on.
                server.execute(() -> WatchRelay.onHud(server, hud.uuid(), hud.tag()));
            }
            case PETS_OUT -> {
                List<PetOut> pets = LiveCodec.decodePets(payload);
                server.execute(() -> WatchRelay.onPetsOut(pets));
            }
            case WORLD_FX -> {
                List<WorldFx> effects = WorldCodec.decodeFx(payload);
                server.execute(() -> PuppetManager.applyFx(server, effects));
            }
            case SHARD_LIST -> {
                List<ShardInfo> shards = LiveCodec.decodeShards(payload);
                server.execute(() -> ShardOverflow.replace(shards));
            }
            case COSMETICS -> {
                List<CosmeticRow> rows = LiveCodec.decodeCosmetics(payload);
                server.execute(() -> CosmeticsRelay.onRows(rows));
            }
            case VOICE -> {
                VoiceData.Frame frame = VoiceCodec.decodeFrame(payload);
                server.execute(() -> VoiceBridge.onFrame(server, frame));
            }
            case VOICE_GROUPS -> {
                List<VoiceData.Group> groups = VoiceCodec.decodeGroups(payload);
                server.execute(() -> VoiceBridge.onGroups(server, groups));
            }
            case PLAYER_SETTINGS -> {
                List<PlayerSettings> settings = LiveCodec.decodeSettings(payload);
                server.execute(() -> StreamerSettings.replace(settings));
            }
            case CAMERA_POSES -> {
                CameraPoses poses = LiveCodec.decodePoses(payload);
                server.execute(() -> PoseRelay.onPoses(server, poses));
            }
            default -> { }
        }
    }

    /** PLAYER side: replace this viewer shard's roster. */
    private void handleRoster(byte[] payload) throws IOException {
        // Rosters count only from an authenticated viewer session on the player side; the roster
        // is stored under this session.
        if (!localIsPlayer || !authenticated.get()) {
            return;
        }
        List<RosterEntry> roster = LiveCodec.decodeRoster(payload);
        MinecraftServer server = BridgeLink.get().server();
        if (server != null) {
            server.execute(() -> ViewerRoster.replace(this, roster));
        }
    }

    /** PLAYER side: a viewer's voice talk-back. */
    private void handleTalkBack(byte[] payload) throws IOException {
        if (!localIsPlayer || !authenticated.get()) {
            return;
        }
        VoiceData.TalkBack talk = VoiceCodec.decodeTalkBack(payload);
        // The viewer is marked as seen on the reader thread before the server check, so this
        // happens even when no server is available.
        ViewerRoster.seen(talk.viewer(), this);
        MinecraftServer server = BridgeLink.get().server();
        if (server != null) {
            server.execute(() -> VoiceBridge.onTalkBack(server, talk));
        }
    }

    /** PLAYER side: a viewer on some shard asks about a transfer. */
    private void handleTransferQuery(byte[] payload) throws IOException {
        if (!localIsPlayer || !authenticated.get()) {
            return;
        }
        TransferQuery query = TransferCodec.decodeQuery(payload);
        ViewerRoster.seen(query.playerUuid(), this);
        MinecraftServer server = BridgeLink.get().server();
        if (server == null) {
            return;
        }
        // The session itself is passed so TransferAuth can reply to the shard that asked.
        server.execute(() -> TransferAuth.handleQuery(server, this, query));
    }

    /** VIEWER side: the player side answered one of our transfer queries. */
    private void handleTransferGrant(byte[] payload) throws IOException {
        if (localIsPlayer || !authenticated.get()) {
            return;
        }
        TransferGrant grant = TransferCodec.decodeGrant(payload);
        // Runs on the reader thread directly, not through server.execute.
        TransferService.onGrant(grant);
    }

    /** PLAYER side: pet input from a viewer. */
    private void handlePetInput(byte[] payload) throws IOException {
        if (!localIsPlayer || !authenticated.get()) {
            return;
        }
        PetInput input = PetCodec.decodeInput(payload);
        ViewerRoster.seen(input.ownerUuid(), this);
        MinecraftServer server = BridgeLink.get().server();
        if (server == null) {
            return;
        }
        // Unlike most handlers, this calls PetController on the reader thread rather than through
        // server.execute.
        PetController.get().handleInput(server, input);
    }

    /** PLAYER side: an account action from a viewer on some shard. */
    private void handleAccountAction(byte[] payload) throws IOException {
        if (!localIsPlayer || !authenticated.get()) {
            return;
        }
        AccountAction action = AccountCodec.decodeAction(payload);
        ViewerRoster.seen(action.owner(), this);
        MinecraftServer server = BridgeLink.get().server();
        if (server == null) {
            return;
        }
        server.execute(() -> AccountActions.handle(server, action));
    }

    /** VIEWER side: an account snapshot from the player side. */
    private void handleAccountSnapshot(byte[] payload) throws IOException {
        if (localIsPlayer || !authenticated.get()) {
            return;
        }
        // The snapshot is decoded and handed on from the reader thread.
        AccountRelay.onSnapshot(AccountCodec.decodeSnapshot(payload));
    }

    @Override
    public void close() {
        // Only the first caller runs the teardown; later calls from the other thread, or from the
        // finally blocks, return immediately.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Cleared first, so isAuthenticated and queueFrame stop accepting work while the teardown
        // runs.
        authenticated.set(false);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        // Wakes a writer blocked in acquire; this is skipped when the writer thread itself is the
        // one closing.
        if (writer != null && writer != Thread.currentThread()) {
            writer.interrupt();
        }
        // Frames still waiting in either queue are discarded unsent.
        urgent.clear();
        bulk.clear();
        // Called exactly once per session, on the thread that won the compareAndSet.
        onClosed.accept(this);
    }

    @Override
    public String toString() {
        return name() + " (" + remote + ")";
    }
}
