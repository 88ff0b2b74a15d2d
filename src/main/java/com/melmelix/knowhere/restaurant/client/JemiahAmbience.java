package com.melmelix.knowhere.restaurant.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.cinema.client.SceneCamClient;
import com.melmelix.knowhere.KnowhereAcoustics;
import com.melmelix.knowhere.life.client.KnowhereMusic;
import com.melmelix.knowhere.restaurant.JemiahSpots;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** The Jemiah's ambience: three looping beds (diners, kitchen, music) whose
 *  levels follow the zone the camera is in, plus random one-shots played at
 *  tables, the bar counter or hotspots when the listener is close by.
 *
 *  The zone is decided by `KnowhereAcoustics.jemiahZone`; outside the room the
 *  beds follow `KnowhereAcoustics.jemiahLeak`. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class JemiahAmbience {

    private JemiahAmbience() {
    }

    /** Distance from the Jemiah within which the beds play. */
    private static final double NEAR = 18.0;

    private static final RandomSource RANDOM = RandomSource.create();

    private static final Map<String, SoundEvent> EVENTS = new HashMap<>();

    // ── The beds ──────────────────────────────────────────────────
    /** Diners talking. */
    private static final String DINERS = "jemiah.amb.bed_diners";
    /** The kitchen. */
    private static final String KITCHEN = "jemiah.amb.bed_kitchen";
    /** Background music. */
    private static final String MUSIC = "jemiah.amb.bed_music";

    // ── The one-shots ─────────────────────────────────────────────
    /** A one-shot sound; `where` is 0 for a dining table, 1 for the bar
     *  counter, 2 for a hotspot. Gaps are in ticks. */
    private record Shot(String id, int where, int gap0, int gap1,
                        float vol0, float vol1, float pitch0, float pitch1) {
    }

    private static final Shot[] SHOTS = {
            new Shot("jemiah.amb.cutlery", 0, 10, 36, 0.22F, 0.50F, 0.92F, 1.12F),
            new Shot("jemiah.amb.glass", 0, 60, 160, 0.25F, 0.50F, 0.94F, 1.08F),
            new Shot("jemiah.amb.glass", 1, 80, 200, 0.25F, 0.45F, 0.94F, 1.06F),
            new Shot("jemiah.amb.laugh", 0, 140, 420, 0.35F, 0.65F, 0.92F, 1.08F),
            new Shot("jemiah.amb.chair", 0, 200, 560, 0.25F, 0.45F, 0.90F, 1.10F),
            new Shot("jemiah.amb.pour", 1, 240, 600, 0.30F, 0.45F, 0.95F, 1.05F),
            new Shot("jemiah.amb.clatter", 2, 50, 170, 0.45F, 0.85F, 0.92F, 1.08F),
    };
    private static final int[] NEXT = new int[SHOTS.length];

    private static SoundEvent event(String id) {
        // Sound events are created once per id and cached, so repeated plays reuse the same
        // instance.
        return EVENTS.computeIfAbsent(id,
                k -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(k)));
    }

    // ── The loops ────────────────────────────────────────────────
    /** A non-positional looping bed that eases its volume toward a target and
     *  stops itself once faded out. */
    static final class Bed extends AbstractTickableSoundInstance {
        final float base;
        float target;
        boolean fadeOut;
        int age;
        int waited;
        private float level;

        Bed(SoundEvent event, SoundSource source, float base) {
            super(event, source, SoundInstance.createUnseededRandom());
            this.base = base;
            // Starts nearly silent and is made relative with no attenuation, so it plays at the
            // listener at every position. The level is raised by tick.
            this.looping = true;
            this.delay = 0;
            this.volume = 0.001F;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
        }

        void end() {
            stop();
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.level == null) {
                stop();
                return;
            }
            age++;
            // Level moves at most 0.025 per tick, so a full fade from 1 to 0 takes 40 ticks.
            level = Mth.approach(level, target, 0.025F);
            // Never exactly zero, presumably so the sound engine keeps a live bed from being
            // culled as silent.
            volume = Math.max(0.001F, level * base);
            // Stops only once a requested fade has reached zero. A bed merely targeted at zero
            // keeps looping quietly.
            if (fadeOut && level <= 0.0F) {
                stop();
            }
        }
    }

    private static Bed diners;
    private static Bed kitchen;
    private static Bed music;

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            stopAll();
            return;
        }
        if (mc.isPaused()) {
            return;
        }
        Vec3 ear = mc.gameRenderer.getMainCamera().getPosition();
        // Beds are wanted only in Knowhere within NEAR blocks of the Jemiah. Everything else eases
        // toward zero and then stops.
        boolean here = KnowhereMusic.inKnowhere()
                && JemiahSpots.near(ear.x, ear.y, ear.z, NEAR);

        // Where the camera is decides the target level of each bed.
        float dTarget = 0.0F;
        float kTarget = 0.0F;
        float mTarget = 0.0F;
        if (here) {
            switch (KnowhereAcoustics.jemiahZone(ear.x, ear.y, ear.z)) {
                case 1 -> {
                    // Kitchen rises the closer you are to the pass.
                    double pass = Math.hypot(
                            ear.x - -27.5, ear.z - -33.5);
                    dTarget = 1.00F;
                    kTarget = 0.10F + 0.30F * (float) Mth.clamp(
                            1.0 - pass / 9.0, 0, 1);
                    mTarget = 1.00F;
                }
                case 2 -> {
                    dTarget = 0.30F;
                    kTarget = 1.00F;
                    mTarget = 0.22F;
                }
                case 3 -> {
                    dTarget = 0.70F;
                    kTarget = 0.60F;
                    mTarget = 0.60F;
                }
                default -> {
                    // Outside: scaled by how much sound leaks out to here.
                    float leak = (float) KnowhereAcoustics.jemiahLeak(ear.x, ear.y, ear.z);
                    dTarget = leak;
                    kTarget = leak * 0.20F;
                    mTarget = leak;
                }
            }
            // Duck everything while a scene is playing.
            float hush = SceneCamClient.playing() ? 0.60F : 1.00F;
            dTarget *= hush;
            kTarget *= hush;
            mTarget *= hush;
        }

        // Each bed's handle is reassigned every tick because keep may drop a dead one or create a
        // new one.
        diners = keep(mc, diners, DINERS, 0.55F, SoundSource.AMBIENT, dTarget, here);
        kitchen = keep(mc, kitchen, KITCHEN, 0.50F, SoundSource.AMBIENT, kTarget, here);
        music = keep(mc, music, MUSIC, 0.32F, SoundSource.RECORDS, mTarget, here);

        // One-shot countdowns only tick while the listener is within 6 blocks, so they pause
        // rather than run down while away.
        if (!here || !JemiahSpots.near(ear.x, ear.y, ear.z, 6.0)) {
            return; // one-shots only play close by
        }

        for (int i = 0; i < SHOTS.length; i++) {
            // Every entry starts at 0, so each shot fires on the first close tick and then waits
            // gap0..gap1 ticks inclusive. For example, cutlery waits 10 to 36 ticks. gap1 must not
            // be below gap0, or nextInt gets a non-positive bound.
            if (--NEXT[i] <= 0) {
                Shot s = SHOTS[i];
                NEXT[i] = s.gap0() + RANDOM.nextInt(s.gap1() - s.gap0() + 1);
                play(mc, s);
            }
        }
    }

    /** Keeps a bed going while it's wanted and fades it out when it isn't.
     *  A bed that stopped or is no longer active is forgotten so it starts
     *  fresh next time. */
    private static Bed keep(Minecraft mc, Bed bed, String id, float base,
                            SoundSource source, float target, boolean wanted) {
        // The wait count gives the sound manager 40 ticks to start the bed before an inactive one
        // is treated as dead and replaced.
        if (bed != null && (bed.isStopped()
                || (++bed.waited > 40 && !mc.getSoundManager().isActive(bed)))) {
            bed = null;
        }
        if (!wanted) {
            if (bed != null) {
                bed.target = 0.0F;
                bed.fadeOut = true;
            }
            return bed;
        }
        if (bed != null) {
            // A bed fading out is revived in place instead of restarting, which avoids a gap when
            // the player steps back in.
            bed.fadeOut = false;
        } else {
            bed = new Bed(event(id), source, base);
            mc.getSoundManager().play(bed);
        }
        bed.target = target;
        return bed;
    }

    private static void stopAll() {
        for (Bed b : new Bed[]{diners, kitchen, music}) {
            if (b != null) {
                b.end();
            }
        }
        // Cleared so the next world starts new beds rather than reusing stopped ones.
        diners = kitchen = music = null;
    }

    private static float between(float a, float b) {
        return a + RANDOM.nextFloat() * (b - a);
    }

    private static void play(Minecraft mc, Shot s) {
        double x;
        double y;
        double z;
        switch (s.where()) {
            case 1 -> {
                double[] c = JemiahSpots.BAR_COUNTER[RANDOM.nextInt(JemiahSpots.BAR_COUNTER.length)];
                x = c[0] - 0.3;
                y = c[1] + 0.1;
                z = c[2] + between(-0.4F, 0.4F);
            }
            case 2 -> {
                double[] h = JemiahSpots.HOTSPOTS[RANDOM.nextInt(JemiahSpots.HOTSPOTS.length)];
                x = h[0] + between(-1.5F, 1.5F);
                y = h[1];
                z = h[2] + between(0.0F, 2.5F);
            }
            default -> {
                JemiahSpots.Table tb = JemiahSpots.TABLES[RANDOM.nextInt(JemiahSpots.TABLES.length)];
                x = tb.x() + 0.5 + between(-0.8F, 0.8F);
                // Table one-shots share a fixed height. Only x and z come from the table, offset
                // to the block centre plus jitter of up to 0.8.
                y = 125.9;
                z = tb.z() + 0.5 + between(-0.8F, 0.8F);
            }
        }
        mc.getSoundManager().play(new SimpleSoundInstance(event(s.id()), SoundSource.AMBIENT,
                between(s.vol0(), s.vol1()), between(s.pitch0(), s.pitch1()), RANDOM, x, y, z));
    }
}
