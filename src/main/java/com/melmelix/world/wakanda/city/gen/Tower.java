package com.melmelix.world.wakanda.city.gen;

/**
 * A tower: a superellipse shaft shaped by a profile and topped by a crown,
 * with a stair core inside, a storeyed facade, an optional podium and
 * furnished interior floors. A lot tower is sized and oriented by its plan
 * lot and clipped to it.
 */
public final class Tower extends CPiece {

    /** How the shaft's cross-section changes with height. */
    public enum Profile { TAPER, TERRACED, VASE, FLARE, SAIL, TWIN }
    /** The roof piece above the shaft. */
    public enum Crown { THATCH, FINS, HALO, SPIRE, DOME }

    /** The footprint's local center. */
    final double centerX;
    final double centerZ;
    /** Footprint half-extents in blocks. */
    final double halfX, halfZ;
    /** Superellipse exponent: 2 is an ellipse, rising toward square-with-soft-corners. */
    final double exponent;
    final int y0;
    /** Height of the shaft below the crown. */
    final int height;
    final int crownH;
    final Profile prof;
    final Crown crown;
    final Style style;
    final long seed;
    final int finStep;
    /** Entrance facing (0-3). */
    final int front;
    /** Podium rectangle {x0, z0, x1, z1}, or null for none. */
    final int[] podium;
    /** Whether the facade is wall with punched windows instead of continuous glazing. */
    final boolean punched;
    /** Axis along which SAIL leans and TWIN lobes separate: 0 is x, 1 is z. */
    final int axis;
    /** Whether the wider stair core (radius 3) fits on every storey. */
    final boolean wide;

    /**
     * Builds a tower on a plan lot: centered on the lot, sized by its shorter
     * side, facing the lot's front, with a podium for tall metro towers.
     */
    public Tower(CityPlan plan, CityPlan.Lot lot, Style style) {
        // Odd spans get a half-block center so the footprint stays symmetric on the block grid;
        // for example x0=0, x1=9 gives a span of 9, so half a block is added to cx(). The size is
        // the shorter side counted inclusively, so the footprint never spills past the narrow
        // side.
        this(lot.cx() + (((lot.x1 - lot.x0) % 2 == 1) ? 0.5 : 0),
                lot.cz() + (((lot.z1 - lot.z0) % 2 == 1) ? 0.5 : 0),
                Math.min(lot.x1 - lot.x0 + 1, lot.z1 - lot.z0 + 1),
                lot.y, lot.height, style, lot.seed, lot.front,
                lot.district == CityPlan.District.METRO && lot.height > 120
                    ? new int[] {lot.x0 + 1, lot.z0 + 1, lot.x1 - 1, lot.z1 - 1} : null,
                null, null, lot);
    }

    /**
     * Full constructor: {@code forceP} and {@code forceC} override the seeded
     * profile and crown when non-null; a non-null {@code lot} clips the piece
     * to that lot.
     */
    Tower(double cx, double cz, int size, int y0, int height, Style style, long seed,
            int front, int[] podium, Profile forceP, Crown forceC, CityPlan.Lot lot) {
        // The box is reserved before any field is set, so it is sized from the raw arguments. It
        // leaves room for four blocks of foundation and 34 above the shaft, which covers the
        // tallest crown (SPIRE, 30).
        super(20, box(cx, cz, size, y0, height));
        this.centerX = cx;
        this.centerZ = cz;
        this.style = style;
        this.seed = seed;
        this.y0 = y0;
        this.front = front;
        this.podium = podium;

        double r0 = CNoise.hash(seed, 1, 7);
        double r1 = CNoise.hash(seed, 2, 7);
        double r2 = CNoise.hash(seed, 3, 7);
        // Inset from the footprint edge; a podium needs more room around the shaft.
        double half = size / 2.0 - (podium != null ? 3 : 1.5);
        this.halfX = half;
        this.halfZ = half * (r1 < 0.6 ? 1.0 : 0.78);   // some footprints are oval
        // Each hash picks from fixed thresholds: 45% of towers are elliptic, 30% squarer (2.7),
        // and 25% nearly square (4.2).
        this.exponent = r2 < 0.45 ? 2.0 : r2 < 0.75 ? 2.7 : 4.2;
        this.height = height;
        // Forced profile and crown win over the seeded ones.
        Profile[] ps = Profile.values();
        // Hashes are taken to lie in [0,1). A value of exactly 1 would index past the end of the
        // array.
        this.prof = forceP != null ? forceP : ps[(int) (r0 * ps.length)];
        Crown[] cs = Crown.values();
        this.crown = forceC != null ? forceC : cs[(int) (CNoise.hash(seed, 4, 7) * cs.length)];
        this.crownH = crown == Crown.SPIRE ? 30 : crown == Crown.FINS ? 16 : crown == Crown.THATCH ? 14 : 10;
        this.finStep = 2 + (int) (CNoise.hash(seed, 5, 7) * 3);   // facade fin spacing
        this.punched = CNoise.hash(seed, 6, 7) < 0.25;
        this.axis = CNoise.hash(seed, 8, 7) < 0.5 ? 0 : 1;
        // This must run last among the shape fields, because inside() reads halfX, halfZ,
        // exponent, height, prof and axis.
        this.wide = fitsWide();
        // Lot towers are clipped to their lot.
        this.lotRect = lot == null ? null : new int[] {lot.x0, lot.z0, lot.x1, lot.z1};
    }

