/*
 * Lists the pets in the client's account on the left and edits the selected one on the right,
 * where each change goes to the server as a named action through ClientAccount. The fields petId,
 * query and section outlive each init, so the layout is rebuilt around them whenever the page
 * calls screen.goTo(this). init places the widgets for the current section, refresh fills the pet
 * list and picks a fallback pet, and refreshDetail then syncs labels, enabled states and picker
 * rows for that pet. render paints text beside the preview from the same account data.
 */
package com.ralvovo.client.menu;

import com.google.gson.JsonObject;
import com.ralvovo.account.Account;
import com.ralvovo.account.ShopItem;
import com.ralvovo.account.Species;
import com.ralvovo.client.ClientAccount;
import com.ralvovo.client.ClientCosmetics;
import com.ralvovo.client.EmoteWheelScreen;
import com.ralvovo.client.HatLayer;
import com.ralvovo.client.PetMode;
import com.ralvovo.client.SimpMenuScreen;
import com.ralvovo.client.WatchState;
import com.ralvovo.client.ui.IconButton;
import com.ralvovo.client.ui.PetPreview;
import com.ralvovo.client.ui.Previews;
import com.ralvovo.client.ui.SearchList;
import com.ralvovo.client.ui.Ui;
import com.ralvovo.network.SimpPayloads;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Customisation for the pets you own: a searchable list of pets on the left,
 * and on the right a live preview, spawn / drive / emote actions and one
 * section at a time (look, collar, hat, trail, name).
 */
public final class PetsPage extends MenuPage {

    /**
     * Width of the pet list column; the detail panel starts 8 pixels to its right.
     */
    private static final int LIST_W = 120;
    /**
     * Preview box size; the action buttons sit 6 pixels below PREVIEW_H and the info text starts 8
     * pixels right of PREVIEW_W.
     */
    private static final int PREVIEW_W = 84;
    private static final int PREVIEW_H = 90;

    /** What the right-hand panel is currently for ({@link #section}). */
    private enum Section { LOOK, COLLAR, HAT, TRAIL, NAME }

    /**
     * Defaults to LOOK and keeps its value across rebuilds, so init lays out the section the
     * player last chose.
     */
    private Section section = Section.LOOK;

    /**
     * Null when no pet is chosen; refresh then falls back to the active or default pet.
     */
    @Nullable
    private String petId;
    /**
     * Saved search text, put back into the new list on each init so a rebuild keeps the filter.
     */
    private String query = "";
    private SearchList<String> pets;
    /**
     * Only LOOK, HAT and TRAIL create a picker; COLLAR and NAME leave it null.
     */
    @Nullable
    private SearchList<String> picker;
    private IconButton spawn;
    private IconButton drive;
    private IconButton emotes;
    /**
     * Exists only in the NAME section.
     */
    @Nullable
    private EditBox nameBox;
    @Nullable
    private IconButton hatOnTop;
    /**
     * This and hatOnTop exist only in the HAT section; refreshDetail checks both before touching
     * them.
     */
    @Nullable
    private IconButton hatAsHeadButton;

    /** The detail panel's origin and width, fixed once {@link #init} has
     *  measured the screen — {@link #render render} paints to them directly
     *  rather than re-deriving where things are. */
    private int dx;
    private int dw;

    @Override public String title() { return "Pets"; }
    @Override public String subtitle() { return "Pet customisation — look, collar, hat, trail and name"; }
    @Override public ItemStack icon() { return new ItemStack(Items.WOLF_SPAWN_EGG); }

    // ------------------------------------------------------------------ layout

