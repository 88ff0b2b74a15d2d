package com.melmelix.space.planet.content.gen;

/**
 * Town layouts: the standard ground town, a small camp for outposts, and themed hubs
 * for Venus (Aurelia), Europa (Deepwell) and Neptune (Tidewatch). Each marks its own
 * NPCs, store chest, quartermaster and entrance.
 */
final class TownPlans {

    /** NPC roles passed to {@link Plan.Type#NPC} and quartermaster marks. */
    static final int QM = 0, TRADER = 1, SETTLER = 2;

    private TownPlans() {}

    /** Pick the town layout for a hub: a themed one for Venus/Europa/Neptune, the standard town or camp elsewhere. */
    static Plan build(Poi poi) {
        return switch (poi.theme()) {
            case VENUS -> aurelia(poi);
            case EUROPA -> deepwell(poi);
            case NEPTUNE -> tidewatch(poi);
            default -> poi.kind() == Poi.Kind.OUTPOST ? camp(poi) : groundTown(poi);
        };
    }

    // ═════════════════════════ shared components ═════════════════════════

    /**
     * The hub core shared by the ground towns: a plaza with a lit obelisk, a landing
     * pad and depot, the quartermaster hall, market stalls, domes and drum towers,
     * a signal mast, paths between them and a ring of lamps — plus an optional
     * greenhouse dome. Marks the POI.
     */
    static void core(Plan.Builder b, Plans.Pal pal, int y, boolean greenhouse) {
        b.poi();
        plaza(b, pal, y);

        // ── East: landing pad with a cargo depot ──
        Plans.pad(b, 22, 0, y, 9, pal.floor(), pal.trim(), pal.light());
        Plans.depot(b, 22, -14, y, 2, pal);

        // ── West: the quartermaster hall ──
        hall(b, pal, -21, 0, y);

        // market stalls south of the plaza
        for (int i = -1; i <= 1; i++) stall(b, pal, i * 6, 13, y, i);

        // ── NW block: dome ──
        dome(b, pal, -14, -19, y, 5, 0, 0);

        // ── N block: drum tower ──
        drum(b, pal, -1, -23, y, 4, 6, 0);
        // ── NE block: dome ──
        dome(b, pal, 11, -25, y, 5, 0, 1);

        // ── SW block: drum tower ──
        drum(b, pal, -15, 20, y, 4, 6, 0);

        // ── SE block: dome ──
        dome(b, pal, 16, 22, y, 5, 0, 2);
        // ── S block: greenhouse (or a taller drum) ──
        if (greenhouse) greenhouse(b, pal, -1, 26, y, 6);
        else drum(b, pal, -1, 25, y, 4, 8, 1);

        mast(b, pal, -27, -15, y, 18);                        // signal mast
        // paths from the plaza out to the buildings and the pad
        path(b, pal, -9, 0, -16, 0, y);                // hall
        path(b, pal, 9, 0, 13, 0, y);                  // pad
        path(b, pal, 0, -9, 0, -19, y);                // north drum
        path(b, pal, -6, -6, -11, -14, y);             // NW dome
        path(b, pal, 6, -6, 9, -20, y);                // NE dome
        path(b, pal, -6, 6, -12, 17, y);               // SW drum
        path(b, pal, 6, 6, 13, 18, y);                 // SE dome
        path(b, pal, 0, 9, 0, 11, y);                  // stalls
        path(b, pal, 0, 16, 0, 20, y);                 // greenhouse / south drum
        path(b, pal, 9, -4, 22, -11, y);               // depot
        // twelve lamps on a ring of radius 31, skipped where something already stands
        for (int ai = 0; ai < 12; ai++) {
            // Offsetting by π/12 (15°) puts the lamps between the 30° steps rather than on the
            // axes, so none sits on the east-west or north-south paths.
            double ang = ai * Math.PI / 6 + Math.PI / 12;
            // Example: ai=0 gives an angle of 15°, so the lamp lands at round(31·cos15°)=30 and
            // round(31·sin15°)=8.
            int lu = (int) Math.round(31 * Math.cos(ang)), lv = (int) Math.round(31 * Math.sin(ang));
            // A lamp goes only on a cell that is unset or air at y+1, so lamps never overwrite
            // buildings already placed; this only works because the lamp ring runs after every
            // structure above it.
            if (b.get(lu, y + 1, lv) == null || b.get(lu, y + 1, lv) == CMat.AIR) Plans.lamp(b, lu, lv, y, pal);
        }
        b.mark(Plan.Type.NPC, -4, y + 1, -4, SETTLER);
        b.mark(Plan.Type.NPC, 4, y + 1, 5, SETTLER);
        b.mark(Plan.Type.ENTRY, 0, y + 1, 0, 40);
        // the town-store chest, inside the hall
        b.mark(Plan.Type.CHEST, -25, y + 1, 4, Plan.Loot.TOWN_STORE.ordinal());
    }

    /** Round plaza of radius ~9 with a central obelisk topped by a lightning rod. */
    static void plaza(Plan.Builder b, Plans.Pal pal, int y) {
        for (int du = -9; du <= 9; du++) for (int dv = -9; dv <= 9; dv++) {
            double d = Math.hypot(du, dv);
            if (d > 8.6) continue;
            CMat m = d < 2.6 ? pal.trim()
                    : d > 5.2 && d < 6.3 ? pal.floor2()        // concentric ring
                    : Math.abs(du) == Math.abs(dv) && d > 6.3 ? pal.accent() // diagonal spokes
                    : pal.floor();
            b.set(du, y, dv, m);
        }
        // central obelisk on a 3×3 plinth, lamp and lightning rod on top
        b.fill(-1, 1, y + 1, y + 1, -1, 1, pal.trim());
        for (int h = 2; h <= 7; h++) b.set(0, y + h, 0, h % 3 == 1 ? pal.trim() : pal.wall());
        b.set(0, y + 8, 0, pal.light());
        b.set(0, y + 9, 0, CMat.LIGHTNING_ROD);
        // trim and trapdoors on the four sides of the shaft
        for (int[] os : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            b.set(os[0], y + 2, os[1], pal.trim());
            b.set(os[0], y + 5, os[1], CMat.IRON_TRAPDOOR);
        }
        // slab benches on the four diagonals
        for (int[] c : new int[][]{{5, 5}, {-5, 5}, {5, -5}, {-5, -5}}) {
            b.set(c[0], y + 1, c[1], CMat.SMOOTH_STONE_SLAB);
            b.set(c[0] + Integer.signum(c[0]), y + 1, c[1], CMat.SMOOTH_STONE_SLAB);
        }
    }

