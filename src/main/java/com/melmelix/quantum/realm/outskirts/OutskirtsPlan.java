package com.melmelix.quantum.realm.outskirts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A voxel grid of block codes plus named points, gates, NPC placements, chests, zones and sealed
 * boxes. All coordinates are world coordinates; the grid stores one code per cell.
 */
public final class OutskirtsPlan {

    public record Npc(String kind, double x, double y, double z, float yaw) {}

    /** Code for a cell that leaves the terrain untouched. */
    public static final byte KEEP = -1;

    public final String id;
    public final int x0, y0, z0, w, h, d;
    final byte[] b;

    public final Map<String, int[]> points = new LinkedHashMap<>();
    public final Map<String, List<int[]>> gates = new LinkedHashMap<>();   // gate name -> {x,y,z,code}
    public final List<Npc> npcs = new ArrayList<>();
    public final List<int[]> chests = new ArrayList<>();

    /** A box [x0,x1) x [y0,y1) x [z0,z1), additionally clipped to a circle of radius r around (cx, cz) when r > 0. */
    public record Zone(double x0, double y0, double z0, double x1, double y1, double z1, double cx, double cz, double r) {

        public boolean contains(double x, double y, double z) {
            // The low faces are inclusive and the high faces exclusive, so zones that share a face
            // do not overlap.
            if (x < this.x0 || x >= this.x1 || y < this.y0 || y >= this.y1 || z < this.z0 || z >= this.z1) return false;
            if (this.r <= 0) return true; // plain box
            return (x - this.cx) * (x - this.cx) + (z - this.cz) * (z - this.cz) < this.r * this.r;
        }

        /** True when the point is inside, at least `margin` past the low-z face and, for circular
         *  zones, at least `margin` inside the radius. */
        public boolean deep(double x, double y, double z, double margin) {
            if (!contains(x, y, z)) return false;
            // Only the low-z face is checked against the margin; the x, y and high-z faces are
            // not.
            if (z < this.z0 + margin) return false;
            // If margin is r or more, (r-margin)² is still positive, so a point can pass; margin
            // should stay below r.
            return this.r <= 0 || (x - this.cx) * (x - this.cx) + (z - this.cz) * (z - this.cz) < (this.r - margin) * (this.r - margin);
        }

        public double[] middle() {
            // A circular zone's middle is its circle centre; a plain box uses the box centre. Both
            // sit half a block above the floor.
            return this.r > 0 ? new double[]{this.cx, this.y0 + 0.5, this.cz} : new double[]{(this.x0 + this.x1) / 2.0, this.y0 + 0.5, (this.z0 + this.z1) / 2.0};
        }
    }

    public final Map<String, List<Zone>> zones = new LinkedHashMap<>();

    /** Registers `z` under `name` (several zones may share a name). */
    public void zone(String name, Zone z) {
        this.zones.computeIfAbsent(name, k -> new ArrayList<>()).add(z);
    }

