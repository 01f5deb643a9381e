package com.ralvovo.testing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.neoforged.api.distmarker.Dist;
import standin.host.ClientHost;
import standin.host.Host;

/**
 * Test harness: starts the mod as the host runner does, in this JVM ({@link #start}) or as a second
 * server in its own JVM ({@link Peer}), each in its own folder with its own config.
 */
public final class Servers {
    /**
     * These keys go under [twitch]; every other key goes under [bridge].
     */
    private static final List<String> TWITCH_KEYS =
            List.of("clientId", "clientSecret", "gemsPerBit", "channels", "watchUrl", "liveOnly");

    private Servers() {}

    /** Writes {@code config/ralvovo-common.toml} from {@code key=value} pairs (strings are quoted here). */
    public static void writeConfig(Path dir, String... pairs) {
        StringBuilder bridge = new StringBuilder("[bridge]\n");
        StringBuilder twitch = new StringBuilder("[twitch]\n");
        for (String pair : pairs) {
            // Splits at the first '=', so a value may itself contain '='; a pair with no '='
            // throws StringIndexOutOfBoundsException.
            String key = pair.substring(0, pair.indexOf('='));
            String value = pair.substring(pair.indexOf('=') + 1);
            // Numbers, true/false and bracketed lists are written bare; anything else is quoted,
            // so a string that looks like a number loses its quotes.
            boolean raw = value.matches("-?[0-9]+(\\.[0-9]+)?|true|false|\\[.*\\]");
            (TWITCH_KEYS.contains(key) ? twitch : bridge)
                    .append(key).append(" = ").append(raw ? value : '"' + value + '"').append('\n');
        }
        try {
            Files.createDirectories(dir.resolve("config"));
            // Both tables are always written, even with no keys under them.
            Files.writeString(dir.resolve("config/ralvovo-common.toml"), bridge + "\n" + twitch);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads the mod and starts its server in this JVM, as {@code Host.main} does. */
    public static Host start(Path dir, Dist dist, String... config) throws Exception {
        // The config has to be on disk before the host loads the mod.
        writeConfig(dir, config);
        Host host = new Host(dir, dist);
        host.load();
        host.startServer();
        return host;
    }

    public static int freePort() {
        // Port 0 lets the OS pick a free port; the socket closes before returning, so the port is
        // only likely to still be free.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Ticks the host until the condition holds; fails after {@code millis}. */
    public static void tickUntil(Host host, BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked before each tick, so if it already holds the host is not ticked
        // at all.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + millis + " ms");
            host.tick();
            Thread.sleep(10);
        }
    }

    /**
     * A console line on a host with a client, then a tick; a {@code click LABEL} is tried each tick
     * until the label is on the open screen, since what fills a page may still be on its way over the link,
     * and no faster than a person clicks (the viewer server takes at most 8 menu actions a second).
     */
    public static void act(Host host, String line) {
        // "click X Y" with two numbers goes straight to the console; only label clicks are
        // retried.
        if (line.startsWith("click ") && !line.matches("click \\d+ \\d+")) {
            // Drops "click " and keeps the label.
            String label = line.substring(6).trim();
            try {
                // 250 ms before each label click keeps this to at most 4 clicks a second, under
                // the limit of 8.
                Thread.sleep(250);
                tickUntil(host, () -> ClientHost.clickLabel(net.minecraft.client.Minecraft.getInstance(), label), 10_000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } else {
            host.line(line);
        }
        // A tick follows every line, including a label click that has already succeeded.
        host.tick();
    }

    /** Another server: the host runner in its own JVM, driven through its console. */
    public static final class Peer implements AutoCloseable {
        private final Process process;
        private final PrintWriter console;
        public final List<String> output = new CopyOnWriteArrayList<>();

        public Peer(Path dir, String... config) throws IOException {
            this(dir, List.of(), config);
        }

        /** {@code hostArgs} as for {@code Host.main}, e.g. {@code List.of("--client", "Ann")}. */
        public Peer(Path dir, List<String> hostArgs, String... config) throws IOException {
            writeConfig(dir, config);
            // Paths are resolved against the test's working directory: the stubs build at
            // ../stubs/target, mod classes at target/classes.
            Path stubs = Path.of("../stubs/target").toAbsolutePath();
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            List<String> command = new java.util.ArrayList<>(List.of(java, "-Dmixinagent.side=CLIENT",
                    "-javaagent:" + stubs.resolve("stubs.jar"),
                    "-cp", stubs.resolve("stubs.jar") + ":" + stubs.resolve("lib") + "/*:"
                            + Path.of("target/classes").toAbsolutePath(),
                    "standin.host.Host"));
            command.addAll(hostArgs);
            // The peer runs in its own folder so it reads the config written there; stderr is
            // merged so await also sees error output.
            process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
            // Autoflush sends each console line to the peer at once.
            console = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    // Reads until the peer's output closes; the copy-on-write list lets await and
                    // since iterate while lines are added.
                    for (String l; (l = in.readLine()) != null; ) output.add(l);
                } catch (IOException ignored) {
                }
            });
            // Daemon, so a peer that never closes its output cannot keep the test JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        public void send(String line) {
            console.println(line);
        }

        /** The output lines from index {@code from} on, read from one snapshot while the reader thread adds more. */
        public List<String> since(int from) {
            return output.stream().skip(from).toList();
        }

        /** Waits for an output line containing {@code text}; fails after {@code millis}. */
        public String await(String text, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                // Scans all output from the start, so a line printed before await was called also
                // matches.
                for (String l : output) if (l.contains(text)) return l;
                Thread.sleep(20);
            }
            throw new AssertionError("no line with '" + text + "' in " + millis + " ms:\n" + String.join("\n", output));
        }

        @Override
        public void close() throws InterruptedException {
            send("stop");
            // "stop" shuts the peer down through its console; after 10 s it is killed.
            if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly();
        }
    }
}
