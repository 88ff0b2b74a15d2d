package com.melmelix.ability.stone.reality.mirage;

import com.melmelix.bossfight.BossFights;
import com.melmelix.world.StoryProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Shared mechanics for world transactions: block placement with old-BE
 *  clearing, permission checks and safe stack hand/drop-out. */
final class MirageWorld {
    /**
     * Set while put is running so other code can tell transaction placements from ordinary block
     * changes; only read here via put's save and restore.
     */
    static boolean swapping;

    private MirageWorld() {}

    /** Place a snapshot block at pos, replacing whatever is there: any
     *  block entity in the slot is cleared and removed first, then the
     *  new block is set and its BE loaded from the NBT. */
    static void put(ServerLevel level, LevelChunk chunk, BlockPos pos, BlockState state, CompoundTag be) {
        boolean was = swapping;
        swapping = true;
        try {
            put0(level, chunk, pos, state, be);
        } finally {
            // Restores the prior value rather than clearing it, so nested put calls keep the flag
            // set until the outermost call returns.
            swapping = was;
        }
    }

    private static void put0(ServerLevel level, LevelChunk chunk, BlockPos pos, BlockState state, CompoundTag be) {
        BlockState old = chunk.getBlockState(pos);
        if (old.hasBlockEntity()) {
            BlockEntity ob = chunk.getBlockEntity(pos);
            if (ob != null) {
                // The old block entity is emptied first so its contents are not dropped when the
                // block is replaced; a failure while clearing is ignored.
                try { Clearable.tryClear(ob); } catch (RuntimeException ignored) {}
                level.removeBlockEntity(pos);
            }
        }
        // Identical states are skipped, so rewriting the same block only reloads its block entity
        // data.
        if (old != state) {
            boolean was = level.captureBlockSnapshots;
            int snapshots = level.capturedBlockSnapshots.size();
            level.captureBlockSnapshots = true;
            try {
                chunk.setBlockState(pos, state, true);
            } finally {
                level.captureBlockSnapshots = was;
                // Drops only the snapshots this call added, keeping any captured before it, so the
                // placement is not recorded or rolled back by snapshot capture.
                while (level.capturedBlockSnapshots.size() > snapshots) {
                    level.capturedBlockSnapshots.remove(level.capturedBlockSnapshots.size() - 1);
                }
            }
        }
        if (state.hasBlockEntity()) {
            BlockEntity nb = chunk.getBlockEntity(pos);
            // If setting the state produced no block entity, one is created here so the snapshot
            // NBT has somewhere to load.
            if (nb == null && state.getBlock() instanceof EntityBlock eb) {
                nb = eb.newBlockEntity(pos, state);
                if (nb != null) {
                    level.setBlockEntity(nb);
                }
            }
            if (nb != null && be != null) {
                try {
                    // Loads a copy so the caller's tag stays unchanged; malformed data is ignored
                    // and the block keeps its defaults.
                    nb.loadWithComponents(be.copy(), level.registryAccess());
                } catch (RuntimeException ignored) {}
                nb.setChanged();
            }
        }
        // Sends the change to clients, since the chunk was written directly and not through the
        // level.
        level.getChunkSource().blockChanged(pos);
    }

    static boolean cellOk(ServerLevel level, BlockPos pos, BlockState world) {
        // Negative destroy speed marks unbreakable blocks such as bedrock.
        return world.getDestroySpeed(level, pos) >= 0.0f
            && !StoryProtection.protectedAt(level, pos);
    }

    /** Region-level permission: the player may break at pos by effect,
     *  may interact there, and pos is outside any boss-fight arena.
     *  Posts the BreakEvent so protections from other mods can veto it. */
    static boolean regionOk(ServerLevel level, ServerPlayer player, BlockPos pos) {
        if (player == null || !level.isLoaded(pos)) return false;
        if (!StoryProtection.canBreakByEffect(level, pos, player)) return false;
        if (!level.mayInteract(player, pos)) return false;
        if (inArena(level, pos)) return false;
        BlockEvent.BreakEvent ask =
            new BlockEvent.BreakEvent(
                level, pos, level.getBlockState(pos), player);
        // Posted last, after the cheap local checks have passed.
        NeoForge.EVENT_BUS.post(ask);
        return !ask.isCanceled();
    }

    /** Whether the cell lies inside a boss-fight arena in this level. */
    static boolean inArena(ServerLevel level, BlockPos p) {
        Vec3 at = Vec3.atCenterOf(p);
        for (String id : BossFights.ids()) {
            BossFights.Fight f = BossFights.get(id);
            if (f != null && f.in(level) && f.contains(at)) return true;
        }
        return false;
    }

    static void give(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return;
        // The inventory may take only part of the stack; whatever is left is dropped at the
        // player.
        if (!player.getInventory().add(stack) && !stack.isEmpty()) {
            player.drop(stack, false, true);
        }
    }

    static void dropAt(ServerLevel level, Vec3 at, ItemStack stack) {
        if (stack.isEmpty()) return;
        ItemEntity e = new ItemEntity(level, at.x, at.y, at.z, stack);
        e.setDefaultPickUpDelay();
        level.addFreshEntity(e);
    }
}
