package com.melmelix.flashback.hellfire.finale.client;

import com.melmelix.flashback.hellfire.finale.FinaleRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side looping music for the Finale. Cues rise and fade rather than cutting,
 * and the vanilla MusicManager is kept silent while a cue plays.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class FinaleMusic {

    private FinaleMusic() {
    }

    /** Output level of the Finale cue. */
    private static final float VOLUME = 0.85f;

    /** Ticks without a cue tolerated, 12 seconds, before the music fades out. */
    private static final int WATCHDOG = 240;

    /** The loop playing and the ticks since the last cue. */
    private static Loop loop;
    private static int quiet;

    /** Highest track number; track 13 is the Carter ambience. */
    public static final int TRACKS = 13;

    /** The rising cue for {@code track}, looping and fading to silence. */
    static final class Loop extends AbstractTickableSoundInstance {

        /** The track being played. */
        final int track;

        /**
         * Starts at 0.05, not zero, so the first ticks are audible and a fade from a fresh loop
         * ends quickly.
         */
        private float level = 0.05f;

        /** Nonzero while fading out. */
        private float fadeStep;

        private final float rise;

        Loop(SoundEvent event, int track, SoundSource source, float rise) {
            super(event, source, SoundInstance.createUnseededRandom());
            this.track = track;
            this.rise = rise;
            this.looping = true;
            this.delay = 0;
            // Relative at the origin with no attenuation keeps the cue at the same loudness
            // wherever the player moves.
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.x = 0;
            this.y = 0;
            this.z = 0;
            this.volume = level * VOLUME;
        }

        /** Begin fading out at {@code step} per tick. */
        void fade(float step) {
            this.fadeStep = step;
        }

        /** Whether the cue is fading out. */
        boolean fading() {
            return fadeStep > 0;
        }

        @Override
        public void tick() {
            if (fadeStep > 0) {
                level -= fadeStep;
                if (level <= 0) {
                    // The loop stops itself here; fadeOut has already dropped the static
                    // reference.
                    stop();
                    return;
                }
            } else {
                level = Math.min(1f, level + rise);
            }
            // Floored above zero so a quiet step does not read as silent before stop is reached.
            this.volume = Math.max(0.001f, level * VOLUME);
        }
    }

    /**
     * Cue a track. The same track already playing is left alone; any other fades the
     * current loop out and starts the new one rising. A track out of range (such as 0)
     * only fades the current loop out.
     */
    public static void cue(int track) {
        quiet = 0;
        // Any track of 8 or above, playing or cued, halves the fade-out speed to 0.025 per tick;
        // below 8 on both sides the old loop drops from full in 20 ticks.
        float rise = track < 8 && (loop == null || loop.track < 8)
                ? 0.05f : 0.025f;
        if (track <= 0 || track > TRACKS) {
            fadeOut(rise);
            return;
        }
        // A loop that is stopped or already fading does not count as playing, so cueing its track
        // again starts a fresh loop.
        if (loop != null && loop.track == track && !loop.isStopped() && !loop.fading()) {
            return; // The same song continues.
        }
        // The old loop is released before the new one is built, so both can sound at once while
        // one falls and the other rises.
        fadeOut(rise);

        var hold = switch (track) {
            case 1 -> FinaleRegistry.MUSIC_1;
            case 2 -> FinaleRegistry.MUSIC_2;
            case 3 -> FinaleRegistry.MUSIC_3;
            case 4 -> FinaleRegistry.GRESSIL_1;
            case 5 -> FinaleRegistry.GRESSIL_2;
            case 6 -> FinaleRegistry.ABIGOR_1;
            case 7 -> FinaleRegistry.ABIGOR_2;
            case 8 -> FinaleRegistry.MUSIC_TRANSFORM;
            case 9 -> FinaleRegistry.MUSIC_RIDE;
            case 10 -> FinaleRegistry.MUSIC_SAN_VENGANZA;
            case 11 -> FinaleRegistry.MUSIC_WALLOW_CALM;
            case 12 -> FinaleRegistry.MUSIC_WALLOW_PULL;
            // Only track 13 reaches this branch, since out-of-range values returned above.
            default -> FinaleRegistry.AMB_CARTER;
        };
        var cue = hold.get();
        // The last track is ambience, not a record.
        loop = new Loop(cue, track,
                track == TRACKS ? SoundSource.AMBIENT : SoundSource.RECORDS, track >= 8 ? 0.025f : 0.05f);
        var mc = Minecraft.getInstance();
        mc.getSoundManager().play(loop);
        // Called after play so vanilla music cut off here does not overlap the cue's first ticks.
        mc.getMusicManager().stopPlaying();
    }

    /** Fade the current loop out and let go of it. */
    private static void fadeOut(float step) {
        if (loop != null) {
            loop.fade(step);
            // The faded loop stays with the sound manager and stops itself in tick once its level
            // reaches zero.
            loop = null;
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (loop == null) {
            return;
        }
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            fadeOut(0.03f); // Left the world: the cue stops with it.
            return;
        }
        // Paused ticks neither count toward the watchdog nor trigger a fade, so a pause never ends
        // the cue.
        if (!mc.isPaused() && ++quiet > WATCHDOG) {
            // Twelve seconds without a cue: fade out.
            fadeOut(0.03f);
            return;
        }
        // Keep interrupting the non-Finale music.
        if (mc.player.tickCount % 20 == 0) {
            mc.getMusicManager().stopPlaying();
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        if (loop != null) {
            // Stopped outright rather than faded, since no ticks follow to carry a fade.
            Minecraft.getInstance().getSoundManager().stop(loop);
            loop = null;
        }
    }
}
