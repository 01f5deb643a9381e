/*
 * Mirrors PetsTest with the roles swapped: the viewer server and client run here, and the player
 * server runs in a Peer JVM. The shop file is written on the player side before startup, so the
 * catalog lives there and reaches this client through ClientAccount. Setup waits for the linked
 * account, grants gems from the player's console, waits for the balance to arrive and opens the
 * panel with G. Tests run in @Order and each compares gems before and after. The refusal test
 * relies on the pumpkin bought in the first test.
 */
package com.ralvovo.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.ralvovo.client.ClientAccount;
import com.ralvovo.client.ClientCosmetics;
import com.ralvovo.testing.Servers;
import com.ralvovo.testing.Servers.Peer;
import com.ralvovo.viewer.PuppetManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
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

/** J6, J15 (S2-S4, S6 on the viewer): Ann's client on a viewer server here, Sam on a player server (Peer). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShopTest {
    static final UUID SAM = UUID.nameUUIDFromBytes("OfflinePlayer:Sam".getBytes(StandardCharsets.UTF_8));
    @TempDir
    static Path dir;
    static Host viewer;
    static Peer player;

    @BeforeAll
    static void start() throws Exception {
        int port = Servers.freePort();
        // The operator has taken the crown off sale, and added a cat look spelt with a capital.
        Path shop = dir.resolve("p/world/ralvovo/shop.json");
        Files.createDirectories(shop.getParent());
        // The crown entry only switches it off; the cat look's variant is spelt with a capital.
        Files.writeString(shop, "[{\"id\":\"hat_crown\",\"enabled\":false},{\"id\":\"variant_cat_Red\","
                + "\"name\":\"Red Cat\",\"kind\":\"variant\",\"species\":\"cat\",\"variant\":\"Red\",\"price\":150}]");
        player = new Peer(dir.resolve("p"), List.of("--client", "Sam"), "role=player", "bindPort=" + port);
        viewer = Servers.start(dir.resolve("v"), Dist.CLIENT, "role=viewer", "peerPort=" + port);
        ClientHost.attach(viewer, viewer.join("Ann", false, false));
        // The player process must finish starting before the link can bring the account across.
        player.await("Server started", 60_000);
        Servers.tickUntil(viewer, () -> ClientAccount.account() != null, 60_000);
        player.send("simp gems give Ann 1000");
        // Waits until the grant shows in the client's copy of the account.
        Servers.tickUntil(viewer, () -> gems() > 1000, 10_000);
        viewer.line("key G");
        viewer.tick();
    }

    @AfterAll
    static void stop() throws Exception {
        player.close();
        viewer.stopServer();
    }

    static long gems() {
        // Reads 0 until the account has arrived.
        return ClientAccount.account() == null ? 0 : ClientAccount.account().gems;
    }

    static String screen() {
        // Renders the current screen and joins its lines for text matching.
        return String.join("\n", Minecraft.getInstance().render().lines());
    }

    static void toast(String text) throws InterruptedException {
        // Polls the toasts for one whose text matches exactly.
        Servers.tickUntil(viewer, () -> Minecraft.getInstance().getToasts().toasts.stream().map(SystemToast::getMessage)
                .anyMatch(m -> m != null && m.getString().equals(text)), 10_000);
    }

    static void click(String... labels) {
        for (String label : labels) {
            Servers.act(viewer, "click " + label);
            // A tick after each click, so the next label is looked up on the page that click
            // opened.
            viewer.tick();
        }
    }

    @Test
    @Order(1)
    void gemShopPageBuysAHat() throws Exception {
        long before = gems();
        // The price button opens a confirmation, which Buy accepts.
        click("Gem Shop", "Hats", "Buy for 100 gems", "Buy");
        toast("You got Pumpkin! Put it on a pet in Pets.");
        assertTrue(ClientAccount.account().owns("hat_pumpkin"));
        assertEquals(before - 100, gems());
        assertTrue(screen().contains("Owned"));
    }

    @Test
    @Order(2)
    void funPagePlaysASoundAtTheStreamer() throws Exception {
        long before = gems();
        click("Fun");
        assertTrue(screen().contains("Sam"));
        click("Play Sam · 60 gems"); // under 100 gems: no confirmation
        // The sound lands on the streamer's action bar, seen in the player process's output.
        player.await("[to Sam, action bar] ♪ Ann played Goat Horn", 10_000);
        toast("Played Goat Horn for Sam!");
        assertEquals(before - 60, gems());
    }

    @Test
    @Order(3)
    void funPagePutsAHatOnTheStreamerAndViewersSeeIt() throws Exception {
        long before = gems();
        // A hat on the streamer is charged 150; this shop file does not set streamer_hat, so it
        // lasts 5 min.
        click("Fun", "Hats", "Hat Sam · 150 gems", "Put it on");
        player.await("[to Sam] Ann put a Pumpkin on you for 5 min. Press G to take it off.", 10_000);
        toast("Sam is wearing your Pumpkin!");
        assertEquals(before - 150, gems());
        // S6: the player server's rows reach this viewer and land on Sam's puppet.
        Servers.tickUntil(viewer, () -> {
            Entity puppet = PuppetManager.puppet(SAM);
            return puppet != null && ClientCosmetics.hat(puppet).item().getItem() == Items.CARVED_PUMPKIN;
        }, 15_000);
    }

    @Test
    @Order(4)
    void refusalsCostNothing() throws Exception {
        long before = gems();
        // A disabled item never reaches the client's list, and a direct buy is still refused by
        // the server.
        assertTrue(ClientAccount.shop().stream().noneMatch(i -> i.id.equals("hat_crown")));
        buy("hat_crown");
        toast("That isn't for sale.");
        buy("hat_pumpkin");
        toast("You already own Pumpkin.");
        buy("pet_allay");
        // The Allay costs 1500, so the shortfall is 1500 minus the balance: with 1190 gems the
        // message asks for 310 more.
        toast("You need " + (1500 - before) + " more gems for Allay.");

        // Sam turns hats off on his panel: the Fun page says so, and a sent request is refused.
        for (String line : List.of("key G", "click Settings", "click Viewers can put hats on me")) {
            // Sent to the other JVM one second apart, since nothing here ticks that side.
            player.send(line);
            Thread.sleep(1000);
        }
        click("Fun", "Hats");
        // The Fun page reflects the streamer's setting.
        Servers.tickUntil(viewer, () -> screen().contains("Hats turned off"), 15_000);
        JsonObject args = new JsonObject();
        args.addProperty("target", SAM.toString());
        args.addProperty("itemId", "hat_melon");
        // The request is sent anyway, bypassing the page, and the server refuses it.
        ClientAccount.action("fun.hat", args);
        toast("Sam has hats turned off.");
        assertEquals(before, gems());
        // After all the refusals nothing was charged and the crown is still not owned.
        assertFalse(ClientAccount.account().owns("hat_crown"));
    }

    @Test
    @Order(5)
    void looksPageShowsACatalogLookWithACapital() throws Exception {
        click("Gem Shop", "Looks");
        // A variant spelt with a capital still shows up on the Looks page.
        Servers.tickUntil(viewer, () -> screen().contains("Red Cat"), 10_000);
    }

    static void buy(String id) {
        JsonObject args = new JsonObject();
        args.addProperty("itemId", id);
        // Sends shop.buy straight from the client, with no page involved.
        ClientAccount.action("shop.buy", args);
    }
}
