/*
 * Finds, measures and places the iron cave. locate prefers the position already recorded in the
 * artifact registry. Otherwise it finds the structure start and takes its first IronCavePiece
 * origin, and it falls back to the chunk middle at the surface. Most geometry queries pass
 * straight to IronCaveBuilder, while the cell and chamber tests are computed here from builder
 * corners or fixed offsets. placeAt builds the cave, records the site, replaces the captive
 * technician and makes sure the mentor is present.
 */
package com.melmelix.ironman.cave;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.workshop.CaptiveTechnicianEntity;
import com.melmelix.world.ArtifactRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;

/**
 * Železná jeskyně — hledání, geometrie (cela, síň) a položení.
 */
public final class IronCave {

    /**
     * The same key names the artifact registry record and the structure id.
     */
    public static final String KEY = "iron_cave";

    private IronCave() {}

    /** Pozice jeskyně: zapsaný artefakt, jinak nejbližší struktura. V plochém
     *  světě jeskyně není (null). */
    public static BlockPos locate(ServerLevel overworld, BlockPos near) {
        if (com.melmelix.world.WorldCompat.flatOverworld(overworld.getServer()))
            return null;
        var reg = ArtifactRegistry.get(overworld);
        var claimed = reg.find(KEY);
        // A recorded artifact position wins over any structure search.
        if (claimed != null && claimed.pos != null) return claimed.pos;
        var holder = overworld.registryAccess().registryOrThrow(Registries.STRUCTURE)
            .getHolder(STRUCTURE).orElse(null);
        if (holder == null) return null;
        // The claimed chunk is read again after the search and is preferred over the search
        // result. The found position's chunk is used only when it is still unset. The search
        // radius is 100, and already-found structures are not skipped.
        ChunkPos srcChunk = ArtifactRegistry.claimedChunk(KEY);
        if (srcChunk == null) {
            var found = overworld.getChunkSource().getGenerator().findNearestMapStructure(overworld,
                HolderSet.direct(holder), near, 100, false);
            srcChunk = ArtifactRegistry.claimedChunk(KEY);
            if (srcChunk == null && found != null) srcChunk = new ChunkPos(found.getFirst());
            if (srcChunk == null) return null;
        }
        // The chunk is loaded up to structure starts so the start can be read without full
        // generation.
        var cs = overworld.getChunk(srcChunk.x, srcChunk.z, ChunkStatus.STRUCTURE_STARTS, true);
        var start = cs == null ? null
            : cs.getStartForStructure(holder.value());
        if (start != null && start.isValid()) {
            for (var p : start.getPieces())
                if (p instanceof IronCavePiece piece) return piece.origin();
        }
        // bez kusu jeskyně: střed chunku těsně pod povrchem
        int cx = srcChunk.getMiddleBlockX(), cz = srcChunk.getMiddleBlockZ();
        // The chunk is loaded at full status before the height read, so the heightmap belongs to a
        // generated chunk.
        overworld.getChunk(srcChunk.x, srcChunk.z);
        int surf = overworld.getHeight(
            net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
        // getHeight gives the Y just above the highest motion-blocking, non-leaf block, so surf -
        // 1 is that top block.
        int floor = surf - 1;
        return new BlockPos(cx, floor, cz);
    }

    /**
     * These helpers return the builder's positions unchanged.
     */
    public static BlockPos rockfall(BlockPos origin) { return IronCaveBuilder.rockfall(origin); }
    /** origin jeskyně z pozice markeru sesuvu. */
    public static BlockPos originOfRockfall(BlockPos marker) { return IronCaveBuilder.originOfRockfall(marker); }

    public static BlockPos arrival(BlockPos origin) { return IronCaveBuilder.arrival(origin); }
    public static BlockPos workbench(BlockPos origin) { return IronCaveBuilder.workbench(origin); }
    /** kotva průvodčího. */
    public static BlockPos mentorSpot(BlockPos origin) { return IronCaveBuilder.mentorSpot(origin); }

    public static final ResourceKey<Structure> STRUCTURE =
        ResourceKey.create(Registries.STRUCTURE, MelmeLixMod.id(KEY));

    /** všechny známé jeskyně: položené místa plus zapsaný artefakt. */
    public static List<BlockPos> origins(MinecraftServer server) {
        // Recorded sites come first and the claimed artifact position is appended. The same
        // position can appear twice.
        var out = new java.util.ArrayList<>(IronCaveSites.get(server).origins());
        var claimed = ArtifactRegistry.get(server.overworld()).find(KEY);
        if (claimed != null && claimed.pos != null) out.add(claimed.pos);
        return out;
    }

    public static boolean inCell(BlockPos origin, net.minecraft.world.phys.Vec3 at) {
        BlockPos lo = IronCaveBuilder.cellMin(origin), hi = IronCaveBuilder.cellMax(origin);
        // Max corners are widened by one block to include the far block's full width, and y allows
        // half a block below the floor. For example, cell x from 10 to 14 accepts 10 ≤ x ≤ 15.
        return at.x >= lo.getX() && at.x <= hi.getX() + 1 && at.z >= lo.getZ() && at.z <= hi.getZ() + 1
            && at.y >= lo.getY() - 0.5 && at.y <= hi.getY() + 1;
    }

    public static net.minecraft.world.phys.Vec3 cellCentre(BlockPos origin) {
        BlockPos lo = IronCaveBuilder.cellMin(origin), hi = IronCaveBuilder.cellMax(origin);
        // For example, cell x from 10 to 14 gives (10 + 14 + 1) / 2 = 12.5, the centre of the
        // span. Y stays at the cell floor.
        return new net.minecraft.world.phys.Vec3((lo.getX() + hi.getX() + 1) / 2.0, lo.getY(),
            (lo.getZ() + hi.getZ() + 1) / 2.0);
    }

    /** mřížová dvířka kotce. */
    public static BlockPos cellGate(BlockPos origin) { return IronCaveBuilder.cellGate(origin); }

    public static BlockPos guardDoor(BlockPos origin) { return IronCaveBuilder.guardDoor(origin); }
    public static BlockPos guardSpawn(BlockPos origin) { return IronCaveBuilder.guardSpawn(origin); }

    public static boolean retrofit(ServerLevel level, BlockPos origin) {
        // The boolean result comes straight from the builder.
        return IronCaveBuilder.retrofit(level, origin);
    }

    /** leží bod v hlavní síni jeskyně? */
    public static boolean inChamber(BlockPos origin, net.minecraft.world.phys.Vec3 p) {
        // The bounds are exclusive and relative to the origin, with the chamber entirely on the
        // negative-z side. For example, origin z = 100 accepts 56 < z < 92, and origin x = 0
        // accepts -15 < x < 16.
        return p.x > origin.getX() - 15 && p.x < origin.getX() + 16
            && p.y > origin.getY() - 12 && p.y < origin.getY() + 6
            && p.z < origin.getZ() - 8
            && p.z > origin.getZ() - 44;
    }

    /** položí jeskyni na [ground], zapíše místo a usadí technika a průvodčího. */
    public static BoundingBox placeAt(ServerLevel level, BlockPos ground) {
        // The box is derived from the ground position, and the build is fitted against the
        // WORLD_SURFACE heightmap.
        BoundingBox box = IronCaveBuilder.box(ground);
        IronCaveBuilder.build(level, box, ground, Heightmap.Types.WORLD_SURFACE);
        // Recording the site makes origins() return it.
        IronCaveSites.get(level.getServer()).add(ground);
        // starý technik u cely se nahradí novým
        BlockPos cell = IronCaveBuilder.technicianCell(ground);
        // Removes every technician within two blocks of the cell before spawning one facing north,
        // so placing again does not leave duplicates.
        for (var old : level.getEntitiesOfClass(CaptiveTechnicianEntity.class,
                new AABB(cell).inflate(2)))
            old.discard();
        level.addFreshEntity(CaptiveTechnicianEntity.atRest(level, cell, Direction.NORTH));
        CaveWatch.ensureMentor(level, ground);
        return box;
    }
}
