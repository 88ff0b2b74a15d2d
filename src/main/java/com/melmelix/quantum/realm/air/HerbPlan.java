package com.melmelix.quantum.realm.air;

import com.melmelix.quantum.realm.QuantumLayout;
import com.melmelix.quantum.realm.QuantumOutskirts;
import com.melmelix.quantum.realm.QuantumRegion;
import com.melmelix.quantum.realm.QuantumRegions;
import com.melmelix.quantum.realm.QuantumSettlements;
import com.melmelix.quantum.realm.chronopolis.ChronopolisSite;
import com.melmelix.quantum.story.trail.TrailSites;
import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.List;

/** Where the oxygen herbs (4 types) grow, per chunk. Deterministic; never
 *  inside or close to the Chronopolis, trails, constructs or sites, except
 *  for the garden ring that belongs to a settlement site. */
public final class HerbPlan {
    /* ---------------------------------------------------------- Typen */
    public static final int AEROLILY = 0;
    /**
     * The type constants double as indexes into OxygenHerbs.BLOCK_IDS, ITEM_IDS, COLORS, HERBS and
     * HARVEST, so they must stay 0..KINDS-1 in the same order.
     */
    public static final int SPORELUNG = 1;
    public static final int EMBERBREATH = 2;
    public static final int ASHVENT = 3;
    public static final int KINDS = 4;

    /** Probability factor of a wild patch per chunk
     *  (multiplied by the density). */
    public static final double PATCH_CHANCE = 0.14;

    private HerbPlan() {}

    /** The fitting herb for a biome, or -1 (not possible). */
    public static int herbFor(QuantumRegion r) {
        // The switch has no default, so adding a region constant fails to compile until it is
        // given a herb or -1 here.
        return switch (r) {
            case PRISMATIC_PLAIN, STILL_HOUR, SHARDWOOD, LATTICE_VOID, VIOLET_CANYON,
                 FLOATING_MESAS, TIDAL_EXPANSE, OSSUARY_SANDS, ORB_SHOALS,
                 PILLAR_VOID, NANITE_REEF -> AEROLILY;
            case SPORE_MEADOW, DRIFT_ISLES, GALE_REACH, GILDED_GROVE, FUNGAL_CATHEDRAL -> SPORELUNG;
            case AMBER_TENDRILS, SCARLET_WASTES, QUICKSTEP_FLATS, GRAVEWELL,
                 SHATTERED_REACH, AMBER_HOLLOWS -> EMBERBREATH;
            case ASH_WASTES, BLOOD_CANYON, BURNING_BADLANDS, INFERNAL_DEPTHS -> ASHVENT;
            // -1 makes wild() skip the patch, and settled() falls back to AEROLILY.
            case PROBABILITY_SEA, CHRONOPOLIS -> -1;
        };
    }

    /** OK for wild vegetation (outside the Chronopolis ring/Trails/
     *  Constructs). */
    public static boolean wildChunk(int cx, int cz) {
        // Tests the chunk's centre block: chunk coordinate times 16 plus 8.
        int x = (cx << 4) + 8, z = (cz << 4) + 8;
        return !ChronopolisSite.inCity(x, z) && ChronopolisSite.dist(x, z) > 1096
                && !QuantumLayout.nearConstruct(x, z, 40)
                && !TrailSites.touches(cx, cz);
    }

    /* ---------------------------------------------------------- wild */
    /** Wild patches of the Chunk: {x,z,herbType}. Clustered
     *  (1-3 plants per patch), only in allowed biomes and away from sites. */
    public static List<int[]> wild(int cx, int cz, double density) {
        List<int[]> out = new ArrayList<>(3);
        if (density <= 0 || !wildChunk(cx, cz)) return out;
        // above 1.0 a second patch roll with the overflow as its chance
        int tries = density > 1.0 ? 2 : 1;
        for (int t = 0; t < tries; t++) {
            // Base-Patch-Chance skaliert linear bis density, Rest = Overflow
            double chance = PATCH_CHANCE * (t == 0 ? Math.min(1.0, density) : density - 1.0);
            // Salts step by 7 per roll, so the two rolls use separate hash values.
            if (RealmNoise.hash(cx, cz, 16620 + t * 7) >= chance) continue;
            // Patch centre falls at offset 3..12 inside the chunk, which keeps most cluster spots
            // in the same chunk.
            int px = (cx << 4) + 3 + (int) (RealmNoise.hash(cx, cz, 16621 + t * 7) * 10);
            int pz = (cz << 4) + 3 + (int) (RealmNoise.hash(cx, cz, 16622 + t * 7) * 10);
            if (!QuantumSettlements.sitesNear(px, pz, 6).isEmpty()) continue;
            if (QuantumOutskirts.siteNear(px, pz, 10)) continue;
            int kind = herbFor(QuantumRegions.at(px, pz));
            if (kind < 0) continue;
            // One to three plants, assuming the hash lies in [0, 1).
            int n = 1 + (int) (RealmNoise.hash(cx, cz, 16623 + t * 7) * 3);
            for (int i = 0; i < n; i++) {
                // Spread of about ±2.5 blocks around the centre; salts step by 31 per roll so
                // plants of the two rolls differ.
                int x = px + (int) Math.round((RealmNoise.hash(cx, cz, 16630 + i * 3 + t * 31) - 0.5) * 5);
                int z = pz + (int) Math.round((RealmNoise.hash(cx, cz, 16631 + i * 3 + t * 31) - 0.5) * 5);
                // Spots that spill into a neighbouring chunk are dropped rather than placed there,
                // so each chunk only ever writes its own blocks.
                if ((x >> 4) != cx || (z >> 4) != cz) continue;
                out.add(new int[]{x, z, kind});
            }
        }
        return out;
    }

    /* ------------------------------------------------------- settled */
    /** Garden ring around a settlement site (same kind as the biome,
     *  AEROLILY where none fits; callers keep only their chunk's spots). */
    public static List<int[]> settled(QuantumSettlements.Site s) {
        List<int[]> out = new ArrayList<>();
        int kind = herbFor(QuantumRegions.at(s.x, s.z));
        if (kind < 0) kind = AEROLILY;
        // Cities get 10 spots, other sites 4.
        int n = s.city ? 10 : 4;
        long seed = s.seed;
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * RealmNoise.hash(seed, i, 16640L);
            // Distance from the centre is 30% to 85% of the site radius, e.g. r = 20 gives 6 to 17
            // blocks.
            double d = s.r * (0.3 + 0.55 * RealmNoise.hash(seed, i, 16641L));
            out.add(new int[]{s.x + (int) Math.round(Math.cos(a) * d),
                    s.z + (int) Math.round(Math.sin(a) * d), kind});
        }
        return out;
    }
}
