/*
 * Exercises accounts, gems and staff roles on a player server in this JVM, with Ann and Bob
 * joining through a viewer Peer. Before the server starts, a legacy pet_unlocks.json with one
 * entry for OLD is written so the first load migrates it; the daily bonus is 20, with a streak
 * bonus of 5 capped at 7. The tests run in @Order and share the account store, the staff store and
 * the audit file, so balances carry over from test to test (Ann 20, 70, 170, 0, 5; Bob 20, then
 * 5). The last two tests damage files on disk to check that the stores leave files they cannot use
 * untouched. The helpers run commands as the console or a player, call AccountActions directly,
 * and poll the viewer for Ann's replies.
 */
package com.ralvovo.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvovo.account.Account;
import com.ralvovo.account.Species;
import com.ralvovo.protocol.AccountAction;
import com.ralvovo.testing.Servers;
import com.ralvovo.testing.Servers.Peer;
import net.minecraft.commands.CommandSourceStack;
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

/** A1-A7, X1-X7 on the player server (here); viewers Ann and Bob join a viewer server (Peer). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountsTest {
    /**
     * A fixed UUID used as the key of the legacy unlock entry.
     */
    static final UUID OLD = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    @TempDir
    static Path dir;
    static Host player;
    static Peer viewer;
    static Path data;

    @BeforeAll
    static void start() throws Exception {
        int port = Servers.freePort();
        data = dir.resolve("p/world/ralvovo");
        Files.createDirectories(data);
        // Written before the server starts so the first load migrates it; type 1 becomes CAT.
        Files.writeString(data.resolve("pet_unlocks.json"), "{\"" + OLD + "\":{\"name\":\"Old\",\"type\":1}}");
        player = Servers.start(dir.resolve("p"), Dist.DEDICATED_SERVER, "role=player", "bindPort=" + port,
                "dailyBonus=20", "dailyStreakBonus=5", "dailyStreakMax=7");
        viewer = new Peer(dir.resolve("v"), "role=viewer", "peerPort=" + port);
        // Ann and Bob join only once the viewer is authenticated, so their joins reach the player
        // server.
        viewer.await("Bridge link authenticated", 60_000);
        viewer.send("join Ann");
        viewer.send("join Bob");
        // Their accounts exist once the player server has handled the joins.
        Servers.tickUntil(player, () -> id("Ann") != null && id("Bob") != null, 20_000);
    }

    @AfterAll
    static void stop() throws Exception {
        viewer.close();
        player.stopServer();
    }

    static UUID id(String name) {
        return AccountStore.get().findByName(name);
    }

    static Account acc(String name) {
        return AccountStore.get().get(id(name));
    }

    /** Runs a command as the console (or as a player) and returns its replies. */
    static String run(ServerPlayer as, String command) {
        // The console (as == null) runs at permission level 4 as "Server"; a player runs at level
        // 2 under its profile name.
        CommandSourceStack src = new CommandSourceStack(player.server, as, as == null ? 4 : 2,
                as == null ? "Server" : as.getGameProfile().getName());
        player.server.getCommands().performPrefixedCommand(src, command);
        // Successes and failures are joined with no separator, so each test expects one kind only.
        return String.join("\n", src.successes) + String.join("\n", src.failures);
    }

    static long auditLines() throws Exception {
        Path f = data.resolve("staff_audit.jsonl");
        // 0 while no audited action has happened and the file does not exist yet.
        return Files.exists(f) ? Files.readAllLines(f).size() : 0;
    }

    /**
     * Ticks the player, asking the viewer as Ann now and then, until the viewer answers {@code line}:
     * Ann's account came back to the viewer after the player handled her last join.
     */
    static void viewerAnswersAnn(String line) throws InterruptedException {
        // A one-element array so the lambda can move the next ask time forward.
        long[] askAt = {0};
        Servers.tickUntil(player, () -> {
            if (viewer.output.stream().anyMatch(l -> l.contains("[to Ann] " + line))) return true;
            if (System.currentTimeMillis() >= askAt[0]) {
                // Asks again at most every 250 ms until the answer appears or 10 s pass.
                viewer.send("as Ann simp gems");
                askAt[0] = System.currentTimeMillis() + 250;
            }
            return false;
        }, 10_000);
    }

    static void act(String who, String action, String args) {
        // Skips the network: builds the action from the account's id and name and handles it at
        // once on the player server. args is a JSON string.
        AccountActions.handle(player.server, new AccountAction(id(who), who, action, args));
    }

    @Test
    @Order(1)
    void a1LegacyUnlocksMigrateAndAccountsPersist() throws Exception {
        Account old = AccountStore.get().get(OLD);
        assertEquals("Old", old.name);
        assertEquals(Species.CAT, old.pets.get(0).species());
        assertTrue(Files.exists(data.resolve("pet_unlocks.json.migrated")));
        assertTrue(Files.readString(data.resolve("accounts.json")).contains("\"Ann\""));
        // The day-1 bonus was written to the gem ledger when Ann first joined.
        assertTrue(Files.readString(data.resolve("gem_ledger.jsonl")).contains("Daily bonus (day 1)"));
    }

    @Test
    @Order(2)
    void a2DailyBonusOncePerDayThenStreak() throws Exception {
        // 20 is the day-1 bonus alone.
        assertEquals(20, acc("Ann").gems);
        viewer.send("leave Ann");
        viewer.send("join Ann"); // same UTC day: nothing more
        viewerAnswersAnn("You have 20 gems.");
        Account ann = acc("Ann");
        // Moves the last bonus back one UTC day with a streak of 9, so the next join counts as day
        // 10.
        ann.lastDailyDay = LocalDate.now(ZoneOffset.UTC).toEpochDay() - 1;
        ann.dailyStreak = 9;
        viewer.send("leave Ann");
        viewer.send("join Ann"); // day 10 of a streak, capped at 7: 20 + 6 * 5
        Servers.tickUntil(player, () -> acc("Ann").gems > 20, 20_000);
        // 20 + 50 = 70; the day-10 bonus is paid at the day-7 cap.
        assertEquals(70, acc("Ann").gems);
        assertEquals(10, acc("Ann").dailyStreak);
        // Two ledger entries: the day-1 bonus and the day-10 bonus.
        assertEquals(2, acc("Ann").history.size());
        viewerAnswersAnn("You have 70 gems."); // Ann's account is back on the viewer
    }

    @Test
    @Order(3)
    void a5a6a7GemCommandsAndTheirErrors() throws Exception {
        // 70 + 100 = 170. The reason is prefixed with the console's name.
        assertEquals("Ann now has 170 gems.", run(null, "simp gems give Ann 100 thanks"));
        assertEquals("admin:Server — thanks", acc("Ann").history.get(0).reason);
        // 171 is one more than the 170 balance, so the take is refused.
        assertEquals("Ann doesn't have 171 gems.", run(null, "simp gems take Ann 171"));
        assertEquals("Unknown player 'Zed'.", run(null, "simp gems give Zed 5"));
        assertEquals("Ann now has 0 gems.", run(null, "simp gems set Ann 0"));
        // The lowercase "ann" still finds Ann.
        assertEquals("Ann has 0 gems.", run(null, "simp gems balance ann"));
        // Balance without a name needs a player, and the console is not one.
        assertEquals("Players only.", run(null, "simp gems"));
        assertEquals(0, auditLines()); // console runs are not audited
        viewer.send("as Ann simp gems");
        viewer.await("You have 0 gems.", 10_000);
        viewer.send("simp gems balance Ann");
        // The same admin subcommand is refused on a viewer server.
        viewer.await("Run this on the player server", 10_000);
    }

    @Test
    @Order(4)
    void x1x2x7StaffCommandsAndAudit() throws Exception {
        ServerPlayer op = player.join("Op", true, false);
        assertTrue(run(null, "simp staff list").startsWith("No staff in staff.json yet."));
        assertEquals("Unknown role. Use streamer, mod, admin, or none.", run(op, "simp staff set Ann wizard"));
        assertEquals("Ann staff role → admin.", run(op, "simp staff set Ann admin"));
        assertEquals("Ann now has 5 gems.", run(op, "simp gems give Ann 5"));
        assertEquals("Bob staff role → streamer.", run(null, "simp staff set Bob streamer"));
        // Ann was set by Op and Bob by the console. Only Op's two actions are in the audit checked
        // below.
        assertEquals("Ann — admin\nBob — streamer", run(null, "simp staff list"));
        assertTrue(Files.readString(data.resolve("staff.json")).contains(id("Ann").toString()));
        List<String> audit = Files.readAllLines(data.resolve("staff_audit.jsonl"));
        assertEquals(2, audit.size());
        JsonObject set = JsonParser.parseString(audit.get(0)).getAsJsonObject();
        assertEquals("Op", set.get("actorName").getAsString());
        assertEquals("staff.set", set.get("action").getAsString());
        assertEquals("admin", set.get("detail").getAsString());
        assertTrue(audit.get(1).contains("\"action\":\"gems.give\""));
        // "off" clears the role; test 5 relies on Bob having none.
        assertEquals("Bob staff role → none.", run(null, "simp staff set Bob off"));
    }

    @Test
    @Order(5)
    void x3x6ModeratorActionsKeepToTheirRoles() throws Exception {
        // bob is the live stored account, so the changes below show through it. The Twitch link is
        // set directly.
        Account bob = acc("Bob");
        bob.twitchUserId = "9001";
        bob.twitchLogin = "bobtv";
        long audits = auditLines();
        // Without the role, and with a missing reason or a take past the balance: nothing changes.
        act("Bob", "mod.gems", "{\"name\":\"Ann\",\"mode\":\"give\",\"amount\":50,\"reason\":\"x\"}");
        // Bob cannot promote himself.
        act("Bob", "mod.staff", "{\"name\":\"Bob\",\"role\":\"admin\"}");
        // Ann has been admin since test 4; a blank reason is refused.
        act("Ann", "mod.gems", "{\"name\":\"Bob\",\"mode\":\"give\",\"amount\":50,\"reason\":\" \"}");
        // 999 is more than Bob's 20.
        act("Ann", "mod.gems", "{\"name\":\"Bob\",\"mode\":\"take\",\"amount\":999,\"reason\":\"x\"}");
        // A negative amount for set is refused.
        act("Ann", "mod.gems", "{\"name\":\"Bob\",\"mode\":\"set\",\"amount\":-5,\"reason\":\"x\"}");
        // "boss" is not a role.
        act("Ann", "mod.staff", "{\"name\":\"Bob\",\"role\":\"boss\"}");
        assertEquals(5, acc("Ann").gems);
        assertEquals(20, bob.gems);
        assertEquals(StaffStore.Role.NONE, StaffStore.get().role(id("Bob")));
        // No refused action adds an audit line.
        assertEquals(audits, auditLines());
        // With no role, Bob's menu data has no mod fields, even with a search query.
        JsonObject none = JsonParser.parseString(MenuExtras.build(id("Bob"), search("bobtv"))).getAsJsonObject();
        assertFalse(none.has("modAccounts") || none.has("modTarget"));
        // A mod looks Bob up by Twitch login, gets no admin panel, takes gems and unlinks him.
        StaffStore.get().setRole(id("Ann"), StaffStore.Role.MOD);
        // The query "bobtv" finds Bob through his Twitch login.
        JsonObject mod = JsonParser.parseString(MenuExtras.build(id("Ann"), search("bobtv"))).getAsJsonObject();
        assertEquals("Bob", mod.getAsJsonObject("modTarget").get("name").getAsString());
        assertEquals(3, mod.getAsJsonArray("modAccounts").size());
        // A mod gets no Twitch admin panel.
        assertFalse(mod.has("twitchAdmin"));
        act("Ann", "mod.gems", "{\"name\":\"Bob\",\"mode\":\"take\",\"amount\":-15,\"reason\":\"spam\"}");
        // The take of -15 still removes 15: 20 - 15 = 5.
        assertEquals(5, bob.gems);
        assertEquals("mod:Ann — spam", bob.history.get(0).reason);
        act("Ann", "mod.unlink", "{\"target\":\"" + id("Bob") + "\"}");
        assertFalse(bob.isTwitchLinked());
        act("Ann", "mod.staff", "{\"name\":\"Bob\",\"role\":\"mod\"}"); // admins only
        assertEquals(StaffStore.Role.NONE, StaffStore.get().role(id("Bob")));
        List<String> audit = Files.readAllLines(data.resolve("staff_audit.jsonl"));
        // Two new lines, the take and the unlink; the refused staff change adds none.
        assertEquals(audits + 2, audit.size());
        assertTrue(audit.get(audit.size() - 2).contains("\"action\":\"gems.take\""));
        assertTrue(audit.get(audit.size() - 1).contains("\"action\":\"twitch.unlink\""));
    }

    @Test
    @Order(6)
    void legacyUnlocksStayWhenAccountsCannotBeWritten() throws Exception {
        Files.delete(data.resolve("accounts.json"));
        // Replaces accounts.json with a directory, so writing accounts fails.
        Files.createDirectories(data.resolve("accounts.json/blocked"));
        // A fresh legacy file for the reload to try to migrate.
        Files.writeString(data.resolve("pet_unlocks.json"), "{\"" + OLD + "\":{\"name\":\"Old\",\"type\":2}}");
        AccountStore.get().load(player.server);
        // The legacy file keeps its name because the migrated accounts could not be saved.
        assertTrue(Files.exists(data.resolve("pet_unlocks.json")));
    }

    @Test
    @Order(7)
    void unreadableStoreFilesAreNotOverwrittenAtLoadOrSave() throws Exception {
        // Removing the inner directory first lets deleteIfExists below remove the now-empty
        // accounts.json directory.
        Files.delete(data.resolve("accounts.json/blocked"));
        for (String f : List.of("accounts.json", "staff.json", "shop.json")) {
            Files.deleteIfExists(data.resolve(f));
            // "[{" is JSON cut short, which no store can parse.
            Files.writeString(data.resolve(f), "[{");
        }
        AccountStore.get().load(player.server);
        StaffStore.get().load(player.server);
        ShopCatalog.get().load(player.server);
        // Both commands still succeed in memory.
        assertEquals("Op now has 5 gems.", run(null, "simp gems give Op 5"));
        assertEquals("Op staff role → mod.", run(null, "simp staff set Op mod"));
        for (String f : List.of("accounts.json", "staff.json", "shop.json")) {
            // After load and save, each file still holds exactly "[{".
            assertEquals("[{", Files.readString(data.resolve(f)));
        }
    }

    static JsonObject search(String query) {
        JsonObject req = new JsonObject();
        // Asks for the mod and leaderboard sections, filtered by query.
        req.addProperty("include", "mod,leaderboard");
        req.addProperty("query", query);
        return req;
    }
}
