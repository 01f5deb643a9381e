/*
 * Keeps one in-memory map of viewer accounts keyed by player UUID and persists it under the
 * world's ralvovo folder. load() must run first: it sets the directory, reads accounts.json, or
 * migrates pet_unlocks.json when that file is absent. Every mutator (gems, pets, name refresh)
 * writes the whole map back through save(). Gem changes also go through record(), which keeps a
 * short per-account history and appends to a ledger file. A null directory, set by a failed load()
 * or by clear(), turns all writes into memory-only changes.
 */
package com.ralvovo.player;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ralvovo.RalvoVo;
import com.ralvovo.account.Account;
import com.ralvovo.account.Species;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** Viewer accounts (gems, pets, history), persisted per world in accounts.json. */
public final class AccountStore {

    /**
     * Process-wide singleton, so every caller shares the same map and directory.
     */
    private static final AccountStore INSTANCE = new AccountStore();
    /**
     * Used for both reading and writing, so the saved file is indented and round-trips with
     * load().
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Accounts are stored with string keys because JSON object keys are strings; load() and save()
     * convert to and from UUID.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Account>>() {}.getType();
    private static final Type LEGACY_TYPE = new TypeToken<Map<String, LegacyUnlock>>() {}.getType();

    /**
     * Concurrent map so lookups and scans from other threads do not fail while entries are added;
     * the Account objects inside are mutated in place without extra locking.
     */
    private final Map<UUID, Account> accounts = new ConcurrentHashMap<>();
    /**
     * Null means persistence is off: save() returns false and record() skips the ledger.
     */
    private Path dir;

    private AccountStore() {}

    public static AccountStore get() {
        return INSTANCE;
    }

    public void load(MinecraftServer server) {
        // The folder sits at the world root, so each world keeps its own accounts.
        dir = server.getWorldPath(LevelResource.ROOT).resolve("ralvovo");
        // Cleared before reading so accounts from a previously loaded world never carry over.
        accounts.clear();
        Path file = dir.resolve("accounts.json");
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                Map<String, Account> raw = PRETTY.fromJson(reader, MAP_TYPE);
                if (raw != null) {
                    for (Map.Entry<String, Account> e : raw.entrySet()) {
                        try {
                            // A key that is not a valid UUID throws IllegalArgumentException and
                            // that entry alone is skipped; a null value becomes a fresh Account
                            // and any other is normalized.
                            accounts.put(UUID.fromString(e.getKey()),
                                    e.getValue() == null ? new Account() : e.getValue().normalize());
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
            } catch (IOException | com.google.gson.JsonParseException e) {
                // On a read or parse failure the store stays empty, and dropping dir keeps save()
                // and the ledger from writing, so accounts.json is left as it is.
                RalvoVo.LOGGER.error("Failed to load accounts: {}", e.toString());
                dir = null;
            }
        } else {
            // Migration runs only when accounts.json does not exist yet.
            migrateLegacyUnlocks();
        }
        RalvoVo.LOGGER.info("Loaded {} viewer account(s)", accounts.size());
    }

    /** @return whether accounts.json was written */
    public boolean save() {
        // Before load(), after a failed load() or after clear() there is no directory, so changes
        // stay in memory only.
        if (dir == null) return false;
        try {
            // The folder may not exist yet on a new world.
            Files.createDirectories(dir);
            Map<String, Account> raw = new HashMap<>();
            for (Map.Entry<UUID, Account> e : accounts.entrySet()) raw.put(e.getKey().toString(), e.getValue());
            // The map is written to a temporary file first and moved over accounts.json
            // afterwards, so an error while writing leaves the previous accounts.json in place.
            Path tmp = dir.resolve("accounts.json.tmp");
            try (Writer writer = Files.newBufferedWriter(tmp)) {
                PRETTY.toJson(raw, writer);
            }
            Files.move(tmp, dir.resolve("accounts.json"), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            RalvoVo.LOGGER.error("Failed to save accounts: {}", e.toString());
            return false;
        }
    }

    @Nullable
    public Account get(UUID uuid) {
        return accounts.get(uuid);
    }

    /** Fetch or create; refreshes the cached display name when one is given. */
    public Account getOrCreate(UUID uuid, @Nullable String name) {
        // Creates an empty Account on first sight of a UUID, even when the caller goes on to
        // refuse the operation.
        Account a = accounts.computeIfAbsent(uuid, u -> new Account());
        // Only a non-empty name that differs from the cached one triggers a save, so repeated
        // calls with the same name cost no disk write.
        if (name != null && !name.isEmpty() && !name.equals(a.name)) {
            a.name = name;
            save();
        }
        return a;
    }

    @Nullable
    public UUID findByName(String name) {
        // Linear scan in the map's unspecified order; if two accounts share a name ignoring case,
        // either may be returned.
        for (Map.Entry<UUID, Account> e : accounts.entrySet()) {
            if (e.getValue().name.equalsIgnoreCase(name)) return e.getKey();
        }
        return null;
    }

    /** The account linked to a Twitch user, by stable user id. */
    @Nullable
    public UUID findByTwitchUserId(String twitchUserId) {
        // Null or empty ids return null without scanning.
        if (twitchUserId == null || twitchUserId.isEmpty()) return null;
        for (Map.Entry<UUID, Account> e : accounts.entrySet()) {
            if (twitchUserId.equals(e.getValue().twitchUserId)) return e.getKey();
        }
        return null;
    }

    @Nullable
    public UUID findByTwitchLogin(String login) {
        if (login == null || login.isEmpty()) return null;
        for (Map.Entry<UUID, Account> e : accounts.entrySet()) {
            if (login.equalsIgnoreCase(e.getValue().twitchLogin)) return e.getKey();
        }
        return null;
    }

    /** Richest `limit` viewers, for leaderboards. */
    public List<Map.Entry<UUID, Account>> topByGems(int limit) {
        // Sorted by gems descending; a negative limit is clamped to 0 and yields an empty list,
        // and accounts with equal gems come out in no fixed order.
        return accounts.entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue().gems, a.getValue().gems))
                .limit(Math.max(0, limit))
                .toList();
    }

