// Stand-in for the host's ModContainer: only the members this mod calls.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

/** One loaded mod: its id, mod bus, registered configs (each a TOML file in the config folder) and extension points. */
public class ModContainer {
    private final String modId;
    private final ModInfo info;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    public ModContainer(String modId, String displayName, IEventBus eventBus) {
        this.modId = modId;
        this.info = new ModInfo(modId, displayName);
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public ModInfo getModInfo() {
        return info;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    /**
     * Loads the file at once for every type, where NeoForge loads most types later and reads
     * SERVER configs from each world's serverconfig folder.
     */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, modId, fileName));
        spec.load(FMLPaths.CONFIGDIR.get().resolve(fileName));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }

    /** What neoforge.mods.toml says about the mod. */
    public static class ModInfo {
        private final String modId;
        private final String displayName;

        public ModInfo(String modId, String displayName) {
            this.modId = modId;
            this.displayName = displayName;
        }

        public String getModId() {
            return modId;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
