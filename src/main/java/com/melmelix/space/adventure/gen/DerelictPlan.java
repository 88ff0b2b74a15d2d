package com.melmelix.space.adventure.gen;

import static com.melmelix.space.adventure.gen.PlanBuilder.AIR;

import com.melmelix.MelmeLixMod;
import com.melmelix.mischief.wreck.WreckRegistry;
import com.melmelix.space.adventure.AdRegistry;
import com.melmelix.space.adventure.AdSites;
import com.melmelix.space.adventure.block.CryoPodBlock;
import com.melmelix.space.adventure.block.SalvageCrateBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;

/**
 * Procedural ship carving in a LOCAL (fore, right, up) frame, placed at a real {@link AdSites.Site}.
 * <p>
 * Each faction has its own cross-section curve, outer furniture and palette, so every hull has a recognisable silhouette.
 * <p>
 * Some derelicts are also BROKEN: the hull is snapped into two halves separated by a gap and a vertical offset, with scorched edges at the fracture.
 */
public final class DerelictPlan {

    private DerelictPlan() {}

    /** dimensions are derived from the site seed: longer hulls for higher tiers (except faction 3), shape per faction */
    public record Dims(int length, int hw, int hh, int orient, int split, int gap, int dy, int faction) {}

    public static Dims dims(AdSites.Site s) {
        long h = s.seed();
        int f = s.variant();
        double a = AdSites.unit(AdSites.mix(h + 11));
        double b = AdSites.unit(AdSites.mix(h + 12));
        // Tier 1 adds nothing and each tier above adds 4 blocks; tier 4 adds 12. Faction 3 ignores
        // this term.
        int tierLen = (s.tier() - 1) * 4;
        int length, hw, hh;
        switch (f) {
            case 1 -> { // KREE
                length = 64 + (int) (a * 22) + tierLen;
                hw = 7;
                hh = 5;
            }
            case 2 -> { // CHITAURI
                length = 54 + (int) (a * 18) + tierLen;
                hw = 7 + (b < 0.5 ? 0 : 1);
                hh = 6;
            }
            case 3 -> { // ANCIENT, big and tall
                length = 82 + (int) (a * 18);
                hw = 9;
                hh = 8;
            }
            default -> { // standard derelict
                length = 50 + (int) (a * 26) + tierLen;
                hw = 7 + (b < 0.4 ? 0 : 1);
                hh = 6;
            }
        }
        // This keeps the top two bits of the mixed value, so orient is always 0..3 and can index
        // the four cardinal directions in Frame.
        int orient = (int) (AdSites.mix(h + 13) >>> 62);
        // some longer ships come in two broken halves
        boolean broken = length >= 58 && AdSites.unit(AdSites.mix(h + 14)) < 0.38;
        // the break lands off-centre, within 15% of the length either side of the middle
        int split = broken ? (int) ((AdSites.unit(AdSites.mix(h + 15)) - 0.5) * length * 0.30) : 0;
        // The gap is 3..7 blocks, since unit is below 1 and the truncated term is 0..4.
        int gap = broken ? 3 + (int) (AdSites.unit(AdSites.mix(h + 16)) * 5) : 0;
        // The roll gives (unit - 0.5) * 8 truncated toward zero, so dy lies in -3..3, or -4 only
        // when the unit value is exactly 0.
        int dy = broken ? (int) ((AdSites.unit(AdSites.mix(h + 17)) - 0.5) * 8) : 0;
        // A broken hull must never report split 0, because 0 means "not broken" to build and to
        // Frame.pos. A roll that rounds to 0 is pushed to 1.
        return new Dims(length, hw, hh, orient, broken ? (split == 0 ? 1 : split) : 0, gap, dy, f);
    }

    /** where anti-gravity applies: the whole vessel plus a margin, including a broken hull's gap and drop */
    public static AABB gravityBox(AdSites.Site s, Dims d) {
        // Half the length, plus a margin, plus the full gap, because Frame.pos pushes the fore
        // half forward by gap.
        double half = d.length() / 2.0 + 5 + d.gap();
        // outer furniture sits out past the hull line
        double side = d.hw() + 8;
        // A negative dy lowers the fore half, so the lower bound drops by that amount. A positive
        // dy raises the upper bound instead.
        double lo = s.y() - d.hh() - 2 + Math.min(0, d.dy());
        // Upper furniture (mast, tower, ridge, fins) rises up to six blocks above the hull top, so
        // the upper bound keeps the same margin above it.
        double hi = s.y() + d.hh() + 9 + Math.max(0, d.dy());
        // Orient 0 and 2 run fore along ±X, and orient 1 and 3 run it along ±Z. The long
        // half-extent goes on that axis.
        boolean alongX = (d.orient() % 2) == 0;
        double hx = alongX ? half : side;
        double hz = alongX ? side : half;
        return new AABB(s.x() - hx, lo, s.z() - hz, s.x() + hx, hi, s.z() + hz);
    }

    // --- palette ---

    private record Palette(BlockState shell, BlockState accent, BlockState wall, BlockState deck,
                           BlockState glass, BlockState light, BlockState scorch) {}