    /** The name's first registered zone, or null. */
    public Zone zone(String name) {
        var l = this.zones.get(name);
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    /** Whether the point is inside any of the zones named `name`. */
    public boolean in(String name, double x, double y, double z) {
        var l = this.zones.get(name);
        if (l != null) for (var zn : l) if (zn.contains(x, y, z)) return true;
        return false;
    }

    /** Inclusive boxes marked as sealed: {minX, minY, minZ, maxX, maxY, maxZ}. */
    public final List<int[]> sealed = new ArrayList<>();

    public void sealed(int xa, int ya, int za, int xb, int yb, int zb) {
        // Corners are sorted so callers can give the two opposite corners in any order.
        this.sealed.add(new int[]{Math.min(xa, xb), Math.min(ya, yb), Math.min(za, zb), Math.max(xa, xb), Math.max(ya, yb), Math.max(za, zb)});
    }

    public boolean inSealed(int x, int y, int z) {
        for (var s : this.sealed) if (x >= s[0] && x <= s[3] && y >= s[1] && y <= s[4] && z >= s[2] && z <= s[5]) return true;
        return false;
    }

    public OutskirtsPlan(String id, int x0, int y0, int z0, int w, int h, int d) {
        this.id = id; this.x0 = x0; this.y0 = y0; this.z0 = z0; this.w = w; this.h = h; this.d = d;
        // w*h*d must fit in an int, and each dimension must be zero or more or array creation
        // throws.
        this.b = new byte[w * h * d];
        Arrays.fill(this.b, KEEP);
    }

    private int idx(int x, int y, int z) {
        int lx = x - this.x0, ly = y - this.y0, lz = z - this.z0;
        // Off-plan cells return -1; callers use that to ignore writes and to read KEEP.
        if (lx < 0 || ly < 0 || lz < 0 || lx >= this.w || ly >= this.h || lz >= this.d) return -1;
        // The layout is x-major, then z, with y varying fastest, so a vertical column is a block
        // of h bytes in a row. Example: w=2,h=3,d=4, local (1,2,3) gives (1*4+3)*3+2 = 23.
        return (lx * this.d + lz) * this.h + ly;
    }

    /** The stored code at a point; cells off the plan read as {@link #KEEP}. */
    public int at(int x, int y, int z) {
        int i = idx(x, y, z);
        return i < 0 ? KEEP : this.b[i];
    }

    /** Whether (x,y,z) is on the plan at all. */
    public boolean inside(int x, int y, int z) {
        return idx(x, y, z) >= 0;
    }

    public void set(int x, int y, int z, int code) {
        int i = idx(x, y, z);
        // The code is narrowed to a byte, so only values from -128 to 127 keep their meaning, and
        // -1 always means KEEP.
        if (i >= 0) this.b[i] = (byte) code;
    }

    /** Stamp only where the cell is still KEEP or air (0), so nothing already placed is overwritten. */
    public void soft(int x, int y, int z, int code) {
        int i = idx(x, y, z);
        // Air counts as free here, so a soft stamp can fill cleared space but never overwrites
        // placed blocks.
        if (i >= 0 && (this.b[i] == KEEP || this.b[i] == 0)) this.b[i] = (byte) code;
    }

    public void fill(int xa, int ya, int za, int xb, int yb, int zb, int code) {
        for (int x = Math.min(xa, xb); x <= Math.max(xa, xb); x++)
            for (int y = Math.min(ya, yb); y <= Math.max(ya, yb); y++)
                for (int z = Math.min(za, zb); z <= Math.max(za, zb); z++)
                    set(x, y, z, code);
    }

    /** The four vertical side faces of the box; no floor or roof. */
    public void walls(int xa, int ya, int za, int xb, int yb, int zb, int code) {
        for (int y = Math.min(ya, yb); y <= Math.max(ya, yb); y++) {
            for (int x = Math.min(xa, xb); x <= Math.max(xa, xb); x++) {
                set(x, y, za, code);
                set(x, y, zb, code);
            }
            for (int z = Math.min(za, zb); z <= Math.max(za, zb); z++) {
                set(xa, y, z, code);
                set(xb, y, z, code);
            }
        }
    }

    public void disc(int cx, int cz, double r, int ya, int yb, int code) {
        int ri = (int) Math.ceil(r);
        for (int dx = -ri; dx <= ri; dx++)
            for (int dz = -ri; dz <= ri; dz++)
                if (dx * dx + dz * dz <= r * r)
                    for (int y = ya; y <= yb; y++) set(cx + dx, y, cz + dz, code);
    }

    /** An annulus between radii r0 and r1. */
    public void ring(int cx, int cz, double r0, double r1, int ya, int yb, int code) {
        int ri = (int) Math.ceil(r1);
        for (int dx = -ri; dx <= ri; dx++)
            for (int dz = -ri; dz <= ri; dz++) {
                double dd = dx * dx + dz * dz;
                // Both radius bounds are inclusive; with r0 equal to 0 this is the same as disc.
                if (dd <= r1 * r1 && dd >= r0 * r0)
                    for (int y = ya; y <= yb; y++) set(cx + dx, y, cz + dz, code);
            }
    }

    /**
     * A build pad: a disc of `top` at layer `deck` over six layers of `sub`, with everything above
     * cleared to air up to the plan's top.
     */
    public void pad(int cx, int cz, double r, int deck, int top, int sub) {
        int ri = (int) Math.ceil(r);
        for (int dx = -ri; dx <= ri; dx++)
            for (int dz = -ri; dz <= ri; dz++) {
                // The same squared-distance test as disc: cells with dx²+dz² ≤ r² count, so r=1.5
                // covers the 3x3 square.
                if (dx * dx + dz * dz > r * r) continue;
                // A solid body from six under the deck up.
                for (int y = deck - 6; y < deck; y++) set(cx + dx, y, cz + dz, sub);
                set(cx + dx, deck, cz + dz, top);
                // Clears from just above the deck up to the plan's top layer (y0+h-1), removing
                // terrain over the pad.
                for (int y = deck + 1; y < y0 + h; y++) set(cx + dx, y, cz + dz, 0);
            }
    }

    // --- markers --------------------------------------------------------------------------------

    public void point(String name, double x, double y, double z) {
        // The coordinates are floored, so -0.5 becomes block -1 and not 0.
        this.points.put(name, new int[]{(int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)});
    }

    public int[] point(String name) {
        return this.points.get(name);
    }

    public void gate(String name, int x, int y, int z, int code) {
        this.gates.computeIfAbsent(name, k -> new ArrayList<>()).add(new int[]{x, y, z, code});
        set(x, y, z, 0);
    }

    public void npc(String kind, double x, double y, double z, float yaw) {
        this.npcs.add(new Npc(kind, x, y, z, yaw));
    }

    public void chest(int x, int y, int z) {
        set(x, y, z, 42);
        this.chests.add(new int[]{x, y, z});
    }

    public int count() {
        int n = 0;
        // Counts every cell the plan changes, air included; only KEEP cells are skipped.
        for (byte v : this.b) if (v != KEEP) n++;
        return n;
    }

}
