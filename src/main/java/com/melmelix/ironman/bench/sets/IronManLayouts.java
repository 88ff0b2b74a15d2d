/*
 * Builds fixed assembly recipes. Each public method passes a chain of BenchStep factory calls
 * (place, hammer, screw, wire, solder, weld, wrap, insert) to BenchSet.Builder.step, one call per
 * step, in the order written. The methods share no state and ignore what step returns, so calling
 * two in a row stacks both recipes on one builder. All numbers are literals. Most layouts center
 * on -8 in the first value of each pair and mirror left and right parts around it. Later steps
 * reuse points from earlier slots, so moving a part means moving its matching marks, screws and
 * links too.
 */
package com.melmelix.ironman.bench.sets;

import com.melmelix.ironman.bench.BenchSet;
import com.melmelix.ironman.bench.BenchStep;

/**
 * Bench step layouts for each build. Every method appends its steps to the given
 * builder and returns that same builder.
 */
public final class IronManLayouts {

    /**
     * Private because the class holds only static methods, so no instance is ever needed.
     */
    private IronManLayouts() {
    }

    // ===================================================================
    //  Suit exoskeleton
    // ===================================================================

    public static BenchSet.Builder exoskeleton(BenchSet.Builder b) {
        // The arms sit 4.6 either side of -8 (-12.6 and -3.4) and the legs 2.2 either side (-10.2
        // and -5.8). Between the arms, the third slot argument (8 and -8) and the last join
        // argument (4.0 and -4.0) flip sign, so an edit on one side needs the mirrored edit on the
        // other.
        b.step(BenchStep.place("frame")
                .slot(-8, 0.5, 0, "spine").join(1, -8, 0.5, 0, 0.0)
                .slot(-8, 2.2, 0, "ribcage").join(1, -8, 1.6, 1.0, 0.0)
                .slot(-8, -2.4, 0, "pelvis").join(1, -8, -1.9, 0.0, 0.0)
                .slot(-12.6, 1.6, 8, "arm").join(1, -11.3, 1.2, 0.0, 4.0)
                .slot(-3.4, 1.6, -8, "arm").join(1, -4.7, 1.2, 0.0, -4.0)
                .slot(-10.2, -4.6, 4, "leg").join(1, -9.7, -4.3, 0.0, 0.0)
                .slot(-5.8, -4.6, -4, "leg").join(1, -6.3, -4.3, 0.0, 0.0));
        // The six marks form three mirrored pairs around -8: the upper pair is 2.9 out (-10.9,
        // -5.1) and both lower pairs are 1.7 out (-9.7, -6.3).
        b.step(BenchStep.hammer("pins")
                .mark(-10.9, 2.7).mark(-5.1, 2.7).mark(-9.7, -2.0)
                .mark(-6.3, -2.0).mark(-9.7, -4.4).mark(-6.3, -4.4)
                .hits(2).height(1.0));
        b.step(BenchStep.screw("braces")
                .at(-8, 3.0).at(-8, 1.2).at(-8, -0.8)
                .at(-10.2, 1.6).at(-5.8, 1.6).at(-8, -2.2)
                .turns(2).height(1.2));
        // The chip point (-8, 0.2) and the four servo points placed here are the endpoints that
        // the bus step reuses.
        b.step(BenchStep.place("servos")
                .slot(-11.3, 2.9, 0, "servo").slot(-4.7, 2.9, 0, "servo")
                .slot(-9.7, -3.1, 0, "servo").slot(-6.3, -3.1, 0, "servo")
                .slot(-8, 0.2, 0, "chip").height(1.0));
        // Every link starts at the chip point. The upper servo pair shares 14263361 as its last
        // argument and the lower pair shares 5219296, while the fifth link, which runs to (-8,
        // 2.4), uses 13649210.
        b.step(BenchStep.wire("bus")
                .link(-8, 0.2, -11.3, 2.9, 14263361)
                .link(-8, 0.2, -4.7, 2.9, 14263361)
                .link(-8, 0.2, -9.7, -3.1, 5219296)
                .link(-8, 0.2, -6.3, -3.1, 5219296)
                .link(-8, 0.2, -8, 2.4, 13649210)
                .height(1.6));
        b.step(BenchStep.solder("terminals")
                .path(-8.9, 0.7, -7.1, 0.7)
                .path(-8.9, -0.3, -7.1, -0.3).height(1.3));
        return b;
    }