    @Override
    protected void init() {
        // Query and id are stored before goTo, because the rebuilt page reads them back from these
        // fields.
        pets = add(new SearchList<String>(font, x, y, LIST_W, h, "Search pets", id -> {
            query = pets.query();
            petId = id;
            screen.goTo(this);
        }).empty("No pets yet"));
        add(pets.searchBox());
        pets.setQuery(query);

        // With x = 10 and w = 400 this gives dx = 138 and dw = 272.
        dx = x + LIST_W + 8;
        dw = w - LIST_W - 8;

        add(new PetPreview(font, dx, y, PREVIEW_W, PREVIEW_H,
                this::previewMob,
                () -> {
                    var pet = selected();
                    // The preview gets an empty particle name when there is no trail or the trail
                    // id is missing from the shop.
                    var trail = pet == null || pet.trail.isEmpty() ? null : Shop.item(pet.trail);
                    return trail == null ? "" : trail.particle;
                }));

        // Actions sit under the preview.
        int actionY = y + PREVIEW_H + 6;
        // Three buttons with two 4-pixel gaps; for dw = 272, third = 88.
        int third = (dw - 8) / 3;
        spawn = add(IconButton.of(dx, actionY, third, "Spawn", IconButton.Style.PRIMARY, this::toggleOut));
        drive = add(IconButton.of(dx + third + 4, actionY, third, "Drive", IconButton.Style.PLAIN,
                // Close the menu first, then hand control to the pet.
                () -> {
                    screen.onClose();
                    PetMode.setActive(true);
                })
                .tip("WASD to move · Space jump · Shift sit · P to stop. "
                + "Flying pets: Space up, Shift down."));
        // Emotes takes whatever width is left, so rounding in third never leaves a gap at the
        // right edge.
        emotes = add(IconButton.of(dx + 2 * (third + 4), actionY, dw - 2 * (third + 4), "Emotes",
                IconButton.Style.PLAIN, EmoteWheelScreen::open)
                .tip("Or press R while your pet is out"));

        // Section chips, one row across the detail panel.
        int chipY = actionY + 26;
        Section[] sections = Section.values();
        // Five chips with four 3-pixel gaps; for dw = 272 each chip is (272 - 12) / 5 = 52 wide.
        int chipW = (dw - (sections.length - 1) * 3) / sections.length;
        for (int i = 0; i < sections.length; i++) {
            Section s = sections[i];
            String label = switch (s) {
                case LOOK -> "Look";
                case COLLAR -> "Collar";
                case HAT -> "Hat";
                case TRAIL -> "Trail";
                case NAME -> "Name";
            };
            add(new IconButton(dx + i * (chipW + 3), chipY, chipW, 18, ItemStack.EMPTY, label,
                    IconButton.Style.CHIP, () -> section == s, () -> {
                section = s;
                screen.goTo(this);
            }));
        }

        int py = chipY + 24;
        int ph = y + h - py;
        // Cleared first so that refreshDetail and the hat checks never reach widgets left over
        // from another section.
        nameBox = null;
        picker = null;
        hatOnTop = null;
        hatAsHeadButton = null;
        switch (section) {
            case LOOK -> picker = add(new SearchList<>(font, dx, py, dw, ph, null, this::pick));
            case COLLAR -> {
                // Sixteen dye swatches in two rows of eight, usable only if
                // the species wears a collar.
                var pet = selected();
                // Swatches still show for species without a collar, but they are disabled.
                boolean collars = pet != null
                        && pet.species() != null && pet.species().collar;
                var colors = DyeColor.values();
                for (int i = 0; i < colors.length; i++) {
                    DyeColor c = colors[i];
                    // Column is i % 8 and row is i / 8; for example i = 9 lands at dx + 22, py +
                    // 22.
                    add(new IconButton(dx + (i % 8) * 22, py + (i / 8) * 22, 20, 20,
                            new ItemStack(DyeItem.byColor(c)), "", IconButton.Style.CHIP,
                            () -> c.getName().equals(collar()),
                            () -> act("pet.collar", "color", c.getName()))
                            .tip(Species.pretty(c.getName()))
                            .enabled(collars));
                }
            }
            case HAT -> {
                // Two ways to wear a hat: on top, or as the pet's head.  Both
                // chips are disabled unless the hat can be worn as a head
                // (canBeHead).
                int half = (dw - 3) / 2;
                hatOnTop = add(new IconButton(dx, py, half, 16, ItemStack.EMPTY, "On top",
                        IconButton.Style.CHIP, () -> !hatAsHead(),
                        () -> act("pet.hatmode", "mode", "top")).tip("The hat sits on your pet's head"));
                hatAsHeadButton = add(new IconButton(dx + half + 3, py, dw - half - 3, 16, ItemStack.EMPTY,
                        "As head", IconButton.Style.CHIP, this::hatAsHead,
                        () -> act("pet.hatmode", "mode", "head"))
                        .tip("The hat replaces your pet's head — for blocks like pumpkins, and mob heads"));
                // Shifted 20 pixels down and shortened by the same amount to clear the two mode
                // chips.
                picker = add(new SearchList<>(font, dx, py + 20, dw, ph - 20, null, this::pick));
            }
            case TRAIL -> picker = add(new SearchList<>(font, dx, py, dw, ph, null, this::pick));
            case NAME -> {
                nameBox = add(new EditBox(font, dx + 1, py + 1, dw - 62, 18, Component.literal("Pet name")));
                // Limits typed names to 16 characters.
                nameBox.setMaxLength(16);
                add(IconButton.of(dx + dw - 58, py, 58, "Rename", IconButton.Style.PRIMARY,
                        () -> act("pet.rename", "name", nameBox.getValue())));
                add(IconButton.of(dx, py + 26, 120, "Make default", IconButton.Style.PLAIN,
                        () -> act("pet.default", null, null)).tip("The pet that comes out when you don't pick one"));
            }
        }
    }

