// Stand-in for the host: NeoForge's mod loading and a dedicated server's main loop (and, for a client
// run, the one local player's game client). It does the host's part of the start and no more.
package standin.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.standin.VoiceHost;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * {@code java -javaagent:stubs.jar -cp ... standin.host.Host [--client NAME]} in a run folder:
 * loads {@code config/ralvovo-common.toml}, constructs the mod, runs the server at 20 ticks a second
 * and reads console lines ({@link #line}).
 */
public class Host {
    public static final String MOD_ID = "ralvovo";

    public final Path dir;
    public final Dist dist;
    public final IEventBus modBus = BusBuilder.builder().build();
    public final List<Object> mods = new ArrayList<>();
    public VoiceHost voice;
    public MinecraftServer server;
    private volatile boolean running;

    public Host(Path dir, Dist dist) {
        this.dir = dir;
        this.dist = dist;
    }

    /** Steps 1-2 of the start: config, mod classes, subscribers and the mod-bus events. */
    public void load() throws Exception {
        FMLEnvironment.dist = dist;
        ModContainer.configDir = dir.resolve("config");
        ModContainer container = new ModContainer(MOD_ID, modBus);
        List<String> subscribers = new ArrayList<>();
        List<String> modClasses = new ArrayList<>();
        List<String> voicePlugins = new ArrayList<>();
        scan(modClasses, subscribers, voicePlugins);
        // The @Mod annotation's id is not read: each @Mod class found is built with the one
        // container named MOD_ID, where FML matches each class to a mod declared in
        // neoforge.mods.toml.
        for (String name : modClasses) {
            // Only a constructor taking an IEventBus and a ModContainer is looked up here; FML
            // also accepts other parameter sets, such as ones including Dist.
            mods.add(Class.forName(name).getConstructor(IEventBus.class, ModContainer.class)
                    .newInstance(modBus, container));
        }
        for (String name : subscribers) {
            // Every subscriber class is registered on NeoForge.EVENT_BUS alone; FML sends the
            // mod-bus listeners of such a class to the mod's own bus instead.
            NeoForge.EVENT_BUS.register(Class.forName(name));
        }
        // -Dstandin.noVoice=true: a server without Simple Voice Chat installed.
        if (!voicePlugins.isEmpty() && !Boolean.getBoolean("standin.noVoice")) {
            ModList.get().add("voicechat");
            voice = new VoiceHost();
            for (String name : voicePlugins) voice.loadPlugin(name);
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        modBus.post(setup);
        setup.runEnqueuedWork();
        if (dist.isClient()) ClientHost.load(this);
    }

    /** Step 3: the dedicated server starts. */
    public void startServer() {
        server = new MinecraftServer(dir);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        if (voice != null) voice.start();
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** One server tick: queued tasks, the tick events, the levels. */
    public void tick() {
        server.runTasks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        server.tickCount();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        if (dist.isClient()) ClientHost.tick(this);
    }

    public void stopServer() {
        running = false;
        // Only ServerStoppingEvent is posted here; a real server also posts ServerStoppedEvent
        // once it has shut down.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        if (voice != null) voice.stop();
    }

    /** A player joins: {@code op} gives level 4, {@code transferred} marks an arrival by transfer. */
    public ServerPlayer join(String name, boolean op, boolean transferred) {
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (op) server.getPlayerList().op(profile);
        if (server.getPlayerList().isUsingWhitelist() && !server.getPlayerList().isWhiteListed(profile)) {
            System.out.println(name + " was refused: not white-listed on this server");
            return null;
        }
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        player.connection = new ServerGamePacketListenerImpl(server, player, transferred);
        server.getPlayerList().placeNewPlayer(player);
        if (voice != null) voice.connect(player);
        return player;
    }

    public void leave(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) return;
        if (voice != null) voice.disconnect(player.getUUID());
        player.connection.disconnect(Component.literal("Left the game"));
        server.getPlayerList().remove(player);
    }

    /**
     * A console line: {@code join NAME [op] [transferred]}, {@code leave NAME}, {@code as NAME COMMAND}
     * (the player types a command), {@code speak NAME TEXT}, {@code group NAME GROUP [PASSWORD]},
     * {@code stop}, the client's lines on a client run, else a command run as the console.
     */
    public void line(String line) {
        String[] w = line.trim().split("\\s+", 3);
        switch (w[0]) {
            case "" -> { }
            case "join" -> join(w[1], line.matches(".*\\bop\\b.*"), line.matches(".*\\btransferred\\b.*"));
            case "leave" -> leave(w[1]);
            case "as" -> {
                ServerPlayer p = server.getPlayerList().getPlayerByName(w[1]);
                if (p == null || w.length < 3) System.out.println("as: " + w[1] + " is not online");
                else server.getCommands().performPrefixedCommand(new CommandSourceStack(server, p,
                        server.getProfilePermissions(p.getGameProfile()), p.getGameProfile().getName()), w[2]);
            }
            case "speak" -> {
                ServerPlayer p = server.getPlayerList().getPlayerByName(w[1]);
                if (voice == null || p == null || !voice.speak(p,
                        (w.length > 2 ? w[2] : "").getBytes(StandardCharsets.UTF_8), false)) {
                    System.out.println("speak: no voice connection for " + w[1]);
                }
            }
            case "group" -> { // group NAME GROUP [PASSWORD]: in voice chat's own group screen, NAME joins GROUP or makes it
                String[] g = line.trim().split("\\s+");
                ServerPlayer p = server.getPlayerList().getPlayerByName(w[1]);
                if (voice == null || p == null || g.length < 3 || voice.api().getConnectionOf(p.getUUID()) == null) {
                    System.out.println("group: NAME GROUP [PASSWORD], for a player with a voice connection");
                } else if (voice.joinGroup(p, g[2], g.length > 3 ? g[3] : null)) {
                    System.out.println(w[1] + " joined the voice group " + g[2]);
                } else if (voice.api().getGroups().stream().anyMatch(x -> x.getName().equals(g[2]))) {
                    System.out.println("group: wrong password for " + g[2]);
                } else {
                    voice.createGroup(p, g[2], Group.Type.NORMAL, g.length > 3 ? g[3] : null, false);
                    System.out.println(w[1] + " made the voice group " + g[2]);
                }
            }
            case "stop" -> running = false;
            default -> {
                if ((!dist.isClient() || !ClientHost.line(this, w, line)) && !WorldLines.line(server, line)) {
                    server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
                }
            }
        }
    }

    /** Finds the mod's {@code @Mod} classes, its {@code @EventBusSubscriber} classes and voice plugins for this dist. */
    private void scan(List<String> modClasses, List<String> subscribers, List<String> voicePlugins) throws Exception {
        URL toml = Host.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        String url = toml.toString();
        URI root = URI.create(url.substring(0, url.length() - "META-INF/neoforge.mods.toml".length()));
        FileSystem zip = null;
        Path base;
        if (url.startsWith("jar:")) {
            zip = FileSystems.newFileSystem(URI.create(url.substring(0, url.indexOf("!/"))), Map.of());
            base = zip.getPath("/");
        } else {
            base = Path.of(root);
        }
        try (Stream<Path> files = Files.walk(base)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                try (InputStream in = Files.newInputStream(file)) {
                    sort(new ClassReader(in), modClasses, subscribers, voicePlugins);
                }
            }
        } finally {
            if (zip != null) zip.close();
        }
    }

    private void sort(ClassReader reader, List<String> modClasses, List<String> subscribers,
                      List<String> voicePlugins) {
        String name = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                List<String> into = switch (desc) {
                    case "Lnet/neoforged/fml/common/Mod;" -> modClasses;
                    case "Lnet/neoforged/fml/common/EventBusSubscriber;" -> subscribers;
                    case "Lde/maxhenkel/voicechat/api/ForgeVoicechatPlugin;" -> voicePlugins;
                    default -> null;
                };
                if (into == null) return null;
                List<String> dists = new ArrayList<>();
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitArray(String attr) {
                        // The array's own visitor: its end is not the annotation's end.
                        AnnotationVisitor outer = this;
                        return attr.equals("dist") || attr.equals("value") ? new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String a, String enumDesc, String value) {
                                outer.visitEnum(a, enumDesc, value);
                            }
                        } : null;
                    }

                    @Override
                    public void visitEnum(String attr, String enumDesc, String value) {
                        if (enumDesc.equals("Lnet/neoforged/api/distmarker/Dist;")) dists.add(value);
                    }

                    @Override
                    public void visitEnd() {
                        if (dists.isEmpty() || dists.contains(dist.name())) into.add(name);
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
    }

    /** Runs the server at 20 ticks a second; console lines are run on the server thread. */
    public void run() {
        running = true;
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) {
                    String line = l;
                    server.execute(() -> line(line));
                }
            } catch (IOException ignored) {
            }
        }, "Console");
        console.setDaemon(true);
        console.start();
        long next = System.nanoTime();
        while (running) {
            tick();
            // A late tick is made up back to back, with no limit on how far behind the loop may
            // fall; vanilla's loop instead drops the backlog once it falls well behind.
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        stopServer();
    }

    public static void main(String[] args) throws Exception {
        boolean client = args.length >= 2 && args[0].equals("--client");
        Host host = new Host(Path.of("").toAbsolutePath(), client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        host.load();
        host.startServer();
        if (client) ClientHost.attach(host, host.join(args[1], args.length > 2 && args[2].equals("op"), false));
        System.out.println("Server started; type a command, or: join NAME [op] [transferred], leave NAME, as NAME COMMAND, speak NAME TEXT, group NAME GROUP [PASSWORD], stop"
                + (client ? ", key KEY, click LABEL, type TEXT, screen" : ""));
        host.run();
        System.exit(0);
    }
}
