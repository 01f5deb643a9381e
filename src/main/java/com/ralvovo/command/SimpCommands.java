/*
 * Registers the /simp command tree with Brigadier and implements each handler for the SIMP bridge.
 * BridgeConfig's role decides what a handler may do. The player server holds accounts, gems, staff
 * roles, pets and Twitch auth. Viewer servers show presence, relay pet spawns to the player
 * server, and read a relayed copy of the account. Each literal's lambda calls a private handler.
 * The handler first checks the source with requirePlayer or resolvePlayerRole, then calls a store
 * or service, often queues an AccountActions notice for the target, and reports back. The int it
 * returns is Brigadier's result count, and 0 marks a failure.
 */
package com.ralvovo.command;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.ralvovo.account.Account;
import com.ralvovo.account.Species;
import com.ralvovo.config.BridgeConfig;
import com.ralvovo.link.BridgeLink;
import com.ralvovo.link.BridgeSession;
import com.ralvovo.player.AccountActions;
import com.ralvovo.player.AccountStore;
import com.ralvovo.player.PetController;
import com.ralvovo.player.PlayerPrefs;
import com.ralvovo.player.StaffAudit;
import com.ralvovo.player.StaffStore;
import com.ralvovo.player.ViewerRoster;
import com.ralvovo.player.VoiceInvites;
import com.ralvovo.player.WorldCapture;
import com.ralvovo.protocol.PresenceEntry;
import com.ralvovo.twitch.TwitchDeviceAuth;
import com.ralvovo.twitch.TwitchService;
import com.ralvovo.viewer.AccountRelay;
import com.ralvovo.viewer.PresenceStore;
import com.ralvovo.viewer.PuppetManager;
import com.ralvovo.viewer.ShardOverflow;
import com.ralvovo.viewer.TransferService;
import com.ralvovo.viewer.WorldReplica;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static members and no state of its own, so every handler reads live values from the
 * config, stores and services each time it runs.
 */
public final class SimpCommands {

    /**
     * Upper bound for the amount argument of gems give, take and set. Brigadier rejects larger
     * numbers before the handler runs, so sign * amount in gemsChange stays far inside the range
     * of a long.
     */
    private static final long MAX_GEMS = 1_000_000_000L;

    /**
     * Tab completion for player arguments. On the player server it offers every stored account
     * name except empty ones. On any other role it offers the names of players online on this
     * server. These are only suggestions, because resolvePlayerRole still checks whatever name is
     * typed.
     */
    private static final SuggestionProvider<CommandSourceStack> ACCOUNT_NAMES = (ctx, builder) ->
            SharedSuggestionProvider.suggest(BridgeConfig.isPlayerRole()
                    ? AccountStore.get().snapshot().values().stream().map(a -> a.name).filter(n -> !n.isEmpty())
                    : Arrays.stream(ctx.getSource().getServer().getPlayerNames()), builder);

    /**
     * Offers every Species id, in enum order, for the species arguments of pet grant, unlock and
     * revoke.
     */
    private static final SuggestionProvider<CommandSourceStack> SPECIES = (ctx, builder) ->
            SharedSuggestionProvider.suggest(Arrays.stream(Species.values()).map(s -> s.id), builder);

    private SimpCommands() {
    }

