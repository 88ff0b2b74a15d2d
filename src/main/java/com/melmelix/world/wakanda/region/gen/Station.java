package com.melmelix.world.wakanda.region.gen;

/**
 * A train station: a paved plaza, a label, and a road out to the site's edge. Geometry comes from {@link Ground#railStop} when the stop
 * exists, and from the site's facing otherwise.
 */
final class Station {

    private Station() {}

    static void build(Plan p, Ground g) {
        Site s = p.site;
        int dir = s.dir();
        // Rail stop data, when present: label position and plaza centre.
        double[] rs = g.railStop(s.id());
        int px, pz, lx, lz, labelY;
        if (rs != null) {
            // Indices 6 and 7 are the plaza centre and 0 to 2 the label position, per the comment
            // above; values are floored to block coordinates.
            px = (int) Math.floor(rs[6]);
            pz = (int) Math.floor(rs[7]);
            lx = (int) Math.floor(rs[0]);
            lz = (int) Math.floor(rs[1]);
            labelY = (int) rs[2] + 8;
        } else { // fallback: plaza ahead of the site along its facing
            px = s.x() + Blk.dx(dir) * 21;
            pz = s.z() + Blk.dz(dir) * 21;
            lx = s.x();
            lz = s.z();
            labelY = Lots.survey(g, s.x(), s.z(), 10)[0] + 12;
        }
        int gy = Lots.survey(g, px, pz, 6)[0];
        p.add(Part.of(Box.around(px, pz, 9, gy - 20, gy + 6), 20,
                o -> plaza(o, g, px, gy, pz)));
        p.spawn("label:" + s.id(), lx + 0.5, labelY, lz + 0.5, 0F);
        // A stone road from the plaza out to the site's edge, and the gate.
        double ox = Blk.dx(dir), oz = Blk.dz(dir);
        if (rs != null) {
            // With a stop, run the road from the label through the plaza and onward.
            double l = Math.max(1e-6, Math.hypot(px - lx, pz - lz));
            ox = (px - lx) / l;
            oz = (pz - lz) / l;
        }
        // The road starts 8 out from the plaza centre, just past its 7 block edge.
        int sx = (int) Math.round(px + ox * 8), sz = (int) Math.round(pz + oz * 8);
        int ex = sx, ez = sz;
        // Walks outward until it leaves the site's square of half-width r, capped at 4r steps;
        // ex,ez is the first point outside, or the start if that already is.
        for (int k = 0; k < 4 * s.r() && Math.abs(ex - s.x()) <= s.r() && Math.abs(ez - s.z()) <= s.r(); k++) {
            ex = (int) Math.round(sx + ox * k);
            ez = (int) Math.round(sz + oz * k);
        }
        Kit.path(p, g, sx, sz, ex, ez, 5.0,
                new Blk[] {Blk.of("polished_andesite"), Blk.of("andesite"), Kit.PATH},
                "dark_oak", s.seed());
        p.gate = new int[] {ex, g.height(ex, ez), ez};
    }

    /**
     * A paved plaza with lamps on the corners and a leaf block on grass in the middle.
     */
    static void plaza(Out o, Ground g, int cx, int y, int cz) {
        B.pad(o, g, cx - 7, cz - 7, cx + 7, cz + 7, y,
                Blk.of("polished_andesite"), Blk.of("cobblestone"), 6);
        // Orange terracotta diamonds through the paving.
        for (int dx = -7; dx <= 7; dx++) for (int dz = -7; dz <= 7; dz++)
            if ((Math.abs(dx) + Math.abs(dz)) % 5 == 0)
                o.set(cx + dx, y, cz + dz, Blk.of("orange_terracotta"));
        for (int a = 0; a < 4; a++)
            Kit.lamp(o, cx + B.rx(a, 6, 6), y + 1, cz + B.rz(a, 6, 6),
                    "polished_blackstone_wall", true);
        // A leaf block on grass at the centre.
        o.set(cx, y + 1, cz, Blk.of("dark_oak_leaves[persistent=true]"));
        // Overwrites the centre tile, which the diamond pass had made terracotta at distance 0.
        o.set(cx, y, cz, Blk.of("grass_block"));
    }
}
