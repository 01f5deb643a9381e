/*
 * Builds the gem shop page: category chips across the top, a searchable item list on the left, and
 * a preview box, item text and buy button on the right. The fields category, itemId and query hold
 * the user's place between rebuilds, and focus() only sets those fields, so its effect appears on
 * the next init and refresh. refresh() fills the list with Shop.ofKind(category.kind) and then
 * calls refreshDetail(), which sets the buy button's label, tooltip and enabled state. A list
 * click does the same for the new selection. Buying first opens a confirm dialog, and only its
 * confirm callback sends the "shop.buy" action through ClientAccount.
 */
package com.ralvovo.client.menu;

import com.google.gson.JsonObject;
import com.ralvovo.account.Account;
import com.ralvovo.account.ShopItem;
import com.ralvovo.account.Species;
import com.ralvovo.client.ClientAccount;
import com.ralvovo.client.ClientCosmetics;
import com.ralvovo.client.ui.ConfirmDialog;
import com.ralvovo.client.ui.Icon;
import com.ralvovo.client.ui.IconButton;
import com.ralvovo.client.ui.PetPreview;
import com.ralvovo.client.ui.Previews;
import com.ralvovo.client.ui.SearchList;
import com.ralvovo.client.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Store: pets, pet looks, hats and trail particles.
 */
public final class StorePage extends MenuPage {
	/**
	 * Width of the list column; the chip widths and the detail column's left edge are both derived
	 * from it.
	 */
	private static final int LIST_W = 168;

	/**
	 * label is shown on the chips and in the search hint; kind is compared with ShopItem.kind to
	 * fetch rows and to map a focused item back to its tab.
	 */
	private enum Category {
		PETS("Pets", "pet"),
		LOOKS("Looks", "variant"),
		HATS("Hats", "hat"),
		TRAILS("Trails", "trail");

		final String label;
		final String kind;

		Category(String label, String kind) {
			this.label = label;
			this.kind = kind;
		}
	}

	/**
	 * itemId is null when nothing is selected; dx, dw and boxH are computed in init and reused by
	 * render to place the item text under the preview.
	 */
	private Category category = Category.PETS;
	@Nullable
	private String itemId;
	private String query = "";
	private SearchList<String> list;
	private IconButton buy;
	private int dx;
	private int dw;
	private int boxH;

	@Override
	public String title() {
		return "Gem Shop";
	}

	@Override
	public String subtitle() {
		return "Collection — pets, looks, hats and trails";
	}

	@Override
	public ItemStack icon() {
		return new ItemStack(Items.EMERALD);
	}

	/** Jump straight to a specific item. */
	public void focus(String id) {
		ShopItem item = Shop.item(id);
		// An unknown id leaves the page exactly as it was.
		if (item == null) {
			return;
		}
		// The loop has no break and no fallback, so if no category's kind matches, the current
		// category is kept.
		for (Category c : Category.values()) {
			if (c.kind.equals(item.kind)) {
				category = c;
			}
		}
		itemId = id;
		// Clears any saved search text so it cannot filter out the focused item.
		query = "";
	}

	@Override
	protected void init() {
		// Shop categories.
		Category[] cats = Category.values();
		// Four chips share the width with 3 px gaps: (168 - 9) / 4 = 39 px each, at offsets 0, 42,
		// 84 and 126, so the last ends at 165.
		int chipW = (LIST_W - 3 * (cats.length - 1)) / cats.length;
		for (int i = 0; i < cats.length; i++) {
			Category c = cats[i];
			add(new IconButton(x + i * (chipW + 3), y, chipW, 18, ItemStack.EMPTY, c.label,
					IconButton.Style.CHIP, () -> category == c, () -> {
				// Switching tabs drops the selection and search text; the search hint is built
				// from category.label only in init, so the page goes through screen.goTo instead
				// of just changing the field.
				category = c;
				itemId = null;
				query = "";
				screen.goTo(this);
			}));
		}

		// Item list.
		list = add(new SearchList<String>(font, x, y + 22, LIST_W, h - 22,
				"Search " + category.label.toLowerCase(), id -> {
			// Saves both the selection and the current search text so they survive a rebuild, then
			// updates only the buy button without rebuilding rows.
			itemId = id;
			query = list.query();
			refreshDetail();
		}).empty("Nothing for sale here right now."));
		add(list.searchBox());
		list.setQuery(query);

		// Preview + buy.
		dx = x + LIST_W + 8;
		// The preview box is at most 120 px tall and leaves 66 px below it for two text lines and
		// the buy button; with h = 160 it is min(120, 94) = 94.
		dw = w - LIST_W - 8;
		boxH = Math.min(120, h - 66);

		// Both suppliers re-read selectedItem() on every call, so the preview follows the
		// selection without being recreated. The second supplies a particle id for trails and ""
		// otherwise.
		add(new PetPreview(font, dx, y, dw, boxH,
				() -> {
					ShopItem item = selectedItem();
					return item == null ? null : previewFor(item);
				},
				() -> {
					ShopItem item = selectedItem();
					return item != null && "trail".equals(item.kind) ? item.particle : "";
				}));

		buy = add(IconButton.of(dx, y + h - 22, dw, "Buy", IconButton.Style.PRIMARY, this::buy));
	}