    private static Palette palette(int faction) {
        BlockState scorch = AdRegistry.SCORCHED_HULL.get().defaultBlockState();
        BlockState glass = AdRegistry.DERELICT_GLASS.get().defaultBlockState();
        BlockState panel = AdRegistry.DERELICT_PANEL.get().defaultBlockState();
        BlockState deck = AdRegistry.DERELICT_DECK.get().defaultBlockState();
        return switch (faction) {
            case 1 -> new Palette(
                    AdRegistry.KREE_HULL.get().defaultBlockState(),
                    AdRegistry.KREE_TRIM.get().defaultBlockState(),
                    panel, deck, glass, AdRegistry.KREE_TRIM.get().defaultBlockState(), scorch);
            case 2 -> new Palette(
                    WreckRegistry.HULL.get().defaultBlockState(),
                    WreckRegistry.HULL_CONDUIT.get().defaultBlockState(),
                    WreckRegistry.HULL.get().defaultBlockState(),
                    deck, glass, WreckRegistry.HULL_CONDUIT.get().defaultBlockState(), scorch);
            case 3 -> new Palette(
                    AdRegistry.ANCIENT_HULL.get().defaultBlockState(),
                    AdRegistry.ANCIENT_GLYPH.get().defaultBlockState(),
                    AdRegistry.ANCIENT_HULL.get().defaultBlockState(),
                    AdRegistry.ANCIENT_HULL.get().defaultBlockState(),
                    glass, AdRegistry.ANCIENT_GLYPH.get().defaultBlockState(), scorch);
            default -> new Palette(
                    AdRegistry.DERELICT_HULL.get().defaultBlockState(),
                    AdRegistry.DERELICT_HULL_STRIPED.get().defaultBlockState(),
                    panel, deck, glass, AdRegistry.EMERGENCY_LIGHT.get().defaultBlockState(), scorch);
        };
    }

    public static ResourceKey<LootTable> table(String name) {
        return ResourceKey.create(Registries.LOOT_TABLE, MelmeLixMod.id("chests/" + name));
    }

    // --- the part grid the vessel is carved into ---

    /** sparse voxel store in local (fore, right, up) coordinates, plus crate loot tables and mob spawns */
    private static final class Local {
        final Map<Integer, BlockState> cells = new HashMap<>();
        final Map<Integer, ResourceKey<LootTable>> crates = new HashMap<>();
        /* Mob spawns: {f, r, u, roleOrdinal} */
        final List<float[]> spawns = new ArrayList<>();

        static int key(int f, int r, int u) {
            // Each axis gets 10 bits with a +512 bias, so every coordinate must stay within
            // -512..511. Outside that range a key bleeds into the neighbouring field or the sign
            // bit. Decoding at emit assumes exactly this layout.
            return ((f + 512) << 20) | ((r + 512) << 10) | (u + 512);
        }

        void set(int f, int r, int u, BlockState s) {
            cells.put(key(f, r, u), s);
        }

        BlockState get(int f, int r, int u) {
            return cells.get(key(f, r, u));
        }

        boolean solid(int f, int r, int u) {
            BlockState s = get(f, r, u);
            return s != null && !s.isAir();
        }
    }

    // --- cross-sections ---

    /**
     * Athwartship half-width at fraction t (0 stern to 1 bow) for a faction. This gives each silhouette its shape
     */
    private static double widthScale(int faction, double t) {
        return switch (faction) {
            // Kree: narrowed stern, long constant body, long taper to the bow
            case 1 -> t < 0.08 ? 0.80
                    : t < 0.42 ? 1.0
                    : Math.max(0.16, 1.0 - (t - 0.42) / 0.58 * 0.90);
            // Chitauri: slight stern pinch, curved taper to the bow
            case 2 -> t > 0.70 ? Math.max(0.22, 1.0 - Math.pow((t - 0.70) / 0.30, 1.3) * 0.85)
                    : t < 0.07 ? 0.78 : 1.0;
            // Ancient: pinched stern, straight taper to the bow
            case 3 -> t < 0.05 ? 0.70
                    : t > 0.78 ? Math.max(0.30, 1.0 - (t - 0.78) / 0.22 * 0.75)
                    : 1.0;
            // standard: narrow stern, curved taper to the bow
            default -> t < 0.06 ? 0.86
                    : t > 0.74 ? Math.max(0.32, 1.0 - Math.pow((t - 0.74) / 0.26, 1.6) * 0.70)
                    : 1.0;
        };
    }

    private static double heightScale(int faction, double t) {
        return switch (faction) {
            // Kree height tapers from mid-hull to the bow
            case 1 -> t > 0.5 ? Math.max(0.45, 1.0 - (t - 0.5) / 0.5 * 0.60) : 1.0;
            // Ancient keeps its full height until close to the bow
            case 3 -> t > 0.82 ? Math.max(0.40, 1.0 - (t - 0.82) / 0.18 * 0.60) : 1.0;
            // the rest taper over the last fifth
            default -> t > 0.80 ? Math.max(0.50, 1.0 - Math.pow((t - 0.80) / 0.2, 1.5) * 0.5) : 1.0;
        };
    }

    /** superellipse exponent: low is boxy, 2 is a capsule, higher is a lozenge */
    private static double exponent(int faction) {
        return switch (faction) {
            case 1 -> 1.7;
            case 3 -> 1.35;  // boxy
            case 2 -> 2.2;
            default -> 2.6;
        };
    }

    private static boolean inside(double r, double u, double w, double hgt, double p) {
        // Very thin sections count as empty. This keeps a near-zero or negative width or height,
        // such as w - 0.85 at the bow tip, from producing a division blow-up or a stray cell.
        if (w <= 0.2 || hgt <= 0.2) return false;
        return Math.pow(Math.abs(r) / w, p) + Math.pow(Math.abs(u) / hgt, p) <= 1.0;
    }

