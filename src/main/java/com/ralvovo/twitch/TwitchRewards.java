package com.ralvovo.twitch;

import com.ralvovo.RalvoVo;
import com.ralvovo.account.Account;
import com.ralvovo.config.BridgeConfig;
import com.ralvovo.player.AccountActions;
import com.ralvovo.player.AccountStore;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Turns Bits cheers into gems. Pure credit logic — no HTTP, no Minecraft server (except to
 * read link state via {@link AccountStore}).
 *
 * <p>Cheers are checked against {@link com.ralvovo.twitch.TwitchEventLog#alreadyProcessed}
 * so an EventSub redelivery can't double-credit. Anonymous cheers are skipped and recorded;
 * cheers from accounts that aren't linked to a Simp Bridge user are held until they link.
 */
public final class TwitchRewards {

    private TwitchRewards() {}

    /** Per-broadcaster live flags for the current session. */
    private static final Map<String, Boolean> LIVE = new ConcurrentHashMap<>();

    /** Wipe per-session state (live flags). */
    public static void clear() {
        LIVE.clear();
    }

    /**
     * A null or empty id is dropped, so isLive for it reads false whenever the live-only option is
     * on.
     */
    public static void setLive(String broadcasterId, boolean live) {
        if (broadcasterId == null || broadcasterId.isEmpty()) return;
        LIVE.put(broadcasterId, live);
    }

    public static boolean isLive(String broadcasterId) {
        // With the live-only option off every broadcaster counts as live; with it on, a
        // broadcaster never flagged by setLive counts as offline.
        if (!BridgeConfig.TWITCH_LIVE_ONLY.get()) return true;
        return LIVE.getOrDefault(broadcasterId, false);
    }

    /** Approved channel logins, parsed once per call (config list is small). */
    public static Set<String> approvedLogins() {
        // Entries are trimmed and lowercased so config spelling and case don't matter; blank
        // entries are skipped and duplicates collapse into one.
        java.util.Set<String> out = new java.util.HashSet<>();
        for (String s : BridgeConfig.TWITCH_CHANNELS.get()) {
            if (s != null && !s.isBlank()) out.add(s.trim().toLowerCase(Locale.ROOT));
        }
        return out;
    }

    public static boolean channelApproved(String login) {
        if (login == null || login.isEmpty()) return false;
        Set<String> approved = approvedLogins();
        // An empty approved list approves nothing, so with no channels configured every cheer and
        // every streamer auth is rejected.
        return !approved.isEmpty() && approved.contains(login.toLowerCase(Locale.ROOT));
    }

    /** {@code bits} → gems, rounded to nearest whole and clamped ≥ 0. */
    public static long gemsForBits(long bits) {
        // Zero or negative bits yield zero gems without reading the rate.
        if (bits <= 0) return 0L;
        // Rounds half up, e.g. 150 bits at 0.01 gems per bit is 1.5, giving 2 gems; the max keeps
        // a negative configured rate from producing a debit.
        return Math.max(0L, Math.round((double) bits * BridgeConfig.TWITCH_GEMS_PER_BIT.get()));
    }

    /**
     * Handle one Bits cheer.
     *
     * @param messageId    EventSub message id — primary dedup
     * @param chatterUserId chatter's Twitch user id (may be blank when {@code anonymous})
     * @param chatterLogin chatter's Twitch login
     * @param anonymous    cheerer hid their identity — no reward
     * @param broadcasterId streamer id
     * @param broadcasterLogin streamer login (for display + channel-approval check)
     * @param bits         amount cheered
     */
    public static void onCheer(String messageId, @Nullable String chatterUserId, @Nullable String chatterLogin,
            boolean anonymous, String broadcasterId, String broadcasterLogin, long bits) {
        // Without a message id there is no dedup key, so the cheer is recorded under an empty id
        // and nothing is credited.
        if (messageId == null || messageId.isEmpty()) {
            TwitchEventLog.get().record("", "error", "missing message id", chatterUserId, broadcasterLogin, bits, 0L, null);
            return;
        }
        // Dedup runs before every other gate, so a redelivered message only ever logs "duplicate",
        // even if it was first rejected or held.
        String prev = TwitchEventLog.get().alreadyProcessed(messageId);
        if (prev != null) {
            TwitchEventLog.get().record(messageId, "duplicate", "already " + prev,
                    chatterUserId, broadcasterLogin, bits, 0L, null);
            return;
        }
        // Approved channel only — otherwise a stranger bitting on a stream we don't run shouldn't affect gems.
        if (!channelApproved(broadcasterLogin)) {
            TwitchEventLog.get().record(messageId, "rejected", "channel not approved",
                    chatterUserId, broadcasterLogin, bits, 0L, null);
            return;
        }
        // Live gate: when the live-only config option is on, the channel must be live.
        if (!isLive(broadcasterId)) {
            TwitchEventLog.get().record(messageId, "rejected", "channel not live",
                    chatterUserId, broadcasterLogin, bits, 0L, null);
            return;
        }
        // Anonymous cheers don't give us anyone to credit.
        if (anonymous || chatterUserId == null || chatterUserId.isEmpty()) {
            TwitchEventLog.get().record(messageId, "anonymous", "anonymous cheer ignored",
                    null, broadcasterLogin, bits, 0L, null);
            return;
        }
        long gems = gemsForBits(bits);
        // Small cheers can round down to zero gems; they are rejected rather than held.
        if (gems <= 0) {
            TwitchEventLog.get().record(messageId, "rejected", "zero gems for bits",
                    chatterUserId, broadcasterLogin, bits, 0L, null);
            return;
        }
        UUID accountId = AccountStore.get().findByTwitchUserId(chatterUserId);
        if (accountId == null) {
            // Hold the cheer until the viewer links; claimed on link.
            HeldCheers.get().hold(chatterUserId, messageId, broadcasterLogin, bits);
            TwitchEventLog.get().record(messageId, "held", "unlinked — held for claim",
                    chatterUserId, broadcasterLogin, bits, gems, null);
            RalvoVo.LOGGER.info("Held {} bits ({} gems) for unlinked Twitch {}", bits, gems, chatterLogin);
            return;
        }
        // credit repeats the dedup check on this path; the earlier check in this method already
        // returned for known ids.
        credit(accountId, messageId, chatterUserId, broadcasterLogin, bits, gems);
    }

    /**
     * Credit any held cheers for {@code twitchUserId} to {@code accountId}. Called from the
     * link flow on a successful link. Already-credited messages are filtered out by the dedup.
     */
    public static void claimHeld(UUID accountId, String twitchUserId) {
        // claim presumably takes these entries out of the store, so a cheer skipped below is not
        // retried later.
        List<HeldCheers.Held> held = HeldCheers.get().claim(twitchUserId);
        for (HeldCheers.Held h : held) {
            String prev = TwitchEventLog.get().alreadyProcessed(h.messageId);
            // Only ids with no prior status, or one recorded as "held" or "unlinked", may be
            // credited; any other status means the message was already settled.
            if (prev != null && !"held".equals(prev) && !"unlinked".equals(prev)) continue;
            long gems = gemsForBits(h.bits);
            // The rate may have dropped since the hold, leaving a cheer worth zero gems; it is
            // skipped without a log entry.
            if (gems <= 0) continue;
            // Held entries without a message id get a synthetic one based on their time.
            String id = h.messageId.isEmpty() ? "held-" + h.time : h.messageId;
            // fromHold is true so credit skips its dedup; the id is already recorded as "held",
            // which would otherwise be taken as a duplicate.
            credit(accountId, id, twitchUserId, h.channel, h.bits, gems, true);
        }
    }

    private static void credit(UUID accountId, String messageId, String twitchUserId,
            String channel, long bits, long gems) {
        credit(accountId, messageId, twitchUserId, channel, bits, gems, false);
    }

    private static void credit(UUID accountId, String messageId, String twitchUserId,
            String channel, long bits, long gems, boolean fromHold) {
        // Without this check a redelivery racing the first delivery could be credited twice;
        // claimed holds bypass it, relying on the filter in claimHeld.
        if (!fromHold) {
            String prev = TwitchEventLog.get().alreadyProcessed(messageId);
            if (prev != null) {
                TwitchEventLog.get().record(messageId, "duplicate", "already " + prev,
                        twitchUserId, channel, bits, 0L, accountId.toString());
                return;
            }
        }
        Account account = AccountStore.get().get(accountId);
        // A missing account still gets credited, under an empty name.
        String name = account == null ? "" : account.name;
        String reason = "Twitch Bits ×" + bits + " on " + channel;
        // When addGems fails the message is logged as "error", and that status blocks any later
        // redelivery from retrying it.
        if (!AccountStore.get().addGems(accountId, name, gems, reason)) {
            TwitchEventLog.get().record(messageId, "error", "addGems failed",
                    twitchUserId, channel, bits, gems, accountId.toString());
            return;
        }
        TwitchEventLog.get().record(messageId, "credited", reason,
                twitchUserId, channel, bits, gems, accountId.toString());
        // Notify the recipient.
        AccountActions.push(accountId,
                "+" + gems + " gems from Twitch Bits!", (byte) 2);
        RalvoVo.LOGGER.info("Credited {} gems to {} for {} bits on {}", gems, name, bits, channel);
    }
}