    // ===================================================================
    //  Arc reactor
    // ===================================================================

    public static BenchSet.Builder arcReactor(BenchSet.Builder b) {
        // The arcs lie about 1.32 from the base point (-8, 0); for example, (-9.14, -0.66) gives
        // sqrt(1.14² + 0.66²) ≈ 1.32. Each arc's third argument (0, 120, 240) equals its join's
        // last argument, and its lift of 0.3 equals the join's fourth argument, so these values
        // change in pairs.
        b.step(BenchStep.place("casing")
                .slot(-8, 0.0, 0, "base")
                .slot(-8, 1.32, 0, "arc").lift(0.3).join(1, -8, 0, 0.3, 0.0)
                .slot(-9.14, -0.66, 120, "arc").lift(0.3).join(1, -8, 0, 0.3, 120.0)
                .slot(-6.86, -0.66, 240, "arc").lift(0.3).join(1, -8, 0, 0.3, 240.0));
        // The marks sit about 2.0 from (-8, 0), halfway between the arcs. For example, (-9.74,
        // 1.02) lies at roughly 150°, between the arcs at 90° and 210°.
        b.step(BenchStep.hammer("close")
                .mark(-9.74, 1.02).mark(-6.26, 1.02).mark(-8, -1.98)
                .hits(2).height(1.2));
        // The core and the cyclotron both stack on the center point from the casing step.
        b.step(BenchStep.place("core")
                .slot(-8, 0, 0, "core")
                .slot(-8, 0.0, 0, "cyclotron").height(0.3));
        // The wrap radius of 1.2 sits just inside the 1.32 ring of the arcs.
        b.step(BenchStep.wrap("coils").around(-8, 0, 1.2).turns(8).height(0.78));
        // Each tap starts on an arc slot and runs outward along the line from the center. For
        // example, (-9.14, -0.66) to (-9.56, -0.9) keeps the ratio of its two offsets near 1.7.
        b.step(BenchStep.solder("taps")
                .path(-8, 1.32, -8, 1.8)
                .path(-9.14, -0.66, -9.56, -0.9)
                .path(-6.86, -0.66, -6.44, -0.9).height(0.96));
        // The canisters form a smaller triangle about 0.81 to 0.83 from the center, lined up with
        // the arcs. The converter sits on the centerline at 2.58.
        b.step(BenchStep.place("fuel")
                .slot(-8, 0.81, 0, "canister")
                .slot(-8.72, -0.42, 0, "canister")
                .slot(-7.28, -0.42, 0, "canister")
                .slot(-8, 2.58, 0, "converter").height(0.3));
        b.step(BenchStep.screw("bezel")
                .at(-9.44, 1.44).at(-6.56, 1.44).at(-9.44, -1.44)
                .at(-6.56, -1.44).turns(2).height(1.26));
        // The last two seat values repeat the center (-8, 0.0), and the first two (-3, -3.6) recur
        // in most insert steps here.
        b.step(BenchStep.insert("ignite").seat(-3, -3.6, -8, 0.0, "cap").height(1.02));
        return b;
    }

    // ===================================================================
    //  Advanced arc reactor
    // ===================================================================

