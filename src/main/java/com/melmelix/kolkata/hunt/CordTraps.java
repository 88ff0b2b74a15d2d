package com.melmelix.kolkata.hunt;

import com.melmelix.kolkata.Kolkata;
import com.melmelix.kolkata.plan.HuntPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Cord traps of the hunt: one lever per trap ({@link HuntPlan#TRAP_LEVERS})
 * and a set of launchers per trap. Right-clicking a trap lever is
 * intercepted and handed to the {@link #onLever} listener; {@link #pull}
 * and {@link #fire} play the trap's effects.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CordTraps {
    private CordTraps() {}

    /** Number of traps. */
    public static int count() { return HuntPlan.TRAP_X.length; }

    private static BiConsumer<ServerPlayer, Integer> listener = (p, i) -> {};

    /** Sets the callback run when a player uses a trap lever; null clears it. */
    public static void onLever(BiConsumer<ServerPlayer, Integer> l) {
        listener = l != null ? l : (p, i) -> {};
    }

    public static BlockPos lever(int i) {
        int[] l = HuntPlan.TRAP_LEVERS[i];
        return HuntGround.pos(l[0], l[1], l[2]);
    }

    /** World centre point of the trap. */
    public static Vec3 centre(int i) {
        // The trap centre is the middle of column TRAP_X at z 29.5, between the two launcher rows
        // at z 27 and 32.
        return HuntGround.w(HuntPlan.TRAP_X[i] + 0.5, 29.5);
    }

    /** The trap's launcher points: one on each side (z 27 and 32) for
     *  every height in {@link HuntPlan#TRAP_HEIGHTS}. */
    public static List<Vec3> launchers(int i) {
        List<Vec3> out = new ArrayList<>();
        double x = 6144 + HuntPlan.TRAP_X[i] + 0.5;
        for (int h : HuntPlan.TRAP_HEIGHTS) {
            // The y of 9 + h + 0.5 puts each launcher at height h above the floor at y 9.
            out.add(new Vec3(x, 9 + h + 0.5, 27.0));
            out.add(new Vec3(x, 9 + h + 0.5, 32.0));
        }
        return out;
    }

    public static boolean pulled(ServerLevel level, int i) {
        BlockState s = level.getBlockState(lever(i));
        // A position that no longer holds a lever reads as not pulled.
        return s.getBlock() instanceof LeverBlock && s.getValue(LeverBlock.POWERED);
    }

    /** Switches the trap's lever on and plays the release sounds and sparks. */
    public static void pull(ServerLevel level, int i) {
        BlockPos pos = lever(i);
        BlockState s = level.getBlockState(pos);
        // The lever is only switched on, never off, and the sounds and sparks play even if it was
        // already on.
        if (s.getBlock() instanceof LeverBlock && !s.getValue(LeverBlock.POWERED))
            level.setBlock(pos, s.setValue(LeverBlock.POWERED, true), 18);
        level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 1f, 0.5f);
        level.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 1f, 0.6f);
        Vec3 c = centre(i);
        level.playSound(null, c.x, c.y + 3, c.z, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 1.6f, 0.5f);
        level.playSound(null, c.x, c.y + 3, c.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1f, 0.6f);
        for (Vec3 l : launchers(i))
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, l.x, l.y, l.z, 3, 0.1, 0.1, 0.1, 0.05);
    }

    /** Fires the trap at {@code at}: launch sounds, smoke at each launcher
     *  and a trail of crits from each launcher to the target. */
    public static void fire(ServerLevel level, int i, Vec3 at) {
        Vec3 c = centre(i);
        level.playSound(null, c.x, c.y + 3, c.z, SoundEvents.DISPENSER_LAUNCH, SoundSource.BLOCKS, 2.5f, 0.5f);
        level.playSound(null, c.x, c.y + 3, c.z, SoundEvents.CROSSBOW_SHOOT, SoundSource.BLOCKS, 2.5f, 0.6f);
        level.playSound(null, c.x, c.y + 3, c.z, SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.BLOCKS, 2f, 0.5f);
        // impact sounds at the target
        level.playSound(null, at.x, at.y, at.z, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 2.5f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LEASH_KNOT_PLACE, SoundSource.BLOCKS, 2.5f, 0.6f);
        // smoke puffs at every launcher, pushed toward the middle, and a
        // crit trail from each launcher to the target
        for (Vec3 l : launchers(i)) {
            // Launchers on the z 27 side are pushed toward +z and those on the z 32 side toward
            // -z, so both puffs lean toward the trap's middle at z 29.5.
            Vec3 into = new Vec3(0, 0, l.z < 29 ? 0.4 : -0.4);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, l.x + into.x, l.y, l.z + into.z, 4, 0.1, 0.1, 0.1, 0.02);
            level.sendParticles(ParticleTypes.POOF, l.x + into.x, l.y, l.z + into.z, 6, 0.1, 0.1, 0.1, 0.08);
            for (int k = 1; k <= 4; k++) {
                // The fractions 0.2 to 0.8 leave out both ends, so no crits appear on the launcher
                // or the target.
                Vec3 p = l.lerp(at, k / 5.0);
                level.sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 2, 0.05, 0.05, 0.05, 0.0);
            }
        }
        HuntGround.noise(at, 1.0f);
    }

    /** Restores every trap lever block from the plan. */
    public static void reset(ServerLevel level) {
        for (int[] l : HuntPlan.TRAP_LEVERS)
            HuntGround.apply(level, new int[]{l[0], l[1], l[2], l[0], l[1], l[2]}, false);
    }

    // -- the trip --

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !Kolkata.isLevel(p.level())) return;
        BlockPos pos = event.getPos();
        // The lever is looked up in plan coordinates, so the 6144 world x offset is taken off
        // first.
        int i = HuntPlan.leverAt(pos.getX() - 6144, pos.getY(), pos.getZ());
        if (i < 0 || !(p.level().getBlockState(pos).getBlock() instanceof LeverBlock)) return;
        // Cancelling at high priority stops the vanilla toggle before it can run; SUCCESS still
        // makes the client play the use swing.
        event.setCanceled(true); // the lever does not toggle itself; the listener decides
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Spectators see the click consumed but cannot trigger a trap.
        if (!p.isSpectator()) listener.accept(p, i);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops the listener when the server stops, so a later server start does not call into
        // state from the old one.
        listener = (p, i) -> {};
    }
}
