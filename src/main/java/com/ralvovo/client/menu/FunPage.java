package com.ralvovo.client.menu;

import com.google.gson.JsonObject;
import com.ralvovo.account.Account;
import com.ralvovo.account.ShopItem;
import com.ralvovo.client.ClientAccount;
import com.ralvovo.client.ClientCosmetics;
import com.ralvovo.client.WatchState;
import com.ralvovo.client.ui.ConfirmDialog;
import com.ralvovo.client.ui.Faces;
import com.ralvovo.client.ui.Icon;
import com.ralvovo.client.ui.IconButton;
import com.ralvovo.client.ui.SearchList;
import com.ralvovo.client.ui.Ui;
import com.ralvovo.network.SimpPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Play a sound at a streamer, or put a hat on their head for a while.
 *
 * Both have to go to somebody, so the streamer list sits on the left and the chosen streamer
 * is named on the buy button and in the confirm dialog.
 *
 * The right side flips between the two shelves with chip buttons, and the button underneath
 * buys the selection, showing its price: "Hat name · price gems".
 *
 * A streamer can turn sounds or hats off, or refuse a viewer; the reason then shows on their
 * row and on the button instead of a price.
 *
 * Sounds cheaper than CONFIRM_FROM are bought straight away on click; everything else goes
 * through a confirm that names the item, the streamer and the price.
 */
public final class FunPage extends MenuPage {

    /** Sounds below this price are bought without a confirm. */
    private static final long CONFIRM_FROM = 100L;
    private static final int LIST_W = 130;

    /** Which shelf the buttons currently speak for. */
    private enum Mode { SOUNDS, HATS }
    private Mode mode = Mode.SOUNDS;

    /** The streamer the chosen item is going to. Defaults to who the camera is on. */
    @Nullable private UUID target;

    /** The selected item on the current shelf; cleared when the shelf changes. */
    @Nullable private String itemId;
    private String streamerQuery = "";
    private String itemQuery = "";

    private SearchList<UUID> streamers;
    private SearchList<String> items;
    private IconButton go;

    @Override public String title() { return "Fun"; }
    @Override public String subtitle() { return "Play a sound at a streamer, or give them a hat"; }
    @Override public ItemStack icon() { return new ItemStack(Items.GOAT_HORN); }

    @Override
    protected void init() {
        // Picking a row also saves the search text, so a rebuild from switchTo restores the same
        // filter.
        streamers = add(new SearchList<UUID>(font, x, y + 14, LIST_W, h - 14, "Search streamers", uuid -> {
                    streamerQuery = streamers.query(); target = uuid; refreshButton(); })
                .empty("Nobody is playing."));
        add(streamers.searchBox());
        // Restoring the query after the list exists keeps the streamer filter across rebuilds;
        // only the item query is reset on a shelf change.
        streamers.setQuery(streamerQuery);

        int dx = x + LIST_W + 8, dw = w - LIST_W - 8;
        int chipW = (dw - 3) / 2;
        add(new IconButton(dx, y, chipW, 18, new ItemStack(Items.NOTE_BLOCK), "Sounds", IconButton.Style.CHIP,
                () -> mode == Mode.SOUNDS, () -> switchTo(Mode.SOUNDS)));
        add(new IconButton(dx + chipW + 3, y, dw - chipW - 3, 18, new ItemStack(Items.CARVED_PUMPKIN),
                "Hats", IconButton.Style.CHIP, () -> mode == Mode.HATS, () -> switchTo(Mode.HATS)));

        // The list sits 22 below the chips and leaves 26 at the bottom for the buy button. Its
        // placeholder and empty text are fixed here, which is why a mode change rebuilds the page.
        items = add(new SearchList<String>(font, dx, y + 22, dw, h - 22 - 26,
                        mode == Mode.SOUNDS ? "Search sounds" : "Search hats",
                        id -> { itemQuery = items.query(); itemId = id; refreshButton(); })
                .empty(mode == Mode.SOUNDS ? "No sounds for sale." : "No hats for sale."));
        add(items.searchBox());
        items.setQuery(itemQuery);

        go = add(IconButton.of(dx, y + h - 20, dw, "", IconButton.Style.PRIMARY, this::go));
    }

    private void switchTo(Mode m) {
        // Clicking the chip that is already lit keeps the current selection and search instead of
        // clearing them.
        if (mode == m) return;
        mode = m;
        /* A selection belongs to a shelf. Carrying a sound id into the hats list would make
         * the button describe something you can't buy here. */
        itemId = null;
        itemQuery = "";
        screen.goTo(this); // rebuild: the item list's placeholder and empty text depend on the mode
    }

