/*
 * Fixes the six gems, each with an id, a default colour and an ordered ability list. The id builds
 * translation keys, and the ordinal serves as a bit position in the socket masks used by
 * StoneSounds. The colour shown in tooltips comes from the stone colour options, while the fixed
 * colour is kept for particles.
 */
package com.melmelix.gauntlet;

import com.melmelix.options.StoneColourOptions;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * The six gems, each with its id, default colour and ability list.
 */
public enum GemType {
    /**
     * Declaration order sets each ordinal, and the sound masks use it as a bit position (Space is
     * bit 0, Soul is bit 5), so reordering changes what those masks mean.
     */
    SPACE("space", 0x2F7BFF),     // blue
    MIND("mind", 0xFFD62E),       // yellow
    REALITY("reality", 0xE0262C), // red
    POWER("power", 0x9B3DFF),     // purple
    TIME("time", 0x2FD65A),       // green
    SOUL("soul", 0xFF8A1F);       // orange

    /**
     * Six, one per constant.
     */
    public static final int COUNT = values().length;

    /** The order the gems are shown in on the bar. */
    public static final List<GemType> BAR_ORDER = List.of(
            TIME, POWER, SPACE, REALITY, SOUL, MIND);

    private final String id;
    private final int color;

    GemType(String id, int color) {
        this.id = id;
        this.color = color;
    }

    public String id() {
        return id;
    }

    public int color() {
        return color;
    }

    /** Colour as shown, taken from the stone colour options. */
    public int shownColor() {
        // May differ from color(), which always returns the fixed default.
        return StoneColourOptions.colour(this);
    }

    /** The abilities this gem grants, in order. */
    public List<GemAbility> abilities() {
        // The switch covers every constant, so it needs no default. Each call returns a fresh
        // immutable List.of, with 10, 8, 11, 7, 10 and 8 entries from Space to Soul.
        return switch (this) {
            case SPACE -> List.of(GemAbility.OPEN_RIFT, GemAbility.TELEKINESIS,
                    GemAbility.FORCEFIELD, GemAbility.DEFLECT, GemAbility.BLACK_HOLE, GemAbility.PORTAL_PUNCH,
                    GemAbility.GRAVITY_WELL, GemAbility.CUBE_CAGE, GemAbility.POCKET, GemAbility.POCKET_DIMENSION);
            case MIND -> List.of(GemAbility.NIGHT_VISION, GemAbility.FLIGHT, GemAbility.INTANGIBILITY,
                    GemAbility.LOCATE, GemAbility.UNDEAD_ARMY, GemAbility.PUPPET, GemAbility.TURN, GemAbility.VISIONS);
            case REALITY -> List.of(GemAbility.INVISIBILITY, GemAbility.WEATHER, GemAbility.SIZE,
                    GemAbility.DUPLICATION, GemAbility.BUBBLE, GemAbility.AETHER_GRIP,
                    GemAbility.TRANSMUTE, GemAbility.SHATTER, GemAbility.REALITY_MIRAGE,
                    GemAbility.REALITY_UNRAVEL, GemAbility.INFERNO_INVERSION);
            case POWER -> List.of(GemAbility.POWER_UP, GemAbility.POWER_BEAM, GemAbility.METEOR_SHOWER,
                    GemAbility.UPHEAVAL, GemAbility.PURPLE_STORM,
                    GemAbility.OVERCHARGE_STRIKE, GemAbility.RING_OF_POWER);
            case TIME -> List.of(GemAbility.PROJECTILE_HALT, GemAbility.TIME_FLOW,
                    GemAbility.TIME_FREEZE, GemAbility.DAY_SHIFT, GemAbility.TIME_SNARE,
                    GemAbility.TIME_QUICKEN, GemAbility.DECAY,
                    GemAbility.TIME_LOOP, GemAbility.RESTORE, GemAbility.GLIMPSE);
            case SOUL -> List.of(GemAbility.ALL_SIGHT, GemAbility.SOUL_DIMENSION,
                    GemAbility.SEND_BACK, GemAbility.SOUL_REND, GemAbility.BOUND_SOULS,
                    GemAbility.ESSENCE_DRAIN, GemAbility.PRICE_OF_THE_STONE, GemAbility.SOUL_ECHO);
        };
    }

    public Component displayName() {
        // For example, SPACE gives the key gem.melmelix.space.
        return Component.translatable("gem.melmelix." + id);
    }
}