    /**
     * It is assigned in the constructor after fitsWide() runs, but column() only reads it once the
     * piece is built.
     */
    final int[] lotRect;

    @Override protected boolean column(int x, int z) {
        return lotRect == null || x >= lotRect[0] && x <= lotRect[2]
            && z >= lotRect[1] && z <= lotRect[3];
    }

    /** Whether the corners of the wide core stay well inside the shaft at every level. */
    private boolean fitsWide() {
        int ox = coreX(), oz = coreZ();
        // Only every other level is sampled, because the stair geometry changes slowly. Returning
        // early keeps this cheap for tall towers.
        for (int h = 1; h <= height; h += 2) {
            for (int c = 0; c < 4; c++) {
                int dx = (c & 1) == 0 ? -3 : 3, dz = (c & 2) == 0 ? -3 : 3;
                // Each corner needs two blocks of shell depth, so a narrow or tapering top forces
                // the radius-2 core for the whole height.
                if (inside(ox + dx + 0.5, oz + dz + 0.5, h) < 2.0) return false;
            }
        }
        return true;
    }

    /** Bounding box: the footprint plus one block, with room above for the crown. */
    private static CBox box(double cx, double cz, int size, int y0, int height) {
        int half = size / 2 + 1;
        // Flooring and ceiling widen the box toward outside, so a half-block center never clips
        // the rim.
        return new CBox((int) Math.floor(cx - half), y0 - 4, (int) Math.floor(cz - half),
                (int) Math.ceil(cx + half), y0 + height + 34, (int) Math.ceil(cz + half));
    }

    /** The cross-section scale at t = h/height: what each silhouette does to the footprint. */
    double scale(double t) {
        return switch (prof) {
            case TAPER -> 1.0 - 0.45 * t;                              // slender pin, 0.55 wide at the top
            case TERRACED -> t < 0.38 ? 1.0 : t < 0.62 ? 0.8 : t < 0.82 ? 0.62 : 0.46;
            // At t=0.9 both branches give 0.78, so there is no step. At t=1 it is 0.78-0.25=0.53.
            case VASE -> t > 0.9 ? 0.78 - (t - 0.9) * 2.5              // swells mid-shaft, narrows at the top
                : 0.78 + 0.22 * Math.sin(Math.PI * t / 0.9);
            // The factor reaches its floor of 0.66 at t=0.625, above which the stem stays
            // straight.
            case FLARE -> 0.66 + 0.34 * Math.pow(1 - Math.min(1.0, t * 1.6), 2.2);  // wide base narrowing to a stem
            case SAIL -> 1.0 - 0.38 * t;                               // tapered, leaning (center shifts)
            case TWIN -> 0.5;                                          // two half-scale lobes
        };
    }

    /** The leaning shaft: storeys climb displaced along SAIL's axis. */
    double shift(double t) {
        // The shift is negative, so the lean heads toward the axis's minus side. At the top it is
        // 0.38*halfX; for halfX=8.5 that is about 3.2 blocks.
        return prof == Profile.SAIL ? -0.38 * halfX * t : 0;
    }

