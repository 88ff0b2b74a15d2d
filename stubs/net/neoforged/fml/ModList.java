// Stand-in for the host's ModList: only the members this mod calls.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The loaded mods; the launcher adds each container it makes. */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public synchronized void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public synchronized List<ModContainer> containers() {
        return List.copyOf(mods.values());
    }

    public synchronized boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }
}
