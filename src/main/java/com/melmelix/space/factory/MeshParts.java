package com.melmelix.space.factory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Per build-stage part decomposition of an exported mesh.
 */
public final class MeshParts {

    /** Maximum number of preview parts per stage. */
    public static final int MAX_PARTS = 10;

    /** Layer slice height: a layer taller than 5 blocks is split into bands of about this
     *  height along Z, so the part cap groups smaller sub-parts instead of whole layers. */
    static final float SLICE = 4.5F;

    /** Source model (parallel per-quad arrays, model-local space). */
    public final byte[] layer;
    public final byte[] stage;
    /** Raw vertex data: 23 floats per quad = normal(3) + 4 x (u,v,x,y,z). */
    public final float[] data;
    public final int quads;

    /** Quad index to its preview part (always <= MAX_PARTS). */
    public final short[] part;
    /** Per stage: its parts as [minX,minY,minZ,maxX,maxY,maxZ] boxes, nose(0/lowest) first. */
    public final float[][][] boxes;
    /** Per stage: scan the whole assembled model rather than this stage's parts. True only for
     *  a stage with no quads at all. */
    public final boolean[] scan;

    private MeshParts(byte[] layer, byte[] stage, float[] data, int quads, int stages) {
        this.layer = layer;
        this.stage = stage;
        this.data = data;
        this.quads = quads;
        this.part = new short[quads];
        this.boxes = new float[stages][][];
        this.scan = new boolean[stages];
        group(stages);
    }

    /** Parse an exported "SHIP" model; null if it isn't one. */
    public static MeshParts read(InputStream raw, int stages) throws IOException {
        DataInputStream in = new DataInputStream(raw);
        if (in.readInt() != 0x53484950 || in.readInt() != 1) return null; // "SHIP", version 1
        in.readInt(); // skipped header field
        in.readInt(); // skipped header field
        int n = in.readInt();
        // The 100 000 cap keeps n * 23 within int range and bounds the allocation.
        if (n < 0 || n > 100_000) return null; // sanity
        byte[] layer = new byte[n];
        byte[] stage = new byte[n];
        float[] data = new float[n * 23];
        int maxStage = 0;
        for (int q = 0; q < n; q++) {
            layer[q] = in.readByte();
            stage[q] = in.readByte();
            maxStage = Math.max(maxStage, stage[q] + 1);
            for (int k = 0; k < 23; k++) data[q * 23 + k] = in.readFloat();
        }
        // Clamp stage IDs into the available stages instead of indexing out of bounds.
        for (int q = 0; q < n; q++) stage[q] = (byte) Math.max(0, Math.min(stages - 1, stage[q]));
        // At least one stage is always allocated, so stage 0 exists for the clamped quads.
        return new MeshParts(layer, stage, data, n, Math.max(1, stages));
    }