    /** @return false when it would overdraw an insufficient balance */
    public boolean addGems(UUID uuid, @Nullable String name, long delta, String reason) {
        Account a = getOrCreate(uuid, name);
        // Example: a balance of 10 and a delta of -15 gives -5, so the call returns false with no
        // history entry, although the account may already have been created by getOrCreate.
        if (a.gems + delta < 0) return false;
        a.gems += delta;
        // The ledger line is appended before accounts.json is rewritten.
        record(uuid, a, delta, reason);
        save();
        return true;
    }

    public void setGems(UUID uuid, @Nullable String name, long amount, String reason) {
        Account a = getOrCreate(uuid, name);
        // Delta is taken before the assignment; setting 25 on a balance of 40 records -15. No
        // floor is applied here, unlike addGems.
        long delta = amount - a.gems;
        a.gems = amount;
        record(uuid, a, delta, reason);
        save();
    }

    /** Grants a fresh owned pet and makes it the default when there is no valid default yet. */
    public Account.OwnedPet grantPet(UUID uuid, @Nullable String name, Species species) {
        Account a = getOrCreate(uuid, name);
        // The id uses the sequence value before incrementing: with nextPetSeq at 3 the pet is "p3"
        // and the counter becomes 4, so ids are not reused after revocation.
        Account.OwnedPet pet = new Account.OwnedPet("p" + a.nextPetSeq++, species, species.displayName);
        a.pets.add(pet);
        // The default moves to the new pet only when the current default id no longer resolves
        // through a.pet.
        if (a.pet(a.defaultPetId) == null) a.defaultPetId = pet.id;
        save();
        return pet;
    }

    /** Removes every pet of the species (or all of them when null); @return how many were removed. */
    public int revokePets(UUID uuid, @Nullable Species species) {
        // Unknown players are not created here; the result is 0.
        Account a = accounts.get(uuid);
        if (a == null) return 0;
        int before = a.pets.size();
        a.pets.removeIf(p -> species == null || p.species() == species);
        if (a.pet(a.defaultPetId) == null) {
            // If the default pet was removed, the first remaining pet becomes default, or "" when
            // none remain.
            a.defaultPetId = a.pets.isEmpty() ? "" : a.pets.get(0).id;
        }
        int removed = before - a.pets.size();
        // Writes only when at least one pet was removed.
        if (removed > 0) save();
        return removed;
    }

