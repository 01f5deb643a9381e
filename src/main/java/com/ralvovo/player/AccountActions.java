/*
 * Runs the server side of a player's account menu. handle parses the action's JSON arguments and
 * ensures the player has an account, then switches on the action name to the Twitch, moderation,
 * whitelist, pet, shop and gift helpers. Most paths end in push, which builds a snapshot of the
 * account, the shop catalog, the staff role and the role-filtered menu extras, and sends it to the
 * player's session over the bridge link. Shared state lives in static concurrent maps: one holds
 * sound cooldown timestamps, the other holds each player's last extras request, which staff
 * handlers overwrite before pushing so the reply carries refreshed mod or whitelist data. Service
 * results use a leading "!" to mark a refusal, and pushResult and withPet turn that into notice
 * kind 3.
 */
package com.ralvovo.player;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ralvovo.RalvoVo;
import com.ralvovo.account.Account;
import com.ralvovo.account.ShopItem;
import com.ralvovo.account.Species;
import com.ralvovo.config.BridgeConfig;
import com.ralvovo.link.BridgeLink;
import com.ralvovo.protocol.AccountAction;
import com.ralvovo.protocol.AccountSnapshot;
import com.ralvovo.twitch.TwitchService;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.DyeColor;

/**
 * Server-side handling of {@link AccountAction}s sent from a player's menu.
 *
 * <p>Each action answers with a fresh {@link AccountSnapshot} pushed back to the player, carrying
 * an optional notice line and its kind (0 = silent, 1 = info, 2 = success, 3 = refusal).
 * Argument JSON arrives as a string and is parsed here.
 */
public final class AccountActions {
    /** Allowlist for pet nicknames: plain text only. */
    private static final Pattern PET_NAME = Pattern.compile("[A-Za-z0-9 _'-]+");

    /** Cooldown between a viewer's sounds, and the shorter per-target cooldown. */
    private static final long SOUND_VIEWER_COOLDOWN_MS = 10_000L;
    private static final long SOUND_TARGET_COOLDOWN_MS = 3_000L;

    /**
     * Keyed by the player who plays a sound; the value is epoch milliseconds. funSound writes it
     * only after a paid sound, and no code here ever removes entries.
     */
    private static final Map<UUID, Long> viewerSoundAt = new ConcurrentHashMap<>();
    /**
     * Keyed by the player who hears the sound, so different viewers share one shorter wait per
     * target.
     */
    private static final Map<UUID, Long> targetSoundAt = new ConcurrentHashMap<>();

    /** Each player's remembered menu extras request, replayed on every push. */
    private static final Map<UUID, JsonObject> extrasRequest = new ConcurrentHashMap<>();

    private AccountActions() {}

