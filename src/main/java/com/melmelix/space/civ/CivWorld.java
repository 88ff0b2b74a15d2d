package com.melmelix.space.civ;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.civ.gen.CivMat;
import com.melmelix.space.civ.gen.CivPlan;
import com.melmelix.space.civ.gen.CivPlans;
import com.melmelix.space.civ.gen.CivSite;
import com.melmelix.space.civ.gen.CivSites;
import com.melmelix.space.planet.PlanetFeatures;
import com.melmelix.space.planet.Planets;
import com.melmelix.space.planet.gen.PBody;
import com.melmelix.space.ship.LandingPads;
import com.melmelix.story.ChapterProgress;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Settlements on planets: builds them into planet chunks as they generate,
 * registers their landing pads, and keeps the settlers and their puffnuts
 * present near their homes.
 *
 * <p>Generation is hooked in through {@link PlanetFeatures}, so
 * {@link #place} runs inside chunk generation. Chests only get a loot table
 * assigned there; settlers and animals are spawned later from the server
 * tick by {@link #keep}.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class CivWorld {

    private static boolean inited;

    private CivWorld() {}

    /** Register sites + planet generation. Idempotent. */
    public static synchronized void init() {
        if (inited) return;
        inited = true;
        for (PBody pb : PBody.values()) {
            List<CivSite> sites = CivSites.of(pb);
            if (sites.isEmpty()) continue;
            // The enum constant must share its name with the PBody; valueOf throws if a PBody with
            // sites has no matching Body.
            SpaceSystem.Body body = SpaceSystem.Body.valueOf(pb.name());
            PlanetFeatures.register(body, (level, cx, cz) -> CivWorld.place(level, cx, cz, sites));
        }
        for (CivSite s : CivSites.all()) {
            int[] pad = CivPlans.pad(s);
            ResourceKey<Level> dim = dimension(s);
            if (pad != null && dim != null) {
                // The pad array is read as x, y, z followed by a fourth value passed through
                // unchanged; the pad id is "civ_" plus the site id.
                LandingPads.register(dim, new BlockPos(pad[0], pad[1], pad[2]),
                    pad[3], "civ_" + s.id());
            }
        }
    }

    /** The dimension of the planet a site sits on. */
    public static ResourceKey<Level> dimension(CivSite s) {
        return Planets.key(SpaceSystem.Body.valueOf(s.body().name()));
    }

    /** This level's sites; empty if it is not a planet with any. */
    public static List<CivSite> sites(Level level) {
        SpaceSystem.Body b = level == null ? null : Planets.body(level.dimension());
        if (b == null) return List.of();
        PBody pb = PBody.of(b.name());
        return pb == null ? List.of() : CivSites.of(pb);
    }

    /**
     * Place footprints into one chunk. Runs inside chunkgen, so only block
     * writes and loot-table assignments happen here.
     */
    static void place(WorldGenLevel level, int cx, int cz, List<CivSite> sites) {
        // Chunk origin in block coordinates, e.g. chunk 3 starts at block x 48.
        int x0 = cx << 4;
        int z0 = cz << 4;
        for (CivSite s : sites) {
            // Cheap distance reject before building the plan.
            if (Math.abs(s.x() - x0 - 8) > 60 || Math.abs(s.z() - z0 - 8) > 60) continue;
            CivPlan plan = CivPlans.of(s);
            // The plan may still miss this chunk even within 60 blocks, so this exact test
            // decides.
            if (!plan.touches(cx, cz)) continue;
            int minY = level.getMinBuildHeight();
            int maxY = level.getMaxBuildHeight() - 1;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            List<BlockPos> joins = new java.util.ArrayList<>();
            plan.forChunk(cx, cz, (x, y, z, mat) -> {
                // Plan cells outside the level's build height are dropped instead of written.
                if (y < minY || y > maxY) return;
                pos.set(x, y, z);
                // AIR carves terrain; skip positions that are already empty.
                if (mat == CivMat.AIR && level.isEmptyBlock(pos)) return;
                // Flag 2 sends the change to clients without neighbour updates, which chunk
                // generation does not allow.
                level.setBlock(pos, CivBlocks.get(mat), 2);
                // The mutable pos is reused for every cell, so an immutable copy is stored.
                if (mat.connects()) joins.add(pos.immutable());
            });
            // Second pass, after the whole plan is placed: reshape connecting
            // blocks against their neighbours.
            for (BlockPos j : joins) {
                var st = level.getBlockState(j);
                var joined = Block.updateFromNeighbourShapes(st, level, j);
                if (joined != st) level.setBlock(j, joined, 2);
            }
            // Assign the store loot table to the chest markers in this chunk.
            for (CivPlan.Marker m : plan.markers(CivPlan.Type.CHEST)) {
                // A chest marker is handled only in the chunk that contains it, so each chest gets
                // its loot table once, even though the plan spans several chunks.
                if ((m.x() >> 4) != cx || (m.z() >> 4) != cz) continue;
                BlockPos bp = new BlockPos(m.x(), m.y(), m.z());
                RandomizableContainer.setBlockEntityLootTable(level, level.getRandom(), bp, loot());
            }
            // Settlers and puffnuts are spawned from keep() on the server tick, not here.
        }
    }

    /**
     * Every 100 ticks, maintains the sites that have a player within 96
     * blocks and marks a site as found for players within 40 blocks.
     */
    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();
        // Runs once per 100 ticks; the offset 7 only shifts which tick in the cycle it lands on.
        if (tick % 100 != 7) return;
        for (ServerLevel level : server.getAllLevels()) {
            // Levels with no players are skipped before any site is checked.
            if (!Planets.isPlanet(level) || level.players().isEmpty()) continue;
            for (CivSite s : sites(level)) {
                List<ServerPlayer> near = level.getPlayers(
                    p -> p.distanceToSqr(s.x(), p.getY(), s.z()) < 96.0 * 96.0);
                if (near.isEmpty()) continue;
                keep(level, s);
                for (ServerPlayer p : near) {
                    if (p.distanceToSqr(s.x(), p.getY(), s.z()) < 40.0 * 40.0
                            && ChapterProgress.setMark(p, "civ.found." + s.id())) {
                        p.displayClientMessage(Component.translatable(
                            "civ.melmelix.found",
                            Component.translatable("civ.melmelix.site." + s.id())), true);
                        p.playNotifySound(CivRegistry.BOARD.get(), SoundSource.NEUTRAL, 1f, 1f);
                    }
                }
            }
        }
    }

    /** Respawn missing settlers and puffnuts at their markers, and de-dupe settlers by slot. */
    static void keep(ServerLevel level, CivSite s) {
        CivPlan plan = CivPlans.of(s);
        // Only reconcile while the site's centre is loaded.
        if (!level.isLoaded(new BlockPos(s.x(), s.floor(), s.z()))) return;
        // The search box is the plan bounds padded by 8 on every side, so settlers and animals
        // that wandered a little are still counted.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
            plan.minX - 8, plan.minY - 8, plan.minZ - 8,
            plan.maxX + 8, plan.maxY + 8, plan.maxZ + 8);
        List<CivPlan.Marker> npcs = plan.markers(CivPlan.Type.NPC);
        // One settler per slot; extra ones with an already taken slot are discarded.
        boolean[] has = new boolean[npcs.size()];
        for (CivFolkEntity e : CivFolkEntity.at(level, box, s.id())) {
            // Slots outside the current marker list are ignored, neither counted nor removed.
            if (e.slot() < 0 || e.slot() >= has.length) continue;
            // The first settler found for a slot keeps it; any later one with the same slot is
            // removed.
            if (has[e.slot()]) e.discard(); else has[e.slot()] = true;
        }
        for (int i = 0; i < npcs.size(); i++) {
            CivPlan.Marker m = npcs.get(i);
            BlockPos at = new BlockPos(m.x(), m.y(), m.z());
            // A marker whose own chunk is not loaded is skipped and retried on a later pass.
            if (has[i] || !level.isLoaded(at)) continue;
            CivFolkEntity e = CivRegistry.FOLK.get().create(level);
            if (e == null) continue;
            e.moveTo(m.x() + 0.5, m.y(), m.z() + 0.5,
                level.random.nextFloat() * 360f, 0f);
            // The marker's data value selects both species and role.
            e.setup(CivRole.species(m.data()), CivRole.role(m.data()), s.id(), i, at);
            e.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
            level.addFreshEntity(e);
        }
        List<CivPlan.Marker> pens = plan.markers(CivPlan.Type.PUFFNUT);
        boolean[] hasPuff = new boolean[pens.size()];
        for (PuffnutEntity e : level.getEntitiesOfClass(PuffnutEntity.class, box,
                p -> s.id().equals(p.site()))) {
            if (e.slot() < 0 || e.slot() >= hasPuff.length) continue;
            // Puffnuts with a duplicate slot are not removed, unlike settlers; only slot coverage
            // is recorded.
            if (!hasPuff[e.slot()]) hasPuff[e.slot()] = true;
        }
        for (int i = 0; i < pens.size(); i++) {
            CivPlan.Marker m = pens.get(i);
            BlockPos at = new BlockPos(m.x(), m.y(), m.z());
            if (hasPuff[i] || !level.isLoaded(at)) continue;
            PuffnutEntity e = CivRegistry.PUFFNUT.get().create(level);
            if (e == null) continue;
            e.moveTo(m.x() + 0.5, m.y(), m.z() + 0.5,
                level.random.nextFloat() * 360f, 0f);
            e.setup(s.id(), i, at);
            e.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
            level.addFreshEntity(e);
        }
    }

    /**
     * Loot table applied to every chest marker placed by a site.
     */
    public static net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> loot() {
        return net.minecraft.resources.ResourceKey.create(
            net.minecraft.core.registries.Registries.LOOT_TABLE,
            MelmeLixMod.id("chests/planet/town_store"));
    }
}
