package com.ralvovo.client.ui;

import com.mojang.authlib.GameProfile;
import com.ralvovo.account.PetLooks;
import com.ralvovo.account.Species;
import com.ralvovo.client.ClientCosmetics;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

public final class Previews {
    /** Where the head should sit in a portrait crop: vertical center, forward, zoom. */
    private record HeadSpot(float y, float forward, float size) {}
    /** Per species: vertical center and forward offset (fraction of scale) and zoom of a cropped head. */
    private static final Map<Species, HeadSpot> HEADS = new EnumMap<>(Map.of(
            Species.DOG, new HeadSpot(0.70F, 0.44F, 0.50F),
            Species.CAT, new HeadSpot(0.46F, 0.47F, 0.36F),
            Species.PARROT, new HeadSpot(0.53F, 0.17F, 0.28F),
            Species.FOX, new HeadSpot(0.44F, 0.31F, 0.52F),
            Species.RABBIT, new HeadSpot(0.44F, 0.13F, 0.40F),
            Species.AXOLOTL, new HeadSpot(0.28F, 0.41F, 0.50F),
            Species.FROG, new HeadSpot(0.34F, 0.0F, 0.48F),
            Species.BEE, new HeadSpot(0.34F, 0.22F, 0.46F),
            Species.ALLAY, new HeadSpot(0.45F, 0.0F, 0.36F)));
    /** The portrait view used for every head crop. */
    private static final float ICON_YAW = 28.0F;
    private static final float ICON_PITCH = 10.0F;

    /** One entity per species, rebuilt on level change. */
    private static final Map<Species, Mob> entities = new EnumMap<>(Species.class);
    /** Remembers which variant and collar were last applied to each entity, so we only re-apply on change. */
    private static final Map<Species, String> applied = new EnumMap<>(Species.class);
    /** Cached crop entity per species and variant (own instances, never the body one). */
    private static final Map<String, Mob> iconMobs = new HashMap<>();

    @Nullable
    private static ClientLevel cachedFor;

    private Previews() {}

    /** The live preview entity for the menu, styled to the current selections; null until it exists. */
    @Nullable
    public static Mob pet(@Nullable Species species, String variant, String collar, ItemStack hat, boolean hatAsHead) {
        Minecraft mc = Minecraft.getInstance();
        // Returns null with no species or no level, so callers must handle a missing preview every
        // frame.
        if (species == null || mc.level == null) return null;
        checkLevel(mc.level);

        // A null from create must not stay cached, since computeIfAbsent records nothing for null
        // and the next call retries creation.
        Mob mob = entities.computeIfAbsent(species, s -> create(s, mc.level));
        if (mob == null) {
            entities.remove(species);
            return null;
        }
        // An empty variant falls back to the species default, so "" and the default name share one
        // applied key.
        String v = variant.isEmpty() ? species.defaultVariant() : variant;
        String key = v + "|" + collar;
        // Variant and collar are re-applied only when their combined key changes; the hat is
        // re-applied every call.
        if (!Objects.equals(applied.get(species), key)) {
            applied.put(species, key);
            PetLooks.variant(mob, v);
            // An unknown collar name falls back to red.
            if (species.collar) PetLooks.collar(mob, DyeColor.byName(collar, DyeColor.RED));
        }
        ClientCosmetics.previewHat(mob, hat, hatAsHead);
        return mob;
    }

    /** Cropped animal head of the chosen kind, or an egg when no kind is selected. */
    public static Icon headIcon(@Nullable Species species, String variant) {
        if (species == null) return Icon.of(new ItemStack(Items.EGG));
        // Species missing from HEADS get a centred, unshifted crop at half zoom.
        HeadSpot spot = HEADS.getOrDefault(species, new HeadSpot(0.40F, 0.0F, 0.5F));
        String v = variant.isEmpty() ? species.defaultVariant() : variant;
        return (g, x, y, size) -> {
            Mob mob = iconMob(species, v);
            if (mob == null) return;
            g.enableScissor(x, y, x + size, y + size);
            // Larger spot sizes zoom out: a 32 px icon with size 0.50 renders at scale 62.
            EntityView.render(g, x + size / 2.0F, y + size / 2.0F, (size - 1) / spot.size(),
                    ICON_YAW, ICON_PITCH, mob, spot.y(), spot.forward());
            g.disableScissor();
        };
    }

    /** A portrait entity for head crops only, cached per species + variant. */
    @Nullable
    private static Mob iconMob(Species species, String variant) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        checkLevel(mc.level);
        String key = species.id + "|" + variant;
        Mob mob = iconMobs.get(key);
        if (mob == null) {
            mob = create(species, mc.level);
            if (mob == null) return null;
            PetLooks.variant(mob, variant);
            iconMobs.put(key, mob);
        }
        return mob;
    }

    @Nullable
    private static Mob create(Species species, ClientLevel level) {
        // Every species entity type builds a Mob; create may return null, which
        // callers check.
        Mob m = species.entityType().create(level);
        // Taming lets collars and tame-only looks apply to the preview.
        if (m instanceof TamableAnimal tame) tame.setTame(true, false);
        return m;
    }

    private static void checkLevel(ClientLevel level) {
        // Cached entities belong to one level, so switching level drops them all before any reuse.
        if (cachedFor != level) {
            entities.clear();
            applied.clear();
            iconMobs.clear();
            cachedFor = level;
        }
    }

    /** A player head with the known profile when the peer is online, a bare uuid and name profile otherwise. */
    public static ItemStack head(UUID uuid, String name) {
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        Minecraft mc = Minecraft.getInstance();
        PlayerInfo info = mc.getConnection() == null ? null : mc.getConnection().getPlayerInfo(uuid);
        // Offline peers get a profile with only uuid and name, left for ResolvableProfile to
        // resolve.
        GameProfile profile = info != null ? info.getProfile() : new GameProfile(uuid, name);
        head.set(DataComponents.PROFILE, new ResolvableProfile(profile));
        return head;
    }

    /** Drops every cached entity. */
    public static void reset() {
        // Clearing cachedFor makes the next checkLevel treat any level as new.
        entities.clear();
        applied.clear();
        iconMobs.clear();
        cachedFor = null;
    }
}
