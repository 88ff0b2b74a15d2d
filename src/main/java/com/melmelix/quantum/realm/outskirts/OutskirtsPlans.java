/*
 * Builds block plans for five named outskirts sites, and for a tavern that can stand at any
 * position and facing. Each plan is built on first request and then kept in a concurrent map. A
 * site builder reads centre, deck height and radius from its QuantumOutskirts.Site, sizes an
 * OutskirtsPlan box around that disc, then issues an ordered run of fills, rings, discs and
 * single-cell writes with numeric block codes; a later step is the last write on any cell it
 * shares with an earlier one. Scatter, radii and heights come from RealmNoise.hash of cell or
 * index inputs and fixed salts, and builders also register named points, zones, gate cells, NPCs,
 * chests and sealed boxes. The tavern is laid out in a rotated local frame, the shared pieces take
 * world coordinates, and the hellmaw plan reads the caldera site to size its causeway.
 */
package com.melmelix.quantum.realm.outskirts;

import com.melmelix.quantum.realm.QuantumOutskirts;
import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the outskirts sites and the tavern as block plans, resolved lazily
 * and cached. An unknown site id resolves to {@code null}.
 */
public final class OutskirtsPlans {

    /**
     * No instances: every entry point is static, and the only state is the two caches.
     */
    private OutskirtsPlans() {
    }

    /**
     * Site plans keyed by id. ConcurrentHashMap takes no null keys, so of(null) throws
     * NullPointerException, and a null result from make leaves no entry.
     */
    private static final Map<String, OutskirtsPlan> CACHE = new ConcurrentHashMap<String, OutskirtsPlan>();

    /**
     * computeIfAbsent runs make inside the map's atomic step, so concurrent callers for one id
     * share a single build. Because a null result is not stored, an unknown id runs make again on
     * every call.
     */
    public static OutskirtsPlan of(String siteId) {
        return CACHE.computeIfAbsent(siteId, OutskirtsPlans::make);
    }

    private static OutskirtsPlan make(String siteId) {
        // Ids that QuantumOutskirts does not know stop here, before the switch.
        QuantumOutskirts.Site site = QuantumOutskirts.site(siteId);
        if (site == null) {
            return null;
        }
        // An id that QuantumOutskirts knows but that has no case below also yields null, so it is
        // never cached either.
        switch (siteId) {
            case "brokenspur":
                return brokenspur(site);
            case "redgulch":
                return redgulch(site);
            case "pyres_rest":
                return pyresRest(site);
            case "hellmaw":
                return hellmaw(site);
            case "caldera":
                return caldera(site);
            default:
                return null;
        }
    }

    /** The sites whose sealed boxes are collected by {@link #sealedBoxes()}. */
    public static final String[] TRIAL_SITES = {
            "brokenspur", "redgulch", "pyres_rest", "hellmaw",
    };

    /** Sealed boxes across every trial site. */
    public static List<int[]> sealedBoxes() {
        // Going through of builds and caches any of the four plans not yet built, so the first
        // call can do all the site work. Boxes come out in TRIAL_SITES order, and a null plan adds
        // nothing. The caldera is not in the list, and its builder registers no sealed boxes.
        List<int[]> out = new ArrayList<int[]>();
        for (String id : TRIAL_SITES) {
            OutskirtsPlan p = OutskirtsPlans.of(id);
            if (p != null) {
                out.addAll(p.sealed);
            }
        }
        return out;
    }

    /**
     * Each call site passes its own salt, so two draws at the same cell still feed different
     * inputs to the hash.
     */
    private static double noise(long x, long z, long salt) {
        return RealmNoise.hash(x, z, salt);
    }

    /* ========================================================================
     * TAVERN
     * ======================================================================== */

    /** One tavern plan per position and face. */
    private static final Map<String, OutskirtsPlan> TAVERNS = new ConcurrentHashMap<String, OutskirtsPlan>();

    /**
     * The tavern standing at {@code (x, y, z)} with its front towards
     * {@code face}. Every cell is positioned through the frame.
     */
    public static OutskirtsPlan tavern(int x, int y, int z, int face) {
        // The key joins all four inputs, for example 10,64,-3,1, so each distinct placement is
        // built once. The map gains one plan per new placement and is never cleared here.
        return TAVERNS.computeIfAbsent(x + "," + y + "," + z + "," + face,
                k -> buildTavern(x, y, z, face));
    }

    /** A face's frame. {@code u} runs along the building's width and {@code w}
     *  out its depth; {@code v} is height above the origin. Each face maps the
     *  two horizontal offsets onto the world axes. */
    private record Frame(int x, int y, int z, int face) {
        /**
         * Face 0 maps u to +x and w to +z; face 1 sends w to -x and u to +z; face 2 negates both;
         * any other face sends w to +x and u to -z. Example: face 1, origin x = 100, u = 2, w = 5
         * gives worldX 95.
         */
        int worldX(int u, int w) {
            return switch (face) {
                case 0 -> x + u;
                case 1 -> x - w;
                case 2 -> x - u;
                default -> x + w;
            };
        }

        /**
         * Paired with worldX: face 1, origin z = 40, u = 2, w = 5 gives worldZ 42, so the local
         * point (2, 5) lands at (95, 42). The four faces are quarter turns of one another.
         */
        int worldZ(int u, int w) {
            return switch (face) {
                case 0 -> z + w;
                case 1 -> z + u;
                case 2 -> z - w;
                default -> z - u;
            };
        }

        /** Yaw for the frame's face, turned half a circle when {@code away}. */
        float yaw(boolean away) {
            // Face 0 gives 0, face 1 gives 90, face 2 gives 180 and any other value gives -90
            // degrees. Turning away adds 180 with no wrapping, so face 2 turned away gives 360.
            float in = switch (face) {
                case 0 -> 0f;
                case 1 -> 90f;
                case 2 -> 180f;
                default -> -90f;
            };
            return away ? in + 180f : in;
        }
    }

    /**
     * v is added to the origin height unchanged; only u and w pass through the frame.
     */
    private static void setFrameBlock(OutskirtsPlan p, Frame f, int u, int v, int w, int code) {
        p.set(f.worldX(u, w), f.y + v, f.worldZ(u, w), code);
    }

    private static void fillFrameBox(OutskirtsPlan p, Frame f, int u0, int v0, int w0,
                                     int u1, int v1, int w1, int code) {
        // Bounds are sorted first, so corner order does not matter, and every bound is inclusive:
        // (-10, -4, -3) to (10, -1, 17) touches 21 × 4 × 21 cells.
        for (int u = Math.min(u0, u1); u <= Math.max(u0, u1); u++) {
            for (int v = Math.min(v0, v1); v <= Math.max(v0, v1); v++) {
                for (int w = Math.min(w0, w1); w <= Math.max(w0, w1); w++) {
                    setFrameBlock(p, f, u, v, w, code);
                }
            }
        }
    }

