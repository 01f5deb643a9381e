package com.ralvovo.player;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** One-shot admission tokens: each UUID+token pair is admitted at most once
 *  before it expires. */
public final class TransferTokenStore {
    private static final TransferTokenStore INSTANCE = new TransferTokenStore();
    /**
     * An entry made at t=0 is admitted until t=120000 inclusive, since expiry checks use >=.
     */
    private static final long TTL_MS = 120_000; // 2 min to finish the transfer

    private final Map<UUID, Entry> byUuid = new ConcurrentHashMap<>();
    private final Map<String, Entry> byToken = new ConcurrentHashMap<>();

    private TransferTokenStore() {}

    public static TransferTokenStore get() { return INSTANCE; }

    public void put(UUID uuid, String name, String token) {
        purgeExpired();
        Entry e = new Entry(uuid, name, token, System.currentTimeMillis() + TTL_MS);
        // A second put for the same UUID replaces its UUID entry and drops the older token.
        Entry old = byUuid.put(uuid, e);
        if (old != null) byToken.remove(old.token);
        byToken.put(token, e);
    }

    /** Consume by token if provided, else by UUID. Returns true if admitted. */
    public boolean consume(UUID uuid, String tokenOrNull) {
        // Expired entries are dropped first, so a stale token is reported as not found rather than
        // matched.
        purgeExpired();
        if (tokenOrNull != null && !tokenOrNull.isEmpty()) {
            // Removing before checking makes a token single-use: a wrong UUID or late arrival
            // still burns it.
            Entry e = byToken.remove(tokenOrNull);
            if (e == null) return false;
            // The UUID index is cleared too, so the same entry cannot be admitted again by UUID
            // alone.
            byUuid.remove(e.uuid);
            return e.uuid.equals(uuid) && e.expiresAt >= System.currentTimeMillis();
        }
        // No token supplied — match by UUID.
        Entry e = byUuid.remove(uuid);
        if (e == null) return false;
        byToken.remove(e.token);
        return e.expiresAt >= System.currentTimeMillis();
    }

    public boolean hasPending(UUID uuid) {
        purgeExpired();
        Entry e = byUuid.get(uuid);
        return e != null && e.expiresAt >= System.currentTimeMillis();
    }

    public void clear() {
        byUuid.clear();
        byToken.clear();
    }

    /**
     * Only byUuid is scanned; put drops a replaced entry's token, so every token is reached here.
     */
    private void purgeExpired() {
        long now = System.currentTimeMillis();
        var it = byUuid.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (e.getValue().expiresAt < now) {
                byToken.remove(e.getValue().token);
                it.remove();
            }
        }
    }

    private record Entry(UUID uuid, String name, String token, long expiresAt) {}
}
