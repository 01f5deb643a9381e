package com.ralvovo.link;

import com.ralvovo.RalvoVo;
import com.ralvovo.config.BridgeConfig;
import com.ralvovo.player.PresencePublisher;
import com.ralvovo.player.ViewerRoster;
import com.ralvovo.protocol.AccountAction;
import com.ralvovo.protocol.AccountCodec;
import com.ralvovo.protocol.AccountSnapshot;
import com.ralvovo.protocol.MirrorSound;
import com.ralvovo.protocol.PacketIds;
import com.ralvovo.protocol.PetCodec;
import com.ralvovo.protocol.PetInput;
import com.ralvovo.protocol.PresenceCodec;
import com.ralvovo.protocol.PresenceEntry;
import com.ralvovo.protocol.Protocol;
import com.ralvovo.protocol.SoundCodec;
import com.ralvovo.protocol.TransferCodec;
import com.ralvovo.protocol.TransferGrant;
import com.ralvovo.protocol.TransferQuery;
import com.ralvovo.viewer.LinkMonitor;
import com.ralvovo.viewer.PresenceStore;
import com.ralvovo.viewer.PuppetManager;
import com.ralvovo.viewer.ShardOverflow;
import com.ralvovo.voice.VoiceBridge;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/**
 * Thin orchestrator over the bridge sockets. Owns the listen/connect lifecycle, the
 * live session set, and the heartbeat that closes stale or unauthenticated links.
 *
 * <p>Topology is driven by {@link BridgeConfig#ROLE}: the main server <em>listens</em>
 * on {@code bindPort} and accepts many inbound viewer links (one session per
 * viewer server); a viewer server <em>connects</em> to {@code peerHost:peerPort}
 * while it has no session. Both sides treat a set of sessions uniformly
 * ({@link #send}/{@link #sendTo} fan out — to the whole roster or a single target).
 *
 * <p>Single instance. Send-side convenience methods ({@code sendPresence},
 * {@code sendSound}, …) are no-ops while no session is authenticated, so call sites
 * never need to wrap them.
 */
public final class BridgeLink {

	private static final BridgeLink INSTANCE = new BridgeLink();

	/** How often the heartbeat sweeps every live session. */
	private static final long HEARTBEAT_PERIOD_SEC = 5;
	/** Close a link that hasn't proven itself alive (any inbound frame) within this. */
	private static final long STALE_TIMEOUT_MS = 20_000L;
	/** Close a session that hasn't authenticated within this window. */
	private static final long AUTH_TIMEOUT_MS = 10_000L;
	/** Viewer-mode: how often to retry the connection while it's down. */
	private static final long RECONNECT_PERIOD_SEC = 3;
	/** Main-mode safety cap on simultaneous viewer links. */
	private static final int MAX_SESSIONS = 32;

	/** Every live session, in either role; iteration is safe from any thread. */
	private final List<BridgeSession> sessions = new CopyOnWriteArrayList<>();

	/** The server running right now, or null between lifecycles. */
	private final AtomicReference<MinecraftServer> serverRef =
			new AtomicReference<>();

	/** Random per-process instance id, generated once and never persisted. */
	private final UUID instance = UUID.randomUUID();

	private ScheduledExecutorService scheduler;
	private ScheduledFuture<?> heartbeatTask;
	private ScheduledFuture<?> reconnectTask;
	private Thread acceptThread;
	private volatile ServerSocket serverSocket;
	private volatile boolean running;

	private BridgeLink() {}

	public static BridgeLink get() {
		return INSTANCE;
	}

	/** The {@link MinecraftServer} currently alive for this process, or null
	 *  between lifecycles. */
	@Nullable
	public MinecraftServer server() {
		// Null before start() and after stop(); callers must check.
		return serverRef.get();
	}

	/** Random per-process id. */
	UUID instance() {
		return instance;
	}

	// --- introspection (status, logs, heartbeat) ------------------------------

	public boolean isConnected() {
		for (BridgeSession s : sessions)
			if (s.isAuthenticated())
				return true;
		return false;
	}

	/** "UP" when at least one link is authenticated, "DOWN" otherwise. */
	public String statusLabel() {
		// Reflects authentication, not merely an open socket.
		return isConnected() ? "UP" : "DOWN";
	}

	/** Snapshot of authenticated sessions; safe to iterate without holding any lock. */
	public List<BridgeSession> sessions() {
		// A fresh list each call; later changes to the live set do not show in it.
		List<BridgeSession> out = new ArrayList<>(sessions.size());
		for (BridgeSession s : sessions)
			if (s.isAuthenticated())
				out.add(s);
		return out;
	}