    @Override
    public void refresh() {
        var account = account();
        List<SearchList.Row<String>> rows = new ArrayList<>();
        if (account != null) {
            for (var p : account.pets) {
                Species s = p.species();
                // Matches the server's active pet id and drives the "Out" tag.
                boolean out = p.id.equals(account.activePetId);
                rows.add(new SearchList.Row<>(p.id,
                        Previews.headIcon(s, p.variant),
                        (p == account.defaultPet() ? "★ " : "") + p.name,
                        (s == null ? p.species : s.displayName)
                                + (p.variant.isEmpty() ? "" : " · " + Species.pretty(p.variant)),
                        out ? "Out" : "",
                        0xFF6BD66B, false));
            }
        }
        pets.setRows(rows);
        // Re-selects the stored pet; if that id no longer resolves, the active pet is used, then
        // the default pet, then none.
        pets.select(petId);
        if (petId == null || account == null || account.pet(petId) == null) {
            var first = account == null ? null
                    : (account.activePet() != null ? account.activePet() : account.defaultPet());
            petId = first == null ? null : first.id;
            pets.select(petId);
        }
        // Runs after petId is settled, so the detail widgets reflect the fallback pet.
        refreshDetail();
    }

    /** Rebuild the picker and the action labels for the current pet. */
    private void refreshDetail() {
        // Captured here so a rebuild triggered from the detail panel keeps the search text.
        query = pets.query();
        var account = account();
        var pet = selected();

        // Drive and Emotes work only while the pet is out; Spawn is disabled with no pet and
        // otherwise toggles its label.
        boolean out = pet != null && account != null && pet.id.equals(account.activePetId);
        spawn.setMessage(Component.literal(out ? "Send home" : "Spawn"));
        spawn.active = pet != null;
        drive.active = out;
        emotes.active = out;

        // Only sync the rename box while it isn't being typed in.
        if (nameBox != null && pet != null && !nameBox.isFocused()) {
            // Skipped while focused, so a refresh does not overwrite text the player is typing.
            nameBox.setValue(pet.name);
        }

        // Hat modes only apply to a hat that can be worn as a head.
        if (hatOnTop != null && hatAsHeadButton != null) {
            // With no pet or no hat, hatItem gives an empty stack, which canBeHead judges for both
            // chips.
            boolean canBeHead = HatLayer.canBeHead(hatItem(pet));
            hatOnTop.active = canBeHead;
            hatAsHeadButton.active = canBeHead;
        }

        // With no pet or account the picker is emptied rather than left showing another pet's
        // rows.
        if (picker == null || pet == null || account == null) {
            if (picker != null) picker.setRows(List.of());
            return;
        }
        Species species = pet.species();
        List<SearchList.Row<String>> rows = new ArrayList<>();
        switch (section) {
            case LOOK -> {
                if (species != null) {
                    for (int i = 0; i < species.variants.size(); i++) {
                        String v = species.variants.get(i);
                        var item = Shop.item(ShopItem.variantId(species, v));
                        // Every species' first variant is free.
                        boolean owned = i == 0 || account.owns(ShopItem.variantId(species, v));
                        // An empty variant on the pet means it wears the species default, which is
                        // then marked On.
                        boolean on = v.equals(pet.variant.isEmpty() ? species.defaultVariant() : pet.variant);
                        rows.add(new SearchList.Row<>(v,
                                Previews.headIcon(species, v),
                                Species.pretty(v),
                                owned ? (i == 0 ? "Free" : "Yours") : "Get it in the Store",
                                on ? "On" : (owned ? "" : (item == null ? "" : item.price + " gems")),
                                on ? 0xFF6BD66B : 0xFF5CE1E6,
                                !owned));
                    }
                }
                picker.empty(species == null ? "" : species.displayName + "s only come in one look.");
            }
            case HAT, TRAIL -> {
                String kind = section == Section.HAT ? "hat" : "trail";
                String current = section == Section.HAT ? pet.hat : pet.trail;
                // The leading row has the id "", and picking it sends an empty itemId to take the
                // hat or trail off.
                rows.add(new SearchList.Row<>("",
                        ItemStack.EMPTY,
                        section == Section.HAT ? "No hat" : "No trail", "",
                        current.isEmpty() ? "On" : "", 0xFF6BD66B, false));
                // Iterates the shop's items of this kind, skipping any the account does not own.
                for (var item : Shop.ofKind(kind)) {
                    // Only owned items show up to equip.
                    if (account.owns(item.id)) {
                        rows.add(new SearchList.Row<>(item.id,
                                ClientCosmetics.item(item.item),
                                item.name, "Yours",
                                item.id.equals(current) ? "On" : "", 0xFF6BD66B, false));
                    }
                }
                picker.empty("Buy hats and trails in the Store.");
            }
            default -> { }
        }
        picker.setRows(rows);
    }

