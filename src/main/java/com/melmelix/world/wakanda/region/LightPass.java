/*
 * Lights a chunk that touches reserved map area. It gathers every light source in the chunk's
 * columns, then walks floors from the top down in four sample columns. Each floor that is still
 * dark either gets a lantern hung under a solid ceiling or a fence or wall post topped by a
 * lantern in an open yard. Each placed light joins the gathered list at once, so floors further
 * down see it. Block ids are judged through two palette-sized tables, emission and kind, filled
 * lazily from block names and state specs.
 */
package com.melmelix.world.wakanda.region;

import com.melmelix.world.wakanda.WBlocks;
import com.melmelix.world.wakanda.WakandaChunk;
import com.melmelix.world.wakanda.WakandaMap;
import com.melmelix.world.wakanda.city.WakandaCity;
import com.melmelix.world.wakanda.city.gen.CityPlan;
import com.melmelix.world.wakanda.city.gen.Roads;
import com.melmelix.world.wakanda.transit.TransitGen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lights dark floors in reserved areas: a lantern is hung from a ceiling
 * above when there is one, otherwise a lamp post is stood on open ground.
 */
final class LightPass {
    private LightPass() {
    }

    static final int LANTERN_HANG = WBlocks.id("minecraft:lantern[hanging=true]");
    static final int LANTERN = WBlocks.id("minecraft:lantern");
    /**
     * Post block outside the city; POST_CITY is used when the first reserved probe of the chunk
     * lies in the city.
     */
    static final int POST = WBlocks.id("minecraft:spruce_fence");
    static final int POST_CITY = WBlocks.id("minecraft:polished_blackstone_wall");

    /** id -> light emitted (0 = dark), and kind (0 passable, 1 solid,
     *  2 blocks a hanging lantern but is no floor). Dense tables over the
     *  palette so the column scans avoid string compares. */
    private static volatile byte[] emit = new byte[0];
    private static volatile byte[] kind = new byte[0];

    private static void grow(int id) {
        // Callers test the length without the lock, so it is tested again here; copying keeps
        // existing entries and only ids from the old length upward are computed.
        synchronized (LightPass.class) {
            if (id < kind.length) {
                return;
            }
            // As in DecoSettle, no spare slots are added, so each new id past the palette regrows
            // the tables.
            int size = Math.max(id + 1, WBlocks.count());
            byte[] em = Arrays.copyOf(emit, size);
            byte[] kd = Arrays.copyOf(kind, size);
            for (int i = kind.length; i < size; i++) {
                String n = WBlocks.name(i);
                String s = WBlocks.spec(i);
                em[i] = (byte) emission(n, s);
                kd[i] = (byte) classify(n);
            }
            emit = em;
            kind = kd;
        }
    }

    /**
     * Light level from the block name n and its full state spec s: fixed levels for always-lit
     * blocks, and for switchable ones a spec containing lit=true, e.g. furnace gives 13 when lit
     * and 0 otherwise.
     */
    static int emission(String n, String s) {
        return switch (n) {
            case "lantern", "glowstone", "sea_lantern", "shroomlight", "jack_o_lantern",
                    "ochre_froglight", "verdant_froglight", "pearlescent_froglight",
                    "beacon", "lava", "conduit" -> 15;
            case "torch", "wall_torch", "end_rod" -> 14;
            case "soul_lantern", "soul_torch", "soul_wall_torch",
                    "soul_campfire", "crying_obsidian" -> 10;
            case "campfire", "redstone_lamp" -> s.contains("lit=true") ? 15 : 0;
            case "furnace", "smoker", "blast_furnace" -> s.contains("lit=true") ? 13 : 0;
            case "candle" -> s.contains("lit=true") ? 3 : 0;
            case "light" -> 15;
            default -> {
                    if (n.endsWith("_candle")) {
                        yield s.contains("lit=true") ? 3 : 0;
                    }
                    // Blocks in the mod's own namespace get levels by name; every other name that
                    // reaches here yields 0.
                    if (s.startsWith("melmelix:")) {
                        if (n.equals("heart_herb")) {
                            yield 10;
                        }
                        if (n.equals("vibranium_vein")) {
                            yield 9;
                        }
                        // These are substring tests, so any mod block whose name contains light,
                        // lamp, glow, lantern or strip emits 12.
                        if (n.contains("light") || n.contains("lamp") || n.contains("glow")
                                || n.contains("lantern") || n.contains("strip")) {
                            yield 12;
                        }
                    }
                    yield 0;
                }
        };
    }

