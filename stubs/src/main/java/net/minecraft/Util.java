// Stand-in for Minecraft's net.minecraft.Util: only what the mod calls.
package net.minecraft;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);
    /** Host-only: every URI handed to OS.openUri, in order (nothing is opened here). */
    public static final List<URI> OPENED_URIS = new CopyOnWriteArrayList<>();

    public static Util.OS getPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) return OS.WINDOWS;
        if (os.contains("mac")) return OS.OSX;
        if (os.contains("solaris") || os.contains("sunos")) return OS.SOLARIS;
        if (os.contains("linux") || os.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;

        public void openUri(URI uri) {
            OPENED_URIS.add(uri);
        }
    }
}