    private void pick(String value) {
        var account = account();
        var pet = selected();
        if (account == null || pet == null) return;
        switch (section) {
            case LOOK -> {
                var species = pet.species();
                if (species == null) return;
                // The default variant is always owned; anything else not yet
                // owned opens its Store entry instead.
                boolean owned = value.equals(species.defaultVariant())
                        || account.owns(ShopItem.variantId(species, value));
                // Owned variants are applied at once; for others the Store opens at that item, and
                // only when the screen is the main menu.
                if (owned) act("pet.variant", "variant", value);
                else if (screen instanceof SimpMenuScreen menu) {
                    menu.openStore(ShopItem.variantId(species, value));
                }
            }
            case HAT -> act("pet.hat", "itemId", value);
            case TRAIL -> act("pet.trail", "itemId", value);
            default -> { }
        }
    }

    // ------------------------------------------------------------------ actions

    private void toggleOut() {
        var account = account();
        var pet = selected();
        if (account == null || pet == null) return;
        if (pet.id.equals(account.activePetId)) {
            // Despawn takes no pet id, as only the active pet can be sent home.
            ClientAccount.action("pet.despawn", (String) null);
        } else {
            ClientAccount.action("pet.spawn", pet.id);
        }
    }

    /**
     * Builds the argument object, for example act("pet.collar", "color", "blue") sends {"petId":
     * <id>, "color": "blue"}; does nothing when no pet is selected.
     */
    private void act(String action, @Nullable String key, @Nullable String value) {
        var pet = selected();
        if (pet == null) return;
        JsonObject args = new JsonObject();
        args.addProperty("petId", pet.id);
        if (key != null) args.addProperty(key, value);
        ClientAccount.action(action, args);
    }

    @Nullable
    private Account.OwnedPet selected() {
        var account = account();
        return account == null ? null : account.pet(petId);
    }

    private String collar() {
        var pet = selected();
        // Falls back to red when no colour is set, matching the swatch shown as selected.
        return pet == null || pet.collar.isEmpty() ? DyeColor.RED.getName() : pet.collar;
    }

    private boolean hatAsHead() {
        var pet = selected();
        return pet != null && pet.hatAsHead;
    }

