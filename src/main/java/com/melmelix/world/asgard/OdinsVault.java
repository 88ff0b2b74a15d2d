package com.melmelix.world.asgard;

import com.melmelix.storm.BifrostAbility;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.asgard.gen.AsgardGenerator;
import com.melmelix.world.asgard.gen.VaultPieces;
import com.melmelix.world.asgard.relic.RelicDisplayEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Odin's vault in Asgard: placing the relic displays, and resetting the vault
 * by replaying the generator over its volume.
 */
public final class OdinsVault {

    /**
     * Ledger key recording that the relics were placed; reset forgets it so they can be placed
     * again.
     */
    public static final String RELICS_KEY = "asgard_vault_relics_v1";

    private OdinsVault() {
    }

    /** Deploy the display cases the first time their chunks are seen. */
    static void tick(AsgardianEntity guard) {
        // Runs one tick in 40 per guard; the offset 7 spreads the work away from other modulo-40
        // tasks.
        if (guard.tickCount % 40 != 7) return;
        if (!(guard.level() instanceof ServerLevel level)) return;
        ArtifactRegistry registry = ArtifactRegistry.get(level);
        if (registry.isPlaced(RELICS_KEY)) return;
        // Marks the relics as placed only after a successful placement, so unloaded chunks simply
        // retry on a later pass.
        if (placeRelics(level)) {
            registry.placed(RELICS_KEY, level.dimension(), new BlockPos(0, 74, -210));
        }
    }

    /**
     * Spawn the relic cases on their pedestals. No-op until every chunk holding a
     * pedestal is loaded. Shared by the first deploy and reset.
     */
    static boolean placeRelics(ServerLevel level) {
        // All pedestal chunks must be loaded first so the relics are placed all together or not at
        // all.
        for (Object[] r : VaultPieces.RELICS)
            if (!level.isLoaded(at(r))) return false;
        for (Object[] r : VaultPieces.RELICS) {
            RelicDisplayEntity.Relic relic;
            try {
                relic = RelicDisplayEntity.Relic.valueOf((String) r[3]);
            } catch (IllegalArgumentException e) {
                // Entries whose name is not a Relic constant are skipped, and the rest are still
                // placed.
                continue; // unknown relic name
            }
            RelicDisplayEntity.spawn(level, at(r), facing((String) r[2]), relic);
        }
        return true;
    }

    private static BlockPos at(Object[] r) {
        // r[0] and r[1] are the x and z coordinates; every pedestal sits at y 74.
        return new BlockPos((int) r[0], 74, (int) r[1]);
    }

    private static Direction facing(String f) {
        return switch (f) {
            case "E" -> Direction.EAST;
            case "W" -> Direction.WEST;
            case "N" -> Direction.NORTH;
            // Any code other than E, W or N, including unknown ones, faces south.
            default -> Direction.SOUTH;
        };
    }

    /**
     * Repair-in-place: replay the generator over the vault's block volume, remove
     * relic cases and vault guards, spawn fresh guards, then place the relics again.
     */
    public static Component reset(MinecraftServer server) {
        ServerLevel level = server.getLevel(BifrostAbility.ASGARD);
        Component name = Component.translatable("commands.melmelix.reset.vault");
        if (level == null) return Component.translatable("commands.melmelix.reset.not_generated", name);

        // Inclusive block bounds of the vault volume; the chunk loop below covers x chunks -7..6
        // and z chunks -20..-7.
        final int X0 = -106, X1 = 106, Y0 = 31, Y1 = 112, Z0 = -309, Z1 = -100;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        List<BlockPos> settle = new ArrayList<>();
        for (int cx = X0 >> 4; cx <= X1 >> 4; cx++)
            for (int cz = Z0 >> 4; cz <= Z1 >> 4; cz++) {
                level.getChunk(cx, cz); // load the chunk before writing into it
                AsgardGenerator.generateChunk((x, y, z, mat) -> {
                    // The generator emits its whole chunk; only blocks inside the vault box are
                    // rewritten.
                    if (x < X0 || x > X1 || y < Y0 || y > Y1 || z < Z0 || z > Z1) return;
                    pos.set(x, y, z);
                    BlockState want = AsgardBlocks.get(mat);
                    // Skips blocks that are already correct, which avoids needless client updates
                    // during a reset.
                    if (level.getBlockState(pos) != want)
                        level.setBlock(pos, want, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    // The position is copied because pos is mutable and is reused for every block.
                    if (mat.connects()) settle.add(pos.immutable());
                }, cx, cz);
            }
        // Second phase: joins (walls, bars, glass panes) computed against
        // the final neighbours.
        for (BlockPos p : settle) {
            BlockState s = level.getBlockState(p);
            // Done after every chunk is written, so connections see their final neighbours,
            // including ones across chunk borders.
            BlockState joined = Block.updateFromNeighbourShapes(s, level, p);
            if (joined != s) level.setBlock(p, joined, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }

        // Remove relic cases, einherjar and knights in the volume, then spawn
        // the guards anew.
        AABB box = new AABB(X0, Y0, Z0, X1 + 1, Y1 + 1, Z1 + 1);
        // Only relic cases and the einherjar and knight kinds are removed; other Asgardians in the
        // box stay.
        for (Entity e : level.getEntities((Entity) null, box,
                entity -> entity instanceof RelicDisplayEntity
                        || entity instanceof AsgardianEntity a
                        && (a.kind() == AsgardianEntity.Kind.EINHERJAR
                        || a.kind() == AsgardianEntity.Kind.KNIGHT))) {
            e.discard();
        }
        for (double[] g : VaultPieces.GUARDS)
            level.addFreshEntity(AsgardianEntity.create(level, AsgardianEntity.Kind.EINHERJAR,
                    new Vec3(g[0], 72, g[1]), 0, 0));
        // Forget the ledger entry so the relics are placed again.
        ArtifactRegistry registry = ArtifactRegistry.get(level);
        registry.forget(RELICS_KEY);
        // The relics may not be placed if a pedestal chunk is unloaded, in which case the guard
        // tick retries later because the key is now forgotten.
        if (placeRelics(level))
            registry.placed(RELICS_KEY, level.dimension(), new BlockPos(0, 74, -210));
        return Component.translatable("commands.melmelix.reset.done", name, 0, 91, -112);
    }
}
