/*
 * Plays Titan ambience on the client from the tick handler: looping fountain sounds, daytime bird
 * calls and plaza crowd murmur, plus particle spray over nearby fountains. Each tick onClientTick
 * checks the level and player, updates the SPLASHING map of live fountain loops and counts down
 * the bird and chatter timers held in static fields. A Splash stops itself from its own tick once
 * flagged gone or once the level is not Titan, so the handler only sets the flag and drops the map
 * entry.
 */
package com.melmelix.space.titan.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.titan.TitanCity;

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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client sound bed for Titan City - purely local, so each player hears the city around
 * THEM: one steady fountain loop per nearby fountain, occasional bird calls by day,
 * and faint crowd murmur while they're near the plazas. All gated to Titan.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class TitanAmbience {
    private TitanAmbience() {
    }

    private static final RandomSource RANDOM = RandomSource.create();

    private static final Map<String, SoundEvent> EVENTS = new HashMap<>();

    /**
     * Caches one variable-range SoundEvent per id, so calls made every tick reuse the same
     * instance.
     */
    static SoundEvent event(String id) {
        return EVENTS.computeIfAbsent(id,
                k -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(k)));
    }

    /** Fountains more than 50 blocks out from the city centre. */
    private static List<BlockPos> fountains() {
        // Squared x/z distance from the world origin must exceed 2500; a fountain at x 30, z 40
        // sits exactly at 50 and is dropped.
        return TitanCity.fountains().stream()
                .filter(p -> p.getX() * p.getX() + p.getZ() * p.getZ() > 50 * 50)
                .toList();
    }

    private static final Map<BlockPos, Splash> SPLASHING = new HashMap<>();
    /**
     * Tick countdowns to the next bird or chatter roll; they move only while the handler runs
     * unpaused on Titan.
     */
    private static int nextBird = 60;
    private static int nextChatter = 100;

    /** 1 at full daylight, 0 at deep night. */
    private static float day(Minecraft mc) {
        // The day fraction becomes an angle whose cosine is stretched by 2.5 and lifted by 0.4
        // before clamping: fraction 0 gives 1, 0.25 gives 0.4 and 0.5 gives 0, with plateaus at 1
        // and 0.
        float a = mc.level.getTimeOfDay(1f) * (float) (Math.PI * 2);
        return Mth.clamp(Mth.cos(a) * 2.5f + 0.4f, 0f, 1f);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // This check comes before the pause check, so leaving Titan, losing the level or climbing
        // above y 500 flags every loop to stop even while paused.
        if (mc.level == null || mc.player == null || !TitanCity.isTitan(mc.level)
                || mc.player.getY() > 500) {
            stopAll();
            return;
        }
        if (mc.isPaused()) {
            return;
        }

        boolean outdoors = mc.level.canSeeSky(mc.player.blockPosition().above());
        float day = day(mc);

        double px = mc.player.getX();
        double pz = mc.player.getZ();
        // With no plaza waypoints near stays at Double.MAX_VALUE, which clamps busy to 0.
        double near = Double.MAX_VALUE;
        for (BlockPos p : TitanCity.plazaWaypoints()) {
            near = Math.min(near, Math.hypot(p.getX() - px, p.getZ() - pz));
        }
        // Proximity falls from 1 within 12 blocks of a plaza to 0 at 82, then is scaled from 0.25
        // at night to 1 in full day; 47 blocks in full daylight gives 0.5.
        float busy = (float) Mth.clamp(1.0 - (near - 12.0) / 70.0, 0, 1) * (0.25f + 0.75f * day);

        // Fountain voices: start near a basin, stop a little farther out.
        for (BlockPos f : fountains()) {
            double d = Math.hypot(f.getX() + 0.5 - px, f.getZ() + 0.5 - pz);
            Splash s = SPLASHING.get(f);
            // Starting under 30 blocks and stopping past 36 leaves a band where nothing changes,
            // so a loop does not flicker at one radius; a loop that ended by itself is replaced
            // while in range.
            if (d < 30 && (s == null || s.isStopped())) {
                s = new Splash(event("amb.titan.fountain"), f);
                SPLASHING.put(f, s);
                mc.getSoundManager().play(s);
            } else if (d > 36 && s != null) {
                // The Splash stops itself on its next sound tick; removing the entry lets a fresh
                // one start on return.
                s.gone = true;
                SPLASHING.remove(f);
            }
            // Spray and splash in the basins within 64 blocks.
            if (d < 64) {
                spray(mc, f);
            }
        }

        // Bird calls by day, outdoors only.
        if (--nextBird <= 0) {
            // Rolls come 40 to 199 ticks apart; a call needs open sky and day above 0.3, then
            // passes with probability equal to day.
            nextBird = 40 + RANDOM.nextInt(160);
            if (outdoors && day > 0.3f && RANDOM.nextFloat() < day) {
                double a = RANDOM.nextDouble() * Math.PI * 2;
                double r = 6 + RANDOM.nextDouble() * 16;
                mc.getSoundManager().play(new SimpleSoundInstance(
                        event("amb.titan.bird"), SoundSource.AMBIENT,
                        0.25f + RANDOM.nextFloat() * 0.3f, 0.9f + RANDOM.nextFloat() * 0.25f,
                        RANDOM, px + Math.cos(a) * r, mc.player.getEyeY() + 2 + RANDOM.nextDouble() * 5,
                        pz + Math.sin(a) * r));
                if (RANDOM.nextFloat() < 0.3f) {
                    // A quick reply: three calls in ten pull the next roll in to 8 to 27 ticks.
                    nextBird = 8 + RANDOM.nextInt(20); // call and answer
                }
            }
        }

        // Crowd murmur grows the closer you are to a plaza.
        if (--nextChatter <= 0) {
            nextChatter = 160 + RANDOM.nextInt(260);
            // Needs busy above 0.35, so no murmur when day is near 0; sounds play 4 to 12 blocks
            // away at eye height, quietly.
            if (busy > 0.35f && RANDOM.nextFloat() < busy) {
                double a = RANDOM.nextDouble() * Math.PI * 2;
                double r = 4 + RANDOM.nextDouble() * 8;
                SoundEvent v = RANDOM.nextBoolean()
                        ? SoundEvents.VILLAGER_AMBIENT : SoundEvents.WANDERING_TRADER_AMBIENT;
                mc.getSoundManager().play(new SimpleSoundInstance(v, SoundSource.AMBIENT,
                        0.12f + RANDOM.nextFloat() * 0.1f, 0.85f + RANDOM.nextFloat() * 0.3f,
                        RANDOM, px + Math.cos(a) * r, mc.player.getEyeY(), pz + Math.sin(a) * r));
            }
        }
    }

    /**
     * The fountain's own little weather: falling water over each basin and a
     * dressing of splash at the waterline, client-side only.
     */
    private static void spray(Minecraft mc, BlockPos f) {
        double cx = f.getX() + 0.5;
        double cz = f.getZ() + 0.5;
        // Falling water starts 5.6 blocks above the fountain position, on a ring 0.4 to 1.5 blocks
        // from the basin centre.
        double top = f.getY() + 5.6;
        for (int i = 0; i < 2; i++) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            double r = 0.4 + RANDOM.nextDouble() * 1.1;
            mc.level.addParticle(ParticleTypes.FALLING_WATER,
                    cx + Math.cos(a) * r, top, cz + Math.sin(a) * r, 0, 0, 0);
        }
        // Half the calls add a splash 2.6 to 7.6 blocks out just above the fountain's base.
        if (RANDOM.nextInt(2) == 0) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            double r = 2.6 + RANDOM.nextDouble() * 5;
            mc.level.addParticle(ParticleTypes.SPLASH,
                    cx + Math.cos(a) * r, f.getY() + 0.05, cz + Math.sin(a) * r, 0, 0.05, 0);
        }
        // One call in three adds a splash on a 1.2-block ring, 1.4 below the falling-water start.
        if (RANDOM.nextInt(3) == 0) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            mc.level.addParticle(ParticleTypes.SPLASH,
                    cx + Math.cos(a) * 1.2, top - 1.4, cz + Math.sin(a) * 1.2, 0, 0.08, 0);
        }
    }

    private static void stopAll() {
        for (Splash s : SPLASHING.values()) {
            s.gone = true;
        }
        SPLASHING.clear();
    }

    /** Steady fountain loop pinned to its basin; stops when culled or when leaving Titan. */
    static final class Splash extends AbstractTickableSoundInstance {
        boolean gone;

        Splash(SoundEvent event, BlockPos at) {
            super(event, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            // Loops with no start delay at volume 0.55, 2.5 blocks above the block centre, fading
            // linearly.
            this.looping = true;
            this.delay = 0;
            this.volume = 0.55f;
            this.x = at.getX() + 0.5;
            this.y = at.getY() + 2.5;
            this.z = at.getZ() + 0.5;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            // Also stops when the level goes away or is no longer Titan, even if never flagged.
            if (gone || mc.level == null || !TitanCity.isTitan(mc.level)) {
                stop();
            }
        }
    }
}
