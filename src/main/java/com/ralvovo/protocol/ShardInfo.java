package com.ralvovo.protocol;

/**
 * A linked viewer server: where its viewers connect, how many are on it and its cap ({@code max}
 * 0 = no limit). An empty {@code host} means it takes no viewers from full servers.
 */
public record ShardInfo(String name, String host, int port, int online, int max) {
    /** Whether full viewer servers may send viewers here. */
    public boolean hasRoom() {
        // An empty host never has room, even without a limit. max 0 or below means unlimited.
        return !host.isEmpty() && (max <= 0 || online < max);
    }

    /** Free places; a server without a limit has the most. */
    public int room() {
        // Can go negative when online exceeds max: max 20 with 22 online gives -2.
        return max <= 0 ? Integer.MAX_VALUE : max - online;
    }
}