    private float[] quadBox(int q) {
        // The box starts inverted so the first corner replaces every bound.
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int c = 0; c < 4; c++) {
            // Skips the 3 normal floats and the (u,v) pair of each corner to reach x, y, z.
            int k = q * 23 + 3 + c * 5;
            for (int a = 0; a < 3; a++) {
                b[a] = Math.min(b[a], data[k + a]);
                b[a + 3] = Math.max(b[a + 3], data[k + a]);
            }
        }
        return b;
    }

    /**
     * Boxes count as touching when they overlap or lie within eps on every axis. A gap larger than
     * eps on any single axis separates them.
     */
    private static boolean touch(float[] a, float[] b, float eps) {
        for (int k = 0; k < 3; k++)
            if (a[k] > b[k + 3] + eps || b[k] > a[k + 3] + eps) return false;
        return true;
    }

    private static float[] union(float[] a, float[] b) {
        return new float[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
                Math.max(a[3], b[3]), Math.max(a[4], b[4]), Math.max(a[5], b[5])};
    }

    private static float vol(float[] b) {
        // Each side is floored at 0.05 so flat, zero-thickness quads still get a non-zero volume
        // that can be ranked. Example: a 2 x 3 quad with zero depth gives 2 * 3 * 0.05 = 0.3.
        return Math.max(0.05F, b[3] - b[0]) * Math.max(0.05F, b[4] - b[1]) * Math.max(0.05F, b[5] - b[2]);
    }

    private static final class Group {
        float[] box;
        final List<Integer> quads = new ArrayList<>();
    }

    private void group(int stages) {
        float[][] qb = new float[quads][];
        for (int q = 0; q < quads; q++) qb[q] = quadBox(q);
        List<float[]> hull = null; // assembled model, used as the full-scan for empty stages
        for (int s = 0; s < stages; s++) {
            List<Group> gs = new ArrayList<>();
            for (int q = 0; q < quads; q++)
                if (stage[q] == s) {
                    Group g = new Group();
                    // A single-quad group shares the quad's box array. union always returns a new
                    // array, so qb is never modified.
                    g.box = qb[q];
                    g.quads.add(q);
                    gs.add(g);
                }
            boolean merged = true; // absorb touching groups (internally-connected pieces)
            while (merged) {
                merged = false;
                outer:
                for (int i = 0; i < gs.size(); i++)
                    for (int j = i + 1; j < gs.size(); j++)
                        if (touch(gs.get(i).box, gs.get(j).box, 0.02F)) {
                            absorb(gs, i, j);
                            merged = true;
                            // The scan restarts after every merge because absorb shifts the
                            // indices and the grown box may now touch earlier groups. It stops
                            // only when a full pass finds no touching pair.
                            break outer;
                        }
            }
            // Slice tall layers: a group whose Z extent exceeds 5 is split into bands of about
            // SLICE height, each becoming a separate part.
            List<Group> sliced = new ArrayList<>();
            for (Group g : gs) {
                float ext = g.box[5] - g.box[2];
                // Only extents strictly above 5 are sliced. An extent of 5.0 stays whole, while
                // 5.1 gives ceil(5.1 / 4.5) = 2 bands.
                int k = ext > 5.0F ? (int) Math.ceil(ext / SLICE) : 1;
                if (k <= 1) {
                    sliced.add(g);
                    continue;
                }
                Map<Integer, Group> bins = new TreeMap<>(); // only occupied bands, in Z order
                for (int q : g.quads) {
                    float cz = (qb[q][2] + qb[q][5]) * 0.5F;
                    // The band index is the quad's centre Z scaled over the group's extent and
                    // clamped to 0..k-1, so a centre exactly at the top lands in the last band.
                    // Example: ext 9 gives k = ceil(9 / 4.5) = 2, and a centre 6 above the group's
                    // minimum gives (int) (6 / 9 * 2) = 1.
                    int b = Math.max(0, Math.min(k - 1, (int) ((cz - g.box[2]) / ext * k)));
                    Group bin = bins.get(b);
                    if (bin == null) {
                        bin = new Group();
                        bin.box = qb[q];
                        bins.put(b, bin);
                    } else bin.box = union(bin.box, qb[q]);
                    bin.quads.add(q);
                }
                sliced.addAll(bins.values());
            }
            gs = sliced;
            // Each pass removes exactly one group, so the loop ends. With more than MAX_PARTS
            // groups there is always another group, so best is never -1 here.
            while (gs.size() > MAX_PARTS) { // merge smallest into its nearest neighbour
                int small = 0;
                for (int i = 1; i < gs.size(); i++)
                    if (vol(gs.get(i).box) < vol(gs.get(small).box)) small = i;
                int best = -1;
                double bd = Double.MAX_VALUE;
                for (int i = 0; i < gs.size(); i++) {
                    if (i == small) continue;
                    double d = centreDist(gs.get(i).box, gs.get(small).box);
                    if (d < bd) {
                        bd = d;
                        best = i;
                    }
                }
                // The lower index is kept and the higher one removed, so removing it does not
                // shift the kept group's index. The lower-index group survives and takes the union
                // box, whichever of the two is smaller.
                absorb(gs, Math.min(small, best), Math.max(small, best));
            }
            // The centre Z is rounded so groups within the same rounded height compare equal and
            // fall through to the X ordering. |minX + maxX| is twice the distance of the box
            // centre from X = 0, so parts nearer the axis come first.
            gs.sort(Comparator.comparingDouble((Group g) -> Math.round((g.box[2] + g.box[5]) * 0.5)) // bottom layer first
                    .thenComparingDouble(g -> Math.abs(g.box[0] + g.box[3]))); // then centre-out
            boxes[s] = new float[gs.size()][];
            for (int i = 0; i < gs.size(); i++) {
                boxes[s][i] = gs.get(i).box;
                for (int q : gs.get(i).quads) part[q] = (short) i;
            }
            // The hull is taken after sorting, so it keeps stage 0's final order.
            if (s == 0) {
                hull = new ArrayList<>();
                for (float[] b : boxes[0]) hull.add(b);
            }
        }
        // A stage with no quads scans the whole model (stage 0's parts, or a default box).
        for (int s = 0; s < stages; s++)
            if (boxes[s].length == 0) {
                scan[s] = true;
                // Empty stages share stage 0's box arrays themselves; they are not copies. If
                // stage 0 has no quads either, the fixed unit box is used.
                boxes[s] = hull != null && !hull.isEmpty() ? hull.toArray(new float[0][])
                        : new float[][]{{-1, 0, -1, 1, 1, 1}};
            }
    }

    private static void absorb(List<Group> gs, int keep, int gone) {
        Group a = gs.get(keep);
        Group b = gs.remove(gone);
        a.box = union(a.box, b.box);
        a.quads.addAll(b.quads);
    }

    private static double centreDist(float[] a, float[] b) {
        double dx = (a[0] + a[3] - b[0] - b[3]) * 0.5, dy = (a[1] + a[4] - b[1] - b[4]) * 0.5,
                dz = (a[2] + a[5] - b[2] - b[5]) * 0.5;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public int stages() {
        return boxes.length;
    }

    public int count(int s) {
        return boxes[s].length;
    }
}
