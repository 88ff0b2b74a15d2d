package com.melmelix.world.wakanda.region;

import com.melmelix.world.wakanda.DecoTrack;
import com.melmelix.world.wakanda.WBlocks;
import com.melmelix.world.wakanda.WakandaChunk;

import java.util.Arrays;

/**
 * Settles the decorations recorded by DecoTrack against the final terrain.
 *
 * <p>Lanterns hang from a ceiling above (chained up to it if needed) or stand
 * on a supporting block below; otherwise they are removed. Carpets, candles
 * and pots without support below are removed.
 */
public final class DecoSettle {
    private DecoSettle() {
    }

    static final int AIR = WBlocks.AIR;
    static final int CHAIN = WBlocks.id("minecraft:chain");
    static final int LANTERN = WBlocks.id("minecraft:lantern");
    static final int LANTERN_HANG = WBlocks.id("minecraft:lantern[hanging=true]");
    static final int SOUL = WBlocks.id("minecraft:soul_lantern");
    static final int SOUL_HANG = WBlocks.id("minecraft:soul_lantern[hanging=true]");
    /** How far up a chain may reach for a ceiling. */
    static final int REACH = 10;

    /** 0 = block untouched here; 1 = hanging lantern; 2 = standing lantern;
     *  3 = carpet, candle or pot. One table read instead of several string
     *  compares per block. */
    private static volatile byte[] RULE = new byte[0];
    /** Whether a decoration may rest on or hang from this block. */
    private static volatile boolean[] HOLDS = new boolean[0];

    /**
     * Synchronized so concurrent growers build once; readers see either the old or the new arrays
     * through the volatile fields and re-check the length after growing.
     */
    private static synchronized void grow(int id) {
        if (id < RULE.length) {
            return;
        }
        // The tables cover the current palette, so ids registered later trigger another grow.
        int size = Math.max(id + 1, WBlocks.count());
        byte[] rules = Arrays.copyOf(RULE, size);
        boolean[] holds = Arrays.copyOf(HOLDS, size);
        for (int i = RULE.length; i < size; i++) {
            if (i >= WBlocks.count()) {
                // Slots past the palette stay rule 0, so they are never treated as decorations
                // themselves.
                holds[i] = true; // ids beyond the palette count as holding
                continue;
            }
            String n = WBlocks.name(i);
            String s = WBlocks.spec(i);
            boolean lantern = n.equals("lantern") || n.equals("soul_lantern");
            rules[i] = (byte) (lantern ? (s.contains("hanging=true") ? 1 : 2)
                    : (n.endsWith("_carpet") || n.equals("candle") || n.endsWith("_candle")
                            || n.equals("flower_pot") || n.startsWith("potted_")) ? 3 : 0);
            holds[i] = !(i == AIR || n.equals("air") || n.equals("water") || n.equals("lava")
                    || lantern || n.endsWith("_carpet") || n.equals("candle") || n.endsWith("_candle")
                    || n.contains("torch") || n.equals("short_grass") || n.equals("tall_grass")
                    || n.equals("fern") || n.endsWith("_sapling") || n.endsWith("_flower")
                    || n.endsWith("_tulip") || n.equals("poppy") || n.equals("dandelion")
                    || n.equals("allium") || n.equals("azure_bluet") || n.equals("cornflower")
                    || n.equals("snow") || n.equals("vine") || n.equals("ladder") || n.endsWith("_button")
                    || n.endsWith("_pressure_plate") || n.endsWith("_sign") || n.endsWith("_banner")
                    || n.equals("light") || n.equals("barrier")
                    || n.equals("structure_void") || n.equals("cobweb")
                    || n.endsWith("rail") || n.equals("string")
                    || n.startsWith("potted_") || n.equals("flower_pot")
                    || n.equals("glow_lichen"));
        }
        // HOLDS is published before RULE, so a reader that sees the longer RULE array also finds
        // HOLDS long enough.
        HOLDS = holds;
        RULE = rules;
    }

    static int rule(int id) {
        if (id >= RULE.length) {
            grow(id);
        }
        return RULE[id];
    }

    static boolean holds(int id) {
        if (id >= HOLDS.length) {
            grow(id);
        }
        // Chain always counts as holding, so a lantern may hang beneath chain laid by chainUp.
        return HOLDS[id] || id == CHAIN;
    }

    public static void generate(WakandaChunk chunk) {
        // Positions come as flat triples x, y, z; an empty array means nothing to settle.
        int[] pos = DecoTrack.take(chunk.chunkX(), chunk.chunkZ());
        for (int i = 0; i < pos.length; i += 3) {
            int x = pos[i], y = pos[i + 1], z = pos[i + 2];
            int id = chunk.getId(x, y, z);
            // Air skips the table lookup, since the decoration may already have been overwritten.
            int r = id == AIR ? 0 : rule(id);
            if (r == 0) {
                continue;
            }
            settle(chunk, x, y, z, id, r);
        }
    }

    private static void settle(WakandaChunk c, int x, int y, int z, int id, int r) {
        boolean soul = WBlocks.name(id).startsWith("soul");
        int above = c.getId(x, y + 1, z);
        int below = c.getId(x, y - 1, z);
        switch (r) {
            case 1: // hanging lantern
                    // Any block above, whether it holds or not, leaves a hanging lantern in place.
                    if (above != AIR) {
                        return;
                    }
                    if (chainUp(c, x, y, z)) {
                        return;
                    }
                    // With no ceiling in reach, the lantern becomes a standing one if the block
                    // below holds, otherwise it is removed; the soul variant is kept.
                    c.set(x, y, z,
                            holds(below) ? (soul ? SOUL : LANTERN) : AIR);
                    break;
            case 2: // standing lantern — hang it if nothing holds it below
                    if (holds(below)) {
                        return;
                    }
                    // A standing lantern without support below is turned into a hanging one when
                    // the block directly above holds.
                    if (above != AIR && holds(above)) {
                        c.set(x, y, z,
                                soul ? SOUL_HANG : LANTERN_HANG);
                        return;
                    }
                    if (chainUp(c, x, y, z)) {
                        c.set(x, y, z,
                                soul ? SOUL_HANG : LANTERN_HANG);
                        return;
                    }
                    c.set(x, y, z, AIR);
                    break;
            case 3:
                    if (!holds(below)) {
                        c.set(x, y, z, AIR);
                    }
                    break;
            default:
                    break;
        }
    }

    /**
     * Fills the air up to the first non-air block within reach with chain.
     * Fails if that block cannot hold or none is found.
     */
    private static boolean chainUp(WakandaChunk c, int x, int y, int z) {
        // Scans at most REACH blocks up; the first non-air block decides, and a non-holding one
        // stops the search rather than being skipped.
        for (int k = 1; k <= REACH; k++) {
            int id = c.getId(x, y + k, z);
            if (id == AIR) {
                continue;
            }
            if (!holds(id)) {
                return false;
            }
            // The gap between the lantern and the ceiling is filled; when k is 1 nothing is
            // placed.
            for (int q = 1; q < k; q++) {
                c.set(x, y + q, z, CHAIN);
            }
            return true;
        }
        return false;
    }

}
