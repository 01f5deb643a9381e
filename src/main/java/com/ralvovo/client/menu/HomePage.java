package com.ralvovo.client.menu;

import com.google.gson.JsonObject;
import com.ralvovo.account.Account;
import com.ralvovo.account.ShopItem;
import com.ralvovo.client.ClientAccount;
import com.ralvovo.client.ClientCosmetics;
import com.ralvovo.client.SimpMenuScreen;
import com.ralvovo.client.ui.IconButton;
import com.ralvovo.client.ui.PetPreview;
import com.ralvovo.client.ui.Previews;
import com.ralvovo.client.ui.Ui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The first page of the menu.
 *
 * The pet is rendered in the corner, wearing its hat and showing its trail. Next to it are
 * buttons to the other pages and to the stream; underneath are the pet's name, the gem and
 * Twitch cards and the most recent rewards.
 */
public final class HomePage extends MenuPage {

    private static final DateTimeFormatter WHEN = DateTimeFormatter
            .ofPattern("d MMM HH:mm").withZone(ZoneId.systemDefault());
    private static final int PREVIEW = 72;

    @Override public String title() { return "Home"; }
    @Override public String subtitle() { return "Your pet, gems and Twitch rewards at a glance"; }
    @Override public ItemStack icon() { return new ItemStack(Items.COMPASS); }

    @Override
    protected void init() {
        int col = x + PREVIEW + 10;
        // Two button columns fit beside the 72 preview, each at most 110 wide; 4 of the 18
        // reserved goes to the gap between them.
        int bw = Math.min(110, (w - PREVIEW - 18) / 2);

        /* The pet preview, with its trail particle if it has one. */
        add(new PetPreview(font, x, y, PREVIEW, PREVIEW,
                this::previewMob,
                () -> { Account.OwnedPet p = pet();
                        // An empty trail id, or one the shop no longer knows, gives "" so the
                        // preview draws no particle.
                        if (p == null || p.trail.isEmpty()) return "";
                        ShopItem trail = Shop.item(p.trail);
                        return trail == null ? "" : trail.particle; }));

        add(IconButton.of(col, y, bw, "Pets", IconButton.Style.PLAIN,
                () -> ((SimpMenuScreen) screen).openPets()));
        add(IconButton.of(col + bw + 4, y, bw, "Shop", IconButton.Style.PLAIN,
                () -> ((SimpMenuScreen) screen).openStore("")));
        add(IconButton.of(col, y + 24, bw, "Twitch & Gems", IconButton.Style.PLAIN,
                () -> ((SimpMenuScreen) screen).openGems()));

        /* Watching the stream is the one primary button here. It opens the server's stream
         * URL in the browser if it is a well-formed http(s) link, and is disabled when none is
         * configured. */
        String watch = watchUrl();
        add(IconButton.of(col + bw + 4, y + 24, bw, "Watch Stream", IconButton.Style.PRIMARY,
                () -> { if (!watch.isEmpty()) openWebLink(watch); })
                .enabled(!watch.isEmpty())
                .tip(watch.isEmpty() ? "No stream URL configured" : watch));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Account account = account();
        if (account == null) {
            g.drawString(font, "Connecting to your account…", x, y + PREVIEW + 12, 0xFF9AA0AA, false);
            return;
        }

        int y0 = y + PREVIEW + 8;
        Account.OwnedPet pet = pet();
        if (pet == null) {
            g.drawString(font, "No pet yet — visit the Shop to get one.", x, y0, 0xFF676C76, false);
        } else {
            g.drawString(font, pet.name, x, y0, 0xFFEDEDED, false);
            // If the species id is unknown, its raw id is shown instead of a display name.
            String kind = pet.species() == null ? pet.species : pet.species().displayName;
            g.drawString(font, kind + (pet.id.equals(account.activePetId) ? " · out now" : ""),
                    x, y0 + 11, 0xFF9AA0AA, false);
        }

        // Two compact stat cards.
        int cardY = y0 + 28, half = (w - 8) / 2;
        Ui.panel(g, x, cardY, half, 40, 0xFF1F2128);
        g.drawString(font, "Gems", x + 8, cardY + 6, 0xFF9AA0AA, false);
        g.drawString(font, String.valueOf(account.gems), x + 8, cardY + 18, 0xFF5CE1E6, true);

        Ui.panel(g, x + half + 8, cardY, w - half - 8, 40, 0xFF1F2128);
        g.drawString(font, "Twitch", x + half + 16, cardY + 6, 0xFF9AA0AA, false);
        if (account.isTwitchLinked()) {
            g.drawString(font, account.twitchLogin, x + half + 16, cardY + 18, 0xFF6BD66B, false);
        } else {
            g.drawString(font, "Not linked", x + half + 16, cardY + 18, 0xFF676C76, false);
        }

        // The first few gem gains from the history.
        g.drawString(font, "Recent rewards", x, cardY + 48, 0xFF9AA0AA, false);
        List<Account.GemEntry> gains = new ArrayList<>();
        // The history is read in stored order, taking up to four entries that add gems; spends and
        // zero changes are skipped.
        for (Account.GemEntry e : account.history) {
            if (e.delta > 0) gains.add(e);
            if (gains.size() >= 4) break;
        }
        if (gains.isEmpty()) {
            g.drawString(font, "No rewards yet. Link Twitch or claim your daily bonus.",
                    x, cardY + 62, 0xFF676C76, false);
        } else {
            int ry = cardY + 60;
            for (Account.GemEntry e : gains) {
                // The reason is fitted into w - 90 so it stays clear of the time, which is drawn
                // 88 from the right edge.
                Ui.fit(g, font, "+" + e.delta + "  " + e.reason, x, ry, w - 90, 0xFFEDEDED);
                g.drawString(font, WHEN.format(Instant.ofEpochMilli(e.time)), x + w - 88, ry, 0xFF676C76, false);
                ry += 11;
            }
        }
    }

    private Account.OwnedPet pet() {
        Account account = account();
        return account == null ? null : account.defaultPet();
    }

    /** The mob for the preview, wearing the pet's hat. Null when there's no pet yet. */
    private Mob previewMob() {
        Account.OwnedPet pet = pet();
        if (pet == null) return null;
        // An empty hat id, or one missing from the shop, gives a pet with no hat.
        ShopItem hat = pet.hat.isEmpty() ? null : Shop.item(pet.hat);
        return Previews.pet(pet.species(), pet.variant, pet.collar,
                hat == null ? ItemStack.EMPTY : ClientCosmetics.item(hat.item), pet.hatAsHead);
    }

    private static String watchUrl() {
        JsonObject extras = ClientAccount.extras();
        return extras.has("watchUrl") ? extras.get("watchUrl").getAsString() : "";
    }
}
