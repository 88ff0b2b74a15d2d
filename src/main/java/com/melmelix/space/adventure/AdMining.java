package com.melmelix.space.adventure;

import com.melmelix.mischief.wreck.WreckRegistry;
import com.melmelix.space.ship.SpaceshipEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The mining beam: how far it reaches, which blocks it cuts, and where the drops
 * go. Whether a ship can fire it is the shipyard's to decide (see
 * {@code ShipyardHooks.MINING}).
 */
public final class AdMining {

    private AdMining() {}

    // -------------------------------------------------------------------- tiers

    /**
     * How hard a block is to cut, 1 to 5, or 0 for blocks the laser does not take.
     */
    public static int oreTier(BlockState s) {
        // The order of the checks does not matter, since each block appears in only one group.
        if (s.is(AdRegistry.ASTEROID_ROCK.get())
                || s.is(AdRegistry.ASTEROID_ICE.get())
                || s.is(AdRegistry.ASTEROID_IRON_ORE.get())
                || s.is(AdRegistry.ASTEROID_TITANIUM_ORE.get())) return 1;
        if (s.is(AdRegistry.DENSE_ASTEROID_ROCK.get())
                || s.is(AdRegistry.ASTEROID_PALLADIUM_ORE.get())
                || s.is(AdRegistry.DERELICT_HULL.get())
                || s.is(AdRegistry.DERELICT_HULL_STRIPED.get())
                || s.is(AdRegistry.SCORCHED_HULL.get())
                || s.is(AdRegistry.DERELICT_PANEL.get())
                || s.is(AdRegistry.DERELICT_DECK.get())) return 2;
        if (s.is(AdRegistry.ASTEROID_IRIDIUM_ORE.get())
                || s.is(AdRegistry.KREE_HULL.get())
                || s.is(AdRegistry.KREE_TRIM.get())) return 3;
        // The wreck hull blocks belong to another pack but are cut at tier 4 like the hardest
        // asteroid lodes below neutronium.
        if (s.is(AdRegistry.GRAVITON_CLUSTER.get())
                || s.is(AdRegistry.QUANTUM_BLOOM.get())
                || s.is(WreckRegistry.HULL.get())
                || s.is(WreckRegistry.HULL_CONDUIT.get())) return 4;
        if (s.is(AdRegistry.NEUTRONIUM_ORE.get())
                || s.is(AdRegistry.ANCIENT_HULL.get())
                || s.is(AdRegistry.ANCIENT_GLYPH.get())) return 5;
        return 0;
    }

    /** True for asteroid rock, ice and ore blocks. */
    public static boolean isAsteroid(BlockState s) {
        return s.is(AdRegistry.ASTEROID_ROCK.get())
                || s.is(AdRegistry.DENSE_ASTEROID_ROCK.get())
                || s.is(AdRegistry.ASTEROID_ICE.get())
                || s.is(AdRegistry.ASTEROID_IRON_ORE.get())
                || s.is(AdRegistry.ASTEROID_TITANIUM_ORE.get())
                || s.is(AdRegistry.ASTEROID_PALLADIUM_ORE.get())
                || s.is(AdRegistry.ASTEROID_IRIDIUM_ORE.get())
                || s.is(AdRegistry.NEUTRONIUM_ORE.get())
                || s.is(AdRegistry.GRAVITON_CLUSTER.get())
                || s.is(AdRegistry.QUANTUM_BLOOM.get());
    }

    /** Blocks the beam reaches at a given tier. */
    public static double reach(int tier) {
        // Tier 1 reaches 48 blocks and tier 5 reaches 96.
        return 36.0 + 12.0 * tier;
    }

    // --------------------------------------------------------------------- beam

