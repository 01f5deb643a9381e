package com.ralvovo.account;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * A vanilla mob the pet can be, with its display name, movement, collar support
 * and offered variants.
 */
public enum Species {

    /**
     * Declaration order fixes defaultVariant, which is the first listed entry, e.g. "pale" for
     * DOG.
     */
    DOG("dog", "Dog", false, true, List.of("pale", "spotted", "snowy", "black", "ashen", "rusty", "woods", "chestnut", "striped")),
    CAT("cat", "Cat", false, true, List.of("tabby", "black", "red", "siamese", "british_shorthair", "calico", "persian", "ragdoll", "white", "jellie", "all_black")),
    PARROT("parrot", "Parrot", true, false, List.of("red_blue", "blue", "green", "yellow_blue", "gray")),
    FOX("fox", "Fox", false, false, List.of("red", "snow")),
    RABBIT("rabbit", "Rabbit", false, false, List.of("brown", "white", "black", "white_splotched", "gold", "salt")),
    AXOLOTL("axolotl", "Axolotl", false, false, List.of("lucy", "wild", "gold", "cyan", "blue")),
    FROG("frog", "Frog", false, false, List.of("temperate", "warm", "cold")),
    /**
     * No offered variants, so defaultVariant is "" and PetLooks leaves the look unchanged.
     */
    BEE("bee", "Bee", true, false, List.of()),
    ALLAY("allay", "Allay", true, false, List.of());

    /** Species id. */
    public final String id;
    /** Human label for the shop and HUD. */
    public final String displayName;
    /** Flies instead of walking. */
    public final boolean flies;
    /** Takes the "collar" upgrade (wolf/cat). */
    public final boolean collar;
    /** Offered variant ids. */
    public final List<String> variants;

    Species(String id, String displayName, boolean flies, boolean collar, List<String> variants) {
        this.id = id;
        this.displayName = displayName;
        this.flies = flies;
        this.collar = collar;
        this.variants = variants;
    }

    /** The vanilla mob entity type this species actually is. */
    public EntityType<? extends Mob> entityType() {
        // The exhaustive switch makes a new constant fail to compile until it is mapped to a mob
        // type.
        return switch (this) {
            case DOG -> EntityType.WOLF;
            case CAT -> EntityType.CAT;
            case PARROT -> EntityType.PARROT;
            case FOX -> EntityType.FOX;
            case RABBIT -> EntityType.RABBIT;
            case AXOLOTL -> EntityType.AXOLOTL;
            case FROG -> EntityType.FROG;
            case BEE -> EntityType.BEE;
            case ALLAY -> EntityType.ALLAY;
        };
    }

    /** Default variant: the first offered one, or "" when none. */
    public String defaultVariant() {
        return variants.isEmpty() ? "" : variants.get(0);
    }

    /** True if {@code v} is one this species offers. */
    public boolean hasVariant(String v) {
        return variants.contains(v);
    }

    /** Variant id → display ("dark_oak" → "Dark Oak"). */
    public static String pretty(String id) {
        StringBuilder out = new StringBuilder();
        // Empty segments from doubled or edge underscores are skipped, e.g. "_a__b" becomes "A B".
        for (String part : id.split("_")) {
            if (part.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    @Nullable public static Species byId(@Nullable String id) {
        if (id == null) return null;
        // Lookup ignores case, e.g. "FOX" resolves to FOX; null or unknown ids give null.
        String key = id.toLowerCase(Locale.ROOT);
        for (Species s : values()) if (s.id.equals(key)) return s;
        return null;
    }

    /** Reverse map an entity type back to a pet species. */
    @Nullable
    public static Species byEntityType(EntityType<?> type) {
        // Each type maps back to at most one species, so the first match is the only one.
        for (Species s : values()) if (s.entityType() == type) return s;
        return null;
    }
}