    /**
     * Builds the whole tree in one call. Nodes guarded with requires(hasPermission(2)) are hidden
     * from, and refused to, sources below permission level 2. Status, players, join, transfer,
     * plain gems, voice and pet status, spawn and despawn carry no such check.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // join and transfer are aliases that run the same handler. pet grant and pet unlock are
        // built by the same petGrant builder under two names.
        dispatcher.register(Commands.literal("simp")
                .then(Commands.literal("status")
                        .executes(ctx -> status(ctx.getSource())))
                .then(Commands.literal("players")
                        .executes(ctx -> players(ctx.getSource())))
                .then(Commands.literal("join")
                        .executes(ctx -> join(ctx.getSource())))
                .then(Commands.literal("transfer")
                        .executes(ctx -> join(ctx.getSource())))
                .then(Commands.literal("gems")
                        .executes(ctx -> gemsSelf(ctx.getSource()))
                        .then(Commands.literal("balance")
                                .requires(s -> s.hasPermission(2))
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .suggests(ACCOUNT_NAMES)
                                        .executes(ctx -> gemsBalance(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "player")))))
                        .then(gemsChange("give", 1))
                        .then(gemsChange("take", -1))
                        .then(gemsChange("set", 0)))
                .then(Commands.literal("staff")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.literal("set")
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .suggests(ACCOUNT_NAMES)
                                        .then(Commands.argument("role", StringArgumentType.word())
                                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                        List.of("none", "streamer", "mod", "admin"), b))
                                                .executes(ctx -> staffSet(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "role"))))))
                        .then(Commands.literal("list")
                                .executes(ctx -> staffList(ctx.getSource()))))
                .then(Commands.literal("twitch")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.literal("auth")
                                .executes(ctx -> twitchStreamerAuth(ctx.getSource())))
                        .then(Commands.literal("status")
                                .executes(ctx -> twitchStatus(ctx.getSource()))))
                .then(Commands.literal("voice")
                        .then(Commands.literal("invite")
                                .then(Commands.argument("viewer", StringArgumentType.word())
                                        .suggests(ACCOUNT_NAMES)
                                        .executes(ctx -> voiceInvite(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "viewer"), true))))
                        .then(Commands.literal("kick")
                                .then(Commands.argument("viewer", StringArgumentType.word())
                                        .suggests(ACCOUNT_NAMES)
                                        .executes(ctx -> voiceInvite(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "viewer"), false))))
                        .then(Commands.literal("mute")
                                .executes(ctx -> voiceMute(ctx.getSource())))
                        .then(Commands.literal("list")
                                .executes(ctx -> voiceList(ctx.getSource()))))
                .then(Commands.literal("pet")
                        .then(Commands.literal("status")
                                .executes(ctx -> petStatus(ctx.getSource())))
                        .then(Commands.literal("spawn")
                                .executes(ctx -> petSpawn(ctx.getSource(), ""))
                                .then(Commands.argument("pet", StringArgumentType.greedyString())
                                        .executes(ctx -> petSpawn(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "pet")))))
                        .then(Commands.literal("despawn")
                                .executes(ctx -> petDespawn(ctx.getSource())))
                        .then(petGrant("grant"))
                        .then(petGrant("unlock"))
                        .then(Commands.literal("revoke")
                                .requires(s -> s.hasPermission(2))
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .suggests(ACCOUNT_NAMES)
                                        .executes(ctx -> petRevoke(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "player"), ""))
                                        .then(Commands.argument("species", StringArgumentType.word())
                                                .suggests(SPECIES)
                                                .executes(ctx -> petRevoke(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "species"))))))
                        .then(Commands.literal("list")
                                .requires(s -> s.hasPermission(2))
                                .executes(ctx -> petList(ctx.getSource())))));
    }

    /**
     * One template serves give (sign 1), take (sign -1) and set (sign 0). The minimum amount is 0
     * only for set, so "/simp gems take Bob 0" fails at parse time while "/simp gems set Bob 0"
     * reaches the handler. The reason is a greedy string, so it takes the rest of the line
     * including spaces. Leaving it out passes "".
     */
    private static LiteralArgumentBuilder<CommandSourceStack> gemsChange(String verb, int sign) {
        return Commands.<CommandSourceStack>literal(verb)
                .requires(s -> s.hasPermission(2))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(ACCOUNT_NAMES)
                        .then(Commands.argument("amount", LongArgumentType.longArg(sign == 0 ? 0 : 1, MAX_GEMS))
                                .executes(ctx -> gemsChange(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "player"),
                                        LongArgumentType.getLong(ctx, "amount"), sign, ""))
                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> gemsChange(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "player"),
                                                LongArgumentType.getLong(ctx, "amount"), sign,
                                                StringArgumentType.getString(ctx, "reason"))))));
    }

    /**
     * Builds grant or unlock. With no species argument it grants Species.DOG's id, so "/simp pet
     * grant Bob" gives Bob a dog.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> petGrant(String verb) {
        return Commands.<CommandSourceStack>literal(verb)
                .requires(s -> s.hasPermission(2))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(ACCOUNT_NAMES)
                        .executes(ctx -> petGrant(ctx.getSource(),
                                StringArgumentType.getString(ctx, "player"), Species.DOG.id))
                        .then(Commands.argument("species", StringArgumentType.word())
                                .suggests(SPECIES)
                                .executes(ctx -> petGrant(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "player"),
                                        StringArgumentType.getString(ctx, "species")))));
    }

    /**
     * Sends one header line, then per-role detail lines, a world-sync line and a load line. It
     * returns 1 whatever the link state.
     */
    private static int status(CommandSourceStack source) {
        // ROLE is shown exactly as configured, even when it matches neither known role.
        String role = BridgeConfig.ROLE.get();
        String peer;
        // The player server shows the host and port it binds to. A viewer shows the peer it
        // connects to. Any other role gets "(unknown role)" and the rest of the report still
        // prints.
        if (BridgeConfig.isPlayerRole()) {
            peer = BridgeConfig.BIND_HOST.get() + ":" + BridgeConfig.BIND_PORT.get() + " (bind)";
        } else if (BridgeConfig.isViewerRole()) {
            peer = BridgeConfig.PEER_HOST.get() + ":" + BridgeConfig.PEER_PORT.get() + " (peer)";
        } else {
            peer = "(unknown role)";
        }
        // up only chooses green or red. The words shown come from statusLabel.
        boolean up = BridgeLink.get().isConnected();
        String link = BridgeLink.get().statusLabel();
        ChatFormatting linkColor = up ? ChatFormatting.GREEN : ChatFormatting.RED;
        // Sessions are fetched once, so the count in the header and the per-shard lines below come
        // from the same list.
        List<BridgeSession> shards = BridgeLink.get().sessions();

        MutableComponent msg = Component.literal("SIMP Bridge").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(" role=").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(role).withStyle(ChatFormatting.YELLOW));
        // Only a viewer names its own shard in the header.
        if (BridgeConfig.isViewerRole()) {
            msg.append(Component.literal(" shard=").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(BridgeConfig.SHARD_NAME.get()).withStyle(ChatFormatting.YELLOW));
        }
        msg.append(Component.literal(" peer=").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(peer).withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" link=").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(link).withStyle(linkColor));
        // The player server counts its viewer-server sessions. A viewer shows its round trip,
        // where a negative rttMillis means no measurement yet and prints as "n/a".
        if (BridgeConfig.isPlayerRole()) {
            msg.append(Component.literal(" viewer servers=").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(String.valueOf(shards.size())).withStyle(linkColor));
        } else {
            long rtt = BridgeLink.get().rttMillis();
            msg.append(Component.literal(" rtt=").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(rtt < 0 ? "n/a" : rtt + "ms").withStyle(ChatFormatting.AQUA));
        }
        // The second argument false keeps this report from being echoed to other operators.
        source.sendSuccess(() -> msg, false);

        if (BridgeConfig.isPlayerRole()) {
            // Per-viewer-server breakdown — which shard is the replication bottleneck.
            for (BridgeSession s : shards) {
                // A negative per-session rtt also prints "n/a".
                long rtt = s.lastRttMillis();
                // Integer division turns bytes into whole KB, so 5,000,000 bytes gives 4882 KB.
                // That is above 4096, so the line below turns red.
                long backlog = s.queuedBulkBytes() / 1024;
                // The viewer count prints as "3/10" when the session reports a positive
                // maxViewers, and as plain "3" when it reports 0.
                int viewers = ViewerRoster.count(s);
                String line = String.format(Locale.ROOT, "  %s @ %s: rtt %s, backlog %d KB, %d%s viewers, %s",
                        s.name(), s.remoteAddress(), rtt < 0 ? "n/a" : rtt + "ms", backlog,
                        viewers, s.maxViewers() > 0 ? "/" + s.maxViewers() : "",
                        WorldCapture.stats(s));
                source.sendSuccess(() -> Component.literal(line)
                        .withStyle(backlog > 4096 ? ChatFormatting.RED : ChatFormatting.WHITE), false);
            }
        } else if (BridgeConfig.isViewerRole() && ShardOverflow.all().size() > 1) {
            // Collects the shards into a single comma-separated line.
            String others = String.join(", ", ShardOverflow.all().stream()
                    .map(s -> s.name() + " " + s.online() + (s.max() > 0 ? "/" + s.max() : "")).toList());
            source.sendSuccess(() -> Component.literal("Viewer servers: " + others)
                    .withStyle(ChatFormatting.GRAY), false);
        }

        // Replication health: capture on the player server, replica + puppets + presence on viewers.
        String sync = BridgeConfig.isPlayerRole() ? WorldCapture.stats()
                : BridgeConfig.isViewerRole()
                ? WorldReplica.stats() + ", " + PuppetManager.stats() + ", streamers="
                        + PresenceStore.get().snapshot().size()
                : "";
        // An unknown role leaves sync empty, so no world-sync line is sent.
        if (!sync.isEmpty()) {
            source.sendSuccess(() -> Component.literal("World sync: " + sync)
                    .withStyle(ChatFormatting.GRAY), false);
        }

        // Load line: online count, tick time and bridge backlog.
        long backlog = BridgeLink.get().queuedBulkBytes() / 1024;
        // This counts players on this server only, whichever role it has.
        int online = source.getServer().getPlayerList().getPlayerCount();
        // 45 ms is the red threshold, just under the 50 ms a tick may take at 20 ticks per second.
        // The line is red if either the tick time or the 4096 KB bridge backlog limit is exceeded.
        double mspt = source.getServer().getCurrentSmoothedTickTime();
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                        "Load: %d online, tick %.1f ms (lag above 50), bridge backlog %d KB",
                        online, mspt, backlog))
                .withStyle(mspt > 45 || backlog > 4096 ? ChatFormatting.RED : ChatFormatting.GRAY), false);
        // Always 1, since a status report cannot fail.
        return 1;
    }

    /**
     * On the player server it only prints a hint. On a viewer it lists the presence snapshot
     * published by the player server. The result is the number of entries.
     */
    private static int players(CommandSourceStack source) {
        if (BridgeConfig.isPlayerRole()) {
            source.sendSuccess(() -> Component.literal(
                    "Use tab list on the player server; presence is published to viewers.")
                    .withStyle(ChatFormatting.GRAY), false);
            return 1;
        }
        List<PresenceEntry> entries = PresenceStore.get().snapshot();
        // An empty snapshot cannot tell "nobody online" from "link down", so the message names
        // both.
        if (entries.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No players online on the player server (or link DOWN).")
                    .withStyle(ChatFormatting.YELLOW), false);
            return 1;
        }
        source.sendSuccess(() -> Component.literal("Playing (" + entries.size() + "):")
                .withStyle(ChatFormatting.GOLD), false);
        for (PresenceEntry e : entries) {
            // Coordinates are rounded to whole blocks with %.0f, so x 12.6 prints as 13.
            String line = e.name() + " @ " + String.format("%.0f %.0f %.0f", e.x(), e.y(), e.z())
                    + " [" + e.dimension() + "]";
            source.sendSuccess(() -> Component.literal("  " + line).withStyle(ChatFormatting.WHITE), false);
        }
        // The result count is the number of listed players, which is never 0 here.
        return entries.size();
    }

    /**
     * For a non-player source, requirePlayer has already sent "Players only.", so this returns 0.
     * Otherwise the result is whatever TransferService.requestJoin returns.
     */
    private static int join(CommandSourceStack source) {
        ServerPlayer player = requirePlayer(source);
        return player == null ? 0 : TransferService.requestJoin(player);
    }

    // ── Gems (local store on the player server, relayed account on viewers) ────

    private static int gemsSelf(CommandSourceStack source) {
        // Available only to players, because it shows the caller's own balance.
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        // ownAccount picks the local store or the relayed copy by role. Null means no account is
        // available yet.
        Account account = ownAccount(player);
        if (account == null) {
            source.sendFailure(Component.literal("Your account isn't loaded (player server offline?)."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("You have " + account.gems + " gems.")
                .withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * Works on the player server only, through resolvePlayerRole. A name found only in the profile
     * cache, with no stored account, reports 0 gems instead of failing.
     */
    private static int gemsBalance(CommandSourceStack source, String name) {
        Target t = resolvePlayerRole(source, name);
        if (t == null) {
            return 0;
        }
        Account account = AccountStore.get().get(t.uuid);
        // A missing account reads as 0.
        long gems = account == null ? 0 : account.gems;
        source.sendSuccess(() -> Component.literal(t.name + " has " + gems + " gems.")
                .withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * Applies a give, take or set to the target's stored account, then notifies the target, audits
     * and reports. A rejected take stops before any notice or audit.
     */
    private static int gemsChange(CommandSourceStack source, String name, long amount, int sign, String reason) {
        Target t = resolvePlayerRole(source, name);
        if (t == null) {
            return 0;
        }
        // Builds the ledger tag "admin:<source name>", plus " — " and the trimmed reason when one
        // is given. For example, source Alice with reason "  refund " gives "admin:Alice —
        // refund".
        String by = "admin:" + source.getTextName() + (reason == null || reason.isBlank() ? "" : " — " + reason.trim());
        AccountStore store = AccountStore.get();
        // Set writes the amount directly. Give and take add sign * amount, so take 50 passes -50.
        if (sign == 0) {
            store.setGems(t.uuid, t.name, amount, by);
        } else if (!store.addGems(t.uuid, t.name, sign * amount, by)) {
            source.sendFailure(Component.literal(t.name + " doesn't have " + amount + " gems."));
            return 0;
        }
        // The balance is read back from the store instead of being computed here, so the message
        // shows what was actually stored.
        long balance = store.get(t.uuid).gems;
        String notice = sign > 0 ? "You received " + amount + " gems!"
                : sign < 0 ? amount + " gems were removed from your account."
                : "Your gem balance was set to " + amount + ".";
        // Give queues kind 2 and take and set queue kind 1. staffSet and petRevoke queue kind 0
        // with empty text.
        AccountActions.push(t.uuid, notice, sign > 0
                ? (byte) 2 : (byte) 1);
        // Only changes made by an in-game player are written to StaffAudit, because getPlayer is
        // null for the console and command blocks.
        if (BridgeConfig.isPlayerRole()) {
            ServerPlayer actor = source.getPlayer();
            if (actor != null) {
                StaffAudit.record(actor.getUUID(), source.getTextName(),
                        "gems." + (sign > 0 ? "give" : sign < 0 ? "take" : "set"),
                        t.uuid, t.name, by);
            }
        }
        // true also echoes the result to other operators, since gem changes are administrative.
        source.sendSuccess(() -> Component.literal(t.name + " now has " + balance + " gems.")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Sets a staff role on the player server and records it with the caller's uuid when the caller
     * is a player. It then queues a silent account update so the target's copy refreshes.
     */
    private static int staffSet(CommandSourceStack source, String name, String roleName) {
        if (!BridgeConfig.isPlayerRole()) {
            source.sendFailure(Component.literal("Staff roles are managed on the player server."));
            return 0;
        }
        Target t = resolvePlayerRole(source, name);
        if (t == null) {
            return 0;
        }
        // A word that parses to NONE is accepted only when it is blank, none, off or remove in any
        // case. So a typo such as "mdo" is rejected instead of silently clearing the role.
        var role = StaffStore.Role.parse(roleName);
        if (!roleName.isBlank() && role == StaffStore.Role.NONE && !"none".equalsIgnoreCase(roleName)
                && !"off".equalsIgnoreCase(roleName) && !"remove".equalsIgnoreCase(roleName)) {
            source.sendFailure(Component.literal("Unknown role. Use streamer, mod, admin, or none."));
            return 0;
        }
        // The role is stored before the audit entry and the feedback, so both describe the saved
        // state.
        StaffStore.get().setRole(t.uuid, role);
        ServerPlayer actor = source.getPlayer();
        if (actor != null) {
            // An empty role id is written to the audit as "none".
            StaffAudit.record(actor.getUUID(), source.getTextName(), "staff.set", t.uuid, t.name,
                    role.id().isEmpty() ? "none" : role.id());
        }
        source.sendSuccess(() -> Component.literal(t.name + " staff role → "
                        + (role == StaffStore.Role.NONE ? "none" : role.id()) + ".")
                .withStyle(ChatFormatting.GREEN), true);
        // Push an account update without a notice.
        AccountActions.push(t.uuid, "", (byte) 0);
        return 1;
    }

    /**
     * Prints admins, then mods, then streamers, one line per entry. A uuid present in more than
     * one list prints once for each list. The result is the number of lines printed.
     */
    private static int staffList(CommandSourceStack source) {
        if (!BridgeConfig.isPlayerRole()) {
            source.sendFailure(Component.literal("Staff roles are on the player server."));
            return 0;
        }
        StaffStore store = StaffStore.get();
        int n = 0;
        for (java.util.UUID id : store.administrators()) {
            Account a = AccountStore.get().get(id);
            // Falls back to the raw uuid when there is no stored account or its name is empty.
            String name = a == null || a.name.isEmpty() ? id.toString() : a.name;
            source.sendSuccess(() -> Component.literal(name + " — admin"), false);
            n++;
        }
        for (java.util.UUID id : store.moderators()) {
            Account a = AccountStore.get().get(id);
            String name = a == null || a.name.isEmpty() ? id.toString() : a.name;
            source.sendSuccess(() -> Component.literal(name + " — mod"), false);
            n++;
        }
        for (java.util.UUID id : store.streamerIds()) {
            Account a = AccountStore.get().get(id);
            String name = a == null || a.name.isEmpty() ? id.toString() : a.name;
            source.sendSuccess(() -> Component.literal(name + " — streamer"), false);
            n++;
        }
        // With no entries at all, it prints a usage hint and returns 0.
        if (n == 0) {
            source.sendSuccess(() -> Component.literal("No staff in staff.json yet. Use /simp staff set <player> streamer|mod|admin")
                    .withStyle(ChatFormatting.YELLOW), false);
        }
        return n;
    }

    // ── Streamer Twitch auth (player server) ──────────────────────────────

    private static int twitchStreamerAuth(CommandSourceStack source) {
        // Runs a two-step device authorization on the player server. The first run starts it and
        // shows the code. A later run, while a pending entry exists for this player, polls for the
        // outcome instead of starting again.
        if (!BridgeConfig.isPlayerRole()) {
            source.sendFailure(Component.literal("Twitch auth runs on the player server."));
            return 0;
        }
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        // A pending entry means the first step already ran, so this run only polls.
        if (TwitchDeviceAuth.getPending(player.getUUID()) != null) {
            String poll = TwitchService.get().pollDevice(player.getUUID());
            // A null poll result means authorization is not finished yet. That is reported as
            // success with 1 so the player simply runs the command again.
            if (poll == null) {
                source.sendSuccess(() -> Component.literal("Still waiting — enter the code at twitch.tv/activate, then run again.")
                        .withStyle(ChatFormatting.YELLOW), false);
                return 1;
            }
            // A leading "!" marks a failure message, and substring(1) drops the marker, so
            // "!expired" is shown as "expired".
            if (poll.startsWith("!")) {
                source.sendFailure(Component.literal(poll.substring(1)));
                return 0;
            }
            // A completed authorization is echoed to operators.
            source.sendSuccess(() -> Component.literal(poll).withStyle(ChatFormatting.GREEN), true);
            return 1;
        }
        // The start message uses the same "!" failure convention as the poll result above.
        String msg = TwitchService.get().streamerAuthStart(player.getUUID());
        if (msg.startsWith("!")) {
            source.sendFailure(Component.literal(msg.substring(1)));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(msg).withStyle(ChatFormatting.AQUA), false);
        source.sendSuccess(() -> Component.literal("After authorizing, run /simp twitch auth again to finish.")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * A read-only summary of the Twitch config flag, EventSub session count, connection state and
     * gems-per-bit setting. It works on the player server only.
     */
    private static int twitchStatus(CommandSourceStack source) {
        if (!BridgeConfig.isPlayerRole()) {
            source.sendFailure(Component.literal("Twitch status is on the player server."));
            return 0;
        }
        boolean on = BridgeConfig.twitchEnabled();
        int sessions = TwitchService.get().sessionCount();
        boolean connected = TwitchService.get().anyConnected();
        source.sendSuccess(() -> Component.literal("Twitch configured: " + on
                        + " · EventSub sessions: " + sessions + " · connected: " + connected
                        + " · gems/bit: " + BridgeConfig.TWITCH_GEMS_PER_BIT.get())
                .withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    // ── Streamer voice invites ──

    /** {@code invite}=true lets the viewer talk in the streamer's group; false reverses it. */
    private static int voiceInvite(CommandSourceStack source, String viewerName, boolean invite) {
        // The viewer is resolved only when the caller is a player, so one null check covers both
        // guards. resolvePlayerRole limits the command to the player server.
        ServerPlayer streamer = requirePlayer(source);
        Target viewer = streamer == null ? null : resolvePlayerRole(source, viewerName);
        if (viewer == null) {
            return 0;
        }
        if (invite) {
            // The block check applies only to invites, so kicking a blocked viewer is still
            // allowed.
            if (PlayerPrefs.get().blocks(streamer.getUUID(), viewer.uuid())) {
                source.sendFailure(Component.literal("You've blocked " + viewer.name()
                        + " \u2014 unblock them in G \u2192 Viewers first."));
                return 0;
            }
            VoiceInvites.invite(streamer.getUUID(), viewer.uuid());
            source.sendSuccess(() -> Component.literal(viewer.name() + " can now talk to whichever "
                            + "voice group you're in. /simp voice kick " + viewer.name() + " to stop.")
                    .withStyle(ChatFormatting.GREEN), false);
        } else {
            // kick reports whether the viewer was on the list. Both outcomes return 1.
            boolean removed = VoiceInvites.kick(streamer.getUUID(), viewer.uuid());
            source.sendSuccess(() -> Component.literal(removed
                            ? viewer.name() + " can no longer talk to your group."
                            : viewer.name() + " wasn't invited.")
                    .withStyle(ChatFormatting.YELLOW), false);
        }
        return 1;
    }

    private static int voiceMute(CommandSourceStack source) {
        ServerPlayer streamer = requirePlayer(source);
        if (streamer == null) {
            return 0;
        }
        // toggleMute returns the new state, and the message describes it.
        boolean muted = VoiceInvites.toggleMute(streamer.getUUID());
        source.sendSuccess(() -> Component.literal(muted
                        ? "Viewers are muted in your voice group. /simp voice mute again to unmute."
                        : "Invited viewers can talk in your voice group again.")
                .withStyle(ChatFormatting.YELLOW), false);
        return 1;
    }

    private static int voiceList(CommandSourceStack source) {
        ServerPlayer streamer = requirePlayer(source);
        if (streamer == null) {
            return 0;
        }
        // Invited uuids become account names, or the raw uuid when no named account exists, sorted
        // case-insensitively.
        java.util.List<String> names = VoiceInvites.invitedBy(streamer.getUUID()).stream()
                .map(id -> {
                    Account a = AccountStore.get().get(id);
                    return a == null || a.name.isEmpty() ? id.toString() : a.name;
                })
                .sorted(String.CASE_INSENSITIVE_ORDER).toList();
        String muted = VoiceInvites.isMuted(streamer.getUUID()) ? " (muted)" : "";
        source.sendSuccess(() -> Component.literal(names.isEmpty()
                        ? "No viewers invited to talk" + muted + "."
                        : "Viewers who can talk to your group" + muted + ": " + String.join(", ", names))
                .withStyle(ChatFormatting.AQUA), false);
        // Returns the number of invited viewers, so 0 when none are invited even though a message
        // was sent.
        return names.size();
    }

    // ── Pets ──────────────────────────────────────────────────────────────

    /** The local account store on the player server; the relayed account copy on viewers. */
    @Nullable
    private static Account ownAccount(ServerPlayer player) {
        // Null when the account is not in the local store, or not yet relayed on a viewer.
        return BridgeConfig.isPlayerRole()
                ? AccountStore.get().get(player.getUUID())
                : AccountRelay.account(player.getUUID());
    }

    @Nullable
    private static Account.OwnedPet findPet(@Nullable Account account, String which) {
        // A null account means no pet can match.
        if (account == null) {
            return null;
        }
        // Two passes give names priority. A pet named "cat" wins over an earlier pet whose id or
        // species is cat. All matching ignores case.
        for (Account.OwnedPet p : account.pets) {
            if (p.name.equalsIgnoreCase(which)) {
                return p;
            }
        }
        // The second pass accepts a pet's id or species, returning the first match in list order.
        for (Account.OwnedPet p : account.pets) {
            if (p.id.equalsIgnoreCase(which) || p.species.equalsIgnoreCase(which)) {
                return p;
            }
        }
        return null;
    }

    private static int petStatus(CommandSourceStack source) {
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        Account account = ownAccount(player);
        // No account and an empty pet list get the same reply, and both count as success.
        if (account == null || account.pets.isEmpty()) {
            source.sendSuccess(() -> Component.literal("You don't own any pets yet.")
                    .withStyle(ChatFormatting.YELLOW), false);
            return 1;
        }
        source.sendSuccess(() -> Component.literal("Your pets:").withStyle(ChatFormatting.GOLD), false);
        for (Account.OwnedPet pet : account.pets) {
            // When species() resolves to null, the raw stored species string is shown instead of a
            // display name.
            String kind = pet.species() == null ? pet.species : pet.species().displayName;
            // [out] marks the pet whose id equals activePetId. [default] compares by reference
            // with the pet that defaultPet() returns.
            String tags = (pet.id.equals(account.activePetId) ? " [out]" : "")
                    + (pet == account.defaultPet() ? " [default]" : "");
            source.sendSuccess(() -> Component.literal("  " + pet.name + " — " + kind + tags)
                    .withStyle(ChatFormatting.WHITE), false);
        }
        return account.pets.size();
    }

    /**
     * Viewer-only. It turns the typed pet into an id and sends a pet.spawn action through
     * AccountRelay. With no argument the id is "", so the JSON is {"petId":""}.
     */
    private static int petSpawn(CommandSourceStack source, String which) {
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        // The player server refuses, because spawning is relayed from a viewer.
        if (BridgeConfig.isPlayerRole()) {
            source.sendFailure(Component.literal("Spawn pets from the viewer with /simp pet spawn."));
            return 0;
        }
        String petId = "";
        if (!which.isEmpty()) {
            // A relayed account that is missing gives null from findPet, and that is reported as
            // not owning the pet.
            Account.OwnedPet pet = findPet(AccountRelay.account(player.getUUID()), which);
            if (pet == null) {
                source.sendFailure(Component.literal("You don't own a pet called '" + which + "'."));
                return 0;
            }
            petId = pet.id;
        }
        JsonObject args = new JsonObject();
        args.addProperty("petId", petId);
        // The handler's result is whatever AccountRelay.action returns.
        return AccountRelay.action(player, "pet.spawn", args.toString());
    }

    private static int petDespawn(CommandSourceStack source) {
        ServerPlayer player = requirePlayer(source);
        if (player == null) {
            return 0;
        }
        if (BridgeConfig.isPlayerRole()) {
            source.sendFailure(Component.literal("Despawn from the viewer with /simp pet despawn."));
            return 0;
        }
        // Despawn needs no arguments, so it sends an empty JSON object.
        return AccountRelay.action(player, "pet.despawn", "{}");
    }

    // ── Admin pet management (player server) ──────────────────────────────

    private static int petGrant(CommandSourceStack source, String name, String speciesId) {
        // The species is checked before the name lookup, so a bad species fails without touching
        // accounts.
        Species species = Species.byId(speciesId);
        if (species == null) {
            source.sendFailure(Component.literal("Unknown species '" + speciesId + "'."));
            return 0;
        }
        Target t = resolvePlayerRole(source, name);
        if (t == null) {
            return 0;
        }
        // The pet is stored first. Then the notice uses the lowercased display name, so a display
        // name "Dog" produces "You got a new dog!".
        AccountStore.get().grantPet(t.uuid, t.name, species);
        AccountActions.push(t.uuid, "You got a new " + species.displayName.toLowerCase(Locale.ROOT) + "!",
                (byte) 2);
        source.sendSuccess(() -> Component.literal("Gave " + t.name + " a " + species.id + ".")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int petRevoke(CommandSourceStack source, String name, String speciesId) {
        // An empty speciesId leaves species null, which means every species. A non-empty id that
        // matches nothing is rejected.
        Species species = speciesId.isEmpty() ? null : Species.byId(speciesId);
        if (!speciesId.isEmpty() && species == null) {
            source.sendFailure(Component.literal("Unknown species '" + speciesId + "'."));
            return 0;
        }
        Target t = resolvePlayerRole(source, name);
        if (t == null) {
            return 0;
        }
        // Despawn the active pet first if it is among the revoked ones.
        Account account = AccountStore.get().get(t.uuid);
        // The active pet is read before revokePets changes the account, so this check sees the pet
        // list as it was.
        Account.OwnedPet out = account == null ? null : account.activePet();
        // Despawns only when every pet is being revoked or the out pet has the revoked species.
        if (out != null && (species == null || out.species() == species)) {
            PetController.get().despawn(t.uuid);
        }
        // Returns how many pets were removed, which can be 0 when nothing matched.
        int removed = AccountStore.get().revokePets(t.uuid, species);
        AccountActions.push(t.uuid, "", (byte) 0);
        source.sendSuccess(() -> Component.literal("Removed " + removed + " pet(s) from " + t.name + ".")
                .withStyle(ChatFormatting.YELLOW), true);
        return removed;
    }

    /**
     * Player-server only. It prints one line per account that owns pets, using the raw species
     * strings, then a total. It returns the owner count.
     */
    private static int petList(CommandSourceStack source) {
        if (!BridgeConfig.isPlayerRole()) {
            source.sendFailure(Component.literal("List pets on the player server."));
            return 0;
        }
        int owners = 0;
        for (var e : AccountStore.get().snapshot().entrySet()) {
            Account a = e.getValue();
            if (a.pets.isEmpty()) {
                continue;
            }
            owners++;
            // An empty stored name falls back to the account uuid.
            String who = a.name.isEmpty() ? e.getKey().toString() : a.name;
            String pets = String.join(", ", a.pets.stream()
                    .map(p -> p.name + " (" + p.species + ")").toList());
            source.sendSuccess(() -> Component.literal("  " + who + ": " + pets)
                    .withStyle(ChatFormatting.WHITE), false);
        }
        // Copied because owners changes inside the loop and cannot be captured by the lambda.
        int total = owners;
        source.sendSuccess(() -> Component.literal(total + " viewer(s) own pets.")
                .withStyle(ChatFormatting.GOLD), false);
        return owners;
    }

    /** An account resolved by name: its uuid and display name. */
    private record Target(UUID uuid, String name) {
    }

    @Nullable
    private static Target resolvePlayerRole(CommandSourceStack source, String name) {
        // Every handler that needs a Target therefore runs only on the player server. Elsewhere it
        // sends the failure itself and returns null.
        if (!BridgeConfig.isPlayerRole()) {
            source.sendFailure(Component.literal("Run this on the player server (accounts live there)."));
            return null;
        }
        // Stored accounts are tried first, and the display name comes from the account, not from
        // the typed text.
        UUID known = AccountStore.get().findByName(name);
        if (known != null) {
            return new Target(known, AccountStore.get().get(known).name);
        }
        // Next comes the server's profile cache, which may be null. Its id and name are used, so a
        // player who has never had an account can still be targeted.
        var cache = source.getServer().getProfileCache();
        var profile = cache == null ? java.util.Optional.<com.mojang.authlib.GameProfile>empty() : cache.get(name);
        // An empty result leaves the caller nothing to do but return 0, since the failure message
        // is already sent.
        if (profile.isEmpty()) {
            source.sendFailure(Component.literal("Unknown player '" + name + "'."));
            return null;
        }
        return new Target(profile.get().getId(), profile.get().getName());
    }

    /**
     * getPlayerOrException throws for sources that are not players, such as the console. The
     * exception is turned into a "Players only." failure and null, and callers then return 0.
     */
    private static ServerPlayer requirePlayer(CommandSourceStack source) {
        try {
            return source.getPlayerOrException();
        } catch (Exception e) {
            source.sendFailure(Component.literal("Players only."));
            return null;
        }
    }
}