    /**
     * A three-wide path from one point to another; only paints empty cells or plain floor.
     */
    static void path(Plan.Builder b, Plans.Pal pal, int ux, int uz, int vx, int vz, int y) {
        int n = Math.max(Math.abs(vx - ux), Math.abs(vz - uz));
        for (int i = 0; i <= n; i++) {
            // Math.max(1, n) avoids dividing by zero when both ends are the same point; in that
            // case n=0 and only the start cell is painted.
            int px = ux + Math.round((float) (vx - ux) * i / Math.max(1, n));
            int pz = uz + Math.round((float) (vz - uz) * i / Math.max(1, n));
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                CMat at = b.get(px + dx, y, pz + dz);
                // Only cells that are unset or plain floor are painted, so a path never overwrites
                // trim, the plaza rings or a building's floor; the call order in core therefore
                // decides what paths can reach.
                if (at == null || at == pal.floor())
                    b.set(px + dx, y, pz + dz, Math.abs(dx) + Math.abs(dz) == 2
                            ? pal.floor2() : pal.path());
            }
        }
    }

    /**
     * A ribbed dome house with a doorway facing the town centre, barrels and a carpet
     * inside. Variant 1 uses a solid roof instead of glass up top, variant 2 an orange
     * carpet. Marks a resident when {@code npcRole >= 0}.
     */
    static void dome(Plan.Builder b, Plans.Pal pal, int cx, int cz, int y, int r,
                     int npcRole, int variant) {
        // The door angle points from the dome's centre back to the town origin. At cx=cz=0
        // atan2(0,0) returns 0, so the door faces +x.
        double doorAng = Math.atan2(-cz, -cx); // face the centre from whatever side we sit
        for (int dx = cx - r - 1; dx <= cx + r + 1; dx++) for (int dz = cz - r - 1; dz <= cz + r + 1; dz++) {
            double d = Math.hypot(dx - cx, dz - cz);
            if (d > r + 0.3) continue;
            b.set(dx, y, dz, d > r - 1 ? pal.trim() : d < 1.5 ? pal.floor2() : pal.floor());
            double ang = Math.atan2(dz - cz, dx - cx);
            // ribFrac is the arc distance to the nearest multiple of 60°, so a value below 0.55
            // marks one of six ribs about one block wide at any radius.
            double ribFrac = Math.abs(Math.IEEEremainder(ang, Math.PI / 3)) * d;
            // IEEEremainder wraps the angle difference into [-π, π] before it is scaled by radius,
            // so the doorway stays about 2.6 blocks wide; Math.max(1, d) keeps cells near the axis
            // from counting as doorway.
            double doorDist = Math.abs(Math.IEEEremainder(ang - doorAng, 2 * Math.PI)) * Math.max(1, d);
            for (int h = 1; h <= r + 1; h++) {
                double dd = Math.sqrt(d * d + h * h);
                // Only cells inside the sphere of radius r+0.3 are touched; dd below r-0.8 is
                // hollowed to air, which leaves a shell about one block thick.
                if (dd >= r + 0.3) continue;
                if (dd < r - 0.8) { b.set(dx, y + h, dz, CMat.AIR); continue; }
                // the doorway (h ≤ 3)
                if (h <= 3 && doorDist < 1.3) { b.set(dx, y + h, dz, CMat.AIR); continue; }
                CMat m;
                // Cells with d < 1.2 lie on the axis, so within the shell band this is only
                // reached at the top of the dome, which makes the apex a light.
                if (d < 1.2) m = pal.light();                       // light at the apex
                else if (h == 1) m = pal.trim();                    // base band
                else if (ribFrac < 0.55) m = pal.trim();            // ribs
                else if (h >= r * 0.55) m = variant == 1 ? pal.roof() : pal.glass(); // upper shell
                else m = pal.wall();
                b.set(dx, y + h, dz, m);
            }
        }
        // header over the doorway
        int doorX = cx + (int) Math.round(Math.cos(doorAng) * (r - 0.4));
        int doorZ = cz + (int) Math.round(Math.sin(doorAng) * (r - 0.4));
        b.set(doorX, y + 4, doorZ, pal.trim());
        // two barrels against the wall and a carpet in the middle
        b.set(cx + Integer.signum(-cx == 0 ? 1 : cx) * (r - 2), y + 1, cz, CMat.BARREL);
        b.set(cx, y + 1, cz + (cz >= 0 ? r - 2 : 2 - r), CMat.BARREL);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            b.set(cx + dx, y + 1, cz + dz, variant == 2 ? CMat.CARPET_ORANGE : CMat.CARPET_GRAY);
        // The role passed in is used only as an on/off switch; the marked role is always SETTLER.
        if (npcRole >= 0) b.mark(Plan.Type.NPC, cx, y + 1, cz, SETTLER);
    }

    /**
     * A round tower {@code topY} blocks tall with a doorway facing the centre, window
     * bands, a lit roof and a rod finial; variant 1 adds a slab deck on a post. Marks a resident.
     */
    static void drum(Plan.Builder b, Plans.Pal pal, int cx, int cz, int y, int r,
                     int topY, int variant) {
        double doorAng = Math.atan2(-cz, -cx);
        for (int dx = cx - r - 1; dx <= cx + r + 1; dx++) for (int dz = cz - r - 1; dz <= cz + r + 1; dz++) {
            double d = Math.hypot(dx - cx, dz - cz);
            if (d > r + 0.3) continue;
            double ang = Math.atan2(dz - cz, dx - cx);
            // This is the same doorway test as in dome: the gap faces the town origin and is about
            // 2.6 blocks wide at any radius.
            double doorDist = Math.abs(Math.IEEEremainder(ang - doorAng, 2 * Math.PI)) * Math.max(1, d);
            b.set(dx, y, dz, pal.floor());
            // A cell counts as wall when d ≥ r-0.8, which gives a one-block ring; cells inside it
            // are cleared to air for every height.
            boolean wall = d >= r - 0.8;
            for (int h = 1; h <= topY; h++) {
                CMat m;
                if (!wall) m = CMat.AIR;
                else if (h <= 3 && doorDist < 1.3) m = CMat.AIR; // doorway
                else if (h == 1 || h == topY) m = pal.trim();              // base band / ring beam
                else if (h == 3 || (h == 4 && topY > 6)) // window band (two rows on tall towers)
                    m = Math.abs(Math.IEEEremainder(ang, Math.PI / 4)) * d > 0.7 ? pal.glass() : pal.wall();
                else m = pal.wall();
                b.set(dx, y + h, dz, m);
            }
            // The roof sits one block above topY, and the ring beam at h == topY carries it.
            b.set(dx, y + topY + 1, dz, d >= r - 0.8 ? pal.trim() : d < 1.0 ? pal.light() : pal.roof()); // roof with a central light
        }
        // rod & end-rod finial on top
        b.set(cx + 1, y + topY + 2, cz + 1, CMat.LIGHTNING_ROD);
        b.set(cx + 1, y + topY + 3, cz + 1, CMat.END_ROD);
        if (variant == 1) { // slab deck on a post
            b.set(cx - 1, y + topY + 2, cz - 1, pal.post());
            b.fill(cx - 2, cx, y + topY + 3, y + topY + 3, cz - 2, cz, CMat.SMOOTH_STONE_SLAB);
        }
        // As in dome, the barrel sits r-2 off centre on the side facing away from the origin along
        // z.
        b.set(cx, y + 1, cz + (cz >= 0 ? r - 2 : 2 - r), CMat.BARREL);
        b.mark(Plan.Type.NPC, cx, y + 1, cz, SETTLER);
    }

    /** The quartermaster hall: an 11×11 building with its entrance on the east side. */
    static void hall(Plan.Builder b, Plans.Pal pal, int cx, int cz, int y) {
        // top = y+6, so the walls run from h=1 to h=5 and the roof layer is at y+6.
        int x0 = cx - 5, x1 = cx + 5, z0 = cz - 5, z1 = cz + 5, top = y + 6;
        for (int dx = x0; dx <= x1; dx++) for (int dz = z0; dz <= z1; dz++) {
            boolean edge = dx == x0 || dx == x1 || dz == z0 || dz == z1;
            boolean corner = (dx == x0 || dx == x1) && (dz == z0 || dz == z1);
            // trim frame, checkered floor inside
            b.set(dx, y, dz, edge ? pal.trim() : (dx + dz) % 4 == 0 ? pal.floor2() : pal.floor());
            for (int h = 1; h < top - y; h++) {
                CMat m;
                if (!edge) m = CMat.AIR;
                else if (corner) m = pal.post() == CMat.CUT_COPPER ? pal.trim() : pal.post();
                // the entrance on the east wall
                else if (dx == x1 && Math.abs(dz - cz) <= 1 && h <= 3) m = CMat.AIR;
                else if (h == 1) m = pal.trim();
                else if (h == 3 || h == 4) {
                    // window band, broken by wall every third column and on the back wall
                    m = (dz - cz) % 3 == 0 || dx == x0 ? pal.wall() : pal.glass();
                }
                else m = pal.wall();
                b.set(dx, y + h, dz, m);
            }
            b.set(dx, top, dz, edge ? pal.trim() : pal.roof());
            // Crenellations go where dx+dz is even; for odd negative sums Java's % gives -1, not
            // 1, so those cells stay empty just like positive odd sums.
            if (edge && (dx + dz) % 2 == 0) b.set(dx, top + 1, dz, pal.trim()); // crenellations
        }
        b.set(x1 + 0, y + 4, cz, pal.accent());                    // accent over the entrance
        b.set(x1 + 1, y + 4, cz - 1, CMat.LANTERN_HANG);          // lanterns flanking it
        b.set(x1 + 1, y + 4, cz + 1, CMat.LANTERN_HANG);
        // counter with a gap in the middle
        for (int dz = cz - 2; dz <= cz + 2; dz++)
            b.set(cx - 1, y + 1, dz, dz == cz ? CMat.AIR : pal.trim());
        // chiseled copper panel on the back wall
        for (int dz = cz - 2; dz <= cz + 2; dz++)
            for (int h = 2; h <= 4; h++)
                b.set(x0, y + h, dz, h == 4 ? pal.trim() : CMat.CHISELED_COPPER);
        b.set(x0 + 1, y + 5, cz, pal.light());
        b.set(x1 - 1, y + 5, cz, pal.light());
        b.set(cx + 2, y + 1, cz + 4, CMat.BARREL);
        b.set(cx + 3, y + 1, cz + 4, CMat.BARREL);
        b.set(cx + 2, y + 2, cz + 4, CMat.BARREL);
        // This block is the chest itself; the CHEST mark is placed by the caller, and core's mark
        // at (-25, 4) matches a hall built at cx=-21, cz=0.
        b.set(x0 + 1, y + 1, cz + 4, CMat.CHEST_E);       // town-store chest by the back wall
        // The quartermaster mark and an NPC mark share one cell, which puts the QM NPC behind the
        // counter at cx-1.
        b.mark(Plan.Type.QUARTERMASTER, cx - 3, y + 1, cz, QM);
        b.mark(Plan.Type.NPC, cx - 3, y + 1, cz, QM);
    }

    /** A market stall: four corner posts under a striped awning, a counter on the near side. */
    static void stall(Plan.Builder b, Plans.Pal pal, int cx, int cz, int y, int role) {
        for (int dx = cx - 2; dx <= cx + 2; dx++) for (int dz = cz - 1; dz <= cz + 2; dz++) {
            b.set(dx, y, dz, pal.floor2());
            boolean post = (dx == cx - 2 || dx == cx + 2) && (dz == cz - 1 || dz == cz + 2);
            for (int h = 1; h <= 3; h++) b.set(dx, y + h, dz, post ? pal.post() : CMat.AIR);
            // striped awning, phase shifted per stall
            b.set(dx, y + 4, dz, (dx + (role & 1)) % 2 == 0 ? pal.awningA() : pal.awningB());
        }
        // counter: slabs with a barrel in the middle
        for (int dx = cx - 1; dx <= cx + 1; dx++) {
            b.set(dx, y + 1, cz - 1, dx == cx ? CMat.BARREL : CMat.SMOOTH_STONE_SLAB);
        }
        // The stall's role argument only sets the stripe phase; the marked role is always TRADER.
        b.mark(Plan.Type.NPC, cx, y + 1, cz + 1, TRADER);
    }

    /**
     * A glass greenhouse dome with trim ribs, cross paths through moss beds and
     * hash-scattered plants, lit from the top.
     */
    static void greenhouse(Plan.Builder b, Plans.Pal pal, int cx, int cz, int y, int r) {
        double doorAng = Math.atan2(-cz, -cx);
        for (int dx = cx - r - 1; dx <= cx + r + 1; dx++) for (int dz = cz - r - 1; dz <= cz + r + 1; dz++) {
            double dH = Math.hypot(dx - cx, dz - cz);
            if (dH > r + 0.3) continue;
            double ang = Math.atan2(dz - cz, dx - cx);
            double ribFrac = Math.abs(Math.IEEEremainder(ang, Math.PI / 4)) * dH;
            double doorDist = Math.abs(Math.IEEEremainder(ang - doorAng, 2 * Math.PI)) * Math.max(1, dH);
            // trim rim, cross paths through the centre, moss beds elsewhere
            b.set(dx, y, dz, dH > r - 1 ? pal.trim()
                    : Math.abs(dx - cx) < 1 || Math.abs(dz - cz) < 1 ? pal.path() : CMat.MOSS);
            for (int h = 1; h <= r + 1; h++) {
                double d3 = Math.sqrt(dH * dH + h * h);
                if (d3 >= r + 0.3) continue;
                if (d3 < r - 0.8) { b.set(dx, y + h, dz, CMat.AIR); continue; } // hollow interior
                if (h <= 3 && doorDist < 1.3) { b.set(dx, y + h, dz, CMat.AIR); continue; } // doorway
                b.set(dx, y + h, dz, h == 1 || ribFrac < 0.5 ? pal.trim() : CMat.GLASS);
            }
            // Plants skip the rim and both cross-path axes, so they only grow on moss.
            if (dH <= r - 1.5 && Math.abs(dx - cx) >= 1 && Math.abs(dz - cz) >= 1) { // plants on the beds
                // The hash is seeded from the POI and the scaled coordinates, so the same POI
                // always gets the same planting.
                double hsh = Plans.hash(b.poi(), dx * 7, dz * 13);
                b.set(dx, y + 1, dz, hsh < 0.18 ? CMat.AZALEA
                        : hsh < 0.5 ? CMat.FERN : CMat.MOSS_CARPET);
            }
        }
        // light in the vault
        b.set(cx, y + r, cz, pal.light());
    }

    /** Signal mast: iron-bar shaft on a plinth, rod and end rod on top, a tilted slab dish two-thirds up. */
    static void mast(Plan.Builder b, Plans.Pal pal, int cx, int cz, int y, int height) {
        b.fill(cx - 1, cx + 1, y, y + 1, cz - 1, cz + 1, pal.trim());              // plinth
        for (int h = 2; h <= height; h++)                                 // shaft
            b.set(cx, y + h, cz, h % 5 == 0 ? pal.post() : CMat.IRON_BARS);
        b.set(cx, y + height + 1, cz, CMat.LIGHTNING_ROD);
        b.set(cx, y + height + 2, cz, CMat.END_ROD);
        // a tilted slab dish on the east side, two-thirds up
        int by = y + height * 2 / 3;
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
            if (Math.abs(dx) + Math.abs(dz) <= 3 && !(dx == 0 && dz == 0) && dx >= 0)
                b.set(cx + dx, by + Math.abs(dz) / 2 + dx / 2, cz + dz, CMat.SMOOTH_STONE_SLAB);
        b.set(cx + 1, by, cz, pal.post());
    }

    /** Clear a cylinder of air of radius r and the given height above y. */
    static void clear(Plan.Builder b, int r, int y, int height) {
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            // This is the inclusive circle test dx²+dz² ≤ r², centred on the plan origin, so
            // buildings set afterwards overwrite the air.
            if (dx * dx + dz * dz > r * r) continue;
            for (int h = 1; h <= height; h++) b.set(dx, y + h, dz, CMat.AIR);
        }
    }

    /**
     * The standard ground town: the shared core on cleared ground, a smelter instead of
     * the greenhouse on Io, and the outskirts around it.
     */
    static Plan groundTown(Poi poi) {
        int y = poi.floor();
        Plan.Builder b = new Plan.Builder(poi, -40, 40, y - 3, y + 30, -40, 40);
        Plans.Pal pal = Plans.pal(poi.theme());
        // The ground is cleared before core, because core's lamp and path checks treat unset or
        // air cells as free.
        clear(b, 34, y, 22);
        // On Io the greenhouse is replaced: core draws the south drum in its place, and the
        // smelter is then built at the same spot.
        core(b, pal, y, poi.theme() != Poi.Theme.IO);
        // The smelter shares the (-1, 26) site with core's south structure and runs after it, so
        // its cells overwrite the overlapping ones.
        if (poi.theme() == Poi.Theme.IO) smelter(b, pal, -1, 26, y);
        outskirts(b, pal, y);
        return b.build();
    }

    /**
     * Outskirts of the ground town: a battery of tanks with copper piping in the west,
     * three painted containers in the north-east, and rows of blue-concrete panels in
     * the south-west.
     */
    static void outskirts(Plan.Builder b, Plans.Pal pal, int y) {
        // ── tanks ──
        int[][] tanks = {{-34, 9}, {-34, 14}, {-30, 17}};
        for (int[] t : tanks) {
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                // dx²+dz² ≤ 5 gives a 5×5 disc without its corners, i.e. 21 cells.
                if (dx * dx + dz * dz > 5) continue;
                // Three layers of floor under each tank form a foundation down to y-2.
                for (int h = -2; h <= 0; h++) b.set(t[0] + dx, y + h, t[1] + dz, pal.floor2());
                for (int h = 1; h <= 6; h++) {
                    boolean rim = dx * dx + dz * dz >= 4;
                    b.set(t[0] + dx, y + h, t[1] + dz, h == 1 || h == 6 ? pal.trim()
                            : rim && h == 4 ? pal.accent() : pal.wall());
                }
            }
            b.set(t[0], y + 7, t[1], CMat.IRON_TRAPDOOR); // hatch on top
        }
        // copper piping
        for (int dz = 9; dz <= 17; dz++) b.set(-31, y + 2, dz, CMat.COPPER);
        for (int dx = -31; dx <= -27; dx++) b.set(dx, y + 2, 9, CMat.COPPER);

        // ── painted containers; the third one is stacked ──
        CMat[] paint = {pal.accent(), CMat.WHITE_CONCRETE,
                pal.trim() == CMat.CUT_COPPER ? CMat.LIGHT_GRAY_CONCRETE
                        : CMat.ORANGE_CONCRETE};
        int[][] boxes = {{25, -30, 0}, {31, -26, 1}, {28, -28, 2}};
        for (int i = 0; i < boxes.length; i++) {
            int bx = boxes[i][0], bz = boxes[i][1];
            // The third container sits three blocks up, on top of the others, and so gets no
            // foundation of its own.
            int lv = i == 2 ? 3 : 0;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -2; dz <= 2; dz++) {
                if (lv == 0) for (int h = -2; h <= 0; h++) b.set(bx + dx, y + h, bz + dz, pal.floor2());
                for (int h = 1; h <= 3; h++) {
                    boolean rib = Math.abs(dz) == 2 || (dz == 0 && h == 2);
                    b.set(bx + dx, y + lv + h, bz + dz, rib ? pal.trim() : paint[i]);
                }
            }
        }

        // ── three rows of tilted blue panels on iron-bar stands ──
        for (int row = 0; row < 3; row++) {
            int dz = 27 + row * 4;
            for (int dx = -33; dx <= -24; dx++) {
                // Panel cells more than 40 from the origin are skipped so they stay within the
                // builder's ±40 bounds.
                if (Math.hypot(dx, dz) > 40) continue;
                for (int h = -2; h <= 0; h++) b.set(dx, y + h, dz, pal.floor2());
                // Java's % gives 0 on negative multiples of 3, so there is a stand at -33, -30,
                // -27 and -24.
                if (dx % 3 == 0) b.set(dx, y + 1, dz, CMat.IRON_BARS);
                // Together the three panel cells step up from z-1 at y+2 to z+1 at y+3, which
                // makes the tilt.
                b.set(dx, y + 2, dz - 1, CMat.BLUE_CONCRETE);
                b.set(dx, y + 2, dz, dx % 5 == 0 ? pal.trim() : CMat.BLUE_CONCRETE);
                b.set(dx, y + 3, dz + 1, CMat.BLUE_CONCRETE);
            }
        }
    }

    /** Basalt smelter house with a lava channel under a grate and a magma-cored chimney. */
    static void smelter(Plan.Builder b, Plans.Pal pal, int cx, int cz, int y) {
        for (int dx = cx - 5; dx <= cx + 5; dx++) for (int dz = cz - 4; dz <= cz + 4; dz++) {
            boolean edge = Math.abs(dx - cx) == 5 || Math.abs(dz - cz) == 4;
            b.set(dx, y, dz, CMat.SMOOTH_BASALT);
            for (int h = 1; h <= 5; h++) {
                // The door sits on the -z wall, facing north toward the town centre from z=26.
                boolean door = dz == cz - 4 && Math.abs(dx - cx) <= 1 && h <= 3;
                CMat m = !edge || door ? CMat.AIR : h == 1 || h == 5 ? pal.trim() : CMat.POLISHED_BASALT;
                b.set(dx, y + h, dz, m);
            }
            b.set(dx, y + 6, dz, edge ? pal.trim() : CMat.BLACKSTONE_BRICKS);
        }
        // lava channel in a basalt trough, covered by a grate
        for (int dx = cx - 3; dx <= cx + 3; dx++) {
            b.set(dx, y - 2, cz + 1, CMat.SMOOTH_BASALT);
            b.set(dx, y - 1, cz + 1, CMat.LAVA);
            b.set(dx, y - 1, cz, CMat.SMOOTH_BASALT);
            b.set(dx, y - 1, cz + 2, CMat.SMOOTH_BASALT);
            // The grate lies on the floor level directly over the lava, which sits one layer down.
            b.set(dx, y, cz + 1, CMat.COPPER_GRATE);
        }
        // End caps close the channel at both ends, one block past the lava run of cx±3.
        b.set(cx - 4, y - 1, cz + 1, CMat.SMOOTH_BASALT);
        b.set(cx + 4, y - 1, cz + 1, CMat.SMOOTH_BASALT);
        // chimney: copper shell around a magma core, open at the top
        for (int h = 7; h <= 18; h++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // The magma core stops at h=16, so the top two layers are an open flue.
            if (dx == 0 && dz == 0) b.set(cx + 3 + dx, y + h, cz + 2 + dz, h > 16 ? CMat.AIR : CMat.MAGMA);
            else b.set(cx + 3 + dx, y + h, cz + 2 + dz, h % 4 == 0 ? pal.trim() : CMat.COPPER);
        }
        b.set(cx - 3, y + 1, cz + 3, CMat.BARREL);
        b.set(cx - 2, y + 1, cz + 3, CMat.BARREL);
        b.mark(Plan.Type.NPC, cx - 2, y + 1, cz - 1, SETTLER);
    }

    /**
     * Aurelia: a floating disc town with a railed rim, a tapering keel hull underneath,
     * a halo ring on pylons overhead and the shared core on top.
     */
    static Plan aurelia(Poi poi) {
        int d = poi.floor();
        Plan.Builder b = new Plan.Builder(poi, -40, 40, d - 26, d + 32, -40, 40);
        Plans.Pal pal = Plans.pal(poi.theme());
        int R = 36;
        // the deck disc
        for (int dx = -R - 1; dx <= R + 1; dx++) for (int dz = -R - 1; dz <= R + 1; dz++) {
            double r = Math.hypot(dx, dz);
            if (r > R + 0.5) continue;
            boolean rim = r > R - 0.8;
            // r % 9 picks thin rings every nine blocks of radius, which are drawn in floor2 on the
            // deck and trim underneath.
            double ring = r % 9.0;
            b.set(dx, d, dz, rim ? pal.trim() : ring < 0.9 ? pal.floor2() : pal.floor());
            b.set(dx, d - 1, dz, rim || ring < 0.9 ? pal.trim() : pal.wall());
            if (rim) {
                // railing, open on the east side
                boolean gap = dx > 0 && Math.abs(dz) <= 3;
                if (!gap) b.set(dx, d + 1, dz, CMat.IRON_BARS);
                // lanterns hung under the rim every 15°
                double k = Math.atan2(dz, dx) / (Math.PI / 12);
                // k counts 15° steps; a lantern goes where the arc distance to the nearest step is
                // under 0.6 blocks, so each step gets about one lantern.
                if (Math.abs(k - Math.rint(k)) * r * Math.PI / 12.0 < 0.6) b.set(dx, d - 2, dz, CMat.LANTERN_HANG);
            }
        }
        // the keel: a ribbed shell narrowing downwards
        for (int y = d - 2; y >= d - 22; y--) {
            // t runs from 0 at d-2 to 1 at d-22; rk = 34·(1-t)^0.75, so the keel is about 20 at
            // t=0.5 and shrinks to 0 at the bottom.
            double t = (d - 2 - y) / 20.0;
            double rk = (R - 2) * Math.pow(1.0 - t, 0.75);
            // Only the band between rIn and rk is filled, which keeps the keel a hollow shell
            // about 1.6 blocks thick.
            double rIn = rk - 1.6;
            for (int dx = -R; dx <= R; dx++) for (int dz = -R; dz <= R; dz++) {
                double r = Math.hypot(dx, dz);
                if (r > rk || r < rIn) continue;
                double ang = Math.atan2(dz, dx);
                boolean rib = Math.abs(Math.IEEEremainder(ang, Math.PI / 8)) * r < 0.6;
                CMat m = (d - y) % 5 == 0 ? pal.trim() : rib ? CMat.CUT_COPPER : pal.wall();
                // The ring of lights sits at depth 10 and overrides the trim or rib material
                // there.
                if (d - y == 10 && Math.abs(Math.IEEEremainder(ang, Math.PI / 6)) * r < 0.6) m = pal.light();
                b.set(dx, y, dz, m);
            }
        }
        // the keel's tip, lit at the bottom
        for (int y = d - 23; y >= d - 26; y--) b.set(0, y, 0, y == d - 26 ? pal.light() : CMat.CUT_COPPER);
        halo(b, pal, d);
        // core runs after the deck and halo, so its plaza, pad and buildings sit on top of the
        // disc and its lamp checks see the deck as solid floor, not air.
        core(b, pal, d, true);
        return b.build();
    }

    /** A torus of white wool with trim bands hovering over the deck, held up by six pylons. */
    static void halo(Plan.Builder b, Plans.Pal pal, int d) {
        int cy = d + 24;
        double R = 29.5;
        double rt = 3.4;
        for (int dx = -34; dx <= 34; dx++) for (int dz = -34; dz <= 34; dz++) {
            double r = Math.hypot(dx, dz);
            if (Math.abs(r - R) > rt + 0.6) continue;
            double ang = Math.atan2(dz, dx);
            boolean band = Math.abs(Math.IEEEremainder(ang, Math.PI / 18)) * r < 0.55;
            for (int y = cy - 5; y <= cy + 5; y++) {
                // The vertical offset is scaled by 1.15, which makes the tube cross-section
                // slightly squashed in height.
                double e = Math.hypot(r - R, (y - cy) * 1.15);
                // Keeping only the band e ∈ [rt-1.1, rt+0.2] makes the torus hollow.
                if (e > rt + 0.2 || e < rt - 1.1) continue;
                CMat m = band ? pal.trim() : CMat.WOOL_WHITE;
                // lights on the underside
                if (y <= cy - 3 && Math.abs(Math.IEEEremainder(ang, Math.PI / 9)) * r < 0.6) m = pal.light();
                b.set(dx, y, dz, m);
            }
        }
        // six pylons with a cross of bars at every node
        for (int k = 0; k < 6; k++) {
            // The six pylons are offset 15°, the same as core's lamp ring, and stand at radius
            // 29.5 under the halo.
            double a = k * Math.PI / 3 + Math.PI / 12;
            int pu = (int) Math.round(R * Math.cos(a));
            int pv = (int) Math.round(R * Math.sin(a));
            // The pylons stop at cy-4, one below the lowest layer the torus can fill.
            for (int y = d + 1; y < cy - 3; y++) {
                boolean node = (y - d) % 5 == 0;
                b.set(pu, y, pv, node ? pal.trim() : CMat.CUT_COPPER);
                if (node || y == d + 1)
                    for (int[] o : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
                        b.set(pu + o[0], y, pv + o[1], y == d + 1 ? pal.trim() : CMat.IRON_BARS);
            }
            b.set(pu, d + 12, pv, pal.light());
        }
    }

    /**
     * Deepwell: a surface hatch with a pad and depot, a spiral shaft down to a domed
     * hall at {@code hf} with three pods linked by tunnels, standing on legs.
     */
    static Plan deepwell(Poi poi) {
        int f = poi.floor();
        // hf and ice are fixed absolute heights, not relative to the floor; the builder's bottom
        // bound of 18 only leaves room for the legs under them.
        int hf = 42;   // floor level of the underground hall
        int ice = 88;  // shaft walls turn solid from here up
        Plan.Builder b = new Plan.Builder(poi, -36, 30, 18, f + 16, -34, 34);
        Plans.Pal pal = Plans.pal(poi.theme());
        int sx = -2;
        // ── surface ──
        clear(b, 18, f, 12);
        Plans.pad(b, 13, 0, f, 7, pal.floor(), pal.trim(), pal.light());
        Plans.depot(b, 13, -11, f, 2, pal);
        hatch(b, pal, sx, 0, f);
        for (int[] l : new int[][]{{6, 8}, {6, -8}, {-9, 8}, {-9, -8}}) Plans.lamp(b, l[0], l[1], f, pal);
        // ── underground: main dome, three pods and tunnels to them ──
        b.carveDome(sx, 0.0, 13.0, 10.0, hf + 1);
        double[][] pods = new double[3][];
        for (int k = 0; k < 3; k++) {
            // Pods sit 120° apart, starting at 30°, at radius 22 from the shaft.
            double a = k * 2 * Math.PI / 3 + Math.PI / 6;
            pods[k] = new double[]{sx + 22.0 * Math.cos(a), 22.0 * Math.sin(a)};
            b.carveDome(pods[k][0], pods[k][1], 7.0, 6.0, hf + 1);
            int n = 22;
            // The tunnel runs from radius 8 to 17, linking the edge of the main dome (radius 13)
            // with the edge of the pod (radius 7 around 22).
            for (int i = 8; i <= n - 5; i++) {
                double tu = sx + i * Math.cos(a);
                double tv = i * Math.sin(a);
                // Offsets of w = -1, 0, 1 perpendicular to the direction make each tunnel three
                // wide and three tall.
                for (double w = -1.0; w <= 1.0; w += 1.0) {
                    int du = (int) Math.round(tu - w * Math.sin(a));
                    int dv = (int) Math.round(tv + w * Math.cos(a));
                    b.carve(du, du, hf + 1, hf + 3, dv, dv);
                }
            }
        }
        // The spiral is added before the shell, and the shell only changes surfaces of the carved
        // spaces.
        Plans.spiral(b, sx, 0, hf, f + 1, pal.trim(), CMat.IRON_BLOCK, pal.light());
        int top = hf + 10;
        // skin for the carved spaces
        b.shell((du, y, dv, face) -> {
            // Returning null above the surface floor leaves those faces untouched.
            if (y > f) return null;
            // Inside the 5×5 column around the shaft above the hall's top, the walls are glass
            // banded with trim, and they turn solid from ice-1 up.
            boolean shaft = Math.abs(du - sx) <= 2 && Math.abs(dv) <= 2 && y > top - 1;
            if (shaft) return y >= ice - 1 ? pal.wall() : y % 4 == 0 ? pal.trim() : pal.glass();
            // face 0 is taken here as the floor face; the ring of lights sits at radius 5.6–6.6
            // around the shaft.
            if (face == 0) {
                double r = Math.hypot(du - sx, dv);
                return r > 5.6 && r < 6.6 ? pal.light()
                        : (Math.abs(du - sx) + Math.abs(dv)) % 7 == 0 ? pal.floor2() : pal.floor();
            }
            if (y <= hf + 1) return pal.wall();
            if (y == hf + 2) return pal.trim();
            double ang = Math.atan2(dv, du - sx);
            // Iron ribs run every 30° around the shaft axis, about one block wide.
            if (Math.abs(Math.IEEEremainder(ang, Math.PI / 6)) * Math.hypot(du - sx, dv) < 0.55) return CMat.IRON_BLOCK;
            return y >= top ? pal.wall() : pal.glass();
        });
        // legs under the main dome and under each pod
        for (int k = 0; k < 4; k++) {
            double a = k * Math.PI / 2 + Math.PI / 4;
            // Legs run from y=20 up to just under the hall floor; leg itself skips any carved
            // cell.
            leg(b, (int) Math.round(sx + 8.0 * Math.cos(a)), (int) Math.round(8.0 * Math.sin(a)), 20, hf - 1, pal);
        }
        for (double[] pd : pods) leg(b, (int) Math.round(pd[0]), (int) Math.round(pd[1]), 20, hf - 1, pal);
        // pod furnishing: garden, storage, and a slab-and-barrel ring
        for (int k = 0; k < 3; k++) {
            int cx = (int) Math.round(pods[k][0]);
            int cz = (int) Math.round(pods[k][1]);
            b.set(cx, hf + 6, cz, pal.light());
            for (int dx = cx - 5; dx <= cx + 5; dx++) for (int dz = cz - 5; dz <= cz + 5; dz++) {
                double r = Math.hypot(dx - cx, dz - cz);
                // Only cells inside the carved pod are furnished, so the square scan never puts
                // blocks into the rock.
                if (r > 5.2 || !b.isInside(dx, hf + 1, dz)) continue;
                double hsh = Plans.hash(poi, dx * 5, dz * 3);
                // Pod 0 is a garden, pod 1 storage and pod 2 a market ring, and pod 2 has two
                // traders.
                if (k == 0 && r > 1.8) {
                    b.set(dx, hf, dz, CMat.MOSS);
                    b.set(dx, hf + 1, dz, hsh < 0.2 ? CMat.AZALEA : hsh < 0.55 ? CMat.FERN : CMat.MOSS_CARPET);
                } else if (k == 1 && r > 3.5 && hsh < 0.45) {
                    b.set(dx, hf + 1, dz, hsh < 0.2 ? CMat.BARREL : CMat.WOOL_CYAN);
                } else if (k == 2 && r > 3.6 && r < 4.6) {
                    b.set(dx, hf + 1, dz, hsh < 0.3 ? CMat.BARREL : CMat.SMOOTH_STONE_SLAB);
                }
            }
            b.mark(Plan.Type.NPC, cx, hf + 1, cz, k == 2 ? TRADER : SETTLER);
            if (k == 2) b.mark(Plan.Type.NPC, cx + 1, hf + 1, cz - 1, TRADER);
        }
        // quartermaster counter in the main hall
        int qx = sx + 6, qz = 4;
        b.fill(qx - 1, qx + 1, hf + 1, hf + 1, qz + 2, qz + 2, pal.trim());
        b.fill(qx - 1, qx + 1, hf + 2, hf + 3, qz + 4, qz + 4, CMat.CHISELED_COPPER);
        b.mark(Plan.Type.QUARTERMASTER, qx, hf + 1, qz + 3, QM);
        b.mark(Plan.Type.NPC, qx, hf + 1, qz + 3, QM);
        b.set(sx - 7, hf + 1, -4, CMat.CHEST_E);
        b.mark(Plan.Type.CHEST, sx - 7, hf + 1, -4, Plan.Loot.TOWN_STORE.ordinal());
        b.set(sx - 7, hf + 1, -3, CMat.BARREL);
        b.mark(Plan.Type.NPC, sx - 5, hf + 1, -6, SETTLER);
        b.mark(Plan.Type.NPC, sx + 4, hf + 1, -7, SETTLER);
        // The two entries link the surface (radius 24) and the hall (radius 16).
        b.mark(Plan.Type.ENTRY, sx, f + 1, 0, 24);
        b.mark(Plan.Type.ENTRY, sx, hf + 1, 0, 16);
        return b.build();
    }

    /** The surface hatch over the shaft: a round hut with an east doorway and a glass cap. */
    static void hatch(Plan.Builder b, Plans.Pal pal, int cx, int cz, int y) {
        int r = 5;
        for (int dx = cx - r; dx <= cx + r; dx++) for (int dz = cz - r; dz <= cz + r; dz++) {
            double d = Math.hypot(dx - cx, dz - cz);
            if (d > r + 0.3) continue;
            boolean wall = d >= r - 0.8;
            b.set(dx, y, dz, wall ? pal.trim() : pal.floor());
            for (int h = 1; h <= 4; h++) {
                // The door opens on the east side, toward the pad at x=13.
                boolean door = dx > cx && Math.abs(dz - cz) <= 1 && h <= 3;
                CMat m;
                if (!wall || door) m = CMat.AIR;
                else if (h == 1 || h == 4) m = pal.trim();
                else if (h == 3 && Math.abs(Math.IEEEremainder(Math.atan2(dz - cz, dx - cx), Math.PI / 4)) * d > 0.8)
                    m = pal.glass();
                else m = pal.wall();
                b.set(dx, y + h, dz, m);
            }
            // flattened glass cap
            for (int h = 5; h <= 8; h++) {
                // The height is stretched by 1.3, which flattens the cap; the inner cells are
                // cleared to air.
                double dd = Math.hypot(d, (h - 4) * 1.3);
                if (dd >= r - 0.6 && dd < r + 0.3) b.set(dx, y + h, dz, h == 5 ? pal.trim() : pal.glass());
                else if (dd < r - 0.6) b.set(dx, y + h, dz, CMat.AIR);
            }
        }
        b.set(cx, y + 8, cz, pal.light());
        b.set(cx + r, y + 4, cz, pal.accent());
    }

    /** A 2×2 support leg from y0 to y1, placed only outside the carved spaces. */
    static void leg(Plan.Builder b, int cx, int cz, int y0, int y1, Plans.Pal pal) {
        for (int y = y0; y <= y1; y++) for (int dx = 0; dx <= 1; dx++) for (int dz = 0; dz <= 1; dz++)
            if (!b.isInside(cx + dx, y, cz + dz))
                b.set(cx + dx, y, cz + dz, y % 6 == 0 ? pal.trim() : CMat.IRON_BLOCK);
    }

    /**
     * Tidewatch: a platform on four pylons over the sea with a landing pad to the east,
     * the hall, a derrick, a row of cabins, a lookout tower and market stalls.
     */
    static Plan tidewatch(Poi poi) {
        int d = poi.floor();
        // The sea level is fixed at 319, independent of the floor, and the builder reaches 26
        // below it for the pylons.
        int sea = 319;
        Plan.Builder b = new Plan.Builder(poi, -36, 54, sea - 26, d + 28, -30, 30);
        Plans.Pal pal = Plans.pal(poi.theme());
        // ── deck with hazard-striped edges and a railing, open to the east ──
        for (int dx = -32; dx <= 32; dx++) for (int dz = -24; dz <= 24; dz++) {
            boolean edge = Math.abs(dx) >= 31 || Math.abs(dz) >= 23;
            boolean seam = dx % 8 == 0 || dz % 8 == 0;
            // & binds looser than +, so this is (dx+dz)&2, which gives alternating two-cell
            // stripes, with negatives handled by two's complement.
            CMat m = edge ? (dx + dz & 2) == 0 ? CMat.YELLOW_CONCRETE : CMat.BLACK_CONCRETE
                    : seam ? pal.floor() : CMat.SMOOTH_STONE;
            b.set(dx, d, dz, m);
            // Under plain deck cells it is air, so only edges and seams get trim underneath, a
            // joist grid.
            b.set(dx, d - 1, dz, !edge && !seam ? CMat.AIR : pal.trim());
            // The rail is open at x=32 where |dz| ≤ 4, which matches the gangway width.
            boolean rail = (Math.abs(dx) == 32 || Math.abs(dz) == 24) && (dx != 32 || Math.abs(dz) > 4);
            if (rail) b.set(dx, d + 1, dz, CMat.IRON_BARS);
            // Lights are only placed where there is no rail, so they never replace the bars.
            if (edge && (dx + dz) % 10 == 0 && !rail) b.set(dx, d, dz, pal.light());
        }
        // ── four pylons with cross beams and hanging chains ──
        for (int su = -1; su <= 1; su += 2) {
            for (int sv = -1; sv <= 1; sv += 2) {
                int cx = su * 24;
                int cz = sv * 16;
                for (int y = sea - 24; y <= d - 1; y++)
                    for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                        if (dx * dx + dz * dz > 5) continue;
                        // A yellow band spans sea±1 at the waterline.
                        CMat m = Math.abs(y - sea) <= 1 ? CMat.YELLOW_CONCRETE
                                : y % 7 == 0 ? pal.trim() : CMat.IRON_BLOCK;
                        b.set(cx + dx, y, cz + dz, m);
                    }
                // This beam is redrawn for each pylon; both pylons on the same row write the same
                // cells.
                for (int dx = -22; dx <= 22; dx++) b.set(dx, d - 6, cz, pal.trim());
                for (int y = d - 2; y > sea - 18; y--) b.set(cx + su * 6, y, cz + sv * 6, CMat.CHAIN);
            }
            for (int dz = -14; dz <= 14; dz++) b.set(su * 24, d - 6, dz, pal.trim());
        }
        // ── gangway and landing pad to the east ──
        for (int dx = 31; dx <= 34; dx++) for (int dz = -4; dz <= 4; dz++) {
            b.set(dx, d, dz, pal.floor());
            b.set(dx, d - 1, dz, pal.trim());
        }
        for (int dx = 33; dx <= 52; dx++) for (int dz = -10; dz <= 10; dz++)
            if (Math.hypot(dx - 43, dz) <= 9.5) b.set(dx, d - 1, dz, (dx + dz) % 3 == 0 ? pal.trim() : CMat.AIR);
        Plans.pad(b, 43, 0, d, 9, CMat.SMOOTH_STONE, pal.floor(), pal.light());
        for (int[] s : new int[][]{{38, -7}, {38, 7}, {48, -6}, {48, 6}})
            for (int y = sea - 8; y <= d - 2; y++)
                b.set(s[0], y, s[1], Math.abs(y - sea) <= 1 ? CMat.YELLOW_CONCRETE : CMat.IRON_BLOCK);
        Plans.depot(b, 24, -18, d, 2, pal);
        hall(b, pal, -24, 0, d);
        // ── derrick: a tapering braced frame with a flare on top ──
        for (int h = 1; h <= 24; h++) {
            // The half-width shrinks as h/8 grows: 3 up to h=7, then 2, then 1, and 0 at h=24.
            int w = Math.max(0, 3 - h / 8);
            for (int dx = -w; dx <= w; dx++) for (int dz = -w; dz <= w; dz++) {
                boolean corner = Math.abs(dx) == w && Math.abs(dz) == w;
                boolean brace = (Math.abs(dx) == w || Math.abs(dz) == w) && h % 4 == 0;
                if (corner || brace) b.set(-6 + dx, d + h, -15 + dz, corner ? pal.trim() : CMat.IRON_BARS);
            }
        }
        b.set(-6, d + 25, -15, CMat.IRON_BLOCK);
        b.set(-6, d + 26, -15, CMat.SHROOMLIGHT);
        b.set(-6, d + 27, -15, CMat.MAGMA);
        // ── a row of painted cabins ──
        CMat[] paint = {CMat.ORANGE_CONCRETE, CMat.WHITE_CONCRETE, CMat.CYAN_CONCRETE, CMat.YELLOW_CONCRETE};
        for (int i = 0; i < 4; i++) cabin(b, pal, -12 + i * 9, 16, d, paint[i], i == 1 || i == 3);
        // lookout tower in light gray with light blue glass
        Plans.Pal tower = new Plans.Pal(CMat.LIGHT_GRAY_CONCRETE, pal.trim(), pal.roof(), pal.floor(), pal.floor2(),
                pal.path(), CMat.LIGHT_BLUE_GLASS, pal.light(), pal.post(), pal.accent(), pal.hazard(), pal.awningA(),
                pal.awningB());
        // A tall drum (topY 10) gets two rows of windows, and variant 1 adds the deck.
        drum(b, tower, 12, -14, d, 4, 10, 1);
        for (int i = -1; i <= 1; i++) stall(b, pal, i * 6, 4, d, i);
        for (int[] l : new int[][]{{-30, -22}, {-30, 22}, {30, -22}, {30, 22}, {10, 22}, {-10, -22}})
            Plans.lamp(b, l[0], l[1], d, pal);
        b.mark(Plan.Type.NPC, -2, d + 1, -6, SETTLER);
        b.mark(Plan.Type.NPC, 20, d + 1, 6, SETTLER);
        b.mark(Plan.Type.ENTRY, 0, d + 1, 0, 40);
        b.mark(Plan.Type.CHEST, -28, d + 1, 4, Plan.Loot.TOWN_STORE.ordinal());
        return b.build();
    }

    /** Cabin with a 2-block doorway and two windows on its -z side. */
    static void cabin(Plan.Builder b, Plans.Pal pal, int cx, int cz, int y, CMat wall, boolean petShipping) {
        for (int dx = cx - 3; dx <= cx + 3; dx++) for (int dz = cz - 2; dz <= cz + 3; dz++) {
            boolean edge = Math.abs(dx - cx) == 3 || dz == cz - 2 || dz == cz + 3;
            boolean corner = Math.abs(dx - cx) == 3 && (dz == cz - 2 || dz == cz + 3);
            b.set(dx, y, dz, pal.floor());
            for (int h = 1; h <= 4; h++) {
                CMat m;
                if (!edge) m = CMat.AIR;
                else if (corner || h == 4) m = pal.trim();             // corner posts + top band
                else if (dz == cz - 2 && dx == cx && h <= 2) m = CMat.AIR; // doorway
                else if (dz == cz - 2 && Math.abs(dx - cx) == 2 && h == 2) m = CMat.GLASS;           // window
                else m = (dx - cx & 1) == 0 && dz != cz - 2 ? CMat.IRON_BLOCK : wall;  // painted wall with iron strips
                b.set(dx, y + h, dz, m);
            }
            b.set(dx, y + 5, dz, edge ? pal.trim() : CMat.SMOOTH_STONE_SLAB); // roof
        }
        b.set(cx, y + 3, cz + 2, pal.light());
        b.set(cx + 2, y + 1, cz + 2, CMat.BARREL);
        // Only cabins 1 and 3 get a resident, following this flag.
        if (petShipping) b.mark(Plan.Type.NPC, cx, y + 1, cz + 1, SETTLER);
    }

    /** Small outpost camp: pad and depot, a quartermaster drum, two domes, crates, and a well or an ice hole. */
    static Plan camp(Poi poi) {
        int y = poi.floor();
        Plan.Builder b = new Plan.Builder(poi, -24, 24, y - 3, y + 20, -24, 24);
        Plans.Pal pal = Plans.pal(poi.theme());
        clear(b, 21, y, 14);
        Plans.pad(b, 9, 0, y, 7, pal.floor(), pal.trim(), pal.light());
        Plans.depot(b, 9, -11, y, 2, pal);
        // quartermaster drum with a chiseled copper panel inside
        int qx = -9, qz = -2;
        drum(b, pal, qx, qz, y, 5, 5, 1);
        // The panel sits against the west wall of the drum, inside it, with the quartermaster mark
        // one block east of it.
        b.fill(qx - 3, qx - 3, y + 2, y + 3, qz - 1, qz + 1, CMat.CHISELED_COPPER);
        b.mark(Plan.Type.QUARTERMASTER, qx - 2, y + 1, qz, QM);
        b.mark(Plan.Type.NPC, qx - 2, y + 1, qz, QM);
        dome(b, pal, -8, 12, y, 4, 0, 0);
        // npcRole -1 skips dome's NPC mark.
        dome(b, pal, 2, 14, y, 4, -1, 1);  // no resident
        // crates
        for (int[] c : new int[][]{{-1, 6}, {0, 6}, {-1, 7}, {17, 10}, {17, 11}}) b.set(c[0], y + 1, c[1], CMat.BARREL);
        b.set(0, y + 2, 6, CMat.BARREL);
        b.set(-2, y + 1, 6, CMat.CHEST_N);   // town-store chest
        b.mark(Plan.Type.CHEST, -2, y + 1, 6, Plan.Loot.TOWN_STORE.ordinal());
        for (int[] l : new int[][]{{-2, -10}, {-16, 6}, {2, 6}, {18, -8}, {18, 8}}) Plans.lamp(b, l[0], l[1], y, pal);
        if (poi.theme() == Poi.Theme.TRITON) {
            // a hole in the ground ringed with blue ice
            for (int dx = -18; dx <= -12; dx++) for (int dz = -16; dz <= -10; dz++) {
                double dist = Math.hypot(dx + 15, dz + 13);
                // Only the centre cell is dug down three blocks; the ring around it gets blue ice
                // on the floor.
                if (dist < 1.2) b.fill(dx, dx, y - 3, y, dz, dz, CMat.AIR);
                else if (dist < 3.2) b.set(dx, y, dz, CMat.BLUE_ICE);
            }
        } else {
            // a well frame: two posts, a beam, and a weight on a chain
            for (int h = 1; h <= 9; h++) {
                b.set(-17, y + h, -13, h % 3 == 0 ? pal.trim() : CMat.IRON_BARS);
                b.set(-15, y + h, -13, h % 3 == 0 ? pal.trim() : CMat.IRON_BARS);
            }
            b.fill(-17, -15, y + 10, y + 10, -13, -13, pal.trim());     // beam
            b.set(-16, y + 9, -13, CMat.CHAIN);
            b.set(-16, y + 8, -13, CMat.IRON_BLOCK);                // weight
            b.fill(-18, -14, y, y, -14, -12, CMat.POLISHED_DEEPSLATE); // base
        }
        b.mark(Plan.Type.NPC, 3, y + 1, -6, TRADER);
        b.mark(Plan.Type.NPC, -3, y + 1, 4, SETTLER);
        b.mark(Plan.Type.ENTRY, 0, y + 1, 0, 26);
        return b.build();
    }
}