    /** Superellipse distance (|dx/ax|^e + |dz/bz|^e)^(1/e); 1 at the rim. */
    double superDistance(double dx, double dz, double k) {
        // Both lean and TWIN offsets use halfX, even on the z axis, so an oval footprint offsets
        // by the x radius.
        double ax = halfX * k, bz = halfZ * k;
        return Math.pow(Math.pow(Math.abs(dx / ax), exponent)
            + Math.pow(Math.abs(dz / bz), exponent), 1.0 / exponent);
    }

    /** Signed depth inside the shaft at height h, in blocks: positive inside, negative outside. */
    double inside(double x, double z, int h) {
        // t is clamped so deck and crown lookups at h=0 or above the height reuse the end scales.
        double t = Math.min(1.0, Math.max(0, h / (double) height));
        double k = scale(t);
        double dx = x - centerX, dz = z - centerZ;
        double sh = shift(t);
        if (axis == 0) dx -= sh; else dz -= sh;     // the SAIL lean
        if (prof == Profile.TWIN) {
            double off = halfX * 0.48;
            double d1, d2;
            if (axis == 0) {
                d1 = superDistance(dx - off, dz, k);
                d2 = superDistance(dx + off, dz, k);
            } else {
                d1 = superDistance(dx, dz - off, k);
                d2 = superDistance(dx, dz + off, k);
            }
            // The union of two lobes is the smaller of the two distances. The depth is scaled by
            // halfX only, so on an oval it is approximate along z.
            return (1 - Math.min(d1, d2)) * halfX * k;
        }
        return (1 - superDistance(dx, dz, k)) * halfX * k;
    }

    /** Core position: shifted with the SAIL lean, or onto the first TWIN lobe. */
    int coreX() {
        double c = centerX;
        // The core tracks 85% of the top-of-shaft lean, a compromise that keeps it inside both the
        // base and the top.
        if (prof == Profile.SAIL && axis == 0) c -= 0.38 * halfX * 0.85;     // follows the lean
        if (prof == Profile.TWIN && axis == 0) c -= halfX * 0.48;            // the first lobe
        return (int) Math.floor(c);
    }

    int coreZ() {
        double c = centerZ;
        if (prof == Profile.SAIL && axis == 1) c -= 0.38 * halfX * 0.85;
        if (prof == Profile.TWIN && axis == 1) c -= halfX * 0.48;
        return (int) Math.floor(c);
    }

    // The eight cells around the core pillar, in ring order.
    private static final int[][] RING = {
        {-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0} };