    public static BenchSet.Builder advancedArcReactor(BenchSet.Builder b) {
        // The halves sit 0.96 either side of -8 with turns of 0 and 180. As in the arc reactor,
        // the lift matches the fourth join argument and the turn matches the join's last argument.
        b.step(BenchStep.place("housing")
                .slot(-8, 0.0, 0, "base")
                .slot(-8.96, 0.0, 0, "half").lift(0.3).join(1, -8, 0, 0.3, 0.0)
                .slot(-7.04, 0.0, 180, "half").lift(0.3).join(1, -8, 0, 0.3, 180.0));
        b.step(BenchStep.weld("seam")
                .path(-8, 2.04, -8, 1.32).path(-8, -1.32, -8, -2.04)
                .speed(1.8).height(1.5));
        // The chip segments reuse the arc reactor's triangle at radius 1.26 with the same turns of
        // 0, 120 and 240.
        b.step(BenchStep.place("ring")
                .slot(-8, 1.26, 0, "chipseg")
                .slot(-9.08, -0.63, 120, "chipseg")
                .slot(-6.92, -0.63, 240, "chipseg")
                .slot(-8, 0, 0, "cyclotron").height(0.3));
        // Each trace runs along a spoke, inward from radius 0.9 to 0.54. For example, (-8.78,
        // -0.45) is sqrt(0.78² + 0.45²) ≈ 0.9 from the center.
        b.step(BenchStep.solder("traces")
                .path(-8, 0.9, -8, 0.54)
                .path(-8.78, -0.45, -8.48, -0.27)
                .path(-7.22, -0.45, -7.52, -0.27).height(0.66));
        // The links close a loop through the three chip segment points, from top to left to right
        // and back to top. The two sides share 5219296, while the base uses 15263984.
        b.step(BenchStep.wire("leads")
                .link(-8, 1.26, -9.08, -0.63, 5219296)
                .link(-9.08, -0.63, -6.92, -0.63, 15263984)
                .link(-6.92, -0.63, -8, 1.26, 5219296).height(0.72));
        // The canisters sit about 1.2 from the center, each opposite a chip segment; for example,
        // the segment at (-8, 1.26) faces the canister at (-8, -1.2).
        b.step(BenchStep.place("fuel")
                .slot(-8, -1.2, 0, "canister")
                .slot(-9.05, 0.6, 0, "canister")
                .slot(-6.95, 0.6, 0, "canister").height(0.3));
        b.step(BenchStep.screw("bezel")
                .at(-9.74, 0.0).at(-6.26, 0.0).at(-8, 1.74).turns(3).height(1.56));
        b.step(BenchStep.insert("core").seat(-3, -3.6, -8, 0.0, "core").height(1.2));
        return b;
    }

    // ===================================================================
    //  Helmet shell
    // ===================================================================

    public static BenchSet.Builder helmetShell(BenchSet.Builder b) {
        // The crown's join passes 3.0 as its fourth argument, where every other join here passes
        // 0.0. The sides sit 4.2 either side of -8.
        b.step(BenchStep.place("plates")
                .slot(-8, -0.3, 0, "neck")
                .slot(-8, 0.2, 0, "crown").join(1, -8, -0.1, 3.0, 0.0)
                .slot(-12.2, 0.2, 0, "side").join(1, -10.25, -0.1, 0.0, 0.0)
                .slot(-3.8, 0.2, 0, "side").join(1, -5.75, -0.1, 0.0, 0.0)
                .slot(-8, 4.2, 0, "back").join(1, -8, 2.2, 0.0, 0.0));
        b.step(BenchStep.hammer("dome")
                .mark(-10.2, 0.9).mark(-5.8, 0.9).mark(-8, 2.3)
                .mark(-8, -0.6).hits(2).height(3.6));
        b.step(BenchStep.weld("crown_seam")
                .path(-10, 2.2, -10, -2.2).path(-6, 2.2, -6, -2.2)
                .speed(3.2).height(4.0));
        // The hinge slots mirror 2.3 from -8, and the next step screws at exactly these two
        // points.
        b.step(BenchStep.place("hinges")
                .slot(-10.3, -2.1, 0, "pin").slot(-5.7, -2.1, 0, "pin").height(2.0));
        b.step(BenchStep.screw("hinge_pins")
                .at(-10.3, -2.1).at(-5.7, -2.1).turns(3).height(3.4));
        return b;
    }

    // ===================================================================
    //  Faceplate
    // ===================================================================

