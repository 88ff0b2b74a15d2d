package com.melmelix.kolkata.hunt;

import com.melmelix.kolkata.plan.HuntPlan;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The vault's sealing door. Its state is the frame index in {@link HuntGround#door}; closing steps the frame up
 *  to 6 on a timed schedule, rebuilding the door blocks and pushing anything caught in them out of the way. */
public final class VaultDoor {
    private VaultDoor() {}

    /** Ticks each frame holds before the next one drops; together they make CLOSE_TICKS. */
    private static final int[] STEP = {5, 4, 3, 2, 2, 1};
    /**
     * Sum of STEP: 5+4+3+2+2+1 = 17.
     */
    public static final int CLOSE_TICKS = 17;
    public static final int FRAME_TICKS = 2;

    private static int target = -1; // frame it is driving to, or -1
    private static int wait;
    private static Runnable shut;   // run once the last frame lands

    /** Called when a player turns the wheel. */
    private static Consumer<ServerPlayer> wheel = player -> {};

    public static Vec3 centre() { return new Vec3(6196.0, 12.5, 34.5); }

    /** The volume the closing door sweeps on every frame. */
    public static AABB sweep() {
        return new AABB(6198.0, 9.0, 30.0, 6207.6, 17.0, 39.6);
    }

    /** Whether a point is in the vault hall but clear of the door's swing around its pivot. */
    public static boolean inside(Vec3 at) {
        double px = at.x - 6144.0;
        // Only the x axis is offset by 6144; z and y are in plain world coordinates.
        if (px < 54.3 || px > 107.0
                || at.z < 12.0 || at.z > 47.0 || Math.abs(at.y - 9.0) > 3.0) return false;
        double dx = px - 54.0, dz = at.z - 30.0;
        // Points with dz < -0.4 lie on one side of the pivot line and are never in the swing.
        // Elsewhere the swing reaches 9.7 blocks from the pivot at x 54, z 30.
        return dz < -0.4 || Math.sqrt(dx * dx + dz * dz) > 9.7;
    }

    public static boolean inside(Entity e) { return inside(e.position()); }

    /** The position of the door's wheel. */
    public static BlockPos wheel() {
        int[] c = HuntPlan.WHEEL;
        return HuntGround.pos(c[0], c[1], c[2]);
    }

    public static int frame() { return HuntGround.door; }

    /** Start driving the door shut; {@code onShut} runs once the last frame lands. Returns the ticks it will take.
     *  A door already shut just runs {@code onShut} and returns 0. */
    public static int close(ServerLevel level, Runnable onShut) {
        if (HuntGround.door >= 6) {
            if (onShut != null) onShut.run();
            return 0;
        }
        target = 6;
        shut = onShut;
        // The current frame holds for its STEP entry before the first drop, less one because the next tick counts.
        wait = STEP[Math.min(STEP.length - 1, HuntGround.door)] - 1;
        level.playSound(null, BlockPos.containing(centre()), SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 2f, 0.4f);
        level.playSound(null, BlockPos.containing(centre()), SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 1.5f, 0.5f);
        int left = 0;
        // The count starts at the current frame. From frame 0 it is 17 ticks; from frame 4 it is
        // 2+1 = 3.
        for (int f = HuntGround.door; f < 6; f++) left += STEP[Math.min(STEP.length - 1, f)];
        return left;
    }
    public static int close(ServerLevel level) { return close(level, null); }

