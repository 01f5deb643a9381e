/*
 * Drives a streamer-and-viewer voice chat scenario through panel clicks, commands and direct
 * calls, and checks the results on both sides. Setup starts the host on a free port, joins and
 * attaches Steve, then starts the viewer aimed at that port and waits for its startup line. The
 * static host, viewer and Steve are shared, and the tests run in @Order sequence. Later tests
 * therefore rely on state left by earlier ones, such as the group made at order 3.
 */
package com.ralvovo.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import com.ralvovo.player.PlayerPrefs;
import com.ralvovo.player.ViewerRoster;
import com.ralvovo.player.VoiceInvites;
import com.ralvovo.testing.Servers;
import com.ralvovo.testing.Servers.Peer;
import de.maxhenkel.voicechat.api.Group;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.host.ClientHost;
import standin.host.Host;

/**
 * V1-V8, J2, J14, J20, J21: the streamer Steve's server and client here, the viewer Vic's server and
 * client in their own JVM, linked; each step builds on the one before.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VoiceJobsTest {
    /**
     * Static so one folder serves the whole class: the host uses p and the viewer uses v.
     */
    @TempDir
    static Path dir;
    static Host host;
    static Peer viewer;
    static ServerPlayer steve;
    /**
     * Minecraft's name-based offline UUID for the name Vic, so invites and blocks can refer to the
     * viewer's player by ID.
     */
    static UUID vic = UUID.nameUUIDFromBytes("OfflinePlayer:Vic".getBytes(StandardCharsets.UTF_8));

    @BeforeAll
    static void start() throws Exception {
        int port = Servers.freePort();
        // The viewer gets this port as peerPort, which links the two.
        host = Servers.start(dir.resolve("p"), Dist.CLIENT, "role=player", "bindPort=" + port);
        steve = host.join("Steve", true, false);
        ClientHost.attach(host, steve);
        viewer = new Peer(dir.resolve("v"), List.of("--client", "Vic"), "role=viewer", "peerPort=" + port);
        // No test starts until the viewer is up.
        seen("Server started");
    }

    @AfterAll
    static void stop() throws Exception {
        viewer.close();
        host.stopServer();
    }

    /** Ticks this server until the viewer's output has the text (sending {@code line} each second). */
    static void seen(String text, String... line) throws InterruptedException {
        // A one-element array so the lambda can update it; starting at 0 sends the lines on the
        // first pass.
        long[] next = {0};
        try {
            Servers.tickUntil(host, () -> {
                // After the first pass, lines are re-sent at most once a second until the text
                // shows.
                if (line.length > 0 && System.currentTimeMillis() > next[0]) {
                    next[0] = System.currentTimeMillis() + 1000;
                    for (String l : line) viewer.send(l);
                }
                return viewer.output.stream().anyMatch(l -> l.contains(text));
            }, 40_000);
        } catch (AssertionError e) {
            throw new AssertionError("viewer never printed '" + text + "':\n" + String.join("\n", viewer.output));
        }
    }

    static void act(String... lines) {
        for (String l : lines) {
            Servers.act(host, l);
            // Three host ticks follow each line, so lines apply in order with game time between
            // them.
            for (int i = 0; i < 3; i++) host.tick();
        }
    }

    /**
     * Only what Steve's client renders right now counts.
     */
    static boolean shows(String text) {
        return Minecraft.getInstance().render().lines().stream().anyMatch(l -> l.contains(text));
    }

    static boolean told(ServerPlayer p, String text) {
        return p.messages.stream().anyMatch(m -> m.getString().contains(text));
    }

    @Test
    @Order(1)
    void privacyNoticeOnJoin() {
        assertTrue(told(steve, "Heads up: viewers can hear your voice chat"));
    }

    @Test
    @Order(2)
    void streamerHeardNearHisCopy() throws Exception {
        Servers.tickUntil(host, () -> {
            host.line("speak Steve near");
            // List.contains needs a whole line equal to this text, unlike seen's substring match.
            return viewer.output.contains("[voice entity to Vic] near");
        }, 40_000);
    }

    @Test
    @Order(3)
    void streamerMakesAGroupFromThePanel() {
        act("key G", "click + New group", "click Create and join");
        assertTrue(shows("Made Steve's group and joined it."));
        assertEquals("Steve's group", host.voice.api().getGroup(VoiceBridge.groupOf(steve)).getName());
    }

    @Test
    @Order(4)
    void viewerJoinsTheCopyFromTheVoicePageAndHearsTheGroup() throws Exception {
        viewer.send("key G");
        // Clicking Voice and the screen command repeat each second until the group is listed.
        seen("[LIVE] Steve's group", "click Voice", "screen");
        viewer.send("click [LIVE] Steve's group");
        UUID group = VoiceBridge.groupOf(steve);
        // Steve speaks only once the roster lists a listener for the group.
        Servers.tickUntil(host, () -> !ViewerRoster.listening(group).isEmpty(), 20_000);
        host.line("speak Steve in group");
        seen("[voice static to Vic] in group");
    }

    @Test
    @Order(5)
    void voiceHudsShowListenersAndGroup() throws Exception {
        Servers.tickUntil(host, () -> shows("Viewers listening") && shows("Vic"), 10_000);
        seen("LIVE · Steve's group", "screen");
    }

    @Test
    @Order(6)
    void invitedViewerTalksBackAndKickedOneDoesNot() throws Exception {
        Servers.tickUntil(host, () -> shows("Viewers listening (1)"), 5_000);
        act("click Let talk");
        assertTrue(shows("Vic can talk to your voice group."));
        seen("You've been invited to talk in [LIVE] Steve's group");
        Servers.tickUntil(host, () -> {
            viewer.send("speak Vic hello");
            return !host.voice.heardBy(steve.getUUID()).isEmpty();
        }, 20_000);
        Servers.tickUntil(host, () -> shows("mic"), 5_000);

        act("as Steve simp voice kick Vic");
        assertTrue(told(steve, "Vic can no longer talk to your group."));
        // Baseline: anything Vic says after the kick must leave this count unchanged.
        int heard = host.voice.heardBy(steve.getUUID()).size();
        viewer.send("speak Vic after kick");
        long end = System.currentTimeMillis() + 2000;
        // Keeps ticking for two seconds so a late packet could still arrive; the 5 seconds only
        // caps the wait.
        Servers.tickUntil(host, () -> System.currentTimeMillis() > end, 5_000);
        assertEquals(heard, host.voice.heardBy(steve.getUUID()).size());
    }

    @Test
    @Order(7)
    void muteAndListAndBlockedInvite() {
        VoiceInvites.invite(steve.getUUID(), vic);
        act("as Steve simp voice mute", "as Steve simp voice list");
        assertTrue(told(steve, "Viewers who can talk to your group (muted): Vic"));
        // While Steve is muted, allowedFor is empty for him.
        assertTrue(VoiceInvites.allowedFor(List.of(steve.getUUID())).isEmpty());
        // After blocking Vic, the fresh invite must be refused.
        PlayerPrefs.get().of(steve.getUUID()).blocked.add(vic.toString());
        act("as Steve simp voice kick Vic", "as Steve simp voice invite Vic");
        assertTrue(told(steve, "You've blocked Vic"));
        assertTrue(VoiceInvites.invitedBy(steve.getUUID()).isEmpty());
    }

    @Test
    @Order(8)
    void groupRules() {
        // 25 characters is one over the limit of 24; the 33 below is one over 32.
        assertEquals("Group names are 1–24 characters.", VoiceBridge.create(steve, "x".repeat(25), "open", ""));
        assertEquals("Passwords are at most 32 characters.", VoiceBridge.create(steve, "Pw", "open", "p".repeat(33)));
        // Null means success; Steve now holds the password group Pw.
        assertNull(VoiceBridge.create(steve, "Pw", "isolated", "secret"));
        UUID pw = VoiceBridge.groupOf(steve);
        ServerPlayer alex = host.join("Alex", false, false);
        assertEquals("Wrong password.", VoiceBridge.joinGroup(alex, pw, "guess"));
        assertNull(VoiceBridge.joinGroup(alex, pw, "secret"));
        // Made in the voice service, so the panel neither lists it nor can check its password.
        Group svc = host.voice.createGroup(alex, "Own", Group.Type.NORMAL, "x", true);
        assertTrue(VoiceBridge.groupsFor(steve).stream().noneMatch(g -> g.id().equals(svc.getId())));
        assertTrue(VoiceBridge.joinGroup(steve, svc.getId(), "x").contains("set in voice chat itself"));
        VoiceBridge.leave(alex);
        assertEquals("That group is gone.", VoiceBridge.joinGroup(steve, svc.getId(), "x"));
    }

    @Test
    @Order(9)
    void streamerJoinsAnotherPlayersGroupFromThePanel() {
        act("key esc", "group Alex Den", "key G", "click Den", "click Join");
        assertTrue(shows("Joined."));
        assertEquals("Den", host.voice.api().getGroup(VoiceBridge.groupOf(steve)).getName());
        // A password set on the panel is checked there: Alex joins Safe in voice chat, Steve leaves it
        // and comes back, once with a wrong password.
        act("click + New group", "click Group name", "key END");
        // Thirteen backspaces erase the prefilled name Steve's group, which is 13 characters,
        // before Safe is typed.
        act(Collections.nCopies(13, "key BACKSPACE").toArray(String[]::new));
        act("type Safe", "click Password", "type secret", "click Create and join", "group Alex Safe secret",
                "click Leave", "click Safe", "click Password", "type guess", "click Join");
        assertTrue(shows("Wrong password."));
        act("click Password", "key END");
        // Five backspaces erase guess, the wrong password typed above.
        act(Collections.nCopies(5, "key BACKSPACE").toArray(String[]::new));
        act("type secret", "click Join");
        assertEquals("Safe", host.voice.api().getGroup(VoiceBridge.groupOf(steve)).getName());
        // A password set in voice chat's own screen can't be checked here: the panel says so.
        act("group Alex Vault secret", "key esc", "key G", "click Vault");
        assertTrue(shows("Its password was set in"));
    }
}
