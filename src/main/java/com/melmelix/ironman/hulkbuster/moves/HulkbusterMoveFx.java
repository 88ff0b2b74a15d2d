package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.ironman.hulkbuster.HulkbusterNet;
import com.melmelix.ironman.hulkbuster.HulkbusterSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Shared visual and audio helpers for the Hulkbuster moves: a small colour palette, the fx kind ids, and
 * helpers that send a move's impact burst and AoE slam in one call. {@link #fx} forwards to
 * {@code HulkbusterNet.sendFx} and {@link #sound} forwards to {@link HulkbusterSounds#play}.
 */
public final class HulkbusterMoveFx {

    private HulkbusterMoveFx() {
    }

    // ---- FX kind ids sent through HulkbusterNet.sendFx.
    /** Directional impact spray. A=origin, B=travel dir, w=strength. */
    public static final int SPARKS = 20;
    /** Ground dust. */
    public static final int DUST = 21;
    /** Expanding ground rings. A=center, B=(radius, ring count, extra), w=strength. */
    public static final int RINGS = 22;
    /** Point flash. A=point, B=colour, w=size. */
    public static final int FLASH = 23;
    /**
     * Cone fx kind; its A, B and w layout is set by the receiving side, not by this file.
     */
    public static final int CONE = 24;
    /** Ground cracks. A=center, B=(radius, seed, extra), w=strength. */
    public static final int CRACKS = 25;
    /** Plume column. A=base, B=(width, height, 0), w=strength. */
    public static final int PLUME = 26;
    /**
     * Palm fx kind; the fields follow whatever the receiver expects for this id.
     */
    public static final int PALM = 27;
    /** Vented steam. A=point, B=drift, w=density. */
    public static final int STEAM = 28;
    /** Camera shake. A=origin, w=intensity. */
    public static final int SHAKE = 29;
    /**
     * Charge fx kind; ids 20 to 31 run without gaps, so a new kind needs an id outside this range
     * and outside 40 to 59.
     */
    public static final int CHARGE = 30;
    /** Trail segment between two points. A=head, B=tail. */
    public static final int TRAIL = 31;

    // First and last id of the HbMoveSet fx kind block.
    public static final int MOVE_SET_FIRST = 40;
    /**
     * Inclusive bounds; the ids passed straight to HbMoveSet.fx in the moves (41, 44, 45, 46, 52,
     * 55, 56) all fall inside this block.
     */
    public static final int MOVE_SET_LAST = 59;

    /** Heat palette: white-hot core, blue rim, orange halo. */
    public static final Vec3 WHITE = new Vec3(1.0, 0.97, 0.90);
    /**
     * Colours are RGB fractions in 0..1 and travel as the B vector of a FLASH.
     */
    public static final Vec3 BLUE = new Vec3(0.55, 0.85, 1.0);
    public static final Vec3 ORANGE = new Vec3(1.0, 0.62, 0.25);

    /** Sends one fx of the given kind. */
    public static void fx(ServerLevel level, int kind, Vec3 a, Vec3 b, float size) {
        // Thin forwarder, so every move sends fx through one place.
        HulkbusterNet.sendFx(level, kind, a, b, size);
    }

    /** Plays a sound cue at a point, scaled by the configured move volume. */
    public static void sound(ServerLevel level, Vec3 at, HulkbusterSounds.Cue cue, float strength) {
        // The configured volume is applied on every call, so callers pass only the relative
        // strength.
        HulkbusterSounds.play(level, at, cue, strength, HulkbusterMovesConfig.volume());
    }

    /** Directional impact burst: spray, hot flash, ground dust and a camera shake. */
    public static void impact(ServerLevel level, Vec3 at, Vec3 dir, float strength) {
        fx(level, SPARKS, at, dir, strength);
        fx(level, FLASH, at, ORANGE, 0.9f + 0.8f * strength);
        // Dust goes on the ground found within 6 blocks below the hit, not at mid-air hit height.
        Vec3 ground = HulkbusterHits.ground(level, at, 6);
        // Only the horizontal part of the direction is kept, so the dust spreads along the ground.
        fx(level, DUST, ground, new Vec3(dir.x, 0, dir.z), 0.6f + 0.6f * strength);
        // At strength 1 the shake B is (24, 12, 0) with w 0.6; at 0 it is (14, 6, 0) with w 0.25.
        fx(level, SHAKE, at, new Vec3(14 + 10 * strength, 6 + 6 * strength, 0), 0.25f + 0.35f * strength);
    }

    /** AoE slam: ground rings out to {@code radius}, cracks, a plume and two layered flashes. */
    public static void slam(ServerLevel level, Vec3 at, double radius, int rings, float strength, int seed) {
        // The third field grows with radius, for example radius 5 gives 14.
        fx(level, RINGS, at, new Vec3(radius, rings, 10 + radius * 0.8), strength);
        // Cracks cover only about half the ring radius, so they stay inside the rings.
        fx(level, CRACKS, at, new Vec3(radius * 0.55, seed, 6), strength);
        fx(level, PLUME, at, new Vec3(1.2 + radius * 0.08, 3 + 3 * strength, 0), strength);
        // The white core sits slightly above the wider orange halo, and both grow with strength.
        fx(level, FLASH, at.add(0, 0.5, 0), WHITE, 2f + 1.5f * strength);
        fx(level, FLASH, at.add(0, 0.3, 0), ORANGE, 3.5f + 2f * strength);
    }
}
