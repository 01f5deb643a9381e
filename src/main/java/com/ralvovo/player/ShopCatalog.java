/*
 * Keeps one shared shop catalog for the host. load reads the world's shop.json, merges it with the
 * built-in defaults, writes the merged list back when the merge changed anything or the file is
 * missing, and caches the enabled items as a JSON string. item and json then serve lookups and the
 * client payload from that merged list. Admin values are kept, and only blank fields are filled
 * from defaults. Until the first load, json returns "[]" while item searches the default list
 * built at construction.
 */
package com.ralvovo.player;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.ralvovo.RalvoVo;
import com.ralvovo.account.ShopItem;
import com.ralvovo.account.Species;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Host-side cosmetic catalog. File: `<world>/ralvovo/shop.json`. It is
 * created with the defaults on first run; new defaults are appended on
 * world load and blank fields are topped up, while admin edits win, so the
 * shop is fully editable.
 */
public final class ShopCatalog {

    private static final ShopCatalog INSTANCE = new ShopCatalog();
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Starts as the default list so item lookups work before the first load; load replaces it with
     * the merged list.
     */
    private List<ShopItem> items = defaults();
    /** Enabled items as JSON, ready to ship to clients. */
    private String json = "[]";

    private ShopCatalog() {}

    public static ShopCatalog get() {
        return INSTANCE;
    }

