/*
 * On each client tick while the player is in Jotunheim, one Wind loop is kept running, and a new
 * one is started when the last stopped or the sound manager no longer reports it active. A
 * countdown triggers a far roar at a random bearing around the player. Wind eases its own volume
 * toward a target set by sky exposure and scene playback. Once the player is outside Jotunheim and
 * the volume is near zero, it stops itself, so leaving fades the bed out instead of cutting it.
 */
package com.melmelix.pointbreak.jotun.client;

import com.melmelix.cinema.client.SceneCamClient;
import com.melmelix.pointbreak.jotun.JotunRegistry;
import com.melmelix.pointbreak.jotun.Jotunheim;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Jotunheim ambience: a looping wind bed, quieter under cover, and
 * occasional distant roars around the player.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class JotunAmbience {

    private JotunAmbience() {}

    /**
     * Shared by the roar timing and positions and by each Wind instance.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * The current bed. A stopped one is replaced, never restarted.
     */
    private static Wind wind;
    /**
     * Ticks until the next roar. The first roar after arriving comes 400 ticks in.
     */
    private static int nextRoar = 400;

    /**
     * Used both by the tick handler and by Wind.tick. The null checks run before Jotunheim.here
     * reads the player.
     */
    static boolean here(Minecraft mc) {
        return mc.level != null && mc.player != null && Jotunheim.here(mc.player);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!here(mc)) {
            // Resetting means a return to Jotunheim waits the full 400 ticks again. The wind is
            // not stopped here; it fades out through its own tick.
            nextRoar = 400;
            return;
        }
        // The isActive check also replaces a wind that the sound manager dropped without marking
        // it stopped.
        if (wind == null || wind.isStopped()
            || !mc.getSoundManager().isActive(wind)) {
            wind = new Wind();
            mc.getSoundManager().play(wind);
        }

        // Far roars: 28 blocks off in a random direction, with randomized volume and pitch.
        if (--nextRoar <= 0) {
            // The next gap is 500 to 1399 ticks.
            nextRoar = 500 + RANDOM.nextInt(900);
            double a = RANDOM.nextDouble() * Math.PI * 2.0;
            double x = mc.player.getX() + Math.cos(a) * 28.0;
            double z = mc.player.getZ() + Math.sin(a) * 28.0;
            // Volume is 0.35 to 0.55 and pitch 0.55 to 0.75, placed 4 blocks above the player's
            // height.
            mc.getSoundManager().play(new SimpleSoundInstance(
                JotunRegistry.ROAR.get(), SoundSource.AMBIENT,
                0.35f + RANDOM.nextFloat() * 0.2f,
                0.55f + RANDOM.nextFloat() * 0.2f,
                RANDOM, x, mc.player.getY() + 4.0, z));
        }
    }

    /** Continuous wind bed: loops while inside, volume eased by sky exposure. */
    static final class Wind extends AbstractTickableSoundInstance {
        /**
         * The smoothed volume, starting at 0.
         */
        private float level;

        Wind() {
            super(JotunRegistry.WIND.get(), SoundSource.AMBIENT, RANDOM);
            this.looping = true;
            this.delay = 0;
            this.volume = 0.01f;
            // Relative with no attenuation, so the wind sounds the same wherever the player
            // stands.
            this.relative = true;
            this.attenuation = Attenuation.NONE;
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            boolean in = here(mc);
            float want = 0f;
            if (in) {
                // The check uses the block above the player's feet: 0.75 under open sky, 0.30
                // under cover. A playing scene cuts this by 40%, for example to 0.45.
                want = mc.level.canSeeSky(mc.player.blockPosition().above())
                    ? 0.75f : 0.30f; // quieter under cover
                if (SceneCamClient.playing()) want *= 0.6f;
            }
            // Each tick closes 4% of the gap, so rising from 0 toward 0.75 reaches 0.03 after one
            // tick.
            level += (want - level) * 0.04f;
            this.volume = Math.max(0f, level);
            // The sound stops only once out of Jotunheim and below 0.01, which makes leaving a
            // gradual fade.
            if (!in && level < 0.01f) stop();
        }
    }
}
