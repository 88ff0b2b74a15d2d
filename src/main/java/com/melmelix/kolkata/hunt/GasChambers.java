package com.melmelix.kolkata.hunt;

import com.melmelix.kolkata.plan.HuntPlan;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The gas chambers: breaking a chamber's glass, the leak that follows, the valve burst
 * and the gas slowly filling the lab.
 */
public final class GasChambers {
    private GasChambers() {}

    private static final DustParticleOptions GAS =
            new DustParticleOptions(new Vector3f(0.72f, 0.86f, 0.22f), 2.6f);
    private static final DustParticleOptions GAS_PALE =
            new DustParticleOptions(new Vector3f(0.86f, 0.90f, 0.40f), 3.2f);

    public static int count() { return HuntPlan.CHAMBERS.length; }

    /** Centre of chamber {@code idx}'s pocket. */
    public static Vec3 centre(int idx) {
        int[] c = HuntPlan.CHAMBERS[idx];
        // Chamber coordinates in HuntPlan are offsets from x 6144. For example, c = {10, 20} gives
        // a centre of (6154.5, 11.5, 20.5), the middle of the block.
        return new Vec3(6144 + c[0] + 0.5, 11.5, c[1] + 0.5);
    }

    /** The pocket itself, for hit tests. */
    public static AABB box(int idx) {
        int[] c = HuntPlan.CHAMBERS[idx];
        // The pocket is 3 blocks square, from c-1 up to but not including c+2, and spans y 9 to
        // 14. It is smaller than the region that broken() clears.
        return new AABB(6144 + c[0] - 1, 9.0, c[1] - 1,
                6144 + c[0] + 2, 14.0, c[1] + 2);
    }

    /** Which chamber {@code pos} sits in, or {@code -1}. */
    public static int chamberAt(BlockPos pos) {
        // This tests the centre of the block, and the first chamber whose box contains it wins.
        for (int i = 0; i < count(); i++) if (box(i).contains(Vec3.atCenterOf(pos))) return i;
        return -1;
    }

    /** The whole lab room — the gas fills this, not just a chamber. */
    public static AABB lab() {
        return new AABB(6333.0, 9.0, 17.0,
                6357.0, 16.0, 42.0);
    }

    /** The valve block. */
    public static BlockPos valve() {
        return HuntGround.pos(HuntPlan.VALVE[0], HuntPlan.VALVE[1], HuntPlan.VALVE[2]);
    }

    /**
     * Chamber idx is bit idx of HuntGround.broken. Java masks the shift to 5 bits, so only indices
     * 0 to 31 get distinct bits.
     */
    public static boolean isBroken(int idx) { return (HuntGround.broken & (1 << idx)) != 0; }
    public static int brokenCount() {
        // Bits above count() are masked off so they are not counted. For example, count 2 gives a
        // mask of 0b11.
        return Integer.bitCount(HuntGround.broken & ((1 << count()) - 1));
    }

    private static IntConsumer listener = i -> {};

    /** Registers the callback run after a chamber breaks; {@code null} clears it. */
    public static void onBroken(IntConsumer callback) {
        // A null callback is swapped for a no-op, so broken() can call the listener without a null
        // check.
        listener = callback == null ? i -> {} : callback;
    }