    /**
     * The account is fetched or created before the switch, so an unknown action still creates a
     * record. Malformed argsJson becomes an empty object, and the helpers then see "" or null
     * arguments instead of exceptions.
     */
    public static void handle(MinecraftServer server, AccountAction action) {
        UUID owner = action.owner();
        JsonObject args = parseArgs(action.argsJson());
        Account account = AccountStore.get().getOrCreate(owner, action.ownerName());
        switch (action.action()) {
            case "touch" -> dailyBonus(owner, account);
            // Menu tab switch: the client says which extras it wants; answered silently.
            case "menu.refresh" -> { extrasRequest.put(owner, args); push(owner, "", (byte) 0); }
            // Twitch device-code flow: start issues the code, poll reports the result.
            case "twitch.link.start" -> pushResult(owner, TwitchService.get().linkStart(owner));
            // A null poll result means nothing to report yet, so it is answered with a silent
            // refresh. Any other text goes through the "!" routing of pushResult.
            case "twitch.link.poll" -> {
                String msg = TwitchService.get().pollDevice(owner);
                if (msg == null) push(owner, "", (byte) 0); else pushResult(owner, msg);
            }
            case "twitch.unlink" -> pushResult(owner, TwitchService.get().unlink(owner));
            case "twitch.streamer.start" -> {
                // A break inside an arrow-case block leaves the switch, so the authorization flow
                // is never started for non-admins.
                if (!StaffStore.get().isAdmin(owner)) { push(owner, "Only administrators can authorize streamer Bits.", (byte) 3); break; }
                pushResult(owner, TwitchService.get().streamerAuthStart(owner));
            }
            case "mod.search" -> {
                if (!StaffStore.get().isMod(owner)) { push(owner, "Moderator access required.", (byte) 3); break; }
                // A fresh request replaces any remembered one. Later pushes keep returning these
                // search results until the player sends another menu.refresh or staff action.
                JsonObject req = new JsonObject();
                req.addProperty("include", "mod,leaderboard");
                req.addProperty("query", str(args, "query"));
                req.addProperty("events", str(args, "events"));
                extrasRequest.put(owner, req);
                push(owner, "", (byte) 0);
            }
            case "mod.gems" -> modGems(owner, action.ownerName(), args);
            case "mod.unlink" -> modUnlink(owner, action.ownerName(), args);
            case "mod.staff" -> modStaff(owner, action.ownerName(), args);
            case "whitelist.add" -> whitelistChange(server, owner, action.ownerName(), args, true);
            case "whitelist.remove" -> whitelistChange(server, owner, action.ownerName(), args, false);
            case "whitelist.list" -> {
                if (!StaffStore.get().canWhitelist(owner)) { push(owner, "Streamer access required.", (byte) 3); break; }
                JsonObject req = new JsonObject();
                req.addProperty("include", "whitelist,leaderboard");
                extrasRequest.put(owner, req);
                push(owner, "", (byte) 0);
            }

            case "pet.spawn" -> {
                // spawn returns an error message or null. Success also requires an active pet
                // afterwards; otherwise a generic refusal is sent.
                String error = PetController.get().spawn(server, owner, str(args, "petId"), uuid(args, "near"));
                Account.OwnedPet out = account.activePet();
                if (error == null && out != null) push(owner, out.name + " is out in the world!", (byte) 2);
                else push(owner, error == null ? "Could not spawn your pet." : error, (byte) 3);
            }
            case "pet.despawn" -> {
                // The pet is read before despawn so the notice can name the pet that was out. With
                // no pet out, the notice is empty but the kind is still 1.
                Account.OwnedPet out = account.activePet();
                PetController.get().despawn(owner);
                push(owner, out == null ? "" : out.name + " went home.", (byte) 1);
            }

            case "pet.rename" -> rename(owner, account, str(args, "petId"), str(args, "name"));
            case "pet.default" -> withPet(owner, account, args, pet -> {
                account.defaultPetId = pet.id;
                return pet.name + " is now your default pet.";
            });

            case "pet.variant" -> withPet(owner, account, args, pet -> {
                Species species = pet.species();
                String variant = str(args, "variant");
                // Returning null makes withPet send its generic "That didn't work." refusal, so an
                // unknown variant or species gets no specific reason.
                if (species == null || !species.hasVariant(variant)) return null;
                // The default variant is always available; others must be owned.
                if (!variant.equals(species.defaultVariant())
                        && !account.owns(ShopCatalog.variantId(species, variant)))
                    return "!You don't own that look yet — it's in the Store.";
                pet.variant = variant;
                return pet.name + " is now " + Species.pretty(variant) + ".";
            });
            case "pet.collar" -> withPet(owner, account, args, pet -> {
                // The null fallback makes an unknown or missing colour name yield null, which is
                // refused.
                DyeColor color = DyeColor.byName(str(args, "color"), null);
                Species species = pet.species();
                if (color == null || species == null || !species.collar) return null;
                pet.collar = color.getName();
                return pet.name + " has a " + Species.pretty(color.getName()).toLowerCase(Locale.ROOT) + " collar.";
            });
            case "pet.hat" -> withPet(owner, account, args, pet -> equip(account, pet, str(args, "itemId"), "hat"));
            case "pet.trail" -> withPet(owner, account, args, pet -> equip(account, pet, str(args, "itemId"), "trail"));
            case "pet.hatmode" -> withPet(owner, account, args, pet -> {
                // Any mode other than exactly "head", including a missing one, puts the hat on
                // top.
                pet.hatAsHead = "head".equals(str(args, "mode"));
                return pet.name + (pet.hatAsHead ? " wears the hat as its head." : " wears the hat on top.");
            });
            // Emotes send no snapshot back.
            case "pet.emote" -> PetController.get().emote(owner, str(args, "emote"));

            case "shop.buy" -> buy(owner, account, str(args, "itemId"));

            case "fun.sound" -> funSound(server, owner, account, uuid(args, "target"), str(args, "itemId"));
            case "fun.hat" -> funHat(server, owner, account, uuid(args, "target"), str(args, "itemId"));

            // Unknown actions are only logged at debug level and get no reply, although the
            // account was already fetched or created.
            default -> RalvoVo.LOGGER.debug("Unknown account action '{}' from {}", action.action(), owner);
        }
    }

