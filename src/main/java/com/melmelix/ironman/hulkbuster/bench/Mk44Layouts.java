/*
 * Builds assembly scripts for four armour sections by appending BenchStep descriptions to a
 * caller-supplied BenchSet.Builder, and holds a table of box sizes for every named piece. Each
 * section method follows the same sequence. Back shells are placed, trued and welded. A rail frame
 * is bolted on, servos are placed and pinned, and systems are placed, wrapped, wired, soldered,
 * filled and given cells. Outer plates are then placed, seated, welded, bolted and sprayed. Piece
 * names passed to slot and seat match BOXES rows of that section's region; names are unique within
 * a region but repeat across regions, such as "rail_l" in regions 0 and 1. The methods share no
 * state other than the builder they are given.
 */
package com.melmelix.ironman.hulkbuster.bench;

import com.melmelix.ironman.bench.BenchSet;
import com.melmelix.ironman.bench.BenchStep;
import com.melmelix.ironman.bench.Tool;

/**
 * Bench layouts for the Mk. 44 parts. Each method adds the build steps of one
 * part to the given builder, in the order they are done, and returns it.
 */
public final class Mk44Layouts {

    /**
     * Private, so the class cannot be instantiated from outside; every member is static.
     */
    private Mk44Layouts() {}

    /**
     * One row per piece: the region (0 helmet, 1 torso, 2 arms, 3 legs), the
     * piece name, then its three box dimensions.
     */
    public static final Object[][] BOXES = {
        // helmet
        {0, "back_l", 0.1031F, 0.1870F, 0.1515F}, {0, "back_r", 0.1031F, 0.1870F, 0.1515F},
        {0, "crown",  0.2062F, 0.2195F, 0.0456F},
        {0, "cheek_l", 0.1031F, 0.2178F, 0.0682F}, {0, "cheek_r", 0.1031F, 0.2178F, 0.0682F},
        {0, "jaw", 0.2062F, 0.2022F, 0.0443F},
        {0, "rail_l", 0.0208F, 0.1868F, 0.1042F}, {0, "rail_r", 0.0208F, 0.1868F, 0.1042F},
        {0, "servo_l", 0.0260F, 0.1868F, 0.0260F}, {0, "servo_r", 0.0260F, 0.1868F, 0.0260F},
        {0, "bus",  0.0625F, 0.1761F, 0.0365F},
        {0, "coil", 0.0365F, 0.1830F, 0.0365F},
        {0, "tank", 0.0313F, 0.1830F, 0.0312F}, {0, "cell", 0.0260F, 0.1868F, 0.0260F},
        // torso
        {1, "back_ul", 0.1269F, 0.2014F, 0.1411F}, {1, "back_ur", 0.1269F, 0.2014F, 0.1411F},
        {1, "back_ll", 0.1288F, 0.1763F, 0.1351F}, {1, "back_lr", 0.1288F, 0.1763F, 0.1351F},
        {1, "chest_l", 0.0910F, 0.2014F, 0.1550F}, {1, "chest_r", 0.0910F, 0.2014F, 0.1550F},
        {1, "core", 0.0721F, 0.1993F, 0.1550F},
        {1, "belly_l", 0.1278F, 0.2000F, 0.1241F}, {1, "belly_r", 0.1278F, 0.2000F, 0.1241F},
        {1, "rail_l", 0.0208F, 0.1175F, 0.1875F}, {1, "rail_r", 0.0208F, 0.1185F, 0.1875F},
        {1, "servo_a_l", 0.0260F, 0.0794F, 0.0260F}, {1, "servo_a_r", 0.0260F, 0.0794F, 0.0260F},
        {1, "servo_b_l", 0.0260F, 0.1182F, 0.0260F}, {1, "servo_b_r", 0.0260F, 0.1182F, 0.0260F},
        {1, "bus",  0.0625F, 0.0696F, 0.0365F},
        {1, "coil", 0.0365F, 0.0559F, 0.0365F},
        {1, "tank_l", 0.0312F, 0.1169F, 0.0312F}, {1, "tank_r", 0.0312F, 0.1169F, 0.0312F},
        {1, "cell", 0.0260F, 0.0738F, 0.0260F},
        // arms
        {2, "upper_shell_l", 0.1268F, 0.1681F, 0.2158F}, {2, "fore_shell_l", 0.1350F, 0.1661F, 0.2148F},
        {2, "upper_shell_r", 0.1268F, 0.1681F, 0.2158F}, {2, "fore_shell_r", 0.1350F, 0.1661F, 0.2148F},
        {2, "upper_plate_l", 0.1268F, 0.1418F, 0.1968F}, {2, "fore_plate_l", 0.1337F, 0.1681F, 0.2153F},
        {2, "upper_plate_r", 0.1268F, 0.1418F, 0.1968F}, {2, "fore_plate_r", 0.1337F, 0.1681F, 0.2153F},
        {2, "rail_a_l", 0.0208F, 0.1481F, 0.1042F}, {2, "rail_a_r", 0.0208F, 0.1481F, 0.1042F},
        {2, "rail_b_l", 0.0208F, 0.1194F, 0.1042F}, {2, "rail_b_r", 0.0208F, 0.1194F, 0.1042F},
        {2, "servo_a_l", 0.0260F, 0.0868F, 0.0260F}, {2, "servo_a_r", 0.0260F, 0.0868F, 0.0260F},
        {2, "servo_b_l", 0.0260F, 0.1441F, 0.0260F}, {2, "servo_b_r", 0.0260F, 0.1444F, 0.0260F},
        {2, "servo_c_l", 0.0260F, 0.0615F, 0.0260F}, {2, "servo_c_r", 0.0260F, 0.0617F, 0.0260F},
        {2, "bus_l", 0.0625F, 0.1174F, 0.0365F}, {2, "bus_r", 0.0625F, 0.1174F, 0.0365F},
        {2, "coil_l", 0.0365F, 0.1225F, 0.0365F}, {2, "coil_r", 0.0365F, 0.1221F, 0.0365F},
        {2, "tank_l", 0.0312F, 0.1573F, 0.0312F}, {2, "tank_r", 0.0312F, 0.1573F, 0.0312F},
        {2, "cell_l", 0.0260F, 0.1568F, 0.0260F}, {2, "cell_r", 0.0260F, 0.1570F, 0.0260F},
        // legs
        {3, "thigh_shell_l", 0.1310F, 0.1685F, 0.2020F}, {3, "shin_shell_l", 0.1230F, 0.1813F, 0.2159F},
        {3, "thigh_shell_r", 0.1310F, 0.1685F, 0.2020F}, {3, "shin_shell_r", 0.1230F, 0.1813F, 0.2159F},
        {3, "thigh_plate_l", 0.1318F, 0.1702F, 0.1921F}, {3, "shin_plate_l", 0.1289F, 0.2720F, 0.2143F},
        {3, "thigh_plate_r", 0.1318F, 0.1702F, 0.1921F}, {3, "shin_plate_r", 0.1289F, 0.2720F, 0.2143F},
        {3, "rail_a_l", 0.0208F, 0.1968F, 0.1042F}, {3, "rail_a_r", 0.0208F, 0.1969F, 0.1042F},
        {3, "rail_b_l", 0.0208F, 0.1258F, 0.1042F}, {3, "rail_b_r", 0.0208F, 0.1258F, 0.1042F},
        {3, "servo_a_l", 0.0260F, 0.1671F, 0.0260F}, {3, "servo_a_r", 0.0260F, 0.1667F, 0.0260F},
        {3, "servo_b_l", 0.0260F, 0.0943F, 0.0260F}, {3, "servo_b_r", 0.0260F, 0.0943F, 0.0260F},
        {3, "servo_c_l", 0.0260F, 0.1266F, 0.0260F}, {3, "servo_c_r", 0.0260F, 0.1266F, 0.0260F},
        {3, "bus_l", 0.0625F, 0.1899F, 0.0365F}, {3, "bus_r", 0.0625F, 0.1932F, 0.0365F},
        {3, "coil_l", 0.0365F, 0.1245F, 0.0365F}, {3, "coil_r", 0.0365F, 0.1245F, 0.0365F},
        {3, "tank_l", 0.0313F, 0.2015F, 0.0313F}, {3, "tank_r", 0.0313F, 0.2016F, 0.0313F},
        {3, "cell_l", 0.0260F, 0.1274F, 0.0260F}, {3, "cell_r", 0.0260F, 0.1273F, 0.0260F},
    };

