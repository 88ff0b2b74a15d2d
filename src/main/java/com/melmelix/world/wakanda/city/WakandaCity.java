package com.melmelix.world.wakanda.city;

import com.melmelix.world.wakanda.WBlocks;
import com.melmelix.world.wakanda.WakandaChunk;
import com.melmelix.world.wakanda.WakandaMap;
import com.melmelix.world.wakanda.WakandaStructures;
import com.melmelix.world.wakanda.city.gen.CMat;
import com.melmelix.world.wakanda.city.gen.CityGen;
import com.melmelix.world.wakanda.city.gen.CityPlan;

/**
 * Registers the Golden City as a structure and writes its blocks and spawns into chunks.
 */
public final class WakandaCity {

    /** Cached block ids, indexed by {@link CMat} ordinal. */
    private static volatile int[] ids;

    private WakandaCity() {
    }

    public static void bootstrap() {
        // Registers the city generator under "wc_city" with the value 200 passed through
        // unchanged.
        WakandaStructures.register("wc_city", 200, WakandaCity::generate);
    }

    /**
     * Lazily maps every CMat ordinal to a block id. Two threads may both build the array; the
     * results are the same, so the race only wastes work.
     */
    private static int[] ids() {
        int[] a = ids;
        if (a == null) {
            CMat[] all = CMat.values();
            a = new int[all.length];
            for (CMat m : all) a[m.ordinal()] = WBlocks.id(m.spec);
            ids = a;
        }
        return a;
    }

    /** The city plan for {@code map}. */
    public static CityPlan plan(WakandaMap map) {
        return CityPlan.get(WakandaSite.of(map));
    }

    static void generate(WakandaChunk c) {
        WakandaMap m = c.map();
        WakandaSite site = WakandaSite.of(m);
        CityPlan plan = CityPlan.get(site);
        // Chunks outside the plan get neither blocks nor spawns.
        if (!plan.touches(c.chunkX(), c.chunkZ())) return;

        int[] id = ids();
        int air = id[CMat.AIR.ordinal()];
        // Writing air where the chunk already holds air is skipped.
        CityGen.generateChunk(site, (x, y, z, mat) -> {
            // Every CMat must have a resolved id, since the lookup is by ordinal.
            int v = id[mat.ordinal()];
            // Only air writes are skipped; any other material always overwrites.
            if (v == air && c.getId(x, y, z) == WBlocks.AIR) return;
            c.set(x, y, z, v);
        }, c.chunkX(), c.chunkZ(), -64, 319);

        // Each spawn is {x, y, z, kind}; kind 1 is a cat, anything else a villager. Mobs are
        // centred on the block, and yaw is x*37 mod 360, so x=10 gives 10. A negative x gives a
        // negative yaw.
        for (int[] s : plan.spawnsFor(c.chunkX(), c.chunkZ())) {
            c.spawn(s[3] == 1 ? "minecraft:cat" : "minecraft:villager",
                    s[0] + 0.5, s[1], s[2] + 0.5, (s[0] * 37) % 360);
        }
    }

    /** Builds the city plan for {@code seed} on a background daemon thread. */
    public static void prepare(long seed) {
        // Runs the plan build off-thread so a later plan() call can reuse the result; generate
        // stays correct without it.
        Thread t = new Thread(() -> {
            try {
                plan(WakandaMap.get(seed));
            } catch (RuntimeException e) {
                // Warm-up is optional; a failure is only logged.
                System.err.println("[melmelix] Golden City plan warm-up failed: " + e);
            }
        }, "melmelix-golden-city-plan");
        // A daemon thread never keeps the JVM alive if the plan build is still running at exit.
        t.setDaemon(true);
        t.start();
    }

    /** The plan's arrival point for {@code seed}. */
    public static int[] arrival(long seed) {
        return plan(WakandaMap.get(seed)).arrival();
    }

    /** True inside the Golden City footprint for {@code seed}. */
    public static boolean inCity(long seed, int x, int z) {
        // Tests the map's city footprint directly, without building the full plan.
        return WakandaMap.get(seed).city().contains(x, z);
    }
}