	/** Round-trip time of the first authenticated session, -1 when no session is
	 *  authenticated. */
	public long rttMillis() {
		// Only the first authenticated session in list order is reported, so with several viewer
		// links this is not an aggregate.
		for (BridgeSession s : sessions)
			if (s.isAuthenticated())
				return s.lastRttMillis();
		return -1L;
	}

	/** Combined bulk-backlog across live sessions. */
	public long queuedBulkBytes() {
		long total = 0L;
		// Counts every session, authenticated or not.
		for (BridgeSession s : sessions)
			total += s.queuedBulkBytes();
		return total;
	}

	// --- lifecycle ------------------------------------------------------------

	public synchronized void start(MinecraftServer server) {
		// A second start() while running is ignored, so the server reference is not replaced.
		if (running)
			return;
		running = true;
		serverRef.set(server);
		// One daemon thread runs the heartbeat and the viewer's reconnect attempts;
		// the main server's accept loop gets its own thread.
		scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "ralvovo-link");
			t.setDaemon(true);
			return t;
		});

		if (BridgeConfig.isPlayerRole()) {
			startListener();
		} else if (BridgeConfig.isViewerRole()) {
			// Viewer role only. scheduleWithFixedDelay with an initial delay of 0 tries the
			// connection at once and then 3 seconds after each attempt ends. A blocking connect of
			// up to 5 seconds therefore never lets attempts overlap on the single scheduler
			// thread.
			reconnectTask = scheduler.scheduleWithFixedDelay(this::viewerConnectAttempt,
					0, RECONNECT_PERIOD_SEC, TimeUnit.SECONDS);
		} else {
			RalvoVo.LOGGER.warn("Bridge link not started — unknown role");
			// The unknown-role branch returns with running still true and the scheduler created
			// but idle. stop() shuts it down.
			return;
		}

		// Scheduled at a fixed rate, so sweeps run every 5 s from start regardless of sweep
		// length, on the same single thread as the reconnect attempts.
		heartbeatTask = scheduler.scheduleAtFixedRate(this::tickHeartbeat,
				HEARTBEAT_PERIOD_SEC, HEARTBEAT_PERIOD_SEC, TimeUnit.SECONDS);
		RalvoVo.LOGGER.info("Bridge link started (role={}{})",
				BridgeConfig.ROLE.get(),
				BridgeConfig.isViewerRole() ? ", shard=" + BridgeConfig.SHARD_NAME.get() : "");
	}

	public synchronized void stop() {
		running = false;
		// Cleared first so close callbacks fired below skip their server-thread work. The viewer's
		// presence store is still cleared.
		serverRef.set(null);
		if (heartbeatTask != null) {
			heartbeatTask.cancel(false);
			heartbeatTask = null;
		}
		if (reconnectTask != null) {
			reconnectTask.cancel(false);
			reconnectTask = null;
		}
		if (scheduler != null) {
			// shutdownNow interrupts an in-flight task on the scheduler thread, such as a connect
			// attempt.
			scheduler.shutdownNow();
			scheduler = null;
		}
		closeServerSocket();
		// Each close fires onSessionClosed, which removes the session from the list. The clear()
		// afterwards covers any session whose callback has not yet removed it.
		for (BridgeSession s : sessions)
			s.close();
		sessions.clear();
		RalvoVo.LOGGER.info("Bridge link stopped");
	}

	// --- sending --------------------------------------------------------------

	/** Send a cataloged packet to every session; no-op when there are none. */
	public void send(PacketIds id, byte[] payload) {
		sendTo(sessions, id, payload);
	}

	/** Send to a specific subset of sessions. */
	public void sendTo(Collection<BridgeSession> targets, PacketIds id, byte[] payload) {
		// An empty target set skips framing altogether. The frame is built once and the same byte
		// array is queued to every target.
		if (targets.isEmpty())
			return;
		byte[] frame;
		try {
			frame = Protocol.frame(id, payload);
		} catch (IOException e) {
			RalvoVo.LOGGER.debug("{} send failed: {}", id, e.toString());
			return;
		}
		for (BridgeSession s : targets)
			s.queueFrame(id, frame);
	}

	/** Convenience: target a single session, or the whole roster when it's null. */
	public void sendTo(@Nullable BridgeSession target, PacketIds id, byte[] payload) {
		if (target == null) {
			send(id, payload);
		} else {
			// List.of rejects null, which the branch above has already ruled out.
			sendTo(List.of(target), id, payload);
		}
	}

	// --- typed convenience senders -------------------------------------------

	public void sendPresence(List<PresenceEntry> entries) {
		encodeAndSend(null, PacketIds.PLAYER_PRESENCE,
				() -> PresenceCodec.encode(entries));
	}

	public void sendSound(MirrorSound sound) {
		encodeAndSend(null, PacketIds.SOUND, () -> SoundCodec.encode(sound));
	}

	public void sendTransferQuery(TransferQuery query) {
		encodeAndSend(null, PacketIds.TRANSFER_QUERY, () -> TransferCodec.encodeQuery(query));
	}

	/** Addressed: {@code to} names the asking session (or null for the whole roster). */
	public void sendTransferGrant(BridgeSession to, TransferGrant grant) {
		encodeAndSend(to, PacketIds.TRANSFER_GRANT, () -> TransferCodec.encodeGrant(grant));
	}

	public void sendPetInput(PetInput input) {
		encodeAndSend(null, PacketIds.PET_INPUT, () -> PetCodec.encodeInput(input));
	}

	public void sendAccountAction(AccountAction action) {
		encodeAndSend(null, PacketIds.ACCOUNT_ACTION, () -> AccountCodec.encodeAction(action));
	}

	/** Addressed when {@code to} is non-null, otherwise sent to the whole roster. */
	public void sendAccountSnapshot(@Nullable BridgeSession to, AccountSnapshot snapshot) {
		encodeAndSend(to, PacketIds.ACCOUNT_SNAPSHOT, () -> AccountCodec.encodeSnapshot(snapshot));
	}

	/** Shared guard for the typed senders above: skip work while no session is
	 *  authenticated and log an encode IOException instead of throwing, so call
	 *  sites stay clean. A null target fans out to the whole roster. */
	private void encodeAndSend(@Nullable BridgeSession to, PacketIds id, Encoder encoder) {
		// Skips encoding entirely when no link is authenticated. Frames are still queued to every
		// target, including unauthenticated sessions in the roster.
		if (!isConnected())
			return;
		try {
			sendTo(to, id, encoder.encode());
		} catch (IOException e) {
			RalvoVo.LOGGER.debug("{} encode failed: {}", id, e.toString());
		}
	}

	@FunctionalInterface
	private interface Encoder {
		byte[] encode() throws IOException;
	}

	// --- topology -------------------------------------------------------------

	private void startListener() {
		acceptThread = new Thread(this::acceptLoop, "ralvovo-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	private void acceptLoop() {
		String host = BridgeConfig.BIND_HOST.get();
		int port = BridgeConfig.BIND_PORT.get();
		try (ServerSocket ss = new ServerSocket()) {
			// Published so closeServerSocket() can close it from another thread. That close makes
			// the blocking accept() throw, and because running is already false that IOException
			// is not logged as a failure.
			serverSocket = ss;
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(host, port));
			RalvoVo.LOGGER.info("Bridge listening on {}:{}", host, port);
			while (running) {
				Socket socket = ss.accept();
				// accept() can return after stop() has flipped running. The socket is closed here
				// so no session opens during shutdown.
				if (!running) {
					socket.close();
					break;
				}
				// The size counts unauthenticated sessions too, so slow or failing handshakes hold
				// slots until the auth timeout closes them. Refused sockets are closed and the
				// loop keeps accepting.
				if (sessions.size() >= MAX_SESSIONS) {
					RalvoVo.LOGGER.warn("Bridge: refusing {} — already {} links open",
							socket.getRemoteSocketAddress(), sessions.size());
					socket.close();
					continue;
				}
				try {
					openSession(socket, true);
				} catch (IOException e) {
					RalvoVo.LOGGER.warn("Bridge: couldn't set up link from {}: {}",
							socket.getRemoteSocketAddress(), e.toString());
					socket.close();
				}
			}
		} catch (BindException e) {
			RalvoVo.LOGGER.error("Bridge can't listen on {}:{} — that port is already in use "
					+ "(often it's this server's own server-port). Pick a free port for bindPort here "
					+ "and peerPort on the viewer.", host, port);
		} catch (IOException e) {
			if (running)
				RalvoVo.LOGGER.error("Bridge accept loop failed: {}", e.toString());
		} finally {
			// Runs on every exit, including a bind failure, so a later close sees no socket.
			serverSocket = null;
		}
	}

	private void viewerConnectAttempt() {
		// Only one upstream session is kept. An attempt is skipped while any session exists,
		// including one that has not yet authenticated; the auth timeout in the heartbeat is what
		// clears that one so retries can resume.
		if (!running || !sessions.isEmpty())
			return;
		String host = BridgeConfig.PEER_HOST.get();
		int port = BridgeConfig.PEER_PORT.get();
		Socket socket = new Socket();
		try {
			// 5000 ms connect timeout.
			socket.connect(new InetSocketAddress(host, port), 5000);
			openSession(socket, false);
			RalvoVo.LOGGER.info("Bridge connected to {}:{}", host, port);
		} catch (IOException e) {
			RalvoVo.LOGGER.debug("Bridge connect to {}:{} failed: {}", host, port, e.toString());
			try {
				socket.close();
			} catch (IOException ignored) {
				// nothing more to release
			}
		}
	}

	private void openSession(Socket socket, boolean localIsPlayer) throws IOException {
		BridgeSession next = new BridgeSession(socket, localIsPlayer,
				this::onSessionAuthenticated, this::onSessionClosed);
		// The session is added before start() so that onSessionClosed, which removes it, always
		// finds it even if the link fails immediately.
		sessions.add(next);
		next.start();
		// A stop() that ran while this link was being set up (a connect blocks for up to 5 s)
		// closed only the sessions it saw, so this one closes itself.
		if (!running)
			next.close();
	}

	private void onSessionAuthenticated(BridgeSession s) {
		MinecraftServer server = serverRef.get();
		if (server == null)
			return;
		if (BridgeConfig.isPlayerRole()) { // main: viewers connect in parallel
			// A viewer server that reconnects may still have its old session here;
			// drop that one. Distinct servers sharing a name only get a warning.
			for (BridgeSession other : sessions) {
				// The session being authenticated also sits in the list and is skipped so it
				// cannot match itself.
				if (other == s)
					continue;
				// Same-server matches are closed even if they never authenticated. Their close
				// callback removes them from the list, which is safe to do mid-iteration because
				// it is copy-on-write.
				if (other.sameServerAs(s)) {
					RalvoVo.LOGGER.info("Viewer server '{}' reconnected — dropping its old link", s.name());
					other.close();
				} else if (other.isAuthenticated() && other.name().equalsIgnoreCase(s.name())) {
					RalvoVo.LOGGER.warn("Two viewer servers are both called '{}' ({} and {}) — "
									+ "give each its own shardName so logs and /simp status can tell them apart",
							s.name(), other.remoteAddress(), s.remoteAddress());
				}
			}
			RalvoVo.LOGGER.info("Viewer server '{}' linked from {} ({} linked)",
					s.name(), s.remoteAddress(), sessions().size());
			// Request a presence send so the new viewer gets the current state.
			server.execute(PresencePublisher::requestSend);
		} else if (BridgeConfig.isViewerRole()) { // viewer: single upstream
			server.execute(() -> LinkMonitor.tick(server));
		}
	}

	private void onSessionClosed(BridgeSession s) {
		sessions.remove(s);
		MinecraftServer server = serverRef.get();
		if (BridgeConfig.isPlayerRole()) {
			if (s.wasAuthenticated())
				RalvoVo.LOGGER.info("Viewer server '{}' ({}) unlinked ({} still linked)",
						s.name(), s.remoteAddress(), sessions().size());
			if (server != null)
				server.execute(() -> ViewerRoster.drop(s));
		} else if (BridgeConfig.isViewerRole()) {
			// Cleared on the calling thread, while the puppet, voice and overflow state is cleared
			// on the server thread. With no server running, only the presence store is cleared.
			PresenceStore.get().clear();
			if (server != null)
				server.execute(() -> {
					PuppetManager.clear();
					VoiceBridge.clear();
					ShardOverflow.clear();
				});
		}
	}

	// --- heartbeat ------------------------------------------------------------

	private void tickHeartbeat() {
		for (BridgeSession s : sessions) {
			if (s.isAuthenticated()) {
				// Only authenticated sessions are checked for staleness and sent heartbeats.
				// Unauthenticated ones are judged only by the time since they opened. For example,
				// a session opened 12 s ago that has not authenticated is closed at the next 5 s
				// sweep.
				if (s.millisSinceLastRecv() > STALE_TIMEOUT_MS) {
					RalvoVo.LOGGER.warn("Bridge session with {} stale — closing", s);
					s.close();
				} else {
					s.sendHeartbeat();
				}
			} else if (s.millisSinceOpened() > AUTH_TIMEOUT_MS) {
				RalvoVo.LOGGER.warn("Bridge: {} didn't authenticate in time — closing "
						+ "(same sharedSecret and SIMP Bridge version on both sides?)",
						s.remoteAddress());
				s.close();
			}
		}
	}

	private void closeServerSocket() {
		ServerSocket ss = serverSocket;
		if (ss != null) {
			try {
				ss.close();
			} catch (IOException ignored) {
				// ignored on shutdown
			}
		}
		if (acceptThread != null) {
			// Interrupting does not unblock accept(); the socket close above is what ends the
			// loop.
			acceptThread.interrupt();
			acceptThread = null;
		}
	}
}