    /**
     * The passable test runs first, so a name matching both lists is passable: sea_lantern ends
     * with lantern and gets 0, as does chain.
     */
    private static int classify(String n) {
        if (n.equals("air") || n.equals("cave_air") || n.equals("water") || n.equals("lava")
                || n.equals("light")
                || n.endsWith("_carpet") || n.endsWith("_sign") || n.endsWith("_banner")
                || n.endsWith("_button") || n.endsWith("_pressure_plate") || n.endsWith("_door")
                || n.endsWith("_fence_gate") || n.equals("ladder") || n.endsWith("torch")
                || n.endsWith("lantern") || n.equals("snow") || n.endsWith("_rail")
                || n.equals("rail") || n.endsWith("candle")
                || n.equals("short_grass") || n.equals("tall_grass") || n.endsWith("fern")
                || n.endsWith("_sapling") || n.equals("vine") || n.equals("lily_pad")
                || n.equals("sugar_cane") || n.equals("seagrass") || n.equals("dead_bush")
                || n.endsWith("_tulip") || n.equals("poppy") || n.equals("dandelion")
                || n.equals("allium") || n.equals("azure_bluet") || n.equals("oxeye_daisy")
                || n.equals("cornflower") || n.equals("blue_orchid")
                || n.equals("cobweb") || n.equals("chain") || n.startsWith("potted_")
                || n.equals("flower_pot") || n.equals("heart_herb")
                || n.equals("sweet_berry_bush") || n.equals("wheat") || n.equals("carrots")
                || n.equals("potatoes") || n.equals("beetroots")) {
            return 0;
        }
        // Names ending in _fence or _wall, which includes both post blocks placed here, get kind
        // 2, so a standing post is no floor and blocks a hanging lantern over it.
        if (n.endsWith("_leaves") || n.contains("glass") || n.endsWith("_bars")
                || n.equals("iron_bars") || n.endsWith("_fence") || n.endsWith("_wall")
                || n.equals("bamboo") || n.equals("scaffolding")) {
            return 2;
        }
        return 1;
    }

    /**
     * Ids past the table length grow the tables first, so ids the palette gains later are still
     * covered.
     */
    private static int emitOf(int id) {
        if (id >= emit.length) {
            grow(id);
        }
        return emit[id];
    }

    private static int kindOf(int id) {
        if (id >= kind.length) {
            grow(id);
        }
        return kind[id];
    }

    /**
     * Loose or natural ground, slabs, stairs and any name with rail; yard refuses a lamp post on
     * each of these.
     */
    private static boolean soft(String n) {
        return n.equals("grass_block") || n.equals("dirt") || n.equals("dirt_path")
                || n.equals("coarse_dirt") || n.equals("gravel") || n.equals("sand")
                || n.equals("red_sand") || n.equals("mud") || n.equals("packed_mud")
                || n.equals("farmland") || n.equals("podzol") || n.equals("moss_block")
                || n.equals("snow_block") || n.equals("clay") || n.endsWith("_slab")
                || n.endsWith("_stairs") || n.contains("rail") || n.equals("stone")
                || n.equals("andesite") || n.equals("tuff") || n.equals("rooted_dirt")
                || n.equals("mossy_cobblestone");
    }