    @Override protected CMat at(int x, int y, int z) {
        int h = y - y0;
        double px = x + 0.5, pz = z + 0.5;
        // The blocks one below the ground floor use the style's base material, and anything deeper
        // is stone.
        if (h < 0) return h >= -1 ? style.base : CMat.STONE;   // foundation
        boolean onPodium = podium != null && x >= podium[0] && x <= podium[2] && z >= podium[1] && z <= podium[3];
        // The podium flag is computed before the crown check but is unused above the shaft.
        if (h > height) return crown(px, pz, h);

        double in = inside(px, pz, h);
        int ox = coreX(), oz = coreZ();   // the stair core
        if (prof == Profile.TWIN) {
            // Each lobe keeps its own stairwell: the one nearer this column wins.
            int ox2 = axis == 0 ? (int) Math.floor(centerX + halfX * 0.48) : ox;
            int oz2 = axis == 1 ? (int) Math.floor(centerZ + halfX * 0.48) : oz;
            // Ties go to the first core, so the stairwells never mix within one block.
            if (Math.abs(x - ox2) + Math.abs(z - oz2) < Math.abs(x - ox) + Math.abs(z - oz)) { ox = ox2; oz = oz2; }
        }
        int cdx = x - ox, cdz = z - oz;
        int cr = wide ? 3 : 2;
        // coreZone needs in>0, so a core that pokes past a thin shaft is cut by the facade rather
        // than drawn into the sky.
        boolean coreZone = Math.abs(cdx) <= cr && Math.abs(cdz) <= cr && h >= 1 && in > 0;

        if (h == 0) {
            if (in > -0.5 || onPodium) return style.floor;
            return CMat.SMOOTH_STONE;                  // paved lot around
        }
        if (in < 0) {                                  // outside the shaft
            if (onPodium && h <= 9) return podium(x, z, h);
            // Setbacks get a railing at the edge and plants behind it.
            if (prof == Profile.TERRACED || prof == Profile.TAPER || prof == Profile.FLARE) {
                double below = inside(px, pz, h - 1);
                // A setback is a block outside the shaft at h whose cell below was inside. Only
                // h%4==1, the level just above a floor slab, is furnished.
                if (below >= 0 && h % 4 == 1) {
                    double q = hash(x, z, seed + h);
                    if (below < 1.2) return style.trim == CMat.GOLD
                        ? CMat.RAW_GOLD : CMat.DARK_FENCE;
                    return q < 0.3 ? CMat.AZALEA_LEAVES
                        : q < 0.45 ? CMat.SHORT_GRASS : CMat.AIR;
                }
            }
            // TWIN lobes are linked by a sky bridge every 40 blocks above height 30.
            if (prof == Profile.TWIN && h % 40 >= 36 && h % 40 <= 39 && h > 30) {
                double across = axis == 0 ? Math.abs(pz - centerZ) : Math.abs(px - centerX);
                double along = axis == 0 ? Math.abs(px - centerX) : Math.abs(pz - centerZ);
                if (across <= 2.0 && along <= halfX * 0.5) {
                    int k = h % 40 - 36;
                    if (k == 0) return style.trim;                              // soffit
                    if (across > 1.4) return k == 3 ? style.trim : style.window; // open rails / handrail
                    return k == 3 ? style.trim : CMat.AIR;                  // the crossing itself
                }
            }
            // A deck ring near the top: floor with a glass railing at its outer edge.
            int deck = height - 12 - (height - 12) % 4;
            if (h >= deck && h <= deck + 1 && in > -2.2) {
                return h == deck ? style.trim : in < -1.2 ? CMat.GLASS_PANE : CMat.AIR;
            }
            return CMat.AIR;                          // sky
        }
        // Storey 0 covers h 1..4, and k is the position within the storey (0..3), with floor slabs
        // at k==3 (h%4==0).
        int storey = (h - 1) / 4, k = (h - 1) % 4;
        if (coreZone) {
            int rx = cdx, rz = cdz;  // rotate so the core's door faces the front
            // The TWIN lobe cores turn their doors toward each other's bridge axis rather than the
            // lot front.
            int f = prof == Profile.TWIN ? (axis == 1 ? 1 : 2) : front;
            switch (f) {
                case 0 -> { rx = cdz; rz = -cdx; }
                case 1 -> { rx = -cdx; rz = -cdz; }
                case 2 -> { rx = -cdz; rz = cdx; }
                default -> { rx = cdx; rz = cdz; }
            }
            return core(rx, rz, h, k);
        }

        // Shell openings: onto the deck ring, and doors onto setbacks where
        // the shaft above steps back from the storey's floor.
        boolean shell = in < 1.05;
        int deckH = height - 12 - (height - 12) % 4;   // openings onto the deck
        // Both deckH+1 and +2 are cleared. h=deckH is itself a floor slab, so the opening sits
        // above it as a doorway.
        if (shell && (h == deckH + 1 || h == deckH + 2)
            && (Math.abs(px - centerX) < 1.5 || Math.abs(pz - centerZ) < 1.5)) return CMat.AIR;
        if (shell && (k == 0 || k == 1) && storey >= 2
            && (Math.abs(px - centerX) < 1.5 || Math.abs(pz - centerZ) < 1.5)) {
            // ol is floored at 1e-6 so the dead center does not divide by zero.
            double tx = px - centerX, tz = pz - centerZ, ol = Math.max(1e-6, Math.hypot(tx, tz));
            double qx = px + tx / ol * 2.2, qz = pz + tz / ol * 2.2;
            // The probe 2.2 blocks outward must be sky at this level but inside at the storey
            // floor below, which means there is a setback to step out onto.
            if (inside(qx, qz, h) < 0 && inside(qx, qz, h - k - 1) >= 0) return CMat.AIR;
        }

        if (shell) return facade(px, pz, h, storey, k);

        // Interior: a floor every four blocks, alternating materials by storey.
        if (h % 4 == 0) return h == height ? style.trim
            : (storey % 2 == 0 ? CMat.SMOOTH_STONE : style.floor);
        if (h == height) return style.trim;   // roof slab
        // Furnishings: plants near the shell, goods away from the core, hanging lanterns.
        if (h % 4 == 1 && in < 2.2 && hash3(x, h, z, seed) < 0.06) return CMat.POTTED_FERN;
        boolean byCore = Math.max(Math.abs(cdx), Math.abs(cdz)) <= cr + 2;
        // Dividing by 3 groups columns into three-block cells, so goods cluster rather than
        // scatter. Integer division rounds negatives toward zero, which makes the cells at the
        // origin wider.
        if (h % 4 == 1 && in > 3.0 && !byCore && hash3(x / 3, h, z / 3, seed + 1) < 0.08)
            // Barrels and lecterns, clustered in three-block cells.
            return hash3(x, h, z, seed + 2) < 0.5 ? CMat.BARREL : CMat.LECTERN;
        if (h % 4 == 3 && Math.floorMod(x + z, 6) == 0 && in > 2.0) return CMat.LANTERN_HANG;
        return CMat.AIR;
    }