    // ── Feedback ───────────────────────────────────────────────────────────

    /** Push a fresh snapshot (and optional status line) back to this player's session. */
    public static void push(UUID owner, String notice, byte kind) {
        // push never creates an account. With no account stored, nothing is sent.
        Account account = AccountStore.get().get(owner);
        if (account == null) return;
        // A remembered request decides the extras; otherwise only the leaderboard is included.
        JsonObject req = extrasRequest.get(owner);
        // This default request is not stored, so the player's remembered request stays absent.
        if (req == null) { req = new JsonObject(); req.addProperty("include", "leaderboard"); }
        String staff = StaffStore.get().role(owner).id();
        // The extras are built from a filtered copy, while the unfiltered request stays remembered
        // in extrasRequest.
        String extras = MenuExtras.build(owner, permittedExtras(owner, req));
        BridgeLink.get().sendAccountSnapshot(ViewerRoster.sessionOf(owner),
                new AccountSnapshot(owner, account.toJson(), ShopCatalog.get().json(), notice, kind, staff, extras));
    }

    /** The request with the "mod" and "whitelist" parts kept only for players holding those roles. */
    private static JsonObject permittedExtras(UUID owner, JsonObject req) {
        // An empty include list is passed through unchanged because there is nothing to filter.
        String include = str(req, "include");
        if (include.isEmpty()) return req;
        boolean mod = StaffStore.get().isMod(owner);
        boolean whitelist = StaffStore.get().canWhitelist(owner);
        StringBuilder kept = new StringBuilder();
        // Parts are trimmed, and role parts match case-insensitively. For example, "mod,
        // leaderboard" from a player without the mod role becomes "leaderboard".
        for (String part : include.split(",")) {
            String p = part.trim();
            if (("mod".equalsIgnoreCase(p) && !mod) || ("whitelist".equalsIgnoreCase(p) && !whitelist)) continue;
            if (kept.length() > 0) kept.append(',');
            kept.append(p);
        }
        // Filtering a deep copy leaves the remembered request intact. If the player later gains
        // the role, the next push includes that part again.
        JsonObject out = req.deepCopy();
        out.addProperty("include", kept.toString());
        return out;
    }

    /** Route a service result: "!"-prefixed text is a refusal, everything else is success. */
    private static void pushResult(UUID owner, String msg) {
        // A null or empty result is answered with a silent refresh rather than an empty success
        // line.
        if (msg == null || msg.isEmpty()) push(owner, "", (byte) 0);
        else if (msg.startsWith("!")) push(owner, msg.substring(1), (byte) 3);
        else push(owner, msg, (byte) 2);
    }

    // ── Mod tab ────────────────────────────────────────────────────────────