    /**
     * Fire the mining beam along {@code dir}, up to the tier's reach, and carve
     * whatever block is first in the line.
     *
     * @return always true
     */
    public static boolean beam(ServerLevel level, SpaceshipEntity ship,
                               @Nullable ServerPlayer pilot, Vec3 from, Vec3 dir, int tier) {
        // dir is normalized first, so its length has no effect on the reach.
        Vec3 to = from.add(dir.normalize().scale(reach(tier)));
        BlockHitResult hit = level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ship));
        // On a miss the beam is drawn out to its full reach.
        Vec3 end = hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();

        DustParticleOptions hot =
                new DustParticleOptions(
                        new Vector3f(1.0f, 0.55f, 0.18f), 1.1f);
        double len = end.distanceTo(from);
        Vec3 step = end.subtract(from).normalize();
        // A dust particle every 1.4 blocks, starting 1 block out so the muzzle is not hidden.
        for (double d = 1.0; d < len; d += 1.4) {
            Vec3 p = from.add(step.scale(d));
            level.sendParticles(hot, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
        }
        level.playSound(null, from.x, from.y, from.z, AdRegistry.LASER_MINE.get(),
                SoundSource.NEUTRAL, 1.0f, 0.9f + tier * 0.05f);

        if (hit.getType() == HitResult.Type.BLOCK) {
            level.sendParticles(ParticleTypes.LAVA, end.x, end.y, end.z,
                    3, 0.2, 0.2, 0.2, 0.0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, end.x, end.y, end.z,
                    10, 0.3, 0.3, 0.3, 0.2);
            // No hold is passed here, so drops that do not fit in cargo fall at the block.
            laserMine(level, ship, hit.getBlockPos(), tier, null);
        }
        return true;
    }

    // ------------------------------------------------------------------- mining

    /**
     * Crack the lode the beam touched.
     *
     * <p>Cuts up to {@code 1 + tier} blocks, walking outward from the impact and
     * staying within two blocks (Manhattan distance) of it. Only blocks whose tier is
     * at or below the laser's are cut; harder rock waits for a bigger laser.
     *
     * <p>Drops come from the block's loot table and go to the ship's cargo first,
     * then to {@code hold}; whatever is left is dropped in place.
     *
     * @param hold where to put the load; may be null, in which case it is dropped
     * @return how many blocks were broken
     */
    public static int laserMine(ServerLevel level, @Nullable Entity ship, BlockPos hit,
                                int laserTier, @Nullable Container hold) {
        // The laser tier is clamped to 1..6, so at least 2 blocks are wanted and at most 7.
        int tier = Math.max(1, Math.min(6, laserTier));
        int want = 1 + tier;

        List<BlockPos> cut = new ArrayList<>();
        Deque<BlockPos> open = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        open.add(hit);
        seen.add(hit);

        while (!open.isEmpty() && cut.size() < want) {
            BlockPos p = open.poll();
            BlockState s = level.getBlockState(p);
            int t = AdMining.oreTier(s);
            // Blocks the laser cannot take are skipped, and their neighbours are never queued, so
            // the flood stops at them.
            if (t <= 0 || t > tier) continue;
            cut.add(p);
            for (Direction d : Direction.values()) {
                BlockPos n = p.relative(d);
                // The seen set keeps each position from being queued twice, and the distance check
                // holds the search within two steps of the impact.
                if (seen.add(n) && n.distManhattan(hit) <= 2) open.add(n);
            }
        }

        // A netherite pickaxe from tier 5 up, diamond below.
        ItemStack tool = new ItemStack(tier >= 5 ? Items.NETHERITE_PICKAXE : Items.DIAMOND_PICKAXE);
        for (BlockPos p : cut) {
            BlockState s = level.getBlockState(p);
            // Drops are gathered before the block is removed, while its state and block entity are
            // still present.
            List<ItemStack> drops = Block.getDrops(s, level, p,
                    level.getBlockEntity(p), ship, tool);
            level.levelEvent(2001, p, Block.getId(s));  // block-break effects, no real breaker
            level.removeBlock(p, false);
            for (ItemStack d : drops) {
                // A copy is handed to the cargo so the loot list's stack is not shrunk in place.
                ItemStack left = AdLinks.cargo(ship, d.copy());
                if (!left.isEmpty() && hold != null) {
                    left = putIn(hold, left);
                }
                if (!left.isEmpty()) {
                    ItemEntity e = new ItemEntity(level, p.getX() + 0.5, p.getY() + 0.5,
                            p.getZ() + 0.5, left);
                    // Zero velocity keeps the item where the block was, which matters in low
                    // gravity.
                    e.setDeltaMovement(Vec3.ZERO);
                    level.addFreshEntity(e);
                }
            }
        }
        return cut.size();
    }

    /** Merge into a container, returning what it had no room for. */
    private static ItemStack putIn(Container c, ItemStack stack) {
        for (int i = 0; i < c.getContainerSize() && !stack.isEmpty(); i++) {
            ItemStack in = c.getItem(i);
            if (in.isEmpty()) {
                // An empty slot takes the whole remainder, and the count is zeroed to stop the
                // loop.
                c.setItem(i, stack.copy());
                stack.setCount(0);
            } else if (ItemStack.isSameItemSameComponents(in, stack)
                    && in.getCount() < in.getMaxStackSize()) {
                int n = Math.min(stack.getCount(), in.getMaxStackSize() - in.getCount());
                in.grow(n);
                stack.shrink(n);
            }
        }
        // The container is marked changed even when nothing was moved.
        c.setChanged();
        return stack;
    }
}
