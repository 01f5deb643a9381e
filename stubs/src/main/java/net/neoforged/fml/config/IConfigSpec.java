// Stand-in for NeoForge's net.neoforged.fml.config.IConfigSpec: a spec that can be loaded from a file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** Loads the file into the spec, writing it with defaults (and comments) when absent or corrected. */
    void load(Path file);
}
