package com.melmelix.bureau.loom;

import com.melmelix.bureau.BureauBackdrop;
import com.melmelix.bureau.BureauLayout;

/**
 * Sky and fog colours around the Reality Loom, and the weight with which they
 * replace the Bureau's ordinary haze at a given point.
 */
public final class LoomSpace {
    private LoomSpace() {
    }

    /** Fog colour near the loom. */
    public static final float[] FOG = {0.03f, 0.024f, 0.046f};
    /** Colour overhead. */
    public static final float[] ZENITH = {0.012f, 0.01f, 0.022f};
    /** Colour below. */
    public static final float[] BELOW = {0.016f, 0.012f, 0.026f};

    /** The blend weight at a world point, in {@code [0,1]} (0 = pure haze). */
    public static float at(double x, double y, double z) {
        // the gangway column past its origin, below the observatory top
        double spine = clamp((LoomShape.Z0 + 10 - z) / 20.0)
                * clamp((BureauLayout.OBSERVATORY.y1() + 3 - y) / 3.0)
                * clamp((80.0 - Math.abs(x)) / 30.0);
        // beyond the plaza deck
        double deck = clamp((BureauLayout.PLAZA_DECK.z0() - 40 - z) / 200.0);
        // a wide falloff around the loom body
        double haze = clamp((1100.0 - LoomSpace.distanceToLoom(x, y, z)) / 400.0);
        // Taking the maximum means any one region alone can bring in the loom fog.
        return (float) Math.max(spine, Math.max(deck, haze));
    }

    private static double clamp(double v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /** Distance from a point to the loom body, taken as a cylinder of radius
     * {@code R} and half-length {@code HALF} about its axis; zero inside. */
    public static double distanceToLoom(double x, double y, double z) {
        // The axial distance uses X0 as the centre; it matches LX only while both are 0.
        double dx = Math.max(0.0, Math.abs(x - LoomShape.X0) - LoomShape.HALF);
        double dy = y - LoomShape.LY;
        double dz = z - LoomShape.LZ;
        // R here is 108, wider than the body profile, so the body counts as inside.
        double dr = Math.max(0.0, Math.sqrt(dy * dy + dz * dz) - LoomShape.R);
        return Math.sqrt(dx * dx + dr * dr);
    }

    /** Component-wise linear mix of two colour triples by {@code k}. */
    public static float[] mix(float[] a, float[] b, float k) {
        return new float[]{
                a[0] + (b[0] - a[0]) * k,
                a[1] + (b[1] - a[1]) * k,
                a[2] + (b[2] - a[2]) * k};
    }

    /** The Bureau haze blended toward the loom fog by {@code k}. */
    public static float[] fog(float k) {
        // k = 0 gives pure haze and k = 1 pure loom fog; k is not clamped here.
        return mix(BureauBackdrop.HAZE, FOG, k);
    }

}
