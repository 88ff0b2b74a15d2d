package com.melmelix.world.wakanda.region.gen;

/** The vantage landmarks: a rock lookout (weathered boulder with an interior ladder to the flat top)
 *  or a tree lookout (a ladder-climbed dark oak with a deck). Both put a cartographer up high. */
final class Watch {
    private Watch() {
    }

    static void build(Plan plan, Ground ground) {
        Site site = plan.site;
        add(plan, ground, site.x(), site.z(), site.kind() == Site.Kind.WATCH_ROCK, site.seed(), site.dir());
        // Entry point at the foot of the watch.
        plan.gate = new int[]{site.x(), ground.height(site.x(), site.z()), site.z()};
    }

    /** Builds one watch at (x,z): a rock or a tree by flag. */
    static void add(Plan plan, Ground ground, int x, int z, boolean rock, long seed, int dir) {
        // The whole watch sits at the survey value at index 4 for a 3-block area, not at the raw
        // centre height.
        int y = Lots.survey(ground, x, z, 3)[4];
        if (rock) {
            plan.add(Part.of(Box.around(x, z, 7, y - 6, y + 14), 20, out -> rock(out, ground, x, y, z, dir, seed)));
        } else {
            plan.add(Part.of(Box.around(x, z, 8, y - 6, y + 26), 20, out -> tree(out, ground, x, y, z, dir, seed)));
        }
        // Cartographer heights: 8 is the rock deck (top = y + 7) plus one; the tree deck is at
        // y + h - 1, so h (drawn from the seed as in tree()) stands on it.
        plan.spawn("villager:cartographer:savanna", x + 0.5, y + (rock ? 8 : 17 + new Rng(seed).nextInt(4)), z + 0.5, 0.0F);
    }

