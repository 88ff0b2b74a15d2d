package com.melmelix.world.wakanda.region.gen;

/** The Warrior Falls site: a terraced stone bowl around the plunge pool, a water curtain where needed,
 *  two flanking pillars, an overlook with paths, and villagers on the terraces. */
final class WarriorFalls {
    static final int TIERS = 7;

    private WarriorFalls() {
    }

    static void build(Plan plan, Ground ground) {
        Site site = plan.site;
        long seed = site.seed();
        double[] rv = ground.river(site.x(), site.z());

        // Downhill direction: the flowline when the river passes here, else the slope the ground falls away along.
        double dnx;
        double dnz;
        double hw;
        if (rv != null) {
            dnx = rv[3];
            dnz = rv[4];
            hw = rv[1];
        } else {
            // Without a river, sample 32 points on a 40-block ring (every 11.25 degrees) and keep
            // the highest; downhill is the opposite direction, and a flat ring leaves angle 0, so
            // downhill is -x.
            double best = -1e9;
            double a0 = 0.0;
            for (int i = 0; i < 32; i++) {
                double a = i * Math.PI / 16.0;
                int h = ground.height(site.x() + (int) Math.round(Math.cos(a) * 40.0),
                        site.z() + (int) Math.round(Math.sin(a) * 40.0));
                if (h > best) {
                    best = h;
                    a0 = a;
                }
            }
            dnx = -Math.cos(a0);
            dnz = -Math.sin(a0);
            // Fallback half-width when no river record exists; it spaces the pillars, overlook and
            // sill box.
            hw = 12.0;
        }

        final int poolR = 22;
        // The pool centre sits poolR + 4 = 26 blocks downhill of the site, so the bowl's inner
        // ring clears the site point.
        int cx = site.x() + (int) Math.round(dnx * (poolR + 4));
        int cz = site.z() + (int) Math.round(dnz * (poolR + 4));
        int lw = ground.water(cx, cz);
        // Pool level is the standing water there, else the value at index 4 of a 4-block survey.
        int level = lw != Integer.MIN_VALUE ? lw : Lots.survey(ground, cx, cz, 4)[4];
        int uw = ground.water(site.x() - (int) Math.round(dnx * 8.0), site.z() - (int) Math.round(dnz * 8.0));
        // The top is at least 14 above the pool even when upstream water is lower; with no
        // upstream water it is level + 20.
        final int top = Math.max(uw != Integer.MIN_VALUE ? uw : level + 20, level + 14);
        final double fallsA = Math.atan2(-dnz, -dnx);
        final double exitA = Math.atan2(dnz, dnx); // down-channel, where the stream leaves the pool

        // Terraced bowl around the pool.
        final int start = poolR + 3;
        // The bowl spans 25..46 blocks from the pool centre, which holds tiers 0..7 at 3 blocks
        // per tier (25 + 7*3 = 46), matching TIERS.
        final int outer = start + 21;
        Box bowl = Box.around(cx, cz, outer + 2, level - 12, top + 30);
        Part.field(plan, bowl, 0, (x, y, z) -> {
            int dx = x - cx;
            int dz = z - cz;
            double d = Math.hypot(dx, dz);
            // A 1.5-block margin outside and 2 blocks inside give the rim wall and the tier-0
            // basin lip room to land.
            if (d > outer + 1.5 || d < start - 2) {
                return null;
            }
            double a = Math.atan2(dz, dx);
            // A 0.75-radian wedge (about 43 degrees each side) toward the falls is left alone.
            if (Math.abs(angleDiff(a, fallsA)) < 0.75) {
                return null; // the curtain corridor is owned by curtain()
            }
            if (Math.abs(angleDiff(a, exitA)) < 0.5) {
                // Leave the outflow channel untouched.
                return null;
            }
            // Columns already in water are left untouched, so the terraces never fill the pool or
            // river.
            if (ground.water(x, z) != Integer.MIN_VALUE) {
                return null;
            }
            int h = ground.height(x, z);
            // Tiers are stepped by distance from the pool centre: every 3 blocks out, 2 blocks up.
            int tier = d < start ? 0 : Math.min(TIERS, (int) ((d - start) / 3.0) + 1);
            int ty = level + 2 + tier * 2;
            // Tier 1 is always built so the basin edge stays continuous; higher tiers are dropped
            // over deep ground.
            if (ty > h + 8 && tier > 1) {
                return null; // the terrace would float too far above the ground
            }
            boolean front = d >= start && d < outer && (d - start) % 3.0 < 1.0; // one shelf = one stair band
            // Stone fills only from the lower of ground and shelf up to the shelf underside; cells
            // below the ground height return null, so existing terrain stays.
            if (y < ty - 2 && y >= Math.min(h, ty) - 1) {
                return y < h ? null : Blk.of("stone");
            }
            if (y == ty - 1 || y == ty - 2) {
                return tier == 0 ? Blk.of("smooth_stone") : Blk.of("stone_bricks"); // the shelf itself
            }
            if (y == ty) {
                // Stairs on each shelf's front edge and along two aisles keep the terraces climbable.
                double aisle = Math.min(Math.abs(angleDiff(a, exitA + Math.PI / 2)),
                        Math.abs(angleDiff(a, exitA - Math.PI / 2)));
                // Aisles are within 0.06 rad of the perpendiculars to the outflow, about one block
                // wide at the bowl's radius.
                if (tier > 0 && (front || aisle < 0.06)) {
                    return Blk.stairs("stone_brick_stairs", outwardDir(a));
                }
                if (tier == 0 && Math.floorMod((int) Math.round(a * 20.0), 9) == 0) {
                    return Blk.of("stone_brick_wall"); // shoulder walls on the basin lip
                }
                // A wall on the outermost 1 block of tier 7 forms the rim parapet.
                return tier == TIERS && d > outer - 1 ? Blk.of("stone_brick_wall") : B.AIR;
            }
            // Air inside the bowl above the shelf.
            if (y > ty && y <= Math.max(h, ty + 4)) {
                // Lanterns along the outermost tier.
                if (tier == TIERS && d > outer - 1 && y == ty + 1 && Math.floorMod((int) Math.round(a * 20.0), 7) == 0) {
                    return Blk.of("lantern");
                }
                return B.AIR;
            }
            return null;
        });

        // Sill: a round stone platform downstream of the pool centre, raised to the water level.
        final int sx = cx - (int) Math.round(dnx * 7.0);
        // Despite the comment, the sill is 7 blocks upstream (toward the falls) of the pool
        // centre.
        final int sz = cz - (int) Math.round(dnz * 7.0);
        // (px, pz) is the downhill direction turned 90 degrees, used for every sideways offset
        // below.
        final double px = -dnz;
        final double pz = dnx;
        plan.add(Part.of(Box.around(sx, sz, (int) hw + 26, level - 14, level + 3), 20, out -> {
            for (int dx = -5; dx <= 5; dx++) {
                for (int dz = -5; dz <= 5; dz++) {
                    double r = Math.hypot(dx, dz);
                    if (r > 4.6) {
                        continue;
                    }
                    int x = sx + dx;
                    int z = sz + dz;
                    for (int y = ground.height(x, z); y <= level; y++) {
                        out.set(x, y, z, Rng.unit(seed, x * 5L + y, z) < 0.3
                                ? Blk.of("mossy_stone_bricks") : Blk.of("stone_bricks"));
                    }
                    out.set(x, level + 1, z, r > 3.6 ? Blk.of("chiseled_stone_bricks")
                            : r < 1.2 ? Blk.of("purple_glazed_terracotta") : Blk.of("polished_andesite"));
                }
            }
            // 2x2 stepping stones across the water to one side of the sill, stopping at dry ground.
            for (int k = 7; k <= 30; k += 3) {
                int x = sx + (int) Math.round(px * k);
                int z = sz + (int) Math.round(pz * k);
                if (ground.water(x, z) == Integer.MIN_VALUE) {
                    break;
                }
                for (int dx = 0; dx <= 1; dx++) {
                    for (int dz = 0; dz <= 1; dz++) {
                        for (int y = ground.height(x + dx, z + dz); y <= level; y++) {
                            out.set(x + dx, y, z + dz, y == level ? Blk.of("mossy_stone_bricks") : Blk.of("stone"));
                        }
                    }
                }
            }
        }));

        // Where no upstream water stands high enough, paint a falling-water sheet down to the pool.
        if (uw == Integer.MIN_VALUE || uw < level + 6) {
            final int fx = site.x();
            final int fz = site.z();
            // The curtain faces uphill; curtain() walks in this direction from the site to find
            // the rim.
            final int fdir = cardinal(-dnx, -dnz);
            plan.add(Part.of(Box.around(fx, fz, 42, level - 2, top + 3), 20,
                    out -> curtain(out, ground, fx, fz, fdir, level, top)));
        }

        // Two pillars flanking the river at the site.
        final int fdir = cardinal(dnx, dnz);
        for (int side = -1; side <= 1; side += 2) {
            final int bx = site.x() + (int) Math.round(px * side * (hw + 4.0));
            final int bz = site.z() + (int) Math.round(pz * side * (hw + 4.0));
            final int by = ground.height(bx, bz);
            // The pillar's dir is the reverse of downhill (cardinal values 0..3 flip with ^ 2), so
            // the banner faces downstream.
            plan.add(Part.of(Box.around(bx, bz, 3, by - 2, by + 18), 30, out -> pillar(out, bx, by + 1, bz, 14, fdir ^ 2)));
        }

        // Overlook to one side of the falls.
        final int side = rv != null && Rng.unit(seed, 1L, 2L) < 0.5 ? -1 : 1;
        // Overlook is hw + 12 to the side and 6 blocks upstream of the site.
        final int ox = site.x() + (int) Math.round(px * side * (hw + 12.0) - dnx * 6.0);
        final int oz = site.z() + (int) Math.round(pz * side * (hw + 12.0) - dnz * 6.0);
        final int oy = ground.height(ox, oz);
        plan.add(Part.of(Box.around(ox, oz, 8, oy - 12, oy + 16), 20, out -> overlook(out, ground, ox, oy, oz, fdir, seed)));

        // Paths: bowl rim to the overlook, overlook out toward the site's edge.
        final int ax = cx + (int) Math.round(px * side * (outer + 2));
        final int az = cz + (int) Math.round(pz * side * (outer + 2));
        Kit.path(plan, ground, ax, az, ox, oz, 3.0, new Blk[]{Blk.of("stone_bricks"),
                Blk.of("mossy_stone_bricks"), Blk.of("cobblestone")}, "spruce", seed);
        final int ex = site.x() + (int) Math.round(px * side * site.r() * 0.6);
        final int ez = site.z() + (int) Math.round(pz * side * site.r() * 0.6);
        Kit.path(plan, ground, ox, oz, ex, ez, 3.0, new Blk[]{Blk.of("stone_bricks"), Kit.PATH,
                Blk.of("gravel")}, "spruce", seed);

        // Name label above the overlook.
        plan.spawn("label:warrior_falls", ox + 0.5, oy + 3, oz + 0.5, 0.0F);
        // Four sightseers on the terraces beside the outflow.
        for (int i = 0; i < 4; i++) {
            // Four villagers spread 0.3 rad apart around the perpendicular on the overlook side,
            // on the tier-1 ring (start + 4).
            double a = exitA + Math.PI / 2 * side + (i - 1.5) * 0.3;
            int vx = cx + (int) Math.round(Math.cos(a) * (start + 4));
            int vz = cz + (int) Math.round(Math.sin(a) * (start + 4));
            // Spawn height level + 7 is an estimate of the terrace top, not read from the built
            // shelf.
            plan.spawn("villager:nitwit:jungle", vx + 0.5, level + 7, vz + 0.5, 0.0F);
        }
        plan.gate = new int[]{ex, ground.height(ex, ez), ez}; // entry at the end of the outer path
    }

