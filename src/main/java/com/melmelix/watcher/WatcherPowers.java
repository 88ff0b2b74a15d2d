package com.melmelix.watcher;

import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Place and ability checks for the Watcher's parts of the world.
 */
public final class WatcherPowers {
    private WatcherPowers() {}

    /** Every ability of every gem type, plus the extra gauntlet abilities added below. */
    private static final Set<GemAbility> STONES = EnumSet.noneOf(GemAbility.class);
    static {
        // The set is built once, when the class loads, from every gem type's abilities. The extra
        // gauntlet abilities are added on top of these, and duplicates are ignored by the set.
        for (GemType t : GemType.values()) STONES.addAll(t.abilities());
        STONES.add(GemAbility.SNAP);
        STONES.add(GemAbility.DESTROY_STONES);
        STONES.add(GemAbility.REVERSE_SNAP);
        STONES.add(GemAbility.RESET_UNIVERSE);
        STONES.add(GemAbility.THANOSCOPTER);
        STONES.add(GemAbility.ROD_BEAM);
    }

    /** Is {@code p} in the flashback level, inside the Watcher's realm or the dead earth?
     * False for a null player and for every other level. */
    public static boolean inWatcherPlaces(Player p) {
        if (p == null || !Flashback.isLevel(p.level())) return false;
        // The player's position is floored to block coordinates, so -0.5 maps to -1 and not 0.
        // Only x and z count, so height has no effect.
        final FlashbackLayout.Area a = FlashbackLayout.areaAt(
            Mth.floor(p.getX()), Mth.floor(p.getZ()));
        return a == FlashbackLayout.Area.WATCHER_REALM || a == FlashbackLayout.Area.DEAD_EARTH;
    }

    /** Is {@code ability} one of the stone abilities collected above? False for null. */
    public static boolean stoneAbility(GemAbility ability) {
        return ability != null && STONES.contains(ability);
    }
}