    /** Set a player's staff role. Only admins reach this. */
    private static void modStaff(UUID actor, String actorName, JsonObject args) {
        if (!StaffStore.get().isAdmin(actor)) { push(actor, "Administrator access required.", (byte) 3); return; }
        UUID target = uuid(args, "target");
        // An explicit target UUID takes precedence. The name lookup is used only when "target" is
        // missing or does not parse as a UUID.
        if (target == null) target = AccountStore.get().findByName(str(args, "name"));
        if (target == null) { push(actor, "Account not found.", (byte) 3); return; }
        String roleName = str(args, "role");
        StaffStore.Role role = StaffStore.Role.parse(roleName);
        // When parsing gives NONE, the name must be blank or one of none, off or remove. Any other
        // name that maps to NONE is treated as unknown and refused instead of silently clearing
        // the role.
        if (!roleName.isBlank() && role == StaffStore.Role.NONE && !"none".equalsIgnoreCase(roleName)
                && !"off".equalsIgnoreCase(roleName) && !"remove".equalsIgnoreCase(roleName)) {
            push(actor, "Unknown role. Use streamer, mod, admin, or none.", (byte) 3); return;
        }
        StaffStore.get().setRole(target, role);
        Account t = AccountStore.get().get(target);
        String name = t == null ? target.toString() : t.name;
        // The audit writes "none" when the role id is empty, matching the confirmation text below.
        StaffAudit.record(actor, actorName, "staff.set", target, name, role.id().isEmpty() ? "none" : role.id());
        push(actor, name + " staff role → " + (role == StaffStore.Role.NONE ? "none" : role.id()) + ".", (byte) 2);
        // The target's snapshot is refreshed so their menu reflects the new role and the extras it
        // unlocks.
        push(target, "", (byte) 0); // refresh the target's menu with the new role
    }

    /** Mods set, grant or take gems for one account, with a mandatory reason that is audited. */
    private static void modGems(UUID actor, String actorName, JsonObject args) {
        if (!StaffStore.get().isMod(actor)) { push(actor, "Moderator access required.", (byte) 3); return; }
        // The reason is trimmed, so whitespace alone counts as missing.
        String reason = str(args, "reason").trim();
        if (reason.isEmpty()) { push(actor, "A reason is required.", (byte) 3); return; }
        UUID target = uuid(args, "target");
        if (target == null) target = AccountStore.get().findByName(str(args, "name"));
        if (target == null) { push(actor, "Account not found.", (byte) 3); return; }

        // A missing or non-primitive amount counts as 0. "take" and any other grant mode use the
        // absolute value, so a negative amount cannot reverse the direction. Only "set" passes the
        // amount through as given, and, like /simp gems set, refuses a balance below 0.
        long amount = args.has("amount") && args.get("amount").isJsonPrimitive() ? args.get("amount").getAsLong() : 0;
        String mode = str(args, "mode");
        if ("set".equals(mode) && amount < 0) { push(actor, "Gems can't be set below 0.", (byte) 3); return; }
        String by = "mod:" + actorName + " — " + reason;
        AccountStore store = AccountStore.get();
        // getOrCreate with a null name makes sure an account exists even when the target was found
        // only by UUID. Its name is then used for the store calls and messages.
        Account targetAccount = store.getOrCreate(target, null);
        boolean ok = true;
        // The result of setGems is not checked, so ok stays true for "set". A false result from
        // addGems means the take would overdraw the balance and stops before the audit.
        if ("set".equals(mode)) store.setGems(target, targetAccount.name, amount, by);
        else if ("take".equals(mode)) ok = store.addGems(target, targetAccount.name, -Math.abs(amount), by);
        else ok = store.addGems(target, targetAccount.name, Math.abs(amount), by);
        if (!ok) { push(actor, "Not enough gems to take.", (byte) 3); return; }

        // The audit records the amount as sent, not its absolute value. With no mode, the action
        // is logged as "gems.".
        StaffAudit.record(actor, actorName, "gems." + mode, target, targetAccount.name, amount + " — " + reason);

        // Re-answer the lookup with the updated balance, then notify both sides
        JsonObject req = new JsonObject();
        req.addProperty("include", "mod,leaderboard");
        req.addProperty("query", targetAccount.name);
        // The actor's view is pointed at a search for the target's name, so the push below returns
        // the updated balance in the mod extras.
        extrasRequest.put(actor, req);
        push(target, "A moderator updated your gems.", (byte) 1);
        // The balance is read again from the store so the message shows the value after the
        // change.
        push(actor, targetAccount.name + " now has " + store.get(target).gems + " gems.", (byte) 2);
    }

