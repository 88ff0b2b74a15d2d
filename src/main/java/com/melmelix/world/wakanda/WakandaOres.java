package com.melmelix.world.wakanda;

import java.util.Random;

/**
 * Wakanda vibranium ore: small sub-surface veins whose count and chance depend on
 * the region. Veins are deterministic per ore-grid cell so they never depend on
 * generation order, sit at least 12 blocks below the local surface, and each
 * chunk writes only its own share of a vein, re-derived from the parent cell.
 */
public final class WakandaOres {

    private WakandaOres() {}

    static final int ORE = com.melmelix.world.wakanda.WBlocks.id("melmelix:vibranium_ore");
    static final int DEEP_ORE = com.melmelix.world.wakanda.WBlocks.id("melmelix:deepslate_vibranium_ore");
    static final int DEEPSLATE = com.melmelix.world.wakanda.WBlocks.id("minecraft:deepslate");

    static final int MIN_Y = -56;
    static final int COVER = 12;   // depth below the surface that a vein centre stays under

    /** Vibranium veins per ore cell, by region. */
    static int tries(Region region) {
        return switch (region) {
            case GREAT_MOUND -> 6;
            case MINING_COUNTRY -> 5;
            case JABARI_HIGHLANDS, BORDERLANDS -> 4;
            case OUTER_MOUNTAINS -> 0;
            default -> 1;
        };
    }

    /** Per-vein spawn chance. */
    static double chance(Region region) {
        return switch (region) {
            case GREAT_MOUND, MINING_COUNTRY -> 0.9;
            case JABARI_HIGHLANDS, BORDERLANDS -> 0.7;
            default -> 0.16;
        };
    }

    /** Rock we can embed ore in (never trees, soil or structures). */
    static boolean rock(int id) {
        if (id == WBlocks.AIR) return false;
        String n = WBlocks.name(id);
        return n.equals("stone") || n.equals("deepslate") || n.equals("tuff")
                || n.equals("andesite") || n.equals("granite") || n.equals("diorite")
                || n.equals("smooth_basalt") || n.equals("calcite") || n.equals("basalt")
                || n.equals("blackstone")
                || (n.endsWith("terracotta") && !n.contains("glazed"));
    }

    public static void generate(WakandaChunk chunk) {
        WakandaMap map = chunk.map();
        int cx = chunk.chunkX(), cz = chunk.chunkZ();
        // Any vein from a cell within 1 chunk of this one can reach us.
        for (int gx = cx - 1; gx <= cx + 1; gx++) {
            for (int gz = cz - 1; gz <= cz + 1; gz++) veins(chunk, map, gx, gz);
        }
    }

    private static void veins(WakandaChunk chunk, WakandaMap map, int gx, int gz) {
        int mx = (gx << 4) + 8, mz = (gz << 4) + 8;
        if (!map.insideNation(mx, mz)) return;   // only Wakandan ground bears the ore
        Region region = map.regionCoarse(mx, mz);
        int n = tries(region);
        if (n == 0) return;
        // Seeded only by world seed and cell coordinates, so every chunk that looks at this cell
        // re-derives the same veins.
        Random rnd = new Random(map.seed() ^ (gx * 25214903917L) + gz * 2685821657736338717L ^ 0x7669627261L);
        double chance = chance(region);
        boolean mine = chunk.chunkX() == gx && chunk.chunkZ() == gz;   // we own this cell
        for (int i = 0; i < n; i++) {
            // All draws for a vein happen before the chance test, so a skipped vein uses the same
            // amount of randomness. Without this, later veins would differ between the chunks that
            // rebuild them.
            double take = rnd.nextDouble();
            int vx = (gx << 4) + rnd.nextInt(16), vz = (gz << 4) + rnd.nextInt(16);
            double u = rnd.nextDouble();   // depth bias
            double bump = rnd.nextDouble();
            double rxI = 1.1 + rnd.nextDouble() * 1.3;
            double ryI = 0.9 + rnd.nextDouble() * 1.0;
            double rzI = 1.1 + rnd.nextDouble() * 1.3;
            long shape = rnd.nextLong();
            if (take >= chance) continue;
            // The owning chunk reads its base height; neighbours only peek it.
            int sy = mine ? map.baseHeight(vx, vz) : map.baseHeightPeek(vx, vz);
            int ceil = sy - COVER;
            // The vein centre must have room above the floor. If ceil ≤ -52, the vein is dropped.
            if (ceil <= MIN_Y + 4) continue;
            // u^1.6 biases veins toward the floor. For example, with ceil 52 and u = 0.5, the
            // factor is about 0.33 and vy is about -21.
            int vy = MIN_Y + (int) ((ceil - MIN_Y) * Math.pow(u, 1.6));
            double scale = 0.8 + bump * 0.6;
            // Radii reach at most ceil(2.4 × 1.4) = 4, so a vein never extends past neighbouring
            // chunks. This is why checking ±1 cells is enough.
            int rx = (int) Math.ceil(rxI * scale), ry = (int) Math.ceil(ryI * scale), rz = (int) Math.ceil(rzI * scale);
            // Skip veins whose extent misses this chunk.
            if (((vx + rx) >> 4) < chunk.chunkX() || ((vx - rx) >> 4) > chunk.chunkX()
                    || ((vz + rz) >> 4) < chunk.chunkZ() || ((vz - rz) >> 4) > chunk.chunkZ()) continue;
            for (int dx = -rx; dx <= rx; dx++) {
                for (int dz = -rz; dz <= rz; dz++) {
                    int x = vx + dx, z = vz + dz;
                    if (!chunk.inChunk(x, z)) continue;
                    for (int dy = -ry; dy <= ry; dy++) {
                        double q = sq(dx / (rxI * scale)) + sq(dy / (ryI * scale)) + sq(dz / (rzI * scale));
                        if (q > 1) continue;
                        // The hash threshold rises toward the ellipsoid edge, thinning the vein
                        // outward. Even the centre skips about 18% of blocks.
                        if (WNoise.hash(shape, x * 31 + dy, z) < 0.18 + q * 0.5) continue;
                        int y = vy + dy;
                        int cur = chunk.getId(x, y, z);
                        // Only listed rock is replaced, so ore never cuts into air, soil or built
                        // blocks.
                        if (!rock(cur)) continue;
                        // The deepslate variant is used below y 0 or where the ore replaces
                        // deepslate.
                        chunk.set(x, y, z, (y < 0 || cur == DEEPSLATE) ? DEEP_ORE : ORE);
                    }
                }
            }
        }
    }

    private static double sq(double v) { return v * v; }
}