    /**
     * Carve the whole vessel. Order matters: the hull shell first, faction furniture on the outer skin, THEN bulkheads and rooms are cut INTO it, then engine room and bridge, then the breaches and any fracture
     */
    public static SitePlan build(AdSites.Site site) {
        Dims d = dims(site);
        RandomSource rnd = new XoroshiroRandomSource(site.seed());
        Palette pal = palette(d.faction());
        Local ship = new Local();
        int half = d.length() / 2;
        int fac = d.faction();
        double p = exponent(fac);
        int floorU = -d.hh() + 3;          // deck plane
        int ceilU = Math.min(floorU + 5, d.hh() - 2);

        // --- 1. The hull itself ---
        for (int f = -half; f <= half; f++) {
            // For example, with length 60 and half 30, f = -30 gives t = 0 and f = 30 gives t = 1.
            double t = (f + half) / (double) d.length(); // 0 stern to 1 bow
            // Chitauri hulls swell and pinch periodically like a ribcage
            double rib = fac == 2 ? 0.92 + 0.08 * Math.cos(f * Math.PI * 2 / 7.0) : 1.0;
            double w = d.hw() * widthScale(fac, t) * rib;
            double hgt = d.hh() * heightScale(fac, t);
            // The scan box reaches one block past the rounded-up radius so that the +0.35 outer
            // shell always fits inside it.
            int rw = (int) Math.ceil(w) + 1;
            int uh = (int) Math.ceil(hgt) + 1;
            for (int r = -rw; r <= rw; r++) for (int u = -uh; u <= uh; u++) {
                if (!inside(r, u, w + 0.35, hgt + 0.35, p)) continue;
                // Cells in a band about 1.2 blocks thick between the outer and inner curves become
                // shell. The first and last columns are always solid shell, which caps the ends.
                boolean inner = inside(r, u, w - 0.85, hgt - 0.85, p) && f > -half && f < half;
                if (!inner) {
                    ship.set(f, r, u, pal.shell);
                } else if (u < floorU) {
                    // hold below deck
                    ship.set(f, r, u, u == floorU - 1 ? AIR : pal.wall);
                } else if (u == floorU) {
                    ship.set(f, r, u, pal.deck);
                } else if (u >= ceilU) {
                    ship.set(f, r, u, u == ceilU ? pal.wall : AIR);
                } else {
                    ship.set(f, r, u, AIR);
                }
            }
        }

        // scattered live conduit under the deck so the hull reads as powered
        for (int f = -half + 2; f <= half - 2; f++) {
            for (int r = -d.hw(); r <= d.hw(); r++) {
                // These tests compare by identity with the shared palette BlockState instances.
                // That works only because every cell is set from the same objects.
                if (ship.get(f, r, floorU) == pal.deck
                        && ship.get(f, r, floorU - 1) == AIR
                        && Math.abs(r) == 2 && rnd.nextInt(5) == 0) {
                    ship.set(f, r, floorU - 1, AdRegistry.LIVE_CONDUIT.get().defaultBlockState());
                }
            }
        }

        // --- 2. Faction outer furniture, added on top of the shell ---
        dress(ship, d, pal, rnd, half, p);

        // --- 3. Bulkheads and rooms carved into the interior ---
        int bridgeAt = half - Math.max(9, d.length() / 6);
        int engineAt = -half + 9;
        int spacing = 9 + rnd.nextInt(3);
        List<Integer> bulkheads = new ArrayList<>();
        bulkheads.add(engineAt);
        // Intermediate bulkheads stop more than 4 blocks short of the bridge bulkhead, so the last
        // compartment is never a sliver.
        for (int f = engineAt + spacing; f < bridgeAt - 4; f += spacing) bulkheads.add(f);
        bulkheads.add(bridgeAt);
        // Bulkheads are cut after dress() and only into AIR cells. Outer furniture therefore never
        // gets walls through it.
        for (int bh : bulkheads) bulkhead(ship, bh, floorU, ceilU, pal);

        int roomIndex = 0;
        for (int i = 0; i + 1 < bulkheads.size(); i++) {
            int a = bulkheads.get(i) + 1;
            int b = bulkheads.get(i + 1) - 1;
            // Rooms are only carved between bulkheads with at least 5 interior columns (b - a >=
            // 3). Each such compartment gets a room on both sides, and roomIndex counts every one.
            if (b - a >= 3) for (int side = -1; side <= 1; side += 2) {
                room(ship, site, d, pal, rnd, a, b, side, floorU, ceilU, roomIndex++);
            }
        }
        corridorLights(ship, -half + 2, half - 2, floorU, ceilU, pal, rnd);

        // --- 4. Engines and bridge ---
        engineRoom(ship, site, d, pal, rnd, -half + 1, engineAt - 1, floorU, ceilU);
        bridge(ship, site, d, pal, rnd, bridgeAt + 1, half - 1, floorU, ceilU, p);

        // --- 5. Crew ---
        int guards = fac == 2 ? 2 + Math.max(0, site.tier() - 3)
                : site.tier() >= 2 ? 1 + site.tier() / 2 + (fac == 3 ? 1 : 0) : 0;
        for (int g = 0; g < guards; g++) {
            // Guards are placed between the engine and bridge bulkheads. Math.max keeps the
            // nextInt bound at least 1 on short hulls.
            int f = engineAt + 3 + rnd.nextInt(Math.max(1, bridgeAt - engineAt - 4));
            ship.spawns.add(new float[]{f, 0, floorU + 1, fac == 2 ? 1 : 0});
        }

        // --- 6. The battle damage: one to three hull breaches, scorch, and an optional fracture ---
        int breaches = 1 + rnd.nextInt(2) + (site.tier() >= 3 ? 1 : 0);
        for (int i = 0; i < breaches; i++) {
            // Breach centres stay at least 6 blocks from either end of the hull.
            int f = -half + 6 + rnd.nextInt(Math.max(1, d.length() - 12));
            double ang = rnd.nextDouble() * Math.PI * 2;
            double t = (f + half) / (double) d.length();
            // The breach centre sits on the nominal hull outline at a random angle, so the hole
            // cuts through the skin.
            double cr = Math.cos(ang) * d.hw() * widthScale(fac, t);
            double cu = Math.sin(ang) * d.hh() * heightScale(fac, t);
            breach(ship, f, cr, cu, 2.6 + rnd.nextDouble() * 2.6, pal, rnd);
        }
        // pit the exterior shell: scattered cells scorched or knocked out
        List<Integer> keys = new ArrayList<>(ship.cells.keySet());
        // HashMap iteration order is not fixed, so the keys are sorted first. That keeps the
        // number of rnd draws per cell, and therefore the pitting, reproducible from the seed.
        Collections.sort(keys);
        for (int k : keys) {
            if (ship.cells.get(k) == pal.shell && rnd.nextInt(60) == 0 && exposed(ship, k)) {
                ship.cells.put(k, rnd.nextBoolean() ? AIR : pal.scorch);
            }
        }

        // a broken hull is opened across the split plane, with scorched shell on both edges of the fracture
        if (d.split() != 0) {
            for (int r = -d.hw() - 2; r <= d.hw() + 2; r++) {
                for (int u = -d.hh() - 2; u <= d.hh() + 2; u++) {
                    // jag the fracture so it is not perfectly flat
                    int jag = (int) Math.round((rnd.nextDouble() - 0.5) * 3);
                    for (int f = d.split() - 1 + jag; f <= d.split() + 1 + jag; f++) {
                        // Only solid cells become air. Empty space outside the hull stays absent
                        // from the map and is never emitted.
                        if (ship.solid(f, r, u)) ship.set(f, r, u, AIR);
                    }
                    if (ship.get(d.split() - 2 + jag, r, u) == pal.shell)
                        ship.set(d.split() - 2 + jag, r, u, pal.scorch);
                    if (ship.get(d.split() + 2 + jag, r, u) == pal.shell)
                        ship.set(d.split() + 2 + jag, r, u, pal.scorch);
                }
            }
        }

        // --- emit, oriented fore along the site's axis ---
        PlanBuilder out = new PlanBuilder();
        Frame fr = new Frame(site, d);
        for (Map.Entry<Integer, BlockState> e : ship.cells.entrySet()) {
            int k = e.getKey();
            // Each axis is unpacked with the same 10-bit fields and 512 bias used by Local.key;
            // the two must change together.
            int f = ((k >> 20) & 1023) - 512;
            int r = ((k >> 10) & 1023) - 512;
            int u = (k & 1023) - 512;
            BlockState s = e.getValue();
            // Crate facings are authored in local terms (EAST/WEST meaning right/left) and are
            // turned into world directions here.
            if (s.hasProperty(SalvageCrateBlock.FACING)) {
                s = s.setValue(SalvageCrateBlock.FACING, fr.dir(s.getValue(SalvageCrateBlock.FACING)));
            }
            fr.put(out, f, r, u, s);
            ResourceKey<LootTable> table = ship.crates.get(k);
            if (table != null) {
                BlockPos at = fr.pos(f, r, u);
                out.crates.add(new SitePlan.Crate(at, table));
            }
        }
        for (float[] sp : ship.spawns) {
            BlockPos at = fr.pos((int) sp[0], (int) sp[1], (int) sp[2]);
            out.spawn(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, (int) sp[3], rnd.nextFloat() * 360);
        }
        // The anchor sits on the deck near the stern, on the centreline and aft of the split, so
        // it is never offset by the gap.
        out.anchor = fr.pos(-half + 4, 0, floorU);
        // scattered wreckage around the hulk
        debris(out, site, d, pal, rnd);
        return out.build();
    }

