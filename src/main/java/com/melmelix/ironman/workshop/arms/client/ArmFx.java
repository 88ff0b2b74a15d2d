/*
 * Once per client tick, picks the arm's active script through ArmAnimator and keeps a per-arm
 * effects clock in the shared animation state. It plays each timeline event whose time falls in
 * the window from the previous effects time (exclusive) to the current one (inclusive), then
 * probes the pose at the current time for continuous tool-tip particles. The event helper maps an
 * event kind to a sound and sometimes particles, and the sound helper plays a world-fixed sound.
 * The timeline arrays and pose are static and shared by every arm, so calls to tick must not
 * overlap.
 */
package com.melmelix.ironman.workshop.arms.client;

import com.melmelix.ironman.workshop.arms.ArmRegistry;
import com.melmelix.ironman.workshop.arms.ArmRig;
import com.melmelix.ironman.workshop.arms.WorkshopArmBlockEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side particles and sounds for workshop arms, driven by the shared
 * animation state's clock. Timeline events fire once for every event time
 * crossed since the previous tick.
 */
public final class ArmFx {

    /**
     * Compared against squared distance, so 32 blocks means a limit of 1024.
     */
    static final double RANGE = 32.0; // skip real-time FX beyond this
    private ArmFx() {}

    /** Scratch timeline buffers, reused across every arm. */
    private static final float[] TIMES = new float[96];
    /**
     * KINDS runs parallel to TIMES, and POINTS holds an x, y, z triple for each event, so 96 × 3 =
     * 288 floats.
     */
    private static final int[] KINDS = new int[96];
    private static final float[] POINTS = new float[288];

    /** Scratch pose for the tool-tip probe, reused across every arm. */
    private static final ArmRig.Pose SCRATCH = new ArmRig.Pose();

    /** Called once per client tick for an arm. */
    public static void tick(WorkshopArmBlockEntity be) {
        net.minecraft.world.level.Level level = be.getLevel();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (level == null || mc.player == null) return;
        // This is measured before the clock is updated, so arms that are out of range still
        // advance their effects clock.
        boolean far = mc.player.distanceToSqr(be.origin()) > RANGE * RANGE;

        ArmAnimator.State st = ArmAnimator.state(be);
        double now = level.getGameTime();
        ArmAnimator.select(be, st, level, now); // shared clock — same active instance as the renderer
        ArmRig.Script s = st.script;
        if (s == null) return;

        float t = (float) (now - st.t0);
        // When the active key has changed since the last effects tick, the window is set to one
        // tick back, so a new script fires only its events in (t - 1, t]; for example, t = 10
        // gives (9, 10]. Otherwise the window starts at the stored time.
        float prev = st.fxKey.equals(st.key) ? (float) st.fxT : t - 1f;
        st.fxKey = st.key;
        st.fxT = t;
        // The clock has already been stored, so an arm coming back into range does not replay the
        // backlog of events it crossed while away.
        if (far) return;
        RandomSource rnd = level.random;

        /* Fire every timeline event crossed since the previous tick. */
        if (s.kind > 3 && t > prev) {
            // Only scripts with kind above 3 emit events. If t has not moved forward, nothing
            // fires. An event at exactly t fires now and not again on the next tick.
            int n = s.events(TIMES, KINDS, POINTS);
            for (int i = 0; i < n; i++) if (TIMES[i] > prev && TIMES[i] <= t)
                event(be, level, rnd, KINDS[i],
                        POINTS[i * 3], POINTS[i * 3 + 1], POINTS[i * 3 + 2]);
        }

        /* Continuous effects at the tool tip while the tool is active. */
        ArmRig.Pose p = SCRATCH;
        // Evaluates into the shared SCRATCH pose, which every call overwrites.
        s.eval(t, Float.NaN, 0f, 0f, p, be.envelope());
        if (p.active > 0.5f && s.kind > 3) {
            Vec3 tip = be.toWorld(p.tipX, p.tipY, p.tipZ);
            boolean low = com.melmelix.client.LowPerf.on();
            switch (p.tool) {
                case 2 -> {
                    // Tool 2 gives smoke on about one tick in three, or one in nine in
                    // low-performance mode.
                    if (rnd.nextInt(low ? 9 : 3) == 0)
                        level.addParticle(ParticleTypes.SMOKE,
                                tip.x, tip.y + 0.04, tip.z,
                                (rnd.nextDouble() - 0.5) * 0.01, 0.025,
                                (rnd.nextDouble() - 0.5) * 0.01);
                }
                case 3 -> {
                    // Low-performance mode emits one spark with a one-in-three chance; otherwise
                    // it emits 2 or 3 sparks.
                    int k = low ? (rnd.nextInt(3) == 0 ? 1 : 0)
                            : 2 + rnd.nextInt(2);
                    for (int i = 0; i < k; i++)
                        level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                                tip.x, tip.y, tip.z,
                                (rnd.nextDouble() - 0.5) * 0.18,
                                rnd.nextDouble() * 0.12,
                                (rnd.nextDouble() - 0.5) * 0.18);
                    if (rnd.nextInt(low ? 12 : 4) == 0)
                        level.addParticle(ParticleTypes.SMOKE,
                                tip.x, tip.y + 0.05, tip.z, 0.0, 0.02, 0.0);
                }
                default -> {}
            }
        }
    }

    private static void event(WorkshopArmBlockEntity be,
                              net.minecraft.world.level.Level level,
                              RandomSource rnd, int kind, float x, float y, float z) {
        // `at` is the event point converted from arm-local space. Kinds 4 and 5 play at the arm
        // origin instead.
        Vec3 at = be.toWorld(x, y, z);
        Vec3 o = be.origin();
        switch (kind) {
            case 1 -> {
                // Pitch is uniform in [0.9, 1.1).
                sound(level, at, ArmRegistry.TAP.get(),
                        0.6f, 0.9f + rnd.nextFloat() * 0.2f);
                int k = com.melmelix.client.LowPerf.on() ? 1 : 4;
                for (int i = 0; i < k; i++)
                    level.addParticle(ParticleTypes.CRIT, at.x, at.y, at.z,
                            (rnd.nextDouble() - 0.5) * 0.3, rnd.nextDouble() * 0.2,
                            (rnd.nextDouble() - 0.5) * 0.3);
            }
            // Kind 2 plays the grip sound higher than kind 3, at 1.05 against 0.9.
            case 2, 3 ->
                    sound(level, at, ArmRegistry.GRIP.get(), 0.45f,
                            kind == 2 ? 1.05f : 0.9f);
            case 4 ->
                    sound(level, o, ArmRegistry.SERVO.get(), 0.32f, 0.9f + rnd.nextFloat() * 0.25f);
            case 5 ->
                    sound(level, o, ArmRegistry.TOOL.get(),
                            0.5f, 0.95f + rnd.nextFloat() * 0.1f);
            case 7 -> sound(level, at, ArmRegistry.SERVO.get(), 0.3f, 1.6f);
            // Any kind not listed, including 6, produces nothing.
            default -> {}
        }
    }

    /** Plays a world-fixed block sound at the given position. */
    private static void sound(net.minecraft.world.level.Level level, Vec3 at,
                              net.minecraft.sounds.SoundEvent s, float vol, float pitch) {
        // The final false turns off distance delay, so the sound starts immediately.
        level.playLocalSound(at.x, at.y, at.z, s,
                net.minecraft.sounds.SoundSource.BLOCKS, vol, pitch, false);
    }
}
