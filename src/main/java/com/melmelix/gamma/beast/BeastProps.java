package com.melmelix.gamma.beast;

import com.melmelix.kolkata.KolkataPropBlock;
import com.melmelix.kolkata.hunt.HuntGround;
import com.melmelix.kolkata.plan.Props;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Wrecking-swing help for the Gamma Beast.
 *
 * <p>Soft-smashes only light Kolkata props and vanilla barrels. Swatted props go
 * through {@link HuntGround#fling} and are remembered so they can be put back later.
 */
public final class BeastProps {

    private BeastProps() {}

    /** Prop kinds a swing may soft-break. */
    private static final boolean[] LIGHT = new boolean[99];

    /** Originals of props swatted this hunt, for restore. */
    private static final Map<BlockPos, BlockState> SWATTED = new LinkedHashMap<>();

    static {
        // A listed kind counts as light only when it has no extra cells and no part, so
        // multi-block props are never broken by a swing.
        for (int k : new int[] {10, 11, 12, 22, 26, 49, 44, 45, 55, 56, 68, 36, 39, 37, 28}) {
            LIGHT[k] = (Props.CELLS[k] == null || Props.CELLS[k].length == 0)
                    && Props.PART[k] == null;
        }
    }

    /** Safe-to-break: light set pieces and barrels. Everything else stays. */
    public static boolean swatable(BlockState s) {
        if (s == null || s.isAir()) return false;
        if (s.is(Blocks.BARREL)) return true;
        return s.getBlock() instanceof KolkataPropBlock && s.hasProperty(KolkataPropBlock.KIND) &&
                LIGHT[s.getValue(KolkataPropBlock.KIND)];
    }

    /** Swat one block: remember its original, clear it, and fling it. Returns true if it was swatted. */
    public static boolean swat(ServerLevel level, BlockPos pos, Vec3 push, int life) {
        BlockState s = level.getBlockState(pos);
        if (!swatable(s)) return false;
        BlockPos at = pos.immutable();
        // putIfAbsent keeps the earliest state if the same position is swatted again after being
        // refilled.
        SWATTED.putIfAbsent(at, s);
        level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        // Level event 2001 plays the block-break particles and sound for the given block id.
        level.levelEvent(2001, at, Block.getId(s)); // smash particles + sound
        HuntGround.fling(level, at, s, push, life);
        boolean metal = s.getBlock() instanceof KolkataPropBlock
                && switch (s.getValue(KolkataPropBlock.KIND)) {
            // These kinds get the iron-door hit sound; every other prop and barrels use the
            // wooden-door break sound.
            case 22, 28, 37, 44, 45, 55, 56, 68 -> true;
            default -> false;
        };
        if (metal) level.playSound(null, at, SoundEvents.ZOMBIE_ATTACK_IRON_DOOR,
                SoundSource.BLOCKS, 1.6f, 0.6f);
        else level.playSound(null, at, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR,
                SoundSource.BLOCKS, 1.4f, 0.7f);
        return true;
    }

    /**
     * Lift one prop WITHOUT flinging it: capture the original (for restore),
     * clear the block, and return its state. Returns null if the prop isn't swatable.
     */
    public static BlockState lift(ServerLevel level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        if (!swatable(s)) return null;
        BlockPos at = pos.immutable();
        SWATTED.putIfAbsent(at, s);
        level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        level.levelEvent(2001, at, Block.getId(s));
        return s;
    }

    /** Put back every prop swatted inside {@code box}; null = everything. */
    public static void restore(ServerLevel level, AABB box) {
        Iterator<Map.Entry<BlockPos, BlockState>> it = SWATTED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, BlockState> e = it.next();
            BlockPos p = e.getKey();
            // Containment is tested at the block centre; entries outside the box stay remembered
            // for a later restore.
            if (box != null && !box.contains(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5)) continue;
            put(level, p, e.getValue());
            it.remove();
        }
    }

    /** Restore all swatted props. */
    public static void restoreAll(ServerLevel level) {
        restore(level, null);
    }

    private static void put(ServerLevel level, BlockPos p, BlockState s) {
        // Loads the chunk so the state read and write below act on the real block.
        level.getChunk(p); // force-load the chunk
        BlockState have = level.getBlockState(p);
        // Something solid placed meanwhile is kept, and the remembered state is then dropped
        // anyway.
        if (have.isAir() || have.canBeReplaced()) {
            level.setBlock(p, s, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    /** Drop restore memory without placing anything (server stop). */
    static void clear() {
        SWATTED.clear();
    }
}
