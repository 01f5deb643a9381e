/*
 * Runs two servers. A player-role server in this JVM has the streamer's client attached; a
 * viewer-role server, with the viewer's client, runs in its own JVM as a Peer connected to the
 * player's port. That side is driven by console lines and watched through its printed output,
 * while this side is ticked directly. The helpers interleave ticking and sending so both processes
 * move forward. The ordered tests build on each other: a fox is granted, spawned, renamed, given a
 * hat, put to sleep, driven, sent home and revoked, and then a dog follows. petNameRules has no
 * @Order and only calls a static validator, so it runs after the numbered ones.
 */
package com.ralvovo.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.ralvovo.account.Account;
import com.ralvovo.testing.Servers;
import com.ralvovo.testing.Servers.Peer;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Fox;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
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
 * Pets (P1-P12, J7-J9, J23): the player server with the streamer Sam's client here; the viewer server
 * with the viewer Ann's client in its own JVM, driven by its console lines.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PetsTest {
    static final UUID ANN = UUID.nameUUIDFromBytes("OfflinePlayer:Ann".getBytes(StandardCharsets.UTF_8));
    @TempDir
    static Path dir;
    static Host player;
    static ServerPlayer sam;
    static Peer viewer;

    @BeforeAll
    static void start() throws Exception {
        int port = Servers.freePort();
        // The banned name word is set on the player server, which is where the rename in test 4 is
        // refused.
        player = Servers.start(dir.resolve("p"), Dist.CLIENT, "role=player", "bindPort=" + port,
                "bannedNameWords=[\"poop\"]");
        sam = player.join("Sam", false, false);
        ClientHost.attach(player, sam);
        // peerPort points the viewer server at the player's bind port.
        viewer = new Peer(dir.resolve("v"), List.of("--client", "Ann"), "role=viewer", "peerPort=" + port);
        until(() -> AccountStore.get().findByName("Ann") != null); // the viewer touches Ann once linked
    }

    @AfterAll
    static void stop() throws Exception {
        viewer.close();
        player.stopServer();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // One long timeout for every wait that depends on the other process.
        Servers.tickUntil(player, condition, 60_000);
    }

    /** Ticks here for a while, so that the other side has its ticks too. */
    static void pause() {
        // Fifteen ticks about 20 ms apart, roughly 0.3 s, during which this server keeps serving
        // the link.
        for (int i = 0; i < 15; i++) {
            player.tick();
            java.util.concurrent.locks.LockSupport.parkNanos(20_000_000L);
        }
    }

    /** Viewer console lines, a client tick apart. */
    static void viewer(String... lines) {
        for (String l : lines) {
            // Each line is followed by its own pause, so the next one arrives only after the
            // client has acted on the last.
            viewer.send(l);
            pause();
        }
    }

    /** Sends the viewer {@code line} until it printed {@code text}. */
    static void ask(String line, String text) throws InterruptedException {
        until(() -> {
            // Output is cleared every round so only text printed after this send counts, and the
            // line is resent because an earlier answer may have come before the reply had arrived.
            viewer.output.clear();
            viewer(line);
            return viewer.output.stream().anyMatch(l -> l.contains(text));
        });
    }

    /** What Ann's screen shows, once the player's reply arrived. */
    static void annSees(String text) throws InterruptedException {
        ask("screen", text);
    }

    static CommandSourceStack console(String command) {
        CommandSourceStack source = player.server.createCommandSourceStack();
        player.server.getCommands().performPrefixedCommand(source, command);
        // The source is returned so callers can read the successes and failures the command
        // produced.
        return source;
    }

    static Mob pet() {
        return PetController.get().livePet(ANN);
    }

    static Account ann() {
        return AccountStore.get().get(ANN);
    }

    @Test
    @Order(1)
    void grantListStatusAndNotOwned() throws Exception {
        assertEquals(List.of("Gave Ann a fox."), console("simp pet grant Ann fox").successes);
        // An unknown species fails and grants nothing, so the list below still shows one pet.
        assertEquals(List.of("Unknown species 'wolf'."), console("simp pet grant Ann wolf").failures);
        assertEquals(List.of("  Ann: Fox (fox)", "1 viewer(s) own pets."), console("simp pet list").successes);
        // ask keeps resending the command on the viewer side until the status line appears.
        ask("as Ann simp pet status", "Fox — Fox [default]");
        ask("as Ann simp pet spawn dog", "You don't own a pet called 'dog'.");
        // Asking for a pet that is not owned leaves no active pet.
        assertTrue(ann().activePetId.isEmpty());
    }

    @Test
    @Order(2)
    void spawnFromViewerAppearsNearStreamerAndIsReportedOut() throws Exception {
        // The spawn is typed on the viewer, but the pet must appear on this player server.
        viewer("as Ann simp pet spawn fox");
        until(() -> pet() != null);
        Fox fox = assertInstanceOf(Fox.class, pet());
        assertEquals("Fox (Ann)", fox.getCustomName().getString());
        // Within 4 blocks of the streamer and marked persistent, so it is not despawned like an
        // ordinary mob.
        assertTrue(fox.distanceTo(sam) < 4 && fox.isPersistenceRequired());
        assertInstanceOf(PuppetLook.class, fox.getLookControl()); // installed through MobAccessor
        annSees("Fox is out in the world!");
        // The pets-out report reaches the viewer: Ann's Pets page says where her pet is.
        viewer("key G", "click Pets");
        annSees("Out · near");
        // Esc closes the panel before the next test.
        viewer("key esc");
    }

    @Test
    @Order(3)
    void onePetPerOwnerAndHarmless() throws Exception {
        Mob first = pet();
        // A spawn without a name brings out the active pet again, replacing the first, which must
        // be removed.
        viewer("as Ann simp pet spawn");
        until(() -> pet() != null && pet() != first);
        assertTrue(first.isRemoved());
        Mob pet = pet();
        // A second tagged mob of the same owner (as loaded from disk) is refused.
        Fox stale = EntityType.FOX.create(pet.level());
        stale.getPersistentData().putUUID("ralvovo_pet_owner", ANN);
        stale.getPersistentData().putString("ralvovo_pet_id", ann().activePetId);
        assertFalse(player.server.overworld().addFreshEntity(stale));
        // Through the host's steps: a pet takes no target, deals nothing, doesn't dry out, drops nothing.
        List<Boolean> dropsCancelled = new CopyOnWriteArrayList<>();
        // Lowest priority and receiving canceled events, so the listener sees the final state of
        // each drops event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, LivingDropsEvent.class,
                e -> dropsCancelled.add(e.isCanceled()));
        player.line("target " + pet.getUUID() + " Sam");
        assertNull(pet.getTarget());
        player.line("damage Sam 4 " + pet.getUUID());
        // The pet's attack leaves the streamer at full health.
        assertEquals(20, sam.getHealth());
        player.line("damage " + pet.getUUID() + " 4 dry_out");
        // Drying-out damage does not hurt the pet.
        assertEquals(20, pet.getHealth());
        player.line("damage " + pet.getUUID() + " 30 Sam");
        // A hit of 30 kills the pet: exactly one drops event fires, and it is canceled.
        assertEquals(List.of(true), dropsCancelled);
        // Fainting clears the active pet id, and the viewer is told.
        until(() -> ann().activePetId.isEmpty());
        annSees("Fox fainted and went home.");
    }

    @Test
    @Order(4)
    void petsPageSpawnsAndRenames() throws Exception {
        viewer("key G", "click Pets", "click Spawn");
        until(() -> pet() != null);
        // Six BACKSPACE lines joined by newlines, trimmed so no empty line trails them; sent as
        // one string to wipe the name field.
        String wipe = "key BACKSPACE\n".repeat(6).trim();
        // Poopy contains the banned word set at startup, so the rename is refused.
        viewer("click Name", "click Pet name", wipe, "type Poopy", "click Rename");
        annSees("That name isn't allowed.");
        viewer("click Pet name", wipe, "type Rex", "click Rename");
        // The world name adds the owner in brackets, while the account keeps the bare name.
        until(() -> pet().getCustomName().getString().equals("Rex (Ann)"));
        assertEquals("Rex", ann().activePet().name);
    }

    /** Until Sam's client draws just these into the world, and Ann's {@code screen} shows them too. */
    static void bothDraw(String... lines) throws InterruptedException {
        until(() -> {
            // Renders on every check, because drawnInWorld only holds what the latest render drew,
            // and the list must match exactly.
            Minecraft.getInstance().render();
            return Minecraft.getInstance().drawnInWorld().equals(List.of(lines));
        });
        until(() -> {
            viewer.output.clear();
            // Then the viewer's screen dump must list each line with a [world] prefix.
            viewer("screen");
            return Stream.of(lines).allMatch(l -> viewer.output.contains("[world] " + l));
        });
    }

    @Test
    @Order(5)
    void hatAsHeadHidesThePetsHeadOnBothClientsAndOnTopShowsIt() throws Exception {
        // Ann owns a pumpkin and picks it on the page (the list shows one row at this size: Down steps to it).
        ann().owned.add("hat_pumpkin");
        // Pushes the changed account to the viewer so the page lists the pumpkin; the empty string
        // and 0 are passed as they stand.
        AccountActions.push(ANN, "", (byte) 0);
        viewer("click Hat", "click No hat", "key DOWN");
        until(() -> ann().activePet().hat.equals("hat_pumpkin"));
        until(() -> { // offered once the pumpkin is on (a block: it can be a head)
            viewer("click As head");
            return ann().activePet().hatAsHead;
        });
        String hat = "minecraft:carved_pumpkin on 'Rex (Ann)' (head)";
        // As a head, the fox's own head is hidden; on top, the next check shows it again.
        bothDraw("fox 'Rex (Ann)', hidden: head", hat);
        viewer("click On top");
        bothDraw("fox 'Rex (Ann)'", hat);
    }

    @Test
    @Order(6)
    void emoteWheelPutsTheFoxToSleep() throws Exception {
        // Esc closes the panel, R opens the emote wheel and 8 picks the emote under test.
        viewer("key esc", "key R", "key 8");
        until(() -> ((Fox) pet()).isSleeping()); // through FoxAccessor
        // The controller also records the pet as asleep.
        assertTrue(PetController.get().isAsleep(ANN));
    }

    @Test
    @Order(7)
    void drivingMovesThePet() throws Exception {
        Mob pet = pet();
        double x = pet.getX(), z = pet.getZ();
        // P switches to driving and W is held; the wait passes once the fox is awake and has moved
        // more than 2 blocks on the ground plane.
        viewer("key P", "key W down");
        until(() -> !((Fox) pet).isSleeping() && Math.hypot(pet.getX() - x, pet.getZ() - z) > 2);
        // W is released and P pressed again to leave driving before the position is compared.
        viewer("key W up", "key P");
        // Its copy on the viewer server moved along, to where it stopped.
        ask("entity " + pet.getUUID(), String.format("at %.2f %.2f %.2f", pet.getX(), pet.getY(), pet.getZ()));
    }

    @Test
    @Order(8)
    void streamerSendsPetHomeFromNearbyPets() throws Exception {
        Mob pet = pet();
        for (String l : List.of("key G", "click Pets near me", "click Send home")) {
            // The streamer's own panel runs on this side, and it is ticked after each step so the
            // next click finds the page.
            Servers.act(player, l);
            player.tick();
        }
        // The controller must drop the pet and the entity must be removed.
        until(() -> pet() == null && pet.isRemoved());
        annSees("Sam sent Rex home.");
        // The streamer's panel confirms the action on screen.
        assertTrue(Minecraft.getInstance().render().lines().stream().anyMatch(l -> l.contains("Sent home.")));
        player.line("key esc");
    }

    @Test
    @Order(9)
    void despawnThenRevoke() throws Exception {
        // Spawns by the new name, showing the rename was saved.
        viewer("as Ann simp pet spawn Rex");
        until(() -> pet() != null);
        viewer("as Ann simp pet despawn");
        until(() -> pet() == null && ann().activePetId.isEmpty());
        annSees("Rex went home.");
        viewer("as Ann simp pet spawn");
        until(() -> pet() != null);
        Mob pet = pet();
        // Revoke by species removes the pet that is out, along with ownership.
        assertEquals(List.of("Removed 1 pet(s) from Ann."), console("simp pet revoke Ann fox").successes);
        assertTrue(pet.isRemoved() && ann().pets.isEmpty());
        // An unknown player name fails without touching anyone.
        assertEquals(List.of("Unknown player 'Nobody'."), console("simp pet revoke Nobody").failures);
        ask("as Ann simp pet status", "You don't own any pets yet.");
    }

    @Test
    @Order(10)
    void dogsHatAsHeadHidesItsRealHeadAndThePreviewShowsIt() throws Exception {
        // The dog is drawn with the wolf model, under its default name.
        console("simp pet grant Ann dog");
        viewer("as Ann simp pet spawn dog");
        until(() -> pet() != null);
        // The pumpkin is still owned from test 5, so the same page steps pick it.
        viewer("key G", "click Pets", "click Hat", "click No hat", "key DOWN");
        until(() -> ann().activePet().hat.equals("hat_pumpkin"));
        until(() -> {
            viewer("click As head");
            return ann().activePet().hatAsHead;
        });
        // The dog hides real_head rather than head.
        bothDraw("wolf 'Dog (Ann)', hidden: real_head", "minecraft:carved_pumpkin on 'Dog (Ann)' (head)");
        ask("screen", "[preview] wolf 'wolf', hidden: real_head"); // the Pets page's preview of the dog
    }

    @Test
    void petNameRules() {
        // 17 characters is one over the limit.
        assertEquals("Pet names must be 1-16 characters.", AccountActions.validatePetName("x".repeat(17)));
        assertEquals("Pet names can only use letters, numbers, spaces, _ ' and -.",
                AccountActions.validatePetName("Rex!"));
        // Spaces and hyphens are allowed, so the validator returns null.
        assertNull(AccountActions.validatePetName("Sir Fluff-a-lot"));
    }
}
