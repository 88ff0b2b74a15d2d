package com.melmelix.space.adventure.gen;

import com.melmelix.space.adventure.AdRegistry;
import com.melmelix.space.adventure.AdSites;
import com.melmelix.space.adventure.block.CryoPodBlock;
import com.melmelix.space.adventure.block.SalvageCrateBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.phys.AABB;

/**
 * A distress beacon hulk: a small wreck carrying a {@code distress_beacon}
 * on its roof, a cryo pod, a salvage crate, an emergency light, scattered
 * debris and, on some tier 3+ sites, an ambush spawn beside the hull.
 */
public final class BeaconPlan {
    /**
     * The outcome codes returned by outcome().
     */
    public static final int RESCUE = 0, LOST = 1, AMBUSH = 2;

    /** Hull length and radius. */
    public static final int LENGTH = 11;
    public static final int RADIUS = 3;

    private BeaconPlan() {}

    /**
     * Deterministic outcome roll shared by worldgen (cryo pod occupancy) and
     * spawning (ambush), so both always agree. Tier 1–2 sites are mostly
     * rescues and never ambushes; tier 3+ sites can be any of the three.
     */
    public static int outcome(AdSites.Site s) {
        double u = AdSites.unit(AdSites.mix(s.seed() + 41));
        if (s.tier() <= 2) return u < 0.72 ? RESCUE : LOST;
        return u < 0.45 ? RESCUE : u < 0.80 ? AMBUSH : LOST;
    }

    /** Whether the hull runs along +x (else +z) — shared by every consumer. */
    private static boolean alongX(AdSites.Site s) {
        // Uses a different salt than outcome(), so hull orientation and outcome vary
        // independently.
        return (AdSites.mix(s.seed() + 43) & 1) == 0;
    }

    /** A box around the hull, with two extra blocks of headroom on top. */
    public static AABB gravityBox(AdSites.Site s) {
        // The box pads the hull by 2 blocks on each side, and 4 blocks above it.
        double hl = LENGTH / 2.0 + 2;
        double hr = RADIUS + 2;
        return alongX(s)
                ? new AABB(s.x() - hl, s.y() - hr, s.z() - hr, s.x() + hl, s.y() + hr + 2, s.z() + hr)
                : new AABB(s.x() - hr, s.y() - hr, s.z() - hl, s.x() + hr, s.y() + hr + 2, s.z() + hl);
    }

    /** Where the beacon stands, just above the top of the hull. */
    public static BlockPos beacon(AdSites.Site s) {
        // Sits one block above the hull top at RADIUS, on the centerline.
        return new BlockPos(s.bx(), s.by() + RADIUS + 1, s.bz());
    }

    /** Where the cryo pod stands inside the hull. */
    public static BlockPos pod(AdSites.Site s) {
        // The pod sits 3 blocks toward the bow along the hull axis, one block above the deck at
        // floor -2.
        int f = RADIUS;
        return alongX(s)
                ? new BlockPos(s.bx() + f, s.by() - RADIUS + 2, s.bz())
                : new BlockPos(s.bx(), s.by() - RADIUS + 2, s.bz() + f);
    }

