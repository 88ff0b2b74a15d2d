package com.melmelix.serum.anim;

/**
 * The super-soldier moves. The ordinal is the id sent in {@link SoldierAnimPayload},
 * so the order must stay stable.
 */
public enum SoldierMove {
    /**
     * New moves go at the end. Inserting or reordering shifts every later id sent over the
     * network, so clients and server would disagree.
     */
    THROW,
    CATCH_JUMP,
    CATCH_GROUND,
    CATCH_MAGNET,
    SHIELD_LAND,

    ROLL_FORWARD,
    ROLL_LEFT,
    ROLL_RIGHT,
    BACKFLIP,

    CHARGE,
    SLAM,
    DODGE_LEFT,
    DODGE_RIGHT,
    DISARM,
    DOUBLE_JUMP,

    PARRY,
    SLIDE,
    VAULT,
    WALL_RUN_LEFT,
    WALL_RUN_RIGHT,
    WALL_KICK,

    FOCUS,
    VAULT_LEAP,
    KINETIC_SLAM,
    SUPERHERO_LAND,
    MANTLE,

    PANTHER_SUIT_UP,
    PANTHER_CLAW_RIGHT,
    PANTHER_CLAW_LEFT,
    PANTHER_CLAW_CROSS,
    PANTHER_FINISHER,
    PANTHER_POUNCE,
    PANTHER_POUNCE_STRIKE,
    PANTHER_GUARD,
    PANTHER_RIPOSTE,
    PANTHER_BURST,
    PANTHER_LANCE,
    PANTHER_CLIMB,
    PANTHER_M1_RIGHT,
    PANTHER_M1_LEFT,
    PANTHER_M1_UPPER,
    PANTHER_M1_SLAM,

    SOLDIER_M1_JAB,
    SOLDIER_M1_KICK,
    SOLDIER_M1_ELBOW,
    SOLDIER_M1_UPPERCUT,

    SHIELD_M1_BASH,
    SHIELD_M1_ROUNDHOUSE,
    SHIELD_M1_TOSS,
    SHIELD_M1_SLAM,

    IRON_M1_PUNCH,
    IRON_M1_BLAST,
    IRON_M1_KICK,
    IRON_M1_BEAM,

    MARK1_M1_RIGHT,
    MARK1_M1_LEFT,
    MARK1_M1_HOOK,
    MARK1_M1_FLAME,

    ANT_M1_SUCKER,
    ANT_M1_BULLET,
    ANT_M1_DISC,
    ANT_M1_UPPER;

    /**
     * This is cached once because values() returns a fresh copy on every call.
     */
    private static final SoldierMove[] VALUES = values();

    /** The move with this ordinal, or null when out of range. */
    public static SoldierMove byId(int id) {
        // Out-of-range ids, including -1 from combat-only payloads, give null. Callers must handle
        // that.
        return id >= 0 && id < VALUES.length ? VALUES[id] : null;
    }
}