    /** Unlink another player's Twitch account; the target is notified. */
    private static void modUnlink(UUID actor, String actorName, JsonObject args) {
        if (!StaffStore.get().isMod(actor)) { push(actor, "Moderator access required.", (byte) 3); return; }
        UUID target = uuid(args, "target");
        if (target == null) target = AccountStore.get().findByName(str(args, "name"));
        if (target == null) { push(actor, "Account not found.", (byte) 3); return; }

        String result = TwitchService.get().unlink(target);
        // A "!" refusal from the service stops before any audit entry or notification.
        if (result.startsWith("!")) { push(actor, result.substring(1), (byte) 3); return; }

        Account t = AccountStore.get().get(target);
        // If the target has no stored account, the audit and the follow-up search use an empty
        // name.
        StaffAudit.record(actor, actorName, "twitch.unlink", target, t == null ? "" : t.name, result);
        JsonObject req = new JsonObject();
        req.addProperty("include", "mod,leaderboard");
        req.addProperty("query", t == null ? "" : t.name);
        extrasRequest.put(actor, req);
        push(target, "Your Twitch account was unlinked by a moderator.", (byte) 1);
        push(actor, result, (byte) 2);
    }

    // ── Streamer tab ───────────────────────────────────────────────────────

    private static void whitelistChange(MinecraftServer server, UUID actor, String actorName, JsonObject args, boolean add) {
        // Streamer-level access (canWhitelist) gates add, remove and list alike.
        if (!StaffStore.get().canWhitelist(actor)) { push(actor, "Streamer access required.", (byte) 3); return; }
        String name = str(args, "name");
        String result = add ? WhitelistService.add(server, name) : WhitelistService.remove(server, name);
        // Only successful changes are audited, but the whitelist view is refreshed and the result
        // is reported either way.
        if (!result.startsWith("!")) {
            StaffAudit.record(actor, actorName, add ? "whitelist.add" : "whitelist.remove", null, name, result);
        }
        JsonObject req = new JsonObject();
        req.addProperty("include", "whitelist,leaderboard");
        extrasRequest.put(actor, req);
        pushResult(actor, result);
    }

    // ── Pets ───────────────────────────────────────────────────────────────

    @FunctionalInterface private interface PetChange { /** Null = refused; "!..." = refused with a reason. */ @Nullable String apply(Account.OwnedPet pet); }

    /** Look up the player's pet, mutate it, persist, and (if it's the one out) refresh its look. */
    private static void withPet(UUID owner, Account account, JsonObject args, PetChange change) {
        Account.OwnedPet pet = account.pet(str(args, "petId"));
        // A missing pet never reaches the callback and gets the same generic refusal as a null
        // result.
        String result = pet == null ? null : change.apply(pet);
        if (result == null) push(owner, "That didn't work.", (byte) 3);
        else if (result.startsWith("!")) push(owner, result.substring(1), (byte) 3);
        else {
            // Saving happens only on success. Every callback in handle returns its refusal before
            // it touches the pet, so a refusal leaves nothing unsaved.
            AccountStore.get().save();
            // Only the pet currently out in the world needs its entity refreshed. Changes to other
            // pets are picked up the next time they spawn.
            if (pet.id.equals(account.activePetId)) PetController.get().refresh(owner);
            push(owner, result, (byte) 2);
        }
    }

    /** Equip an owned catalog item of the given kind; an empty {@code itemId} clears the slot. */
    private static @Nullable String equip(Account account, Account.OwnedPet pet, String itemId, String kind) {
        // Clearing needs no ownership or catalog check; any kind other than "hat" clears the trail
        // slot.
        if (itemId.isEmpty()) { // take it off
            if ("hat".equals(kind)) pet.hat = ""; else pet.trail = "";
            return pet.name + ("hat".equals(kind) ? " took the hat off." : "'s trail is off.");
        }
        ShopItem item = ShopCatalog.get().item(itemId);
        // Returns null for an unknown id or a kind mismatch, such as a trail id sent with pet.hat.
        if (item == null || !kind.equals(item.kind)) return null;
        if (!account.owns(itemId)) return "!You don't own " + item.name + " yet — it's in the Store.";
        if ("hat".equals(kind)) pet.hat = itemId; else pet.trail = itemId;
        return pet.name + " is wearing " + item.name + ".";
    }

