package com.melmelix.world.wakanda.people;

import com.melmelix.world.wakanda.Region;
import com.melmelix.world.wakanda.Site;
import com.melmelix.world.wakanda.WakandaMap;
import com.melmelix.world.wakanda.city.WakandaCity;
import com.melmelix.world.wakanda.city.gen.CityPlan;

import java.util.Random;

/**
 * Decides which citizen archetype and look stands at a spot: by the named {@link Site} covering
 * {@code (x, z)}, else by the Golden City plan, else by the region. Uses no {@code net.minecraft}
 * types; {@link CitizenSpawns} feeds it the world position and builds the entity.
 */
public final class CitizenPick {

    private CitizenPick() {
    }

    /** Which citizen goes here, plus whether they ride a blanketed mount. */
    public record Pick(CitizenKind kind, int variant, boolean mounted) {
    }

    /**
     * The {@code WR}-owned {@link Site} covering {@code (x, z)} (nearest if several do), or null
     * in open country.
     *
     * @param margin slack around each site's footprint
     */
    public static Site siteAt(WakandaMap m, int x, int z, int margin) {
        // Keeps the covering site whose dist is smallest; ties go to the one listed first, since
        // only a strictly smaller distance replaces it.
        Site best = null;
        for (Site s : m.sites()) {
            // Sites owned by anyone other than "WR" are skipped, even when they cover the spot.
            if (!"WR".equals(s.owner())) {
                continue;
            }
            // The footprint is inclusive on both edges and grown by margin on all four sides, so a
            // margin of 40 also catches spots up to 40 blocks outside it.
            if (x < s.x0() - margin || x > s.x1() + margin || z < s.z0() - margin || z > s.z1() + margin) {
                continue;
            }
            if (best == null || s.dist(x, z) < best.dist(x, z)) {
                best = s;
            }
        }
        return best;
    }

    /**
     * The archetype for {@code hint} at {@code (x, z)}, rolled with {@code rng}. {@code hint} is
     * either {@code <kind>[:mounted]}, {@code minecraft:villager}, or {@code villager:<profession>};
     * a known kind is used directly, anything else is resolved by site, city or region.
     */
    public static Pick pick(WakandaMap m, int x, int z, String hint, Random rng) {
        // Plain and profession villager hints are kept out of the kind lookup; only the text
        // before the first colon is tried as a kind id, and an unknown id falls through to the
        // positional rules.
        if (hint != null && !hint.startsWith("villager:") && !hint.equals("minecraft:villager")) {
            String[] p = hint.split(":");
            CitizenKind k = CitizenKind.byId(p[0]);
            if (k != null) {
                // Any second part other than exactly "mounted" leaves the pick unmounted.
                boolean mounted = p.length > 1 && p[1].equals("mounted");
                return new Pick(k, variantFor(k, m, x, z, rng), mounted);
            }
        }
        // An empty profession matches none of the profession checks in forSite.
        String prof = "";
        if (hint != null && hint.startsWith("villager:")) {
            String[] p = hint.split(":");
            // "villager:" with nothing after it gives no second part, so prof stays empty.
            prof = p.length > 1 ? p[1] : "";
        }
        // The 40-block slack lets people on a site's outskirts still count as its folk.
        Site s = siteAt(m, x, z, 40);
        if (s != null) {
            Pick p = forSite(s, prof, m, x, z, rng);
            if (p != null) {
                return p;
            }
        }
        // The city is checked before the region, so streets use the plan mix whatever region the
        // map reports there.
        if (m.city().contains(x, z)) {
            return forCity(m, x, z, rng);
        }
        return forRegion(m.region(x, z), m, x, z, rng, false);
    }

