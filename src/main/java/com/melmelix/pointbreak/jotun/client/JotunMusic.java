/*
 * Plays the Jotunheim score with static state: at most one current Loop, plus a pending loop cue
 * and delay. cue() fades the score out, switches loops, or plays a stinger and schedules a loop
 * after it. A replaced loop is dropped from the static field but keeps fading in the sound
 * manager, so old and new overlap as a crossfade. onTick starts pending loops, keeps vanilla music
 * off, and fades the score when the world is gone or the player has been outside Jotunheim for 60
 * ticks. Logout fades it at once.
 */
package com.melmelix.pointbreak.jotun.client;

import com.melmelix.pointbreak.jotun.JotunRegistry;
import com.melmelix.pointbreak.jotun.Jotunheim;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Jotunheim score: cued music loops and stingers, crossfaded, and faded out
 * when the player leaves Jotunheim, the world goes away, or on logout.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class JotunMusic {

    /**
     * A master multiplier on both the loop levels and the stinger volume.
     */
    private static final float VOLUME = 0.8f;

    private static Loop loop;
    /**
     * pendingCue is the loop to start after a stinger (0 for none), pendingIn the ticks left
     * before it, and away the consecutive ticks spent outside Jotunheim.
     */
    private static int pendingCue;
    private static int pendingIn;
    private static int away;

    private JotunMusic() {}

    /** One relative, non-repositioning music loop. */
    static final class Loop extends AbstractTickableSoundInstance {
        final int cue;
        /**
         * Starts near silent and rises by 0.025 per tick until it reaches 1, about 40 ticks to
         * full.
         */
        private float level = 0.02f;
        private boolean fading;
        private float fadeStep = 0.025f;

        Loop(SoundEvent event, int cue) {
            super(event, SoundSource.MUSIC, SoundInstance.createUnseededRandom());
            this.cue = cue;
            this.looping = true;
            this.delay = 0;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.x = 0.0;
            this.y = 0.0;
            this.z = 0.0;
            this.volume = level * VOLUME;
        }

        void fade(float step) {
            this.fading = true;
            this.fadeStep = step;
        }

        @Override
        public void tick() {
            if (fading) {
                // The level drops by fadeStep each tick. From 1 at a step of 0.03 it reaches zero
                // and stops on the 34th tick.
                level -= fadeStep;
                if (level <= 0.0f) {
                    stop();
                    return;
                }
            } else {
                level = Math.min(1.0f, level + 0.025f);
            }
            // The floor of 0.001 keeps the volume above zero while the loop is still playing.
            this.volume = Math.max(0.001f, level * VOLUME);
        }
    }

    /** Plays the given cue: 0 fades out, 1-3 start a loop, 10-14 play a stinger. */
    public static void cue(int cue) {
        Minecraft mc = Minecraft.getInstance();
        // Any cue resets the away count.
        away = 0;
        switch (cue) {
            case 0 -> {
                fade(0.020f);
                pendingCue = 0;
            }
            case 1, 2, 3 -> startLoop(cue);
            // The arguments are the stinger, the loop cue to follow, the delay in ticks, and the
            // fade step for the current bed.
            case 10 -> lead(JotunRegistry.STING_ARRIVE.get(), 1, 120, 0.05f);
            case 11 -> lead(JotunRegistry.STING_BEAST.get(), 2, 60, 0.08f);
            case 12 -> lead(JotunRegistry.STING_KING.get(), 3, 90, 0.06f);
            case 13 -> {
                // Stinger with no loop after it.
                lead(JotunRegistry.STING_ODIN.get(), 0, 0, 0.10f);
            }
            case 14 -> lead(JotunRegistry.STING_WIN.get(), 1, 110, 0.08f);
            default -> {}
        }
        // Silence the vanilla score under ours.
        if (mc.player != null && cue != 0) mc.getMusicManager().stopPlaying();
    }

    /** Stinger over the fading bed; the next loop starts after {@code in} ticks. */
    private static void lead(SoundEvent sting, int next, int in, float fade) {
        // The bed fades first. The stinger plays once, relative at the origin with no attenuation,
        // before the follow-up loop is scheduled.
        fade(fade);
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
            sting.getLocation(), SoundSource.MUSIC, VOLUME, 1.0f,
            SoundInstance.createUnseededRandom(), false, 0,
            SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true));
        pendingCue = next;
        pendingIn = in;
    }

    private static void startLoop(int cue) {
        pendingCue = 0;
        // If the same cue is already playing, the loop is kept running instead of being restarted.
        if (loop != null && loop.cue == cue && !loop.isStopped() && !loop.fading) return;
        fade(0.03f);
        // Cue 2 is the beast theme and 3 the king theme; 1 and any other value pick the raid
        // theme.
        SoundEvent e = cue == 2 ? JotunRegistry.MUSIC_BEAST.get()
            : cue == 3 ? JotunRegistry.MUSIC_KING.get() : JotunRegistry.MUSIC_RAID.get();
        loop = new Loop(e, cue);
        Minecraft.getInstance().getSoundManager().play(loop);
    }

    private static void fade(float step) {
        if (loop != null) {
            loop.fade(step);
            // Dropping the reference detaches the loop, which keeps ticking until its own level
            // reaches zero.
            loop = null;
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no loop and nothing pending the handler does nothing, so away only counts while the
        // score is active.
        if (loop == null && pendingCue == 0) return;
        if (mc.player == null || mc.level == null) {
            // With no player or world, a step of 0.2 silences a full loop within 5 ticks.
            fade(0.2f);
            pendingCue = 0;
            return;
        }

        // Start the loop a stinger was leading into once its delay runs out.
        if (pendingCue != 0 && --pendingIn <= 0) startLoop(pendingCue);

        // Keep vanilla music off while the score plays.
        mc.getMusicManager().stopPlaying();

        // Any tick back in Jotunheim resets the count to 0.
        away = Jotunheim.here(mc.player) ? 0 : away + 1;
        if (away >= 60) { // outside Jotunheim for 60 ticks
            // away is not reset, so this repeats every tick while outside. fade() does nothing
            // once loop is null.
            fade(0.03f);
            pendingCue = 0;
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // A step of 1.0 takes any level of 1 or less to zero, so the loop stops on its next tick.
        fade(1.0f);
        pendingCue = 0;
    }
}