    public static BenchSet.Builder faceplate(BenchSet.Builder b) {
        // Each join point lies between its slot and the center. For example, the cheek at -10.9
        // joins at -9.75, and the brow at 2.6 joins at 1.7.
        b.step(BenchStep.place("blanks")
                .slot(-8, 2.6, 0, "brow").join(1, -8, 1.7, 0.0, 0.0)
                .slot(-10.9, 0.0, 0, "cheek").join(1, -9.75, -0.2, 0.0, 0.0)
                .slot(-5.1, 0.0, 0, "cheek").join(1, -6.25, -0.2, 0.0, 0.0)
                .slot(-8, -3.2, 0, "jaw").join(1, -8, -2.2, 0.0, 0.0));
        // Each mark repeats one join point from the blanks step, so moving a join means moving its
        // mark.
        b.step(BenchStep.hammer("contour")
                .mark(-8, 1.7).mark(-9.75, -0.2).mark(-6.25, -0.2)
                .mark(-8, -2.2).hits(2).height(1.4));
        b.step(BenchStep.place("optics")
                .slot(-9.3, 1.0, 0, "lens").slot(-6.7, 1.0, 0, "lens")
                .slot(-8, -0.6, 0, "hud").height(1.1));
        // Each trace starts just below its lens (at -9.3 or -6.7) and runs down and inward toward
        // the hud at (-8, -0.6).
        b.step(BenchStep.solder("eye_traces")
                .path(-9.3, 0.6, -8.5, -0.3).path(-6.7, 0.6, -7.5, -0.3).height(1.3));
        b.step(BenchStep.wire("feed")
                .link(-8, -0.9, -8, -2.6, 13649210).height(1.5));
        return b;
    }

    // ===================================================================
    //  Chest plate
    // ===================================================================

    public static BenchSet.Builder chestPlate(BenchSet.Builder b) {
        // The sternum is the only slot without a join. The pecs and abs mirror around -8, and all
        // four of their join points sit at -10.6 or -5.4.
        b.step(BenchStep.place("plates")
                .slot(-8, 0.0, 0, "sternum")
                .slot(-11.4, 1.8, 0, "pec").join(1, -10.6, 1.3, 0.0, 0.0)
                .slot(-4.6, 1.8, 0, "pec").join(1, -5.4, 1.3, 0.0, 0.0)
                .slot(-11.2, -2.4, 0, "ab").join(1, -10.6, -1.7, 0.0, 0.0)
                .slot(-4.8, -2.4, 0, "ab").join(1, -5.4, -1.7, 0.0, 0.0)
                .slot(-8, 4.3, 0, "collar").join(1, -8, 3.0, 0.0, 0.0));
        // The five marks repeat the five join points one for one, so the sternum, which has no
        // join, gets no mark.
        b.step(BenchStep.hammer("shape")
                .mark(-10.6, 1.3).mark(-5.4, 1.3).mark(-10.6, -1.7)
                .mark(-5.4, -1.7).mark(-8, 3.0).hits(2).height(1.8));
        b.step(BenchStep.weld("side_seams")
                .path(-9.3, 2.6, -9.3, -2.5).path(-6.7, 2.6, -6.7, -2.5)
                .speed(3.4).height(1.7));
        b.step(BenchStep.place("socket")
                .slot(-8, 1.75, 0, "socket").slot(-8, -1.6, 0, "chip").height(1.6));
        // The screws mark the corners of a square 0.85 from the socket point (-8, 1.75): 2.6 -
        // 1.75 = 0.85 and 1.75 - 0.9 = 0.85.
        b.step(BenchStep.screw("socket_ring")
                .at(-8.85, 2.6).at(-7.15, 2.6).at(-8.85, 0.9)
                .at(-7.15, 0.9).turns(2).height(2.4));
        // Both links start at the chip point (-8, -1.6) and end 0.7 either side of -8, below the
        // socket.
        b.step(BenchStep.wire("feeds")
                .link(-8, -1.6, -8.7, 0.7, 5219296)
                .link(-8, -1.6, -7.3, 0.7, 14263361).height(2.2));
        return b;
    }

    // ===================================================================
    //  Gauntlets
    // ===================================================================

