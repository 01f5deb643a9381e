/*
 * Picks a camera target from two side-by-side searchable lists, streamers and pets that are out,
 * both fed by WatchState. Choosing a row passes its UUID to WatchState.watch and closes the
 * screen; the Free cam button calls WatchState.freeCam instead. refresh() marks the row whose UUID
 * matches the currently watched entity in either list. render draws the watch status and the two
 * headings with counts above the lists.
 */
package com.ralvovo.client.menu;

import com.ralvovo.client.WatchState;
import com.ralvovo.client.ui.Faces;
import com.ralvovo.client.ui.IconButton;
import com.ralvovo.client.ui.SearchList;
import com.ralvovo.client.ui.Ui;
import com.ralvovo.network.SimpPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Streamer and pet camera picker.
 */
public final class WatchPage extends MenuPage {
	private SearchList<UUID> streamers;
	private SearchList<UUID> pets;
	private String streamerQuery = "";
	private String petQuery = "";
	private int colW;

	@Override
	public String title() {
		return "Watch";
	}

	@Override
	public String subtitle() {
		return "Follow a streamer's camera, or fly around on your own";
	}

	@Override
	public ItemStack icon() {
		return new ItemStack(Items.ENDER_EYE);
	}

	@Override
	protected void init() {
		// Two columns with an 8 px gap; w = 301 gives a 146 px streamer column and a 147 px pet
		// column.
		colW = (w - 8) / 2;
		int listY = y + 30;
		int listH = h - 30;

		// Lists start 14 px under y + 30, leaving room for the headings render draws there.
		streamers = add(new SearchList<UUID>(font, x, listY + 14, colW, listH - 14, "Search streamers", uuid -> {
			streamerQuery = streamers.query();
			SimpPayloads.StreamerRow row = WatchState.streamer(uuid);
			// A streamer marked not watchable is ignored, while a uuid with no row is still
			// watched.
			if (row != null && !row.watchable()) {
				return;
			}
			WatchState.watch(uuid);
			screen.onClose();
		}).empty("Nobody is playing right now."));
		add(streamers.searchBox());
		streamers.setQuery(streamerQuery);

		pets = add(new SearchList<UUID>(font, x + colW + 8, listY + 14, w - colW - 8, listH - 14, "Search pets", entity -> {
			petQuery = pets.query();
			WatchState.watch(entity);
			screen.onClose();
		}).empty("No pets are out."));
		add(pets.searchBox());
		pets.setQuery(petQuery);

		add(IconButton.of(x + w - 90, y, 90, "Free cam", IconButton.Style.PLAIN, () -> {
			WatchState.freeCam();
			screen.onClose();
		}).tip("Stop following and fly around yourself. F toggles, [ and ] switch streamer."));
	}

	@Override
	public void refresh() {
		Entity cam = WatchState.watched();
		// Null in free cam, so no row is selected or badged.
		UUID watching = cam == null ? null : cam.getUUID();

		List<SearchList.Row<UUID>> rows = new ArrayList<>();
		for (SimpPayloads.StreamerRow s : WatchState.streamers()) {
			boolean on = s.uuid().equals(watching);
			// Appends " · voice private" when has((byte) 16) is false.
			String sub = dimension(s.dimension()) + (s.has((byte) 16) ? "" : " · voice private");
			rows.add(new SearchList.Row<>(s.uuid(), Faces.icon(s.uuid()), s.name(), sub,
					on ? "Watching" : s.watchable() ? "" : "Private",
					on ? 0xFF6BD66B : 0xFF676C76, !s.watchable()));
		}
		streamers.setRows(rows);
		streamers.select(watching);

		List<SearchList.Row<UUID>> petRows = new ArrayList<>();
		for (SimpPayloads.PetRow p : WatchState.pets()) {
			// Pets are matched by entity UUID against the same watched UUID, so at most the
			// watched pet shows "Watching".
			boolean on = p.entity().equals(watching);
			String near = p.nearPlayer().isEmpty() ? "Exploring" : "Near " + p.nearPlayer();
			petRows.add(new SearchList.Row<>(p.entity(), Faces.icon(p.owner()), p.petName(),
					p.ownerName() + "'s · " + near, on ? "Watching" : "", 0xFF6BD66B, !p.watchable()));
		}
		pets.setRows(petRows);
		pets.select(watching);
	}

	private static String dimension(String id) {
		return switch (id) {
			case "minecraft:overworld" -> "Overworld";
			case "minecraft:the_nether" -> "Nether";
			case "minecraft:the_end" -> "The End";
			// Unknown ids drop their namespace, so "mymod:sky" becomes "sky"; an id without a
			// colon is returned as is.
			default -> id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
		};
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		Entity cam = WatchState.watched();
		String status = cam == null ? "Free cam" : "Watching " + cam.getName().getString();
		g.drawString(font, status, x, y + 6, cam == null ? 0xFF9AA0AA : 0xFF6BD66B, false);
		// The inventory hint is drawn only while watching someone and a local player exists.
		if (cam != null && Minecraft.getInstance().player != null) {
			g.drawString(font, "E opens their inventory", x, y + 17, 0xFF676C76, false);
		}
		Ui.heading(g, font, "Streamers (" + WatchState.streamers().size() + ")", x, y + 30, colW);
		Ui.heading(g, font, "Pets out (" + WatchState.pets().size() + ")", x + colW + 8, y + 30, w - colW - 8);
	}
}
