// Stand-in for the host's GameType: only the members this mod calls.
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }


    public static GameType byName(String name, GameType fallback) {
        for (GameType t : values()) {
            if (t.getName().equals(name)) {
                return t;
            }
        }
        return fallback;
    }
}
