package com.melmelix.ironman.suitfx.weapons;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * LASER HEAT
 *
 * Hold the lasers on a block and it heats up; each full stage turns it into the
 * next block of its chain, ending in magma. Spots cool down once the beam lets go.
 */
@EventBusSubscriber(modid = "melmelix")
public final class LaserHeat {
    private LaserHeat() {
    }

    /** Ticks of beam on one spot for one stage. */
    public static final int STAGE_TICKS = 25;
    /** How fast a spot cools if the beam lets go. */
    public static final float COOL = 0.6f;

    /** Heat steps per stage sent to clients. */
    public static final int STEPS = 10;

    private static final class Spot {
        float heat;
        /**
         * Game tick of the last heating. Used both to skip a second heat in one tick and to skip
         * cooling.
         */
        long heatedAt;
        /** The step last sent to clients. */
        int sent = -1;
    }

    /** Heating spots per dimension. */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Spot>> SPOTS = new HashMap<>();

    /**
     * What a fully heated stage turns a block into. Null means heat does nothing to it.
     */

    public static Block next(BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.DIRT || b == Blocks.GRASS_BLOCK || b == Blocks.PODZOL
                || b == Blocks.MYCELIUM || b == Blocks.ROOTED_DIRT) return Blocks.COARSE_DIRT;
        if (b == Blocks.DIRT_PATH || b == Blocks.FARMLAND) return Blocks.COARSE_DIRT;
        if (b == Blocks.COARSE_DIRT) return Blocks.TERRACOTTA;
        if (b == Blocks.STONE || b == Blocks.GRANITE || b == Blocks.DIORITE
                || b == Blocks.ANDESITE) return Blocks.COBBLESTONE;
        if (b == Blocks.DEEPSLATE) return Blocks.COBBLED_DEEPSLATE;
        if (b == Blocks.SAND) return Blocks.GLASS;
        if (b == Blocks.RED_SAND) return Blocks.ORANGE_STAINED_GLASS;
        if (b == Blocks.TERRACOTTA || b == Blocks.COBBLESTONE
                || b == Blocks.MOSSY_COBBLESTONE || b == Blocks.COBBLED_DEEPSLATE
                || b == Blocks.GLASS || b == Blocks.ORANGE_STAINED_GLASS) return Blocks.MAGMA_BLOCK;
        return null;
    }

    /** Server only: heats the block a beam from {@code from} toward {@code aim} strikes first. */
    public static void beam(ServerPlayer player, Vec3 from, Vec3 aim, LivingEntity target) {
        Vec3 d = aim.subtract(from);
        double len = d.length();
        if (len < 0.001) return;
        // Overshoot slightly so a block right at the aim point is caught; with a
        // target, only blocks in front of it count.

        Vec3 far = aim.add(d.scale(0.15 / len));
        BlockHitResult hit = player.level().clip(new ClipContext(
                from, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) return;
        // Blocks within 0.3 of the target distance or beyond it are skipped so the beam heats only
        // what stands in front of the target.
        if (target != null && hit.getLocation().distanceTo(from) > len - 0.3) return;
        heat(player, hit.getBlockPos(), hit.getLocation());
    }

    public static void heat(ServerPlayer player, BlockPos pos, Vec3 at) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        Block next = next(state);
        if (next == null || !SuitWeapons.mayBreak(level, player, Vec3.atCenterOf(pos))) return;

        long now = level.getGameTime();
        // pos.immutable() is needed because a mutable BlockPos used as a key would change under
        // the map.
        Spot s = SPOTS.computeIfAbsent(level.dimension(), dim -> new HashMap<>())
                .computeIfAbsent(pos.immutable(), p -> new Spot());

        // Heat at most once per tick, however many beams hit the spot.

        if (s.heatedAt == now) return;
        s.heatedAt = now;
        s.heat += 1f;
        // Heat as a fraction of a stage, from 0 to 1. For example, 10 ticks gives k = 0.4, so the
        // green channel is 0.51.
        float k = Mth.clamp(s.heat / STAGE_TICKS, 0f, 1f);

        // Visible progress: smoke, then dust that shifts colour with the heat.
        if (now % 2 == 0) {
            level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z,
                    1, 0.08, 0.05, 0.08, 0.01);
        }
        level.sendParticles(new DustParticleOptions(new Vector3f(
                1f, 0.35f + 0.4f * k, 0.08f), 0.6f + 0.5f * k),
                at.x, at.y, at.z, 1, 0.12, 0.12, 0.12, 0);
        if (k > 0.6f && level.random.nextInt(6) == 0) {
            level.sendParticles(ParticleTypes.SMALL_FLAME, at.x, at.y, at.z,
                    1, 0.06, 0.06, 0.06, 0.005);
        }

        if (s.heat >= STAGE_TICKS) {
            level.setBlockAndUpdate(pos, next.defaultBlockState());
            level.playSound(null, pos, SoundEvents.LAVA_EXTINGUISH,
                    SoundSource.BLOCKS, 0.45f, 1.5f + level.random.nextFloat() * 0.4f);
            Vec3 c = Vec3.atCenterOf(pos);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z,
                    6, 0.2, 0.15, 0.2, 0.02);
            level.sendParticles(ParticleTypes.LAVA, c.x, c.y + 0.5, c.z,
                    2, 0.25, 0.1, 0.25, 0);
            // Heat resets on each conversion, so every stage needs a full STAGE_TICKS of beam.
            s.heat = 0f;
            // Drop the spot once the new block can't be heated further.
            if (next(next.defaultBlockState()) == null) {
                // Magma has no next step, so the spot is dropped and clients get -1 to clear its
                // effect.
                SPOTS.get(level.dimension()).remove(pos);
                send(level, pos, -1);
                return;
            }
        }
        sync(level, pos, s);
    }

    /**
     * Sends the spot's heat step to clients only when it changes.
     */
    private static void sync(ServerLevel level, BlockPos pos, Spot s) {
        // The step is capped at STEPS-1, so 9 is the highest step sent and -1 means none. For
        // example, heat 12.5 gives step 5.
        int step = Mth.clamp((int) (s.heat / STAGE_TICKS * STEPS), 0, STEPS - 1);
        if (step == s.sent) return;
        s.sent = step;
        send(level, pos, step);
    }

    private static void send(ServerLevel level, BlockPos pos, int step) {
        PacketDistributor.sendToPlayersTrackingChunk(level,
                new ChunkPos(pos), new WeaponsNetwork.HeatFx(pos.asLong(), step));
    }

    /** Cools every spot no beam heated this tick. */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Map<BlockPos, Spot> spots = SPOTS.get(level.dimension());
        if (spots == null || spots.isEmpty()) return;

        long now = level.getGameTime();
        var it = spots.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Spot s = e.getValue();
            // Heated this tick: no cooling.
            if (s.heatedAt == now) continue;
            // A spot loses 0.6 per unheated tick, so a full 25 heat cools away in about 42 ticks.
            s.heat -= COOL;
            BlockPos pos = e.getKey();
            // now < heatedAt covers a game time that went backwards. A changed block or an
            // unloaded chunk also drops the spot.
            if (s.heat <= 0f || now < s.heatedAt || !level.isLoaded(pos)
                    || next(level.getBlockState(pos)) == null) {
                it.remove();
                send(level, pos, -1);
            } else {
                sync(level, pos, s);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // SPOTS is static, so it would otherwise carry spots into the next server started in the
        // same JVM.
        SPOTS.clear();
    }
}