    /** Someone who'd stand at this named place; null = handle it by region instead. */
    static Pick forSite(Site s, String prof, WakandaMap m, int x, int z, Random rng) {
        switch (s.type()) {
            case "river_village", "jungle_shrine", "jungle_ruin":
                // The child roll comes first and uses one draw; only when it fails is the variant
                // drawn, so adding a roll in front changes every later pick from the same seed.
                return kid(rng, CitizenKind.RIVER, 0.18) ? child(CitizenKind.RIVER, rng)
                        : new Pick(CitizenKind.RIVER, rng.nextInt(6), false);
            case "border_village":
                if (kid(rng, CitizenKind.BORDER, 0.18)) {
                    return child(CitizenKind.BORDER, rng);
                }
                return new Pick(CitizenKind.BORDER, rng.nextInt(6), false);
            case "jabari_stronghold":
                return kid(rng, CitizenKind.JABARI, 0.12) ? child(CitizenKind.JABARI, rng)
                        : new Pick(CitizenKind.JABARI, rng.nextInt(5), false);
            case "mining_town", "great_mound":
                if (prof.equals("librarian") || prof.equals("cleric")) {
                    return new Pick(CitizenKind.ENGINEER, rng.nextInt(4), false);
                }
                // Great mound uses a chance of 0.0, so nextDouble is still drawn but a child never
                // turns up; removing the draw would shift the rolls that follow it.
                if (kid(rng, CitizenKind.MINER, s.type().equals("mining_town") ? 0.12 : 0.0)) {
                    return child(CitizenKind.MINER, rng);
                }
                // About 3 in 4 of the grown folk here are miners; miner and engineer share the
                // variant range 0 to 3.
                return new Pick(rng.nextFloat() < 0.75F ? CitizenKind.MINER : CitizenKind.ENGINEER,
                        rng.nextInt(4), false);
            case "mound_labs":
                if (prof.equals("armorer")) {
                    return new Pick(CitizenKind.ROYAL_GUARD, rng.nextInt(6), false);
                }
                return new Pick(CitizenKind.ENGINEER, rng.nextInt(4), false);
            case "farm_village":
                if (kid(rng, CitizenKind.CITIZEN, 0.15)) {
                    return child(CitizenKind.CITIZEN, rng);
                }
                // Citizen variants 8 and 9 are the farm looks; 0 to 7 are the city looks.
                return new Pick(CitizenKind.CITIZEN, 8 + rng.nextInt(2), false); // the farm looks
            case "merchant_village":
                if (rng.nextFloat() < 0.65F) {
                    return new Pick(CitizenKind.MERCHANT, rng.nextInt(6), false);
                }
                return new Pick(CitizenKind.CITIZEN, rng.nextBoolean() ? 8 + rng.nextInt(2) : rng.nextInt(8), false);
            case "herb_sanctuary":
                return new Pick(CitizenKind.RIVER, rng.nextBoolean() ? 2 : 3, false);
            case "warrior_falls":
                return rng.nextFloat() < 0.3F ? new Pick(CitizenKind.ROYAL_GUARD, rng.nextInt(6), false)
                        : rng.nextBoolean() ? new Pick(CitizenKind.RIVER, rng.nextInt(6), false)
                        : new Pick(CitizenKind.CITIZEN, rng.nextInt(8), false);
            case "station": // travellers: nobody mounted
                // Passing true for travellers keeps every station pick unmounted, while the region
                // still decides the kind.
                return forRegion(m.region(x, z), m, x, z, rng, true);
            case "herder_kraal":
                if (kid(rng, CitizenKind.BORDER, 0.20)) {
                    return child(CitizenKind.BORDER, rng);
                }
                return new Pick(CitizenKind.BORDER, rng.nextInt(6), false);
            case "peak_fort":
                return prof.equals("cartographer") ? new Pick(CitizenKind.JABARI, rng.nextInt(5), false)
                        : new Pick(CitizenKind.JABARI_WARRIOR, rng.nextInt(3), false);
            case "quarry_town":
                if (prof.equals("librarian")) {
                    return new Pick(CitizenKind.ENGINEER, rng.nextInt(4), false);
                }
                if (kid(rng, CitizenKind.MINER, 0.10)) {
                    return child(CitizenKind.MINER, rng);
                }
                return new Pick(CitizenKind.MINER, rng.nextInt(4), false);
            case "waystation":
                return prof.equals("fletcher") ? new Pick(CitizenKind.MERCHANT, rng.nextInt(6), false)
                        : rng.nextBoolean() ? new Pick(CitizenKind.BORDER, rng.nextInt(6), false)
                        : new Pick(CitizenKind.CITIZEN, 8 + rng.nextInt(2), false);
            // Null makes pick carry on to the city or region check instead of returning.
            default: // other site types fall back to the region
                return null;
        }
    }

    /** Golden City streets: the plain citizen mix, thickened by the plan's zones and districts. */
    static Pick forCity(WakandaMap m, int x, int z, Random rng) {
        CityPlan plan = WakandaCity.plan(m);
        // A zone only gives its kind a first chance; when its roll fails, the district roll below
        // still applies.
        CityPlan.Zone zn = plan.zoneAt(x, z, 0.0);
        float f = rng.nextFloat();
        if (zn != null) {
            switch (zn.kind()) {
                case MARKET: if (f < 0.60F) return new Pick(CitizenKind.MERCHANT, rng.nextInt(6), false); break;
                case PALACE, BARRACKS: if (f < 0.60F) return new Pick(CitizenKind.ROYAL_GUARD, rng.nextInt(6), false); break;
                case GATE: if (f < 0.30F) return new Pick(CitizenKind.ROYAL_GUARD, rng.nextInt(6), false); break;
                case CAMPUS: if (f < 0.60F) return new Pick(CitizenKind.ENGINEER, rng.nextInt(4), false); break;
                default: break;
            }
        }
        // Reusing the zone roll would tie the two chances together; for example, a failed market
        // roll of 0.65 would also always fail the merchants' 0.30.
        f = rng.nextFloat(); // fresh roll for the district mix
        switch (plan.district(x, z)) {
            case GUARD: if (f < 0.50F) return new Pick(CitizenKind.ROYAL_GUARD, rng.nextInt(6), false); break;
            case ROYAL: if (f < 0.20F) return new Pick(CitizenKind.ROYAL_GUARD, rng.nextInt(6), false); break;
            case INNOVATION: if (f < 0.35F) return new Pick(CitizenKind.ENGINEER, rng.nextInt(4), false); break;
            case RIVERFRONT: if (f < 0.30F) return new Pick(CitizenKind.RIVER, rng.nextInt(6), false); break;
            case MERCHANTS: if (f < 0.30F) return new Pick(CitizenKind.MERCHANT, rng.nextInt(6), false); break;
            // In residential streets the first roll gives a child with chance 0.22, and the
            // general 0.08 child roll below still follows when it fails.
            case RESIDENTIAL: if (f < 0.22F) return child(CitizenKind.CITIZEN, rng); break;
            default: break;
        }
        // Reached only when neither the zone nor the district gave a pick.
        if (rng.nextFloat() < 0.08F) {
            return child(CitizenKind.CITIZEN, rng);
        }
        return new Pick(CitizenKind.CITIZEN, rng.nextInt(8), false);
    }