    /** The helmet: back shells and frame first, then the crown, cheek plates and jaw. */
    public static BenchSet.Builder helmet(BenchSet.Builder b) {
        // Region 0 pieces. Left and right mirror about x = -8.00: the slot x values -10.24 and
        // -5.76 sum to -16, as do the join x values -9.65 and -6.35. The fourth join argument is 0
        // here, and these slots have no lift call.
        b.step(BenchStep.place("shells")
                .slot(-10.24, -1.99, 0, "back_l").from(3.35, 2.98).join(1, -9.65, -2.1, 0, 0)
                .slot(-5.76, -1.99, 0, "back_r").from(7.05, 2.98).join(1, -6.35, -2.1, 0, 0));
        // The four marks lie near the two shell join points, at y values 0.27 below and 0.48 above
        // the join y of -2.1.
        b.step(BenchStep.hammer("true_shells")
                .mark(-6.55, -2.37).mark(-9.85, -2.37).mark(-9.6, -1.62).mark(-6.3, -1.62).hits(3).height(0.26));
        // The first two seams run vertically along the shell join x values -9.65 and -6.35, from y
        // -0.17 to -3.82. The third follows the mirror line x = -8.00.
        b.step(BenchStep.weld("shell_seams")
                .path(-9.65, -0.17, -9.65, -3.82).path(-6.35, -0.17, -6.35, -3.82)
                .path(-8.00, -0.28, -8.00, -3.91).speed(3.2).height(0.36));
        // Both rails share y -2.6. Their from pairs differ only in the first number (2.03 vs
        // 3.10), and the same pairs are reused for the first rails of every other section.
        b.step(BenchStep.place("frame")
                .slot(-10.45, -2.6, 0, "rail_l").from(2.03, 3.73)
                .slot(-5.55, -2.6, 0, "rail_r").from(3.10, 3.73));
        // Each rail gets one bolt at each end: -3.82 and -1.38 are the rail y of -2.6 minus and
        // plus 1.22, placed at the rail x values -10.45 and -5.55.
        b.step(BenchStep.screw("frame_bolts")
                .at(-10.45, -3.82).at(-10.45, -1.38).at(-5.55, -3.82).at(-5.55, -1.38).turns(3).height(3.03));
        // The from pair (2.12, 4.98) also opens the cells seat call later in this method.
        b.step(BenchStep.place("servos").slot(-9.45, -3.98, 0, "servo_l").from(2.12, 4.98)
                .slot(-6.55, -3.98, 0, "servo_r").from(3.35, 4.98));
        // The pin marks reuse the exact servo slot coordinates, so moving a servo means editing
        // both steps.
        b.step(BenchStep.hammer("servo_pins").mark(-9.45, -3.98).mark(-6.55, -3.98).hits(2).height(3.03));
        // Coil and tank are single pieces at x -9.00 and -6.95 and are not mirrored. The wrap and
        // pour steps below reuse these exact coordinates, and the bus sits on the centre line.
        b.step(BenchStep.place("systems")
                .slot(-8.00, -1.10, 0, "bus").from(2.70, 4.82).lift(0.17)
                .slot(-9.00, -2.65, 0, "coil").from(4.68, 4.82).lift(0.06)
                .slot(-6.95, -2.65, 0, "tank").from(6.17, 4.90).lift(0.06));
        // The wrap centre equals the coil slot (-9.00, -2.65). The third argument 0.48 and
        // turns(6) are the same in every section's wrap.
        b.step(BenchStep.wrap("coil").around(-9.00, -2.65, 0.48).turns(6).height(3.03));
        // The first two links end exactly at the servo slots (-9.45, -3.98) and (-6.55, -3.98).
        // Their starts at x -8.8 and -7.2 sit 0.8 either side of the bus x of -8.00. The same four
        // hex values recur as the last link argument across sections.
        b.step(BenchStep.wire("harness")
                .link(-8.8, -1.48, -9.45, -3.98, 0xD9A441)
                .link(-7.2, -1.48, -6.55, -3.98, 0x4FA3E0)
                .link(-8.8, -1.48, -8.90, -2.08, 0xD0453A)
                .link(-7.2, -1.48, -7.05, -2.16, 0xD9A441).height(3.03));
        // Two parallel paths, each 1.5 long, are centred on the bus slot (-8.00, -1.10). x runs
        // from -8.75 to -7.25, and the y values -1.43 and -0.77 are -1.10 minus and plus 0.33.
        // Every section repeats this layout around each bus.
        b.step(BenchStep.solder("terminals").path(-8.75, -1.43, -7.25, -1.43)
                                             .path(-8.75, -0.77, -7.25, -0.77).height(3.03));
        // Pours into the tank slot position (-6.95, -2.65). The 0.42 argument, the tint and
        // flow(35, 80, 0.5) are identical in every section.
        b.step(BenchStep.pour("coolant").into(-6.95, -2.65, 0.42).tint(0x58D8C8).flow(35, 80, 0.5).height(3.03));
        // Seats the cell at (-8.00, -3.84). The leading pair (2.12, 4.98) is the from pair of
        // servo_l.
        b.step(BenchStep.insert("cells").seat(2.12, 4.98, -8.00, -3.84, "cell").lift(0));
        // All three plates use lift 2.99, and the fourth join argument repeats it, so a change to
        // one should be matched in the other. The crown's join y of -0.80 is the y of the top
        // plate seam welded below.
        b.step(BenchStep.place("plates")
                .slot(-8.00, -0.25, 0, "crown").from(5.00, 2.09).lift(2.99).join(15, -8.00, -0.80, 2.99, 0)
                .slot(-10.20, -2.69, 0, "cheek_l").from(3.35, 4.31).lift(2.99).join(15, -9.65, -2.62, 2.99, 0)
                .slot(-5.80, -2.69, 0, "cheek_r").from(7.05, 4.31).lift(2.99).join(15, -6.35, -2.62, 2.99, 0));
        // The jaw goes in after the other plates. It sits on the centre line at y -4.42, the y of
        // the bottom plate seam, with the plates' lift of 2.99.
        b.step(BenchStep.insert("keystone").seat(5.00, 4.69, -8.00, -4.42, "jaw").lift(2.99));
        // The five marks sit at height 6.46, above the 3.03 used by the systems steps. consumes
        // differs per section: (3, 5, 7, 12) here, (4, 6, 8, 13) for the torso, and (4, 6, 8, 14)
        // for arms and legs.
        b.step(BenchStep.hammer("seat_plates").mark(-9.85, -2.23).mark(-7.60, -4.66).mark(-7.35, -0.77)
                .mark(-6.55, -2.23).mark(-8.35, -1.02).hits(2).height(6.46).consumes(3, 5, 7, 12));
        // The top and bottom seams span x -10.80 to -5.20, symmetric about -8.00. The middle rows
        // at y -1.53 and -3.71 are each split at x -8.00 into two halves 3.09 long.
        b.step(BenchStep.weld("plate_seams")
                .path(-10.80, -0.80, -5.20, -0.80).path(-10.80, -4.42, -5.20, -4.42)
                .path(-11.09, -1.53, -8.00, -1.53).path(-8.00, -1.53, -4.91, -1.53)
                .path(-11.09, -3.71, -8.00, -3.71).path(-8.00, -3.71, -4.91, -3.71).speed(3.6).height(6.55));
        // Eight bolts are spread over the plates rather than set at rail ends as the frame bolts
        // are.
        b.step(BenchStep.screw("armour_bolts")
                .at(-9.60, -0.77).at(-8.60, -4.16).at(-6.35, -1.02).at(-10.10, -2.98)
                .at(-6.80, -2.98).at(-9.10, -2.23).at(-5.80, -2.23).at(-7.10, -4.16).turns(3).height(6.47));
        // Three vertical spray passes at x -10.20, -8.00 and -5.80 run alternately down and up,
        // each followed by its own tint. tool(Tool.SPRAY) and noTrace() are set once on the step,
        // which is the last one for the part.
        b.step(BenchStep.solder("paint")
                .path(-10.20, -0.27, -10.20, -4.53).tint(0xCC5B46).path(-8.00, -4.53, -8.00, -0.27).tint(0xCC613F)
                .path(-5.80, -0.27, -5.80, -4.53).tint(0xCC5B46).tool(Tool.SPRAY).noTrace().height(6.46));
        // Returns the same builder object it was given, so calls can be chained, as in
        // arms(torso(b)).
        return b;
    }