    static OutskirtsPlan buildTavern(int x, int y, int z, int face) {
        final int FX = 20; // half-width of the plan around the origin

        // The box spans FX on each side of the origin, 41 cells across, and rises 26 cells from
        // y-5 to y+20. The local layout reaches at most 17 from the origin in u or w, and runs
        // from v = -4 to v = 18, so every face fits inside.
        OutskirtsPlan p = new OutskirtsPlan("tavern", x - FX, y - 5, z - FX,
                2 * FX + 1, 9 + 17, 2 * FX + 1);
        Frame f = new Frame(x, y, z, face);

        /* ---- Foundation, floor and cleared volume ---- */
        fillFrameBox(p, f, -10, -4, -3, 10, -1, 17, 84);
        // The v = 0 layer is first laid with code 85 over the whole footprint. The interior floor
        // and the porch strip below then write their own codes on parts of it.
        fillFrameBox(p, f, -10, 0, -3, 10, 0, 17, 85);
        // Empties v = 1..18 over the full footprint before any wall goes up, so the building's own
        // writes start from an emptied volume.
        fillFrameBox(p, f, -10, 1, -3, 10, 18, 17, 0);
        // The interior floor matches the wall lines at u = ±8, w = 2..14. The next line lays the
        // porch strip in front of the front wall, w = -1..1.
        fillFrameBox(p, f, -8, 0, 2, 8, 0, 14, 77);
        fillFrameBox(p, f, -6, 0, -1, 6, 0, 1, 78);
        fillFrameBox(p, f, -8, 1, 2, 8, 5, 2, 78);      // front wall
        fillFrameBox(p, f, -8, 1, 14, 8, 5, 14, 78);    // back wall
        fillFrameBox(p, f, -8, 1, 2, -8, 5, 14, 78);    // side walls
        fillFrameBox(p, f, 8, 1, 2, 8, 5, 14, 78);
        for (int u : new int[]{-8, -4, 4, 8}) {         // front and back posts
            // The posts share cells with the walls just placed; because they come later, they are
            // the last write there.
            fillFrameBox(p, f, u, 1, 2, u, 5, 2, 76);
            fillFrameBox(p, f, u, 1, 14, u, 5, 14, 76);
        }
        for (int w : new int[]{2, 6, 10, 14}) {         // side posts every 4
            fillFrameBox(p, f, -8, 1, w, -8, 5, w, 76);
            fillFrameBox(p, f, 8, 1, w, 8, 5, w, 76);
        }
        // Four top plates at v = 5 follow the same lines as the walls below them.
        fillFrameBox(p, f, -8, 5, 2, 8, 5, 2, 76);
        fillFrameBox(p, f, -8, 5, 14, 8, 5, 14, 76);
        fillFrameBox(p, f, -8, 5, 2, -8, 5, 14, 76);
        fillFrameBox(p, f, 8, 5, 2, 8, 5, 14, 76);

        /* ---- Windows ---- */
        for (int u : new int[]{-6, -2, 2, 6}) {         // front windows
            // Each window is two cells high (v = 2..3) in the front wall at w = 2. None sits on a
            // post column (±4, ±8) or on the door column u = 0.
            fillFrameBox(p, f, u, 2, 2, u, 3, 2, 88);
        }
        for (int w : new int[]{4, 8, 12}) {             // side windows
            fillFrameBox(p, f, 8, 2, w, 8, 3, w, 88);
            // The -8 side skips w = 4, so that wall gets windows only at w = 8 and w = 12.
            if (w != 4) {
                fillFrameBox(p, f, -8, 2, w, -8, 3, w, 88);
            }
        }

        /* ---- Door assembly ---- */
        fillFrameBox(p, f, 0, 1, 2, 0, 3, 2, 0);        // the opening itself
        // The jambs at u = ±1 flank the three-high opening at u = 0, which is cut after the front
        // wall is laid.
        fillFrameBox(p, f, -1, 1, 2, -1, 3, 2, 76);
        fillFrameBox(p, f, 1, 1, 2, 1, 3, 2, 76);
        // The pair at w = 1 stands just outside the front wall at v = 4, above the jambs. The pair
        // at w = 2 sits in the wall at the same height.
        setFrameBlock(p, f, -1, 4, 1, 80);
        setFrameBlock(p, f, 1, 4, 1, 80);
        setFrameBlock(p, f, -1, 4, 2, 77);
        setFrameBlock(p, f, 1, 4, 2, 77);
        // Porch details outside the wall: a two-high code 83 stack at u = 4, w = -2 capped with
        // code 80, and three code 82 cells at u = -4 and -5 on the porch line w = 0.
        setFrameBlock(p, f, 4, 1, -2, 83);
        setFrameBlock(p, f, 4, 2, -2, 83);
        setFrameBlock(p, f, 4, 3, -2, 80);
        setFrameBlock(p, f, -4, 1, 0, 82);
        setFrameBlock(p, f, -5, 1, 0, 82);
        setFrameBlock(p, f, -4, 2, 0, 82);

        /* ---- Ceiling and roof ---- */
        fillFrameBox(p, f, -7, 5, 3, 7, 5, 13, 77);
        for (int w = 3; w <= 13; w += 2) {
            fillFrameBox(p, f, -7, 5, w, 7, 5, w, 79);
        }
        // each roof row steps one in and one up from the eave
        for (int q = 0; q <= 6; q++) {
            // Worked: q = 0 gives qx = 9 at v = 6, one cell beyond the wall line; q = 6 gives qx =
            // 3 at v = 12. Each row runs w = 1..15, one past the front and back walls.
            int qx = 9 - q;
            fillFrameBox(p, f, -qx, 6 + q, 1, -qx, 6 + q, 15, 77);
            fillFrameBox(p, f, qx, 6 + q, 1, qx, 6 + q, 15, 77);
            // Gables fill between the two roof rows on the front (w = 2) and back (w = 14) wall
            // lines. At q = 6 the span -2..2 would lie in the top layer written next.
            if (q < 6) { // gable ends below the ridge
                fillFrameBox(p, f, -qx + 1, 6 + q, 2, qx - 1, 6 + q, 2, 78);
                fillFrameBox(p, f, -qx + 1, 6 + q, 14, qx - 1, 6 + q, 14, 78);
            }
            // Only the -qx side gets this trim, one step below its roof row, at the front edge w =
            // 1.
            fillFrameBox(p, f, -qx, 5 + q, 1, -qx, 5 + q, 1, 87);
        }
        // Closes the gap between the q = 6 rows at u = ±3 over the full depth, under the ridge
        // beam.
        fillFrameBox(p, f, -2, 12, 1, 2, 12, 15, 77);
        fillFrameBox(p, f, 0, 13, 1, 0, 13, 15, 76);    // ridge beam
        // A single cell in the front gable at v = 8, on the door's centre line.
        setFrameBlock(p, f, 0, 8, 2, 88);

        /* ---- Chimney breast with a hearth opening ---- */
        fillFrameBox(p, f, -8, 0, 5, -6, 4, 8, 84);
        // A two-by-two hearth cavity is emptied, then its back column u = -7 is set to code 48.
        fillFrameBox(p, f, -7, 1, 6, -6, 2, 7, 0);
        setFrameBlock(p, f, -7, 1, 6, 48);
        setFrameBlock(p, f, -7, 1, 7, 48);
        // The flue stands on the -8 wall line and one cell beyond it. It rises through the roof
        // rows written earlier and ends at v = 15, two above the ridge beam.
        fillFrameBox(p, f, -9, 5, 6, -8, 15, 7, 84);    // flue

        /* ---- Bar and back counter ---- */
        fillFrameBox(p, f, -6, 1, 10, 5, 1, 10, 79);
        fillFrameBox(p, f, -6, 2, 10, 5, 2, 10, 87);
        fillFrameBox(p, f, -6, 1, 10, -6, 2, 10, 79);
        // The back counter at w = 13 sits just inside the back wall line w = 14 and starts one
        // further out, at u = -7.
        fillFrameBox(p, f, -7, 1, 13, 5, 2, 13, 82);
        fillFrameBox(p, f, -7, 3, 13, 5, 3, 13, 87);
        // u = -6, -3, 0, 3: four cells along the counter top at v = 4.
        for (int u = -6; u <= 4; u += 3) {
            setFrameBlock(p, f, u, 4, 13, 80);
        }
        setFrameBlock(p, f, -2, 3, 10, 80);
        setFrameBlock(p, f, 3, 3, 10, 80);
        // The chest cell and the recorded chest position agree, because setFrameBlock puts v = 1
        // at f.y + 1, which equals y + 1.
        setFrameBlock(p, f, 6, 1, 13, 42);
        p.chests.add(new int[]{f.worldX(6, 13), y + 1, f.worldZ(6, 13)});
        setFrameBlock(p, f, 7, 1, 13, 82);
        setFrameBlock(p, f, 7, 1, 12, 82);
        // Stools at u = -5, -3, -1, 1, 3 on w = 9, the row just in front of the bar.
        for (int u = -5; u <= 3; u += 2) {              // stools along the bar
            setFrameBlock(p, f, u, 1, 9, 87);
        }

        /* ---- Tables with seats either side ---- */
        int[][] tables = {{-3, 5}, {3, 5}, {4, 8}, {-2, 8}};
        // Each table is a three-high stack at (t0, t1) with a seat on each side along u. For
        // example, (-3, 5) puts its seats at u = -4 and -2.
        for (int[] t : tables) {
            setFrameBlock(p, f, t[0], 1, t[1], 83);
            setFrameBlock(p, f, t[0], 2, t[1], 87);
            setFrameBlock(p, f, t[0], 3, t[1], 80);
            setFrameBlock(p, f, t[0] - 1, 1, t[1], 87);
            setFrameBlock(p, f, t[0] + 1, 1, t[1], 87);
        }
        fillFrameBox(p, f, -1, 1, 3, 1, 1, 7, 89);      // runner down the hall
        // Ceiling cells at v = 5 on w = 4, 8 and 12, at u = 2 and -3, written after the ceiling
        // layer.
        for (int w = 4; w <= 12; w += 4) {
            setFrameBlock(p, f, 2, 5, w, 53);
            setFrameBlock(p, f, -3, 5, w, 53);
        }

        // Adding 0.5 centres an NPC on its block. The barkeeper stands at w = 12, between the bar
        // (w = 10) and the back counter (w = 13), with the face's yaw turned half a circle.
        p.npc("barkeeper", f.worldX(0, 12) + 0.5, y + 1, f.worldZ(0, 12) + 0.5,
                f.yaw(true));
        // The hooded NPC is placed at the stool cell (-5, 9), half a block higher than the
        // barkeeper, with the face's own yaw.
        p.npc("hooded", f.worldX(-5, 9) + 0.5, y + 1.5, f.worldZ(-5, 9) + 0.5,
                f.yaw(false));
        // The points hold the integer cell positions of both NPCs and of a spot inside at w = 7,
        // without the half-block offsets.
        p.point("npc.barkeeper", f.worldX(0, 12), y + 1, f.worldZ(0, 12));
        p.point("npc.hooded", f.worldX(-5, 9), y + 1, f.worldZ(-5, 9));
        p.point("inside", f.worldX(0, 7), y + 1, f.worldZ(0, 7));

        return p;
    }

    /* ========================================================================
     * Shared building pieces, in world coordinates.
     * ======================================================================== */

    /** A small walled hut with a roof slab, a door on side {@code door} and an
     *  optional chest. */
    static void shack(OutskirtsPlan p, int cx, int y, int cz, int hw, int hd,
                      int door, long seed, boolean chest) {
        // Bounds are inclusive, so half sizes hw = 3 and hd = 2 give a 7 by 5 hut.
        int x0 = cx - hw, x1 = cx + hw, z0 = cz - hd, z1 = cz + hd;
        p.fill(x0, y, z0, x1, y, z1, 78);
        // The walls stand three high above the floor at y. The corner posts then rise one higher,
        // to the roof slab at y+4.
        p.walls(x0, y + 1, z0, x1, y + 3, z1, 78);
        for (int[] c : new int[][]{{x0, z0}, {x1, z0}, {x0, z1}, {x1, z1}}) {
            p.fill(c[0], y + 1, c[1], c[0], y + 4, c[1], 76); // corner posts
        }
        // The roof slab overhangs the walls by one cell on every side.
        p.fill(x0 - 1, y + 4, z0 - 1, x1 + 1, y + 4, z1 + 1, 40);
        // The interior is emptied after the walls, so whatever the plan held inside the hut is
        // cleared.
        p.fill(x0 + 1, y + 1, z0 + 1, x1 - 1, y + 3, z1 - 1, 0);
        // doorway cut in the named side
        int dx = door == 1 ? x1 : door == 3 ? x0 : cx;
        int dz = door == 0 ? z0 : door == 2 ? z1 : cz;
        p.fill(dx, y + 1, dz, dx, y + 2, dz, 0);
        p.set(x0 + 1, y + 1, z1 - 1, 82);
        // A hash of the seed decides whether a window opens at (cx, y+2). It goes in the z0 wall,
        // or in z1 when the door uses z0.
        if (noise(seed, 1, 26300) < 0.5) {
            p.set(cx, y + 2, door != 0 ? z0 : z1, 0);
        }
        if (chest) {
            p.chest(x1 - 1, y + 1, z1 - 1);
        }
        // Code 80 sits in the inner corner at y+3, diagonally across from the chest's corner.
        p.set(x0 + 1, y + 3, z0 + 1, 80);
    }