    /**
     * Wraps a - b into about [-pi, pi] so angular wedge tests work across the atan2 seam.
     */
    static double angleDiff(double a, double b) {
        double d = (a - b) % (Math.PI * 2);
        if (d > Math.PI) {
            d -= Math.PI * 2;
        }
        if (d < -Math.PI) {
            d += Math.PI * 2;
        }
        return d;
    }

    static int outwardDir(double a) { // 0 n,1 e,2 s,3 w
        return cardinal(Math.cos(a), Math.sin(a));
    }

    /**
     * Picks the dominant axis; ties (|fx| == |fz|) go to the z axis. Encoding: 0 north (-z), 1
     * east, 2 south, 3 west.
     */
    static int cardinal(double fx, double fz) {
        if (Math.abs(fx) > Math.abs(fz)) {
            return fx > 0 ? 1 : 3;
        }
        return fz > 0 ? 2 : 0;
    }

    /** The falling-water sheet: in each of 13 lanes, a water column in front of the first column above the pool rim. */
    static void curtain(Out out, Ground ground, int fx, int fz, int dir, int level, int top) {
        // u runs sideways across the 13 lanes (dir + 1), v runs along dir toward the rim.
        int ux = Blk.dx(dir + 1);
        int uz = Blk.dz(dir + 1);
        int vx = Blk.dx(dir);
        int vz = Blk.dz(dir);
        for (int u = -6; u <= 6; u++) {
            for (int v = 0; v <= 40; v++) {
                int x = fx + ux * u + vx * v;
                int z = fz + uz * u + vz * v;
                int h = ground.height(x, z);
                // Columns within 3 blocks of the pool level are the basin, not the cliff face, so
                // the walk keeps going.
                if (h <= level + 3) {
                    continue;
                }
                int bx = x - vx;
                int bz = z - vz;
                // Water fills the column just in front of the rim, from above the pool up to the
                // rim top.
                for (int y = level + 1; y <= h; y++) {
                    out.set(bx, y, bz, B.WATER);
                }
                out.set(x, h, z, B.WATER);
                // The rim's top becomes water over a mossy lip, so the sheet appears to spill from
                // the edge.
                out.set(x, h - 1, z, Blk.of("mossy_cobblestone"));
                if (Math.abs(u) == 6) {
                    for (int y = level + 1; y <= h; y++) {
                        out.set(bx + ux * Integer.signum(u), y, bz + uz * Integer.signum(u), B.WATER);
                    }
                }
                // Only the first rim column per lane is used; a lane with no rim within 40 blocks
                // gets no water.
                break; // the open face; v climbs to the first rim column
            }
        }
    }

