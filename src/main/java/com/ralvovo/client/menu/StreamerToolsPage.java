/*
 * Lets streamers add names to the player server's whitelist and remove them; visible() hides the
 * page unless ClientAccount reports a streamer. init builds a name box with an Add button and a
 * searchable list, and sends a "whitelist.list" request. refresh() rebuilds the rows from the
 * "whitelist" object in ClientAccount.extras(), so adds and removes change the list only when
 * refresh runs again with new extras. Both changes go through a confirm dialog before their action
 * is sent.
 */
package com.ralvovo.client.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralvovo.client.ClientAccount;
import com.ralvovo.client.ui.ConfirmDialog;
import com.ralvovo.client.ui.Icon;
import com.ralvovo.client.ui.IconButton;
import com.ralvovo.client.ui.SearchList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Whitelist management for the player server, shown to streamers only.
 */
public final class StreamerToolsPage extends MenuPage {
	private EditBox nameBox;
	private SearchList<String> list;
	/**
	 * Hold the typed name and search text so a rebuild of the page restores them.
	 */
	private String draft = "";
	private String query = "";

	@Override
	public String title() {
		return "Streamer Tools";
	}

	@Override
	public String subtitle() {
		return "Whitelist players so they move to the player server";
	}

	@Override
	public ItemStack icon() {
		return new ItemStack(Items.NAME_TAG);
	}

	@Override
	public boolean visible() {
		return ClientAccount.isStreamer();
	}

	@Override
	protected void init() {
		nameBox = add(new EditBox(font, x, y, w - 70, 18, Component.literal("Player")));
		// Minecraft usernames are at most 16 characters.
		nameBox.setMaxLength(16);
		nameBox.setValue(draft);
		nameBox.setHint(Component.literal("Minecraft username"));
		// Keeps draft in step with every edit so init can put the text back.
		nameBox.setResponder(v -> draft = v);
		add(IconButton.of(x + w - 66, y, 66, "Add", IconButton.Style.PRIMARY, this::addName));

		// The list starts at y + 36, leaving room for the on/off status line drawn at y + 22. A
		// click saves the search text first, ignores null or empty names, and otherwise asks
		// before removing.
		list = add(new SearchList<String>(font, x, y + 36, w, h - 36, "Search whitelist", name -> {
			query = list.query();
			if (name == null || name.isEmpty()) {
				return;
			}
			removeName(name);
		}).empty("No one on the whitelist yet."));
		add(list.searchBox());
		list.setQuery(query);

		// The reply is not read here; refresh and render read whatever ClientAccount.extras()
		// holds when they run.
		JsonObject args = new JsonObject();
		args.addProperty("include", "whitelist,leaderboard");
		ClientAccount.action("whitelist.list", args);
	}

	private void addName() {
		// Surrounding spaces are trimmed and a blank name does nothing; the trimmed name is
		// captured for the dialog and the action.
		String name = nameBox.getValue().trim();
		if (name.isEmpty()) {
			return;
		}
		screen.confirm(new ConfirmDialog.Ask("Whitelist " + name + "?",
				"They will be able to join the player server (auto-transfer from the viewer when whitelist is on).",
				Icon.of(new ItemStack(Items.NAME_TAG)), 0L, "Add", () -> {
			JsonObject args = new JsonObject();
			args.addProperty("name", name);
			ClientAccount.action("whitelist.add", args);
			// The box is cleared only on confirm, so cancelling keeps the typed name.
			draft = "";
			nameBox.setValue("");
		}));
	}

	private void removeName(String name) {
		screen.confirm(new ConfirmDialog.Ask("Remove " + name + "?",
				"They will no longer auto-transfer to the player server.",
				Icon.of(new ItemStack(Items.BARRIER)), 0L, "Remove", true, () -> {
			JsonObject args = new JsonObject();
			args.addProperty("name", name);
			ClientAccount.action("whitelist.remove", args);
		}));
	}

	@Override
	public void refresh() {
		List<SearchList.Row<String>> rows = new ArrayList<>();
		JsonObject extras = ClientAccount.extras();
		// If "whitelist" or its "names" array is missing or of the wrong type, the list gets no
		// rows and shows its empty message.
		if (extras.has("whitelist") && extras.get("whitelist").isJsonObject()) {
			JsonObject wl = extras.getAsJsonObject("whitelist");
			if (wl.has("names") && wl.get("names").isJsonArray()) {
				JsonArray names = wl.getAsJsonArray("names");
				for (JsonElement el : names) {
					String name = el.getAsString();
					rows.add(new SearchList.Row<>(name, new ItemStack(Items.PLAYER_HEAD), name,
							"Click Remove to take off the whitelist", "Remove", 0xFFFF6B6B, false));
				}
			}
		}
		list.setRows(rows);
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		JsonObject extras = ClientAccount.extras();
		// Counts as off when "whitelist" or its "enabled" key is missing.
		boolean enabled = extras.has("whitelist") && extras.getAsJsonObject("whitelist").has("enabled")
				&& extras.getAsJsonObject("whitelist").get("enabled").getAsBoolean();
		g.drawString(font, enabled
				? "Player whitelist is ON — listed players auto-transfer."
				: "Player whitelist is OFF — enable white-list=true on the player server.",
				x, y + 22, enabled ? 0xFF6BD66B : 0xFFFF6B6B, false);
	}
}
