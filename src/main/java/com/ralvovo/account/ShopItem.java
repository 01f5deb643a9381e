package com.ralvovo.account;

/**
 * One catalog entry. Pure data.
 */
public final class ShopItem {

    public static final String PET = "pet";
    /** A species skin. */
    public static final String VARIANT = "variant";
    public static final String HAT = "hat";
    public static final String TRAIL = "trail";
    public static final String SOUND = "sound";
    /** A streamer-pushed hat. */
    public static final String STREAMER_HAT = "streamer_hat";
    public String id = "";
    public String name = "";
    /**
     * Defaults to a one-off pet purchase when a catalog entry omits its kind.
     */
    public String kind = "pet";

    /** For a "variant" item: which {@link Species}… */
    public String species = "";
    /** …and which variant of that species this item sells. */
    public String variant = "";
    public String item = "";
    public String particle = "";
    public String sound = "";
    public int seconds;
    public long price;
    public boolean enabled = true;

    public ShopItem() {
    }

    public ShopItem(String id, String name, String kind, String item, long price) {
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.item = item;
        this.price = price;
    }

    /** True for kinds that stay owned once bought (variant, hat, trail). */
    public boolean isKept() {
        // Pets, sounds and streamer hats are not kept by this test, so buying them adds nothing to
        // the owned list.
        return VARIANT.equals(kind) || HAT.equals(kind) || TRAIL.equals(kind);
    }

    /** Variant item id for a species skin, e.g. "variant_fox_snow". */
    public static String variantId(Species species, String variant) {
        // Pairs with Account.owns: a skin is owned when this id is in the owned list.
        return "variant_" + species.id + "_" + variant;
    }
}
