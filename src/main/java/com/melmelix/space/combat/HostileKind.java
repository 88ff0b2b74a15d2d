/*
 * Holds the stat table for every hostile craft kind; one shared entity type reads these values at
 * run time. Each constant passes 25 values by position to the constructor, in the order faction,
 * role, defense, movement, size, guns, range, missiles, death. The rows are laid out as 4 defense
 * values, then 7 movement and size values, then 5 gun values, then range with the missile and
 * death values. guns() supplies the hardpoints for each kind, byId resolves command words and
 * byOrdinal clamps stored indices.
 */
package com.melmelix.space.combat;

import java.util.Locale;

/**
 * Every enemy craft in the combat layer. One entity serves them all; this
 * table carries the stats per kind.
 */
public enum HostileKind {
    /**
     * The zeros fill shield, shield rate, armour and the three missile slots (count, damage,
     * cycle); in the last row, 150 is the range and 1, 12, 1.0F are loot, deathTicks and blast.
     */
    CHITAURI_SKIFF(Faction.CHITAURI, Role.FIGHTER,
            55, 0, 0, 0,
            5.2, 7.6, 0.22, 5.5F, 3.6F, 2.0F, 6.6F,
            4.0F, 2, 16, 6.5, 6.0F,
            150, 0, 0, 0, 1, 12, 1.0F),
    /**
     * Has the largest hull (950), length (51) and deathTicks (70) of the table, and seven gun
     * hardpoints in guns().
     */
    CHITAURI_LEVIATHAN(Faction.CHITAURI, Role.BEAST,
            950, 0, 0, 0.45F,
            2.7, 4.2, 0.05, 1.3F, 9.0F, 7.0F, 51.0F,
            9.0F, 6, 90, 5.5, 14.0F,
            150, 0, 0, 0, 8, 70, 3.5F),
    /**
     * Gimbal here is 70.0F, against 6.0F for the skiff; the shield is 24 with a rate of 0.12F.
     */
    KREE_DRONE(Faction.KREE, Role.SWARM,
            30, 24, 0.12F, 0,
            6.2, 8.4, 0.30, 7.0F, 2.6F, 2.2F, 3.3F,
            3.0F, 1, 9, 7.0, 70.0F,
            130, 0, 0, 0, 1, 10, 0.8F),
    /**
     * One of three kinds with missiles: the last row reads range 170, 2 missiles, 20.0F damage, a
     * 220 cycle, loot 4, deathTicks 30 and blast 2.0F.
     */
    KREE_SENTINEL(Faction.KREE, Role.HEAVY,
            240, 160, 0.5F, 0.2F,
            3.8, 5.4, 0.10, 2.6F, 6.0F, 4.0F, 17.0F,
            7.0F, 2, 18, 7.0, 110.0F,
            170, 2, 20.0F, 220, 4, 30, 2.0F),
    PIRATE_RAIDER(Faction.PIRATE, Role.FIGHTER,
            100, 30, 0.15F, 0,
            5.6, 8.0, 0.20, 4.8F, 4.4F, 2.4F, 9.5F,
            4.0F, 3, 20, 6.0, 5.0F,
            150, 1, 14.0F, 260, 2, 14, 1.1F),
    PIRATE_MARAUDER(Faction.PIRATE, Role.HEAVY,
            330, 90, 0.30F, 0.25F,
            3.9, 5.6, 0.09, 2.4F, 7.0F, 4.4F, 20.8F,
            6.0F, 2, 12, 6.0, 100.0F,
            160, 4, 18.0F, 170, 5, 34, 2.2F);

    /** Combat role of a craft kind. */
    public enum Role { FIGHTER, SWARM, HEAVY, BEAST }

    public final Faction faction;
    public final Role role;

    // --- Defense ---------------------------------------------------------
    public final float hull;
    /** Shield points; 0 means no shields. */
    public final float shield;
    public final float shieldRate;
    public final float armour;

    // --- Movement --------------------------------------------------------
    public final double speed;
    public final double boost;
    public final double accel;
    public final float turn;

