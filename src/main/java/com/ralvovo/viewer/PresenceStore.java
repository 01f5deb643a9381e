package com.ralvovo.viewer;

import com.ralvovo.protocol.PresenceEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The viewer server's view of who is playing: the latest presence snapshot.
 * Every change bumps the revision and marks the lobby sidebar dirty.
 */
public final class PresenceStore {
    private static final PresenceStore INSTANCE = new PresenceStore();

    /**
     * Always holds an immutable list, so readers may iterate snapshot() without copying it.
     */
    private final AtomicReference<List<PresenceEntry>> snapshot = new AtomicReference<>(List.of());
    private volatile long revision;

    private PresenceStore() {}

    public static PresenceStore get() {
        return INSTANCE;
    }

    public void replace(List<PresenceEntry> entries) {
        snapshot.set(List.copyOf(entries));
        // revision++ on a volatile is not atomic; concurrent writers could lose a bump, though the
        // sidebar is also marked dirty.
        revision++;
        // Marks the sidebar dirty as well, so a refresh happens even when a revision read
        // coincides.
        LobbySidebar.markDirty();
    }

    public void clear() {
        snapshot.set(List.of());
        revision++;
        LobbySidebar.markDirty();
    }

    public List<PresenceEntry> snapshot() {
        return snapshot.get();
    }

    /** Bumps on every replace/clear — cheap change detection. */
    public long revision() {
        return revision;
    }

    /** Names sorted case-insensitively for display. */
    public List<String> names() {
        List<PresenceEntry> list = snapshot.get();
        // Returns a shared empty list when nothing is present; otherwise a fresh, sorted and
        // mutable list, leaving the snapshot's own order for the sidebar.
        if (list.isEmpty()) return List.of();
        List<String> names = new ArrayList<>(list.size());
        for (PresenceEntry e : list) names.add(e.name());
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }
}