    // --- orientation ---

    /** local (fore, right, up) to world, turned around the site origin by the four cardinals only, so the authored block states stay valid */
    private static final class Frame {
        final int ox, oy, oz, fx, fz, rx, rz;
        final Dims d;

        Frame(AdSites.Site s, Dims d) {
            this.d = d;
            ox = s.bx();
            oy = s.by();
            oz = s.bz();
            // The index is orient: 0 is +X, 1 is +Z, 2 is -X, 3 is -Z.
            int[][] dirs = {
                    {1, 0},
                    {0, 1},
                    {-1, 0},
                    {0, -1},
            };
            fx = dirs[d.orient()][0];
            fz = dirs[d.orient()][1];
            // For fore (1,0), right is (0,1). For fore (0,1), right is (-1,0).
            rx = -fz; // right = fore rotated 90
            rz = fx;
        }

        BlockPos pos(int f, int r, int u) {
            // A broken hull shifts its fore half further forward by the gap and up or down by dy
            int ff = f, uu = u;
            // Only columns strictly fore of the split move. The split column itself stays with the
            // aft half.
            if (d.split() != 0 && f > d.split()) {
                ff += d.gap();
                uu += d.dy();
            }
            return new BlockPos(ox + fx * ff + rx * r, oy + uu, oz + fz * ff + rz * r);
        }

        void put(PlanBuilder out, int f, int r, int u, BlockState s) {
            BlockPos p = pos(f, r, u);
            out.set(p.getX(), p.getY(), p.getZ(), s);
        }

        /**
         * Local NORTH means fore and EAST means right. Vertical and other directions pass through
         * unchanged.
         */
        Direction dir(Direction local) {
            Direction fwd = Direction.fromDelta(fx, 0, fz);
            // fromDelta returns null only for a delta with no direction. That cannot happen with
            // the four unit vectors, so this is only a fallback.
            if (fwd == null) return local;
            return switch (local) {
                case NORTH -> fwd;
                case SOUTH -> fwd.getOpposite();
                case EAST -> fwd.getClockWise();
                case WEST -> fwd.getCounterClockWise();
                default -> local;
            };
        }
    }

    // --- faction outer furniture ---

