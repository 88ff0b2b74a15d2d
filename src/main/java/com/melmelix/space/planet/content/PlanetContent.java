/*
 * Hooks the planet points of interest (POIs) into world generation, landing pads and refuelling,
 * and maps a level's dimension to its POI list at runtime. Calling init registers three things: a
 * chunk feature per planet that has POIs, which calls place; a landing pad for each POI whose plan
 * gives a pad and whose body maps to a dimension; and a refuel provider. For each nearby POI,
 * place stamps the blocks that fall in the chunk, then reshapes connecting blocks, then gives
 * chests their loot.
 */
package com.melmelix.space.planet.content;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.fuel.RefuelPoints;
import com.melmelix.space.planet.PlanetFeatures;
import com.melmelix.space.planet.Planets;
import com.melmelix.space.planet.content.gen.CMat;
import com.melmelix.space.planet.content.gen.Plan;
import com.melmelix.space.planet.content.gen.Plans;
import com.melmelix.space.planet.content.gen.Poi;
import com.melmelix.space.planet.content.gen.PoiCatalog;
import com.melmelix.space.planet.gen.PBody;
import com.melmelix.space.ship.LandingPads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;

public final class PlanetContent {
    private PlanetContent() {}

    private static boolean inited;

    public static synchronized void init() {
        // The synchronized flag makes repeat calls no-ops, so features, pads and the refuel
        // provider are registered once.
        if (inited) return;
        inited = true;
        List<Poi> all = PoiCatalog.all();
        for (PBody pb : PBody.values()) {
            List<Poi> pois = PoiCatalog.of(pb);
            if (pois.isEmpty()) continue;
            // valueOf throws if the generator body has no same-named SpaceSystem body.
            SpaceSystem.Body body = SpaceSystem.Body.valueOf(pb.name());
            PlanetFeatures.register(body, (level, cx, cz) -> place(level, cx, cz, pois));
        }
        for (Poi p : all) {
            // The pad array is read as x, y, z, and its fourth entry is passed on unchanged.
            int[] pad = Plans.pad(p);
            ResourceKey<Level> dim = dimension(p);
            if (pad != null && dim != null)
                LandingPads.register(dim, new BlockPos(pad[0], pad[1], pad[2]), pad[3], p.id());
        }
        RefuelPoints.register(PlanetContent::refuel);
    }

    public static ResourceKey<Level> dimension(Poi p) {
        return Planets.key(SpaceSystem.Body.valueOf(p.body().name()));
    }

    public static List<Poi> pois(Level level) {
        SpaceSystem.Body b = level == null ? null : Planets.body(level.dimension());
        if (b == null) return List.of();
        PBody pb = PBody.of(b.name());
        return pb == null ? List.of() : PoiCatalog.of(pb);
    }

    public static Poi near(Level level, double x, double z, int margin) {
        for (Poi p : pois(level)) {
            // A cheap box test skips distant POIs before their plan is fetched: with margin 10 and
            // a POI at x=0, a query at x=250 is 250 > 200 away and is skipped.
            if (Math.abs(p.x() - x) > 190 + margin || Math.abs(p.z() - z) > 190 + margin)
                continue;
            Plan plan = Plans.of(p);
            // The +1 covers the whole last block column of the plan's bounds, and margin widens
            // the box on every side.
            if (x >= plan.minX - margin && x <= plan.maxX + 1 + margin
                    && z >= plan.minZ - margin && z <= plan.maxZ + 1 + margin)
                return p;
        }
        return null;
    }

    public static ResourceKey<LootTable> lootTable(int data) {
        Plan.Loot[] all = Plan.Loot.values();
        // floorMod keeps negative data in range: with three loot kinds, data -1 picks index 2.
        Plan.Loot l = all[Math.floorMod(data, all.length)];
        return ResourceKey.create(Registries.LOOT_TABLE, MelmeLixMod.id("chests/planet/" + l.id()));
    }

    // Stamp this chunk's slice of every POI on the planet. Air cells leave
    // already-empty blocks alone. Chest markers get their loot table assigned.
    static void place(WorldGenLevel level, int cx, int cz, List<Poi> pois) {
        // Block coordinates of the chunk's corner: cx=2 gives x0=32.
        int x0 = cx << 4, z0 = cz << 4;
        for (Poi p : pois) {
            // Measured from the chunk centre (x0+8), so POIs more than 175 blocks away on either
            // axis are skipped.
            if (Math.abs(p.x() - x0 - 8) > 175 || Math.abs(p.z() - z0 - 8) > 175) continue;
            Plan plan = Plans.of(p);
            if (!plan.touches(cx, cz)) continue;
            int minY = level.getMinBuildHeight(), maxY = level.getMaxBuildHeight() - 1;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            java.util.List<BlockPos> joins = new java.util.ArrayList<>();
            plan.forChunk(cx, cz, (x, y, z, m) -> {
                if (y < minY || y > maxY) return;
                pos.set(x, y, z);
                // Air cells clear solid blocks but skip writes where the block is already empty.
                if (m == CMat.AIR && level.isEmptyBlock(pos)) return;
                // Flag 2 sends the change to clients without triggering neighbour updates.
                level.setBlock(pos, ContentBlocks.get(m), 2);
                // pos is reused for every cell, so an immutable copy is kept.
                if (m.connects()) joins.add(pos.immutable());
            });
            // Connecting blocks (fences, walls) take their shape from the
            // freshly placed neighbours around them.
            for (BlockPos j : joins) {
                BlockState s = level.getBlockState(j);
                BlockState joined = Block.updateFromNeighbourShapes(s, level, j);
                // Only changed states are written back.
                if (joined != s) level.setBlock(j, joined, 2);
            }
            for (Plan.Marker m : plan.markers(Plan.Type.CHEST)) {
                // Only chest markers inside this chunk are handled; >>4 gives the chunk
                // coordinate, so x=-1 falls in chunk -1.
                if ((m.x() >> 4) != cx || (m.z() >> 4) != cz) continue;
                BlockPos at = new BlockPos(m.x(), m.y(), m.z());
                RandomizableContainer.setBlockEntityLootTable(level, level.getRandom(),
                        at, lootTable(m.data()));
            }
        }
    }

    private static List<RefuelPoints.Point> refuel(ServerLevel level) {
        List<RefuelPoints.Point> out = new java.util.ArrayList<>();
        for (Poi p : pois(level)) {
            int[] pad = Plans.pad(p);
            // The refuel point sits one block above the pad's centre, with reach equal to the
            // pad's fourth entry plus two.
            if (pad != null) out.add(new RefuelPoints.Point(
                    Component.translatable("poi.melmelix." + p.id()),
                    new Vec3(pad[0] + 0.5, pad[1] + 1, pad[2] + 0.5), pad[3] + 2d));
        }
        return out;
    }
}
