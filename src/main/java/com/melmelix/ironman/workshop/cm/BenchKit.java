package com.melmelix.ironman.workshop.cm;

import com.melmelix.ironman.bench.BenchStep;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A model laid out on the bench as named parts, so a build set can place its pieces where the
 * finished model has them. Parts are boxes in the kit's model space (pixels), each with its own
 * placement ({@link Part#local}); {@link #toBench} carries model space onto the bench. Each part
 * knows its bounds in bench authoring pixels ({@link Part#bb}: x, y, z up to x, y, z, with z
 * pointing away from the bench front), from which {@link #slot} and {@link #seat} place steps.
 *
 * <p>The kit's id is the id of the build set (and look) that uses it; the client draws each part
 * through KitDraw.
 */
public final class BenchKit {

    /** One named part: its boxes, or the parts of a group, and their bench bounds. */
    public static final class Part {
        public final String name;
        /** Placement in the kit's model space. */
        public final Matrix4f local;
        /** Boxes as {u, v, x, y, z, w, h, d}, in the part's own space. */
        public final float[][] boxes;
        /** For a kit cut from a live model: the indices of the model's cubes this part is. */
        public final int[] cubes;
        /** Bounds in bench authoring pixels: x0, y0, z0, x1, y1, z1. */
        public final float[] bb = new float[6];
        /** The parts of a group; empty for a plain part. */
        public final List<Part> members;

        Part(String name, Matrix4f local, float[][] boxes, int[] cubes, List<Part> members) {
            this.name = name;
            this.local = local == null ? new Matrix4f() : local;
            this.boxes = boxes;
            this.cubes = cubes;
            this.members = members;
        }

        /** The bottom of the part on the bench. */
        public float y0() {
            return bb[1];
        }

        /** The top of the part on the bench. */
        public float top() {
            return bb[4];
        }

        /** The centre of the part across the bench. */
        public float ax() {
            return (bb[0] + bb[3]) / 2f;
        }

        /** The centre of the part along the bench. */
        public float az() {
            return (bb[2] + bb[5]) / 2f;
        }
    }

    /** The kit's id: the build set and look it belongs to. */
    public final String id;
    /** Texture size the boxes' u, v refer to. */
    public final int texW, texH;
    /** Model space onto the bench (pixels). */
    public final Matrix4f toBench;

    private final Map<String, Part> parts = new LinkedHashMap<>();

    public BenchKit(String id, int texW, int texH, Matrix4f toBench) {
        this.id = id;
        this.texW = texW;
        this.texH = texH;
        this.toBench = toBench;
    }

    /** A box at texture offset (u, v): corner (x, y, z), size (w, h, d). */
    public static float[] box(int u, int v, float x, float y, float z, float w, float h, float d) {
        return new float[] {u, v, x, y, z, w, h, d};
    }

    /** Adds a part made of boxes, placed by {@code local} (null: in place). */
    public Part part(String name, Matrix4f local, float[]... boxes) {
        return add(new Part(name, local, boxes, new int[0], List.of()));
    }

    /** Adds a part cut from a live model: its cubes by index, with their boxes for the bounds. */
    public Part cut(String name, int[] cubes, float[]... boxes) {
        return add(new Part(name, null, boxes, cubes, List.of()));
    }

    /**
     * Adds a part given straight in bench pixels: centred on (cx, cz), standing from y up
     * {@code h}, with half extents hx and hz.
     */
    public Part raw(String name, float cx, float y, float cz, float hx, float h, float hz) {
        Part p = new Part(name, null, new float[0][], new int[0], List.of());
        p.bb[0] = cx - hx;
        p.bb[1] = y;
        p.bb[2] = cz - hz;
        p.bb[3] = cx + hx;
        p.bb[4] = y + h;
        p.bb[5] = cz + hz;
        parts.put(name, p);
        return p;
    }

    /** Adds a group: one part standing for the given parts, its bounds spanning theirs. */
    public Part group(String name, Part... members) {
        Part g = new Part(name, null, new float[0][], new int[0], List.of(members));
        bounds(g, members);
        parts.put(name, g);
        return g;
    }

    /** The part of that name; throws for a name the kit lacks. */
    public Part get(String name) {
        Part p = parts.get(name);
        if (p == null) throw new IllegalArgumentException("no part " + name + " in kit " + id);
        return p;
    }

    /** Every part, in the order added. */
    public Collection<Part> parts() {
        return Collections.unmodifiableCollection(parts.values());
    }

    /** Adds the part as a target of {@code step}, where the finished model has it, raised to its height. */
    public BenchStep slot(BenchStep step, String name) {
        Part p = get(name);
        return step.slot(p.ax(), p.az(), 0, "piece:" + name).lift(p.y0());
    }

    /** Adds the part as a target of {@code step} that moves from (fromX, fromZ) to its place. */
    public BenchStep seat(BenchStep step, String name, double fromX, double fromZ) {
        Part p = get(name);
        return step.seat(fromX, fromZ, p.ax(), p.az(), "piece:" + name);
    }

    private Part add(Part p) {
        Matrix4f m = new Matrix4f(toBench).mul(p.local);
        float[] bb = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        Vector3f v = new Vector3f();
        for (float[] b : p.boxes) {
            for (int i = 0; i < 8; i++) {
                m.transformPosition(b[2] + ((i & 1) == 0 ? 0 : b[5]), b[3] + ((i & 2) == 0 ? 0 : b[6]),
                        b[4] + ((i & 4) == 0 ? 0 : b[7]), v);
                // Bench draw space has z toward the front; authoring z is the other way.
                grow(bb, v.x, v.y, -v.z);
            }
        }
        if (p.boxes.length == 0) java.util.Arrays.fill(bb, 0f);
        System.arraycopy(bb, 0, p.bb, 0, 6);
        parts.put(p.name, p);
        return p;
    }

    private static void bounds(Part g, Part[] members) {
        float[] bb = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Part p : members) {
            grow(bb, p.bb[0], p.bb[1], p.bb[2]);
            grow(bb, p.bb[3], p.bb[4], p.bb[5]);
        }
        if (members.length == 0) java.util.Arrays.fill(bb, 0f);
        System.arraycopy(bb, 0, g.bb, 0, 6);
    }

    private static void grow(float[] bb, float x, float y, float z) {
        bb[0] = Math.min(bb[0], x);
        bb[1] = Math.min(bb[1], y);
        bb[2] = Math.min(bb[2], z);
        bb[3] = Math.max(bb[3], x);
        bb[4] = Math.max(bb[4], y);
        bb[5] = Math.max(bb[5], z);
    }
}