    private static void dress(Local ship, Dims d, Palette pal, RandomSource rnd, int half, double p) {
        int fac = d.faction();
        switch (fac) {
            case 1 -> {
                // swept wings at mid-height over the aft part of the hull, accent-tipped
                for (int f = -half + 6; f <= (int) (half * 0.15); f++) {
                    // k rises from 0 at the wing root. The sine peaks halfway and gives a reach of
                    // up to hw + 6.
                    double k = (f + half - 6) / (half * 1.15);
                    int reach = (int) Math.round(d.hw() + 1 + 5 * Math.sin(Math.min(1, k) * Math.PI));
                    for (int side = -1; side <= 1; side += 2) for (int r = d.hw() - 1; r <= reach; r++) {
                        // The wing fills only empty or air cells, so it never overwrites hull
                        // already there.
                        if (ship.solid(f, side * r, 0)) continue;
                        ship.set(f, side * r, 0, r == reach ? pal.accent : pal.shell);
                    }
                }
                // an accent stripe along the upper flanks
                for (int f = -half; f <= half; f++) for (int r = -d.hw() - 2; r <= d.hw() + 2; r++) {
                    if (ship.get(f, r, 1) == pal.shell
                            && !ship.solid(f, r + Integer.signum(r), 1)
                            && Math.abs(r) > 1) {
                        ship.set(f, r, 1, pal.accent);
                    }
                }
            }
            case 2 -> {
                // ribbing: every 7 blocks a ring of the shell is mostly recoloured
                for (int f = -half + 3; f < half - 4; f += 7) {
                    for (int r = -d.hw() - 1; r <= d.hw() + 1; r++)
                        for (int u = -d.hh() - 1; u <= d.hh() + 1; u++) {
                            if (ship.get(f, r, u) == pal.shell && rnd.nextInt(4) != 0) {
                                ship.set(f, r, u, pal.accent);
                            }
                        }
                    // a short crest on the spine over each ring
                    int top = topOf(ship, f, 0, d.hh() + 2);
                    int crest = 2 + rnd.nextInt(3);
                    for (int i = 1; i <= crest; i++) {
                        // The crest steps aft by one column for every two blocks of height.
                        ship.set(f - i / 2, 0, top + i, pal.shell);
                    }
                }
            }
            case 3 -> {
                // accent rings every 9 blocks
                for (int f = -half + 4; f < half - 4; f += 9) {
                    for (int r = -d.hw() - 1; r <= d.hw() + 1; r++)
                        for (int u = -d.hh() - 1; u <= d.hh() + 1; u++) {
                            if (ship.get(f, r, u) == pal.shell) ship.set(f, r, u, pal.accent);
                        }
                }
            }
            default -> {
                int[] bands = {-half + 8, -half / 3, half / 4};
                for (int bf : bands) {
                    for (int f = bf; f <= bf + 1; f++)
                        for (int r = -d.hw() - 1; r <= d.hw() + 1; r++)
                            for (int u = -d.hh() - 1; u <= d.hh() + 1; u++) {
                                if (ship.get(f, r, u) == pal.shell) ship.set(f, r, u, pal.accent);
                            }
                }
                // mast stands proud of the spine
                int mf = half / 2;
                int top = topOf(ship, mf, 0, d.hh() + 2);
                for (int i = 1; i <= 4; i++) {
                    ship.set(mf, 0, top + i, Blocks.IRON_BARS.defaultBlockState());
                }
                ship.set(mf, 0, top + 5, AdRegistry.EMERGENCY_LIGHT.get().defaultBlockState());
                // cargo pods along the flanks
                cargoRacks(ship, d, pal, rnd, half);
                // a raised bridge tower on the spine near the bow
                bridgeTower(ship, d, pal, half);
            }
        }

        // raised rings and dorsal fins for the ancient hull, a dorsal ridge for the Kree
        if (fac == 3 || fac == 1) {
            if (fac == 3) {
                for (int f = -half + 4; f < half - 6; f += 9) {
                    proudRing(ship, f, pal.accent);
                    proudRing(ship, f + 1, pal.shell);
                }
                // tail fins
                for (int i = 0; i < 3; i++) {
                    int sf = -half + 6 + i * 5;
                    int top = topOf(ship, sf, 0, d.hh() + 2);
                    for (int k = 1; k <= 6 - i; k++)
                        ship.set(sf, 0, top + k, k == 6 - i ? pal.accent : pal.shell);
                }
            } else {
                for (int f = -half + 4; f <= 2; f++) {
                    int top = topOf(ship, f, 0, d.hh() + 2);
                    // The ridge rises one block for every four columns from the stern and is
                    // capped at 5.
                    int hgt = Math.min(5, (f + half - 3) / 4);
                    for (int k = 1; k <= hgt; k++)
                        ship.set(f, 0, top + k, k == hgt ? pal.accent : pal.shell);
                }
            }
        }

        // engine nozzles at the stern, laid out per faction
        int sf = -half;
        // each spot is {right, up}
        int[][] spots = switch (fac) {
            case 1 -> new int[][]{
                    {-3, -1},
                    {3, -1},
                    {0, -1}
            };
            case 2 -> new int[][]{
                    {-3, 0},
                    {3, 0}
            };
            case 3 -> new int[][]{
                    {0, 0}
            };
            default -> new int[][]{
                    {-3, -1},
                    {3, -1},
                    {0, 2}
            };
        };
        int rad = fac == 3 ? 3 : 2;
        for (int[] nz : spots) {
            for (int f = sf - 4; f <= sf; f++) for (int r = -rad; r <= rad; r++)
                for (int u = -rad; u <= rad; u++) {
                    double dd = Math.sqrt(r * r + u * u);
                    if (dd > rad + 0.4) continue;
                    boolean rim = dd > rad - 0.7;
                    // The nozzle is a short tube: an accent rim at the aft end, a shell rim
                    // elsewhere, a light at the face, and a hollow core.
                    BlockState s = rim ? (f == sf - 4 ? pal.accent : pal.shell) : (f == sf ? pal.light : AIR);
                    if (fac == 0 && !rim && f == sf) s = pal.scorch;
                    ship.set(f, nz[0] + r, nz[1] + u, s);
                }
        }
    }

    /** cargo pods clamped to both flanks, accent-capped at each end; some slots stay empty */
    private static void cargoRacks(Local ship, Dims d, Palette pal, RandomSource rnd, int half) {
        BlockState box = AdRegistry.DERELICT_HULL.get().defaultBlockState();
        for (int side = -1; side <= 1; side += 2) {
            for (int f0 = -half / 2; f0 + 5 <= half / 3; f0 += 6) {
                if (rnd.nextInt(3) == 0) continue;
                for (int f = f0; f <= f0 + 4; f++)
                    for (int r = d.hw() - 1; r <= d.hw() + 2; r++)
                        for (int u = -2; u <= 1; u++) {
                            if (ship.solid(f, side * r, u)) continue;
                            boolean cap = f == f0 || f == f0 + 4;
                            ship.set(f, side * r, u, cap ? pal.accent : box);
                        }
            }
        }
    }