    /** Craft size. */
    public final float width;
    public final float height;
    public final float length;

    // --- Guns ------------------------------------------------------------
    public final float gunDamage;
    public final int burst;
    public final int gunCycle;
    public final double boltSpeed;
    public final float gimbal;
    public final int range;

    // --- Missiles ----------------------------------------------------------
    public final int missiles;
    public final float missileDamage;
    public final int missileCycle;

    // --- Death -------------------------------------------------------------
    public final int loot;
    public final int deathTicks;
    public final float blast;

    /**
     * Arguments are purely positional; swapping two of the same type, such as width and height,
     * still compiles, so a row must follow this order exactly.
     */
    HostileKind(Faction faction, Role role,
                float hull, float shield, float shieldRate, float armour,
                double speed, double boost, double accel, float turn,
                float width, float height, float length,
                float gunDamage, int burst, int gunCycle, double boltSpeed, float gimbal,
                int range,
                int missiles, float missileDamage, int missileCycle,
                int loot, int deathTicks, float blast) {
        this.faction = faction;
        this.role = role;
        this.hull = hull;
        this.shield = shield;
        this.shieldRate = shieldRate;
        this.armour = armour;
        this.speed = speed;
        this.boost = boost;
        this.accel = accel;
        this.turn = turn;
        this.width = width;
        this.height = height;
        this.length = length;
        this.gunDamage = gunDamage;
        this.burst = burst;
        this.gunCycle = gunCycle;
        this.boltSpeed = boltSpeed;
        this.gimbal = gimbal;
        this.range = range;
        this.missiles = missiles;
        this.missileDamage = missileDamage;
        this.missileCycle = missileCycle;
        this.loot = loot;
        this.deathTicks = deathTicks;
        this.blast = blast;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String langKey() {
        return "entity.melmelix.hostile." + id();
    }

    /**
     * Gun hardpoints in craft-local space, one {x, y, z} per gun.
     */
    public double[][] guns() {
        // A switch expression on an enum with no default must cover every constant, so adding a
        // kind without a case here fails to compile. Each call returns newly built arrays.
        return switch (this) {
            case CHITAURI_SKIFF -> new double[][] {
                    {-1.25, -0.62, 3.23},
                    {1.25, -0.62, 3.23},
            };
            // Three points sit at the nose (z = 25), followed by mirrored pairs at z = 9 and z =
            // -3.
            case CHITAURI_LEVIATHAN -> new double[][] {
                    {-0.60, -2.00, 25.00},
                    {0.60, -2.00, 25.00},
                    {0.00, -1.60, 25.00},
                    {-3.88, -1.62, 9.00},
                    {3.88, -1.62, 9.00},
                    {-3.12, -1.38, -3.00},
                    {3.12, -1.38, -3.00},
            };
            case KREE_DRONE -> new double[][] {
                    {0.00, -0.38, 1.63},
            };
            case KREE_SENTINEL -> new double[][] {
                    {-2.62, -0.81, 8.48},
                    {2.62, -0.81, 8.48},
            };
            case PIRATE_RAIDER -> new double[][] {
                    {-1.94, -0.94, 2.98},
                    {1.94, -0.94, 2.98},
            };
            case PIRATE_MARAUDER -> new double[][] {
                    {-0.56, 1.50, 3.88},
                    {0.56, 1.50, 3.88},
            };
        };
    }

    /**
     * values() returns a new array on every call, so lookups use this one cached copy.
     */
    private static final HostileKind[] ALL = values();

    /**
     * Clamps out-of-range indices instead of throwing: -3 gives CHITAURI_SKIFF and 99 gives
     * PIRATE_MARAUDER.
     */
    public static HostileKind byOrdinal(int i) {
        return ALL[Math.max(0, Math.min(ALL.length - 1, i))];
    }

    /**
     * Matching is exact and case-sensitive against the lowercase id; an unknown word, or null,
     * returns null, which spawn treats as "not a craft kind".
     */
    public static HostileKind byId(String id) {
        for (HostileKind k : ALL) {
            if (k.id().equals(id)) return k;
        }
        return null;
    }
}
