package com.melmelix.quantum.realm.construct.foundry.client;

import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.construct.foundry.FoundryRegistry;
import com.melmelix.quantum.realm.construct.foundry.FoundrySite;
import com.melmelix.quantum.realm.construct.foundry.FoundryState;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * The foundry's client-side ambience: the two continuous loops, the hall's
 * own fog and fog colour, and the random one-shots (clanks, vents, alarm pulses).
 *
 * <p>The loops and the fog fade in with {@link #inside} and scale with
 * reactor {@link FoundryState#power}.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class FoundryAmbience {

    private FoundryAmbience() {}

    /**
     * One shared generator for every random choice here; it also seeds the one-shot sound
     * instances.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    private static Loop hum;
    private static Loop reactor;

    /**
     * Tick countdowns to the next clank and steam one-shot; these are only the first delays after
     * load, later ones are re-rolled.
     */
    private static int nextClank = 80;
    private static int nextSteam = 40;

    /** 0..1 — how far the camera has faded into the hall. Fog and sound read this. */
    private static float inside;

    /** 0..1 — reactor power scaled to unit range: feeds the fog and the loops. */
    private static float power = 1;

    /**
     * Raw test of whether the camera is in the hall, with no fade; it feeds the target for the
     * inside envelope.
     */
    static boolean there(Minecraft mc) {
        if (mc.level == null || mc.player == null || !QuantumRealm.isLevel(mc.level)) return false;
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        return FoundrySite.inFoundry(cam.x, cam.y, cam.z);
    }

    /** Is the camera mostly inside the hall. */
    public static boolean inside() { return inside > 0.5F; }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The envelopes below are updated before the level checks, so they keep easing even on the
        // tick that stops the sounds.
        boolean in = there(mc);

        // One approach step per tick toward the target, so the envelopes
        // fade instead of snapping.
        inside = Mth.approach(inside, in ? 1F : 0F, 0.05F);
        // Power is divided by 100 but not clamped here, so the envelope follows whatever range the
        // state holds; at 0.04 per tick a full swing takes 25 ticks.
        power = Mth.approach(power, FoundryState.power / 100F, 0.04F);

        // Leaving the realm or the world drops the loops at once rather than fading them.
        if (mc.level == null || mc.player == null
                || !QuantumRealm.isLevel(mc.level)) { stop(); return; }
        // While paused the envelopes above still move, but no sounds, loops or particles are
        // touched.
        if (mc.isPaused()) return;

        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();

        // The beds sound while any of the hall's envelope remains, and leave with it.
        if (inside > 0.02F) {
            // A loop that ended itself after fading to silence is replaced with a fresh instance
            // here.
            if (hum == null || hum.isStopped()) {
                hum = new Loop(FoundryRegistry.HUM.get(), 1.0F);
                mc.getSoundManager().play(hum);
            }
            hum.want = 0.45F * inside * power;

            // The reactor loop is only started when the camera is in the reactor, but once running
            // it is kept and faded to zero on leaving.
            boolean deep = FoundrySite.inReactor(cam.x, cam.y, cam.z);
            if (deep && (reactor == null || reactor.isStopped())) {
                reactor = new Loop(FoundryRegistry.REACTOR.get(), 1.0F);
                mc.getSoundManager().play(reactor);
            }
            if (reactor != null) {
                // In phase 3 the loop sounds as if at 0.8 power even while power is still low; for
                // example power 0.1 gives 0.25 + 0.6 * 0.8 = 0.73.
                float starting = FoundryState.phase == 3 ? 0.8F : 0F;
                reactor.want = deep ? 0.25F + 0.6F * Math.max(power, starting) : 0F;
            }
        } else {
            // Outside the threshold the loops are told to fade out; each one stops itself once its
            // volume reaches zero.
            if (hum != null) hum.want = 0F;
            if (reactor != null) reactor.want = 0F;
        }

        // The random layers only exist inside it.
        if (!in) return;

        // Distant industrial clanks: somewhere in the volume, not on you.
        if (--nextClank <= 0) {
            // Next clank lands 120 to 339 ticks later, and the delay is re-rolled even when the
            // clank is skipped for low power.
            nextClank = 120 + RANDOM.nextInt(220);
            if (power > 0.2F) {
                // A random bearing at 14 to 36 blocks horizontally, and 3 below to 7 above the
                // camera.
                double angle = RANDOM.nextDouble() * Math.PI * 2;
                double dist = 14 + RANDOM.nextDouble() * 22;
                play(FoundryRegistry.CLANK.get(),
                        cam.x + Math.cos(angle) * dist,
                        cam.y + RANDOM.nextDouble() * 10 - 3,
                        cam.z + Math.sin(angle) * dist,
                        0.7F * power, 0.6F + RANDOM.nextFloat() * 0.35F);
            }
        }

        // Steam vents near you, occasionally.
        if (--nextSteam <= 0) {
            nextSteam = 60 + RANDOM.nextInt(120);
            // Kind 0 only: steam plays from steam vents alone, within 28 blocks.
            int[] vent = nearestVent(cam, 0, 28);
            if (vent != null) {
                // Vent entries are offsets from the hall origin at x 640, z -4400; +0.5 centres
                // the sound on the block and +1 puts it on top.
                play(FoundryRegistry.STEAM.get(),
                        640 + vent[0] + 0.5,
                        vent[1] + 1,
                        -4400 + vent[2] + 0.5,
                        0.5F, 0.8F + RANDOM.nextFloat() * 0.3F);
            }
        }

        // The lockdown pulse, a little above the camera.
        if (FoundryState.alarm && mc.player.tickCount % 80 == 0) {
            mc.getSoundManager().play(new SimpleSoundInstance(
                    FoundryRegistry.ALARM.get(), SoundSource.AMBIENT, 0.3F, 1.0F, RANDOM,
                    cam.x, cam.y + 6, cam.z));
        }

        particles(mc.level, cam);
    }

    /** Nearest vent within {@code maxDist}, optionally of one {@code kind}. */
    static int[] nearestVent(Vec3 cam, int kind, double maxDist) {
        int[] best = null;
        // Distances stay squared so no square root is needed; a vent exactly at maxDist is
        // excluded.
        double bestD = maxDist * maxDist;
        for (int[] v : FoundrySite.vents()) {
            // A negative kind matches every vent.
            if (kind >= 0 && v[3] != kind) continue;
            double dx = 640 + v[0] + 0.5 - cam.x;
            double dy = v[1] - cam.y;
            double dz = -4400 + v[2] + 0.5 - cam.z;
            double d = dx * dx + dy * dy + dz * dz;
            if (d < bestD) { bestD = d; best = v; }
        }
        return best;
    }

    /** Near-camera particles: drifting ash, and the vents doing their jobs. Purely visual. */
    static void particles(ClientLevel level, Vec3 cam) {
        // Drifting ash around the camera.
        for (int i = 0; i < 2; i++) {
            level.addParticle(RANDOM.nextInt(3) == 0 ? ParticleTypes.ASH : ParticleTypes.WHITE_ASH,
                    cam.x + RANDOM.nextGaussian() * 8,
                    cam.y + RANDOM.nextGaussian() * 4 + 2,
                    cam.z + RANDOM.nextGaussian() * 8,
                    0, -0.01, 0);
        }

        long t = level.getGameTime();
        for (int[] v : FoundrySite.vents()) {
            double x = 640 + v[0] + 0.5;
            double y = v[1] + 0.2;
            double z = -4400 + v[2] + 0.5;
            double dx = x - cam.x, dy = y - cam.y, dz = z - cam.z;
            if (dx * dx + dy * dy + dz * dz > 40 * 40) continue;   // close-range detail
            // Each vent emits on one tick in four, phase-shifted by its position.
            if ((t + v[0] * 3 + v[2]) % 4 != 0) continue;          // stagger so they don't pulse as one
            switch (v[3]) {
                case 0 -> { // steam
                    if (power > 0.1F)
                        level.addParticle(ParticleTypes.CLOUD, x + RANDOM.nextGaussian() * 0.3,
                                y, z + RANDOM.nextGaussian() * 0.3, 0, 0.06 + RANDOM.nextDouble() * 0.04, 0);
                }
                case 1 -> { // exhaust: smoke and the odd spark
                    level.addParticle(ParticleTypes.LARGE_SMOKE, x + RANDOM.nextGaussian() * 0.6,
                            y + 1.5, z + RANDOM.nextGaussian() * 0.6, 0, 0.05, 0);
                    if (RANDOM.nextInt(3) == 0)
                        level.addParticle(ParticleTypes.LAVA, x, y + 0.5, z, 0, 0, 0);
                }
                default -> { // flare
                    if (RANDOM.nextInt(2) == 0)
                        level.addParticle(ParticleTypes.LAVA, x + RANDOM.nextGaussian() * 2,
                                y, z + RANDOM.nextGaussian() * 2, 0, 0, 0);
                    level.addParticle(ParticleTypes.SMALL_FLAME, x + RANDOM.nextGaussian() * 2.5,
                            y + 0.3, z + RANDOM.nextGaussian() * 2.5, 0, 0.03, 0);
                }
            }
        }
    }

    /** A one-shot at an explicit world position. */
    static void play(SoundEvent e, double x, double y, double z, float vol, float pitch) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
                e, SoundSource.AMBIENT, vol, pitch, RANDOM, x, y, z));
    }

    /**
     * Drops the references and flags the loops so they stop on their own next tick; the inside
     * envelope is also reset, so a return fades in from zero.
     */
    static void stop() {
        if (hum != null) { hum.gone = true; hum = null; }
        if (reactor != null) { reactor.gone = true; reactor = null; }
        inside = 0F;
    }

    /**
     * The hall's own fog. The far plane lerps on reactor power and can only
     * tighten the fog already computed; it is blended in by {@link #inside}.
     * Fog in fluids ({@code FogType} not NONE) is left alone.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onFog(ViewportEvent.RenderFog event) {
        // Below 0.01 the hall adds nothing, and the fog is left to other handlers.
        if (inside <= 0.01F) return;
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN
                || event.getType() != FogType.NONE) return;

        // Power 0 gives a 7-block far plane and power 1 gives 96; halfway is 51.5.
        float far = Mth.lerp(power, 7.0F, 96.0F);
        if (FoundryState.alarm) far *= 0.85F;   // the alarm closes it in by 15%
        // The hall can only pull the fog in, never push it beyond what was already computed.
        far = Math.min(event.getFarPlaneDistance(), far);

        // Fade by receding toward the hall's far plane, never by opening the fog up.
        float blended = Mth.lerp(inside, event.getFarPlaneDistance(), far);
        event.setFarPlaneDistance(blended);
        // At full power the near plane sits at 12% of the far plane; at zero it is 0, fog from the
        // camera.
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), blended * Mth.lerp(power, 0F, 0.12F)));
        // Cancelling is needed for the changed distances to take effect; lowest priority plus
        // receiving cancelled events makes this the last word.
        event.setCanceled(true);
    }

    /**
     * The fog's colour inside the hall: a dark grey-blue, pulsing red during
     * the alarm, darkening as power falls, blended in by {@link #inside}.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (inside <= 0.01F) return;
        Camera camera = event.getCamera();
        if (camera.getFluidInCamera() != FogType.NONE) return;
        float r = 0.075F, g = 0.088F, b = 0.110F;
        if (FoundryState.alarm) {
            // Reads the player without a null check; inside is reset to 0 whenever the level or
            // player is missing, so the guard above covers it.
            float pulse = 0.5F + 0.5F * Mth.sin((Minecraft.getInstance().player.tickCount
                    + (float) event.getPartialTick()) * 0.16F);
            r = Mth.lerp(pulse, 0.090F, 0.200F);
            g = 0.030F; b = 0.035F;
        }
        // Power 0 leaves 15% of the colour, power 1 the full colour.
        float k = 0.15F + 0.85F * power;   // a cold reactor fogs nearly black
        // Blend by `inside`, exactly like the far plane.
        event.setRed(Mth.lerp(inside, event.getRed(), r * k));
        event.setGreen(Mth.lerp(inside, event.getGreen(), g * k));
        event.setBlue(Mth.lerp(inside, event.getBlue(), b * k));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // State from one session must not carry into the next world.
        FoundryState.reset();
        stop();
    }

    /** A looping bed that fades in and out by command rather than by distance. */
    static final class Loop extends AbstractTickableSoundInstance {
        float want;
        boolean gone;

        Loop(SoundEvent event, float pitch) {
            super(event, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.volume = 0F;
            this.pitch = pitch;
            // Relative with no attenuation keeps the loop at full level wherever the listener
            // stands.
            this.relative = true;                       // everywhere equally: it is the hall's air, not a place
            this.attenuation = SoundInstance.Attenuation.NONE;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            // Stopped, or the listener has left the realm.
            if (gone || mc.level == null || !QuantumRealm.isLevel(mc.level)) { stop(); return; }
            volume = Mth.approach(volume, want, 0.02F);
            // Only stops once both the heard volume and the target are zero, so a fade-out always
            // finishes first.
            if (volume <= 0F && want <= 0F) stop();
            x = 0; y = 0; z = 0;
        }
    }
}