    /** The equipped hat's item, for the two things that need to know what KIND
     *  of hat it is — whether it can be a head at all, and what the preview
     *  model actually wears. */
    private static ItemStack hatItem(@Nullable Account.OwnedPet pet) {
        // Gives an empty stack when there is no hat or the hat id is not in the shop.
        var hat = pet == null || pet.hat.isEmpty() ? null : Shop.item(pet.hat);
        return hat == null ? ItemStack.EMPTY
                : ClientCosmetics.item(hat.item);
    }

    /**
     * Build the entity for the preview; the hat is worn as the head only when
     * the pet is set to it and the hat can be a head.
     */
    @Nullable
    private Mob previewMob() {
        var pet = selected();
        if (pet == null) return null;
        var hat = hatItem(pet);
        // The head flag needs both the pet's setting and a hat that can be a head; otherwise the
        // hat is drawn on top.
        return Previews.pet(pet.species(), pet.variant, pet.collar, hat,
                pet.hatAsHead && HatLayer.canBeHead(hat));
    }

    // ------------------------------------------------------------------ render

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        var account = account();
        var pet = selected();
        // Without a pet only the placeholder is drawn; the list's own empty text covers the left
        // side.
        if (account == null || pet == null) {
            // No pet: a placeholder where the preview would be.
            g.fill(dx + 1, y + 1, dx + PREVIEW_W - 1, y + PREVIEW_H - 1, 0xF0141519);
            g.drawString(font, "You don't have a pet yet.", dx, y + 6, 0xFF9AA0AA, false);
            g.drawString(font, "Pick one in the Store — you get gems every day.", dx, y + 18, 0xFF676C76, false);
            return;
        }
        Species species = pet.species();
        ShopItem hat = pet.hat.isEmpty() ? null : Shop.item(pet.hat);

        // Info text sits right of the preview; for dw = 272, iw = 272 - 92 = 180.
        int ix = dx + PREVIEW_W + 8;
        int iw = dx + dw - ix;
        Ui.fit(g, font, pet.name, ix, y + 2, iw, 0xFFEDEDED);
        String kind = (species == null ? pet.species : species.displayName)
                + (pet.variant.isEmpty() ? "" : " · " + Species.pretty(pet.variant));
        Ui.fit(g, font, kind, ix, y + 14, iw, 0xFF9AA0AA);

        // Status: the world's report on the pet, not the UI's recollection
        // of asking for it.
        boolean out = pet.id.equals(account.activePetId);
        // Live world data is looked up by the local player's UUID, and only while the pet is out.
        SimpPayloads.PetRow live = out && Minecraft.getInstance().player != null
                ? WatchState.petOf(Minecraft.getInstance().player.getUUID())
                : null;
        // Distance is rounded to whole metres, so 12.6 shows as "(13 m)"; with no nearby player
        // the text stays generic.
        var status = !out ? "At home"
                : live != null && !live.nearPlayer().isEmpty()
                        ? "Out · near " + live.nearPlayer() + " (" + Math.round(live.nearDistance()) + " m)"
                        : "Out in the world";
        Ui.fit(g, font, status, ix, y + 30, iw, out ? 0xFF6BD66B : 0xFF9AA0AA);
        if (pet == account.defaultPet()) {
            g.drawString(font, "★ Default", ix, y + 42, 0xFFFFC857, false);
        }

        // What it's wearing.
        List<String> worn = new ArrayList<>();
        // Hats or trails whose ids are missing from the shop are left out of the worn line.
        if (hat != null) worn.add(hat.name);
        var trail = pet.trail.isEmpty() ? null : Shop.item(pet.trail);
        if (trail != null) worn.add(trail.name + " trail");
        if (!worn.isEmpty()) {
            Ui.fit(g, font, String.join(", ", worn), ix, y + 58, iw, 0xFFB98CFF);
        }

        // Shown below the chip row in the COLLAR section when the species has no collar,
        // explaining why the swatches are disabled.
        if (section == Section.COLLAR && (species == null || !species.collar)) {
            g.drawString(font, "Equip a collar to unlock colour options.",
                    dx, y + PREVIEW_H + 80, 0xFF676C76, false);
        }
    }
}