    /** a raised bridge tower on the spine near the bow, with windows and a light on its roof */
    private static void bridgeTower(Local ship, Dims d, Palette pal, int half) {
        int f0 = half - 18, f1 = half - 10;
        for (int f = f0; f <= f1; f++) {
            int top = topOf(ship, f, 0, d.hh() + 2);
            for (int r = -3; r <= 3; r++) for (int u = top + 1; u <= top + 3; u++) {
                // Windows alternate along the sides and the fore face, on the middle of the three
                // tower rows.
                boolean window = u == top + 2 && (f == f1 || Math.abs(r) == 3) && ((f + r) % 2 == 0);
                boolean edge = Math.abs(r) == 3 || f == f0 || f == f1 || u == top + 3;
                ship.set(f, r, u, window ? pal.glass : (edge ? pal.shell : AIR));
            }
            ship.set(f, 0, top + 4, f == f0 + 2 ? pal.light : pal.accent);
        }
    }

    /** a ring of blocks proud one block around the silhouette at column f */
    private static void proudRing(Local ship, int f, BlockState s) {
        List<int[]> add = new ArrayList<>();
        // The scan covers ±20, enough for every hull width here. Cells are collected first so the
        // new blocks do not seed further growth in the same pass.
        for (int r = -20; r <= 20; r++) for (int u = -20; u <= 20; u++) {
            BlockState here = ship.get(f, r, u);
            if (here == null || here.isAir()) continue;
            // Growth points outward along the dominant axis. The centre cell (0, 0) has no
            // direction and is skipped.
            int or = Math.abs(r) >= Math.abs(u) ? Integer.signum(r) : 0;
            int ou = or == 0 ? Integer.signum(u) : 0;
            if (or == 0 && ou == 0) continue;
            // Only truly empty (null) cells are filled, never air cells inside the hull.
            if (ship.get(f, r + or, u + ou) == null) add.add(new int[]{r + or, u + ou});
        }
        for (int[] a : add) ship.set(f, a[0], a[1], s);
    }

    private static int topOf(Local ship, int f, int r, int from) {
        // The scan runs downward from `from` and returns the first solid cell. If none is found it
        // returns 0, so callers then build from the centreline.
        for (int u = from; u > -from; u--) if (ship.solid(f, r, u)) return u;
        return 0;
    }

    /** true when a cell, given by its Local key, touches empty space on any axis */
    private static boolean exposed(Local ship, int k) {
        int[] steps = {1, 1 << 10, 1 << 20};
        for (int st : steps) {
            if (!ship.cells.containsKey(k + st) || !ship.cells.containsKey(k - st)) return true;
        }
        return false;
    }

    private static boolean interior(Local ship, int f, int r, int u) {
        // This relies on identity with the AIR constant. Cells never set, or set to another air
        // state, do not count.
        return ship.get(f, r, u) == AIR;
    }

    // --- interior passes ---

    // Athwartship partition with a centred doorway framed in accent
    private static void bulkhead(Local ship, int f, int floorU, int ceilU, Palette pal) {
        for (int r = -12; r <= 12; r++)
            for (int u = floorU + 1; u < ceilU; u++) {
                if (!interior(ship, f, r, u)) continue;
                // The doorway is three wide and three tall, with an accent frame around it.
                boolean door = Math.abs(r) <= 1 && u <= floorU + 3;
                boolean frame = !door && ((Math.abs(r) == 2 && u <= floorU + 4) || (Math.abs(r) <= 2 && u == floorU + 4));
                ship.set(f, r, u, door ? AIR : (frame ? pal.accent : pal.wall));
            }
    }

    // Overhead lights every four blocks along the centreline, some of them dead
    private static void corridorLights(Local ship, int f0, int f1, int floorU, int ceilU, Palette pal, RandomSource rnd) {
        for (int f = f0; f <= f1; f += 4) {
            if (ship.get(f, 0, ceilU) == pal.wall) {
                ship.set(f, 0, ceilU, rnd.nextInt(10) < 7 ? pal.light : pal.scorch);
            }
        }
        // missing deck plates in the corridor, exposing live conduit in the hold below
        for (int f = f0; f <= f1; f++)
            for (int r = -1; r <= 1; r++) {
                if (ship.get(f, r, floorU) == pal.deck && rnd.nextInt(16) == 0) {
                    ship.set(f, r, floorU, AIR);
                    if (ship.get(f, r, floorU - 1) == AIR)
                        ship.set(f, r, floorU - 2, AdRegistry.LIVE_CONDUIT.get().defaultBlockState());
                }
            }
    }