	@Override
	public void refresh() {
		Account account = account();

		List<SearchList.Row<String>> rows = new ArrayList<>();
		for (ShopItem item : Shop.ofKind(category.kind)) {
			// An item counts as owned only if isKept() and the account owns it; any other row
			// shows its price. With no account nothing shows as owned and pet rows get no
			// subtitle.
			boolean owned = account != null && item.isKept() && account.owns(item.id);
			Species species = Species.byId(item.species);
			String sub = switch (category) {
				// A pet row counts the account's pets of that species: two dogs give "You have 2",
				// none gives "New friend".
				case PETS -> account == null ? "" : ownedCount(account, item.species) > 0
							 ? "You have " + ownedCount(account, item.species) : "New friend";
				case LOOKS -> species == null ? "" : "For " + species.displayName.toLowerCase() + "s";
				case HATS -> "Any pet can wear it";
				case TRAILS -> "Follows your pet";
			};
			rows.add(new SearchList.Row<>(item.id, icon(item), item.name, sub,
					owned ? "Owned" : item.price + " gems", owned ? 0xFF6BD66B : 0xFF5CE1E6, false));
		}
		list.setRows(rows);
		// Restores the saved selection, falls back to the first row, then reads the selection back
		// so itemId matches what the list actually shows.
		list.select(itemId);
		list.selectFirstIfNone();
		itemId = list.selected();
		refreshDetail();
	}

	static Icon icon(ShopItem item) {
		// Pets and looks use a species head; only looks pass their variant id. Every other kind
		// uses the cosmetic item's icon.
		if ("pet".equals(item.kind) || "variant".equals(item.kind)) {
			return Previews.headIcon(Species.byId(item.species),
					"variant".equals(item.kind) ? item.variant : "");
		}
		return Icon.of(ClientCosmetics.item(item.item));
	}

	@Nullable
	private ShopItem selectedItem() {
		// Looked up again on each call, so it is null if the shop no longer lists the item.
		return itemId == null ? null : Shop.item(itemId);
	}

	private void refreshDetail() {
		Account account = account();
		ShopItem item = selectedItem();

		// Without an account or a selection the button resets to a plain inactive "Buy" so no
		// stale price or tooltip lingers.
		if (item == null || account == null) {
			buy.active = false;
			buy.setMessage(Component.literal("Buy"));
			buy.setTooltip(null);
			return;
		}
		// With price 50 and 30 gems the button is disabled and the tooltip says "You need 20 more
		// gems." An owned item is disabled without a tooltip.
		boolean owned = item.isKept() && account.owns(item.id);
		boolean affordable = account.gems >= item.price;
		buy.active = !owned && affordable;
		buy.setMessage(Component.literal(owned ? "Owned — wear it in Pets" : "Buy for " + item.price + " gems"));
		buy.setTooltip(owned || affordable ? null
				: Tooltip.create(Component.literal("You need " + (item.price - account.gems) + " more gems. "
				+ "You get gems every day you visit.")));
	}

	private void buy() {
		// No gems change here; the item is captured when Buy is clicked, and the server action is
		// sent only from the confirm callback. Hats and trails share one text, and unknown kinds
		// get an empty detail.
		ShopItem item = selectedItem();
		if (item == null) {
			return;
		}
		String detail = switch (item.kind) {
			case "pet" -> "A new pet for your collection. You can name it and dress it up in Pets.";
			case "variant" -> "Unlocks this look for all your " + speciesName(item) + "s.";
			case "hat" -> "Yours to put on any of your pets, as often as you like.";
			case "trail" -> "Yours to put on any of your pets, as often as you like.";
			default -> "";
		};
		screen.confirm(new ConfirmDialog.Ask("Buy " + item.name + "?", detail,
				icon(item), item.price, "Buy", () -> {
			JsonObject args = new JsonObject();
			args.addProperty("itemId", item.id);
			ClientAccount.action("shop.buy", args);
		}));
	}

	private static String speciesName(ShopItem item) {
		// Falls back to "pet" when the species id is unknown, giving "all your pets".
		Species s = Species.byId(item.species);
		return s == null ? "pet" : s.displayName.toLowerCase();
	}

	private static long ownedCount(Account account, String species) {
		return account.pets.stream().filter(p -> p.species.equals(species)).count();
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		ShopItem item = selectedItem();
		if (item == null) {
			return;
		}
		// The item's name and description go 6 px under the preview box, 12 px apart, in the
		// column set up in init.
		int ty = y + boxH + 6;
		Ui.fit(g, font, item.name, dx, ty, dw, 0xFFEDEDED);
		String what = switch (item.kind) {
			case "pet" -> "A new pet. Name it, dress it up, bring it out.";
			case "variant" -> "A new look for all your " + speciesName(item) + "s.";
			case "hat" -> "Shown on your pet.";
			case "trail" -> "Follows your pet around.";
			default -> "";
		};
		Ui.fit(g, font, what, dx, ty + 12, dw, 0xFF9AA0AA);
	}

	@Nullable
	private static Mob previewFor(ShopItem item) {
		Account account = account();
		return switch (item.kind) {
			case "pet" -> Previews.pet(Species.byId(item.species), "", "", ItemStack.EMPTY, false);
			case "variant" -> Previews.pet(Species.byId(item.species), item.variant, "", ItemStack.EMPTY, false);
			case "hat", "trail" -> {
				Account.OwnedPet pet = account == null ? null : account.activePet() != null
						? account.activePet() : account.defaultPet();
				Species species = pet != null && pet.species() != null ? pet.species() : Species.DOG;
				ItemStack hat = "hat".equals(item.kind) ? ClientCosmetics.item(item.item) : ItemStack.EMPTY;
				yield Previews.pet(species, pet == null ? "" : pet.variant,
						pet == null ? "" : pet.collar, hat, false);
			}
			default -> null;
		};
	}
}
