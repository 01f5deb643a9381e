/*
 * Holds the client's copy of the live streamer and pet index, the voice rows and one HUD snapshot,
 * all in static fields. The on* methods replace these fields from incoming payloads. When the
 * index or voice rows change, onLive and onVoice tell an open SimpMenuScreen to rebuild. The
 * overlays and the inventory screen read the HUD through hudForCamera, which returns it only when
 * it matches the current camera entity. watch, freeCam and joinVoice send requests to the server,
 * and reset clears every field.
 */
package com.ralvovo.client;

import com.ralvovo.network.SimpPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side spectate mirror: the live streamer and pet index, the voice
 * rows, and the HUD snapshot of the watched player.
 */
public final class WatchState {
    private static List<SimpPayloads.StreamerRow> streamers = List.of();
    private static List<SimpPayloads.PetRow> pets = List.of();
    private static List<SimpPayloads.VoiceRow> voice = List.of();
    private static @Nullable Hud hud;

    private WatchState() {
    }

    public static void onLive(SimpPayloads.LiveInfo info) {
        // An open menu rebuilds when the index changes.
        boolean changed = !info.streamers().equals(streamers)
            || !info.pets().equals(pets);
        streamers = info.streamers();
        pets = info.pets();
        if (changed
            && Minecraft.getInstance().screen
            instanceof SimpMenuScreen menu) {
            menu.onLiveChanged();
        }
    }

    public static void onVoice(List<SimpPayloads.VoiceRow> rows) {
        boolean changed = !rows.equals(voice);
        voice = rows;
        if (changed
                && Minecraft.getInstance().screen
                instanceof SimpMenuScreen menu) {
            menu.onLiveChanged();
        }
    }

    public static List<SimpPayloads.VoiceRow> voice() {
        return voice;
    }

    public static void joinVoice(UUID group) {
        PacketDistributor.sendToServer(
            new SimpPayloads.VoiceControl(group));
    }

    public static void onHud(UUID uuid, CompoundTag tag) {
        Minecraft mc = Minecraft.getInstance();
        // Item stacks need the level's registries to parse, so a snapshot that arrives with no
        // level loaded is dropped and the old one is kept.
        if (mc.level == null) {
            return;
        }
        RegistryAccess registries = mc.level.registryAccess();
        // Each new snapshot replaces the whole record, so there is only ever one mirror, tagged
        // with the UUID it belongs to.
        hud = new Hud(
            uuid,
            tag.getFloat("Health"),
            tag.getFloat("MaxHealth"),
            tag.getFloat("Absorption"),
            tag.getInt("Food"),
            tag.getInt("ArmorValue"),
            tag.getInt("XpLevel"),
            tag.getFloat("XpProgress"),
            tag.getInt("Selected"),
            tag.getInt("Air"),
            tag.getInt("MaxAir"),
            tag.getBoolean("LeftHanded"),
            items(registries, tag.getList("Hotbar", Tag.TAG_COMPOUND), 9),
            ItemStack.parseOptional(registries, tag.getCompound("Offhand")),
            items(registries, tag.getList("Inventory", Tag.TAG_COMPOUND), 27),
            items(registries, tag.getList("Armor", Tag.TAG_COMPOUND), 4));
    }

    /**
     * Always returns exactly size stacks. Missing entries become EMPTY and any extra entries are
     * ignored, so a 3-entry hotbar list gives 3 stacks and 6 empties.
     */
    private static List<ItemStack> items(HolderLookup.Provider registries, ListTag list, int size) {
        List<ItemStack> out = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            out.add(i < list.size()
                ? ItemStack.parseOptional(registries, list.getCompound(i))
                : ItemStack.EMPTY);
        }
        return out;
    }

    /** The watched player (camera entity, when it's not the local one). */
    public static @Nullable Entity watched() {
        Minecraft mc = Minecraft.getInstance();
        var cam = mc.getCameraEntity();
        return cam != null && cam != mc.player ? cam : null;
    }

    /**
     * The HUD to draw for the current camera—null when no one is watched, no
     * mirror came for them, or their index row doesn't carry flag 2.
     */
    public static @Nullable Hud hudForCamera() {
        Entity cam = watched();
        // A mirror made for a different player than the current camera is not used.
        if (hud == null || cam == null || !hud.uuid().equals(cam.getUUID())) {
            return null;
        }
        var row = streamer(cam.getUUID());
        // A streamer missing from the index still gets the mirror; only a listed row without flag
        // 2 hides it.
        return row != null && !row.has((byte) 2) ? null : hud;
    }

    public static List<SimpPayloads.StreamerRow> streamers() {
        return streamers;
    }

    public static @Nullable SimpPayloads.StreamerRow streamer(UUID uuid) {
        // Linear scan; returns the first row with this UUID, or null.
        for (SimpPayloads.StreamerRow s : streamers) {
            if (s.uuid().equals(uuid)) {
                return s;
            }
        }
        return null;
    }

    public static List<SimpPayloads.PetRow> pets() {
        return pets;
    }

    public static @Nullable SimpPayloads.PetRow petOf(UUID owner) {
        // Returns the first pet whose owner matches, or null.
        for (var p : pets) {
            if (p.owner().equals(owner)) {
                return p;
            }
        }
        return null;
    }

    public static void watch(UUID target) {
        PacketDistributor.sendToServer(
            new SimpPayloads.SpectateControl((byte) 4, target));
    }

    public static void freeCam() {
        PacketDistributor.sendToServer(new SimpPayloads.SpectateControl((byte) 0));
    }

    public static void reset() {
        streamers = List.of();
        pets = List.of();
        voice = List.of();
        // Clearing the HUD makes hudForCamera return null, which also closes an open
        // StreamerInventoryScreen on its next tick.
        hud = null;
    }

    /** Player-HUD mirror of one streamer. */
    public record Hud(
        UUID uuid,
        float health,
        float maxHealth,
        float absorption,
        int food,
        int armor,
        int xpLevel,
        float xpProgress,
        int selected,
        int air,
        int maxAir,
        boolean leftHanded,
        List<ItemStack> hotbar,
        ItemStack offhand,
        List<ItemStack> inventory,
        List<ItemStack> armorItems) {
    }
}
