// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command, and the replies it got.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    @Nullable
    private final ServerPlayer player;
    private final int permissionLevel;
    private final String textName;
    /** Texts of every sendSuccess and sendFailure, in order (kept for tests). */
    public final List<String> successes = new ArrayList<>();
    public final List<String> failures = new ArrayList<>();

    /** {@code player} null means the server console; replies to the console are printed to stdout. */
    public CommandSourceStack(MinecraftServer server, @Nullable ServerPlayer player, int permissionLevel,
            String textName) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getTextName() {
        return textName;
    }

    @Nullable
    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    /**
     * allowLogging is ignored here; when it is true, Minecraft also sends the message to operators
     * and the server log.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        Component text = message.get();
        successes.add(text.getString());
        deliver(text);
    }

    public void sendFailure(Component message) {
        // Sent unstyled here; Minecraft shows a failure in red.
        failures.add(message.getString());
        deliver(message);
    }

    private void deliver(Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            System.out.println(message.getString());
        }
    }
}
