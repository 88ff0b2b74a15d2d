package com.melmelix.ironman.bench.sets;

import com.melmelix.ironman.bench.BenchSet;
import com.melmelix.ironman.bench.BenchStep;

/**
 * The three exo frame layouts, expressed as {@link BenchStep} sequences.
 *
 * <p>Each method appends its steps to the given builder and returns it. Planar positions are given as (x, z) bench
 * coordinates; heights are set per step.
 */
public final class ExoLayouts {

    // Shared working height for the hammer, screw, place and solder steps.
    private static final double TOP = 2.85;
    /**
     * Holds only static layout methods; the private constructor keeps it from being instantiated.
     */
    private ExoLayouts() {}

    // ─── TORSO — spine, ribcage, pelvis, collar, servos, chip ─

    public static BenchSet.Builder torso(BenchSet.Builder b) {
        // Hard points — spine + ribcage + pelvis + collar (4 slots).
        b.step(BenchStep.place("frame").slot(-8.0, -0.39, 0.0, "spine").slot(-8.0, 0.79, 0.0, "ribcage")
            .slot(-8.0, -2.17, 0.0, "pelvis").slot(-8.0, 3.16, 0.0, "collar"));
        // Drive the four frame pins (2 hits each).
        b.step(BenchStep.hammer("pins").mark(-10.27, 0.26).mark(-5.73, 0.26)
            .mark(-10.27, -1.34).mark(-5.73, -1.34).hits(2).height(TOP));
        // Brace the collar and ribs to the spine (2 turns each).
        b.step(BenchStep.screw("braces").at(-8.5, 2.87).at(-7.5, 2.87).at(-8.0, 0.26).at(-8.0, -1.34)
            .turns(2).height(TOP));
        // Seat the two servos + the chip into their bays (3 slots).
        b.step(BenchStep.place("servos").slot(-9.75, 2.87, 0.0, "servo").slot(-6.25, 2.87, 0.0, "servo")
            .slot(-8.0, 1.20, 0.0, "chip").height(TOP));
        // Lay the power bus (4 links).
        b.step(BenchStep.wire("bus").link(-8.6, 1.5, -9.0, 2.6, 0xD9A441)
            .link(-7.4, 1.5, -7.0, 2.6, 0xD9A441)
            .link(-8.6, 0.9, -9.75, 2.12, 0x4FA3E0)
            .link(-7.4, 0.9, -6.25, 2.12, 0xD0453A).height(3.5));
        // Solder the bus terminals (2 paths).
        b.step(BenchStep.solder("terminals").path(-8.3, 1.5, -7.7, 1.5).path(-8.3, 0.9, -7.7, 0.9).height(3.5));
        // The steps run in the order they were appended, so the frame is placed before it is
        // pinned, braced, wired and soldered.
        return b;
    }

    // ─── ARMS — elbow joints, servos, coils, repulsors, lenses ────────

    public static BenchSet.Builder arms(BenchSet.Builder b) {
        // Hard points — both arm frames (2 slots).
        b.step(BenchStep.place("frames").slot(-10.8, 0.8, 0.0, "arm").slot(-5.2, 0.8, 0.0, "arm"));
        // Latch the elbows onto the frames (3 hits each).
        b.step(BenchStep.hammer("elbows").mark(-10.8, 0.8).mark(-5.2, 0.8).hits(3).height(TOP));
        // Fasten the four joints (2 turns each).
        b.step(BenchStep.screw("joints").at(-10.8, 4.45).at(-5.2, 4.45).at(-11.7, -2.13).at(-6.1, -2.13).turns(2)
            .height(TOP));
        // Seat the repulsors + the two servos; the servos are lifted above their frames.
        b.step(BenchStep.place("emitters").slot(-10.8, -4.3, 0.0, "repulsor").slot(-5.2, -4.3, 0.0, "repulsor")
            .slot(-10.8, 0.8, 0.0, "servo").lift(2.85).slot(-5.2, 0.8, 0.0, "servo").lift(2.85));
        // Wind one coil around each repulsor (3 turns each).
        b.step(BenchStep.wrap("coil_right").around(-10.8, -4.3, 0.9).turns(3).height(0.8));
        // Each coil is centred on its repulsor's slot at (-10.8, -4.3) and (-5.2, -4.3), so moving
        // a repulsor means moving its coil too.
        b.step(BenchStep.wrap("coil_left").around(-5.2, -4.3, 0.9).turns(3).height(0.8));
        // Route power to the emitters (2 links).
        b.step(BenchStep.wire("feeds").link(-10.8, 0.05, -9.9, -2.13, 0x4FA3E0).link(-5.2, 0.05, -4.3, -2.13, 0x4FA3E0)
            .height(2.90));
        // Solder the emitter pads (2 paths). Each path is 0.9 long and its midpoint lies on the
        // feed's end x, for example -11.3 to -10.4.
        b.step(BenchStep.solder("pads").path(-11.3, -2.13, -10.4, -2.13).path(-5.7, -2.13, -4.8, -2.13)
            .height(TOP));
        // Seat the lenses onto the repulsors (2 seats).
        b.step(BenchStep.insert("lenses").seat(-2.6, -4.6, -10.8, -4.3, "lens").seat(-1.2, -4.6, -5.2, -4.3, "lens")
            .height(1.0));
        // The lenses start off to the side at x -2.6 and -1.2 and are seated at the repulsor
        // positions placed earlier, so those positions must match.
        return b;
    }

    // ─── LEGS — knees, thrusters, servos, igniter ────

    public static BenchSet.Builder legs(BenchSet.Builder b) {
        // Hard points — both leg frames (2 slots).
        b.step(BenchStep.place("frames").slot(-10.8, 1.0, 0.0, "leg").slot(-5.2, 1.0, 0.0, "leg"));
        // Latch the knees onto the frames (3 hits each).
        b.step(BenchStep.hammer("knees").mark(-10.8, 1.09).mark(-5.2, 1.09).hits(3).height(TOP));
        // Fasten the four joints (2 turns each).
        b.step(BenchStep.screw("joints").at(-10.8, 4.20).at(-5.2, 4.20).at(-10.8, -0.92).at(-5.2, -0.92).turns(2)
            .height(TOP));
        // Seat the thrusters + the knee servos + the igniter (5 slots); the servos are lifted above their frames.
        b.step(BenchStep.place("nozzles").slot(-10.8, -3.95, 0.0, "thruster").slot(-5.2, -3.95, 0.0, "thruster")
            .slot(-10.8, 1.09, 0.0, "servo").lift(2.85).slot(-5.2, 1.09, 0.0, "servo").lift(2.85)
            .slot(-8.0, -3.95, 0.0, "igniter"));
        // Weld the nozzle seams (2 paths), then wire the igniter to both nozzles (2 links).
        b.step(BenchStep.weld("nozzle_seams").path(-11.7, -2.98, -9.9, -2.98).path(-6.1, -2.98, -4.3, -2.98)
            .speed(3.0).height(1.0));
        // The igniter sits at x -8.0, and each link runs outward from 0.5 beside it to 1.12 short
        // of a thruster centre, for example -8.5 to -9.68.
        b.step(BenchStep.wire("igniters").link(-8.5, -3.95, -9.68, -3.95, 0xD0453A)
            .link(-7.5, -3.95, -6.32, -3.95, 0xD0453A).height(0.65));
        // Only the builder passed in is changed and returned, which lets the layout be used as a
        // UnaryOperator.
        return b;
    }
}