    /** The overlook: a round stone plateau with a wall ring, four campfires and a terracotta centre. */
    static void overlook(Out out, Ground ground, int cx, int y, int cz, int dir, long seed) {
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                double r = Math.hypot(dx, dz);
                if (r > 6.3) {
                    continue;
                }
                int h = ground.height(cx + dx, cz + dz);
                // The fill runs down to the ground but stops at 12 blocks, the bottom of this
                // part's box.
                for (int yy = y - 1; yy >= Math.min(h, y - 1) && yy >= y - 12; yy--) {
                    out.set(cx + dx, yy, cz + dz, Blk.of("stone_bricks"));
                }
                out.set(cx + dx, y, cz + dz, r > 5.4 ? Blk.of("chiseled_stone_bricks")
                        : (Math.abs(dx) + Math.abs(dz)) % 4 == 0 ? Blk.of("mossy_stone_bricks")
                        : Blk.of("polished_andesite"));
                // Clear the space above the plateau.
                for (int yy = y + 1; yy <= Math.max(h, y + 4); yy++) {
                    out.set(cx + dx, yy, cz + dz, B.AIR);
                }
                // The wall ring uses the same 6.3 radius as the plateau edge.
                if (B.onRing(dx, dz, 6.3)) {
                    out.set(cx + dx, y + 1, cz + dz, Blk.of("stone_brick_wall"));
                }
            }
        }
        for (int a = 0; a < 4; a++) {
            out.set(cx + B.rx(a, 4, 4), y + 1, cz + B.rz(a, 4, 4), Blk.of("campfire[lit=true]"));
        }
        out.set(cx, y + 1, cz, Blk.of("purple_glazed_terracotta"));
    }

    /** A 3x3 stone pillar with purple accents, a campfire on top and a banner on one face. */
    static void pillar(Out out, int x, int y, int z, int h, int dir) {
        for (int k = 0; k < h; k++) {
            boolean base = k < 3;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    boolean corner = dx != 0 && dz != 0;
                    if (!base && corner) {
                        continue;
                    }
                    Blk b = k % 6 == 5 ? Blk.of("chiseled_stone_bricks")
                            : k % 6 == 2 ? Blk.of("purple_terracotta") : Blk.of("stone_bricks");
                    out.set(x + dx, y + k, z + dz, base ? Blk.of("polished_andesite") : b);
                }
            }
        }
        out.set(x, y + h, z, Blk.of("campfire[lit=true]"));
        int bx = x + Blk.dx(dir + 2) * 2;
        int bz = z + Blk.dz(dir + 2) * 2;
        // The banner hangs 2 blocks out from the centre on the dir + 2 side, against the
        // 3-block-wide shaft, 3 below the top.
        out.set(bx, y + h - 3, bz, Blk.of("purple_wall_banner[facing=" + Blk.FACE[(dir + 2) & 3] + "]"));
    }
}