    /** Validate and set a pet's nickname; the feedback says what was wrong. */
    private static void rename(UUID owner, Account account, String petId, String rawName) {
        Account.OwnedPet pet = account.pet(petId);
        if (pet == null) { push(owner, "You don't own that pet.", (byte) 3); return; }
        // Trims the name and collapses runs of whitespace, so "  Sir   Fluff " is stored as "Sir
        // Fluff".
        String name = rawName.trim().replaceAll("\\s+", " ");
        String error = validatePetName(name);
        if (error != null) { push(owner, error, (byte) 3); return; }
        pet.name = name;
        AccountStore.get().save();
        if (pet.id.equals(account.activePetId)) PetController.get().refresh(owner);
        push(owner, "Renamed to " + name + ".", (byte) 2);
    }

    /** The name rules: 1-16 characters, allowlisted charset and no banned words.
     *  Returns the reason it fails, or null when the name is fine. */
    @Nullable
    static String validatePetName(String name) {
        // Length is checked on the already normalized name, so surrounding and repeated spaces do
        // not count against the limit.
        if (name.isEmpty() || name.length() > Account.MAX_PET_NAME) return "Pet names must be 1-16 characters.";
        if (!PET_NAME.matcher(name).matches())
            return "Pet names can only use letters, numbers, spaces, _ ' and -.";
        // Letters and digits only, so separators inside a banned word don't get past the filter
        String squashed = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        // Each banned word is squashed the same way as the name, so "B a-d" squashes to "bad" and
        // matches a banned "bad". A banned entry with no letters or digits squashes to empty and
        // is skipped, since an empty string would match every name.
        for (String banned : BridgeConfig.BANNED_NAME_WORDS.get()) {
            String b = banned.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            if (!b.isEmpty() && squashed.contains(b)) return "That name isn't allowed.";
        }
        return null;
    }

    // ── Shop ───────────────────────────────────────────────────────────────

    /** Buy a catalog item: a pet item grants a new pet, everything else becomes an owned item.
     *  Sounds and streamer hats have their own actions and can't be bought here. */
    private static void buy(UUID owner, Account account, String itemId) {
        // Sound and streamer_hat entries are priced services used by funSound and funHat, not
        // stock, so buying them here is refused.
        ShopItem item = ShopCatalog.get().item(itemId);
        if (item == null || "sound".equals(item.kind) || "streamer_hat".equals(item.kind)) {
            push(owner, "That isn't for sale.", (byte) 3); return;
        }
        Species species = Species.byId(item.species);
        // A pet item must name a species that Species.byId knows, or it is treated as not for
        // sale.
        if ("pet".equals(item.kind) && species == null) { push(owner, "That isn't for sale.", (byte) 3); return; }
        // The duplicate check applies only to items that report isKept, and it runs before any
        // gems are charged.
        if (item.isKept() && account.owns(item.id)) { push(owner, "You already own " + item.name + ".", (byte) 1); return; }

        // A negative amount deducts gems, and a false result means the balance was too low. For
        // example, a price of 100 with 40 gems shows "You need 60 more gems".
        if (!AccountStore.get().addGems(owner, account.name, -item.price, "Bought " + item.name)) {
            push(owner, "You need " + (item.price - account.gems) + " more gems for " + item.name + ".", (byte) 3);
            return;
        }
        String toast;
        if ("pet".equals(item.kind)) {
            // The pet branch relies on grantPet to record the new pet, while the item branch adds
            // to the owned set and saves explicitly.
            Account.OwnedPet pet = AccountStore.get().grantPet(owner, account.name, species);
            toast = "You got " + pet.name + "! Find them in Pets.";
        } else {
            account.owned.add(item.id);
            AccountStore.get().save();
            toast = "You got " + item.name + "! Put it on a pet in Pets.";
        }
        RalvoVo.LOGGER.info("{} bought {} for {} gems", account.name, item.id, item.price);
        push(owner, toast, (byte) 2);
    }

