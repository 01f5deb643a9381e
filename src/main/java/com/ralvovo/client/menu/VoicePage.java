/*
 * Lists the voice-chat groups from WatchState.voice(); clicking a group joins it and the Leave
 * button sends WatchState.joinVoice(Util.NIL_UUID). refresh() rebuilds the rows, selects the
 * joined group and enables Leave only while one is joined. render draws a side panel with a notice
 * when the "voicechat" mod is not loaded, the current group status and fixed help text.
 */
package com.ralvovo.client.menu;

import com.ralvovo.client.WatchState;
import com.ralvovo.client.ui.IconButton;
import com.ralvovo.client.ui.SearchList;
import com.ralvovo.client.ui.Ui;
import com.ralvovo.network.SimpPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

/**
 * Voice-chat group browser.
 */
public final class VoicePage extends MenuPage {
	private static final int LIST_W = 200;

	private SearchList<UUID> groups;
	private IconButton leave;
	private String query = "";

	@Override
	public String title() {
		return "Voice";
	}

	@Override
	public String subtitle() {
		return "Listen to the streamers' voice groups";
	}

	@Override
	public ItemStack icon() {
		return new ItemStack(Items.NOTE_BLOCK);
	}

	@Override
	protected void init() {
		// A click saves the search text and joins only a group that still exists and is not
		// already joined, so clicking the current group does nothing.
		groups = add(new SearchList<UUID>(font, x, y, LIST_W, h, "Search groups", id -> {
			query = groups.query();
			SimpPayloads.VoiceRow row = row(id);
			if (row != null && !row.joined()) {
				WatchState.joinVoice(id);
			}
		}).empty("No voice groups are live."));
		add(groups.searchBox());
		groups.setQuery(query);

		int dx = x + LIST_W + 8;
		leave = add(IconButton.of(dx, y + h - 22, w - LIST_W - 8, "Leave group",
				IconButton.Style.PLAIN, () -> WatchState.joinVoice(Util.NIL_UUID)));
	}

	@Override
	public void refresh() {
		List<SearchList.Row<UUID>> rows = new ArrayList<>();
		UUID joined = null;
		// If more than one row reports joined, the last one wins, both here and in render.
		for (SimpPayloads.VoiceRow v : WatchState.voice()) {
			if (v.joined()) {
				joined = v.group();
			}
			// Joined and invited gives "Talking", joined only "Listening", invited only "Invited",
			// and neither no badge.
			String badge = v.joined() ? (v.invited() ? "Talking" : "Listening")
						   : v.invited() ? "Invited" : "";
			rows.add(new SearchList.Row<>(v.group(), new ItemStack(v.invited() ? Items.GOAT_HORN : Items.NOTE_BLOCK),
					v.name(), v.members() + (v.members() == 1 ? " person" : " people"), badge,
					v.joined() ? 0xFF6BD66B : 0xFFFFC857, false));
		}
		groups.setRows(rows);
		// Selects nothing and disables Leave when no group is joined.
		groups.select(joined);
		leave.active = joined != null;
	}

	@Nullable
	private static SimpPayloads.VoiceRow row(UUID group) {
		for (SimpPayloads.VoiceRow v : WatchState.voice()) {
			if (v.group().equals(group)) {
				return v;
			}
		}
		return null;
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		int dx = x + LIST_W + 8;
		int dw = w - LIST_W - 8;
		int ty = y + 2;

		// When the mod is missing, the two-line notice pushes the rest of the panel down 30 px.
		if (!ModList.get().isLoaded("voicechat")) {
			Ui.fit(g, font, "Install Simple Voice Chat", dx, ty, dw, 0xFFFF6B6B);
			Ui.fit(g, font, "to hear the streamers.", dx, ty + 11, dw, 0xFFFF6B6B);
			ty += 30;
		}
		SimpPayloads.VoiceRow joined = null;
		for (SimpPayloads.VoiceRow v : WatchState.voice()) {
			if (v.joined()) {
				joined = v;
			}
		}
		if (joined == null) {
			Ui.fit(g, font, "Not in a group", dx, ty, dw, 0xFF9AA0AA);
		} else {
			Ui.fit(g, font, "In " + joined.name(), dx, ty, dw, 0xFF6BD66B);
			Ui.fit(g, font, joined.invited() ? "You can talk — they invited you."
						   : "Listening only.", dx, ty + 11, dw,
					joined.invited() ? 0xFFFFC857 : 0xFF9AA0AA);
		}
		ty += 30;
		String[] help = {
				"Click a group to listen in.",
				"",
				"Near a streamer you also hear",
				"them talk out loud.",
				"",
				"\"Invited\" means a streamer",
				"lets you talk back with your",
				"push-to-talk key."
		};
		// Each help line takes 10 px, so the eight lines span 80 px.
		for (String line : help) {
			Ui.fit(g, font, line, dx, ty, dw, 0xFF676C76);
			ty += 10;
		}
	}
}