    /** Open country, by region; {@code travellers} rules out mounted picks. */
    static Pick forRegion(Region g, WakandaMap m, int x, int z, Random rng, boolean travellers) {
        // One roll f decides both the kind and, where it applies, the mount.
        float f = rng.nextFloat();
        return switch (g) {
            case JABARI_HIGHLANDS -> new Pick(CitizenKind.JABARI, rng.nextInt(5), false);
            case RIVER_WETLANDS -> new Pick(CitizenKind.RIVER, rng.nextInt(6), false);
            case BORDERLANDS -> new Pick(CitizenKind.BORDER, rng.nextInt(6), !travellers && f < 0.40F);
            case GREAT_MOUND -> new Pick(f < 0.70F ? CitizenKind.MINER : CitizenKind.ENGINEER, rng.nextInt(4), false);
            case NORTHERN_PEAKS -> new Pick(CitizenKind.JABARI, rng.nextInt(5), false);
            case MINING_COUNTRY -> new Pick(f < 0.80F ? CitizenKind.MINER : CitizenKind.ENGINEER, rng.nextInt(4), false);
            case GRASSLANDS -> new Pick(CitizenKind.BORDER, rng.nextInt(6), !travellers && f < 0.45F);
            case SAVANNA -> f < 0.55F ? new Pick(CitizenKind.CITIZEN, 8 + rng.nextInt(2), false) // farm hands
                    : new Pick(CitizenKind.BORDER, rng.nextInt(6), !travellers && f > 0.85F);
            case JUNGLE -> f < 0.50F ? new Pick(CitizenKind.RIVER, rng.nextInt(6), false)
                    : new Pick(CitizenKind.CITIZEN, rng.nextInt(10), false);
            // The region can report the Golden City beyond the city's outline; there it falls back
            // to city-look citizens.
            case GOLDEN_CITY -> m.city().contains(x, z) ? forCity(m, x, z, rng)
                    : new Pick(CitizenKind.CITIZEN, rng.nextInt(8), false);
            // The default covers the full citizen range 0 to 9, farm looks included.
            default -> new Pick(CitizenKind.CITIZEN, rng.nextInt(10), false);
        };
    }

    /** Rolls whether a child turns up, with chance {@code p}; {@code home} is not used. */
    private static boolean kid(Random rng, CitizenKind home, double p) {
        // The chance is the same for every kind; home has no effect on it.
        return rng.nextDouble() < p;
    }

    private static Pick child(CitizenKind home, Random rng) {
        return new Pick(CitizenKind.CHILD, CitizenKind.childVariantFor(home, rng.nextInt(2)), false);
    }

    /** The look variant for a hinted kind at this spot. */
    private static int variantFor(CitizenKind k, WakandaMap m, int x, int z, Random rng) {
        if (k == CitizenKind.CHILD) {
            // This inner pick draws from the same rng, so it shifts every roll after it;
            // travellers is true, so it never mounts.
            Pick home = forRegion(m.region(x, z), m, x, z, rng, true); // the region's folk dress the child
            return CitizenKind.childVariantFor(home.kind(), rng.nextInt(2));
        }
        // Outside the city a hinted citizen is a farm hand half the time; inside it always gets a
        // city look.
        if (k == CitizenKind.CITIZEN && !m.city().contains(x, z) && rng.nextBoolean()) {
            return 8 + rng.nextInt(2); // farm hands
        }
        // Citizens stay within 0 to 7 here, below their full variant count, so the farm looks only
        // come from the branch above.
        return k == CitizenKind.CITIZEN ? rng.nextInt(8) : rng.nextInt(k.variants());
    }
}
