/*
 * Runs a player-role server with a client attached to the streamer, while the viewer's shop
 * actions are fed straight into AccountActions as if they had come over the link. Setup writes a
 * partial shop catalog before the server starts, so the first test can check how that file is
 * merged with the defaults. The viewer's account gets 1000 gems up front, and the tests compare
 * the balance before and after each action. Tests run in @Order and share the streamer's single
 * hat slot, so each one leaves it empty. The test ordered 6 runs last even though it sits before 4
 * and 5 in the file.
 */
package com.ralvovo.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.ralvovo.account.Account;
import com.ralvovo.account.Species;
import com.ralvovo.client.ClientCosmetics;
import com.ralvovo.client.HatLayer;
import com.ralvovo.protocol.AccountAction;
import com.ralvovo.testing.Servers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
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

/** S1, S4-S6, J25 and J3 on a player server with the streamer Sam's client; the viewer Ann's actions come as the link hands them over. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CosmeticsTest {
    /**
     * Built the way an offline-mode server derives a UUID from a player name, so it names the
     * viewer's account although she never joins here.
     */
    static final UUID ANN = UUID.nameUUIDFromBytes("OfflinePlayer:Ann".getBytes(StandardCharsets.UTF_8));
    @TempDir
    static Path dir;
    static Host host;
    static ServerPlayer sam;

    @BeforeAll
    static void start() throws Exception {
        // The catalog sits under the world folder in the temp dir and is written before startup so
        // the server reads it at start. It holds a crown with only a price, a file-only bell hat,
        // and a streamer_hat entry of 30 s at 150.
        Path shop = dir.resolve("world/ralvovo/shop.json");
        Files.createDirectories(shop.getParent());
        Files.writeString(shop, """
                [{"id": "hat_crown", "kind": "hat", "price": 5},
                 {"id": "hat_mine", "name": "Mine", "kind": "hat", "item": "minecraft:bell", "price": 1},
                 {"id": "streamer_hat", "kind": "streamer_hat", "seconds": 30, "price": 150}]""");
        // Dist.CLIENT lets a client be attached to the player joined below; a free port is taken
        // so the bind does not fail.
        host = Servers.start(dir, Dist.CLIENT, "role=player", "bindPort=" + Servers.freePort());
        sam = host.join("Sam", false, false);
        ClientHost.attach(host, sam);
        // The gems go straight into the store under the viewer's UUID; with no viewer connected,
        // act() is the only way her account is used.
        AccountStore.get().addGems(ANN, "Ann", 1000, "test");
    }

    @AfterAll
    static void stop() {
        host.stopServer();
    }

    /**
     * Wraps an action the way the link hands it over, carrying the viewer's UUID and name, and
     * calls the handler directly, so assertions right after the call see its effects.
     */
    static void act(String action, String args) {
        AccountActions.handle(host.server, new AccountAction(ANN, "Ann", action, args));
    }

    static long gems() {
        return AccountStore.get().get(ANN).gems;
    }

    /** The hat this client shows on the entity, by item path ("air" for none). */
    static String hat(Entity e) {
        // Reads what the attached client holds for the entity, not server state, so callers poll
        // it with tickUntil until an update has arrived.
        return BuiltInRegistries.ITEM.getKey(ClientCosmetics.hat(e).item().getItem()).getPath();
    }

    static boolean said(List<Component> lines, String text) {
        // Compares whole message text, so any change of wording fails the match.
        return lines.stream().anyMatch(c -> c.getString().equals(text));
    }

    @Test
    @Order(1)
    void catalogFileIsToppedUpFromDefaultsAndAdminValuesWin() throws Exception {
        String file = Files.readString(dir.resolve("world/ralvovo/shop.json"));
        // trail_bubbles was not in the written file, so finding it shows that defaults were added;
        // hat_mine, which only the file defines, must survive that merge.
        assertTrue(file.contains("\"streamer_hat\"") && file.contains("\"trail_bubbles\"") && file.contains("\"hat_mine\""));
        // The file's price of 5 beats the default, while the name the file left out is filled in
        // from the defaults.
        assertEquals(5, ShopCatalog.get().item("hat_crown").price);
        assertEquals("Gold Crown", ShopCatalog.get().item("hat_crown").name);
        assertEquals("minecraft:bell", ShopCatalog.get().item("hat_mine").item);
        assertTrue(ShopCatalog.get().json().contains("\"hat_mine\""));
    }

    @Test
    @Order(2)
    void viewerHatSitsOnTheStreamerAndReachesHisClient() throws Exception {
        long before = gems();
        act("fun.hat", "{\"target\":\"" + sam.getUUID() + "\",\"itemId\":\"hat_crown\"}");
        assertTrue(said(sam.messages, "Ann put a Gold Crown on you for 30 s. Press G to take it off."));
        // A hat put on the streamer is charged at the streamer_hat price of 150, not the crown's
        // own 5.
        assertEquals(before - 150, gems()); // priced by streamer_hat, not by the hat
        // until() is a millisecond deadline; with the file's 30 s, the time left must fall between
        // 20 and 30 s, which leaves room for time already spent in the test.
        long left = CosmeticsService.hatOn(sam.getUUID()).until() - System.currentTimeMillis();
        assertTrue(left > 20_000 && left <= 30_000);
        // The crown reaches the client as a golden helmet; taking it off must bring the client
        // back to air, so the next test starts bareheaded.
        Servers.tickUntil(host, () -> hat(sam).equals("golden_helmet"), 5_000);
        CosmeticsService.takeOff(sam.getUUID());
        Servers.tickUntil(host, () -> hat(sam).equals("air"), 5_000);
    }

    @Test
    @Order(3)
    void streamerTakesTheHatOffOnHisSettingsPage() throws Exception {
        // Puts the hat on directly, with no gems involved, and with a long duration so it cannot
        // expire during the test.
        CosmeticsService.putHat(sam, ShopCatalog.get().item("hat_melon"), ANN, "Ann", 300);
        Servers.tickUntil(host, () -> hat(sam).equals("melon"), 5_000);
        // G opens the streamer's panel; the tick lets the screen open before the click.
        host.line("key G");
        host.tick();
        Servers.act(host, "click Settings");
        // The settings page names both the hat and its giver.
        Servers.tickUntil(host, () -> Minecraft.getInstance().render().lines().contains("Wearing Melon from Ann"), 5_000);
        Servers.act(host, "click Take hat off");
        // One click clears the server's slot, raises a toast and empties the client's hat, and
        // each is waited for separately.
        Servers.tickUntil(host, () -> CosmeticsService.hatOn(sam.getUUID()) == null, 5_000);
        Servers.tickUntil(host, () -> Minecraft.getInstance().getToasts().toasts.stream()
                .anyMatch(t -> t.getMessage() != null && t.getMessage().getString().equals("Hat off.")), 5_000);
        Servers.tickUntil(host, () -> hat(sam).equals("air"), 5_000);
        // G again closes the panel, so later tests start without it.
        host.line("key G");
    }

    @Test
    @Order(6)
    void hatComesOffWhenItExpiresHatsGoOffOrTheGiverIsBlocked_andIsRefusedWhileOneIsOn() throws Exception {
        // A duration of 0 expires at once; the 5 ms sleep moves the clock past the deadline before
        // the tick that checks it.
        CosmeticsService.putHat(sam, ShopCatalog.get().item("hat_cake"), ANN, "Ann", 0);
        Thread.sleep(5);
        Servers.tickUntil(host, () -> CosmeticsService.hatOn(sam.getUUID()) == null, 5_000);
        assertTrue(said(sam.actionBar, "Your Cake fell off."));

        CosmeticsService.putHat(sam, ShopCatalog.get().item("hat_cake"), ANN, "Ann", 300);
        long before = gems();
        // While the cake is on, a second request is refused: the cake stays and the balance does
        // not change.
        act("fun.hat", "{\"target\":\"" + sam.getUUID() + "\",\"itemId\":\"hat_tnt\"}");
        assertEquals("Cake", CosmeticsService.hatOn(sam.getUUID()).name());
        assertEquals(before, gems());

        // Turning the hats setting off removes the current hat at once; it is turned back on so
        // the block check below can put a hat on again.
        PlayerPanel.handle(sam, "setting", "{\"key\":\"hats\",\"on\":\"false\"}");
        assertNull(CosmeticsService.hatOn(sam.getUUID()));
        PlayerPanel.handle(sam, "setting", "{\"key\":\"hats\",\"on\":\"true\"}");

        CosmeticsService.putHat(sam, ShopCatalog.get().item("hat_cake"), ANN, "Ann", 300);
        // Blocking the giver removes her hat, and her later requests are refused at no cost; the
        // unblock at the end restores her for other tests.
        PlayerPanel.handle(sam, "viewer.block", "{\"viewer\":\"" + ANN + "\"}");
        assertNull(CosmeticsService.hatOn(sam.getUUID()));
        act("fun.hat", "{\"target\":\"" + sam.getUUID() + "\",\"itemId\":\"hat_tnt\"}");
        assertNull(CosmeticsService.hatOn(sam.getUUID()));
        assertEquals(before, gems());
        PlayerPanel.handle(sam, "viewer.unblock", "{\"viewer\":\"" + ANN + "\"}");
    }

    @Test
    @Order(4)
    void petHatAndTrailAreShownOnClients() throws Exception {
        // Hat and trail ids are set on the owned pet record before it spawns, so the pet comes out
        // already wearing them.
        Account.OwnedPet pet = AccountStore.get().grantPet(ANN, "Ann", Species.FOX);
        pet.hat = "hat_pumpkin";
        pet.trail = "trail_hearts";
        // The test expects a null result from a spawn that goes through, after which the pet is
        // found live.
        assertNull(PetController.get().spawn(host.server, ANN, pet.id, null));
        Mob mob = PetController.get().livePet(ANN);
        Servers.tickUntil(host, () -> hat(mob).equals("carved_pumpkin"), 5_000);
        // J3: the client draws the trail around the pet, and the hat on it.
        Servers.tickUntil(host, () -> Minecraft.getInstance().level.particles.stream()
                .anyMatch(p -> p.options() == ParticleTypes.HEART), 5_000);
        Minecraft.getInstance().render();
        // drawnInWorld lists what that render drew: the fox under its custom name, and the pumpkin
        // on its head.
        assertEquals(List.of("fox 'Fox (Ann)'", "minecraft:carved_pumpkin on 'Fox (Ann)' (head)"),
                Minecraft.getInstance().drawnInWorld());
        // Despawned so that no pet is still out when later tests run.
        PetController.get().despawn(ANN);
    }

    @Test
    @Order(5)
    void hatLayersSitOnTheRenderersTheGameHandsOut() throws Exception {
        // layers is a private field of LivingEntityRenderer, so it is read through reflection.
        Field layers = LivingEntityRenderer.class.getDeclaredField("layers");
        layers.setAccessible(true);
        var dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        // Every player skin renderer plus the fox and rabbit renderers must carry a HatLayer; the
        // renderer's toString labels a failure.
        List<Object> renderers = new java.util.ArrayList<>(dispatcher.getSkinMap().values());
        renderers.add(dispatcher.renderers.get(EntityType.FOX));
        renderers.add(dispatcher.renderers.get(EntityType.RABBIT));
        for (Object r : renderers) {
            assertTrue(((List<?>) layers.get(r)).stream().anyMatch(l -> l instanceof HatLayer), r.toString());
        }
    }
}