    /** The torso: upper and lower back shells, frame and systems, then chest, belly and core plates. */
    public static BenchSet.Builder torso(BenchSet.Builder b) {
        // Region 1. The upper back shells mirror about x = -8.00 (-10.43 + -5.57 = -16). The first
        // join argument is 2 here, against 1 in the helmet.
        b.step(BenchStep.place("shells_upper")
                .slot(-10.43, 2.10, 0, "back_ul").from(3.73, 3.14).join(2, -10.03, 1.66, 0, 0)
                .slot(-5.57, 2.10, 0, "back_ur").from(8.19, 3.14).join(2, -5.97, 1.66, 0, 0));
        // The lower shells carry lift 0.4, which the fourth join argument repeats. Their y of
        // -3.20 puts them below the upper shells at 2.10.
        b.step(BenchStep.place("shells_lower")
                .slot(-10.47, -3.20, 0, "back_ll").from(3.76, 3.24).lift(0.4).join(2, -10.06, -2.76, 0.4, 0)
                .slot(-5.53, -3.20, 0, "back_lr").from(8.28, 3.24).lift(0.4).join(2, -5.94, -2.76, 0.4, 0));
        b.step(BenchStep.hammer("true_shells")
                .mark(-8.92, -1.55).mark(-5.80, 1.46).mark(-9.86, 1.46).mark(-6.80, -1.30).hits(3).height(3.26));
        // The horizontal seam at y -0.60 is split at the centre line into two paths 3.05 long. The
        // vertical seams at x -10.03 and -5.97 follow the upper shell join x. The two centre-line
        // paths end at 0.02 and start again at -0.60.
        b.step(BenchStep.weld("shell_seams")
                .path(-8.00, -0.60, -4.95, -0.60).path(-11.05, -0.60, -8.00, -0.60)
                .path(-10.03, 2.59, -10.03, -0.10).path(-5.97, 2.59, -5.97, -0.10)
                .path(-8.00, 2.27, -8.00, 0.02).path(-8.00, -0.60, -8.00, -1.84).speed(3.2).height(3.28));
        // The rails are centred at y -0.40, between the upper and lower shell rows.
        b.step(BenchStep.place("frame")
                .slot(-10.50, -0.40, 0, "rail_l").from(2.03, 2.40).lift(1.87)
                .slot(-5.50, -0.40, 0, "rail_r").from(3.10, 2.40).lift(1.86));
        // Three bolts per rail: at the rail centre y of -0.40 and 2.55 either side of it, giving
        // -2.95 and 2.15.
        b.step(BenchStep.screw("frame_bolts")
                .at(-10.50, -2.95).at(-10.50, -0.40).at(-10.50, 2.15)
                .at(-5.50, -2.95).at(-5.50, -0.40).at(-5.50, 2.15).turns(3).height(3.79));
        // There are two servo pairs: servo_a at y 2.13 with lift 2.48, and servo_b at y -3.30 with
        // lift 1.86. servo_b reuses the helmet's servo from pairs.
        b.step(BenchStep.place("servos")
                .slot(-9.50, 2.13, 0, "servo_a_l").from(4.58, 4.98).lift(2.48)
                .slot(-6.50, 2.13, 0, "servo_a_r").from(5.82, 4.98).lift(2.48)
                .slot(-9.50, -3.30, 0, "servo_b_l").from(2.12, 4.98).lift(1.86)
                .slot(-6.50, -3.30, 0, "servo_b_r").from(3.35, 4.98).lift(1.86));
        // All four marks equal the servo slot coordinates above.
        b.step(BenchStep.hammer("servo_pins").mark(-9.50, 2.13).mark(-6.50, 2.13)
                .mark(-9.50, -3.30).mark(-6.50, -3.30).hits(2).height(3.79));
        // Bus and coil stay on the centre line x -8.00. The tanks mirror at -9.48 and -6.52.
        b.step(BenchStep.place("systems")
                .slot(-8.00, -0.90, 0, "bus").from(2.70, 4.82).lift(2.64)
                .slot(-8.00, 1.30, 0, "coil").from(4.68, 4.82).lift(2.86)
                .slot(-9.48, -2.18, 0, "tank_l").from(6.17, 4.90).lift(1.88)
                .slot(-6.52, -2.18, 0, "tank_r").from(7.57, 4.90).lift(1.88));
        b.step(BenchStep.wrap("coil").around(-8.00, 1.30, 0.48).turns(6).height(3.79));
        // The first four links end exactly at the four servo slots. The fifth runs along x -8.00
        // towards the coil at y 1.30, stopping at 0.72.
        b.step(BenchStep.wire("harness")
                .link(-8.8, -0.52, -9.50, 2.13, 0xD9A441)
                .link(-7.2, -0.52, -6.50, 2.13, 0x4FA3E0)
                .link(-8.8, -1.28, -9.50, -3.30, 0xD0453A)
                .link(-7.2, -1.28, -6.50, -3.30, 0xD9A441)
                .link(-8.0, -0.52, -8.00, 0.72, 0x4FA3E0)
                .link(-8.8, -1.28, -9.18, -1.78, 0xD0453A)
                .link(-7.2, -1.28, -6.82, -1.78, 0xD9A441).height(3.79));
        // The same two 1.5-long paths are set around the bus at (-8.00, -0.90): -0.90 minus and
        // plus 0.33 gives -1.23 and -0.57.
        b.step(BenchStep.solder("terminals").path(-8.75, -1.23, -7.25, -1.23)
                                             .path(-8.75, -0.57, -7.25, -0.57).height(3.79));
        // Each into is followed by its own tint, while flow and height are given once after both
        // targets.
        b.step(BenchStep.pour("coolant")
                .into(-9.48, -2.18, 0.42).tint(0x58D8C8)
                .into(-6.52, -2.18, 0.42).tint(0x58D8C8).flow(35, 80, 0.5).height(3.79));
        b.step(BenchStep.insert("cells").seat(2.12, 4.98, -8.00, -2.80, "cell").lift(2.57));
        // The chest plates mirror about -8.00 (-11.05 + -4.95 = -16). They share lift 3.22 with
        // their fourth join argument, the belly plates and the core.
        b.step(BenchStep.place("plates_upper")
                .slot(-11.05, 1.67, 0, "chest_l").from(3.16, 2.92).lift(3.22).join(17, -10.61, 1.34, 3.22, 0)
                .slot(-4.95,  1.67, 0, "chest_r").from(6.47, 2.92).lift(3.22).join(17, -5.39, 1.34, 3.22, 0));
        b.step(BenchStep.place("plates_lower")
                .slot(-10.39, -3.56, 0, "belly_l").from(3.75, 3.41).lift(3.22).join(17, -10.05, -3.13, 3.22, 0)
                .slot(-5.61, -3.56, 0, "belly_r").from(8.24, 3.41).lift(3.22).join(17, -5.95, -3.13, 3.22, 0));
        // The core goes in after the chest and belly plates, on the centre line at y 1.34, the
        // same y as the chest plate join points.
        b.step(BenchStep.insert("keystone").seat(2.85, 2.92, -8.00, 1.34, "core").lift(3.22));
        b.step(BenchStep.hammer("seat_plates").mark(-10.14, -3.84).mark(-5.65, 1.37).mark(-10.86, 1.37)
                .mark(-5.80, -3.84).mark(-8.70, 1.37).hits(2).height(6.29).consumes(4, 6, 8, 13));
        b.step(BenchStep.weld("plate_seams")
                .path(-8.00, -1.14, -8.00, -3.23).path(-11.03, -1.14, -9.15, -1.14).path(-6.85, -1.14, -4.97, -1.14)
                .path(-10.61, 2.69, -10.61, 1.03).path(-5.39, 2.48, -5.39, 1.03).path(-9.15, 2.58, -9.15, 1.34).speed(3.6).height(6.33));
        // Ten armour bolts are placed here, against eight in each other section.
        b.step(BenchStep.screw("armour_bolts")
                .at(-6.30, -2.09).at(-7.70, -0.13).at(-9.14, -2.84).at(-10.11, 1.87).at(-4.90, 1.87)
                .at(-9.39, -3.84).at(-8.70, 2.12).at(-6.55, -3.84).at(-10.36, 0.87).at(-5.15, 0.87).turns(3).height(6.36));
        // Four spray passes spaced 2.06 apart run from x -11.09 to -4.91. Each spans y 3.31 to
        // -4.51 and alternates direction.
        b.step(BenchStep.solder("paint")
                .path(-11.09, 3.31, -11.09, -4.51).tint(0xD54148).path(-9.03, -4.51, -9.03, 3.31).tint(0xD44548)
                .path(-6.97, 3.31, -6.97, -4.51).tint(0xD24B48).path(-4.91, -4.51, -4.91, 3.31).tint(0xD5404A).tool(Tool.SPRAY).noTrace().height(6.46));
        // Returns the caller's builder for chaining.
        return b;
    }