    /**
     * A side room between two bulkheads: a partition wall with a doorway, then contents by kind: 0 stores with crates, 1 shelving, 2 machinery alcove, 3 cryo pods. The first room is always stores
     */
    private static void room(Local ship, AdSites.Site site, Dims d, Palette pal, RandomSource rnd,
                             int a, int b, int side, int floorU, int ceilU, int index) {
        int mid = (a + b) / 2;
        // partition wall two blocks off the centreline, with a two-wide doorway at mid
        for (int f = a; f <= b; f++)
            for (int u = floorU + 1; u < ceilU; u++) {
                if (!interior(ship, f, side * 2, u)) continue;
                boolean door = (f == mid || f == mid + 1) && u <= floorU + 3;
                ship.set(f, side * 2, u, door ? AIR : pal.wall);
            }

        // Prop roll deterministic from the seed so the same slot is always the same room
        int kind = Math.floorMod((int) (site.seed() >>> 7) + index * 3 + (side > 0 ? 1 : 0), 4);
        if (index == 0) kind = 0; // the first room is always a quartermaster store
        int fac = d.faction();
        ResourceKey<LootTable> tier = table("derelict_t" + site.tier());
        ResourceKey<LootTable> special = fac == 1 ? table("derelict_kree")
                : fac == 2 ? table("derelict_chitauri")
                : fac == 3 ? table("derelict_ancient")
                : tier;
        BlockState crate = AdRegistry.SALVAGE_CRATE.get().defaultBlockState()
                .setValue(SalvageCrateBlock.FACING, side > 0 ? Direction.WEST : Direction.EAST);

        switch (kind) {
            case 0 -> { // Quartermaster
                int n = 1 + rnd.nextInt(3);
                for (int i = 0; i < n; i++) {
                    // b - a + 1 is always at least 4 here, because room only runs when b - a >= 3.
                    int f = a + rnd.nextInt(b - a + 1);
                    // A result of 0 from outer means no interior cell was found between r = 12 and
                    // r = 3, and the prop is skipped.
                    int r = side * outer(ship, f, side, floorU + 1);
                    if (r != 0 && interior(ship, f, r, floorU + 1)) {
                        ship.set(f, r, floorU + 1, crate);
                        // The first crate in stores uses the faction table. Faction 0 falls back
                        // to the tier table.
                        ship.crates.put(Local.key(f, r, floorU + 1), i == 0 ? special : tier);
                    }
                }
                // striped floor plating across the room
                for (int f = a; f <= b; f++)
                    for (int r = 3; r <= 12; r++) {
                        if (ship.get(f, side * r, floorU) == pal.deck && ((f + r) % 3 == 0)) {
                            ship.set(f, side * r, floorU, AdRegistry.DERELICT_HULL_STRIPED.get().defaultBlockState());
                        }
                    }
            }
            case 1 -> { // shelving along the outer wall, sometimes one crate
                for (int f = a; f <= b; f += 2) {
                    int r = side * outer(ship, f, side, floorU + 1);
                    if (r == 0) continue;
                    ship.set(f, r, floorU + 1, pal.deck);
                    if (interior(ship, f, r, floorU + 3)) ship.set(f, r, floorU + 3, pal.deck);
                }
                if (rnd.nextInt(3) == 0) {
                    int f = a + rnd.nextInt(b - a + 1);
                    int r = side * 3;
                    if (interior(ship, f, r, floorU + 1)) {
                        ship.set(f, r, floorU + 1, crate);
                        ship.crates.put(Local.key(f, r, floorU + 1), tier);
                    }
                }
            }
            case 2 -> { // machinery along the outer wall, some of it live conduit, and a crate
                for (int f = a; f <= b; f++) {
                    int r = side * outer(ship, f, side, floorU + 2);
                    if (r == 0) continue;
                    ship.set(f, r, floorU + 2, rnd.nextInt(3) == 0
                            ? AdRegistry.LIVE_CONDUIT.get().defaultBlockState() : pal.wall);
                }
                int f =a + rnd.nextInt(b - a + 1);
                if (interior(ship, f, side * 3, floorU + 1)) {
                    ship.set(f, side * 3, floorU + 1, crate);
                    ship.crates.put(Local.key(f, side * 3, floorU + 1), tier);
                }
            }
            default -> { // cryo pods along the outer wall
                BlockState pod = AdRegistry.CRYO_POD.get().defaultBlockState()
                        .setValue(CryoPodBlock.FACING, side > 0 ? Direction.WEST : Direction.EAST);
                for (int f = a + 1; f <= b; f += 2) {
                    int r = side * outer(ship, f, side, floorU + 1);
                    if (r == 0 || !interior(ship, f, r, floorU + 1)) continue;
                    ship.set(f, r, floorU + 1, pod);
                }
            }
        }
        // a ceiling light in most rooms
        int lf = mid, lr = side * 4;
        if (ship.get(lf, lr, ceilU) == pal.wall && rnd.nextInt(3) != 0) {
            ship.set(lf, lr, ceilU, pal.light);
        }
    }

    /** widest reach outward from the spine in direction side before the hull wall (so props don't stick in the skin) */
    private static int outer(Local ship, int f, int side, int u) {
        // The scan starts at r = 12 and moves inward, so the result is the interior cell nearest
        // the hull wall on that side, never closer to the spine than 3.
        for (int r = 12; r >= 3; r--) if (interior(ship, f, side * r, u)) return r;
        return 0;
    }

    /**
     * The engine section: reactor core on the centreline in an iron-bar cage, live conduit along the walls and a salvage crate
     */
    private static void engineRoom(Local ship, AdSites.Site site, Dims d, Palette pal, RandomSource rnd,
                                   int a, int b, int floorU, int ceilU) {
        int cf =(a + b) / 2;
        int cu = floorU + 2;
        ship.set(cf, 0, cu, AdRegistry.REACTOR_CORE.get().defaultBlockState());
        ship.set(cf, 0, cu - 1, pal.accent);
        if (interior(ship, cf, 0, cu + 1)) ship.set(cf, 0, cu + 1, pal.accent);
        // containment cage: bars on the four diagonals around the core
        for (int[] o: new int[][]{
                {1, 1},
                {1, -1},
                {-1, 1},
                {-1, -1}
        }) {
            for (int u = floorU + 1; u < ceilU; u++) {
                if (interior(ship, cf + o[0], o[1], u))
                    ship.set(cf + o[0], o[1], u, Blocks.IRON_BARS.defaultBlockState());
            }
        }
        // live conduit scattered along both outer walls
        for (int f = a; f <= b; f++) for (int side = -1; side <= 1; side += 2) {
            int r = side * outer(ship, f, side, floorU + 2);
            if (r != 0 && rnd.nextInt(2) == 0)
                ship.set(f, r, floorU + 2, AdRegistry.LIVE_CONDUIT.get().defaultBlockState());
        }
        int side = rnd.nextBoolean() ? 1 : -1;
        int r = side * outer(ship, a + 1, side, floorU + 1);
        if (r != 0) {
            ship.set(a +1, r, floorU + 1, AdRegistry.SALVAGE_CRATE.get().defaultBlockState()
                    .setValue(SalvageCrateBlock.FACING, side > 0 ? Direction.WEST : Direction.EAST));
            ship.crates.put(Local.key(a + 1, r, floorU + 1),
                    table("derelict_engine_t" + Math.min(5, site.tier())));
        }
    }