    public static SitePlan build(AdSites.Site site) {
        RandomSource rnd = new XoroshiroRandomSource(site.seed());
        PlanBuilder out = new PlanBuilder();

        boolean x = alongX(site);     // hull length along +x
        // This must be the first draw from rnd; drawing before it would reshuffle every later
        // random choice.
        boolean kree = site.tier() >= 3 && rnd.nextBoolean();

        var shell = (kree ? AdRegistry.KREE_HULL : AdRegistry.DERELICT_HULL).get().defaultBlockState();
        var band = (kree ? AdRegistry.KREE_TRIM : AdRegistry.DERELICT_HULL_STRIPED).get().defaultBlockState();
        var deck = AdRegistry.DERELICT_DECK.get().defaultBlockState();
        var glass = AdRegistry.DERELICT_GLASS.get().defaultBlockState();
        var scorch = AdRegistry.SCORCHED_HULL.get().defaultBlockState();

        int half = LENGTH / 2;
        int floor = -2;
        // A hollow cylindrical hull with a deck over the keel.
        for (int f = -half; f <= half; f++) {
            // Bow and stern taper.
            double taper = f > half - 2 ? 0.75 : f < -half + 1 ? 0.85 : 1.0;
            double rr = RADIUS * taper;
            for (int a = -RADIUS - 1; a <= RADIUS + 1; a++) {
                for (int u = -RADIUS - 1; u <= RADIUS + 1; u++) {
                    double d = Math.sqrt(a * a + u * u);
                    if (d > rr + 0.45) continue;
                    // End frames are never hollow, so the cabin stays sealed at both ends.
                    boolean inner = d < rr - 0.6 && Math.abs(f) < half;
                    BlockState s;
                    if (inner) {
                        if (u == floor) s = deck;
                        else if (u < floor) s = shell; // keel floor
                        else s = PlanBuilder.AIR;       // the hollow cabin
                    } else {
                        // A glazed window in the upper half of the bow end.
                        s = (f == half && Math.abs(a) <= 1 && u >= 0) ? glass
                                : (f == -half + 2 || f == 1) ? band   // two striped frames
                                : shell;
                    }
                    int wx = x ? site.bx() + f : site.bx() + a;
                    int wz = x ? site.bz() + a : site.bz() + f;
                    out.set(wx, site.by() + u, wz, s);
                }
            }
        }

        // Fire-blackened plating at the stern end.
        for (int f = -half; f <= -half + 2; f++) {
            for (int a = -RADIUS; a <= RADIUS; a++) {
                int wx = x ? site.bx() + f : site.bx() + a;
                int wz = x ? site.bz() + a : site.bz() + f;
                int u = rnd.nextInt(2) - 3;
                // Only existing solid hull blocks get scorched, so no plating appears outside the
                // hull.
                if (out.has(wx, site.by() + u, wz) && rnd.nextBoolean())
                    out.set(wx, site.by() + u, wz, scorch);
            }
        }

        // The beacon on the centerline, on top of the hull.
        BlockPos b = beacon(site);
        out.set(b.getX(), b.getY() - 1, b.getZ(), band); // striped collar so it reads from range
        out.set(b.getX(), b.getY(), b.getZ(), AdRegistry.DISTRESS_BEACON.get().defaultBlockState());

        // The cryo pod: occupied only on a rescue site.
        int outcome = outcome(site);
        BlockPos p = pod(site);
        Direction back = x ? Direction.WEST : Direction.NORTH;
        out.set(p.getX(), p.getY(), p.getZ(), AdRegistry.CRYO_POD.get().defaultBlockState()
                .setValue(CryoPodBlock.FACING, back)
                .setValue(CryoPodBlock.OCCUPIED, outcome == RESCUE));

        // One salvage crate on the deck, with a tier-specific loot table.
        int cf = -half + 2;
        int cx = x ? site.bx() + cf : site.bx() + 1;
        int cz = x ? site.bz() + 1 : site.bz() + cf;
        // The crate sits one block above the deck.
        out.crate(cx, site.by() + floor + 1, cz,
                AdRegistry.SALVAGE_CRATE.get().defaultBlockState()
                        .setValue(SalvageCrateBlock.FACING, x ? Direction.EAST : Direction.SOUTH),
                DerelictPlan.table("beacon_cache_t" + site.tier()));
        // Emergency light for the dark of the cabin.
        int lx = x ? site.bx() : site.bx(); int lz = x ? site.bz() : site.bz();
        // The light hangs just under the hull ceiling, over the center.
        out.set(lx, site.by() + RADIUS - 1, lz, AdRegistry.EMERGENCY_LIGHT.get().defaultBlockState());

        // A field of wreckage around the hull.
        int n = 6 + rnd.nextInt(6);
        var bits = new BlockState[] {shell, scorch, scorch, band, deck};
        for (int i = 0; i < n; i++) {
            // Debris lands 9 to 35 blocks out, beyond the hull.
            double a = rnd.nextDouble() * Math.PI * 2, d = 9 + rnd.nextDouble() * 26;
            int wx = (int) Math.floor(site.x() + Math.cos(a) * d);
            int wz = (int) Math.floor(site.z() + Math.sin(a) * d);
            int wy = (int) Math.floor(site.y() + (rnd.nextDouble() - 0.5) * 16);
            // Lumps, not lone blocks: a forgotten panel tumbles as a unit.
            int size = 1 + rnd.nextInt(3);
            for (int k = 0; k < size; k++)
                out.set(wx + rnd.nextInt(2), wy + rnd.nextInt(2), wz + rnd.nextInt(2), bits[rnd.nextInt(bits.length)]);
        }

        out.anchor = b;

        // Ambush: a single spawn of kind 0 beside the wreck.
        if (outcome == AMBUSH && site.tier() >= 3) {
            out.spawn(site.x() + (x ? 0 : 2.5), site.y() + RADIUS + 1, site.z() + (x ? 2.5 : 0), 0, 0);
        }
        return out.build();
    }
}
