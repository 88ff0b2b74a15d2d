/*
 * Declares the Gamma M1 chain's config spec in three sections: chain, slam and uppercut. Every
 * value is defined in a static initializer, and the spec is built only after the last section
 * closes. Moves read values through d, i and b, which return the declared default whenever a read
 * throws.
 */
package com.melmelix.gamma.moves;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Tunables for the Gamma M1 chain: the chain's timing and the strengths of its slam (hit 3) and
 * uppercut (hit 4).
 */
public final class GammaM1Config {

    /**
     * Assigned last in the static block, after every value below is defined, so the built spec
     * holds all of them.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue ENABLED;

    /**
     * Counts in ticks and accepts 5 to 200, so the continuation window is at least a quarter
     * second.
     */
    public static final ModConfigSpec.IntValue WINDOW;
    /**
     * The default of 0 turns the gap check off, so any click advances the chain.
     */
    public static final ModConfigSpec.IntValue MIN_GAP;
    /**
     * A value of 0 lets a new chain start right after the finisher.
     */
    public static final ModConfigSpec.IntValue REST;
    public static final ModConfigSpec.BooleanValue TERRAIN;

    public static final ModConfigSpec.DoubleValue SLAM_DAMAGE;
    public static final ModConfigSpec.DoubleValue SLAM_RADIUS;
    public static final ModConfigSpec.DoubleValue SLAM_PUSH;
    public static final ModConfigSpec.DoubleValue SLAM_LIFT;
    public static final ModConfigSpec.DoubleValue SLAM_CRATER;
    public static final ModConfigSpec.DoubleValue SLAM_DEPTH;

    public static final ModConfigSpec.DoubleValue UPPERCUT_DAMAGE;
    public static final ModConfigSpec.DoubleValue UPPERCUT_REACH;
    public static final ModConfigSpec.DoubleValue UPPERCUT_ARC;
    public static final ModConfigSpec.DoubleValue UPPERCUT_LAUNCH;
    public static final ModConfigSpec.DoubleValue UPPERCUT_PUSH;
    public static final ModConfigSpec.IntValue UPPERCUT_DEBRIS;

    static {
        // Every push must be closed by its pop before the next section opens. Otherwise the keys
        // would nest under the previous section.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("chain");
        ENABLED = b.comment("The 4-hit M1 chain in the Gamma Form (hits 1-2: the haymakers; 3: the double-fist slam; 4: the ground-dragging uppercut). "
                        + "Off: every click is a haymaker. Default true.")
                .define("enabled", true);
        WINDOW = b.comment("Ticks after a hit (after the slam: after it ends) within which the next click continues the chain; longer and it starts over. Default 30.")
                .defineInRange("windowTicks", 30, 5, 200);
        MIN_GAP = b.comment("Clicks closer than this many ticks to the last counted hit don't advance the chain. "
                        + "Default 0: every click counts (click 3 is always the slam, click 4 the finisher).")
                .defineInRange("minClickGapTicks", 0, 0, 40);
        REST = b.comment("Ticks after the finisher before a new chain may start. Default 14.")
                .defineInRange("finisherRestTicks", 14, 0, 200);
        TERRAIN = b.comment("Hits 3 and 4 break the ground (craters, furrows, flung debris), under the usual powerstoneDestructive "
                        + "and story-protection rules. Default true.")
                .define("breakTerrain", true);
        b.pop();

        // The keys damage and push appear in both this section and the uppercut section. They stay
        // distinct only because each section gives them its own path, for example slam.damage and
        // uppercut.damage.
        b.push("slam");
        SLAM_DAMAGE = b.comment("Hit 3: damage at the impact (falls off to the shockwave's edge). Default 120.")
                .defineInRange("damage", 120.0D, 0.0D, 100_000.0D);
        SLAM_RADIUS = b.comment("Hit 3: shockwave radius, blocks at full size. Default 4.5.")
                .defineInRange("radius", 4.5D, 1.0D, 32.0D);
        SLAM_PUSH = b.comment("Hit 3: outward push (blocks/tick at the centre). Default 0.9.")
                .defineInRange("push", 0.9D, 0.0D, 10.0D);
        SLAM_LIFT = b.comment("Hit 3: upward pop. Default 0.55.")
                .defineInRange("lift", 0.55D, 0.0D, 10.0D);
        // The crater radius may be 0 while the shockwave radius is at least 1, so a slam can hit
        // without carving a crater.
        SLAM_CRATER = b.comment("Hit 3: crater radius, blocks at full size (x Gamma Mastery's ruin share). Default 2.2.")
                .defineInRange("craterRadius", 2.2D, 0.0D, 16.0D);
        SLAM_DEPTH = b.comment("Hit 3: crater depth, blocks. Default 1.1.")
                .defineInRange("craterDepth", 1.1D, 0.0D, 8.0D);
        b.pop();

        b.push("uppercut");
        UPPERCUT_DAMAGE = b.comment("Hit 4: damage to everything caught by the eruption. Default 180.")
                .defineInRange("damage", 180.0D, 0.0D, 100_000.0D);
        UPPERCUT_REACH = b.comment("Hit 4: how far in front the eruption catches, blocks at full size. Default 5.")
                .defineInRange("reach", 5.0D, 1.0D, 32.0D);
        // Half-angle in degrees. The maximum of 180 widens the caught arc to a full circle around
        // the player.
        UPPERCUT_ARC = b.comment("Hit 4: half-angle of the caught arc in front, degrees. Default 60.")
                .defineInRange("arcDegrees", 60.0D, 10.0D, 180.0D);
        UPPERCUT_LAUNCH = b.comment("Hit 4: upward launch speed (blocks/tick; 1.4 is about 11 blocks up). Default 1.4.")
                .defineInRange("launch", 1.4D, 0.0D, 6.0D);
        UPPERCUT_PUSH = b.comment("Hit 4: forward push with the launch. Default 0.35.")
                .defineInRange("push", 0.35D, 0.0D, 6.0D);
        // The only integer in the uppercut section: a block count between 0 and 64, not a
        // strength.
        UPPERCUT_DEBRIS = b.comment("Hit 4: ground blocks flung up by the eruption (at full mastery). Default 16.")
                .defineInRange("debris", 16, 0, 64);
        b.pop();

        // Must come after the final pop. build freezes the spec, so no value can be added once
        // SPEC is assigned.
        SPEC = b.build();
    }

    /**
     * Private and empty, so the class is never instantiated and only its static members are used.
     */
    private GammaM1Config() {
    }

    /** A read that fails (for instance before the config is loaded) falls back to the default. */
    public static double d(ModConfigSpec.DoubleValue value) {
        // Any RuntimeException thrown by get falls through to the default given in defineInRange.
        // With the defaults above, a slam damage read before loading returns 120.
        try {
            return value.get();
        } catch (RuntimeException early) {
            return value.getDefault();
        }
    }

    /**
     * Same fallback as d, for integer values such as windowTicks, which yields 30 when the read
     * throws.
     */
    public static int i(ModConfigSpec.IntValue value) {
        try {
            return value.get();
        } catch (RuntimeException early) {
            return value.getDefault();
        }
    }

    /**
     * Same fallback for booleans, so enabled and breakTerrain both read as true when the read
     * throws.
     */
    public static boolean b(ModConfigSpec.BooleanValue value) {
        try {
            return value.get();
        } catch (RuntimeException early) {
            return value.getDefault();
        }
    }
}
