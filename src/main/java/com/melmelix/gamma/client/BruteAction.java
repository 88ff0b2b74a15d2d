package com.melmelix.gamma.client;

/**
 * The Brute's actions: every full-body move, reaction and locomotion cycle the Gamma form and the
 * Kolkata beast play. The ordinal is the action's id on the wire and the index into the baked
 * tables (BruteSockets.TICKS, LOOP and IMPACTS, and the clip tables), so the order must not change.
 * {@link #loop} marks the actions that repeat until replaced.
 */
public enum BruteAction {
    NONE(false),
    CHARGE(true),
    ROAR(false),
    ENRAGED_ROAR(false),
    SNIFF(true),
    LISTEN(false),
    LOOK_AROUND(false),
    SMASH_SPOT(false),
    CHECK_EMPTY(false),
    GRAB_KILL(false),
    WALL_BURST(false),
    SMASH_OBSTACLE(false),
    STUN_SHOCK(true),
    STUN_BLAST(false),
    CRUSH_GRAB(true),
    CRUSH_SHOCKED(true),
    COLLAPSE(false),
    DOWN(true),
    JOLT_GRAB(false),
    CHARGE_CARRY(true),
    GAS_CHOKE(true),
    FALL_UNCONSCIOUS(false),
    DETRANSFORM(false),
    DOOR_SLAM(false),
    FIT(false),
    PROJECTILE_FLINCH(false),
    THROW(false),
    THUNDERCLAP_CHARGE(true),
    THUNDERCLAP(false),
    MASS_PUNCH_WINDUP(false),
    MASS_PUNCH_DASH(true),
    MASS_PUNCH_HIT(false),
    PUNY_GOD(false),
    CRUSH_ONE_HAND(true),
    APEX_TRANSFORM(false),
    LEAP_CHARGE(true),
    LEAP_AIR(true),
    LEAP_LAND(false),
    CLIMB_WALL(true),
    CLIMB_WALL_SIDE(true),
    HANG_WALL(true),
    CLIMB_CEILING(true),
    HANG_CEILING(true),
    WALL_LEAP_OFF(false),
    CORD_STRAIN(true),
    HURL_PLAYERS(false),
    CRUSH_TOSS_CHARGE(true),
    CRUSH_TOSS(false),
    CHAIN_SLAM(false),
    CHAIN_UPPERCUT(false);

    /** Repeats until another action replaces it; never counts as done. */
    public final boolean loop;

    BruteAction(boolean loop) {
        this.loop = loop;
    }

    private static final BruteAction[] ALL = values();

    /** The action with this id; an id out of range reads as {@link #NONE}. */
    public static BruteAction byId(int id) {
        return id >= 0 && id < ALL.length ? ALL[id] : NONE;
    }
}
