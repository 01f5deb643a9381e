// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only what the mod calls.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import org.slf4j.Logger;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.animal.WolfVariant;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;

/**
 * A dedicated server in a folder: the world folder "world" under it, the overworld, nether and
 * end, the player list (with whitelist.json and ops.json), scoreboard, profile cache and commands.
 * The host drives it: execute queues tasks, runTasks runs them (call it at the start of each tick)
 * and tickCount ends the tick (counts it, ticks the levels, measures the tick time). The thread
 * that calls runTasks is the server thread.
 */
public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Path serverDir;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread = Thread.currentThread();
    private final RegistryAccess.Frozen registryAccess = createRegistryAccess();
    private final GameRules gameRules = new GameRules();
    private final WorldData worldData = new PrimaryLevelData(Difficulty.EASY);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Map<ResourceLocation, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final ServerScoreboard scoreboard;
    private final Commands commands;
    private volatile boolean onlineMode;
    private int operatorUserPermissionLevel = 4;
    private int tickCount;
    private long tickStartNanos = System.nanoTime();
    private float smoothedTickTimeMillis;

    public MinecraftServer(Path serverDir) {
        this.serverDir = serverDir;
        try {
            Files.createDirectories(getWorldPath(LevelResource.ROOT));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.playerList = new PlayerList(this);
        this.scoreboard = new ServerScoreboard(this);
        this.commands = new Commands();
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key.location(), new ServerLevel(this, key));
        }
        SkullBlockEntity.setup(profileCache);
    }

    /** The data-driven registries a world has (biomes, wolf variants); built-in ones come with them. */
    public static RegistryAccess.Frozen createRegistryAccess() {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        Registry.register(biomes, ResourceLocation.withDefaultNamespace("plains"), new Biome());
        MappedRegistry<WolfVariant> wolves = new MappedRegistry<>(Registries.WOLF_VARIANT);
        for (String name : List.of("pale", "spotted", "snowy", "black", "ashen", "rusty", "woods", "chestnut", "striped")) {
            Registry.register(wolves, ResourceLocation.withDefaultNamespace(name),
                    new WolfVariant(ResourceLocation.withDefaultNamespace("textures/entity/wolf/wolf_" + name + ".png")));
        }
        return new RegistryAccess.ImmutableRegistryAccess(List.of(biomes, wolves)).freeze();
    }

    public Path getServerDirectory() {
        return serverDir;
    }

    public Path getWorldPath(LevelResource resource) {
        return serverDir.resolve("world").resolve(resource.getId()).normalize();
    }

    // Tasks and ticks

    @Override
    public void execute(Runnable task) {
        // Always queues, even on the server thread, where the game's executor runs the task at
        // once.
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the tasks queued so far (later ones wait for the next call) on the calling thread. */
    public void runTasks() {
        serverThread = Thread.currentThread();
        tickStartNanos = System.nanoTime();
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on the server", e);
            }
        }
    }

    /** Ends a tick: counts it, ticks every level, and takes the time since runTasks as the tick time. */
    public void tickCount() {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
        float millis = (System.nanoTime() - tickStartNanos) / 1_000_000f;
        smoothedTickTimeMillis = smoothedTickTimeMillis * 0.8f + millis * 0.2f;
    }

    public float getCurrentSmoothedTickTime() {
        return smoothedTickTimeMillis;
    }

    // Worlds

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key.location());
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD.location());
    }

    public Iterable<ServerLevel> getAllLevels() {
        // A copy, unlike the game, which returns the live view of its level map.
        return new ArrayList<>(levels.values());
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public void setDifficulty(Difficulty difficulty, boolean forced) {
        // Ignores forced: the game changes a locked difficulty only when forced, keeps hardcore
        // worlds on hard and tells the players.
        worldData.setDifficulty(difficulty);
    }

    // Players

    public PlayerList getPlayerList() {
        return playerList;
    }

    public String[] getPlayerNames() {
        return playerList.getPlayerNamesArray();
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public boolean usesAuthentication() {
        // Always false here, as nothing sets onlineMode; the game follows its online-mode setting.
        return onlineMode;
    }

    public int getOperatorUserPermissionLevel() {
        return operatorUserPermissionLevel;
    }

    /** The op level of the profile, 0 for a non-op. */
    public int getProfilePermissions(GameProfile profile) {
        ServerOpListEntry entry = playerList.getOps().get(profile);
        return entry == null ? 0 : entry.getLevel();
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    // Commands

    public Commands getCommands() {
        return commands;
    }

    /** The server console as a command source (op level 4, replies printed). */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4, "Server");
    }
}