    public static BenchSet.Builder gauntlets(BenchSet.Builder b) {
        // The forearms have no join. The hand and knuckle joins sit on the same arm lines as their
        // slots, at -10.6 and -5.4.
        b.step(BenchStep.place("shells")
                .slot(-10.6, 1.6, 0, "forearm").slot(-5.4, 1.6, 0, "forearm")
                .slot(-10.6, -2.6, 0, "hand").join(1, -10.6, -1.65, 0.0, 0.0)
                .slot(-5.4, -2.6, 0, "hand").join(1, -5.4, -1.65, 0.0, 0.0)
                .slot(-10.6, -4.6, 0, "knuckle").join(1, -10.6, -3.0, 0.0, 0.0)
                .slot(-5.4, -4.6, 0, "knuckle").join(1, -5.4, -3.0, 0.0, 0.0));
        // The marks repeat the four join points from the shells step.
        b.step(BenchStep.hammer("fit")
                .mark(-10.6, -1.65).mark(-5.4, -1.65).mark(-10.6, -3.0)
                .mark(-5.4, -3.0).hits(2).height(1.5));
        b.step(BenchStep.place("pivots")
                .slot(-10.6, -0.6, 0, "pivot").slot(-5.4, -0.6, 0, "pivot").height(1.5));
        // The first two screws land on the pivot points just placed, and the other two sit at 3.2
        // above the forearms.
        b.step(BenchStep.screw("wrists")
                .at(-10.6, -0.6).at(-5.4, -0.6).at(-10.6, 3.2)
                .at(-5.4, 3.2).turns(2).height(2.4));
        // There is one vertical lead per arm line, from 2.4 down to -1.8. The solder pads that
        // follow sit just below where the leads end.
        b.step(BenchStep.wire("palm_leads")
                .link(-10.6, 2.4, -10.6, -1.8, 5219296)
                .link(-5.4, 2.4, -5.4, -1.8, 5219296).height(2.0));
        b.step(BenchStep.solder("palm_pads")
                .path(-11.1, -1.9, -10.1, -1.9).path(-5.9, -1.9, -4.9, -1.9).height(1.4));
        return b;
    }

    // ===================================================================
    //  Leg plating
    // ===================================================================

    public static BenchSet.Builder legPlating(BenchSet.Builder b) {
        b.step(BenchStep.place("plates")
                .slot(-10.8, 2.6, 0, "thigh").slot(-5.2, 2.6, 0, "thigh")
                .slot(-10.8, -3.0, 0, "shin").join(1, -10.8, -2.6, 0.0, 0.0)
                .slot(-5.2, -3.0, 0, "shin").join(1, -5.2, -2.6, 0.0, 0.0));
        // The marks fall on the thigh slots and the shin join points. This step uses 3 hits, where
        // most hammer steps here use 2.
        b.step(BenchStep.hammer("curve")
                .mark(-10.8, 2.6).mark(-5.2, 2.6).mark(-10.8, -2.6)
                .mark(-5.2, -2.6).hits(3).height(1.7));
        b.step(BenchStep.weld("shin_seams")
                .path(-10.8, -0.6, -10.8, -4.6).path(-5.2, -0.6, -5.2, -4.6)
                .speed(3.4).height(1.4));
        b.step(BenchStep.place("knees")
                .slot(-10.8, 0.1, 0, "knee").slot(-5.2, 0.1, 0, "knee").height(0.4));
        // There are two bolts per knee, placed 0.6 either side of each knee slot.
        b.step(BenchStep.screw("knee_bolts")
                .at(-11.4, 0.1).at(-10.2, 0.1).at(-5.8, 0.1)
                .at(-4.6, 0.1).turns(2).height(1.7));
        return b;
    }

    // ===================================================================
    //  Boot thrusters
    // ===================================================================

    public static BenchSet.Builder bootThrusters(BenchSet.Builder b) {
        // Each shell repeats its sole's point with a lift of 0.5 and has no join.
        b.step(BenchStep.place("boots")
                .slot(-10.8, 0.6, 0, "sole")
                .slot(-5.2, 0.6, 0, "sole")
                .slot(-10.8, 0.6, 0, "shell").lift(0.5)
                .slot(-5.2, 0.6, 0, "shell").lift(0.5));
        // Each path takes eight numbers. Read as four points, they trace three sides of a box
        // around a sole: 1.2 either side of its line (-10.8 or -5.2), from 2.4 down to -1.6, open
        // along 2.4.
        b.step(BenchStep.weld("sole_seams")
                .path(-12.0, 2.4, -12.0, -1.6, -9.6, -1.6, -9.6, 2.4)
                .path(-6.4, 2.4, -6.4, -1.6, -4.0, -1.6, -4.0, 2.4)
                .speed(3.6).height(0.8));
        b.step(BenchStep.place("nozzles")
                .slot(-10.8, -3.9, 0, "nozzle").slot(-5.2, -3.9, 0, "nozzle")
                .slot(-8, -3.9, 0, "igniter"));
        b.step(BenchStep.screw("nozzle_rings")
                .at(-11.6, -3.9).at(-10.0, -3.9).at(-6.0, -3.9)
                .at(-4.4, -3.9).turns(2).height(1.1));
        // The links leave 0.5 either side of the igniter point and end 0.7 above each nozzle.
        b.step(BenchStep.wire("igniters")
                .link(-8.5, -3.9, -10.8, -3.2, 13649210)
                .link(-7.5, -3.9, -5.2, -3.2, 13649210).height(1.2));
        return b;
    }