    public Map<UUID, Account> snapshot() {
        // The returned map cannot be modified, but it holds the same Account objects, so changes
        // to them still reach the store.
        return Map.copyOf(accounts);
    }

    public void clear() {
        accounts.clear();
        // Dropping dir stops save() and the ledger until the next load().
        dir = null;
    }

    /** In-memory history capped at 50 lines (newest first); every change also appends one JSON line
     *  to gem_ledger.jsonl. */
    private void record(UUID uuid, Account a, long delta, String reason) {
        long now = System.currentTimeMillis();
        // Newest entry goes to index 0, so trimming removes from the end; the entry stores the
        // balance after the change.
        a.history.add(0, new Account.GemEntry(now, delta, a.gems, reason));
        while (a.history.size() > Account.HISTORY_LIMIT) a.history.remove(a.history.size() - 1);
        // History is kept even without a directory; only the ledger line is skipped.
        if (dir == null) return;
        JsonObject line = new JsonObject();
        line.addProperty("time", now);
        line.addProperty("uuid", uuid.toString());
        line.addProperty("name", a.name);
        line.addProperty("delta", delta);
        line.addProperty("balance", a.gems);
        line.addProperty("reason", reason);
        try {
            Files.createDirectories(dir);
            // JsonObject prints compactly, so each change is one line, e.g.
            // {"time":...,"uuid":"...","name":"...","delta":-15,"balance":25,"reason":"..."}.
            Files.writeString(dir.resolve("gem_ledger.jsonl"), line + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            RalvoVo.LOGGER.error("Failed to append gem ledger: {}", e.toString());
        }
    }

    /** Folds the old pet_unlocks.json into accounts: each unlock becomes a default-named pet. */
    private void migrateLegacyUnlocks() {
        Path legacy = dir.resolve("pet_unlocks.json");
        if (!Files.isRegularFile(legacy)) return;
        try (Reader reader = Files.newBufferedReader(legacy)) {
            Map<String, LegacyUnlock> raw = PRETTY.fromJson(reader, LEGACY_TYPE);
            if (raw != null) {
                for (Map.Entry<String, LegacyUnlock> e : raw.entrySet()) {
                    try {
                        LegacyUnlock u = e.getValue() == null ? new LegacyUnlock() : e.getValue();
                        // A type of 1 maps to CAT; any other value, including the field default of
                        // 2, maps to DOG.
                        Species species = u.type == 1 ? Species.CAT : Species.DOG;
                        // Each legacy entry overwrites the account's name and adds a pet that
                        // becomes the default.
                        Account a = accounts.computeIfAbsent(UUID.fromString(e.getKey()), k -> new Account());
                        a.name = u.name == null ? "" : u.name;
                        Account.OwnedPet pet = new Account.OwnedPet("p" + a.nextPetSeq++, species, species.displayName);
                        a.pets.add(pet);
                        a.defaultPetId = pet.id;
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        } catch (IOException | com.google.gson.JsonParseException e) {
            RalvoVo.LOGGER.error("Failed to migrate pet_unlocks.json: {}", e.toString());
            return;
        }
        // The legacy file is renamed only after accounts.json is written; if that fails,
        // accounts.json is still absent and the next load() migrates again.
        if (!save()) return;
        try {
            Files.move(legacy, dir.resolve("pet_unlocks.json.migrated"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            RalvoVo.LOGGER.warn("Could not rename pet_unlocks.json: {}", e.toString());
        }
        // The count logged is the number of accounts in the map, not the number of unlock entries
        // read.
        RalvoVo.LOGGER.info("Migrated {} pet unlock(s) into accounts.json", accounts.size());
    }

    /**
     * Gson fills these fields by reflection; the initializers are the values used when a key is
     * missing from the JSON.
     */
    private static final class LegacyUnlock {
        String name = "";
        byte type = 2;
    }
}
