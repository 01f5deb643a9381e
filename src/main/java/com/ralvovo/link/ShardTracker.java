package com.ralvovo.link;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** Per-subsystem filter: which live sessions has this tracker not yet seen? */
public final class ShardTracker {
    /**
     * Identity set, so a session counts as known only while that same object is live; an equal but
     * distinct object counts as new.
     */
    private final Set<BridgeSession> known =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * @return the live sessions added since the previous call.
     */
    public List<BridgeSession> fresh() {
        List<BridgeSession> live = BridgeLink.get().sessions();
        // Dropping departed sessions first means a session that leaves and returns is reported
        // again.
        known.retainAll(live);                 // forget the ones that left
        List<BridgeSession> out = new ArrayList<>(0);
        for (BridgeSession s : live) {
            if (known.add(s)) {
                out.add(s);
            }
        }
        // Empty when nothing joined; a second call with no change also returns empty.
        return out;
    }
}
