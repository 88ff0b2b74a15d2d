/*
 * Drives a client-side red lightning storm inside the realm level. Each client tick, onTick decays
 * the flash and eases intensity toward the storm strength at the camera. It also turns strikes
 * from QuantumStorms into ground-anchored Bolt records, prunes old ones, and spawns motes and
 * sparks around the camera. onStage draws the bolts after particles, using partial-tick age, and
 * onLogout resets the static state that both handlers share.
 */
package com.melmelix.quantum.realm.client;

import com.melmelix.asgard.trial.fx.FxGeom;
import com.melmelix.asgard.trial.fx.client.FxPass;
import com.melmelix.asgard.trial.fx.client.TrialFxArena;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.QuantumShape;
import com.melmelix.quantum.realm.QuantumStorms;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/** The red lightning storm: red forks striking the ground, sky flashes, and a scatter of
 * dark-red motes. Strikes are taken from {@link QuantumStorms} for the camera position and game time. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class QuantumStormClient {

    private QuantumStormClient() {}

    /** Storm intensity at the partial tick. */
    public static float intensity(float partialTick) { return Mth.lerp(partialTick, intensityO, intensity); }

    /** 0..1 flash from recent strikes. */
    public static float flash() { return flash; }

    /**
     * A strike point on the ground, the game tick it was recorded, and a seed taken from the
     * strike's third value that varies its shape.
     */
    private record Bolt(double x, double y, double z, long start, int seed) {}
    private static final List<Bolt> BOLTS = new ArrayList<>();
    /**
     * Bolt lifetime, used by both the pruning in onTick and the age check in onStage.
     */
    private static final int BOLT_TICKS = 10;

    /**
     * intensityO holds the previous tick's value so intensity(pt) can interpolate between ticks.
     */
    private static float intensity, intensityO, flash;
    private static final DustParticleOptions MOTE =
            new DustParticleOptions(new Vector3f(0.95f, 0.16f, 0.10f), 0.9f);
    private static final DustParticleOptions MOTE_DARK =
            new DustParticleOptions(new Vector3f(0.45f, 0.05f, 0.05f), 1.2f);

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        intensityO = intensity;
        // The flash decays every tick, even when paused or outside the realm: 1.0 falls to about
        // 0.14 after six ticks.
        flash *= 0.72f;
        if (level == null || mc.player == null || !QuantumRealm.isLevel(level)) {
            intensity = 0; BOLTS.clear(); return;
        }
        // This runs after the realm check, so leaving still clears state; while paused no bolts
        // are added and intensity holds.
        if (mc.isPaused()) return;

        long t = level.getGameTime();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        float want = QuantumStorms.intensity(cam.x, cam.z, t);
        // Moves at most 0.010 per tick, so a change of 1.0 takes 100 ticks.
        intensity = Mth.approach(intensity, want, 0.010f);

        for (double[] b : QuantumStorms.strikes(cam.x, cam.z, t, 240)) {
            // Strike the actual ground; unloaded chunks fall back to the terrain estimate.
            int ix = (int) Math.floor(b[0]); int iz = (int) Math.floor(b[1]);
            // Shifting right by 4 turns block coordinates into chunk coordinates, e.g. block -1
            // lies in chunk -1.
            int y = level.hasChunk(ix >> 4, iz >> 4)
                    ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, ix, iz)
                    : QuantumShape.groundEstimate(ix, iz) + 1;
            BOLTS.add(new Bolt(b[0], y, b[1], t, (int) b[2]));
            double d = Math.hypot(b[0] - cam.x, b[1] - cam.z);
            // Brightness falls with horizontal distance: 0 blocks gives 1.2, clamped to 1.0; 100
            // blocks gives 0.7; 210 or more gives the 0.15 floor. Math.max keeps the brightest
            // strike.
            flash = Math.max(flash, (float) Mth.clamp(1.2 - d / 200.0, 0.15, 1.0));
        }
        // Also drops bolts whose start lies after the current time, which happens if game time
        // goes backwards.
        BOLTS.removeIf(b -> t - b.start > BOLT_TICKS || t < b.start);

        // Atmosphere: dark motes and the odd arc when a storm is over us.
        if (intensity > 0.05f) {
            // The mote count scales with intensity: at 0.5 that is 5 per tick, or 2 in
            // low-performance mode.
            int n = (int) (intensity * (LowPerf.on() ? 4 : 10));
            for (int i = 0; i < n; i++) {
                // Motes spread over a 32-block square, from 3 below to 11 above the camera.
                double x = cam.x + (level.random.nextDouble() - 0.5) * 32;
                double z = cam.z + (level.random.nextDouble() - 0.5) * 32;
                double y = cam.y + level.random.nextDouble() * 14 - 3;
                level.addParticle(level.random.nextInt(3) == 0 ? MOTE_DARK : MOTE, x, y, z, 0.02, -0.15, 0.01);
            }
            if (level.random.nextFloat() < intensity * 0.4f) {
                level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                        cam.x + (level.random.nextDouble() - 0.5) * 10, cam.y + level.random.nextDouble() * 4,
                        cam.z + (level.random.nextDouble() - 0.5) * 10, 0, 0, 0);
            }
        }
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the AFTER_PARTICLES stage draws, and nothing is drawn when ShaderCompat reports a
        // shadow pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || mc.level == null || BOLTS.isEmpty() || !QuantumRealm.isLevel(mc.level)
                || ShaderCompat.shadowPass()) return;
        float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        boolean low = LowPerf.on();
        TrialFxArena.Batches b = new TrialFxArena.Batches(cam);
        long now = mc.level.getGameTime();
        for (Bolt bolt : BOLTS) {
            // Adding the partial tick smooths the animation between game ticks.
            float age = (now - bolt.start) + pt;
            if (age < 0 || age > BOLT_TICKS) continue;
            // Full brightness for 2 ticks, dims to 0.45 until tick 4, back to 0.9 until tick 6,
            // then fades linearly to 0 at tick 10.
            float flick = age < 2 ? 1.0f : age < 4 ? 0.45f : age < 6 ? 0.9f : Math.max(0f, 1f - (age - 6) / 4f);
            // For a seed of 45, the top is 70 + 15 = 85 blocks above the strike point.
            double top = bolt.y + 70 + (bolt.seed % 30);
            FxGeom.Sink s = b.get(1, 0xFF3A24);
            // A hot red core with a pale seam, and a ring where it hits the ground.
            FxGeom.bolt(s, bolt.x + (bolt.seed % 7 - 3) * 2, top, bolt.z + (bolt.seed % 5 - 2) * 2,
                    bolt.x, bolt.y, bolt.z, age, bolt.seed, 0.90, 1.00, 0xFF3A24, 1.3f * flick, low ? 0 : 4);
            // The pale seam uses the same start, end, age and seed as the core stroke, with a
            // lower weight and 0 for the final argument.
            FxGeom.bolt(s, bolt.x + (bolt.seed % 7 - 3) * 2, top, bolt.z + (bolt.seed % 5 - 2) * 2,
                    bolt.x, bolt.y, bolt.z, age, bolt.seed, 0.30, 1.00, 0xFFE6DC, 1.0f * flick, 0);
            // The ring's size value grows from 2.5 at the strike to 6.5 by tick 10.
            FxGeom.boltRing(s, bolt.x, bolt.y + 0.1, bolt.z, 2.5 + age * 0.4, 0.8,
                    age, bolt.seed + 5, low ? 8 : 14, 0xFF5A3A, 0.8f * flick);
        }
        PoseStack pose = FxPass.begin(event);
        // FxPass.end sits in finally so the pass is closed even if flushing throws.
        try { b.flush(pose, FxPass.buffers()); } finally { FxPass.end(); }
    }

    @SubscribeEvent public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears everything so the next world starts with no bolts, no flash and zero intensity.
        BOLTS.clear(); flash = 0; intensityO = intensity = 0;
    }
}
