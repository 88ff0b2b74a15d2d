package com.melmelix.mischief.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.cinema.client.SceneCamClient;
import com.melmelix.mischief.nyc.NycCity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Urban background sound for the Mischief city: looping traffic and wind
 * beds, random one-shots (horns, cars, buses, the subway, pigeons, sirens,
 * helicopters), and during a portal storm distant explosions and smoke
 * plumes out around the player. Plays only while the player is in the city.
 *
 * <p>Everything is turned down under a roof and while a cinematic plays.
 * Height matters: street shots thin out and slide below the player as they
 * climb, far shots grow more likely, and the traffic bed gives way to wind.</p>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class MischiefAmbience {

    private MischiefAmbience() {
    }

    /**
     * One one-shot with its pick weight, volume, pitch and distance ranges.
     * {@code far} shots play non-positioned; {@code street} shots are held
     * near street level.
     */
    record Shot(String id, float weight, float vol0, float vol1,
                float pitch0, float pitch1, float dist0, float dist1,
                boolean far, boolean street) {

        /**
         * Street preset: pitch varies 0.9 to 1.1 and street is true, so the sound is held at or
         * below street level in play.
         */
        static Shot near(String id, float weight, float vol0, float vol1,
                         float dist0, float dist1) {
            return new Shot(id, weight, vol0, vol1, 0.9F, 1.1F,
                    dist0, dist1, false, true);
        }

        /**
         * Far preset: distances are zero because far shots play non-positioned; far is true and
         * street false, so height raises their weight.
         */
        static Shot far(String id, float weight, float vol0, float vol1) {
            return new Shot(id, weight, vol0, vol1, 0.94F, 1.06F,
                    0.0F, 0.0F, true, false);
        }
    }

    /**
     * Ids may repeat across entries ("amb.nyc.horn" is both near and far); pick bars a repeat by
     * id, so after either horn neither plays next.
     */
    static final List<Shot> SHOTS = List.of(
            // Street noise — fades out as you get high
            Shot.near("amb.nyc.horn", 8.0F, 0.35F, 0.85F, 8.0F, 18.0F),
            Shot.near("amb.nyc.car", 7.0F, 0.35F, 0.75F, 5.0F, 14.0F),
            Shot.near("amb.nyc.bus", 2.0F, 0.35F, 0.6F, 8.0F, 16.0F),
            Shot.near("amb.nyc.subway", 1.5F, 0.35F, 0.6F, 2.0F, 6.0F),
            // Pigeons: positioned, but above the player rather than on the street
            new Shot("amb.brooklyn.pigeons", 2.0F, 0.3F, 0.55F, 0.95F, 1.1F,
                    3.0F, 9.0F, false, false),
            // Far sources — they don't follow you up
            Shot.far("amb.nyc.siren", 2.5F, 0.15F, 0.32F),
            Shot.far("amb.nyc.helicopter", 0.8F, 0.12F, 0.25F),
            Shot.far("amb.nyc.horn", 2.0F, 0.1F, 0.2F));

    /** The wind bed, which swells with height. */
    static final String WIND = "jotun.wind";

    /** Traffic bed + wind layer, each with its base volume. */
    private static final String[][] BEDS = {
            {"amb.nyc.bed_traffic", "0.55"},
            {WIND, "0.16"},
    };

    /**
     * Lazily filled by event(); one SoundEvent per id, reused across plays.
     */
    private static final Map<String, SoundEvent> EVENTS = new HashMap<>();
    /**
     * Keyed by bed id; at most one live Bed per entry in BEDS.
     */
    private static final Map<String, Bed> PLAYING = new HashMap<>();

    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Ticks until the next one-shot; reset to 40 whenever the player leaves, so two seconds pass
     * on re-entry before the first shot.
     */
    private static int nextShot = 40;
    /** Ticks spent outside the city. */
    private static int away;
    /**
     * Empty at start, which matches no shot id, so the first pick has every shot to choose from.
     */
    private static String lastShot = "";

    static SoundEvent event(String id) {
        return EVENTS.computeIfAbsent(id,
                k -> SoundEvent.createVariableRangeEvent(
                        MelmeLixMod.id(k)));
    }

    /** True while the player is in the city. */
    static boolean here(Minecraft mc) {
        return mc.level != null && mc.player != null
                && NycCity.here(mc.player);
    }

    /** 0 near street level → 1 about ninety blocks above it. */
    static float height(Minecraft mc) {
        // Zero until six blocks above the city origin, then linear: 51 blocks up gives (51 - 6) /
        // 90 = 0.5.
        return Mth.clamp(
                (float) (mc.player.getY()
                        - NycCity.origin().getY()
                        - 6.0) / 90.0F,
                0.0F, 1.0F);
    }

    /** Volume factor: quieter without open sky overhead. */
    static float hush(Minecraft mc) {
        float k = 1.0F;
        // Tested one block above the player's feet, so a block directly overhead counts as a roof.
        if (!mc.level.canSeeSky(mc.player.blockPosition().above())) {
            k = 0.4F;
        }
        // A playing cinematic turns everything down further.
        if (SceneCamClient.playing()) {
            k *= 0.6F;
        }
        return k;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused()) {
            return;
        }
        boolean in = here(mc);
        if (!in) {
            // Beds are not stopped here; fadeOut lets each ease down in its own tick and stop
            // itself at silence.
            for (Bed b : PLAYING.values()) {
                b.fadeOut = true;
            }
            // Only finished beds leave the map; fading ones stay so a quick return replaces them
            // rather than doubling up.
            PLAYING.values().removeIf(AbstractTickableSoundInstance::isStopped);
            nextShot = 40;
            // After ten seconds away, let the skyline go.
            if (++away == 200) {
                Skyline.release();
            }
            return;
        }
        away = 0;
        for (String[] b : BEDS) {
            Bed bed = PLAYING.get(b[0]);
            // A fading bed is replaced rather than revived, because fadeOut is never cleared once
            // set.
            if (bed == null || bed.isStopped() || bed.fadeOut) {
                if (bed != null) {
                    bed.stopNow();
                }
                bed = new Bed(event(b[0]), Float.parseFloat(b[1]),
                        b[0].equals(WIND));
                PLAYING.put(b[0], bed);
                mc.getSoundManager().play(bed);
            }
        }

        war(mc);

        if (--nextShot > 0) {
            return;
        }
        // Dense: the city never fully quiets.
        nextShot = 16 + RANDOM.nextInt(50);
        if (RANDOM.nextFloat() < 0.12F) {
            nextShot += 60 + RANDOM.nextInt(80);
        }

        Shot shot = pick(height(mc));
        // Null only when every remaining weight is zero, for example if a storm and height zero
        // out all candidates.
        if (shot != null) {
            play(mc, shot);
        }
    }

    /** Weighted pick that never plays the same id twice running. */
    private static Shot pick(float up) {
        float total = 0.0F;
        for (Shot sh : SHOTS) {
            if (!sh.id().equals(lastShot)) {
                total += weight(sh, up);
            }
        }
        // r lies in [0, total); subtracting weights in list order lands on the shot whose share
        // covers r.
        float r = RANDOM.nextFloat() * total;
        for (Shot sh : SHOTS) {
            if (sh.id().equals(lastShot)) {
                continue;
            }
            r -= weight(sh, up);
            if (r <= 0.0F) {
                lastShot = sh.id();
                return sh;
            }
        }
        // Also reached when float rounding leaves r just above zero after the last candidate.
        return null;
    }

    /** Up high the street falls away and the empty air opens up. */
    private static float weight(Shot sh, float up) {
        // The subway is only heard down at street level.
        if (sh.id().equals("amb.nyc.subway") && up > 0.05F) {
            return 0.0F;
        }
        // In a storm the near sounds die down and the siren takes over.
        float storm = PortalSky.storm();
        // At full height street weights keep 30% and other shots double: a horn at 8.0 becomes
        // 2.4.
        float w = sh.street()
                ? sh.weight() * (1.0F - 0.7F * up)
                : sh.weight() * (1.0F + up);
        if (sh.id().equals("amb.nyc.siren")) {
            // A full storm makes the siren five times as likely, before the height factor is
            // applied to it.
            return w * (1.0F + 4.0F * storm);
        }
        // Non-far shots, pigeons included, lose up to 85% in a storm; far shots are left as set by
        // height.
        return sh.far() ? w : w * (1.0F - 0.85F * storm);
    }

    // ── The war, during a storm ───────────────────────────────────

    /** Live fires around the player: [x, z] each. */
    private static final List<double[]> FIRES = new ArrayList<>();
    private static int nextBoom = 60;
    private static int nextFire;

    private static void war(Minecraft mc) {
        float storm = PortalSky.storm();
        if (storm < 0.2F) {
            FIRES.clear();            // the storm ended, so did the fires
            return;
        }
        // Keep five or six fires burning 50 to 190 blocks out, replacing the
        // oldest now and then.
        if (--nextFire <= 0 || FIRES.size() < 5) {
            nextFire = 400 + RANDOM.nextInt(400);
            if (FIRES.size() >= 6) {
                // List order is insertion order, so index 0 is always the oldest fire.
                FIRES.remove(0);      // one goes out
            }
            double a = RANDOM.nextDouble() * Math.PI * 2.0;
            double d = 50.0 + RANDOM.nextDouble() * 140.0;
            FIRES.add(new double[]{mc.player.getX() + Math.cos(a) * d,
                    mc.player.getZ() + Math.sin(a) * d});
        }

        // Every third tick each loaded fire sends up a smoke plume.
        if (mc.level.getGameTime() % 3L == 0L) {
            for (double[] f : FIRES) {
                int x = (int) Math.floor(f[0]);
                int z = (int) Math.floor(f[1]);
                // Y 64 is only used to find the column; loaded chunks are checked because the
                // heightmap of an unloaded one is not usable.
                if (!mc.level.hasChunkAt(new BlockPos(x, 64, z))) {
                    continue;                    // chunk not loaded
                }
                int y = mc.level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING, x, z);
                mc.level.addAlwaysVisibleParticle(
                        ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                        true, f[0] + RANDOM.nextGaussian() * 1.2, y + 0.5,
                        f[1] + RANDOM.nextGaussian() * 1.2, 0.0,
                        0.07 + RANDOM.nextDouble() * 0.04, 0.0);
            }
        }

        // Strikes come faster the stronger the storm.
        if (--nextBoom > 0) {
            return;
        }
        // Divisor runs from 0.7 at storm 0.2 to 1.5 at storm 1: a roll of 120 gives 171 ticks at
        // 0.2 and 80 at full storm.
        nextBoom = (int) ((50 + RANDOM.nextInt(140)) / (0.5F + storm));
        // A random bearing, 70 to 230 blocks out.
        double a = RANDOM.nextDouble() * Math.PI * 2.0;
        double d = 70.0 + RANDOM.nextDouble() * 160.0;
        double x = mc.player.getX() + Math.cos(a) * d;
        double z = mc.player.getZ() + Math.sin(a) * d;
        // Distant and muffled, scaled by the storm.
        float vol = between(0.12F, 0.3F) * hush(mc) * storm;
        mc.getSoundManager().play(new SimpleSoundInstance(
                SoundEvents.GENERIC_EXPLODE.value().getLocation(),
                SoundSource.AMBIENT, vol, between(0.45F, 0.75F),
                RANDOM, false, 0, SoundInstance.Attenuation.NONE,
                0.0, 0.0, 0.0, true));
        // An explosion on the ground where the strike lands, if loaded.
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // The sound plays wherever the strike lands; only the visible blast needs a loaded chunk.
        if (mc.level.hasChunkAt(new BlockPos(bx, 64, bz))) {
            int y = mc.level.getHeight(
                    Heightmap.Types.MOTION_BLOCKING, bx, bz);
            mc.level.addAlwaysVisibleParticle(
                    ParticleTypes.EXPLOSION_EMITTER,
                    true, x, y + 1.0, z, 0.0, 0.0, 0.0);
        }
    }

    private static float between(float a, float b) {
        return a + RANDOM.nextFloat() * (b - a);
    }

    private static void play(Minecraft mc, Shot sh) {
        float vol = between(sh.vol0(), sh.vol1()) * hush(mc);
        float pitch = between(sh.pitch0(), sh.pitch1());
        SoundEvent ev = event(sh.id());

        if (sh.far()) {
            mc.getSoundManager().play(new SimpleSoundInstance(
                    ev.getLocation(), SoundSource.AMBIENT, vol, pitch,
                    RANDOM, false, 0, SoundInstance.Attenuation.NONE,
                    0.0, 0.0, 0.0, true));
            return;
        }
        double a = RANDOM.nextDouble() * Math.PI * 2.0;
        double d = between(sh.dist0(), sh.dist1());
        double x = mc.player.getX() + Math.cos(a) * d;
        double z = mc.player.getZ() + Math.sin(a) * d;
        // Street shots come from no higher than just above street level, so
        // as you rise they slide under your feet. Other shots (pigeons)
        // float a little above you.
        double y = sh.street()
                ? Math.min(mc.player.getEyeY(),
                    NycCity.origin().getY() + 1.5)
                : mc.player.getEyeY() + between(1.0F, 4.0F);
        mc.getSoundManager().play(new SimpleSoundInstance(
                ev, SoundSource.AMBIENT, vol, pitch, RANDOM, x, y, z));
    }

    /**
     * One gently-breathing looping layer. Its volume drifts slowly at random
     * and eases toward a target set by height, hush and storm.
     */
    static final class Bed extends AbstractTickableSoundInstance {

        final float base;
        /** The wind layer: louder the higher the player is. */
        final boolean high;
        boolean fadeOut;
        private float level;
        private float drift = 0.8F;
        private float driftTarget = 0.8F;
        private int nextDrift;

        Bed(SoundEvent event, float base, boolean high) {
            super(event, SoundSource.AMBIENT,
                    SoundInstance.createUnseededRandom());
            this.base = base;
            this.high = high;
            this.looping = true;
            this.delay = 0;
            // Starts near silent and rises via level; volume is held above zero, which keeps the
            // looping sound from being dropped before it fades in.
            this.volume = 0.001F;
            // Relative with no attenuation, so the bed sits on the listener wherever they move.
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.nextDrift = 100 + RANDOM.nextInt(200);
        }

        void stopNow() {
            super.stop();
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.level == null) {
                stop();
                return;
            }
            if (--nextDrift <= 0) {
                driftTarget = 0.6F + RANDOM.nextFloat() * 0.4F;
                nextDrift = 200 + RANDOM.nextInt(300);
            }
            // 0.002 per tick: a full swing from 0.6 to 1.0 takes 200 ticks, ten seconds.
            drift = Mth.approach(drift, driftTarget, 0.002F);

            float up = height(mc);
            // Wind swells up high; traffic thins out by up to 45%. A storm
            // turns the beds down.
            float storm = PortalSky.storm();
            // Wind runs 0.3 to 1.0 of base with height; traffic runs 1.0 down to 0.55. A full
            // storm keeps only 35% of either.
            float target = (fadeOut || !here(mc)) ? 0.0F
                    : drift * hush(mc) * (high ? 0.3F + 0.7F * up
                            : 1.0F - 0.45F * up) * (1.0F - 0.65F * storm);
            level = Mth.approach(level, target, 0.02F);   // ~2.5s breath
            this.volume = Math.max(0.001F, level * base);

            // Stops only once level has fully reached zero, so the fade-out finishes before the
            // sound ends.
            if ((fadeOut || !here(mc)) && level <= 0.0F) {
                stop();
            }
        }
    }
}