    /** Both arms, left and right built side by side. */
    public static BenchSet.Builder arms(BenchSet.Builder b) {
        // Region 2. The upper shell sits at y 2.10 and the forearm shell at y -3.98, each joined
        // at its own x. The forearm shell's lift of 0.03 is repeated in its join.
        b.step(BenchStep.place("shells_left")
                .slot(-10.40, 2.10, 0, "upper_shell_l").from(3.73, 1.95).join(2, -10.40, 1.86, 0, 0)
                .slot(-11.20, -3.98, 0, "fore_shell_l").from(8.32, 1.96).lift(0.03).join(2, -11.20, -3.28, 0.03, 0));
        // The right side mirrors the left: -10.40 with -5.60, and -11.20 with -4.80, each sum to
        // -16. Both sides use the same from pairs, unlike the helmet and torso, where left and
        // right pieces take different ones.
        b.step(BenchStep.place("shells_right")
                .slot(-5.60, 2.10, 0, "upper_shell_r").from(3.73, 1.95).join(2, -5.60, 1.86, 0, 0)
                .slot(-4.80, -3.98, 0, "fore_shell_r").from(8.32, 1.96).lift(0.03).join(2, -4.80, -3.28, 0.03, 0));
        b.step(BenchStep.hammer("true_shells").mark(-5.18, 2.12).mark(-10.91, -3.29).mark(-4.51, -3.29)
                .mark(-9.98, 2.12).hits(3).height(1.40));
        // There is one horizontal seam per side at y -0.72, which lies between the upper shell y
        // of 2.10 and the forearm y of -3.98.
        b.step(BenchStep.weld("shell_seams").path(-6.54, -0.72, -4.00, -0.72).path(-12.00, -0.72, -9.46, -0.72).speed(3.2).height(2.75));
        // rail_a sits beside the upper shells at y 2.30. rail_b sits further out, at x -12.30 and
        // -3.70, level with the forearms at y -3.70, and has a larger lift of 0.78.
        b.step(BenchStep.place("frame")
                .slot(-11.20,  2.30, 0, "rail_a_l").from(2.03, 3.73).lift(0.32)
                .slot(-4.80,   2.30, 0, "rail_a_r").from( 3.10, 3.73).lift(0.32)
                .slot(-12.30, -3.70, 0, "rail_b_l").from( 4.17, 3.73).lift(0.78)
                .slot(-3.70,  -3.70, 0, "rail_b_r").from( 5.23, 3.73).lift(0.78));
        // Two bolts per rail sit at its y plus and minus 1.22: 2.30 gives 1.08 and 3.52, and -3.70
        // gives -4.92 and -2.48.
        b.step(BenchStep.screw("frame_bolts")
                .at(-11.20, 1.08).at(-11.20, 3.52).at(-4.80, 1.08).at(-4.80, 3.52)
                .at(-12.30, -4.92).at(-12.30, -2.48).at(-3.70, -4.92).at(-3.70, -2.48).turns(3).height(2.73));
        // Three servos per side are placed top to bottom: a at y 3.90, b at -0.96 and c at -5.10,
        // each with its own lift.
        b.step(BenchStep.place("servos")
                .slot(-10.20,  3.90, 0, "servo_a_l").from(4.58, 4.98).lift(1.30)
                .slot( -5.80,  3.90, 0, "servo_a_r").from(5.82, 4.98).lift(1.30)
                .slot(-11.07, -0.96, 0, "servo_b_l").from(2.12, 4.98).lift(0.38)
                .slot( -4.93, -0.96, 0, "servo_b_r").from(3.35, 4.98).lift(0.38)
                .slot(-11.10, -5.10, 0, "servo_c_l").from(7.05, 4.98).lift(1.71)
                .slot( -4.90, -5.10, 0, "servo_c_r").from(8.28, 4.98).lift(1.70));
        // The six marks are the six servo slot coordinates.
        b.step(BenchStep.hammer("servo_pins").mark(-10.20, 3.90).mark(-5.80, 3.90).mark(-11.07, -0.96)
                .mark(-4.93, -0.96).mark(-11.10, -5.10).mark(-4.90, -5.10).hits(2).height(2.73));
        // Each arm gets its own bus, coil and tank. The tanks sit at y 0.70, below the buses at
        // 2.66, and have the smallest lift here, 0.17.
        b.step(BenchStep.place("systems")
                .slot(-9.67, 2.66, 0, "bus_l").from(2.70, 4.82).lift(0.81)
                .slot(-6.33, 2.66, 0, "bus_r").from(5.10, 4.82).lift(0.81)
                .slot(-11.00, -3.10, 0, "coil_l").from(7.08, 4.82).lift(0.73)
                .slot( -5.00, -3.10, 0, "coil_r").from(8.65, 4.82).lift(0.74)
                .slot(-9.57, 0.70, 0, "tank_l").from(10.13, 4.90).lift(0.17)
                .slot(-6.43, 0.70, 0, "tank_r").from(11.53, 4.90).lift(0.17));
        // Each wrap is centred on its own coil slot, (-11.00, -3.10) here and (-5.00, -3.10) in
        // the next step.
        b.step(BenchStep.wrap("coil_left").around(-11.00, -3.10, 0.48).turns(6).height(2.73));
        b.step(BenchStep.wrap("coil_right").around(-5.00, -3.10, 0.48).turns(6).height(2.73));
        // Each side has one vertical link from y 3.04 up to its servo_a at 3.90, and one on the
        // tank x from 2.27 down to 1.20, which is 0.50 above the tank slot y of 0.70.
        b.step(BenchStep.wire("harness")
                .link(-10.20,  3.04, -10.20,  3.90, 0xD9A441)
                .link( -9.57,  2.27,  -9.57,  1.20, 0x4FA3E0)
                .link( -5.80,  3.04,  -5.80,  3.90, 0xD0453A)
                .link( -6.43,  2.27,  -6.43,  1.20, 0xD9A441).height(2.73));
        // Two 1.5-long paths per side are centred on each bus: (-10.42 + -8.92) / 2 = -9.67, the
        // bus_l x. The y values 2.33 and 2.99 are the bus y of 2.66 minus and plus 0.33.
        b.step(BenchStep.solder("terminals")
                .path(-10.42, 2.33, -8.92, 2.33).path(-10.42, 2.99, -8.92, 2.99)
                .path( -7.08, 2.33, -5.58, 2.33).path( -7.08, 2.99, -5.58, 2.99).height(2.73));
        b.step(BenchStep.pour("coolant")
                .into(-9.57, 0.70, 0.42).tint(0x58D8C8)
                .into(-6.43, 0.70, 0.42).tint(0x58D8C8).flow(35, 80, 0.5).height(2.73));
        // The cells' leading pairs (2.12, 4.98) and (3.35, 4.98) equal the from pairs of servo_b_l
        // and servo_b_r in this method.
        b.step(BenchStep.insert("cells")
                .seat(2.12, 4.98, -9.90, -1.90, "cell_l").lift(0.18)
                .seat(3.35, 4.98,  -6.10, -1.90, "cell_r").lift(0.18));
        // upper_plate_l joins at (-10.40, 1.86), the same point as upper_shell_l, but with first
        // join argument 17 and the plates' lift of 2.69 repeated in the join.
        b.step(BenchStep.place("plates_left")
                .slot(-10.40, 2.41, 0, "upper_plate_l").from(8.41, 2.25).lift(2.69).join(17, -10.40, 1.86, 2.69, 0)
                .slot(-11.16, -3.71, 0, "fore_plate_l").from(3.84, 1.96).lift(2.69).join(17, -11.16, -3.16, 2.69, 0));
        b.step(BenchStep.place("plates_right")
                .slot(-5.60, 2.41, 0, "upper_plate_r").from(8.41, 2.25).lift(2.69).join(17, -5.60, 1.86, 2.69, 0)
                .slot(-4.84, -3.71, 0, "fore_plate_r").from(3.84, 1.96).lift(2.69).join(17, -4.84, -3.16, 2.69, 0));
        b.step(BenchStep.hammer("seat_plates").mark(-5.43, 1.56).mark(-11.35, -2.66).mark(-10.48, 2.31).mark(-5.28, -2.91)
                .mark(-10.60, -3.16).mark(-10.23, 1.56).mark(-5.68, 2.31).mark(-4.53, -2.66).hits(2).height(4.46).consumes(4, 6, 8, 14));
        // The plate seams run at y -0.50, 0.22 above the shell seams at -0.72.
        b.step(BenchStep.weld("plate_seams").path(-6.78, -0.50, -3.77, -0.50).path(-12.23, -0.50, -9.42, -0.50).speed(3.6).height(3.63));
        b.step(BenchStep.screw("armour_bolts")
                .at(-6.03, -3.41).at(-11.23, 2.06).at(-9.73, 2.56).at(-12.10, -2.41)
                .at(-4.93,  2.56).at(-3.78, -2.41).at(-6.43, 2.31).at(-10.10, -2.66).turns(3).height(4.51));
        // Four passes spaced 2.68 apart run from x -12.02 to -3.98. The outer pair share one tint
        // value and the inner pair another. In y they run from 4.72 to -6.12, past the top servo
        // at 3.90 and the bottom one at -5.10.
        b.step(BenchStep.solder("paint")
                .path(-12.02, 4.72, -12.02, -6.12).tint(0xC37734).path(-9.34, -6.12, -9.34, 4.72).tint(0xD92A4E)
                .path(-6.66,  4.72,  -6.66, -6.12).tint(0xD92A4E).path(-3.98, -6.12, -3.98, 4.72).tint(0xC37734).tool(Tool.SPRAY).noTrace().height(5.01));
        // Returns the caller's builder for chaining.
        return b;
    }

