package com.melmelix.lostintime.client;

import com.melmelix.flashback.Flashback;
import com.melmelix.lostintime.LitSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Lost in Time music on the MUSIC channel. Cues start looping tracks or play a sting that fades out the
 * current loop and can lead into a new one. Music fades out when the player leaves, disconnects or stays
 * outside a flashback level for too long, and vanilla music is kept from playing over it.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class LitMusic {
    private LitMusic() {}

    /** Volume of loops at full level, and of stings. */
    private static final float VOLUME = 0.8f;
    /** Starting level of a new loop, and its per-tick fade-in step. */
    private static final float FLOOR = 0.02f, STEP = 0.025f;

    /** The currently playing loop, or null. */
    private static Loop loop;
    /** A loop cue waiting for a leading sting, 0 when none. */
    private static int pendingCue;
    /** Ticks until the pending cue starts. */
    private static int pendingIn;
    /** Ticks spent outside a flashback level; the music fades once this reaches 60. */
    private static int away;

    /**
     * volume is level times VOLUME, with level rising by STEP each tick from FLOOR to 1. That
     * takes about 40 ticks: (1 - 0.02) / 0.025. Once fading starts it never rises again, and it
     * stops when level drops to 0 or below.
     */
    static final class Loop extends AbstractTickableSoundInstance {
        final int cue;
        private float level = FLOOR;
        private boolean fading;
        private float fadeStep = STEP;
        Loop(final net.minecraft.sounds.SoundEvent event, final int cue) {
            super(event, SoundSource.MUSIC, SoundInstance.createUnseededRandom());
            this.cue = cue;
            looping = true;
            delay = 0;
            relative = true; // plays relative to the listener
            attenuation = Attenuation.NONE;
            x = y = z = 0;
            volume = level * VOLUME;
        }

        void fade(final float step) { fading = true; fadeStep = step; }

        @Override
        public void tick() {
            if (fading) {
                if ((level -= fadeStep) <= 0) { stop(); return; }
            } else {
                level = Math.min(1f, level + STEP);
            }
            // Volume stays above zero while playing, so the instance is not treated as silent
            // before it stops.
            volume = Math.max(0.001f, level * VOLUME);
        }
    }

    /**
     * A cue resets the away counter. Cue 0 fades out and clears any pending cue, 1 to 3 start
     * loops, and 10 to 15 play a sting that may lead into a loop. Unknown cues do nothing.
     */
    public static void cue(final int cue) {
        final Minecraft mc = Minecraft.getInstance();
        away = 0;
        switch (cue) {
            case 0 -> {
                fade(FLOOR);
                pendingCue = 0;
            }
            case 1, 2, 3 -> startLoop(cue);
            case 10 -> lead(LitSounds.REBIRTH.get(), 0, 0, 0.05f);
            case 11 -> lead(LitSounds.AMBUSH.get(), 2, 70, 0.08f);
            case 12 -> lead(LitSounds.CAPTURED.get(), 0, 0, 0.05f);
            case 13 -> lead(LitSounds.PHASE.get(), 3, 50, 0.08f);
            case 14 -> lead(LitSounds.FAREWELL.get(), 0, 0, 0.03f);
            case 15 -> lead(LitSounds.WAKE.get(), 0, 0, 0.05f);
            default -> {}
        }
        // keep vanilla music from playing over ours
        if (mc.player != null && cue != 0) mc.getMusicManager().stopPlaying();
    }

    /** Plays a sting over the fading loop, then starts loop {@code next} after {@code in} ticks (0 for none). */
    private static void lead(final net.minecraft.sounds.SoundEvent sting, final int next, final int in, final float fade) {
        // fade detaches the current loop, so a loop started later does not see the fading one as
        // current.
        fade(fade);
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sting.getLocation(),
                SoundSource.MUSIC, VOLUME, 1f, SoundInstance.createUnseededRandom(), false, 0,
                SoundInstance.Attenuation.NONE, 0, 0, 0, true));
        // A next of 0 leaves nothing pending; onTick only starts a loop when pendingCue is
        // nonzero.
        pendingCue = next;
        pendingIn = in;
    }

    private static void startLoop(final int cue) {
        pendingCue = 0; // a direct cue replaces any pending one
        // Re-cueing the loop that is already playing, and not fading, keeps it running rather than
        // restarting it.
        if (loop != null && loop.cue == cue && !loop.isStopped() && !loop.fading) return;
        fade(0.03f);
        final net.minecraft.sounds.SoundEvent e = switch (cue) {
            case 2 -> LitSounds.MUSIC_TRAIN.get();
            case 3 -> LitSounds.MUSIC_BOMBER.get();
            default -> LitSounds.MUSIC_ALPS.get();
        };
        loop = new Loop(e, cue);
        Minecraft.getInstance().getSoundManager().play(loop);
    }

    private static void fade(final float step) {
        // Clearing the field after fading hands the instance over to its own tick, which stops it
        // when level reaches 0.
        if (loop != null) { loop.fade(step); loop = null; }
    }

    @SubscribeEvent
    public static void onTick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        // With no loop and nothing pending there is nothing to fade or start; this also means away
        // only counts while music is active.
        if (loop == null && pendingCue == 0) return;
        // no player or level: fade out quickly and drop any pending cue
        if (mc.player == null || mc.level == null) { fade(0.2f); pendingCue = 0; return; }
        if (pendingCue != 0 && --pendingIn <= 0) startLoop(pendingCue);
        // keep vanilla music from playing over ours
        mc.getMusicManager().stopPlaying();
        // fade out after 60 ticks outside a flashback level
        away = Flashback.isLevel(mc.level) ? 0 : away + 1;
        // 60 ticks is about three seconds at 20 ticks per second.
        if (away >= 60) { fade(0.03f); pendingCue = 0; }
    }

    @SubscribeEvent
    public static void onLogout(final ClientPlayerNetworkEvent.LoggingOut event) {
        // A step of 1 drops the level to 0 or below on the next tick, stopping the loop at once.
        fade(1f);
        pendingCue = 0;
    }
}