    // ===================================================================
    //  Repulsor module
    // ===================================================================

    public static BenchSet.Builder repulsorModule(BenchSet.Builder b) {
        // All three parts share the point (-8, 0.0), and the dish and the bobbin each lift by
        // 0.25.
        b.step(BenchStep.place("stack")
                .slot(-8, 0.0, 0, "board")
                .slot(-8, 0.0, 0, "dish").lift(0.25)
                .slot(-8, 0.0, 0, "bobbin").lift(0.25));
        b.step(BenchStep.wrap("coil").around(-8, 0, 1.0).turns(6).height(1.0));
        b.step(BenchStep.solder("coil_taps")
                .path(-9, 0.6, -9.9, 1.2).path(-7, -0.6, -6.1, -1.2).height(0.5));
        // The bezel goes on after the coil taps and before the lens is seated.
        b.step(BenchStep.place("bezel").slot(-8, 0.0, 0, "bezel").height(1.6));
        b.step(BenchStep.insert("lens").seat(-3, -3.6, -8, 0.0, "lens").height(1.7));
        return b;
    }

    // ===================================================================
    //  Mini turret
    // ===================================================================

    public static BenchSet.Builder miniTurret(BenchSet.Builder b) {
        // The barrels' join passes 1.3, which matches their lift. Their join point (-1.9) lies
        // between the mount and the barrels.
        b.step(BenchStep.place("body")
                .slot(-8, 1.2, 0, "mount")
                .slot(-8, 1.2, 0, "receiver").lift(1.25)
                .slot(-8, -3.4, 0, "barrels").lift(1.3).join(1, -8, -1.9, 1.3, 0.0));
        b.step(BenchStep.weld("barrel_clamp")
                .path(-9.1, -0.35, -6.9, -0.35).speed(2.6).height(2.6));
        // There are three bolts around the mount point (-8, 1.2): two sit 1.2 to either side and
        // 0.8 above, and one sits 0.8 below.
        b.step(BenchStep.screw("mount_bolts")
                .at(-9.2, 2.0).at(-6.8, 2.0).at(-8, 0.4).turns(2).height(0.7));
        b.step(BenchStep.place("feed")
                .slot(-10.6, 1.2, 0, "motor").slot(-5.1, 1.2, 0, "drum"));
        b.step(BenchStep.wire("motor_leads")
                .link(-10.6, 1.2, -8.9, 1.6, 14263361)
                .link(-10.6, 0.8, -8.9, 0.8, 13649210).height(2.0));
        // This step runs last and marks the drum point from the feed step, so the two move
        // together.
        b.step(BenchStep.hammer("drum_pin").mark(-5.1, 1.2).hits(3).height(1.7));
        return b;
    }

    // ===================================================================
    //  Laser
    // ===================================================================