    /**
     * The bridge: a glass canopy over the bow with a few panes missing, a console row along the forward wall, and a crate one tier above the site's
     */
    private static void bridge(Local ship, AdSites.Site site, Dims d, Palette pal, RandomSource rnd,
                               int a, int b, int floorU, int ceilU, double p) {
        // the canopy
        for (int f = a + 2; f <= b + 2; f++) for (int r = -d.hw(); r <= d.hw(); r++)
            for (int u = floorU + 2; u <= ceilU + 1; u++) {
                if (ship.get(f, r, u) != pal.shell) continue;
                // only plating next to the interior becomes glass
                if (ship.get(f - 1, r, u) == AIR
                        || ship.get(f, r - Integer.signum(r == 0 ? 1 : r), u) == AIR) {
                    ship.set(f, r, u, rnd.nextInt(7) == 0 ? AIR : pal.glass);
                }
            }
        // operations console bank
        for (int f = a; f <= b; f++) for (int r = -d.hw(); r <= d.hw(); r++) {
            // Consoles go only on the last interior cell before the forward wall at seat height,
            // and never on the centreline.
            if (!interior(ship, f, r, floorU + 1) || interior(ship, f + 1, r, floorU + 1)) continue;
            if (Math.abs(r) < 1) continue;
            ship.set(f, r, floorU + 1, (f + r) % 3 == 0 ? pal.light : pal.wall);
        }
        int cf = a + 1;
        int side = rnd.nextBoolean() ? 1 : -1;
        int r = side * outer(ship, cf, side, floorU + 1);
        if (r != 0) {
            ship.set(cf, r, floorU + 1, AdRegistry.SALVAGE_CRATE.get().defaultBlockState()
                    .setValue(SalvageCrateBlock.FACING, side > 0 ? Direction.WEST : Direction.EAST));
            // The bridge crate is one tier above the site, capped at 5.
            ship.crates.put(Local.key(cf, r, floorU + 1), table("derelict_t" + Math.min(5, site.tier() + 1)));
        }
    }

    // --- structural hits ---

    /**
     * Blast a ragged hole through the hull at a point: cells inside a noisy sphere go, and a scorched rim forms around it
     */
    private static void breach(Local ship, int f, double cr, double cu, double rad, Palette pal, RandomSource rnd) {
        int rr = (int) Math.ceil(rad + 2);
        for (int df = -rr; df <= rr; df++)
            for (int r = (int) Math.floor(cr) - rr; r <= (int) Math.ceil(cr) + rr; r++)
                for (int u = (int) Math.floor(cu) - rr; u <= (int) Math.ceil(cu) + rr; u++) {
                    double dr = r - cr, du = u - cu;
                    // The ±0.6 noise on distance gives the hole its ragged edge. One rnd draw is
                    // made per cell considered.
                    double dist = Math.sqrt(df * df + dr * dr + du * du) + (rnd.nextDouble() - 0.5) * 1.2;
                    int ff = f + df;
                    // Absent cells are skipped, so a breach never adds blocks in open space.
                    if (!ship.cells.containsKey(Local.key(ff, r, u))) continue;
                    if (dist < rad) ship.set(ff, r, u, AIR);
                    else if (dist < rad + 1.6 && ship.solid(ff, r, u)
                            && !ship.get(ff, r, u).is(AdRegistry.REACTOR_CORE.get())
                            && !ship.get(ff, r, u).is(AdRegistry.SALVAGE_CRATE.get())) {
                        ship.set(ff, r, u, pal.scorch);
                    }
                }
    }

    /**
     * The clutter field around the hulk: jumbled shards of broken plating and the odd crate that was thrown clear
     */
    private static void debris(PlanBuilder out, AdSites.Site site, Dims d, Palette pal, RandomSource rnd) {
        int n = 10 + rnd.nextInt(10) + site.tier() * 2;
        BlockState[] bits = {
                pal.shell,
                pal.scorch,
                pal.scorch,
                pal.wall,
                pal.deck,
                pal.accent
        };
        double reach = d.length() / 2.0 + 18;
        for (int i = 0; i < n; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // keep the wreckage clear of the hull sides
            double dist = d.hw() + 6 + rnd.nextDouble() * reach;
            int x = (int) Math.floor(site.x() + Math.cos(a) * dist);
            int z = (int) Math.floor(site.z() + Math.sin(a) * dist);
            int y = (int) Math.floor(site.y() + (rnd.nextDouble() - 0.5) * 24);
            // A shard is skipped if its centre hits a block already emitted, which avoids
            // overwriting the hull there. Its scattered neighbours are not checked.
            if (out.has(x, y, z)) continue;
            int size = 1 + rnd.nextInt(4);
            for (int k = 0; k < size; k++) {
                int dx = rnd.nextInt(3) - 1, dy = rnd.nextInt(2), dz = rnd.nextInt(3) - 1;
                out.set(x + dx, y + dy, z + dz, bits[rnd.nextInt(bits.length)]);
            }
            if (rnd.nextInt(7) == 0) {
                // The crate sits two blocks up, above the shard's highest possible cell at dy 1.
                out.crate(x, y + 2, z,
                        AdRegistry.SALVAGE_CRATE.get().defaultBlockState()
                                .setValue(SalvageCrateBlock.FACING, Direction.from2DDataValue(rnd.nextInt(4))),
                        table("derelict_t" + site.tier()));
            }
        }
    }
}