    /** Narrow core: a pillar, a ring of stair slabs around it and a wall with a door on the -x side. */
    CMat core(int cdx, int cdz, int h, int k) {
        if (wide) return wideCore(cdx, cdz, h, k);
        int cheb = Math.max(Math.abs(cdx), Math.abs(cdz));
        if (cheb == 0) return style.trim;              // pillar
        if (cheb == 2) {                               // stairwell wall
            boolean door = cdx == -2 && cdz == 0 && (k == 0 || k == 1);   // door in the -x wall
            boolean lobbyDoor = h <= 2 && cdz == 0 && cdx == -2;          // lobby door
            if (door || lobbyDoor) return CMat.AIR;
            if (h % 4 == 0 && h == height) return style.trim;             // wall cap at the roof
            return h % 12 == 6 && (cdx == 0 || cdz == 0) ? CMat.OCHRE_LIGHT   // lit band
                 : style.wall2 == CMat.GLASS ? style.trim : style.wall2;
        }
        int i = 0;
        // Columns not in RING, which can only be the center handled above, would keep i=0.
        for (int q = 0; q < 8; q++) if (RING[q][0] == cdx && RING[q][1] == cdz) i = q;
        // The two ring cells per step share a height, so four steps climb one four-block storey.
        int rel = (h - 1) % 4, stepH = i / 2;
        if (h >= height && i != 7) return CMat.AIR;               // only the last step reaches the roof
        if (rel == stepH) return i % 2 == 0 ? CMat.SMOOTH_STONE_SLAB
            : CMat.DEEPSLATE_SLAB_TOP;
        return CMat.AIR;
    }

    /** Wide core: a pillar, a spiral stair laid out by Spiral, and a wall at radius 3
     *  with a three-wide door on the -x side. */
    CMat wideCore(int cdx, int cdz, int h, int k) {
        int cheb = Math.max(Math.abs(cdx), Math.abs(cdz));
        if (cheb == 0) return style.trim;              // pillar
        if (cheb == 3) {
            boolean door = cdx == -3 && Math.abs(cdz) <= 1 && (k == 0 || k == 1 || h <= 2);
            if (door) return CMat.AIR;
            if (h % 4 == 0 && h == height) return style.trim;
            return h % 12 == 6 && (cdx == 0 || cdz == 0) ? CMat.OCHRE_LIGHT
                 : style.wall2 == CMat.GLASS ? style.trim : style.wall2;
        }
        int j = Spiral.sector(cdx, cdz);
        if (h >= height && j != 7) return CMat.AIR;           // only the last step reaches the roof
        int step = Spiral.step(j, h, 0);
        return step == 1 ? CMat.SMOOTH_STONE_SLAB
             : step == 2 ? CMat.DEEPSLATE_SLAB_TOP : CMat.AIR;
    }