    /** Stop any closing and set the dented frame 7, with impact sound and sparks, clearing anything caught in it. */
    public static void dent(ServerLevel level) {
        stop();
        // Frame 7 is above target 6, and target is cleared by stop(), so the door stays dented
        // until reset.
        HuntGround.door = 7;
        HuntGround.apply(level, HuntPlan.VAULT_BOX, true);
        Vec3 c = centre().add(2, -0.5, 0);
        level.playSound(null, BlockPos.containing(c), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 3f, 0.35f);
        level.playSound(null, BlockPos.containing(c), SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, SoundSource.HOSTILE, 3f, 0.4f);
        level.playSound(null, BlockPos.containing(c), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2f, 0.5f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 40, 0.6, 1.2, 1.2, 0.4);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, c.x, c.y, c.z, 8, 0.4, 1.0, 1.0, 0.01);
        pushClear(level, new AABB(c.x - 0.6, 9, c.z - 2.5, c.x + 1.8, 15, c.z + 2.5));
    }

    public static void reset(ServerLevel level) { stop(); HuntGround.door = 0; HuntGround.apply(level, HuntPlan.VAULT_BOX, true); }

    static void stop() { target = -1; shut = null; }

    /** Advance one frame each time the current frame's wait runs out. */
    static void tick(ServerLevel level) {
        if (target < 0) return;
        // Post-decrement: a wait of n lets the frame hold for n more ticks, which is why 1 is
        // subtracted below.
        if (wait-- > 0) return;
        int frame = HuntGround.door + 1;
        HuntGround.door = frame;
        HuntGround.apply(level, HuntPlan.VAULT_BOX, true);
        pushClear(level, sweep());
        Vec3 c = centre();
        if (frame >= target) {
            // Take the callback before stop() clears it; it runs last, so it may safely start a
            // new close.
            Runnable r = shut;
            stop();
            level.playSound(null, BlockPos.containing(c), SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 3f, 0.3f);
            level.playSound(null, BlockPos.containing(c), SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 3f, 0.4f);
            level.playSound(null, BlockPos.containing(c), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 1.4f, 0.4f);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, c.x + 1.5, c.y - 2.5, c.z, 20, 0.3, 0.2, 2.5, 0.02);
            level.sendParticles(ParticleTypes.POOF, c.x + 1.5, c.y, c.z, 30, 0.3, 2.5, 2.5, 0.05);
            HuntGround.noise(c, 1f);
            if (r != null) r.run();
        } else {
            // The next frame's STEP entry, less one because the landing tick itself counts.
            wait = STEP[Math.min(STEP.length - 1, frame)] - 1;
            level.playSound(null, BlockPos.containing(c), SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.2f, 0.4f + frame * 0.05f);
        }
    }

    /** Set the wheel listener; null restores the default no-op. */
    public static void onWheel(Consumer<ServerPlayer> listener) {
        wheel = listener == null ? p -> {} : listener;
    }

    static void wheelTurned(ServerPlayer who) {
        wheel.accept(who);
    }

    /** Move every non-beast entity in {@code area} whose box overlaps a solid block to just outside the door's
     *  swing, radially away from its pivot. */
    private static void pushClear(ServerLevel level, AABB area) {
        for (Entity e : level.getEntitiesOfClass(Entity.class, area,
                en -> en.isAlive() && !en.isSpectator() && !HuntGround.isBeast(en))) {
            AABB bb = e.getBoundingBox();
            boolean col = false;
            for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(bb.minX, bb.minY, bb.minZ),
                    BlockPos.containing(bb.maxX, bb.maxY, bb.maxZ))) {
                if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) { col = true; break; }
            }
            if (!col) continue;
            double dx = e.getX() - 6144.0 - 54.0;
            double dz = e.getZ() - 30.0;
            // At least 10.2 blocks from the pivot, which is past the 9.7 swing radius in inside();
            // everything else goes 1.2 blocks further out than it was.
            double r = Math.max(10.2, Math.sqrt(dx * dx + dz * dz) + 1.2);
            // dx is clamped to 0.1, so anything behind the pivot is pushed to the +x side.
            double a = Math.atan2(dz, Math.max(0.1, dx));
            Vec3 to = new Vec3(6198.0 + Math.cos(a) * r, 9.0, 30.0 + Math.sin(a) * r);
            // Players are moved through their connection so the client takes the new position.
            if (e instanceof ServerPlayer p) p.connection.teleport(to.x, to.y, to.z, p.getYRot(), p.getXRot());
            else e.teleportTo(to.x, to.y, to.z);
        }
    }
}