    /** A two-high post topped with {@code lantern}. */
    static void lampPost(OutskirtsPlan p, int x, int y, int z, int lantern) {
        p.fill(x, y + 1, z, x, y + 2, z, 83);
        p.set(x, y + 3, z, lantern);
    }

    /** Four blocks around the centre plus one block above it. */
    static void bonfire(OutskirtsPlan p, int x, int y, int z) {
        // Only the four side neighbours at level y take code 59. The centre cell at y is left
        // alone, and code 48 goes above it.
        for (int[] o : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            p.set(x + o[0], y, z + o[1], 59);
        }
        p.set(x, y + 1, z, 48);
    }

    /** A gallows frame with a hanging cage. */
    static void cage(OutskirtsPlan p, int x, int y, int z) {
        // Two eight-high posts six apart are joined by a beam at y+8. The code 44 cells at
        // y+6..y+7 hang below the beam's middle.
        p.fill(x - 3, y + 1, z, x - 3, y + 8, z, 76);
        p.fill(x + 3, y + 1, z, x + 3, y + 8, z, 76);
        p.fill(x - 3, y + 8, z, x + 3, y + 8, z, 76);
        p.fill(x, y + 6, z, x, y + 7, z, 44);
        // A 3 × 3 shell from y+3 to y+5 sits on a code 87 base at y+2, and the cell inside it at
        // y+3 takes code 49.
        p.walls(x - 1, y + 3, z - 1, x + 1, y + 5, z + 1, 43);
        p.fill(x - 1, y + 2, z - 1, x + 1, y + 2, z + 1, 87);
        p.set(x, y + 3, z, 49);
    }

    /** A statue on a plinth; {@code faceDz} offsets the eyes along z. */
    static void statue(OutskirtsPlan p, int x, int y, int z, int faceDz) {
        p.fill(x - 1, y + 1, z - 1, x + 1, y + 1, z + 1, 84);   // plinth
        p.fill(x, y + 2, z, x, y + 6, z, 59);                   // column
        p.fill(x - 1, y + 7, z - 1, x + 1, y + 9, z + 1, 84);   // head
        // With faceDz 0, the only value passed in this file, the two cells lie on the x-1 and x+1
        // faces of the 3 × 3 head, level with its middle.
        p.set(x - 1, y + 8, z + faceDz, 70);
        p.set(x + 1, y + 8, z + faceDz, 70);
        // horns: three blocks each side
        p.set(x - 2, y + 9, z, 69);
        p.set(x - 2, y + 10, z, 69);
        p.set(x - 3, y + 11, z, 69);
        p.set(x + 2, y + 9, z, 69);
        p.set(x + 2, y + 10, z, 69);
        p.set(x + 3, y + 11, z, 69);
    }

