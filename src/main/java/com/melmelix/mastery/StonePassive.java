/*
 * Lists the passive effects a stone can unlock, each pairing a string id with the stone type it
 * belongs to. MasteryTrack places them on the ladders and reads their names through displayName.
 */
package com.melmelix.mastery;

import com.melmelix.gauntlet.GemType;

import net.minecraft.network.chat.Component;

/**
 * A passive effect unlocked on a stone's mastery track
 * ({@link MasteryTrack}).
 */
public enum StonePassive {
    // --- SPACE ---
    SPACE_SWIFTNESS("space_swiftness", GemType.SPACE),
    SPACE_NO_FALL("space_no_fall", GemType.SPACE),
    SPACE_ENDLESS_AIR("space_endless_air", GemType.SPACE),

    // --- MIND ---
    MIND_UNSEEN("mind_unseen", GemType.MIND),
    MIND_ALL_RECIPES("mind_all_recipes", GemType.MIND),
    MIND_VILLAGE_HERO("mind_village_hero", GemType.MIND),

    // --- POWER ---
    POWER_STEADFAST("power_steadfast", GemType.POWER),

    // --- SOUL ---
    SOUL_VIGOUR("soul_vigour", GemType.SOUL),
    SOUL_SATIETY("soul_satiety", GemType.SOUL),
    SOUL_MENDING("soul_mending", GemType.SOUL),
    SOUL_WARDING("soul_warding", GemType.SOUL),
    SOUL_HARVEST("soul_harvest", GemType.SOUL),

    // --- TIME ---
    TIME_TIMELESS("time_timeless", GemType.TIME);

    /**
     * Doubles as the suffix of the passive's translation key.
     */
    private final String id;
    private final GemType type;

    StonePassive(String id, GemType type) {
        this.id = id;
        this.type = type;
    }

    public String id() {
        return id;
    }

    public GemType type() {
        return type;
    }

    /**
     * Builds the key from the id, so SOUL_HARVEST yields "passive.melmelix.soul_harvest". Renaming
     * an id needs a matching language entry.
     */
    public Component displayName() {
        return Component.translatable("passive.melmelix." + id);
    }
}
