package com.ralvovo.twitch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.ralvovo.account.Account;
import com.ralvovo.config.BridgeConfig;
import com.ralvovo.player.AccountActions;
import com.ralvovo.player.AccountStore;
import com.ralvovo.player.MenuExtras;
import com.ralvovo.protocol.AccountAction;
import com.ralvovo.testing.Servers;
import com.ralvovo.testing.Servers.Peer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.host.Host;
import standin.twitch.TwitchStandIn;

/**
 * TW1-TW6, J5, J18, J19: the player server (Twitch on) here, pointed at the Twitch stand-in; viewer
 * Ann's client on a viewer server (Peer); streamer "Streamer" on the player server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TwitchTest {
    @TempDir
    static Path dir;
    static TwitchStandIn tw;
    static Host player;
    static Peer ann;
    static ServerPlayer streamer;

    @BeforeAll
    static void start() throws Exception {
        tw = TwitchStandIn.start(0);
        tw.addClient("cid", "");
        tw.deviceInterval(0);
        tw.setSystemProperties();
        int port = Servers.freePort();
        // These values drive the numbers later on. With gemsPerBit 0.5, 100 bits gives 50 gems and
        // 40 bits gives 20. liveOnly makes the offline cheer in errorPaths be refused. The
        // channels list is written unquoted because it matches writeConfig's list pattern.
        player = Servers.start(dir.resolve("p"), Dist.DEDICATED_SERVER, "role=player", "bindPort=" + port,
                "clientId=cid", "channels=[\"streamy\"]", "gemsPerBit=0.5", "liveOnly=true");
        streamer = player.join("Streamer", true, false);
        ann = new Peer(dir.resolve("v"), List.of("--client", "Ann"), "role=viewer", "peerPort=" + port);
        // Up to 60 s, because the peer starts a whole JVM before its link authenticates.
        ann.await("Bridge link authenticated", 60_000);
        see("Twitch & Gems", "key G");
    }

    @AfterAll
    static void stop() throws Exception {
        ann.close();
        player.stopServer();
        tw.stop();
    }

    /** Sends Ann's client lines, then shows her screen until it has {@code expect}; what it showed since. */
    static String see(String expect, String... lines) throws Exception {
        // Records the output size first, so only lines produced after these inputs are searched.
        int from = ann.output.size();
        for (String l : lines) ann.send(l);
        // A one-element array lets the lambda move the next screen-request time, since captured
        // locals must be effectively final.
        long[] next = {0};
        try {
            Servers.tickUntil(player, () -> {
                // Requests a screen dump at most every 400 ms, while tickUntil ticks the player
                // server about every 10 ms.
                if (System.currentTimeMillis() > next[0]) {
                    ann.send("screen");
                    next[0] = System.currentTimeMillis() + 400;
                }
                return since(from).contains(expect);
            }, 20_000);
        } catch (AssertionError e) {
            // Replaces tickUntil's generic timeout message with everything Ann's client printed,
            // for diagnosis.
            throw new AssertionError("no '" + expect + "' in:\n" + since(from));
        }
        return since(from);
    }

    static String since(int from) {
        return String.join("\n", ann.since(from));
    }

    static String code(String screen) {
        // Matches the eight capital letters after "Code: ", as on the gems page and in the
        // streamer command, or after "enter code ", as on the admin Auth Twitch screen.
        Matcher m = Pattern.compile("(?:Code: |enter code )([A-Z]{8})").matcher(screen);
        assertTrue(m.find(), screen);
        return m.group(1);
    }

    static String pending() {
        List<String> codes = tw.pendingCodes();
        return codes.get(codes.size() - 1).split(" ")[0];
    }

    static Account acc(String name) {
        return AccountStore.get().get(AccountStore.get().findByName(name));
    }

    static String streamerRuns(String command) {
        // Collects only the chat messages the streamer received from this command onward.
        int from = streamer.messages.size();
        player.line("as Streamer " + command);
        return String.join("\n", streamer.messages.subList(from, streamer.messages.size()).stream()
                .map(c -> c.getString()).toList());
    }

    /** Settles what the EventSub socket handed to the server thread. */
    static void cheer(String from, long bits) throws Exception {
        int before = TwitchEventLog.get().recentForReview(false, 500).size();
        assertEquals(1, tw.cheer("streamy", from, bits));
        Servers.tickUntil(player, () -> TwitchEventLog.get().recentForReview(false, 500).size() > before, 10_000);
    }

    static String lastEvent() {
        // The newest review entry, formatted as "outcome: detail".
        JsonObject e = TwitchEventLog.get().recentForReview(false, 1).get(0);
        return e.get("outcome").getAsString() + ": " + e.get("detail").getAsString();
    }

    @Test
    @Order(1)
    void tw4StreamerAuthorisesWithTheCommandAndTw5ShowsTheSession() throws Exception {
        // The first run starts the device flow and asks to be run again. The second run, after
        // approval as streamy, completes it and leaves three EventSub subscriptions.
        String first = streamerRuns("simp twitch auth");
        assertTrue(first.contains("run /simp twitch auth again"), first);
        assertTrue(tw.approve(code(first), "streamy"));
        assertEquals("Authorized streamer streamy for Bits rewards.", streamerRuns("simp twitch auth"));
        Servers.tickUntil(player, () -> TwitchService.get().anyConnected(), 10_000);
        assertEquals(3, tw.subscriptions().size());
        assertTrue(TwitchTokenStore.get().all().values().stream().anyMatch(t -> t.login.equals("streamy")));
        assertTrue(streamerRuns("simp twitch status").contains(
                "Twitch configured: true · EventSub sessions: 1 · connected: true · gems/bit: 0.5"));
    }

    @Test
    @Order(2)
    void j5ViewerLinksTwitchOnTheGemsPage() throws Exception {
        String shown = see("Code: ", "click Twitch & Gems", "click Link Twitch");
        assertTrue(tw.approve(code(shown), "annfan"));
        shown = see("Linked · Bits earn gems", "click Check");
        assertTrue(shown.contains("[toast] SIMP: Linked Twitch as annfan."), shown);
        assertEquals("annfan", acc("Ann").twitchLogin);
    }

    @Test
    @Order(3)
    void tw6CheerGivesGemsOnceAndAnUnlinkedChatterIsHeldUntilTheyLink() throws Exception {
        // The channel must be live before cheering, because liveOnly is set.
        tw.live("streamy", true);
        Servers.tickUntil(player, () -> TwitchRewards.isLive(tw.user("streamy")), 10_000);
        long gems = acc("Ann").gems;
        cheer("annfan", 100);
        assertEquals(gems + 50, acc("Ann").gems);
        see("+50 gems from Twitch Bits!");
        // Redelivering the same message must be logged as a duplicate and must leave the balance
        // at +50.
        assertEquals(1, tw.redeliverLast());
        Servers.tickUntil(player, () -> lastEvent().equals("duplicate: already credited"), 10_000);
        assertEquals(gems + 50, acc("Ann").gems);
        cheer("anonymous", 100);
        assertEquals("anonymous: anonymous cheer ignored", lastEvent());

        // Bob has no linked account, so his 40 bits are held. Linking through direct
        // AccountActions calls claims them: 40 × 0.5 = 20 gems, after which nothing is left to
        // claim.
        cheer("bobfan", 40);
        assertEquals("held: unlinked — held for claim", lastEvent());
        UUID bob = UUID.randomUUID();
        AccountActions.handle(player.server, new AccountAction(bob, "Bob", "twitch.link.start", "{}"));
        assertTrue(tw.approve(pending(), "bobfan"));
        AccountActions.handle(player.server, new AccountAction(bob, "Bob", "twitch.link.poll", "{}"));
        assertEquals("bobfan", AccountStore.get().get(bob).twitchLogin);
        assertEquals(20, AccountStore.get().get(bob).gems);
        assertTrue(HeldCheers.get().claim(tw.user("bobfan")).isEmpty());
        assertEquals("credited: Twitch Bits ×40 on streamy", lastEvent());
    }

    @Test
    @Order(4)
    void j18EventsReviewAndJ19AdminAuthorisesTheChannel() throws Exception {
        player.line("simp staff set Ann admin");
        // Ticks for about a second after the staff change, and then reopens the menu with esc and
        // G so that Mod Tools appears.
        long t = System.currentTimeMillis() + 1000;
        Servers.tickUntil(player, () -> System.currentTimeMillis() > t, 5000);
        see("Mod Tools", "key esc", "key G");
        String shown = see("anonymous cheer ignored", "click Mod Tools", "click Events");
        // The review list must not show the held entry from test 3.
        assertFalse(shown.contains("held for claim"), shown);
        shown = see("enter code", "click Accounts", "click Ann", "click Staff", "click Auth Twitch");
        assertTrue(tw.approve(code(shown), "streamy"));
        see("[toast] SIMP: Authorized streamer streamy for Bits rewards.", "click Twitch & Gems", "click Check");
        Servers.tickUntil(player, () -> TwitchService.get().anyConnected(), 10_000);
        // Re-authorising the already authorised channel through the admin screen still leaves
        // exactly one session.
        assertEquals(1, TwitchService.get().sessionCount());
    }

    @Test
    @Order(5)
    void errorPaths() throws Exception {
        // Bob was created in test 3.
        UUID bob = AccountStore.get().findByName("Bob");
        // The channel goes offline: with liveOnly a cheer is refused.
        tw.live("streamy", false);
        Servers.tickUntil(player, () -> !TwitchRewards.isLive(tw.user("streamy")), 10_000);
        long gems = acc("Ann").gems;
        cheer("annfan", 100);
        assertEquals("rejected: channel not live", lastEvent());
        assertEquals(gems, acc("Ann").gems);
        // A channel not in the list: its cheers and its streamer's authorisation are refused.
        TwitchRewards.onCheer("m-other", "1", "x", false, "2", "otherguy", 100);
        assertEquals("rejected: channel not approved", lastEvent());
        TwitchService.get().streamerAuthStart(bob);
        assertTrue(tw.approve(pending(), "otherguy"));
        assertEquals("!Twitch login otherguy is not in the approved channels list.", TwitchService.get().pollDevice(bob));
        assertFalse(TwitchTokenStore.get().all().values().stream().anyMatch(t -> t.login.equals("otherguy")));
        // A Twitch account links to one player only.
        TwitchService.get().linkStart(bob);
        assertTrue(tw.approve(pending(), "annfan"));
        assertEquals("!That Twitch account is already linked to Ann.", TwitchService.get().pollDevice(bob));
        // No clientId: Twitch is off.
        BridgeConfig.TWITCH_CLIENT_ID.set("");
        try {
            assertEquals("!Twitch isn't configured on this server.", TwitchService.get().linkStart(bob));
            assertTrue(MenuExtras.build(bob, null).contains("\"twitchConfigured\":false"));
        } finally {
            BridgeConfig.TWITCH_CLIENT_ID.set("cid");
        }
        // The refused and failed flows above must leave no pending device authorisation for Bob.
        assertNull(TwitchDeviceAuth.getPending(bob));
    }

    @Test
    @Order(6)
    void tw3ViewerUnlinksOnTheGemsPage() throws Exception {
        String shown = see("Not linked", "click Twitch & Gems", "click Unlink", "click Unlink");
        assertTrue(shown.contains("[toast] SIMP: Unlinked Twitch account annfan."), shown);
        assertFalse(acc("Ann").isTwitchLinked());
        // A second unlink, with nothing linked, must report an error.
        assertEquals("!No Twitch account is linked.", TwitchService.get().unlink(AccountStore.get().findByName("Ann")));
    }

    @Test
    @Order(7)
    void tw1ServiceStopsAndStartsWithTheServer() throws Exception {
        // The messageId of a credited cheer from test 3. It must still be recognised as processed
        // after the restart.
        String credited = TwitchEventLog.get().recentForReview(false, 500).stream()
                .filter(e -> e.get("outcome").getAsString().equals("credited")).findFirst().orElseThrow()
                .get("messageId").getAsString();
        // The stored token expires while the server is down: the session refreshes it on start.
        String old = TwitchTokenStore.get().all().values().iterator().next().accessToken;
        tw.expireToken(old);
        player.stopServer();
        assertEquals(0, TwitchService.get().sessionCount());
        Servers.tickUntil(player, () -> tw.sessionCount() == 0, 10_000);
        player.startServer();
        Servers.tickUntil(player, () -> TwitchService.get().anyConnected() && tw.subscriptions().size() == 3, 10_000);
        assertEquals("credited", TwitchEventLog.get().alreadyProcessed(credited));
        // The stored token must differ from the expired one, showing that the new session
        // refreshed it.
        assertFalse(TwitchTokenStore.get().all().values().iterator().next().accessToken.equals(old));
    }
}
