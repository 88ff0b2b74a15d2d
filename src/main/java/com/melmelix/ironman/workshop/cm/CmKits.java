package com.melmelix.ironman.workshop.cm;

import org.joml.Matrix4f;

/**
 * The bench kits of the completion sets whose pieces follow a real model: the quantum belt, cut
 * from the belt model's cubes, and the gamma unit, from the gamma device model's boxes. Also the
 * vibranium shield's paint-band rings.
 */
public final class CmKits {
    private CmKits() {}

    /**
     * The quantum belt, standing upright on the bench as worn: model y runs down, so it is
     * flipped, with the belt's bottom edge (y 12.5) on the bench.
     */
    public static final BenchKit BELT = new BenchKit(CmSets.BELT, 64, 32,
            new Matrix4f().translate(0f, 12.5f, 0f).scale(1f, -1f, 1f));

    static {
        // Cube indices follow the belt model's cube order.
        BELT.cut("strap", new int[] {0}, BenchKit.box(0, 0, -4.35f, 9.6f, -2.35f, 8.7f, 1.9f, 4.7f));
        BELT.cut("plate_fr", new int[] {5}, BenchKit.box(0, 0, -4.65f, 9.0f, -2.7f, 2.65f, 3.35f, 1.7f));
        BELT.cut("plate_fl", new int[] {6}, BenchKit.box(0, 0, 2.0f, 9.0f, -2.7f, 2.65f, 3.35f, 1.7f));
        BELT.cut("plate_br", new int[] {9}, BenchKit.box(0, 0, -4.65f, 9.0f, 1.0f, 3.4f, 3.35f, 1.7f));
        BELT.cut("plate_bl", new int[] {10}, BenchKit.box(0, 0, 1.25f, 9.0f, 1.0f, 3.4f, 3.35f, 1.7f));
        BELT.cut("buckle", new int[] {1, 2, 3},
                BenchKit.box(0, 0, -1.5f, 9.0f, -3.2f, 3.0f, 3.0f, 0.85f),
                BenchKit.box(0, 0, -1.0f, 8.5f, -3.1f, 2.0f, 0.5f, 0.75f),
                BenchKit.box(0, 0, -1.0f, 12.0f, -3.1f, 2.0f, 0.5f, 0.75f));
        BELT.cut("bar_r", new int[] {7}, BenchKit.box(0, 0, -2.0f, 9.75f, -2.6f, 0.5f, 1.5f, 0.4f));
        BELT.cut("bar_l", new int[] {8}, BenchKit.box(0, 0, 1.5f, 9.75f, -2.6f, 0.5f, 1.5f, 0.4f));
        BELT.cut("fin_r", new int[] {11}, BenchKit.box(0, 0, -4.0f, 8.0f, 2.7f, 1.0f, 4.5f, 1.0f));
        BELT.cut("fin_l", new int[] {12}, BenchKit.box(0, 0, 3.0f, 8.0f, 2.7f, 1.0f, 4.5f, 1.0f));
        BELT.cut("lens", new int[] {4}, BenchKit.box(0, 0, -0.75f, 9.75f, -3.45f, 1.5f, 1.5f, 0.25f));
    }

    /**
     * The gamma unit, lying on its side: the cuff's axis (model y) runs across the bench, its
     * side port and gauge on top.
     */
    public static final BenchKit GAMMA = new BenchKit(CmSets.GAMMA, 128, 64,
            new Matrix4f().translate(0f, 5f, 0f).rotateZ((float) Math.PI / 2f).translate(-2f, -13.1f, 0f));

    static {
        GAMMA.part("sleeve", null, BenchKit.box(0, 0, -2.6f, 8.4f, -4.6f, 9.2f, 9.4f, 9.2f));
        GAMMA.part("flange_l", null, BenchKit.box(19, 20, -3.0f, 8.0f, -5.0f, 10.0f, 1.4f, 10.0f));
        GAMMA.part("flange_r", null, BenchKit.box(60, 20, -3.0f, 16.8f, -5.0f, 10.0f, 1.4f, 10.0f));
        GAMMA.part("hazard", null, BenchKit.box(0, 38, -2.9f, 14.6f, -4.9f, 9.8f, 2.2f, 9.8f));
        GAMMA.part("band_a", null, BenchKit.box(41, 38, -2.85f, 9.8f, -4.85f, 9.7f, 1.2f, 9.7f));
        GAMMA.part("band_b", null, BenchKit.box(81, 38, -2.85f, 12.2f, -4.85f, 9.7f, 1.2f, 9.7f));
        GAMMA.part("gauge", new Matrix4f().translate(6.6f, 12.4f, -0.6f),
                BenchKit.box(89, 0, 0.0f, -5.0f, -3.6f, 2.6f, 10.0f, 7.2f),
                BenchKit.box(38, 0, 0.0f, -3.6f, -5.0f, 2.6f, 7.2f, 10.0f),
                BenchKit.box(65, 0, 0.0f, -4.4f, -4.4f, 2.4f, 8.8f, 8.8f),
                BenchKit.box(0, 20, 2.6f, -4.2f, -4.2f, 0.6f, 8.4f, 8.4f),
                BenchKit.box(32, 51, 0.4f, -6.4f, -1.2f, 1.6f, 1.6f, 2.4f));
        GAMMA.part("canister", null,
                BenchKit.box(0, 51, -0.4f, 9.4f, -6.0f, 4.4f, 5.6f, 1.4f),
                BenchKit.box(41, 51, -0.6f, 9.0f, -6.2f, 4.8f, 0.6f, 1.8f),
                BenchKit.box(56, 51, -0.6f, 15.0f, -6.2f, 4.8f, 0.6f, 1.8f));
        GAMMA.part("window", null,
                BenchKit.box(23, 51, 0.2f, 10.0f, -6.4f, 3.2f, 4.4f, 0.6f),
                BenchKit.box(71, 51, 0.4f, 9.6f, -5.4f, 2.0f, 1.6f, 0.6f),
                BenchKit.box(78, 51, 2.2f, 12.0f, -5.4f, 2.0f, 1.6f, 0.6f));
        GAMMA.part("vents", null,
                BenchKit.box(85, 51, -0.6f, 9.8f, 4.6f, 5.2f, 0.8f, 0.8f),
                BenchKit.box(98, 51, -0.6f, 11.4f, 4.6f, 5.2f, 0.8f, 0.8f),
                BenchKit.box(111, 51, -0.6f, 13.0f, 4.6f, 5.2f, 0.8f, 0.8f));
        GAMMA.part("strap", null,
                BenchKit.box(0, 59, 4.6f, 9.0f, -5.6f, 2.6f, 1.0f, 1.0f),
                BenchKit.box(13, 51, 6.6f, 9.0f, -5.6f, 1.0f, 1.0f, 3.2f));
    }

    /**
     * The shield's paint bands, outermost first: the outer red, the white, the inner red and the
     * blue centre. Radii and the dish heights they sit at, in bench pixels.
     */
    public static final float[] SHIELD_RING_R = {6.09375f, 4.55625f, 3.28125f, 2.0625f};
    public static final float[] SHIELD_RING_Y = {0.91875f, 1.40625f, 1.865625f, 2.315625f};
}