    /** Shell block: lobby glazing on the lower two storeys, then fins, ledges, windows and belts. */
    CMat facade(double px, double pz, int h, int storey, int k) {
        double dx = px - centerX, dz = pz - centerZ;
        double ang = Math.atan2(dz, dx);
        double rr = Math.max(4, halfX * scale(Math.min(1.0, h / (double) height)));
        // Scaling the angle by the radius gives roughly one index per block of arc; for example
        // rr=8 gives about 50 indices around the ring.
        int a2 = (int) Math.floor((ang + Math.PI) * rr);   // ≈ once a block at any scale

        if (storey <= 1) {  // lobby storeys
            // the entrance opens on the front side; TWIN measures from its nearer lobe
            double fdx = dx, fdz = dz;
            if (prof == Profile.TWIN) {
                double off = halfX * 0.48;
                if (axis == 0) fdx = dx - Math.copySign(off, dx);
                else fdz = dz - Math.copySign(off, dz);
            }
            boolean frontSide = switch (front) {
                case 0 -> fdz < 0 && Math.abs(fdx) < 2;
                case 1 -> fdx > 0 && Math.abs(fdz) < 2;
                case 2 -> fdz > 0 && Math.abs(fdx) < 2;
                default -> fdx < 0 && Math.abs(fdz) < 2;
            };
            if (prof == Profile.TWIN)       // TWIN opens a second entrance
                frontSide = frontSide || (axis == 1 ? fdx > 0 && Math.abs(fdz) < 2 : fdz > 0 && Math.abs(fdx) < 2);
            // the door opening, and with a podium a second one at its upper level
            if (frontSide) {
                // h 5 and 6 match the podium's upper floor at h 4, opening onto it.
                if (h <= 3 || (podium != null && (h == 5 || h == 6))) return CMat.AIR;
            }
            if (a2 % 4 == 0) return style.trim;            // mullions
            return h == 8 ? style.band                     // band line
                 : h == 1 ? style.base                     // low plinth is the base material
                 : CMat.GLASS;                             // lobby glass
        }
        int bandStorey = storey % 9;
        boolean belt = bandStorey == 4 || bandStorey == 5;   // two belt storeys in every nine
        if (belt) {
            // Adding h%4 shifts the pattern each level, and the second belt storey shifts two
            // more, so the pattern interlocks.
            int t = (a2 + h % 4 + (bandStorey == 5 ? 2 : 0)) % 4;
            return t < 2 ? style.band          // offset per height so the pattern staggers
                 : t == 2 ? style.frame
                 : CMat.PATTERN_GLASS;
        }
        // This check comes before the ledges and belts below it, so fins run unbroken through the
        // ledges but not through the belts above.
        if (a2 % (finStep * 2) == 0) return style.frame;       // fins, spacing varies by seed
        if (k == 3) return storey % 3 == 0 ? style.trim        // storey ledges
            : style.wall2 == CMat.GLASS ? style.trim : style.wall;
        // Punched facades: wall with narrow windows.
        if (punched) return a2 % 3 == 1 && k >= 1 ? style.window : style.wall;
        if (k == 0 && storey % 12 == 11 && a2 % (finStep * 2) == 1) return style.light; // lit window
        return style.window;
    }

    /** Podium around the tower base: an arcade of shops below an upper floor,
     *  topped by a planted terrace. */
    CMat podium(int x, int z, int h) {
        int[] pd = podium;
        boolean edge = x == pd[0] || x == pd[2] || z == pd[1] || z == pd[3];
        // A null return leaves whatever is already there, so the rail alone is drawn at h 9.
        if (h == 9) return edge ? style.trim : null;        // terrace rail; the inside is left as it is
        if (h == 8) return edge ? style.band
                : hash(x, z, seed + 77) < 0.55 ? CMat.GRASS : CMat.MOSS;   // mottled terrace
        if (edge) {
            if (h == 4) return style.band;                 // band at the upper floor
            // position along the edge, so every side gets piers
            int along = (x == pd[0] || x == pd[2]) ? z : x;
            if (Math.floorMod(along, 6) == 0) return style.trim;       // arcade pier
            if (h <= 3 && Math.floorMod(along, 6) == 3) return CMat.AIR; // arcade opening
            return h <= 3 ? CMat.GLASS : style.wall;   // shop glass below, wall above
        }
        if (h == 4) return style.floor;                    // upper floor
        if ((h == 1 || h == 5) && hash3(x, h, z, seed + 9) < 0.05)
            return CMat.BARREL;                        // stock
        return CMat.AIR;
    }