    static void generate(WakandaChunk chunk) {
        WakandaMap map = chunk.map();
        int baseX = chunk.minX(), baseZ = chunk.minZ();
        boolean any = false, city = false;
        // Probes a 3x3 grid at offsets 0, 8 and 15 (16 is clamped) and stops at the first reserved
        // point, so city comes from that one point: a chunk on the city edge takes the flag of
        // whichever reserved probe is met first.
        for (int i = 0; i <= 16 && !any; i += 8) {
            for (int j = 0; j <= 16 && !any; j += 8) {
                int wx = baseX + Math.min(i, 15), wz = baseZ + Math.min(j, 15);
                if (map.reserved(wx, wz)) {
                    any = true;
                    city = map.city().contains(wx, wz);
                }
            }
        }
        if (!any) {
            return;
        }
        int hi = 52;
        int[] tops = new int[256];
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                int top = chunk.top(baseX + i, baseZ + j);
                tops[i * 16 + j] = top;
                hi = Math.max(hi, top);
            }
        }
        List<int[]> lit = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                int top = tops[i * 16 + j];
                // Sources are gathered from 30 below the column's base height, but never below y
                // 32, up to the column top.
                int low = Math.max(32, map.baseHeight(baseX + i, baseZ + j) - 30);
                for (int y = low; y <= top; y++) {
                    int e = chunk.light(baseX + i, y, baseZ + j);
                    // A negative chunk.light result falls back to the emission table for the block
                    // id; air skips the table and counts as dark.
                    if (e < 0) {
                        int id = chunk.getId(baseX + i, y, baseZ + j);
                        e = id == WBlocks.AIR ? 0 : emitOf(id);
                    }
                    if (e > 0) {
                        lit.add(new int[]{baseX + i, y, baseZ + j, e});
                    }
                }
            }
        }

        int x, z;
        // Four sample columns per chunk, off the roads: every solid floor with
        // two passable blocks above whose nearest light reaches under 3 gets a
        // lantern hung from a solid ceiling 3..12 above, or, with open sky
        // over a surface floor, a lamp post in a suitable yard.
        for (int li = 4; li < 16; li += 8) {
            // li and lj take only 4 and 12, giving four columns, one near the middle of each
            // quarter of the chunk.
            for (int lj = 4; lj < 16; lj += 8) {
                x = baseX + li; z = baseZ + lj;
                if (!map.reserved(x, z) || map.road(x, z) != null || WakandaRegions.onRoad(map, x, z)) {
                    continue;
                }
                int top = tops[li * 16 + lj];
                // The scan stops 24 below base height, while sources came from up to 30 below, so
                // lights just under the lowest scanned floors still count.
                int bottom = map.baseHeight(x, z) - 24;
                for (int y = top; y >= bottom; y--) {
                    int id = chunk.getId(x, y, z);
                    // A floor is a kind-1 block whose two cells above are both kind 0.
                    if (kindOf(id) != 1
                            || kindOf(chunk.getId(x, y + 1, z)) != 0
                            || kindOf(chunk.getId(x, y + 2, z)) != 0) {
                        continue;
                    }
                    int best = 0;
                    for (int[] l : lit) {
                        // A source's reach at the cell above the floor is its level minus the
                        // Manhattan distance, e.g. a level-15 lantern 5 east and 4 up gives 15 - 9
                        // = 6.
                        int v = l[3] - Math.abs(l[0] - x) - Math.abs(l[1] - (y + 1)) - Math.abs(l[2] - z);
                        if (v > best) {
                            best = v;
                        }
                    }
                    // Reach of 3 or more from any source counts as lit, and the floor is left
                    // alone.
                    if (best >= 3) {
                        continue;
                    }
                    // cy becomes the first solid block from y+3 up to y+12 (capped at one above
                    // the column top), -2 if a kind-2 block comes first, or -1 if the range holds
                    // only passable blocks.
                    int cy = -1;
                    for (int yy = y + 3; yy <= Math.min(y + 12, top + 1); yy++) {
                        int kd = kindOf(chunk.getId(x, yy, z));
                        if (kd == 1) {
                            cy = yy;
                            break;
                        }
                        if (kd == 2) {
                            cy = -2;
                            break;
                        }
                    }
                    // The lantern hangs in the cell under the ceiling, which must be plain air and
                    // at least y+3; a floor at 64 with cy 70 puts it at 69, while a ceiling at
                    // exactly 67 fails and, as cy is positive, gets no post either.
                    if (cy > 0 && cy - 1 >= y + 3 && chunk.getId(x, cy - 1, z) == WBlocks.AIR) {
                        chunk.set(x, cy - 1, z, LANTERN_HANG);
                        // Recording the lantern lets floors lower in this column see it; a floor
                        // whose upper cell is 8 below it reads 7 and stays unlit.
                        lit.add(new int[]{x, cy - 1, z, 15});
                        continue;
                    }
                    // Posts need no solid or kind-2 block overhead in range, a floor within one
                    // block of the column top, and both openGround and yard to agree; the post
                    // fills y+1 and the lantern y+2.
                    if (cy == -1 && y >= top - 1 && openGround(map, x, z, city) && yard(chunk, x, y, z, id)) {
                        chunk.set(x, y + 1, z, city ? POST_CITY : POST);
                        chunk.set(x, y + 2, z, LANTERN);
                        lit.add(new int[]{x, y + 2, z, 15});
                    }
                }
            }
        }
    }

    /** Whether a lamp post may stand here: never near a track; in the city
     *  only inside a zone and clear of nearby roads and rail corridors. */
    private static boolean openGround(WakandaMap map, int x, int z, boolean city) {
        if (TransitGen.nearTrack(map, x, z)) {
            return false;
        }
        if (!city) {
            return true;
        }
        CityPlan plan = WakandaCity.plan(map);
        // A null zone here means the point lies outside every city zone, so no post.
        if (plan.zoneAt(x, z, 0.0) == null) {
            return false;
        }
        // One Hit object is passed to each of the nine road probes below.
        Roads.Hit hit = new Roads.Hit();
        // Probes a 3x3 grid at 3-block spacing, so a road or rail corridor at any of those nine
        // points rejects the post.
        for (int dx = -3; dx <= 3; dx += 3) {
            for (int dz = -3; dz <= 3; dz += 3) {
                if (plan.road(x + dx, z + dz, hit) || plan.rail.corridor(x + dx, z + dz)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Hard solid floor with three blocks of air above across the 5x5 around the post. */
    private static boolean yard(WakandaChunk chunk, int x, int y, int z, int id) {
        // The centre floor's name is tested first, so a soft floor fails before the 5x5 scan.
        if (soft(WBlocks.name(id))) {
            return false;
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int floor = chunk.getId(x + dx, y, z + dz);
                // Each of the 25 floor cells must be solid and not soft.
                if (kindOf(floor) != 1 || soft(WBlocks.name(floor))) {
                    return false;
                }
                // The three cells above each floor cell must be air itself, stricter than the
                // passable test used to pick the floor.
                for (int yy = y + 1; yy <= y + 3; yy++) {
                    if (chunk.getId(x + dx, yy, z + dz) != WBlocks.AIR) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