    /**
     * Runs on world load and rebuilds items and json from scratch, so later edits to the file take
     * effect only on the next load.
     */
    public void load(MinecraftServer server) {
        Path file = server.getWorldPath(LevelResource.ROOT)
                .resolve("ralvovo")
                .resolve("shop.json");

        List<ShopItem> loaded = new ArrayList<>();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                ShopItem[] parsed = PRETTY.fromJson(reader, ShopItem[].class);
                if (parsed != null) {
                    loaded.addAll(Arrays.asList(parsed));
                    // Entries without an id can be neither matched against defaults nor looked up,
                    // so they are dropped before merging and are left out of any rewritten file.
                    loaded.removeIf(i -> i == null || i.id == null || i.id.isEmpty());
                }
            } catch (IOException | JsonParseException e) {
                // On a read or parse error, loaded stays empty, so every default is appended below,
                // but with file dropped the admin's file is not rewritten from them.
                RalvoVo.LOGGER.error("Failed to read shop.json, using defaults: {}", e.toString());
                file = null;
            }
        }

        // Defaults with unknown ids are appended; existing entries only get
        // their blank fields filled from the matching default.
        Set<String> known = new HashSet<>();
        loaded.forEach(i -> known.add(i.id));
        int added = 0;
        int filled = 0;
        for (ShopItem d : defaults()) {
            if (known.add(d.id)) {
                loaded.add(d);
                added++;
            } else {
                // Every loaded entry with this id is topped up, so duplicate ids in the file are
                // each filled and each counts toward filled.
                for (ShopItem i : loaded) {
                    if (i.id.equals(d.id) && fillBlanks(i, d)) filled++;
                }
            }
        }
        items = loaded;
        // A missing file is written too. On first run loaded is empty, every default counts as
        // added, and the whole default list is saved.
        if (file != null && (added > 0 || filled > 0 || !Files.isRegularFile(file))) {
            try {
                Files.createDirectories(file.getParent());
                try (Writer writer = Files.newBufferedWriter(file)) {
                    PRETTY.toJson(items, writer);
                }
            } catch (IOException e) {
                RalvoVo.LOGGER.error("Failed to write shop.json: {}", e.toString());
            }
        }

        // Disabled items stay in items and in the file but are left out of the client JSON and the
        // logged count.
        json = PRETTY.toJson(items.stream().filter(i -> i.enabled).toList());
        RalvoVo.LOGGER.info("Store: {} item(s) for sale ({} new, {} updated from defaults)",
                items.stream().filter(i -> i.enabled).count(), added, filled);
    }

    /** Enabled item of the given id, or null. */
    @Nullable
    public ShopItem item(String id) {
        // Scans in file order, so with duplicate ids the first enabled one wins; disabled items
        // are never returned.
        for (ShopItem i : items) {
            if (i.enabled && i.id.equals(id)) return i;
        }
        return null;
    }

    public String json() {
        return json;
    }

    /** The variant cosmetic id for a species + variant. */
    public static String variantId(Species species, String variant) {
        return ShopItem.variantId(species, variant);
    }

    /** Top up missing/blank fields from the matching entry in defaults().
     * Non-blank fields are left untouched. Returns true if anything
     * changed. */
    private static boolean fillBlanks(ShopItem item, ShopItem d) {
        // kind, name and item count as a change whenever they were blank. The four optional string
        // fields count only when the default's own value is non-empty, so a default without a
        // species, variant, particle or sound does not force shop.json to be rewritten on every
        // load.
        boolean changed = false;
        if (item.kind == null || item.kind.isEmpty()) {
            item.kind = d.kind;
            changed = true;
        }
        if (item.name == null || item.name.isEmpty()) {
            item.name = d.name;
            changed = true;
        }
        if (item.item == null || item.item.isEmpty()) {
            item.item = d.item;
            changed = true;
        }
        if (item.species == null || item.species.isEmpty()) {
            item.species = d.species;
            changed |= !d.species.isEmpty();
        }
        if (item.variant == null || item.variant.isEmpty()) {
            item.variant = d.variant;
            changed |= !d.variant.isEmpty();
        }
        if (item.particle == null || item.particle.isEmpty()) {
            item.particle = d.particle;
            changed |= !d.particle.isEmpty();
        }
        if (item.sound == null || item.sound.isEmpty()) {
            item.sound = d.sound;
            changed |= !d.sound.isEmpty();
        }
        // A non-positive duration counts as unset, but only a positive default replaces it; e.g.
        // streamer_hat saved with seconds 0 gets 300 back.
        if (item.seconds <= 0 && d.seconds > 0) {
            item.seconds = d.seconds;
            changed = true;
        }
        return changed;
    }

    private static List<ShopItem> defaults() {
        List<ShopItem> out = new ArrayList<>();

        // Pets: base mob plus one paid item per variant beyond the first.
        for (Species species : Species.values()) {
            String id = "pet_" + species.id;
            String name = species.displayName;
            // The icon is the spawn egg named after the entity type's registry path: a path p
            // gives "minecraft:p_spawn_egg".
            String icon = "minecraft:" + species.entityType().builtInRegistryHolder()
                    .key().location().getPath() + "_spawn_egg";
            // This switch expression has no default branch, so adding a Species constant without a
            // cost case here fails to compile.
            long cost = switch (species) {
                case DOG, CAT, RABBIT -> 500;
                case FOX, FROG -> 700;
                case PARROT, AXOLOTL, BEE -> 900;
                case ALLAY -> 1500;
            };
            ShopItem base = new ShopItem(id, name, "pet", icon, cost);
            base.species = species.id;
            out.add(base);

            // Variant 0 gets no entry of its own.
            for (int i = 1; i < species.variants.size(); i++) {
                String variant = species.variants.get(i);
                // Each variant entry reuses the pet's spawn-egg icon, costs 150 whatever the
                // species, and takes its id from ShopItem.variantId, the same source that
                // variantId returns to callers.
                ShopItem variantItem = new ShopItem(
                        variantId(species, variant),
                        Species.pretty(variant) + " " + species.displayName,
                        "variant", base.item, 150);
                variantItem.species = species.id;
                variantItem.variant = variant;
                out.add(variantItem);
            }
        }

        // Hats.
        hat(out, "pumpkin", "Pumpkin", "carved_pumpkin", 100);
        hat(out, "jack_o_lantern", "Jack o'Lantern", "jack_o_lantern", 150);
        hat(out, "crown", "Gold Crown", "golden_helmet", 400);
        hat(out, "cake", "Cake", "cake", 200);
        hat(out, "melon", "Melon", "melon", 100);
        hat(out, "tnt", "TNT", "tnt", 200);
        hat(out, "bell", "Bell", "bell", 250);
        hat(out, "lantern", "Lantern", "lantern", 150);
        hat(out, "mushroom", "Mushroom", "red_mushroom", 100);
        hat(out, "sunflower", "Sunflower", "sunflower", 100);
        hat(out, "creeper", "Creeper Head", "creeper_head", 300);
        hat(out, "dragon", "Dragon Head", "dragon_head", 800);
        hat(out, "skull", "Skull", "skeleton_skull", 250);
        hat(out, "slime", "Slime Cube", "slime_block", 150);
        hat(out, "beacon", "Beacon", "beacon", 600);
        hat(out, "chest", "Treasure Chest", "chest", 200);

        // Trails: particle effects.
        trail(out, "hearts", "Hearts", "heart", "poppy", 200);
        trail(out, "notes", "Music Notes", "note", "note_block", 200);
        trail(out, "flames", "Flames", "flame", "blaze_powder", 250);
        trail(out, "soul", "Soul Flames", "soul_fire_flame", "soul_torch", 300);
        trail(out, "snow", "Snowflakes", "snowflake", "snowball", 200);
        trail(out, "petals", "Cherry Petals", "cherry_leaves", "cherry_leaves", 250);
        trail(out, "sparkles", "Sparkles", "end_rod", "end_rod", 300);
        trail(out, "happy", "Happy Sparks", "happy_villager", "emerald", 150);
        trail(out, "magic", "Magic Runes", "enchant", "enchanting_table", 250);
        trail(out, "glow", "Glow", "glow", "glow_ink_sac", 250);
        trail(out, "bubbles", "Bubbles", "bubble_pop", "heart_of_the_sea", 200);

        // Sound emotes.
        sound(out, "goat_horn", "Goat Horn", "item.goat_horn.sound.0", "goat_horn", 60);
        sound(out, "meow", "Meow", "entity.cat.ambient", "cod", 15);
        sound(out, "howl", "Wolf Howl", "entity.wolf.howl", "bone", 30);
        sound(out, "hmm", "Villager Hmm", "entity.villager.ambient", "emerald", 15);
        sound(out, "oink", "Oink", "entity.pig.ambient", "porkchop", 10);
        sound(out, "cluck", "Cluck", "entity.chicken.ambient", "egg", 10);
        sound(out, "burp", "Burp", "entity.player.burp", "cooked_beef", 20);
        // The helpers prefix ids by kind, so "bell" here becomes sound_bell while the hat above is
        // hat_bell, and the two do not collide.
        sound(out, "bell", "Bell", "block.bell.use", "bell", 20);
        sound(out, "level_up", "Level Up", "entity.player.levelup", "experience_bottle", 30);
        sound(out, "anvil", "Anvil Drop", "block.anvil.land", "anvil", 40);
        sound(out, "firework", "Firework", "entity.firework_rocket.large_blast", "firework_rocket", 40);
        sound(out, "ghast", "Ghast Scream", "entity.ghast.scream", "ghast_tear", 50);
        sound(out, "enderman", "Enderman Scream", "entity.enderman.scream", "ender_pearl", 50);
        sound(out, "totem", "Totem Pop", "item.totem.use", "totem_of_undying", 80);
        sound(out, "thunder", "Thunder", "entity.lightning_bolt.thunder", "lightning_rod", 80);
        sound(out, "creeper", "Creeper Hiss", "entity.creeper.primed", "creeper_head", 100);
        sound(out, "explosion", "Explosion", "entity.generic.explode", "tnt", 100);

        // Timed streamer hat.
        ShopItem streamerHat = new ShopItem("streamer_hat", "Hat a streamer", "streamer_hat", "carved_pumpkin", 150);
        streamerHat.seconds = 300;
        out.add(streamerHat);

        return out;
    }

    /**
     * Each helper prefixes the id with its kind and the icon with the minecraft namespace, so
     * callers pass bare names.
     */
    private static void hat(List<ShopItem> out, String id, String name, String item, long cost) {
        out.add(new ShopItem("hat_" + id, name, "hat", "minecraft:" + item, cost));
    }

    private static void trail(List<ShopItem> out, String id, String name,
                              String particle, String icon, long cost) {
        ShopItem t = new ShopItem("trail_" + id, name, "trail", "minecraft:" + icon, cost);
        t.particle = "minecraft:" + particle;
        out.add(t);
    }

    private static void sound(List<ShopItem> out, String id, String name,
                              String sound, String icon, long cost) {
        ShopItem s = new ShopItem("sound_" + id, name, "sound", "minecraft:" + icon, cost);
        s.sound = "minecraft:" + sound;
        out.add(s);
    }

}
