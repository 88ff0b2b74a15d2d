package com.melmelix.space.factory;

import java.util.Locale;

/**
 * What the production line is building: per stage, the parts in build order,
 * each part as one or more world-space boxes, plus the stage's name (which
 * picks the arms' tools) and whether the stage is built by scanning rather
 * than fabrication.
 */
public final class BuildPlan {

    public static final double CRADLE_FEET = 0.5;

    // ── working area ─────────────────────────────────────────────────────────

    /** [stage][part][box] = {x0, y0, z0, x1, y1, z1} in world coords. */
    public final double[][][][] boxes;
    /** per stage: built by scanning rather than fabrication */
    public final boolean[] scan;
    public final String[] names;

    private BuildPlan(double[][][][] boxes, boolean[] scan, String[] names) {
        this.boxes = boxes; this.scan = scan; this.names = names;
    }

    static final String[] PAD_STAGES = { "spaceframe", "propulsion", "wings", "cockpit" };


    /** welding / gripping / drilling / riveting / scanner / tool board */
    public static final int WELD = 0, GRIP = 1, DRILL = 2, RIVET = 3, PROBE = 4, TOOLS = 5;

    /**
     * The pad's build plan: every ShipParts stage, each part's boxes taken from
     * {@link BuildRig#partBoxes}. Stages past the named ones reuse the last name.
     */
    public static BuildPlan pad() {
        double[][][][] b = new double[ShipParts.STAGES][][][];
        String[] names = new String[ShipParts.STAGES];
        for (int s = 0; s < ShipParts.STAGES; s++) {
            b[s] = new double[ShipParts.count(s)][][];
            for (int k = 0; k < b[s].length; k++)
                b[s][k] = BuildRig.partBoxes(s, k)
                        .toArray(new double[0][]);
            // Stages past the named list reuse the last name, so the tool pairs stay defined for
            // any number of stages.
            names[s] = PAD_STAGES[Math.min(s, PAD_STAGES.length - 1)];
        }
        // All pad stages are fabricated: the scan flags stay at their default of false.
        return new BuildPlan(b, new boolean[ShipParts.STAGES], names);
    }

    /**
     * The cradle's build plan: one stage per name, parts taken from the mesh's
     * boxes (stages beyond the mesh's own reuse its last one and count as
     * scanned), each part a single box about the block centre.
     */
    public static BuildPlan cradle(String[] stageNames, MeshParts m) {
        int n = stageNames.length;
        double[][][][] b = new double[n][][][];
        boolean[] scan = new boolean[n];
        String[] names = new String[n];
        for (int s = 0; s < n; s++) {
            // Stages past the mesh's own reuse its last stage, so one mesh can fill any number of
            // stage names; a mesh with zero stages makes ms = -1.
            int ms = Math.min(s, m.stages() - 1);
            float[][] parts = m.boxes[ms];
            b[s] = new double[parts.length][][];
            for (int k = 0; k < parts.length; k++) {
                float[] a = parts[k];
                // x is mirrored (and its bounds swapped), y and z pass through
                b[s][k] = new double[][] {{
                        0.5 - a[3],
                        0.5 + a[1],
                        0.5 + a[2],
                        0.5 - a[0],
                        0.5 + a[4],
                        0.5 + a[5]
                }};
            }
            // A reused stage always counts as scanned, even when the mesh marks its last stage as
            // fabricated.
            scan[s] = m.scan[ms] || s >= m.stages();
            names[s] = stageNames[s];
        }
        return new BuildPlan(b, scan, names);
    }

    /** number of stages. */
    public int stages() { return boxes.length; }

    public int count(int stage) { return boxes[stage].length; }

    /** the part being worked now and its completion fraction — null for an
     *  unknown stage or negative progress. */
    public double[] window(int stage, float p) {
        // A stage with no parts gives n = 0, so f becomes -0.001 and cur truncates to 0, an index
        // with no part behind it.
        if (stage < 0 || stage >= boxes.length || p < 0f) return null;
        int n = boxes[stage].length;
        // Progress is scaled to a part index; the cap at n - 0.001 keeps p = 1 on the last part
        // rather than one past it. With n = 4 and p = 0.6, f = 2.4, so part 2 is 40% done.
        float f = Math.min(n - 0.001f, Math.max(0f, p) * n);
        int cur = (int) f;
        return new double[]{cur, f - cur};
    }

    public int current(int stage, float p) {
        double[] w = window(stage, p);
        return w == null ? -1 : (int) w[0];
    }

    /** the nearest point on part {@code part} to {@code q}, over ALL its boxes. */
    public double[] nearest(int stage, int part, double[] q) {
        // Returns null when the part has no boxes; callers must handle that.
        double best = Double.MAX_VALUE; double[] bestP = null;
        for (double[] b : boxes[stage][part]) {
            double[] p = { clamp(q[0], b[0], b[3]), clamp(q[1], b[1], b[4]), clamp(q[2], b[2], b[5]) };
            double d = (p[0]-q[0])*(p[0]-q[0]) + (p[1]-q[1])*(p[1]-q[1]) + (p[2]-q[2])*(p[2]-q[2]);
            if (d < best) { best = d; bestP = p; }
        }
        return bestP;
    }

    /** the part's bounds over all its boxes. */
    public double[] bounds(int stage, int part) {
        // Starts inverted so the first box sets both bounds; a part with no boxes returns these
        // inverted extremes.
        double[] u = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
        for (double[] b : boxes[stage][part])
            for (int k = 0; k < 3; k++) {
                u[k] = Math.min(u[k], b[k]);
                u[k + 3] = Math.max(u[k + 3], b[k + 3]);
            }
        return u;
    }

    /** the top centre of part {@code part}'s bounds. */
    public double[] top(int stage, int part) {
        double[] u = bounds(stage, part);
        return new double[]{ (u[0] + u[3]) * 0.5, u[4], (u[2] + u[5]) * 0.5 };
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    // ── tool board (the industrial arm's forearm) ────────────────────────────

    /**
     * The tool an arm holds for a stage of the given name: even arms take the
     * first tool of the pair, odd arms the second. Unknown names get WELD.
     */
    public static int tool(String name, int arm) {
        // Parity alone picks the side of the pair, so negative arm numbers still split even and
        // odd correctly.
        boolean a = (arm & 1) == 0;
        // Names match in any case; Locale.ROOT keeps the lowercasing the same under every default
        // locale.
        switch (name == null ? "" : name.toLowerCase(Locale.ROOT)) {
            case "spaceframe":   return a ? WELD  : GRIP;
            case "propulsion":   return a ? DRILL : RIVET;
            case "wings":        return a ? RIVET : WELD;
            case "weapons":      return a ? DRILL : GRIP;
            case "shields":      return a ? PROBE : WELD;
            case "cockpit": case "cabin": return a ? GRIP  : PROBE;
            case "vibranium_hull": return a ? RIVET : WELD;
            case "battery": case "uru_core": return a ? PROBE : DRILL;
        }
        return WELD;
    }

    /** which tool the arm carries at a stage: in scanned stages the even arms
     *  carry the {@link #PROBE}. */
    public int toolAt(int stage, int arm) {
        if (stage < 0 || stage >= names.length) return WELD;
        // Scanning overrides only the even arms; odd arms keep the second tool of their stage's
        // pair.
        return scan[stage] && (arm & 1) == 0
                ? PROBE : tool(names[stage], arm);
    }
}