    /** A hollow ruined tower with a jagged crown, floor landings every six
     *  blocks and two doorways. */
    static void ruinTower(OutskirtsPlan p, int cx, int y, int cz, int half, int height,
                          long seed) {
        int x0 = cx - half, x1 = cx + half;
        int z0 = cz - half, z1 = cz + half;
        // A solid base at y; the shell then rises from y+1 to y+height inclusive.
        p.fill(x0, y, z0, x1, y, z1, 68);
        for (int yy = y + 1; yy <= y + height; yy++) {
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    // Each layer visits the full square: inner cells are emptied and edge cells
                    // become wall. That is why the landings are written after this pass, further
                    // down the same iteration.
                    boolean wall = x == x0 || x == x1 || z == z0 || z == z1;
                    if (!wall) {
                        p.set(x, yy, z, 0);
                    } else {
                        // jagged crown: the top 5 blocks randomly thin out
                        double gone = (double) (yy - (y + height - 5)) / 5.0;
                        if (gone > 0 && noise(x * 31L + z, yy, seed) < gone) {
                            continue; // missing block in the jagged top
                        }
                        // Corners take code 67 and are never window gaps.
                        boolean corner = (x == x0 || x == x1) && (z == z0 || z == z1);
                        int code = corner ? 67 : 68;
                        // window gaps every 6 blocks on the non-corner walls
                        if (!corner && (yy - y) % 6 == 3 && ((x + z) & 1) == 0) {
                            code = 0;
                        }
                        p.set(x, yy, z, code);
                    }
                }
            }
            // floor landings every 6 blocks
            if ((yy - y) % 6 == 0 && yy < y + height - 4) {
                p.fill(x0 + 1, yy, z0 + 1, x1 - 1, yy, z1 - 1, 68);
                p.set(cx, yy + 1, cz, 81);
            }
        }
        // two doorways (north + south) on the ground floor
        p.fill(cx, y + 1, z0, cx, y + 3, z0, 0);
        p.fill(cx, y + 1, z1, cx, y + 3, z1, 0);
    }

    /* ========================================================================
     * BROKEN SPUR
     * ======================================================================== */

    static OutskirtsPlan brokenspur(QuantumOutskirts.Site s) {
        // cx and cz centre the site, g is the deck height and r is its radius; every site builder
        // starts the same way.
        int cx = s.x(), cz = s.z(), g = s.deck(), r = s.r();
        // The box runs from cx-r-2 to cx+r+2 (2r+5 cells) and rises 40 cells from g-12 to g+27.
        // That covers the sealed pit base at g-7 and the watchtower rails at g+11.
        OutskirtsPlan p = new OutskirtsPlan(s.id(), cx - r - 2, g - 12, cz - r - 2,
                2 * r + 5, 40, 2 * r + 5);

        p.pad(cx, cz, r, g, 54, 56);

        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Inside the disc, a first hash decides whether a deck cell changes and a second
                // picks its code. Salts 26310 and 26311 keep the two draws apart.
                if (dx * dx + dz * dz <= r * r
                        && noise(cx + dx, cz + dz, 26310L) < 0.18) {
                    p.set(cx + dx, g, cz + dz, noise(cx + dx, cz + dz, 26311L) < 0.5
                            ? 85 : 55);
                }
            }
        }

        // the palisade ring, open where it crosses the centre line
        int pr = r - 5;
        // 720 half-degree steps go once round the circle, so most cells are visited more than
        // once. The repeats write the same codes, because the codes depend only on the cell.
        for (int a = 0; a < 720; a++) {
            double ang = a * Math.PI / 360.0;
            int x = cx + (int) Math.round(Math.cos(ang) * pr);
            int z = cz + (int) Math.round(Math.sin(ang) * pr);
            // Cells within 2 of the centre x occur only near the top and bottom of the circle,
            // where z is about cz ± pr. This leaves two five-wide gaps.
            if (Math.abs(x - cx) <= 2) {
                continue; // gate gap
            }
            p.fill(x, g + 1, z, x, g + 5, z, 76);
            if (((x + z) & 1) == 0) {
                p.set(x, g + 6, z, 83);
            }
        }

        // gate frames at both gaps
        for (int sz : new int[]{-1, 1}) {
            // gz matches the two gaps, and the posts at cx ± 3 stand just outside the five open
            // cells.
            int gz = cz + sz * pr;
            for (int sx : new int[]{-3, 3}) {
                p.fill(cx + sx, g + 1, gz, cx + sx, g + 8, gz, 76);
                p.set(cx + sx, g + 9, gz, 80);
            }
            p.fill(cx - 3, g + 7, gz, cx + 3, g + 7, gz, 76);
            p.set(cx, g + 6, gz, 44);
        }

        // two watchtowers just inside the north gate
        for (int sx : new int[]{-7, 7}) {
            // The towers sit three cells inside the lower-z gate, at cx ± 7. Each has four legs up
            // to g+10 carrying a 5 × 5 deck.
            int tz = cz - pr + 3;
            for (int[] c : new int[][]{{-1, -1}, {1, -1}, {-1, 1}, {1, 1}}) {
                p.fill(cx + sx + c[0], g + 1, tz + c[1], cx + sx + c[0], g + 10, tz + c[1], 76);
            }
            p.fill(cx + sx - 2, g + 10, tz - 2, cx + sx + 2, g + 10, tz + 2, 78);
            p.walls(cx + sx - 2, g + 11, tz - 2, cx + sx + 2, g + 11, tz + 2, 83);
            p.set(cx + sx, g + 11, tz, 80);
            for (int y = g + 1; y < g + 10; y++) {
                // The column at tz+2 alternates from g+1 to g+9: even y takes code 87 and odd y is
                // emptied.
                p.set(cx + sx, y, tz + 2, ((y & 1) == 0) ? 87 : 0); // ladder rungs
            }
        }

        /* ---- the arena pit ---- */
        int pit = 12;
        // The pit floor is five below the deck and the wall top five above it.
        int floor = g - 5;
        int top = g + 5;

        // The pit is dug out first, from floor+1 to g, before its floor and walls are laid.
        p.disc(cx, cz, pit, floor + 1, g, 0);
        p.disc(cx, cz, pit, floor, floor, 85);
        // An inner disc of radius 9 in code 54 sits within the code 85 floor.
        p.disc(cx, cz, pit - 3, floor, floor, 54);

        // The wall ring runs from radius 12.01 to 13.6, from the floor to top. The g+1 band is
        // written after it, so it is the last write on that layer.
        p.ring(cx, cz, pit + 0.01, pit + 1.6, floor, top, 84);
        p.ring(cx, cz, pit + 0.01, pit + 1.6, g + 1, g + 1, 51);
        for (int a = 0; a < 32; a++) {
            double ang = a * Math.PI / 16.0;
            // Radius 13 falls in the wall ring; a = 0 gives (cx+13, cz). Every fourth of the 32
            // cells, starting at a = 0, takes code 80.
            int x = cx + (int) Math.round(Math.cos(ang) * (pit + 1));
            int z = cz + (int) Math.round(Math.sin(ang) * (pit + 1));
            p.set(x, top + 1, z, a % 4 == 0 ? 80 : 84);
        }
        p.ring(cx, cz, pit + 1.6, pit + 3.2, g, g, 84);
        for (int a = 0; a < 16; a++) {
            double ang = a * Math.PI / 8.0;
            int x = cx + (int) Math.round(Math.cos(ang) * (pit + 2));
            int z = cz + (int) Math.round(Math.sin(ang) * (pit + 2));
            // This keeps rail posts off the ramp. At radius 14, a = 11, 12 and 13 round to z =
            // cz-13, cz-14 and cz-13, all below cz-12, so those three posts are skipped.
            if (z >= cz - pit) {
                p.fill(x, g + 1, z, x, g + 2, z, 49);
                if (a % 4 == 0) {
                    p.set(x, g + 3, z, 80);
                }
            }
        }

        // An outer band at g+1, from radius 14.5 to 15.4, over the outer edge of the walkway ring
        // laid at g.
        p.ring(cx, cz, pit + 2.5, pit + 3.4, g + 1, g + 1, 83);

        /* ---- ramp down to the pit gate ---- */
        for (int k = 0; k <= 5; k++) {
            // Worked: k = 0 gives z = cz-18 at g; k = 5 gives z = cz-13 at g-5, the pit floor
            // height, one cell before the gate line at cz-12.
            int z = cz - pit - 6 + k;
            int y = g - k;
            p.fill(cx - 1, y, z, cx + 1, y, z, 84);
            // Headroom is cleared from each step up to g+2. Side walls at cx ± 2 run from the step
            // up to g+1.
            p.fill(cx - 1, y + 1, z, cx + 1, g + 2, z, 0);
            p.fill(cx - 2, y, z, cx - 2, g + 1, z, 84);
            p.fill(cx + 2, y, z, cx + 2, g + 1, z, 84);
        }
        for (int x = cx - 1; x <= cx + 1; x++) {
            for (int y = floor + 1; y <= floor + 3; y++) {
                // Nine gate cells under the name pit: three wide, from floor+1 to floor+3, in the
                // wall line at cz-pit.
                p.gate("pit", x, y, cz - pit, 43);
            }
        }
        // Masonry above the gate closes the wall from floor+4 up to the crenel height top+1.
        p.fill(cx - 1, floor + 4, cz - pit, cx + 1, top + 1, cz - pit, 84);
        p.set(cx, top + 1, cz - pit, 80);
        p.set(cx - 1, floor + 4, cz - pit - 1, 44);
        p.set(cx + 1, floor + 4, cz - pit - 1, 44);

        p.point("arena", cx, floor + 1, cz);
        // This point carries the fighting radius, pit-1, in its x field, with y and z zero.
        // seal.top below likewise uses only its y field.
        p.point("arena.r", pit - 1, 0, 0);
        // The first six arguments span the pit from floor+0.5 up to g+14. The last three give the
        // block-centred pit axis and pit+0.7.
        p.zone("arena", new OutskirtsPlan.Zone(cx - pit - 1, floor + 0.5, cz - pit + 0.5,
                cx + pit + 2, g + 14, cz + pit + 2, cx + 0.5, cz + 0.5, pit + 0.7));
        p.point("arena.entry", cx, floor + 1, cz - pit + 2);   // just inside the gate
        p.point("arena.out", cx, g + 1, cz - pit - 8);         // outside the ramp
        for (int i = 0; i < 6; i++) {
            // Six spawns at radius 8, starting at 30 degrees and spaced 60 degrees apart, on
            // floor+1; the coordinates stay fractional.
            double ang = 2 * Math.PI * i / 6 + Math.PI / 6;
            p.point("spawn.pit." + i, cx + Math.cos(ang) * 8, floor + 1, cz + Math.sin(ang) * 8);
        }

        /* ---- the pit boss's raised platform east of the pit ---- */
        int bx = cx + pit + 9;
        for (int[] c : new int[][]{{-1, -1}, {1, -1}, {-1, 1}, {1, 1}}) {
            p.fill(bx + c[0], g + 1, cz + c[1], bx + c[0], g + 3, cz + c[1], 76);
        }
        p.fill(bx - 2, g + 4, cz - 2, bx + 2, g + 4, cz + 2, 78);
        p.walls(bx - 2, g + 5, cz - 2, bx + 2, g + 5, cz + 2, 83);
        // stairs up from the north
        for (int k = 1; k <= 7; k++) {
            int z = cz - 10 + k;
            // (k+1)/2 truncates: k = 1 and 2 give g+1, k = 3 and 4 give g+2, k = 5 and 6 give g+3,
            // and k = 7 reaches g+4, the deck height, at z = cz-3 beside the deck edge at cz-2.
            int step = g + ((k + 1) / 2);            // rise 1 every 2 steps
            for (int x = bx - 1; x <= bx + 1; x++) {
                // Supports under a step begin at k = 3, where step-1 first reaches g+1.
                if (step - 1 >= g + 1) {
                    p.fill(x, g + 1, z, x, step - 1, z, 78);
                }
                p.set(x, step, z, (k % 2 == 1) ? 87 : 78);
                p.fill(x, step + 1, z, x, step + 3, z, 0);
            }
        }
        // Opens the rail at the stair head (z = cz-2, three wide) so the stairs lead onto the
        // deck.
        p.fill(bx - 1, g + 5, cz - 2, bx + 1, g + 5, cz - 2, 0);
        p.fill(bx - 3, g + 1, cz, bx - 3, g + 3, cz, 0);
        p.set(bx + 2, g + 6, cz + 2, 80);
        p.set(bx - 2, g + 6, cz - 2, 47);
        // The boss stands on the deck at g+5, centred by the 0.5 offsets, with a fixed yaw of 90.
        p.npc("pit_boss", bx + 0.5, g + 5, cz + 0.5, 90f);
        p.point("npc.pit_boss", bx, g + 5, cz);

        /* ---- shacks on a loose ring, doors facing in ---- */
        double[] angs = {0.35, 0.95, 1.55, 2.60, 3.65, 4.25, 5.60, 2.10};
        for (int i = 0; i < angs.length; i++) {
            double a = angs[i] * 1.0;
            // Each radius is 25 plus the truncated hash draw times 8. The angles are in radians
            // and are not listed in order.
            int rr = 25 + (int) (noise(i, 7, 26312L) * 8);
            int x = cx + (int) Math.round(Math.cos(a) * rr);
            int z = cz + (int) Math.round(Math.sin(a) * rr);
            // Shacks within 6 of the centre x are dropped, which keeps the lane of gates, towers,
            // lamps and path clear.
            if (Math.abs(x - cx) < 6) {
                continue;
            }
            // Doors face the centre. A shack at (cx+28, cz+5) has |dx| > |dz| and x > cx, so door
            // 3 cuts its x0 wall, the side toward cx.
            int door = Math.abs(x - cx) > Math.abs(z - cz)
                    ? (x > cx ? 3 : 1) : (z > cz ? 0 : 2);
            // Odd i gets half-depth 3 instead of 2. i also serves as the shack seed, and i = 0, 3
            // and 6 get chests.
            shack(p, x, g, z, 3, 2 + (i & 1), door, i, i % 3 == 0);
            if (i % 2 == 0) {
                // Only even i gets a fire. Integer division moves it a fifth of the way in: x =
                // cx+28 gives an offset of -5, so the fire sits at cx+23.
                bonfire(p, x + (cx - x) / 5, g, z + (cz - z) / 5);
            }
        }

        // lamp posts along the centre line, clear of the pit
        for (int i = 0; i < 6; i++) {
            // Worked with pr = 35: z = cz-29, -23, -17, -11, -5, +1. The last three lie within 16
            // of cz and are skipped.
            int z = cz - pr + 6 + i * 6;
            if (Math.abs(z - cz) < pit + 4) {
                continue;
            }
            lampPost(p, cx - 3, g, z, 80);
            lampPost(p, cx + 3, g, z, 80);
        }

        // The path runs from the site edge at cz-r to cz-19, one cell short of the ramp top at
        // cz-18.
        p.fill(cx - 2, g, cz - r, cx + 2, g, cz - pit - 7, 85);  // path to the ramp
        for (int i = 0; i < 4; i++) {
            // Four code 49 columns two apart, x = cx-18 to cx-12, joined by a bar at g+3.
            int x = cx - 18 + i * 2, z = cz + 18;
            p.fill(x, g + 1, z, x, g + 3, z, 49);
        }
        p.fill(cx - 18, g + 3, cz + 18, cx - 12, g + 3, cz + 18, 49);
        for (int i = 0; i < 6; i++) {
            double a = i * 1.05 + 0.4;
            // Six outlaws on a radius-20 circle, with yaws 0, 60 … 300.
            p.npc("outlaw", cx + Math.cos(a) * 20 + 0.5, g + 1,
                    cz + Math.sin(a) * 20 + 0.5, i * 60);
        }

        p.point("trigger.enter", cx, g + 1, cz);
        p.point("seal.top", 0, top + 1, 0);
        // Three sealed boxes: the pit with its ramp and rails, the boss deck (bx-4 to bx+3), and
        // its stairs (bx-1 to bx+1, cz-10 to cz-3).
        p.sealed(cx - pit - 4, floor - 2, cz - pit - 7, cx + pit + 4, top + 2, cz + pit + 4);
        p.sealed(cx + pit + 5, g + 1, cz - 3, cx + pit + 12, g + 7, cz + 3);
        p.sealed(cx + pit + 8, g + 1, cz - 10, cx + pit + 10, g + 8, cz - 3);
        return p;
    }

    /* ========================================================================
     * RED GULCH
     * ======================================================================== */

    static OutskirtsPlan redgulch(QuantumOutskirts.Site s) {
        int cx = s.x(), cz = s.z(), g = s.deck(), r = s.r();
        OutskirtsPlan p = new OutskirtsPlan(s.id(), cx - r - 2, g - 10, cz - r - 2,
                2 * r + 5, 46, 2 * r + 5);

        p.pad(cx, cz, r, g, 63, 62);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Deck cells whose hash falls below 0.12 take code 74.
                if (dx * dx + dz * dz <= r * r && noise(cx + dx, cz + dz, 26320L) < 0.12) {
                    p.set(cx + dx, g, cz + dz, 74);
                }
            }
        }

        // the entrance gate on the north rim
        int gz = cz - r + 2;
        for (int sx : new int[]{-5, 5}) {
            // Two 3 × 3 pillars centred at cx ± 5, ten high, with a code 80 cap at g+11.
            p.fill(cx + sx - 1, g + 1, gz - 1, cx + sx + 1, g + 10, gz + 1, 67);
            p.set(cx + sx, g + 11, gz, 80);
        }
        p.fill(cx - 4, g + 8, gz, cx + 4, g + 9, gz, 67);
        p.fill(cx - 3, g + 7, gz, cx + 3, g + 7, gz, 44);
        // These single-cell fills come after the code 44 row and end it with code 47 at cx ± 3.
        p.fill(cx - 3, g + 7, gz, cx - 3, g + 7, gz, 47);
        p.fill(cx + 3, g + 7, gz, cx + 3, g + 7, gz, 47);

        /* ---- the covered run through the gulch ---- */
        int za = cz - 42, zb = cz + 30;
        p.fill(cx - 2, g, za, cx + 2, g, zb, 66);
        for (int z = za; z <= zb; z++) {
            for (int sx : new int[]{-3, 3}) {
                p.fill(cx + sx, g + 1, z, cx + sx, g + 7, z, 67);
                // The g+4 band takes code 64 where z&3 is 0, one z in four. & on a negative z
                // keeps the same pattern; for example, -8&3 = 0.
                p.set(cx + sx, g + 4, z, (z & 3) == 0 ? 64 : 67);
                if ((z & 1) == 0) {
                    p.set(cx + sx, g + 9, z, 83);
                }
            }
            // Each slice's interior is emptied before its roof at g+8 is laid. (z&3) < 2 then puts
            // code 88 on the middle three roof cells in two slices out of every four.
            p.fill(cx - 2, g + 1, z, cx + 2, g + 7, z, 0);
            p.fill(cx - 3, g + 8, z, cx + 3, g + 8, z, 67);
            if ((z & 3) < 2) {
                p.fill(cx - 1, g + 8, z, cx + 1, g + 8, z, 88);
            }
        }
        // gates splitting the run into three segments
        int[] gates = {za, cz - 18, cz + 6, zb};
        for (int gi = 0; gi < gates.length; gi++) {
            for (int x = cx - 2; x <= cx + 2; x++) {
                for (int y = g + 1; y <= g + 4; y++) {
                    // The gates are named run.0 to run.3 and fill the five-wide passage from g+1
                    // to g+4. The masonry above closes g+5 to g+8.
                    p.gate("run." + gi, x, y, gates[gi], 43);
                }
            }
            p.fill(cx - 3, g + 5, gates[gi], cx + 3, g + 8, gates[gi], 67);
            p.set(cx, g + 9, gates[gi], 80);
        }
        for (int s2 = 0; s2 < 3; s2++) {
            // Segment s2 runs between gates s2 and s2+1. Its a and b points sit one cell inside
            // each end.
            int s0 = gates[s2], s1 = gates[s2 + 1];
            p.point("seg." + s2 + ".a", cx, g + 1, s0 + 1);
            p.point("seg." + s2 + ".b", cx, g + 1, s1 - 1);
            // The segment zone spans the run's wall lines, with the z bounds offset by half a
            // cell.
            p.zone("seg." + s2, new OutskirtsPlan.Zone(cx - 3, g + 0.5, s0 + 0.5,
                    cx + 4, g + 8, s1 + 0.5, 0, 0, 0));

            // spawn alcoves on both sides, every 7 blocks
            int n = 0;
            // Worked: z = s0+5, s0+12 and s0+19 pass z < s1-2 = s0+22, so each segment gets three
            // alcove pairs and six spawn points, numbered 0 to 5.
            for (int z = s0 + 5; z < s1 - 2; z += 7) {
                for (int sx : new int[]{-1, 1}) {
                    int ax = cx + sx * 3;
                    // The solid block runs from the wall line ax out two more cells. The carve
                    // then opens a two-deep, three-high pocket through the wall itself.
                    p.fill(ax, g + 1, z - 1, ax + sx * 2, g + 4, z + 2, 67);
                    p.fill(ax, g + 1, z, ax + sx, g + 3, z + 1, 0);     // alcove
                    // min and max handle the left side: sx = -1 and ax = cx-3 give x from cx-4 to
                    // cx-2. The box is added under the segment's name, next to the run zone.
                    p.zone("seg." + s2, new OutskirtsPlan.Zone(Math.min(ax, ax + sx), g + 0.5, z,
                            Math.max(ax, ax + sx) + 1, g + 4, z + 2, 0, 0, 0));
                    // Each spawn sits in the pocket's outer cell, ax+sx, centred by 0.5.
                    p.point("spawn.run" + s2 + "." + (n++), ax + sx + 0.5, g + 1, z + 0.5);
                }
            }
            // A code 81 cell on the +2 side at g+3, halfway along each segment.
            p.set(cx + 2, g + 3, (s0 + s1) / 2, 81);
        }
        // The trigger lies three cells outside the first gate.
        p.point("trigger.run", cx, g + 1, za - 3);

        /* ---- the warden's hall at the end of the run ---- */
        int hz0 = zb + 1, hz1 = zb + 15;
        p.fill(cx - 9, g, hz0, cx + 9, g, hz1, 66);
        p.walls(cx - 9, g + 1, hz0, cx + 9, g + 7, hz1, 66);
        // Bands at g+1, g+4 and g+7 are written over the walls just laid.
        for (int y = g + 1; y <= g + 7; y += 3) {
            p.walls(cx - 9, y, hz0, cx + 9, y, hz1, 64);
        }
        // The roof overhangs by one cell in x and z. The interior is emptied after the walls and
        // roof are laid.
        p.fill(cx - 10, g + 8, hz0 - 1, cx + 10, g + 8, hz1 + 1, 67); // roof
        p.fill(cx - 8, g + 1, hz0 + 1, cx + 8, g + 7, hz1 - 1, 0);
        // The door is five wide and four high, the same width as the run floor and the same height
        // as the last gate.
        p.fill(cx - 2, g + 1, hz0, cx + 2, g + 4, hz0, 0); // door
        p.fill(cx - 2, g + 1, hz1 - 3, cx + 2, g + 1, hz1 - 1, 84); // dais
        p.set(cx, g + 2, hz1 - 1, 59);
        p.set(cx, g + 3, hz1 - 1, 59);
        p.set(cx - 1, g + 2, hz1 - 1, 59);
        p.set(cx + 1, g + 2, hz1 - 1, 59);
        for (int sx : new int[]{-7, 7}) {
            p.fill(cx + sx, g + 1, hz0 + 2, cx + sx, g + 6, hz0 + 2, 47);
            p.fill(cx + sx, g + 1, hz1 - 3, cx + sx, g + 6, hz1 - 3, 86);
            p.set(cx + sx, g + 7, (hz0 + hz1) / 2, 80);
            p.set(cx + sx, g + 1, (hz0 + hz1) / 2, 48);
        }
        p.chest(cx - 7, g + 1, hz1 - 1);
        p.chest(cx + 7, g + 1, hz1 - 1);
        // The warden stands at g+2 on the dais (g+1), near the back wall, with yaw 180.
        p.npc("gulch_warden", cx + 0.5, g + 2, hz1 - 1.5, 180f);
        p.point("npc.gulch_warden", cx, g + 2, hz1 - 2);

        /* ---- terraced houses on both sides of the run ---- */
        for (int side : new int[]{-1, 1}) {
            for (int i = 0; i < 6; i++) {
                // z = cz-38, -25, -12, 1, 14, 27, the same slots on both sides.
                int z = cz - 38 + i * 13;
                // Worked for the left side: i = 2 gives 14 % 3 = 2, so x = cx-32 and base = g+8.
                int tier = (i * 7 + (side > 0 ? 3 : 0)) % 3;
                int x = cx + side * (14 + tier * 9);
                // Houses whose centre lies beyond r-8 from the site centre are skipped.
                if (Math.hypot(x - cx, z - cz) > r - 8) {
                    continue;
                }
                // Each house sits on a 9 × 9 foundation that tops out at base = g + 4·tier.
                int base = g + tier * 4;
                p.fill(x - 4, g + 1, z - 4, x + 4, base, z + 4, 66);
                p.walls(x - 3, base + 1, z - 3, x + 3, base + 5, z + 3, (i & 1) == 0 ? 64 : 65);
                p.fill(x - 3, base + 6, z - 3, x + 3, base + 6, z + 3, 67);
                p.fill(x - 2, base + 1, z - 2, x + 2, base + 5, z + 2, 0);
                // dx is the wall facing the run, so every door looks toward cx. The cell above the
                // two-high doorway takes code 78.
                int dx = x - side * 3;
                p.fill(dx, base + 1, z, dx, base + 2, z, 0);
                p.set(dx, base + 3, z, 78);
                p.set(x, base + 2, z - 3, 88);
                p.set(x, base + 2, z + 3, 88);
                p.set(x + side * 2, base + 1, z + 2, 82);
                p.set(x - side * 2, base + 4, z - 2, 80);
                if (i % 3 == 1) {
                    p.chest(x + side * 2, base + 1, z - 2);
                }
                // steps up to the raised terraces
                for (int k = 1; k <= tier * 4; k++) {
                    // The steps run outward from the run side of the foundation, two wide (z+3 and
                    // z+4). For tier 1, k = 1..4 place columns 5 to 8 cells from x, with tops
                    // stepping from g+4 down to g+1.
                    p.fill(x - side * (4 + k), g + 1, z + 3, x - side * (4 + k), g + tier * 4 - k + 1, z + 4, 66);
                }
                // the top tier gets a walkway back towards the run
                if (tier == 2) {
                    // Tier 2 only: a line at base height, from the foundation's run-side edge to
                    // cx ± 4, one cell past the run's wall line.
                    int from = x - side * 4;
                    int to = cx + side * 4;
                    for (int bx = Math.min(from, to); bx <= Math.max(from, to); bx++) {
                        p.soft(bx, base, z, 87);
                    }
                }
            }
        }

        cage(p, cx - 24, g, cz + 34);
        cage(p, cx + 26, g, cz - 10);
        for (int i = 0; i < 5; i++) {
            double a = i * 1.25 + 0.3;
            p.npc("outlaw", cx + Math.cos(a) * 22 + 0.5, g + 1,
                    cz + Math.sin(a) * 22 + 0.5, i * 72);
        }

        p.point("trigger.enter", cx, g + 1, cz);
        // This point lies 30 cells beyond the lower-z rim, outside this plan's box; only the point
        // is recorded.
        p.point("ambush", cx, g + 1, cz - r - 30);
        p.point("seal.top", 0, g + 9, 0);
        // seal.half carries 3 in its x field, the run's half-width out to its wall lines.
        p.point("seal.half", 3, 0, 0);
        // The sealed box covers the run, its gates and alcoves from za-1 to zb, but not the hall
        // beyond zb.
        p.sealed(cx - 6, g - 1, za - 1, cx + 6, g + 10, zb);
        return p;
    }

    /* ========================================================================
     * PYRE'S REST
     * ======================================================================== */

    static OutskirtsPlan pyresRest(QuantumOutskirts.Site s) {
        int cx = s.x(), cz = s.z(), g = s.deck(), r = s.r();
        OutskirtsPlan p = new OutskirtsPlan(s.id(), cx - r - 2, g - 8, cz - r - 2,
                2 * r + 5, 42, 2 * r + 5);

        p.pad(cx, cz, r, g, 59, 57);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz <= r * r && noise(cx + dx, cz + dz, 26330L) < 0.10) {
                    p.set(cx + dx, g, cz + dz, 75);
                }
            }
        }

        /* ---- the walled ring ---- */
        int ring = 18, top = g + 5;

        // A code 51 floor disc inside the ring. The wall ring then stands from radius 18.01 to
        // 19.5, with single-layer bands at g+1 and top written after it.
        p.disc(cx, cz, ring, g, g, 51);
        p.ring(cx, cz, ring + 0.01, ring + 1.5, g + 1, top, 84);   // the wall
        p.ring(cx, cz, ring + 0.01, ring + 1.5, g + 1, g + 1, 57);
        p.ring(cx, cz, ring + 0.01, ring + 1.5, top, top, 51);
        // twelve raised columns around the wall
        for (int a = 0; a < 12; a++) {
            // Columns sit at 15 degrees plus multiples of 30, so none falls on an axis: a = 0
            // lands at (cx+18, cz+5) at radius 19.
            double ang = a * Math.PI / 6 + Math.PI / 12;
            int x = cx + (int) Math.round(Math.cos(ang) * (ring + 1));
            int z = cz + (int) Math.round(Math.sin(ang) * (ring + 1));
            p.fill(x, g + 1, z, x, top + 1, z, 84);
            p.set(x, top + 2, z, 62);
            p.set(x, top + 3, z, 72);
        }
        // the gate in the north wall
        for (int x = cx - 1; x <= cx + 1; x++) {
            // For each gate column, z = cz-19 and cz-18 are emptied, but gate cells go only on
            // cz-18, the inner of the two.
            p.fill(x, g + 1, cz - ring - 1, x, g + 3, cz - ring, 0);
            for (int y = g + 1; y <= g + 3; y++) {
                p.gate("ring", x, y, cz - ring, 43);
            }
        }
        // Two-deep, five-wide masonry above the gate from g+4 to top+1. The outer row at top+1
        // then takes code 51, and its two ends get code 81 above.
        p.fill(cx - 2, g + 4, cz - ring - 1, cx + 2, top + 1, cz - ring, 84);
        p.fill(cx - 2, top + 1, cz - ring - 1, cx + 2, top + 1, cz - ring - 1, 51);
        p.set(cx - 2, top + 2, cz - ring - 1, 81);
        p.set(cx + 2, top + 2, cz - ring - 1, 81);

        // a small stepped pyramid at the centre
        for (int k = 0; k <= 6; k++) {
            // Radii 3.6, 3.1 … 0.6 on layers g+1 to g+7, alternating codes 57 and 59.
            double rr = 3.6 - k * 0.5;
            p.disc(cx, cz, rr, g + 1 + k, g + 1 + k, k % 2 == 0 ? 57 : 59);
        }
        // A two-cell marker on the summit at g+8, and four more two cells out along each axis at
        // g+5.
        p.set(cx, g + 8, cz, 62);
        p.set(cx, g + 9, cz, 72);
        for (int[] o : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            p.set(cx + o[0] * 2, g + 5, cz + o[1] * 2, 62);
            p.set(cx + o[0] * 2, g + 6, cz + o[1] * 2, 72);
        }

        p.point("arena", cx, g + 1, cz);
        // ring-1 = 17 goes in the x field, as for the other arenas.
        p.point("arena.r", ring - 1, 0, 0);
        p.zone("arena", new OutskirtsPlan.Zone(cx - ring - 1, g + 0.5, cz - ring + 0.5,
                cx + ring + 2, g + 14, cz + ring + 2, cx + 0.5, cz + 0.5, ring + 0.7));
        p.point("arena.entry", cx, g + 1, cz - ring + 2);
        p.point("arena.out", cx, g + 1, cz - ring - 5);
        for (int i = 0; i < 8; i++) {
            double ang = 2 * Math.PI * i / 8;
            // Eight spawns at radius 12, 45 degrees apart, starting on the +x axis.
            p.point("spawn.ring." + i, cx + Math.cos(ang) * 12, g + 1, cz + Math.sin(ang) * 12);
        }

        /* ---- the keeper's stall south of the ring ---- */
        int kz = cz + ring + 6;
        p.fill(cx - 3, g + 1, kz - 2, cx + 3, g + 3, kz + 2, 84);
        // The block is solid from g+1 to g+3, and the layer above is emptied, so the top is a
        // standing surface at g+4.
        p.fill(cx - 3, g + 4, kz - 2, cx + 3, g + 4, kz + 2, 0);
        for (int k = 0; k < 3; k++) {
            // Three steps behind the stall: k = 0 at z = kz+5 on g+1, up to k = 2 at z = kz+3 on
            // g+3, next to the stall's back edge at kz+2.
            p.fill(cx - 1, g + 1 + k, kz + 3 + 2 - k, cx + 1, g + 1 + k, kz + 3 + 2 - k, 84);
        }
        p.set(cx - 3, g + 4, kz - 2, 81);
        p.set(cx + 3, g + 4, kz - 2, 81);
        p.fill(cx - 3, g + 4, kz + 2, cx - 3, g + 6, kz + 2, 49);
        p.fill(cx + 3, g + 4, kz + 2, cx + 3, g + 6, kz + 2, 49);
        // Clears g+5 to g+7 between the posts, giving headroom on the stall top.
        p.fill(cx - 2, g + 5, kz - 2, cx + 2, g + 7, kz + 2, 0);
        // Covers the stall and its steps, from kz-3 to kz+6.
        p.sealed(cx - 4, g + 1, kz - 3, cx + 4, g + 7, kz + 6);
        p.npc("pyre_keeper", cx + 0.5, g + 4, kz + 0.5, 180f);
        p.point("npc.pyre_keeper", cx, g + 4, kz);

        /* ---- tents around the ring ---- */
        for (int i = 0; i < 9; i++) {
            double a = i * Math.PI * 2 / 9 + 0.2;
            // The radius is 29 plus the truncated hash times 9. Angles start at 0.2 rad and step
            // by ninths of a circle.
            int rr = 29 + (int) (noise(i, 3, 26331L) * 9);
            int x = cx + (int) Math.round(Math.cos(a) * rr);
            int z = cz + (int) Math.round(Math.sin(a) * rr);
            // Tents in the road corridor (within 4 of cx, on the lower-z side) are dropped.
            if (Math.abs(x - cx) < 5 && z < cz) {
                continue;   // keep the approach road clear
            }
            int cloth = (i & 1) == 0 ? 86 : 47;
            // Each tent's 7 × 7 footprint is cleared up to g+4 first.
            p.fill(x - 3, g + 1, z - 3, x + 3, g + 4, z + 3, 0);
            for (int k = 0; k < 4; k++) {
                // Two sloped sides run from k = 0 at x ± 3 on g+1 to k = 3 at x on g+4, where they
                // meet in a ridge along z.
                p.fill(x - 3 + k, g + 1 + k, z - 3, x - 3 + k, g + 1 + k, z + 3, cloth);
                p.fill(x + 3 - k, g + 1 + k, z - 3, x + 3 - k, g + 1 + k, z + 3, cloth);
                if (k < 3) {
                    // The z+3 end is closed below the ridge: k = 0 spans x-2 to x+2, and k = 2
                    // only x. The z-3 end stays open.
                    p.fill(x - 2 + k, g + 1 + k, z + 3, x + 2 - k, g + 1 + k, z + 3, cloth);
                }
            }
            // Two code 83 cells just beyond the open end, in line with its corners.
            p.set(x - 3, g + 1, z - 4, 83);
            p.set(x + 3, g + 1, z - 4, 83);
            p.set(x - 2, g + 1, z + 2, 82);
            if (i % 3 == 0) {
                p.chest(x + 2, g + 1, z + 2);
            }
        }
        // lantern posts, kept out of the stall's street
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3 + 0.5;
            int x = cx + (int) Math.round(Math.cos(a) * 24), z = cz + (int) Math.round(Math.sin(a) * 24);
            // A post is dropped when it stands in the strip around the stall: within 5 of cx and
            // from kz-4 to kz+6.
            if (Math.abs(x - cx) <= 5 && z >= kz - 4 && z <= kz + 6) {
                continue;
            }
            p.fill(x, g + 1, z, x, g + 4, z, 49);
            p.set(x - 1, g + 4, z, 49);
            p.set(x + 1, g + 4, z, 49);
            p.set(x, g + 5, z, 81);
        }

        cage(p, cx + 36, g, cz + 4);
        cage(p, cx - 34, g, cz + 14);
        for (int i = 0; i < 5; i++) {
            double a = i * 1.3 + 1.0;
            // Five two-cell markers at radius 42, well outside the ring, with the first code on
            // the deck layer g.
            int x = cx + (int) Math.round(Math.cos(a) * 42);
            int z = cz + (int) Math.round(Math.sin(a) * 42);
            p.set(x, g, z, 62);
            p.set(x, g + 1, z, 72);
        }
        // The code 57 road runs from the site edge to cz-20, next to the gate's outer cells at
        // cz-19.
        p.fill(cx - 2, g, cz - r, cx + 2, g, cz - ring - 2, 57);   // road to the gate
        for (int i = 0; i < 4; i++) {
            double a = i * 1.6 + 0.8;
            p.npc("outlaw", cx + Math.cos(a) * 30 + 0.5, g + 1,
                    cz + Math.sin(a) * 30 + 0.5, i * 90);
        }

        p.point("trigger.enter", cx, g + 1, cz);
        p.point("seal.top", 0, top + 1, 0);
        // One sealed box around the ring, reaching ring+3 each way, from g-1 to top+4.
        p.sealed(cx - ring - 3, g - 1, cz - ring - 3, cx + ring + 3, top + 4, cz + ring + 3);
        return p;
    }

    /* ========================================================================
     * HELLMAW
     * ======================================================================== */

    static OutskirtsPlan hellmaw(QuantumOutskirts.Site s) {
        int cx = s.x(), cz = s.z(), g = s.deck(), r = s.r();
        // The caldera site is read only for its position and radius.
        QuantumOutskirts.Site k = QuantumOutskirts.site("caldera");
        // Worked: a caldera at z = 500 with r = 45 gives causewayEnd = 459, four cells inside its
        // near rim.
        int causewayEnd = k.z() - k.r() + 4;   // the causeway runs into the caldera
        // The depth runs from cz-r-2 to causewayEnd inclusive instead of the usual 2r+5, so the
        // plan reaches into the caldera's disc. The box rises 50 cells from g-8.
        OutskirtsPlan p = new OutskirtsPlan(s.id(), cx - r - 2, g - 8, cz - r - 2,
                2 * r + 5, 50, causewayEnd - (cz - r - 2) + 1);

        p.pad(cx, cz, r, g, 62, 59);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz > r * r) {
                    continue;
                }
                // One hash value is split into bands: below 0.15 gives code 59, from 0.15 up to
                // 0.20 gives code 71, from 0.20 up to 0.215 gives code 60, and anything higher
                // leaves the pad cell as it is.
                double v = noise(cx + dx, cz + dz, 26340L);
                if (v < 0.15) {
                    p.set(cx + dx, g, cz + dz, 59);
                } else if (v < 0.20) {
                    p.set(cx + dx, g, cz + dz, 71);
                } else if (v < 0.215) {
                    p.set(cx + dx, g, cz + dz, 60);
                }
            }
        }

        /* ---- the gate: two towers with curved horns and a bridge between ---- */
        int gz = cz - r + 8;
        for (int sx : new int[]{-1, 1}) {
            // For sx = 1, the tower spans x = cx+7 to cx+13, seven deep around gz and rising to
            // g+18. The other side passes the mirrored arguments.
            int px0 = cx + sx * 7, px1 = cx + sx * 13;
            p.fill(px0, g + 1, gz - 3, px1, g + 18, gz + 3, 68);
            // Code 67 edges rise up two diagonally opposite vertical edges of each tower.
            p.fill(px0, g + 1, gz - 3, px0, g + 18, gz - 3, 67);
            p.fill(px1, g + 1, gz + 3, px1, g + 18, gz + 3, 67);
            // Code 81 cells at g+4, g+8, g+12 and g+16, one cell off the tower's gz-3 face.
            for (int y = g + 4; y <= g + 16; y += 4) {
                p.set(cx + sx * 10, y, gz - 4, 81);
            }
            // horn curving outward from the tower top
            double hx = cx + sx * 10;
            double hy = g + 19;
            for (int t = 0; t < 14; t++) {
                // Worked for t = 13: a = 1, the sideways lean is 6·sin(1.8), about 5.84, which
                // rounds to 6, and y = g+31. t = 0 sits on the tower's centre line at g+19.
                double a = t / 13.0;
                int x = (int) Math.round(hx + sx * Math.sin(a * 1.8) * 6);
                int y = (int) Math.round(hy + a * 12);
                // The first five steps are 3 × 3 thick; from t = 11 on, the code changes to 70.
                int rr = t < 5 ? 1 : 0;
                p.fill(x - rr, y, gz - rr, x + rr, y, gz + rr, t > 10 ? 70 : 69);
            }
        }
        // The bridge between the towers fills g+13 to g+18. It has a code 67 underside at g+12 and
        // a code 44 row at g+11 on gz.
        p.fill(cx - 6, g + 13, gz - 2, cx + 6, g + 18, gz + 2, 68);
        p.fill(cx - 6, g + 12, gz - 1, cx + 6, g + 12, gz + 1, 67);
        p.fill(cx - 2, g + 15, gz - 3, cx + 2, g + 17, gz - 3, 84);
        // Two code 70 cells stand one cell out from the code 84 panel on the bridge's outer face.
        p.set(cx - 1, g + 16, gz - 4, 70);
        p.set(cx + 1, g + 16, gz - 4, 70);
        p.fill(cx - 5, g + 11, gz, cx + 5, g + 11, gz, 44);
        p.point("trigger.gate", cx, g + 1, gz - 6);

        /* ---- the causeway from the gate to the caldera ---- */
        int za = gz + 4, zb = causewayEnd;
        for (int z = za; z <= zb; z++) {
            p.fill(cx - 3, g, z, cx + 3, g, z, 84);
            // Clears twelve cells of headroom over the seven-wide road in every slice.
            p.fill(cx - 3, g + 1, z, cx + 3, g + 12, z, 0);
            for (int sx : new int[]{-1, 1}) {
                // Side aprons 4 to 7 cells out: code 60 at g-2, code 61 over g-1 and g, emptied up
                // to g+6.
                p.fill(cx + sx * 4, g - 2, z, cx + sx * 7, g - 2, z, 60);
                p.fill(cx + sx * 4, g - 1, z, cx + sx * 7, g, z, 61);
                p.fill(cx + sx * 4, g + 1, z, cx + sx * 7, g + 6, z, 0);
                // Past cz+r-4, the aprons widen to 12 cells out, and the road gets edge supports
                // at cx ± 3 from g-4 to g-1.
                if (z > cz + r - 4) {
                    p.fill(cx + sx * 8, g - 1, z, cx + sx * 12, g, z, 61);
                    p.fill(cx + sx * 8, g + 1, z, cx + sx * 12, g + 6, z, 0);
                    p.fill(cx + sx * 3, g - 4, z, cx + sx * 3, g - 1, z, 84);
                }
            }
            // Java's % keeps the sign, but zero stays zero, so every multiple of 9, negative z
            // included, gets code 81 on both road edges.
            if (z % 9 == 0) {
                p.set(cx - 3, g + 1, z, 81);
                p.set(cx + 3, g + 1, z, 81);
            }
        }
        // gates splitting the street into three segments
        int[] gates = {za + 6, cz - 12, cz + 22, cz + r - 2};
        for (int gi = 0; gi < gates.length; gi++) {
            for (int x = cx - 3; x <= cx + 3; x++) {
                for (int y = g + 1; y <= g + 5; y++) {
                    // The gate cells street.0 to street.3 fill the road seven wide and five high.
                    p.gate("street." + gi, x, y, gates[gi], 43);
                }
            }
            for (int sx : new int[]{-1, 1}) {
                p.fill(cx + sx * 4, g + 1, gates[gi], cx + sx * 4, g + 8, gates[gi], 67);
                // The posts at cx ± 4 also reach below the deck, from g-1 to g, the apron level.
                p.fill(cx + sx * 4, g - 1, gates[gi], cx + sx * 4, g, gates[gi], 67);
            }
            p.fill(cx - 4, g + 7, gates[gi], cx + 4, g + 8, gates[gi], 67);
            p.set(cx, g + 9, gates[gi], 81);
        }
        p.point("trigger.street", cx, g + 1, gates[0] - 3);
        for (int seg = 0; seg < 3; seg++) {
            int s0 = gates[seg], s1 = gates[seg + 1];
            p.point("seg." + seg + ".a", cx, g + 1, s0 + 1);
            p.point("seg." + seg + ".b", cx, g + 1, s1 - 1);
            // The zone spans x from cx-7 to cx+8, covering road and aprons, from g-2 up to g+11.
            p.zone("seg." + seg, new OutskirtsPlan.Zone(cx - 7, g - 2, s0 + 0.5,
                    cx + 8, g + 11, s1 + 0.5, 0, 0, 0));

            // spawn footings on both sides, every 5 blocks
            int n = 0;
            // Worked for the segment cz-12 to cz+22: z = cz-8, -3, 2, 7, 12, 17 pass z < cz+20,
            // giving twelve spawn points.
            for (int z = s0 + 4; z < s1 - 2; z += 5) {
                for (int sx : new int[]{-1, 1}) {
                    // The footings replace the apron's top layer at g with code 59, and the spawns
                    // stand over the cell six out from cx.
                    p.fill(cx + sx * 4, g, z, cx + sx * 7, g, z, 59);
                    p.point("spawn.street" + seg + "." + (n++), cx + sx * 6 + 0.5, g + 1, z + 0.5);
                }
            }
        }

        /* ---- ruined towers and statues on both sides ---- */
        int ti = 0;
        for (int side : new int[]{-1, 1}) {
            for (int z = cz - r + 16; z <= cz + r - 10; z += 17) {
                // ti is read and then incremented, so the seeds run 26350, 26351 … across both
                // sides, and a skipped slot still uses one.
                long seed = 26350 + ti++;
                // The tower's offset is 16 plus the truncated hash times 22. Its half-width and
                // height come from further salts in the same way.
                int off = 16 + (int) (noise(seed, 1, 26341L) * 22);
                int x = cx + side * off;
                if (Math.hypot(x - cx, z - cz) > r - 6) {
                    continue;   // stay inside the site disc
                }
                int half = 2 + (int) (noise(seed, 2, 26342L) * 2);
                ruinTower(p, x, g, z, half, 10 + (int) (noise(seed, 3, 26343L) * 16), seed);
                // Checked after the increment, so the third, sixth … slot, counted across both
                // sides, gets a cage whenever its tower was built. The cage stands half+5 further
                // out and five cells along z.
                if (ti % 3 == 0) {
                    cage(p, x + side * (half + 5), g, z + 5);
                }
            }
            // Statues line both sides at cx ± 12 every 22 cells, between the street walls at ± 8
            // and the tower offsets of 16 and more.
            for (int z = cz - r + 20; z <= cz + r - 6; z += 22) {
                statue(p, cx + side * 12, g, z, 0);
            }
        }

        /* ---- scattered spires ---- */
        for (int i = 0; i < 14; i++) {
            // Each spire takes a full-circle hash angle and a radius of 12 plus the hash times
            // r-16.
            double a = noise(i, 4, 26344L) * Math.PI * 2.0;
            double rr = 12.0 + noise(i, 5, 26345L) * (r - 16);
            int x = cx + (int) Math.round(Math.cos(a) * rr);
            int z = cz + (int) Math.round(Math.sin(a) * rr);
            // Spires within 10 of cx are dropped, keeping them off the street and its walls at ±
            // 8.
            if (Math.abs(x - cx) < 10) {
                continue;
            }
            // The height is 4 plus the truncated hash times 7, and the top cell takes code 70.
            int hgt = 4 + (int) (noise(i, 6, 26346L) * 7);
            for (int y = 1; y <= hgt; y++) {
                p.set(x, g + y, z, y == hgt ? 70 : 69);
                // A buttress at x+1 covers the lower part: hgt = 7 gives hgt/2 = 3, so y = 1 and
                // 2.
                if (y < hgt / 2) {
                    p.set(x + 1, g + y, z, 69);
                }
            }
            if (i % 2 == 0) {
                p.set(x + 2, g, z + 1, 62);
                p.set(x + 2, g + 1, z + 1, 72);
            }
        }

        /* ---- the street walls ---- */
        for (int z = za; z <= gates[3]; z++) {
            for (int sx : new int[]{-1, 1}) {
                int x = cx + sx * 8;
                p.fill(x, g - 3, z, x, g + 9, z, 68);
                p.set(x, g + 5, z, 67);
                p.set(x, g + 9, z, 67);
                if ((z & 1) == 0) {
                    p.set(x, g + 10, z, 68);   // crenellation
                }
                // z % 9 is never positive for negative z, so only z ≥ 0 with remainder 4 gets the
                // pair of cells one step off the wall.
                if (z % 9 == 4) {
                    p.set(x + sx, g + 4, z, 81);
                    p.set(x + sx, g + 3, z, 67);
                }
            }
        }
        // Gate flanks fill the apron gap between the causeway posts (± 4) and the walls (± 8) on
        // each gate line.
        for (int gzz : gates) {
            for (int sx : new int[]{-1, 1}) {
                p.fill(cx + sx * 5, g - 2, gzz, cx + sx * 7, g + 9, gzz, 67);
            }
        }

        p.point("seal.top", 0, g + 10, 0);
        // 8 in the x field matches the street walls' distance from cx.
        p.point("seal.half", 8, 0, 0);
        // One sealed box over the walled street, out to one cell past the last gate, from g-4 to
        // g+12. The causeway beyond the last gate lies outside it.
        p.sealed(cx - 15, g - 4, za - 1, cx + 15, g + 12, gates[3] + 1);
        return p;
    }

    /* ========================================================================
     * THE CALDERA
     * ======================================================================== */

    static OutskirtsPlan caldera(QuantumOutskirts.Site s) {
        int cx = s.x(), cz = s.z(), g = s.deck(), r = s.r();
        OutskirtsPlan p = new OutskirtsPlan(s.id(), cx - r - 2, g - 8, cz - r - 2,
                2 * r + 5, 46, 2 * r + 5);

        // With r = 45, inner is 35: columns 35 or more from the centre get the crater wall, and
        // nearer ones the floor.
        int inner = r - 10;   // inner edge of the crater wall
        // the crater: a flat floor inside, a wall sloping down to the outer edge
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                int x = cx + dx, z = cz + dz;
                if (d > r) {
                    continue;
                }
                // Every column in the disc gets a seven-layer base from g-6 to g, then empty air
                // from g+1 to g+37, before the wall or floor codes are written.
                for (int y = g - 6; y <= g; y++) {
                    p.set(x, y, z, 59);
                }
                for (int y = g + 1; y < g + 38; y++) {
                    p.set(x, y, z, 0);
                }
                if (d >= inner) {
                    // The height is the full 26 for the first two rings past inner, then falls
                    // linearly to 0 at d = r. With r-inner-2 = 8, d = r-4 gives round(4·26/8) =
                    // 13.
                    int hgt = d < inner + 2 ? 26 : (int) Math.round((r - d) * 26.0 / (r - inner - 2));
                    // The notch is the seven-wide strip with dz < 0 and |dx| ≤ 3, where the path
                    // below comes in.
                    boolean notch = dz < 0 && Math.abs(dx) <= 3;   // the north entrance notch
                    for (int y = g + 1; y <= g + hgt; y++) {
                        // Notch columns leave g+1 to g+8 open, keep any wall above that, and take
                        // code 84 on their deck cell.
                        if (notch && y <= g + 8) {
                            continue;
                        }
                        // Wall cells draw from the hash of (7x+y, z): below 0.06 gives code 60,
                        // below 0.4 gives code 57, and anything else gives 59.
                        double v = noise(x * 7L + y, z, 26360L);
                        p.set(x, y, z, v < 0.06 ? 60 : v < 0.4 ? 57 : 59);
                    }
                    if (notch) {
                        p.set(x, g, z, 84);
                    }
                } else {
                    // Inside the wall, the base's top two layers are written again, with code 60
                    // at g-1 and code 61 at g.
                    p.set(x, g - 1, z, 60);
                    p.set(x, g, z, 61);
                }
            }
        }

        // the central platform
        int plat = 11;
        // A platform of radius 11, code 57 over g-1 and g, written over the crater floor codes.
        p.disc(cx, cz, plat, g - 1, g, 57);
        p.disc(cx, cz, plat, g + 1, g + 1, 51);
        // The rim ring spans radius 9.8 to 11.01 on g+1, over the code 51 layer.
        p.ring(cx, cz, plat - 1.2, plat + 0.01, g + 1, g + 1, 84);
        for (int a = 0; a < 24; a++) {
            double ang = a * Math.PI / 12;
            // Posts at radius 10.5, every 15 degrees, with code 71 at g+1 and 73 at g+2.
            int x = cx + (int) Math.round(Math.cos(ang) * (plat - 0.5));
            int z = cz + (int) Math.round(Math.sin(ang) * (plat - 0.5));
            // Posts within 2 of cx on the lower-z side are skipped to leave the entry open.
            if (Math.abs(x - cx) <= 2 && z < cz) {
                continue;   // leave the north entry open
            }
            p.set(x, g + 1, z, 71);
            p.set(x, g + 2, z, 73);
        }
        // a cross through the centre
        for (int i = -3; i <= 3; i++) {
            p.set(cx + i, g + 1, cz, 60);
            p.set(cx, g + 1, cz + i, 60);
        }

        // the path from the notch to the platform
        for (int z = cz - r; z <= cz - plat; z++) {
            p.fill(cx - 2, g, z, cx + 2, g, z, 84);
            p.fill(cx - 2, g + 1, z, cx + 2, g + 10, z, 0);
            p.fill(cx - 1, g - 2, z, cx + 1, g - 1, z, 84);
        }
        // A code 84 step at g+1 on that edge row then joins the path to the platform surface.
        p.fill(cx - 2, g + 1, cz - plat, cx + 2, g + 1, cz - plat, 84);

        // spires around the platform
        for (int i = 0; i < 7; i++) {
            double a = i * Math.PI * 2 / 7 + 0.3;
            // The radius is 17, 20 or 23 by i % 3, and the angles step by sevenths of a circle
            // from 0.3 rad.
            double rr = plat + 6 + (i % 3) * 3;
            int x = cx + (int) Math.round(Math.cos(a) * rr);
            int z = cz + (int) Math.round(Math.sin(a) * rr);
            if (Math.abs(x - cx) <= 4 && z < cz) {
                continue;
            }
            // i = 0..6 gives heights 8, 13, 9, 14, 10, 15, 11.
            int hgt = 8 + (i * 5) % 9;
            for (int y = 0; y <= hgt; y++) {
                // Each spire starts on the deck layer g; its lower third is 3 × 3 thick, and its
                // top two cells take code 70.
                int rad = y < hgt / 3 ? 1 : 0;
                p.fill(x - rad, g + y, z - rad, x + rad, g + y, z + rad,
                        y >= hgt - 1 ? 70 : 69);
            }
        }

        // These points are at g+2, one above the platform's surface layer at g+1.
        p.point("arena", cx, g + 2, cz);
        p.point("arena.r", plat - 1, 0, 0);
        p.point("lucifer", cx, g + 2, cz);
        // The trigger sits on the path, four cells outside the platform edge.
        p.point("trigger.caldera", cx, g + 2, cz - plat - 4);
        for (int i = 0; i < 6; i++) {
            double ang = 2 * Math.PI * i / 6 + Math.PI / 6;
            p.point("spawn.caldera." + i, cx + Math.cos(ang) * 7, g + 2, cz + Math.sin(ang) * 7);
        }
        return p;
    }
}
