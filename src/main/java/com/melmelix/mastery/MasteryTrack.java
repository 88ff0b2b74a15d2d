package com.melmelix.mastery;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * The mastery ladder of each stone type: which abilities and passives unlock
 * at which stone XP.
 *
 * <p>A type's first ability and first passive are free (0 XP). The remaining
 * unlocks are spread on a curve of {@code MAX * (k / n)^1.5}, rounded to
 * multiples of 50 and always at least 50 above the previous rung; the last
 * rung sits at {@link #MAX}.
 */
public final class MasteryTrack {

    /** The XP at which a stone is mastered. */
    public static final int MAX = 6000;

    /** One rung: the ability or passive it gives, and the XP it asks. */
    public record Unlock(GemAbility ability, StonePassive passive, int xp,
                         boolean legacy) {

        /**
         * Exactly one of ability and passive is expected to be set; a rung with neither would fail
         * here.
         */
        public Component displayName() {
            return ability != null ? ability.displayName() : passive.displayName();
        }

        public boolean isPassive() {
            return passive != null;
        }
    }

    private static final Map<GemType, List<Unlock>> TRACKS = new EnumMap<>(GemType.class);
    private static final Map<GemAbility, Integer> ABILITY_XP = new EnumMap<>(GemAbility.class);
    private static final Map<StonePassive, Integer> PASSIVE_XP = new EnumMap<>(StonePassive.class);
    private static final Map<GemType, Integer> LEGACY_XP = new EnumMap<>(GemType.class);

    private MasteryTrack() {}

    /** The unlocks after the free ones, in climbing order. */
    private static List<Object> later(GemType type) {
        return switch (type) {
            case SPACE -> List.of(
                    GemAbility.TELEKINESIS, StonePassive.SPACE_NO_FALL,
                    GemAbility.FORCEFIELD, StonePassive.SPACE_ENDLESS_AIR,
                    GemAbility.DEFLECT, GemAbility.BLACK_HOLE,
                    GemAbility.PORTAL_PUNCH, GemAbility.GRAVITY_WELL,
                    GemAbility.CUBE_CAGE, GemAbility.POCKET,
                    GemAbility.POCKET_DIMENSION);
            case MIND -> List.of(
                    GemAbility.FLIGHT, StonePassive.MIND_ALL_RECIPES,
                    GemAbility.INTANGIBILITY, StonePassive.MIND_VILLAGE_HERO,
                    GemAbility.LOCATE, GemAbility.UNDEAD_ARMY,
                    GemAbility.PUPPET, GemAbility.TURN, GemAbility.VISIONS);
            case REALITY -> List.of(
                    GemAbility.WEATHER, GemAbility.SIZE,
                    GemAbility.DUPLICATION, GemAbility.BUBBLE,
                    GemAbility.AETHER_GRIP, GemAbility.TRANSMUTE,
                    GemAbility.SHATTER, GemAbility.REALITY_MIRAGE,
                    GemAbility.REALITY_UNRAVEL, GemAbility.INFERNO_INVERSION);
            case POWER -> List.of(
                    GemAbility.POWER_BEAM, GemAbility.METEOR_SHOWER,
                    GemAbility.UPHEAVAL, GemAbility.PURPLE_STORM,
                    GemAbility.OVERCHARGE_STRIKE, GemAbility.RING_OF_POWER);
            case TIME -> List.of(
                    GemAbility.TIME_FLOW, GemAbility.TIME_FREEZE,
                    GemAbility.DAY_SHIFT, GemAbility.TIME_SNARE,
                    GemAbility.TIME_QUICKEN, GemAbility.DECAY,
                    GemAbility.TIME_LOOP, GemAbility.RESTORE,
                    GemAbility.GLIMPSE, StonePassive.TIME_TIMELESS);
            case SOUL -> List.of(
                    StonePassive.SOUL_SATIETY, GemAbility.SOUL_DIMENSION,
                    StonePassive.SOUL_MENDING, GemAbility.SEND_BACK,
                    StonePassive.SOUL_WARDING, StonePassive.SOUL_HARVEST,
                    GemAbility.SOUL_REND, GemAbility.BOUND_SOULS,
                    GemAbility.ESSENCE_DRAIN,
                    GemAbility.PRICE_OF_THE_STONE,
                    GemAbility.SOUL_ECHO);
        };
    }

    private static StonePassive firstPassive(GemType type) {
        return switch (type) {
            case SPACE -> StonePassive.SPACE_SWIFTNESS;
            case MIND -> StonePassive.MIND_UNSEEN;
            case POWER -> StonePassive.POWER_STEADFAST;
            case SOUL -> StonePassive.SOUL_VIGOUR;
            case REALITY, TIME -> null;
        };
    }

    /** Whether an unlock is a newer addition rather than part of the legacy set. */
    private static boolean isNew(Object o) {
        // Relies on enum order: every ability declared at or after SOUL_REND counts as new, so new
        // legacy abilities must be declared before it.
        return o == StonePassive.SOUL_HARVEST
                || o == StonePassive.TIME_TIMELESS
                || (o instanceof GemAbility a && a.ordinal() >= GemAbility.SOUL_REND.ordinal());
    }

    /**
     * Built once on first use. Synchronized so two threads can't fill the maps at once; every
     * public reader calls this first.
     */
    private static synchronized void build() {
        // A non-empty map means the build already ran.
        if (!TRACKS.isEmpty()) return;
        for (GemType type : GemType.values()) {
            List<Unlock> track = new ArrayList<>();
            // The type's first listed ability is free, so abilities() must not be empty.
            track.add(new Unlock(type.abilities().get(0), null, 0, true));
            StonePassive first = firstPassive(type);
            if (first != null) track.add(new Unlock(null, first, 0, true));
            List<Object> rest = later(type);
            int n = rest.size();
            int prev = 0;
            int legacy = 0;
            for (int k = 1; k <= n; k++) {
                // scale the curve by the track's length
                int xp = k == n ? MAX
                        : 50 * (int) Math.round(MAX * Math.pow((double) k / n, 1.5) / 50.0);
                // On long tracks the early rungs can round to the same value or to 0, so each rung
                // is forced at least 50 above the one before.
                xp = Math.max(xp, prev + 50); // keep the ladder climbing
                prev = xp;
                Object o = rest.get(k - 1);
                boolean old = !isNew(o);
                // Legacy XP ends up as the XP of the last old rung, so new additions placed later
                // never raise it.
                if (old) legacy = xp;
                track.add(o instanceof GemAbility a
                        ? new Unlock(a, null, xp, old)
                        : new Unlock(null, (StonePassive) o, xp, old));
            }
            for (Unlock u : track) {
                if (u.ability() != null) {
                    // An ability on more than one track keeps the XP of the track built last.
                    ABILITY_XP.put(u.ability(), u.xp());
                } else {
                    PASSIVE_XP.put(u.passive(), u.xp());
                }
            }
            TRACKS.put(type, Collections.unmodifiableList(track));
            LEGACY_XP.put(type, legacy);
        }
    }

    /** The XP of the last legacy unlock on a type's track. */
    public static int legacyXp(GemType type) {
        build();
        return LEGACY_XP.get(type);
    }

    public static List<Unlock> track(GemType type) {
        build();
        return TRACKS.get(type);
    }

    public static int threshold(GemAbility ability) {
        build();
        // Anything not on any track reads as 0, meaning always unlocked.
        return ABILITY_XP.getOrDefault(ability, 0);
    }

    public static int threshold(StonePassive passive) {
        build();
        return PASSIVE_XP.getOrDefault(passive, 0);
    }

    /** The next rung above {@code xp}, or null when there is none. */
    public static Unlock next(GemType type, int xp) {
        for (Unlock u : track(type)) {
            // Tracks are in climbing XP order, so the first rung above xp is the next one.
            if (u.xp() > xp) return u;
        }
        return null;
    }

    /** Every rung climbed between two readings. */
    public static List<Unlock> crossed(GemType type, int before, int after) {
        List<Unlock> out = new ArrayList<>();
        for (Unlock u : track(type)) {
            // Lower bound exclusive, upper bound inclusive, so a rung sitting exactly at before is
            // not reported twice across readings.
            if (u.xp() > before && u.xp() <= after) out.add(u);
        }
        return out;
    }

}
