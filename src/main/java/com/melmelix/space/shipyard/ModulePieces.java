/*
 * Builds, once at class initialisation, a fixed name-keyed table of small box models and exposes
 * it for lookup. The static block calls addPiece for each model, passing rows made by box, which
 * turns the double literals and a material index into one seven-float row per box. addPiece wraps
 * those rows in a Piece and stores it in an insertion-ordered map. Callers read pieces through get
 * or all, and can ask a Piece for its extent, a bounding size measured about its own local origin.
 */
package com.melmelix.space.shipyard;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registry of module pieces: small 3D shapes, each built from a handful of
 * axis-aligned boxes, looked up by name.
 *
 * <p>Each piece's {@link Piece#boxes()} are rows of
 * {@code {x0, y0, z0, x1, y1, z1, material}}, where the material is one of the
 * indices {@link #PAINT} … {@link #TRIM}.</p>
 */
public final class ModulePieces {

    /** Material indices, stored in the last slot of each box row. */
    public static final int PAINT = 0, STEEL = 1, COPPER = 2, GLOW = 3, GLASS = 4, BRASS = 5, TRIM = 6;

    /**
     * One registered piece.
     *
     * @param name the name the piece is registered under.
     * @param boxes one float row per box — {@code {x0, y0, z0, x1, y1, z1, material}}.
     * @param placeX the piece's default placement offset along X.
     * @param placeZ the piece's default placement offset along Z.
     */
    public record Piece(String name, float[][] boxes, float placeX, float placeZ) {
        /** Largest absolute x, highest top y and largest absolute z over all boxes, as {@code {hx, h, hz}}. */
        public float[] extent() {
            // Each bound starts at zero, so a piece with no boxes reports {0, 0, 0}, and the
            // height can never come out negative.
            float hx = 0, hz = 0, h = 0;
            for (float[] b : boxes) {
                // Taking the absolute value of both x ends gives a half-width about the local
                // origin rather than a min–max span, and placeX is not added. For eng_casing the
                // widest rows reach ±3.25, so hx is 3.25.
                hx = Math.max(hx, Math.max(Math.abs(b[0]), Math.abs(b[3])));
                // The same rule on z uses slots 2 and 5; for eng_casing the row reaching z = -4.5
                // wins, giving hz = 4.5.
                hz = Math.max(hz, Math.max(Math.abs(b[2]), Math.abs(b[5])));
                // Only slot 4, the top y, is read, and the bottom in slot 1 never enters the
                // result. eng_casing's TRIM row topping out at 5.3 gives h = 5.3, so its extent is
                // {3.25, 5.3, 4.5}.
                h = Math.max(h, b[4]);
            }
            return new float[]{hx, h, hz};
        }
    }

    /** All registered pieces by name, in registration order. */
    private static final Map<String, Piece> ALL = new LinkedHashMap<>();

    static {
        // ALL is declared above this block, so its initialiser runs first in textual order; moving
        // the field below the block would leave it null when addPiece runs. The order of calls
        // here is the order all() iterates in.
        addPiece("eng_casing",    0.0, -0.5,
                 box(-3.0, 0.0, -3.5, 3.0, 5.0, 3.5, PAINT),
                 box(-3.25, 0.4, -2.5, 3.25, 4.6, -1.5, STEEL),
                 box(-3.25, 0.4, 1.0, 3.25, 4.6, 2.0, STEEL),
                 box(-2.0, 1.0, -4.5, 2.0, 4.0, -3.5, STEEL),
                 box(-2.5, 5.0, -3.0, 2.5, 5.3, 3.0, TRIM));
        addPiece("eng_bell",      0.0, 4.5,
                 box(-2.5, 0.3, -1.5, 2.5, 4.7, -0.5, STEEL),
                 box(-3.0, 0.0, -0.5, 3.0, 5.0, 1.5, STEEL),
                 box(-2.4, 0.6, 1.5, 2.4, 4.4, 1.7, STEEL),
                 box(-2.0, 0.9, 1.6, 2.0, 4.1, 1.8, GLOW));
        // eng_fin_l and eng_fin_r share identical box rows and differ only in the sign of placeX,
        // so one shape serves both sides.
        addPiece("eng_fin_l",     -3.9, -0.5,
                 box(-0.75, 0.0, -2.5, 0.75, 3.5, 2.5, PAINT),
                 box(-0.8, 3.5, -2.0, 0.8, 3.8, 2.0, TRIM));
        addPiece("eng_fin_r",     3.9, -0.5,
                 box(-0.75, 0.0, -2.5, 0.75, 3.5, 2.5, PAINT),
                 box(-0.8, 3.5, -2.0, 0.8, 3.8, 2.0, TRIM));
        // Integer and decimal literals can be mixed here because box takes doubles.
        addPiece("eng_injector", 0.0, -0.5,
                box(-1, 0, -1, 1, 1.4, 1, BRASS),
                box(-0.6, 1.4, -0.6, 0.6, 2.0, 0.6, GLOW));

        addPiece("rx_housing",    0.0, 0.0,
                 box(-4, 0, -4, 4, 3, 4, STEEL),
                 box(-4.3, 0, -4.3, -2.8, 3.4, -2.8, PAINT),
                 box(2.8, 0, -4.3, 4.3, 3.4, -2.8, PAINT),
                 box(-4.3, 0, 2.8, -2.8, 3.4, 4.3, PAINT),
                 box(2.8, 0, 2.8, 4.3, 3.4, 4.3, PAINT));
        // Four rows form a square frame. The front and back rows span the full x width, while the
        // side rows cover only z from -2 to 2, so no corner is covered twice and a 4 by 4 hole
        // stays open at the centre.
        addPiece("rx_ring",       0.0, 0.0,
                 box(-3, 0, -3, 3, 1.4, -2, COPPER),
                 box(-3, 0, 2, 3, 1.4, 3, COPPER),
                 box(-3, 0, -2, -2, 1.4, 2, COPPER),
                 box(2, 0, -2, 3, 1.4, 2, COPPER));
        addPiece("rx_core",       0.0, 0.0,
                 box(-1.5, 0, -1.5, 1.5, 3, 1.5, GLASS),
                 box(-1, 0.5, -1, 1, 2.5, 1, GLOW));
        addPiece("rx_cap",        0.0, 0.0,
                 box(-3.6, 0, -3.6, 3.6, 0.8, 3.6, PAINT),
                 box(-1.8, 0.8, -1.8, 1.8, 1.3, 1.8, TRIM),
                 box(-1.2, 0.2, -1.2, 1.2, 1.4, 1.2, GLOW));

        addPiece("pl_ribs",       0.0, 0.0,
                 box(-5, 0, -4.5, 5, 1, -3.5, STEEL),
                 box(-5, 0, -0.5, 5, 1, 0.5, STEEL),
                 box(-5, 0, 3.5, 5, 1, 4.5, STEEL),
                 box(-0.5, 0, -4.5, 0.5, 1, 4.5, STEEL));
        // The two sheets carry their TRIM strip on opposite edges. With offsets of -2.5 and 2.5, a
        // sheet's local x range of -2.5 to 2.5 lands on -5 to 0 and on 0 to 5 once the offset is
        // added, which together match the -5 to 5 span of pl_ribs.
        addPiece("pl_sheet_a",    -2.5, 0.0,
                 box(-2.5, 0, -5, 2.5, 1, 5, PAINT),
                 box(-2.5, 1, -5, -2.2, 1.2, 5, TRIM));
        addPiece("pl_sheet_b",    2.5, 0.0,
                 box(-2.5, 0, -5, 2.5, 1, 5, PAINT),
                 box(2.2, 1, -5, 2.5, 1.2, 5, TRIM));

        addPiece("sh_base",       0.0, 0.0,
                 box(-4, 0, -4, 4, 2, 4, STEEL),
                 box(-3, 2, -3, 3, 3, 3, PAINT));
        addPiece("sh_emitter",    0.0, 0.0,
                 box(-3.5, 0, -3.5, 3.5, 1, 3.5, PAINT),
                 box(-4.5, 1, -1, 4.5, 2, 1, TRIM),
                 box(-1, 1, -4.5, 1, 2, 4.5, TRIM),
                 box(-0.8, 1, -0.8, 0.8, 2.6, 0.8, BRASS));
        addPiece("sh_crystal",    0.0, 0.0,
                 box(-1, 0, -1, 1, 3, 1, GLASS),
                 box(-0.5, 0.4, -0.5, 0.5, 2.6, 0.5, GLOW));

        // The base slab ends at y = 1, where the four corner posts begin, so the posts sit on the
        // slab without overlapping it.
        addPiece("cg_frame",      0.0, 0.0,
                 box(-5, 0, -4, 5, 1, 4, STEEL),
                 box(-5, 1, -4, -4, 6, -3, STEEL),
                 box(4, 1, -4, 5, 6, -3, STEEL),
                 box(-5, 1, 3, -4, 6, 4, STEEL),
                 box(4, 1, 3, 5, 6, 4, STEEL));
        // As with the fins, both panels use the same rows and are mirrored only through placeX of
        // -4.5 and 4.5.
        addPiece("cg_panel_l",    -4.5, 0.0,
                 box(-0.5, 0, -3, 0.5, 5, 3, PAINT),
                 box(-0.6, 2, -2, 0.6, 3, 2, TRIM));
        addPiece("cg_panel_r",    4.5, 0.0,
                 box(-0.5, 0, -3, 0.5, 5, 3, PAINT),
                 box(-0.6, 2, -2, 0.6, 3, 2, TRIM));
        addPiece("cg_lid",        0.0, 0.0,
                 box(-5, 0, -4, 5, 1, 4, PAINT),
                 box(-1.5, 1, -3, 1.5, 1.4, 3, BRASS));

        addPiece("jd_cradle",     0.0, 0.0,
                 box(-5, 0, -3, 5, 1.5, 3, STEEL),
                 box(-5, 1.5, -1, -3.5, 4, 1, PAINT),
                 box(3.5, 1.5, -1, 5, 4, 1, PAINT));
        // Two uprights plus a top and a bottom bar outline an opening from z -2.2 to 2.2 and y 0.8
        // to 5.2. jd_ring_b repeats the same rows, placed at +1.8 instead of -1.8.
        addPiece("jd_ring_a",     -1.8, 0.0,
                 box(-0.6, 0, -3, 0.6, 6, -2.2, TRIM),
                 box(-0.6, 0, 2.2, 0.6, 6, 3, TRIM),
                 box(-0.6, 5.2, -3, 0.6, 6, 3, TRIM),
                 box(-0.6, 0, -3, 0.6, 0.8, 3, TRIM));
        addPiece("jd_ring_b",     1.8, 0.0,
                 box(-0.6, 0, -3, 0.6, 6, -2.2, TRIM),
                 box(-0.6, 0, 2.2, 0.6, 6, 3, TRIM),
                 box(-0.6, 5.2, -3, 0.6, 6, 3, TRIM),
                 box(-0.6, 0, -3, 0.6, 0.8, 3, TRIM));
        addPiece("jd_heart",      0.0, 0.0,
                 box(-1.2, 0, -1.2, 1.2, 2.4, 1.2, GLASS),
                 box(-0.7, 0.5, -0.7, 0.7, 1.9, 0.7, GLOW));

        addPiece("lz_body",       0.0, -2.0,
                 box(-2.5, 0, -3, 2.5, 3, 3, PAINT),
                 box(-2.7, 0.5, -1, 2.7, 2.5, 0, STEEL),
                 box(-1.5, 3, -2, 1.5, 3.4, 1, TRIM));
        // The GLOW row spans z 3.4 to 3.6, so it reaches 0.1 past the PAINT collar's front face at
        // 3.5.
        addPiece("lz_barrel",     0.0, 3.5,
                 box(-1, 0.8, -2.5, 1, 2.4, 3.5, STEEL),
                 box(-1.4, 0.5, 2.5, 1.4, 2.7, 3.5, PAINT),
                 box(-0.6, 1.1, 3.4, 0.6, 2.1, 3.6, GLOW));
        addPiece("lz_lens",       0.0, -2.0,
                 box(-1, 0, -1, 1, 1, 1, GLASS),
                 box(-0.5, 0.2, -0.5, 0.5, 0.9, 0.5, GLOW));

        addPiece("cn_breech",     0.0, -3.0,
                 box(-3, 0, -2.5, 3, 4, 2.5, STEEL),
                 box(-3.2, 1, -1.5, 3.2, 3, 0.5, BRASS));
        addPiece("cn_barrel",     0.0, 2.5,
                 box(-1.4, 0.6, -3, 1.4, 3.4, 4, STEEL),
                 box(-1.8, 0.3, 3, 1.8, 3.7, 4.2, STEEL));
        addPiece("cn_shroud",     0.0, 1.5,
                 box(-2.4, 0, -2, 2.4, 1, 2, PAINT),
                 box(-2.4, 3.2, -2, 2.4, 4.2, 2, PAINT),
                 box(-2.4, 1, -2, -1.8, 3.2, 2, PAINT),
                 box(1.8, 1, -2, 2.4, 3.2, 2, PAINT));

        addPiece("ms_pod",        0.0, 0.0,
                 box(-4, 0, -4, 4, 1.5, 4, PAINT),
                 box(-4, 1.5, -4, -3, 5, 4, PAINT),
                 box(3, 1.5, -4, 4, 5, 4, PAINT));
        // The last four rows are thin GLOW faces from z 3.5 to 3.7, one in front of each of the
        // four STEEL boxes above. Each is inset from its box's x and y edges, for example x -2.4
        // to -0.8 against -2.8 to -0.4.
        addPiece("ms_tubes",      0.0, 0.0,
                 box(-2.8, 1.6, -3.5, -0.4, 3.2, 3.5, STEEL),
                 box(0.4, 1.6, -3.5, 2.8, 3.2, 3.5, STEEL),
                 box(-2.8, 3.4, -3.5, -0.4, 5.0, 3.5, STEEL),
                 box(0.4, 3.4, -3.5, 2.8, 5.0, 3.5, STEEL),
                 box(-2.4, 2.0, 3.5, -0.8, 2.8, 3.7, GLOW),
                 box(0.8, 2.0, 3.5, 2.4, 2.8, 3.7, GLOW),
                 box(-2.4, 3.8, 3.5, -0.8, 4.6, 3.7, GLOW),
                 box(0.8, 3.8, 3.5, 2.4, 4.6, 3.7, GLOW));
        addPiece("ms_seeker",     0.0, -5.0,
                 box(-1.5, 0, -1, 1.5, 2, 1, BRASS),
                 box(-1, 0.4, 1, 1, 1.6, 1.4, GLASS));

        addPiece("tr_base",       0.0, 0.0,
                 box(-4.5, 0, -4.5, 4.5, 1.5, 4.5, STEEL),
                 box(-3.5, 1.5, -3.5, 3.5, 2, 3.5, BRASS));
        addPiece("tr_ring",       0.0, 0.0,
                 box(-3.5, 0, -3.5, 3.5, 2.5, 3.5, PAINT),
                 box(-2.5, 2.5, -2.5, 2.5, 3, 2.5, TRIM));
        // Each GLOW tip spans z 4.9 to 5.1 and so straddles the end of its STEEL barrel at z =
        // 5.0.
        addPiece("tr_guns",       0.0, 1.0,
                 box(-2.6, 0.0, -1.5, -1.2, 1.4, 5.0, STEEL),
                 box(1.2, 0.0, -1.5, 2.6, 1.4, 5.0, STEEL),
                 box(-1.2, 0.0, -2.0, 1.2, 1.8, 1.0, PAINT),
                 box(-2.3, 0.3, 4.9, -1.5, 1.1, 5.1, GLOW),
                 box(1.5, 0.3, 4.9, 2.3, 1.1, 5.1, GLOW));

        addPiece("mn_body",       0.0, -2.0,
                 box(-3, 0, -3, 3, 3.5, 3, PAINT),
                 box(-3.2, 0.5, -2, 3.2, 3, -1, STEEL),
                 box(-3.2, 0.5, 1, 3.2, 3, 2, STEEL));
        addPiece("mn_emitter",    0.0, 3.5,
                 box(-1.8, 0.4, -2.5, 1.8, 3.2, 2, STEEL),
                 box(-2.3, 0, 2, 2.3, 3.6, 3, BRASS),
                 box(-1.2, 1, 2.9, 1.2, 2.6, 3.1, GLOW));
        addPiece("mn_focus",      0.0, -2.0,
                 box(-1.2, 0, -1.2, 1.2, 1.6, 1.2, GLASS),
                 box(-0.6, 0.3, -0.6, 0.6, 1.3, 0.6, GLOW));

        // The base slab, the corner posts from y 1 to 6 and the top slab from 6 to 6.8 stack end
        // to end, so extent() reports h = 6.8 for this piece.
        addPiece("qc_cage",       0.0, 0.0,
                 box(-3, 0, -3, 3, 1, 3, STEEL),
                 box(-3, 1, -3, -2.2, 6, -2.2, BRASS),
                 box(2.2, 1, -3, 3, 6, -2.2, BRASS),
                 box(-3, 1, 2.2, -2.2, 6, 3, BRASS),
                 box(2.2, 1, 2.2, 3, 6, 3, BRASS),
                 box(-3, 6, -3, 3, 6.8, 3, STEEL));
        addPiece("qc_cell",       0.0, 0.0,
                 box(-1.4, 0, -1.4, 1.4, 3.6, 1.4, GLASS),
                 box(-0.8, 0.5, -0.8, 0.8, 3.1, 0.8, GLOW));
    }

    /**
     * Each coordinate is narrowed from double to float, and the material index is widened into the
     * seventh float slot, so readers have to cast slot 6 back to int. The indices 0 to 6 are
     * exactly representable as floats.
     */
    private static float[] box(double x0, double y0, double z0, double x1, double y1, double z1, int material) {
        return new float[]{(float) x0, (float) y0, (float) z0, (float) x1, (float) y1, (float) z1, material};
    }

    private static void addPiece(String id, double px, double pz, float[]... boxes) {
        // The id is used both as the map key and as the record's name. A repeated id would replace
        // the earlier Piece but keep its original position in the LinkedHashMap order. The varargs
        // array is stored in the record as it was passed.
        ALL.put(id, new Piece(id, boxes, (float) px, (float) pz));
    }

    /** Looks a piece up by name, or returns {@code null} when nothing is registered under that name. */
    public static Piece get(String id) { return ALL.get(id); }

    /** Every registered piece, in registration order. */
    public static Map<String, Piece> all() { return ALL; }

    /**
     * The private constructor blocks instantiation, because the class holds only static members.
     */
    private ModulePieces() {}
}
