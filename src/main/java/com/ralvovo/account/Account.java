package com.ralvovo.account;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The local pet account, stored as JSON.
 */
public final class Account {

    public static final Gson GSON = new Gson();

    /** Cap on the gem ledger kept per account. */
    public static final int HISTORY_LIMIT = 50;

    public static final int MAX_PET_NAME = 16;

    /** Display name. */
    public String name = "";

    /** Gem balance. */
    public long gems;

    /** Pets this account holds. */
    public List<OwnedPet> pets = new ArrayList<>();

    /** Id of the default pet; "" means use the first. */
    public String defaultPetId = "";

    /** Id of the pet currently out; "" when none. */
    public String activePetId = "";

    /** Gem ledger entries. */
    public List<GemEntry> history = new ArrayList<>();

    /** Id seed for the next pet. */
    public int nextPetSeq = 1;

    /** Shop item ids this account owns. */
    public List<String> owned = new ArrayList<>();

    /** Day index of the last daily claim; -1 = never. */
    public long lastDailyDay = -1;

    /** Consecutive-day claim streak. */
    public int dailyStreak;

    /** Linked Twitch user id; "" when unlinked. */
    public String twitchUserId = "";

    /** Last-seen Twitch handle (display only). */
    public String twitchLogin = "";

    /** When the current {@link #twitchUserId} was linked; 0 if unlinked. */
    public long twitchLinkedAt;

    /** Whether this account has a Twitch user id linked. */
    public boolean isTwitchLinked() {
        // Null counts as unlinked, so this holds even before normalize() runs.
        return twitchUserId != null && !twitchUserId.isEmpty();
    }

    /** Clear any Twitch link state (no-op when already unlinked). */
    public void clearTwitchLink() {
        twitchUserId = "";
        twitchLogin = "";
        twitchLinkedAt = 0;
    }

    /** A pet the account holds. */
    public static final class OwnedPet {
        public String id = "";
        /** Species id (a {@link Species}). */
        public String species = Species.DOG.id;
        /** Display name. */
        public String name = "";
        /** Variant the pet renders with; ""/absent ⇒ the species default. */
        public String variant = "";
        /** Equipped upgrades; ""/absent ⇒ none. */
        public String collar = "";
        public String hat = "";
        public String trail = "";
        /** Place the hat as the pet's head instead of the standard placement. */
        public boolean hatAsHead;

        @Nullable
        public Species species() {
            return Species.byId(species);
        }

        public OwnedPet() {
        }

        public OwnedPet(String id, Species species, String name) {
            this.id = id;
            this.species = species.id;
            this.name = name;
        }
    }

    /** One gem-ledger row. */
    public static final class GemEntry {
        public long time;
        /** Signed change: + for an earn, - for a spend. */
        public long delta;
        /** Balance right after this entry. */
        public long balance;
        /** Short reason code. */
        public String reason = "";
        public GemEntry() {
        }
        public GemEntry(long time, long delta, long balance, String reason) {
            this.time = time;
            this.delta = delta;
            this.balance = balance;
            this.reason = reason;
        }
    }

    /** True once the account owns this shop item. */
    public boolean owns(String itemId) {
        return owned.contains(itemId);
    }

    /** OwnedPet by id, or null. */
    @Nullable public OwnedPet pet(@Nullable String id) {
        // Empty ids stand for "none", so "" never matches a pet even if one has an empty id.
        if (id == null || id.isEmpty()) return null;
        for (OwnedPet p : pets) if (p.id.equals(id)) return p;
        return null;
    }

    /** The default pet (pinned, else the first), or null when there are none. */
    @Nullable public OwnedPet defaultPet() {
        // A pinned id that matches no pet falls back to the first pet, so a stale defaultPetId
        // never yields null while pets exist.
        OwnedPet p = pet(defaultPetId);
        return p != null ? p : pets.isEmpty() ? null : pets.get(0);
    }

    /** The pet currently out, or null. */
    @Nullable public OwnedPet activePet() {
        return pet(activePetId);
    }

    /** True if the account owns a pet of this species. */
    public boolean ownsSpecies(Species species) {
        // Pets whose species string is unknown return null from species() and never match.
        for (OwnedPet p : pets) if (p.species() == species) return true;
        return false;
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    /** Lenient parse: a null/corrupt blob yields a fresh account. */
    public static Account fromJson(String json) {
        try {
            // Gson returns null for empty or null input, which the next line maps to a fresh
            // account.
            Account a = GSON.fromJson(json, Account.class);
            return a == null ? new Account() : a.normalize();
        } catch (JsonParseException ignored) {
            return new Account();
        }
    }

    /** Backfill fields a hand-edited file may omit so every accessor is safe. */
    public Account normalize() {
        if (name == null) name = "";
        if (pets == null) pets = new ArrayList<>();
        // Pets lacking an id or species are dropped before any lookup, so pet() and species()
        // never see a null id.
        pets.removeIf(p -> p == null || p.id == null || p.species == null);
        for (OwnedPet p : pets) {
            // A blank name falls back to the species label, or to the raw species string when it
            // is no known species, e.g. "dog" becomes "Dog" and "wyvern" stays "wyvern".
            if (p.name == null || p.name.isBlank()) p.name = p.species() != null ? p.species().displayName : p.species;
        }
        if (defaultPetId == null) defaultPetId = "";
        if (activePetId == null) activePetId = "";
        if (history == null) history = new ArrayList<>();
        if (owned == null) owned = new ArrayList<>();
        if (twitchUserId == null) twitchUserId = "";
        if (twitchLogin == null) twitchLogin = "";
        for (OwnedPet p : pets) {
            if (p.variant == null) p.variant = "";
            if (p.collar == null) p.collar = "";
            if (p.hat == null) p.hat = "";
            if (p.trail == null) p.trail = "";
        }
        return this;
    }
}