    /** Both legs, left and right built side by side. */
    public static BenchSet.Builder legs(BenchSet.Builder b) {
        // Region 3. The thigh shell's lift of 0.20 is repeated in its join. The shin shell has no
        // lift call, and its fourth join argument is 0.
        b.step(BenchStep.place("shells_left")
                .slot(-10.39, 1.99, 0, "thigh_shell_l").from(8.13, 2.17).lift(0.20).join(2, -10.39, 1.29, 0.20, 0)
                .slot(-11.03, -3.85, 0, "shin_shell_l").from(3.67, 1.95).join(2, -11.03, -3.15, 0, 0));
        // The right side mirrors the left: -10.39 with -5.61, and -11.03 with -4.97, each sum to
        // -16.
        b.step(BenchStep.place("shells_right")
                .slot(-5.61, 1.99, 0, "thigh_shell_r").from(8.13, 2.17).lift(0.20).join(2, -5.61, 1.29, 0.20, 0)
                .slot(-4.97, -3.85, 0, "shin_shell_r").from(3.67, 1.95).join(2, -4.97, -3.15, 0, 0));
        b.step(BenchStep.hammer("true_shells").mark(-5.26, 0.57).mark(-11.04, -2.90).mark(-10.03, 0.57)
                .mark(-4.99, -2.90).hits(3).height(1.55));
        b.step(BenchStep.weld("shell_seams").path(-12.08, -0.82, -9.66, -0.82).path(-6.34, -0.82, -4.12, -0.82).speed(3.2).height(2.04));
        // rail_b has lift 1.44, well above rail_a's 0.30.
        b.step(BenchStep.place("frame")
                .slot(-11.40,   2.00, 0, "rail_a_l").from( 2.03, 3.73).lift(0.30)
                .slot( -4.60,   2.00, 0, "rail_a_r").from( 3.10, 3.73).lift(0.30)
                .slot(-12.10,  -3.60, 0, "rail_b_l").from( 4.17, 3.73).lift(1.44)
                .slot( -3.90,  -3.60, 0, "rail_b_r").from( 5.23, 3.73).lift(1.44));
        // Bolts sit at each rail y plus and minus 1.22: 2.00 gives 0.78 and 3.22, and -3.60 gives
        // -4.82 and -2.38.
        b.step(BenchStep.screw("frame_bolts")
                .at(-11.40, 0.78).at(-11.40, 3.22).at(-4.60, 0.78).at(-4.60, 3.22)
                .at(-12.10, -4.82).at(-12.10, -2.38).at(-3.90, -4.82).at(-3.90, -2.38).turns(3).height(3.49));
        // The from pairs are reassigned compared with arms. servo_a takes (7.05, 4.98), which arms
        // give servo_c, and servo_c takes (2.12, 4.98), which arms give servo_b.
        b.step(BenchStep.place("servos")
                .slot(-10.40, 3.30, 0, "servo_a_l").from(7.05, 4.98).lift(0.78)
                .slot( -5.60, 3.30, 0, "servo_a_r").from(8.28, 4.98).lift(0.78)
                .slot(-10.70, -0.70, 0, "servo_b_l").from(4.58, 4.98).lift(1.94)
                .slot( -5.30, -0.70, 0, "servo_b_r").from(5.82, 4.98).lift(1.94)
                .slot(-10.90, -4.60, 0, "servo_c_l").from(2.12, 4.98).lift(1.43)
                .slot( -5.10, -4.60, 0, "servo_c_r").from(3.35, 4.98).lift(1.43));
        b.step(BenchStep.hammer("servo_pins").mark(-10.40, 3.30).mark(-5.60, 3.30).mark(-10.70, -0.70)
                .mark(-5.30, -0.70).mark(-10.90, -4.60).mark(-5.10, -4.60).hits(2).height(3.49));
        // The tanks sit at y 2.79, above the buses at 1.40, whereas in arms they sit below.
        b.step(BenchStep.place("systems")
                .slot(-9.80, 1.40, 0, "bus_l").from(2.70, 4.82).lift(0.41)
                .slot( -6.20, 1.40, 0, "bus_r").from(5.10, 4.82).lift(0.36)
                .slot(-10.80, -2.90, 0, "coil_l").from(7.08, 4.82).lift(1.46)
                .slot( -5.20, -2.90, 0, "coil_r").from(8.65, 4.82).lift(1.46)
                .slot(-9.27,  2.79, 0, "tank_l").from(10.13, 4.90).lift(0.23)
                .slot(-6.73,  2.79, 0, "tank_r").from(11.53, 4.90).lift(0.23));
        // The wrap centre equals the coil_l slot (-10.80, -2.90). The next step does the same for
        // coil_r.
        b.step(BenchStep.wrap("coil_left").around(-10.80, -2.90, 0.48).turns(6).height(3.49));
        b.step(BenchStep.wrap("coil_right").around(-5.20, -2.90, 0.48).turns(6).height(3.49));
        // On each side one shared start point, (-10.60, 1.02) on the left and (-5.40, 1.02) on the
        // right (summing to -16), feeds three links. These go to servo_b, to servo_c, and to a
        // point 0.58 above the coil. Links from y 1.78 reach servo_a and stop 0.50 below the tank.
        b.step(BenchStep.wire("harness")
                .link(-10.40, 1.78, -10.40, 3.30, 0xD9A441)
                .link(-10.60, 1.02, -10.70, -0.70, 0x4FA3E0)
                .link(-10.60, 1.02, -10.90, -4.60, 0xD0453A)
                .link(-10.60, 1.02, -10.77, -2.32, 0xD9A441)
                .link( -9.27, 1.78,  -9.27,  2.29, 0x4FA3E0)
                .link( -5.60, 1.78,  -5.60,  3.30, 0xD0453A)
                .link( -5.40, 1.02,  -5.30, -0.70, 0xD9A441)
                .link( -5.40, 1.02,  -5.10, -4.60, 0x4FA3E0)
                .link( -5.40, 1.02,  -5.23, -2.32, 0xD0453A)
                .link( -6.73, 1.78,  -6.73,  2.29, 0xD9A441).height(3.49));
        // The paths are centred on the buses at x -9.80 and -6.20. The y values 1.07 and 1.73 are
        // the bus y of 1.40 minus and plus 0.33.
        b.step(BenchStep.solder("terminals")
                .path(-10.55, 1.07, -9.05, 1.07).path(-10.55, 1.73, -9.05, 1.73)
                .path( -6.95, 1.07, -5.45, 1.07).path( -6.95, 1.73, -5.45, 1.73).height(3.49));
        b.step(BenchStep.pour("coolant")
                .into(-9.27, 2.79, 0.42).tint(0x58D8C8)
                .into(-6.73, 2.79, 0.42).tint(0x58D8C8).flow(35, 80, 0.5).height(3.49));
        // The leading pairs match the from pairs of servo_c_l and servo_c_r in this method.
        b.step(BenchStep.insert("cells")
                .seat(2.12, 4.98, -9.60, -1.80, "cell_l").lift(1.41)
                .seat(3.35, 4.98,  -6.40, -1.80, "cell_r").lift(1.41));
        // The shin plate joins at y -3.15, the same y as the shin shell's join. The thigh plate
        // joins at 1.53, above the thigh shell's 1.29. Both plates use lift 2.90, repeated in the
        // join.
        b.step(BenchStep.place("plates_left")
                .slot(-10.35, 2.08, 0, "thigh_plate_l").from(8.34, 2.33).lift(2.90).join(17, -10.35, 1.53, 2.90, 0)
                .slot(-10.92, -3.70, 0, "shin_plate_l").from(3.76, 1.97).lift(2.90).join(17, -10.92, -3.15, 2.90, 0));
        b.step(BenchStep.place("plates_right")
                .slot(-5.65, 2.08, 0, "thigh_plate_r").from(8.34, 2.33).lift(2.90).join(17, -5.65, 1.53, 2.90, 0)
                .slot(-5.08, -3.70, 0, "shin_plate_r").from(3.76, 1.97).lift(2.90).join(17, -5.08, -3.15, 2.90, 0));
        b.step(BenchStep.hammer("seat_plates").mark(-6.31, 0.40).mark(-11.28, -3.17).mark(-4.70, -2.92)
                .mark(-11.01, 0.40).mark(-5.45, -3.17).mark(-10.53, -2.92).hits(2).height(5.71).consumes(4, 6, 8, 14));
        // The horizontal seams run at y -0.63. The vertical seams follow the shin plate x values
        // -10.92 and -5.08, from y -0.22 to -3.05.
        b.step(BenchStep.weld("plate_seams").path(-12.25, -0.63, -9.05, -0.63).path(-6.95, -0.63, -3.75, -0.63)
                .path(-10.92, -0.22, -10.92, -3.05).path(-5.08, -0.22, -5.08, -3.05).speed(3.6).height(6.07));
        b.step(BenchStep.screw("armour_bolts")
                .at(-4.81, 0.40).at(-9.76, 0.15).at(-4.45, -3.67).at(-10.28, -3.67)
                .at(-5.56, 0.15).at(-5.70, -2.42).at(-11.53, -2.42).at(-11.76, 0.65).turns(3).height(5.79));
        // Four passes spaced 2.50 apart run from x -11.75 to -4.25, over y 4.00 to -6.00. Height
        // 7.32 is the highest used in this method.
        b.step(BenchStep.solder("paint")
                .path(-11.75, 4.00, -11.75, -6.00).tint(0xD05346).path(-9.25, -6.00, -9.25, 4.00).tint(0xD82C4F)
                .path(-6.75,  4.00,  -6.75, -6.00).tint(0xD82C4F).path(-4.25, -6.00, -4.25, 4.00).tint(0xD05245).tool(Tool.SPRAY).noTrace().height(7.32));
        // Returns the caller's builder for chaining.
        return b;
    }
}
