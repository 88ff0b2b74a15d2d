package com.melmelix.space.shipyard;

/**
 * All module numbers in one place, each array indexed by tier (index 0 unused).
 */
public final class ModuleTables {

    /**
     * Holds only constants; not instantiable.
     */
    private ModuleTables() {
    }

    // ---- Engine: speed, boosted speed, acceleration, boost duration/refill (ticks), turn step. ----

    static final double[] ENG_SPACE = {0, 6.0, 6.5, 7.5, 9.0, 10.5, 12.0};
    /**
     * Every per-tier array has 7 entries so tier 6 is a valid index; a new top tier needs a value
     * added to each array.
     */
    static final double[] ENG_SPACE_BOOST = {0, 9.5, 10.0, 11.5, 14.0, 16.5, 19.0};
    static final double[] ENG_AIR = {0, 1.6, 1.8, 2.0, 2.4, 2.8, 3.0};
    static final double[] ENG_AIR_BOOST = {0, 3.4, 3.7, 4.0, 4.8, 5.6, 6.0};
    static final double[] ENG_ACCEL = {0, 1.0, 1.05, 1.12, 1.25, 1.4, 1.6};
    /**
     * At 20 ticks per second: 70 ticks is 3.5 s and 220 ticks is 11 s.
     */
    static final double[] ENG_BOOST_TICKS = {0, 70, 80, 90, 120, 160, 220};   // ~3.5..11 s
    static final double[] ENG_BOOST_REFILL = {0, 140, 140, 130, 110, 90, 70};
    static final float ENG_TURN_STEP = 0.05F;

    /** Reactor power output per tier. */
    public static final float[] POWER_OUT = {0, 12, 20, 30, 44, 64, 80};
    /** Reactor tank size per tier. */
    static final double[] REACTOR_TANK = {0, 1.0, 1.1, 1.2, 2.0, 1.6, 1.6};
    /** Reactor burn rate per tier. */
    static final double[] REACTOR_BURN = {0, 1.0, 1.0, 1.0, 0.5, 0.04, 0.025};

    // ---- Plate ----
    static final double[] PLATE_HULL = {0, 100, 130, 170, 220, 280, 340};
    /** Armour per tier. */
    public static final float[] PLATE_ARMOUR = {0, 0, 0, 0.04F, 0.08F, 0.12F, 0.16F};
    /** Plate rating per tier; the top tier is unbounded. */
    public static final float[] PLATE_RATING = {0, 0, 1.5F, 3.0F, 5.0F, 15.0F, Float.POSITIVE_INFINITY};

    // ---- Shield: capacity, regen delay (ticks) and regen rate. ----
    static final double[] SHIELD_CAP = {0, 20, 30, 45, 65, 90, 120};
    /**
     * Delay before regen starts, in ticks: 140 is 7 s at tier 1, 45 is 2.25 s at tier 6.
     */
    static final int[] SHIELD_DELAY = {0, 140, 120, 100, 80, 60, 45};
    static final double[] SHIELD_RATE = {0, 0.012, 0.010, 0.0086, 0.0083, 0.0083, 0.0080};

    // ---- Weapons ----
    // Laser beams: damage per shot, cooldown ticks, beam speed.
    static final float[] LASER_DMG = {0, 2, 3, 5, 8, 11, 11};
    /**
     * Cooldown in ticks: 8 ticks gives 2.5 shots per second at tier 1.
     */
    static final int[] LASER_CD = {0, 8, 7, 5, 4, 3, 3};
    static final double[] LASER_SPEED = {0, 4.0, 4.5, 5.0, 6.0, 7.0, 7.0};
    // Cannon: damage, projectile speed, cooldown.
    static final float CANNON_DMG = 1.8F;
    /**
     * These cannon values are flat and do not vary by tier.
     */
    static final float CANNON_SPEED = 0.8F;
    static final int CANNON_CD = 2;

    // Missile: magazine, damage, lock time, range, cone, reload.
    static final int[] MISSILE_MAG = {0, 1, 1, 2, 4, 6, 6};
    static final float[] MISSILE_DMG = {0, 10, 14, 18, 26, 34, 34};
    static final int[] MISSILE_LOCK = {0, 50, 40, 30, 18, 12, 12};
    static final double[] MISSILE_RANGE = {0, 64, 80, 96, 160, 200, 200};
    static final float[] MISSILE_CONE = {0, 6, 8, 10, 16, 20, 20};
    static final int[] MISSILE_RELOAD = {0, 300, 250, 200, 120, 80, 80};
    /** Aim assist per tier. */
    static final float[] AIM_ASSIST = {0, 0, 0, 0, 3, 5, 5};
    /** Turret cooldown per tier. */
    static final int[] TURRET_CD = {0, 20, 18, 16, 14, 12, 12};

    // ---- Cargo ----
    static final double[] CARGO = {0, 1.0, 1.5, 2.0, 2.5, 3.0, 3.0};

    // ---- Jump drive ----
    /** Jump cost factor per tier. */
    public static final float[] JUMP_COST = {0, 1.0F, 1.0F, 1.0F, 1.0F, 0.7F, 0.5F};

    // ---- Power draw per module type and tier ----
    static final float[] DRAW_ENGINE = {0, 2, 3, 4, 5, 6, 7};
    static final float[] DRAW_SHIELD = {0, 2, 3, 4, 6, 8, 10};
    static final float[] DRAW_LASER = {0, 1, 2, 2, 3, 4, 4};
    static final float[] DRAW_CANNON = {0, 2, 3, 4, 5, 6, 6};
    static final float[] DRAW_MISSILE = {0, 1, 1, 1, 2, 2, 2};
    static final float[] DRAW_TURRET = {0, 2, 3, 4, 5, 6, 6};
    static final float DRAW_JUMP = 4.0F;

    /** Power draw of one module at its tier; types without a draw give 0. */
    public static float draw(ShipModule m) {
        // Tier is used as an index directly, so it must be from 0 to 6 or the lookup throws.
        int t = m.tier();
        // Mining weapons share the cannon draw table. Reactors, plating and cargo draw nothing. A
        // new WeaponKind constant breaks the inner switch until it gets a case.
        return switch (m.type()) {
            case ENGINE -> DRAW_ENGINE[t];
            case SHIELD -> DRAW_SHIELD[t];
            case WEAPON -> switch (m.kind()) {
                case LASER -> DRAW_LASER[t];
                case CANNON, MINING -> DRAW_CANNON[t];
                case MISSILE -> DRAW_MISSILE[t];
                case TURRET -> DRAW_TURRET[t];
            };
            case JUMP_DRIVE -> DRAW_JUMP;
            default -> 0;
        };
    }
}
