// Stand-in for NeoForge's net.neoforged.fml.ModContainer: a loaded mod, its bus and its configs.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    /** Folder config files are read from and written to: config/ in the run folder unless the host changes it. */
    public static Path configDir = Path.of("config");

    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
        ModList.get().add(modId);
    }

    /** Registers the spec and loads configDir/MODID-TYPE.toml into it (written with defaults when absent). */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        String fileName = modId + "-" + type.extension() + ".toml";
        configs.add(new ModConfig(type, spec, modId, fileName));
        spec.load(configDir.resolve(fileName));
    }
}