    /** Break the glass wall for one chamber: blocks out, the burst made, the leak started. */
    public static void broken(ServerLevel level, int idx) {
        // Out-of-range and already-broken chambers are ignored, so the effects and the listener
        // fire once per chamber.
        if (idx < 0 || idx >= count() || isBroken(idx)) return;
        // The bit is set before any effects or the callback, so a listener that calls broken()
        // again for the same chamber returns early.
        HuntGround.broken |= 1 << idx;

        int[] c = HuntPlan.CHAMBERS[idx];
        // This is a 7 by 8 block region around the chamber, wider than box(), so the whole glass
        // wall is covered.
        int[] bounds = {c[0] - 3, 8, c[1] - 3,
                        c[0] + 3, 15, c[1] + 3};
        List<Object[]> gone = HuntGround.apply(level, bounds, true);

        Vec3 mid = centre(idx);
        for (Object[] entry : gone) {
            BlockPos at = (BlockPos) entry[0];
            // Event 2001 is the vanilla block-break effect. It is played as glass for every block
            // that apply() reports.
            level.levelEvent(2001, at, Block.getId(Blocks.GLASS.defaultBlockState()));
        }
        level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 3f, 0.6f);
        level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 3f, 0.9f);
        level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 2.5f, 0.5f);

        // The breach: gas bursts out of the pocket.
        level.sendParticles(GAS, mid.x, mid.y, mid.z, 120, 1.4, 1.6, 1.4, 0.05);
        level.sendParticles(GAS_PALE, mid.x, mid.y + 1.0, mid.z, 60, 1.8, 1.2, 1.8, 0.02);
        level.sendParticles(ParticleTypes.CLOUD, mid.x, mid.y, mid.z, 20, 1.0, 1.4, 1.0, 0.06);
        HuntGround.noise(mid, 1f);

        // There are only two leak timers. Every index other than 0 uses leak1. Each timer runs 200
        // ticks.
        if (idx == 0) leak0 = 200; else leak1 = 200;

        // The listener runs last, after the state, the blocks and the effects are all in place.
        listener.accept(idx);
    }

    /** The valve: a burst of gas at the valve, then the lab starts filling. */
    public static void burstValve(ServerLevel level) {
        Vec3 v = Vec3.atCenterOf(valve());
        level.playSound(null, v.x, v.y, v.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.BLOCKS, 1.5f, 1.4f);
        level.playSound(null, v.x, v.y, v.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 3f, 0.4f);
        level.sendParticles(GAS, v.x - 0.5, v.y, v.z, 160, 1.6, 0.4, 0.6, 0.15);
        level.sendParticles(ParticleTypes.CLOUD, v.x - 0.5, v.y, v.z, 30, 0.4, 0.2, 0.4, 0.2);
        fillGas(level);
    }

    // --- the gas ---

    private static boolean gas;
    private static int gasTicks;
    private static int leak0;
    private static int leak1;

    /** Start the fill. Idempotent — a second call changes nothing. */
    public static void fillGas(ServerLevel level) {
        // Only the first call resets gasTicks. Later calls leave the running fill as it is.
        if (gas) return;
        gas = true;
        gasTicks = 0;
        Vec3 c = lab().getCenter();
        level.playSound(null, c.x, c.y, c.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 2.5f, 0.3f);
    }

    /**
     * gasTicks is left as it is. The next fillGas() zeroes it anyway.
     */
    public static void clearGas() { gas = false; }

    /** Fill and leak, together. */
    static void tick(ServerLevel level) {
        RandomSource r = level.getRandom();

        // The leaks: gas from each broken pocket while its timer runs.
        if (leak0 > 0 || leak1 > 0) {
            for (int i = 0; i < count(); i++) {
                // Chambers past index 1 read leak1, the same timer that chamber 1 uses.
                int left = i == 0 ? leak0 : leak1;
                if (left <= 0) continue;
                Vec3 m = centre(i);
                level.sendParticles(GAS, m.x, m.y - 1.5, m.z, 4, 1.0, 1.2, 1.0, 0.03);
                // There is a hiss every 10 ticks, so a 200-tick leak makes 20 hisses.
                if (left % 10 == 0) {
                    level.playSound(null, m.x, m.y, m.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS,
                            0.6f, 0.4f + r.nextFloat() * 0.2f);
                }
            }
            // The timers are clamped at zero, so they never go negative.
            leak0 = Math.max(0, leak0 - 1);
            leak1 = Math.max(0, leak1 - 1);
        }

        if (!gas) return;
        gasTicks++;

        // The fill itself: gas rising from the floor through the lab.
        AABB lab = lab();
        // The fill ramps linearly. For example, gasTicks 60 gives a fill of 0.5.
        float fill = Math.min(1f, gasTicks / 120f); // full after 120 ticks
        // Particles per tick run from 10 when empty to 32 when full. A fill of 0.5 gives 21.
        int n = 10 + (int) (fill * 22);
        // The lab is 7 high, so the gas top rises from y 10 to y 15.5. At a fill of 0.5 it is at
        // 12.75.
        double top = lab.minY + 1 + fill * (lab.getYsize() - 1.5);
        for (int i = 0; i < n; i++) {
            double x = lab.minX + r.nextDouble() * lab.getXsize();
            double z = lab.minZ + r.nextDouble() * lab.getZsize();
            // Raising to the power 1.6 biases the heights toward the floor, so the gas looks
            // densest low down.
            double y = lab.minY + 0.2 + Math.pow(r.nextDouble(), 1.6) * (top - lab.minY);
            level.sendParticles(r.nextFloat() < 0.6f ? GAS : GAS_PALE, x, y, z, 1, 0.3, 0.2, 0.3, 0.004);
        }
        // There is an ambient hiss every 30 ticks while the gas is on.
        if (gasTicks % 30 == 0) {
            Vec3 c = lab.getCenter();
            level.playSound(null, c.x, c.y, c.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS,
                    1f, 0.3f + r.nextFloat() * 0.15f);
        }
    }

    // --- reset ---

    public static void reset(ServerLevel level) {
        // The inflate applies on both sides: 60 in x, 4 in y and 30 in z around the lab.
        AABB about = lab().inflate(60, 4, 30);
        for (Entity x : level.getEntitiesOfClass(
                Entity.class, about, e ->
                        e instanceof ThrownBaton
                        || e instanceof ItemEntity it
                           && it.getItem().getItem() instanceof BatonItem)) {
            x.discard();
        }
        // The broken bits are cleared before the walls are reapplied, so every chamber can break
        // again.
        HuntGround.broken = 0;
        gas = false;
        leak0 = leak1 = 0;
        for (int i = 0; i < count(); i++) {
            int[] c = HuntPlan.CHAMBERS[i];
            HuntGround.apply(level, new int[]{c[0] - 3, 8, c[1] - 3,
                                              c[0] + 3, 15, c[1] + 3}, true);
        }
    }

    /**
     * This drops all state, including the listener, but does not touch the world. reset() is what
     * restores the glass.
     */
    static void clear() { gas = false; leak0 = leak1 = 0; gasTicks = 0; listener = i -> {}; }
}