    CMat crown(double px, double pz, int h) {
        int hh = h - height;
        double t = 1.0;
        double rr = halfX * scale(t);   // the shaft's top ring
        double dx = px - centerX, dz = pz - centerZ;
        double sh = shift(t);
        if (axis == 0) dx -= sh; else dz -= sh;
        if (prof == Profile.TWIN) {
            double off = halfX * 0.48;
            if (axis == 0) dx = Math.min(Math.abs(dx - off), Math.abs(dx + off));
            else dz = Math.min(Math.abs(dz - off), Math.abs(dz + off));
        }

        // distance scaled so an oval footprint reads as a circle
        double d = Math.hypot(dx, dz * halfX / halfZ);
        return switch (crown) {
            case THATCH -> {
                // The radius shrinks linearly from rr+1.8 at hh=1 to 0 at hh=crownH+1.
                double cr = (rr + 1.8) * (1 - (double) (hh - 1) / crownH);   // narrows toward the finial
                if (hh == 1 && d <= rr + 1.0) yield d > rr - 0.5 ? CMat.RAW_GOLD : CMat.SMOOTH_STONE; // drip ring
                if (hh >= 2 && hh <= crownH && d <= cr) {
                    if (d > cr - 1.4) yield hh % 5 == 3 ? style.band : CMat.THATCH;    // banded courses
                    yield CMat.AIR;
                }
                if (hh > crownH && hh <= crownH + 3 && d < 0.8)
                    yield hh == crownH + 3 ? CMat.END_ROD : CMat.GOLD;           // finial
                yield CMat.AIR;
            }
            case FINS -> {
                double ang = Math.atan2(dz, dx);
                int idx = (int) Math.floor((ang + Math.PI) / (2 * Math.PI) * 16);
                double cr = rr * (1 - 0.35 * hh / crownH);
                // ring of gold vanes leaning inward, their heights varying around the ring
                if (d <= rr + 0.5 && d > cr - 1.2 && d <= cr + 0.6 && idx % 2 == 0
                    && hh <= crownH - (idx % 4) * 2) yield hh % 6 == 5 ? style.light : CMat.GOLD;
                if (hh == 1 && d <= rr - 0.5) yield d < 2 ? CMat.OCHRE_LIGHT : CMat.SMOOTH_STONE; // roof deck with a central light
                yield CMat.AIR;
            }
            case HALO -> {
                // a mast carrying a ring, with a light strip beneath the ring
                if (hh == 1 && d <= rr) yield CMat.SMOOTH_STONE;           // roof deck
                if (hh >= 2 && hh <= 6 && d <= 1.2) yield style.trim;          // central mast
                if (hh == 7 && d <= rr + 3.0 && d >= rr - 0.5) yield style.trim;   // the ring
                if (hh == 6 && d <= rr + 3.0 && d >= rr - 0.5)
                    yield ((int) (Math.atan2(dz, dx) * 8.0)) % 2 == 0 ? CMat.LIGHT_STRIP : CMat.AIR; // light strip under the ring
                if (hh == 7 && d < rr - 0.5 && d > 1.5) yield null;            // inside the ring is left as it is
                if (hh >= 2 && hh <= 6 && Math.abs(Math.abs(dx) - Math.abs(dz)) < 0.7 && d <= rr && d > rr - 1.6)
                    yield style.trim;                                          // diagonal braces
                yield CMat.AIR;
            }
            case SPIRE -> {
                // The cone occupies 45% of crownH; the max keeps a solid core of at least 0.6
                // above it.
                double cr = Math.max(0.6, rr * 0.55 * (1 - hh / (crownH * 0.45)));
                // a hollow cone, then a rod with a light at its tip
                if (hh <= crownH * 0.45 && d <= cr) {
                    yield d > cr - 1.2 ? style.frame : CMat.AIR;
                }
                if (hh <= crownH && d < 0.8) {
                    // Only the rod's top two blocks glow.
                    yield hh >= crownH - 1 ? CMat.END_ROD : CMat.TRIM;
                }
                if (hh == 1 && d <= rr) yield CMat.SMOOTH_STONE;           // roof deck
                yield CMat.AIR;
            }
            case DOME -> {
                // a ribbed glass dome over a roof garden
                double dr = rr * Math.sqrt(Math.max(0, 1 - Math.pow((hh - 1) / (rr * 0.85), 2)));
                if (hh >= 1 && d <= dr && d > dr - 1.3)
                    yield ((int) (Math.atan2(dz, dx) * rr / 2.0) + hh) % 3 == 0
                        ? style.frame : CMat.PATTERN_GLASS;                // ribbed glass weave
                // gold finial at the top
                if (hh >= rr * 0.85 && hh <= rr * 0.85 + 2.0 && d < 0.8)
                    yield CMat.GOLD;
                if (hh == 1 && d <= dr - 1.3)                                   // garden inside
                    yield hash((long) px, (long) pz, seed) < 0.3 ? CMat.AZALEA_LEAVES
                        : CMat.MOSS_CARPET;
                yield CMat.AIR;
            }
        };
    }
}