    // ── Viewer gifts on a streamer ─────────────────────────────────────────

    /** Play a gem sound on another player. Every refusal names the reason: catalog item,
     *  streamer online, not blocked, they allow sounds, cooldowns. */
    private static void funSound(MinecraftServer server, UUID owner, Account account, @Nullable UUID targetId, String itemId) {
        ShopItem item = ShopCatalog.get().item(itemId);
        // getPlayer gives null when the target is not online, which becomes the "isn't playing"
        // refusal.
        ServerPlayer target = targetId == null ? null : server.getPlayerList().getPlayer(targetId);
        // Checks run in order and the first failure wins. Optional.or consults the target cooldown
        // only after the viewer cooldown is clear, so the viewer's own wait is the one reported.
        String problem =
            item == null || !"sound".equals(item.kind) ? "That sound isn't available."
            : target == null ? "That streamer isn't playing right now."
            : PlayerPrefs.get().blocks(target.getUUID(), owner) ? target.getGameProfile().getName() + " isn't taking sounds from you."
            : !PlayerPrefs.get().allowsSounds(target.getUUID()) ? target.getGameProfile().getName() + " has sounds turned off."
            : cooldown(viewerSoundAt, owner, SOUND_VIEWER_COOLDOWN_MS, "You can play another sound in ")
                .or(() -> cooldown(targetSoundAt, target.getUUID(), SOUND_TARGET_COOLDOWN_MS, "Someone just played one — try again in "))
                .orElse(null);
        if (problem != null) { push(owner, problem, (byte) 3); return; }

        // An unknown sound id is refused instead of played
        ResourceLocation id = ResourceLocation.tryParse(item.sound);
        SoundEvent sound = id == null ? null : BuiltInRegistries.SOUND_EVENT.get(id);
        if (sound == null) { push(owner, "That sound isn't available.", (byte) 3); return; }

        // Cost goes last: every earlier refusal is free
        if (!AccountStore.get().addGems(owner, account.name, -item.price, "Sound for " + target.getGameProfile().getName())) {
            push(owner, "You need " + (item.price - account.gems) + " more gems.", (byte) 3);
            return;
        }
        // Cooldowns start only after payment succeeds, so refused or unaffordable attempts do not
        // lock anyone out.
        long now = System.currentTimeMillis();
        viewerSoundAt.put(owner, now);
        targetSoundAt.put(target.getUUID(), now);

        // Passing a null player to playSound sends the sound to everyone nearby, including the
        // target, at the target's position.
        target.level().playSound(null, target.getX(), target.getY(), target.getZ(), sound, SoundSource.PLAYERS, 1f, 1f);
        // The true flag shows the line in the action bar rather than in chat.
        target.displayClientMessage(Component.literal("♪ " + account.name + " played " + item.name)
            .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        push(owner, "Played " + item.name + " for " + target.getGameProfile().getName() + "!", (byte) 2);
    }

    /** Put a catalog hat on another player's head for a limited time. */
    private static void funHat(MinecraftServer server, UUID owner, Account account, @Nullable UUID targetId, String hatId) {
        // Price and duration come from the catalog's "streamer_hat" service entry. The chosen hat
        // only needs to be a catalog hat; the giver does not have to own it.
        ShopItem service = ShopCatalog.get().item("streamer_hat");
        ShopItem hat = ShopCatalog.get().item(hatId);
        ServerPlayer target = targetId == null ? null : server.getPlayerList().getPlayer(targetId);
        String problem =
            service == null || hat == null || !"hat".equals(hat.kind) ? "That hat isn't available."
            : target == null ? "That streamer isn't playing right now."
            : PlayerPrefs.get().blocks(target.getUUID(), owner) ? target.getGameProfile().getName() + " isn't taking hats from you."
            : !PlayerPrefs.get().allowsHats(target.getUUID()) ? target.getGameProfile().getName() + " has hats turned off."
            : CosmeticsService.hatOn(target.getUUID()) != null ? target.getGameProfile().getName() + " is already wearing a hat."
            : null;
        if (problem != null) { push(owner, problem, (byte) 3); return; }

        if (!AccountStore.get().addGems(owner, account.name, -service.price, "Hat for " + target.getGameProfile().getName())) {
            push(owner, "You need " + (service.price - account.gems) + " more gems.", (byte) 3);
            return;
        }
        // The duration is at least 30 seconds, so a service entry with seconds = 10 still gives
        // 30.
        CosmeticsService.putHat(target, hat, owner, account.name, Math.max(30, service.seconds));
        push(owner, target.getGameProfile().getName() + " is wearing your " + hat.name + "!", (byte) 2);
    }

    /** Empty when clear to proceed; otherwise the wait message. */
    private static Optional<String> cooldown(Map<UUID, Long> map, UUID who, long ms, String message) {
        // For example, with the last sound at t, ms = 10000 and now = t + 2500, left is 7500 and
        // (7500 + 999) / 1000 rounds up to "8s.". With no entry, 0 + ms - now is negative, so the
        // player is clear.
        long left = map.getOrDefault(who, 0L) + ms - System.currentTimeMillis();
        return left > 0 ? Optional.of(message + ((left + 999) / 1000) + "s.") : Optional.empty();
    }

    private static void dailyBonus(UUID owner, Account account) {
        // Days are counted in UTC, so the daily reset is the same for every player.
        long today = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        // A bonus already claimed today, or a bonus disabled by config, gets a silent refresh and
        // leaves the streak untouched.
        if (account.lastDailyDay == today || BridgeConfig.DAILY_BONUS.get() <= 0) {
            push(owner, "", (byte) 0);
            return;
        }
        // Claiming on the day right after the last claim extends the streak; any gap, or a first
        // claim, resets it to 1.
        account.dailyStreak = account.lastDailyDay == today - 1 ? account.dailyStreak + 1 : 1;
        account.lastDailyDay = today;
        // Streak bonus grows per day up to the configured cap
        int streakDays = Math.min(account.dailyStreak, BridgeConfig.DAILY_STREAK_MAX.get());
        // Day 1 earns just the base. For example, with a base of 50, a per-day bonus of 10 and a
        // cap of 7, streak 3 gives 50 + 2×10 = 70, and streak 10 is capped to 7 and gives 110.
        long bonus = BridgeConfig.DAILY_BONUS.get() + (long) (streakDays - 1) * BridgeConfig.DAILY_STREAK_BONUS.get();
        // The result of addGems is ignored because adding a positive amount is not expected to be
        // refused.
        AccountStore.get().addGems(owner, account.name, bonus, "Daily bonus (day " + account.dailyStreak + ")");
        push(owner, "Daily bonus: +" + bonus + " gems" + (account.dailyStreak > 1 ? " — " + account.dailyStreak + " day streak!" : ""), (byte) 2);
    }

    // ── Argument helpers ───────────────────────────────────────────────────

    private static JsonObject parseArgs(String json) {
        try {
            // A null or empty string parses as "{}". Valid JSON that is not an object, such as an
            // array, also becomes an empty object, as does malformed text.
            JsonElement el = JsonParser.parseString(json == null || json.isEmpty() ? "{}" : json);
            return el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
        } catch (JsonParseException e) { return new JsonObject(); }
    }

    /**
     * A missing key or a non-primitive value gives "". Numbers and booleans come back in their
     * string form.
     */
    private static String str(JsonObject args, String key) {
        JsonElement el = args.get(key);
        return el != null && el.isJsonPrimitive() ? el.getAsString() : "";
    }

    private static @Nullable UUID uuid(JsonObject args, String key) {
        // Blank or malformed UUID text gives null instead of throwing, so callers treat it as "no
        // target".
        try { String s = str(args, key); return s.isEmpty() ? null : UUID.fromString(s); }
        catch (IllegalArgumentException e) { return null; }
    }
}