    @Override
    public void refresh() {
        // ---- streamers --------------------------------------------------------------------
        List<SearchList.Row<UUID>> srows = new ArrayList<>();
        for (SimpPayloads.StreamerRow s : WatchState.streamers()) {
            // A refusal greys the row out and puts the reason where a subtitle would go, but the
            // row stays selectable.
            @Nullable String why = refusal(s);
            srows.add(new SearchList.Row<>(s.uuid(), Faces.icon(s.uuid()), s.name(),
                    why == null ? "" : why, "", 0xFF9AA0AA, why != null));
        }
        streamers.setRows(srows);

        /* Whoever you're currently watching is picked when nothing is chosen yet; a choice
         * you made stays selected after that. */
        streamers.select(target);
        // This is only tried while nothing has been picked, so the camera never overrides a
        // streamer the viewer chose.
        if (target == null) {
            Entity cam = WatchState.watched();
            streamers.select(cam == null ? null : cam.getUUID());
        }
        // If the chosen streamer has left and the camera finds nobody, the first row is taken;
        // target ends up null only when the list is empty.
        streamers.selectFirstIfNone();
        target = streamers.selected();

        // ---- items ------------------------------------------------------------------------
        ShopItem hatService = Shop.item("streamer_hat");
        List<SearchList.Row<String>> irows = new ArrayList<>();
        // Hats are listed only when the streamer_hat service exists, because it supplies every
        // hat's price and duration; without it the hat shelf is empty.
        if (mode == Mode.SOUNDS) {
            for (ShopItem s : Shop.ofKind("sound")) {
                irows.add(new SearchList.Row<>(s.id, ClientCosmetics.item(s.item), s.name,
                        "", s.price + " gems", 0xFF5CE1E6, false));
            }
        } else if (hatService != null) {
            /* Every hat is priced and timed by the hat service; the row's subtitle is how long
             * it is worn. */
            for (ShopItem hat : Shop.ofKind("hat")) {
                irows.add(new SearchList.Row<>(hat.id, ClientCosmetics.item(hat.item), hat.name,
                        minutes(hatService.seconds), hatService.price + " gems", 0xFF5CE1E6, false));
            }
        }
        items.setRows(irows);
        // A stale id that is no longer on the shelf falls back to the first row, so itemId always
        // matches a visible row or is null.
        items.select(itemId);
        items.selectFirstIfNone();
        itemId = items.selected();

        refreshButton();
    }

    private void refreshButton() {
        Account account = account();
        long price = price();
        String name = targetName();
        @Nullable SimpPayloads.StreamerRow row = target == null ? null : WatchState.streamer(target);
        @Nullable String refused = row == null ? null : refusal(row);

        // A price of -1 means no selection or no priced item, and it keeps the button disabled
        // with a prompt instead of a price.
        boolean ready = account != null && target != null && itemId != null && price >= 0;
        // The shortfall in the tooltip is price minus gems, so 120 against 45 reads "You need 75
        // more gems."
        boolean affordable = account != null && account.gems >= price;
        go.active = ready && affordable && refused == null;

        String verb = mode == Mode.SOUNDS ? "Play" : "Hat";
        // Prompts come first, then the refusal, then "Play Name · 40 gems" or "Hat Name · 200
        // gems".
        go.setMessage(Component.literal(!ready ? (target == null ? "Pick a streamer" : "Pick something")
                : refused != null ? refused
                : verb + (name == null ? "" : " " + name) + " · " + price + " gems"));
        go.setTooltip(ready && refused == null && !affordable
                ? Tooltip.create(Component.literal("You need " + (price - account.gems) + " more gems."))
                : null);
    }

    /**
     * Why this streamer can't be bought for right now, or null if they can. Checked against the
     * flags they sent, and shown instead of a price on the button.
     */
    @Nullable
    private String refusal(SimpPayloads.StreamerRow s) {
        // Streamer flag bits: 32 refuses this viewer, 4 allows sounds, 8 allows hats.
        if (s.has((byte) 32)) return "Not taking these from you";
        if (mode == Mode.SOUNDS && !s.has((byte) 4)) return "Sounds turned off";
        if (mode == Mode.HATS && !s.has((byte) 8)) return "Hats turned off";
        return null;
    }

    /** What the current selection costs — or -1 if there isn't one yet, so the button can say
     *  so instead of announcing a price for nothing. */
    private long price() {
        if (itemId == null) return -1;
        // Hats are all priced by the streamer_hat service, not by the hat's own entry.
        ShopItem item = mode == Mode.SOUNDS ? Shop.item(itemId) : Shop.item("streamer_hat");
        return item == null ? -1 : item.price;
    }

    @Nullable
    private String targetName() {
        for (SimpPayloads.StreamerRow s : WatchState.streamers()) {
            if (s.uuid().equals(target)) return s.name();
        }
        return null;
    }

    private void go() {
        // The button is only active when both are set; this guard covers a click that lands after
        // a refresh clears one.
        if (target == null || itemId == null) return;
        ShopItem item = Shop.item(itemId);
        String name = targetName();
        long price = price();

        JsonObject args = new JsonObject();
        args.addProperty("target", target.toString());
        args.addProperty("itemId", itemId);
        String action = mode == Mode.SOUNDS ? "fun.sound" : "fun.hat";

        /* Cheap sounds are bought right away, without a confirm. */
        if (mode == Mode.SOUNDS && price < CONFIRM_FROM) {
            ClientAccount.action(action, args);
            return;
        }

        String what = item == null ? "this" : item.name;
        ShopItem service = Shop.item("streamer_hat");
        boolean sound = mode == Mode.SOUNDS;
        String detail = sound
                ? "Plays right where " + name + " is standing. They'll see it was you."
                : name + " wears it for " + (service == null ? "a few minutes" : minutes(service.seconds))
                        + ", unless they take it off. They'll see it was you.";

        screen.confirm(new ConfirmDialog.Ask(
                sound ? "Play " + what + " at " + name + "?" : "Put " + what + " on " + name + "?",
                detail,
                Icon.of(item == null ? ItemStack.EMPTY : ClientCosmetics.item(item.item)),
                price, sound ? "Play it" : "Put it on",
                () -> ClientAccount.action(action, args)));
    }

    private static String minutes(int seconds) {
        // Durations are never shown below 30 s. Whole minutes read as minutes, others as seconds:
        // 300 gives "5 min" and 90 gives "90 s".
        int s = Math.max(30, seconds);
        return s % 60 == 0 ? (s / 60) + " min" : s + " s";
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Ui.heading(g, font, "Streamer", x, y + 2, LIST_W);
    }
}