    static void rock(Out out, Ground ground, int x, int y, int z, int dir, long seed) {
        Rng rng = new Rng(seed);
        Blk[] stones = {Blk.of("stone"), Blk.of("andesite"), Blk.of("mossy_cobblestone"),
                Blk.of("granite"), Blk.of("tuff"), Blk.of("stone")};
        double rx = 4.6 + rng.nextDouble();
        double rz = 4.2 + rng.nextDouble();
        double ry = 9.5 + rng.nextDouble() * 2.0; // height of the dome
        double ox = rng.nextDouble() * 6.0;       // phase of the silhouette wobble
        double oz = rng.nextDouble() * 6.0;

        for (int dx = -7; dx <= 7; dx++) {
            for (int dz = -7; dz <= 7; dz++) {
                int h = ground.height(x + dx, z + dz);
                for (int k = -4; k <= 13; k++) {
                    int yy = y + k;
                    double ang = Math.atan2(dz, dx);
                    // The wobble scales the radius by roughly 0.72..1.28, with the phase offset by
                    // layer so the silhouette twists upward.
                    double wob = 1.0 + 0.18 * Math.sin(ang * 3 + ox + k * 0.3) + 0.1 * Math.sin(ang * 5 + oz);
                    double t = k < 0 ? 0.0 : k / ry; // 0 at and below the base .. 1 at the apex
                    // The cross-section shrinks to 15% of the base radius at the apex (t = 1): 1 -
                    // 0.85.
                    double sx = rx * wob * (1.0 - t * t * 0.85);
                    double sz = rz * wob * (1.0 - t * t * 0.85);
                    if (t > 1.0 || sx <= 0) {
                        continue;
                    }
                    double e = (dx * dx) / (sx * sx) + (dz * dz) / (sz * sz);
                    // Layers below the base (k < 0) fill only the air gaps above the ground, so
                    // the boulder sits on the slope without burying terrain.
                    if (e > 1.0 || (k < 0 && yy <= h)) {
                        continue;
                    }
                    Blk b = stones[(int) (Rng.unit(seed, (x + dx) * 7L + yy, z + dz) * stones.length)];
                    if (k >= 0 && Rng.unit(seed + 1, x + dx, (z + dz) * 13L + yy) < 0.06) {
                        b = Blk.of("cobblestone"); // occasional cobblestone speckle
                    }
                    out.set(x + dx, yy, z + dz, b);
                    // moss carpet near the crown
                    if (yy == y + (int) Math.floor(ry * (1.0 - Math.sqrt(Math.max(0.0, e)))) && e < 0.3) {
                        out.set(x + dx, yy + 1, z + dz, Blk.of("moss_carpet"));
                    }
                }
            }
        }
        // The deck at y + 7 is below the dome apex (9.5..11.5), so it is cut into the rock's
        // crown.
        final int top = y + 7; // height of the flat deck

        // Shaft through the rock, a ladder beside it and an andesite backing column behind.
        for (int k = 1; k <= (top - y); k++) {
            out.set(x, y + k, z, B.AIR);
            out.set(x + Blk.dx(dir + 2), y + k, z + Blk.dz(dir + 2), Blk.of("ladder[facing=" + Blk.FACE[dir] + "]"));
        }
        for (int k = 1; k <= (top - y); k++) {
            out.set(x + 2 * Blk.dx(dir + 2), y + k, z + 2 * Blk.dz(dir + 2), Blk.of("polished_andesite"));
        }
        for (int d = 1; d <= 6; d++) { // a gravel approach path
            int ex = x + Blk.dx(dir) * d;
            int ez = z + Blk.dz(dir) * d;
            // Two air blocks above the path carve a walkable opening through the rock.
            out.set(ex, y + 1, ez, B.AIR);
            out.set(ex, y + 2, ez, B.AIR);
            out.set(ex, y, ez, Blk.of("gravel"));
        }

        out.set(x, y, z, Blk.of("polished_andesite")); // floor of the shaft

        // Cave vines over the approach path.
        int vx = x + Blk.dx(dir) * 3, vz = z + Blk.dz(dir) * 3;
        out.set(vx, y + 2, vz, Blk.of("cave_vines_plant[berries=false]"));
        out.set(vx, y + 1, vz, Blk.of("cave_vines[berries=false,age=25]"));

        // Flat top: a deck with a tuff roof three blocks above.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // The diamond-trimmed 5x5 (|dx| + |dz| <= 3) drops only the four corners.
                if (Math.abs(dx) + Math.abs(dz) > 3) {
                    continue;
                }
                out.set(x + dx, top, z + dz, Blk.of("polished_deepslate"));
                out.set(x + dx, top + 1, z + dz, B.AIR);
                out.set(x + dx, top + 2, z + dz, B.AIR);
                out.set(x + dx, top + 3, z + dz, Blk.of("tuff"));
            }
        }
        // Trapdoor over the top of the shaft.
        out.set(x, top, z, Blk.of("spruce_trapdoor[facing=" + Blk.FACE[dir] + ",half=top,open=false]"));

        // Tinted glass windows on all four sides of the deck.
        for (int a = 0; a < 4; a++) {
            for (int s = -1; s <= 1; s++) {
                // v = 3 sets each window one block past the deck's edge, three lanes to a side.
                int u = s, v = 3;
                out.set(x + B.rx(a, u, v), top + 2, z + B.rz(a, u, v), Blk.of("tinted_glass"));
            }
        }
        // Deck furnishings: cartography table, slab with a glass pane, lanterns and a barrel.
        int bx = x + Blk.dx(dir) * 2, bz = z + Blk.dz(dir) * 2;
        out.set(bx, top + 1, bz, Blk.of("cartography_table"));
        out.set(x + Blk.dx(dir + 1) * 2, top + 1, z + Blk.dz(dir + 1) * 2, Blk.of("polished_blackstone_slab[type=top]"));
        out.set(x + Blk.dx(dir + 1) * 2, top + 2, z + Blk.dz(dir + 1) * 2, Blk.of("light_blue_stained_glass_pane"));
        out.set(x + Blk.dx(dir + 1) * 3, top + 2, z + Blk.dz(dir + 1) * 3, Blk.of("sea_lantern"));
        out.set(x - Blk.dx(dir + 1) * 2, top + 1, z - Blk.dz(dir + 1) * 2, Blk.of("barrel[facing=up]"));
        out.set(x + Blk.dx(dir + 2) * 1 + Blk.dx(dir + 1), top + 2, z + Blk.dz(dir + 2) + Blk.dz(dir + 1), Blk.of("soul_lantern"));
    }

    static void tree(Out out, Ground ground, int x, int y, int z, int dir, long seed) {
        Rng rng = new Rng(seed);
        // h is 17..20; the deck is at h - 1, so the ladder (k < h - 1) ends just under it.
        int h = 17 + rng.nextInt(4); // trunk height above the base
        Blk log = Blk.log("dark_oak_log", 'y');
        // Hollow 4x4 trunk around the ladder core.
        for (int k = -3; k < h; k++) {
            // The 4x4 trunk spans -2..1, so its hollow centre is the 2x2 at -1..0; ix, iz below
            // pick one of those cells.
            for (int dx = -2; dx <= 1; dx++) {
                for (int dz = -2; dz <= 1; dz++) {
                    boolean shell = dx == -2 || dx == 1 || dz == -2 || dz == 1;
                    boolean corner = (dx == -2 || dx == 1) && (dz == -2 || dz == 1);
                    // The top three layers lose their corners to round the trunk into the canopy.
                    if (k > h - 4 && corner) {
                        continue;
                    }
                    out.set(x + dx, y + k, z + dz, shell ? log : (k > 0 ? B.AIR : Blk.of("dark_oak_planks")));
                }
            }
        }
        // Buttress roots to the ground.
        for (int a = 0; a < 8; a++) {
            double ang = a * Math.PI / 4 + rng.nextDouble() * 0.3;
            for (int d = 3; d <= 5; d++) {
                // Subtracting 0.5 centres the roots on the even-width trunk.
                int rx = x + (int) Math.round(Math.cos(ang) * d - 0.5), rz = z + (int) Math.round(Math.sin(ang) * d - 0.5);
                int top = y + (5 - d);
                for (int yy = ground.height(rx, rz); yy <= top; yy++) {
                    out.set(rx, yy, rz, Blk.log("dark_oak_log", 'y'));
                }
            }
        }
        // Ladder through the trunk to the canopy deck.
        int ix = Blk.dx(dir) > 0 ? -1 : 0, iz = Blk.dz(dir) > 0 ? -1 : 0;
        // ^ ladder sits in the trunk column on the climb side
        for (int k = 1; k < h - 1; k++) {
            out.set(x + ix, y + k, z + iz, Blk.of("ladder[facing=" + Blk.FACE[dir] + "]"));
        }
        // Vines hang just outside the trunk shell on the dir side, marking the climb face.
        int gx = Blk.dx(dir) == 0 ? x + ix : (Blk.dx(dir) > 0 ? x + 1 : x - 2);
        int gz = Blk.dz(dir) == 0 ? z + iz : (Blk.dz(dir) > 0 ? z + 1 : z - 2);
        out.set(gx, y + 1, gz, Blk.of("cave_vines[berries=false,age=25]"));
        out.set(gx, y + 2, gz, Blk.of("cave_vines_plant[berries=false]"));
        // Deck at ladder top + railing.
        int deck = y + h - 1;
        for (int dx = -4; dx <= 3; dx++) {
            for (int dz = -4; dz <= 3; dz++) {
                double d = Math.hypot(dx + 0.5, dz + 0.5);
                if (d > 4.2) {
                    continue;
                }
                out.set(x + dx, deck, z + dz, Blk.of("dark_oak_planks"));
                out.set(x + dx, deck + 1, z + dz, d > 3.4 ? Blk.of("dark_oak_fence") : B.AIR);
                out.set(x + dx, deck + 2, z + dz, B.AIR);
            }
        }
        // The trapdoor replaces the deck plank over the ladder column so the shaft stays open.
        out.set(x + ix, deck, z + iz, Blk.of("dark_oak_trapdoor[facing=" + Blk.FACE[dir] + ",half=top]")); // trapdoor over the ladder mouth
        out.set(x - 2, deck + 1, z - 2, Blk.of("cartography_table"));
        out.set(x + 1, deck + 1, z + 1, Blk.of("soul_lantern"));
        // Leaf canopy above the deck and a smaller layer below it.
        Kit.canopy(out, x, deck + 3, z, 7.2, 3, Blk.of("dark_oak_leaves[persistent=true]"));
        Kit.canopy(out, x, deck - 2, z, 5.5, 1, Blk.of("dark_oak_leaves[persistent=true]"));
        // ...and a skirt under the deck.
        for (int dx = -4; dx <= 3; dx++) {
            for (int dz = -4; dz <= 3; dz++) {
                if (Math.hypot(dx + 0.5, dz + 0.5) <= 4.2) {
                    // The under-deck ring becomes air except a 2.5-radius leaf core, clearing the
                    // lower canopy's top from under the deck's outer edge.
                    out.set(x + dx, deck - 1, z + dz, Math.hypot(dx + 0.5, dz + 0.5) < 2.5
                            ? Blk.of("dark_oak_leaves[persistent=true]") : B.AIR);
                }
            }
        }
        // Ladder continues a course to the planks so it meets the deck cleanly.
        for (int k = deck - 2; k < deck; k++) {
            out.set(x + ix, k, z + iz, Blk.of("ladder[facing=" + Blk.FACE[dir] + "]"));
        }
    }
}