    public static BenchSet.Builder laser(BenchSet.Builder b) {
        b.step(BenchStep.place("emitter")
                .slot(-8, 0.4, 0, "fins").slot(-8, 0.4, 0, "tube").lift(0.4)
                .slot(-8, -3.6, 0, "board"));
        // Three parallel traces sit 0.9 apart, each running from -3.0 up to -2.2, just above the
        // board.
        b.step(BenchStep.solder("driver")
                .path(-8.9, -3.0, -8.9, -2.2).path(-8, -3.0, -8, -2.2)
                .path(-7.1, -3.0, -7.1, -2.2).height(0.5));
        // This is the only seat call whose fourth value is 0.3 instead of 0.0.
        b.step(BenchStep.insert("crystal").seat(-3, -3.6, -8, 0.3, "crystal").height(2.0));
        b.step(BenchStep.place("cap").slot(-8, 2.9, 0, "capring").height(0.4));
        // The two screws sit 0.8 either side of the cap ring point (-8, 2.9).
        b.step(BenchStep.screw("cap_screws").at(-8.8, 2.9).at(-7.2, 2.9).turns(3).height(1.5));
        b.step(BenchStep.wire("pump_lead")
                .link(-8, -3.6, -8, -1.6, 13649210).height(1.6));
        return b;
    }

    // ===================================================================
    //  Flare
    // ===================================================================

    public static BenchSet.Builder flare(BenchSet.Builder b) {
        b.step(BenchStep.place("rack")
                .slot(-8, 0.8, 0, "base")
                .slot(-8, 0.8, 0, "rack").lift(0.5));
        b.step(BenchStep.hammer("seat").mark(-9.9, 0.8).mark(-6.1, 0.8).hits(2).height(2.1));
        // The charges sit 1.5 apart, with the middle one on the centerline, and the igniter sits
        // 3.6 below them.
        b.step(BenchStep.place("charges")
                .slot(-9.5, 0.8, 0, "charge").slot(-8, 0.8, 0, "charge")
                .slot(-6.5, 0.8, 0, "charge").slot(-8, -2.8, 0, "igniter").height(1.0));
        // Each link rises from the igniter line at -2.8 to 0.6 below a charge. The middle link
        // uses 14263361, and the outer two use 13649210.
        b.step(BenchStep.wire("igniters")
                .link(-9.2, -2.8, -9.5, 0.2, 13649210)
                .link(-8, -2.8, -8, 0.2, 14263361)
                .link(-6.8, -2.8, -6.5, 0.2, 13649210).height(1.6));
        b.step(BenchStep.screw("base_bolts").at(-10.2, 1.9).at(-5.8, 1.9).turns(2).height(0.7));
        return b;
    }

    // ===================================================================
    //  Uni-beam
    // ===================================================================

    public static BenchSet.Builder unibeam(BenchSet.Builder b) {
        // Three caps surround the center: two mirror 3.9 from -8 at 2.9, and one sits below at
        // -4.2. The chip sits above at 4.4.
        b.step(BenchStep.place("housing")
                .slot(-8, 0.0, 0, "housing")
                .slot(-8, 0.0, 0, "reflector").lift(0.25)
                .slot(-11.9, 2.9, 0, "cap").slot(-4.1, 2.9, 0, "cap")
                .slot(-8, -4.2, 0, "cap").slot(-8, 4.4, 0, "chip"));
        b.step(BenchStep.solder("capacitors")
                .path(-11.4, 2.5, -10.6, 1.9).path(-4.6, 2.5, -5.4, 1.9)
                .path(-8, -3.6, -8, -2.9).height(1.0));
        // The rim weld circles the housing center at radius 2.55.
        b.step(BenchStep.weld("rim").circle(-8, 0, 2.55).speed(3.4).height(1.6));
        b.step(BenchStep.wire("trigger")
                .link(-8.6, 4.4, -10.2, 2.2, 5219296)
                .link(-7.4, 4.4, -5.8, 2.2, 14263361).height(1.7));
        // This is the only seat call whose first value is -2.4 instead of -3.
        b.step(BenchStep.insert("prism").seat(-2.4, -3.6, -8, 0.0, "prism").height(0.9));
        b.step(BenchStep.place("bezel").slot(-8, 0.0, 0, "bezel").height(1.6));
        // The screws sit outside the 2.55 rim: (-10.25, 2.25) is sqrt(2.25² + 2.25²) ≈ 3.18 from
        // the center, and (-8, -2.6) is 2.6 away.
        b.step(BenchStep.screw("bezel_screws")
                .at(-10.25, 2.25).at(-5.75, 2.25).at(-8, -2.6).turns(2).height(2.2));
        return b;
    }
}
