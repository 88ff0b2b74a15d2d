package com.melmelix.world.wakanda.client;

import com.melmelix.cinema.client.SceneCamClient;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.siege.SiegeNet;
import com.melmelix.siege.SiegeRegistry;
import com.melmelix.world.wakanda.Wakanda;
import com.melmelix.world.wakanda.WakandaPlace;
import com.melmelix.world.wakanda.depths.DepthsSite;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * The client's side of Wakanda's music. Each place calls for one kind of
 * music; when the wanted kind changes the current track fades out and a first
 * delay is rolled for the new kind. When a track ends a gap is rolled before
 * the next one, and a one-shot kind stays silent after it has played.
 * <p>
 * Vanilla music is held back while any of this music is playing or due.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class WakandaMusic {

    private WakandaMusic() {}

    /**
     * Ticks a replaced track takes to fade out.
     */
    private static final int SWAP_FADE = 40;

    private static final int RETRY = 40;

    /**
     * Chance that an extra long pause is added to the ambient gap.
     */
    private static final float REGAP_CHANCE = 0.35f;

    /**
     * Ticks after an arrival cue during which the arrival track may still start.
     */
    private static final int ARRIVAL_WINDOW = 760;


    /**
     * The kinds of music: sound source, volume, fade-in length, the range of the
     * first delay and the range of the gap between plays, all in ticks. A
     * negative gap means the kind plays only once.
     */
    enum Kind {

        /**
         * Fires once on an arrival and never repeats
         */
        ARRIVAL(SoundSource.RECORDS, 1.0f, 1, 0, 0, -1, -1),


        DRUMS(SoundSource.RECORDS, 0.75f, 30, 10, 30, 0, 6),

        PLANE(SoundSource.AMBIENT, 0.8f, 60, 10, 30, 0, 4),

        MINES(SoundSource.MUSIC, 0.85f, 80, 40, 120, 100, 400),

        AMBIENT(SoundSource.MUSIC, 0.8f, 100, 200, 600, 1200, 3600);

        final SoundSource source;
        final float volume;

        /**
         * Fade-in length in ticks.
         */
        final int fadeIn;

        /**
         * Range of the delay before the first track once this kind is wanted.
         */
        final int firstMin;
        final int firstMax;

        /**
         * Range of the gap after a track ends.
         */
        final int gapMin;
        final int gapMax;

        Kind(SoundSource source, float volume, int fadeIn, int firstMin, int firstMax, int gapMin, int gapMax) {
            this.source = source;
            this.volume = volume;
            this.fadeIn = fadeIn;
            this.firstMin = firstMin;
            this.firstMax = firstMax;
            this.gapMin = gapMin;
            this.gapMax = gapMax;
        }

        SoundEvent sound() {
            return switch (this) {
                case ARRIVAL -> SiegeRegistry.ARRIVAL.get();
                case DRUMS -> SiegeRegistry.WAR_DRUMS.get();
                case PLANE -> SiegeRegistry.PLANE_AIR.get();
                case MINES -> SiegeRegistry.WAKANDA_MINES.get();
                case AMBIENT -> SiegeRegistry.WAKANDA_AMBIENT.get();
            };
        }
    }


    /**
     * A non-looping, listener-relative track with its own smoothstep fade in
     * and fade out.
     */
    static final class Track extends AbstractTickableSoundInstance {
        final Kind kind;
        private int age;

        /**
         * The tick the fade began, or minus one while still in.
         */
        private int fadeFrom = -1;

        /**
         * Current level on the envelope, from zero to one.
         */
        private float level;

        /**
         * Where the level was when the fade began.
         */
        private float fadeStart;

        Track(Kind kind) {
            super(kind.sound(), kind.source, SoundInstance.createUnseededRandom());
            this.kind = kind;
            this.looping = false;
            this.delay = 0;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.x = 0.0d;
            this.y = 0.0d;
            this.z = 0.0d;
            // Starts just above zero unless there is no fade in; the first
            // tick of the envelope sets the real level.
            this.volume = kind.fadeIn <= 1 ? kind.volume : 0.001f;
        }

        void fadeOut() {
            // A second call keeps the first fade's start, so a fade is never restarted.
            if (fadeFrom < 0) {
                fadeFrom = age;
                fadeStart = level;
            }
        }

        boolean fading() {
            return fadeFrom >= 0;
        }

        @Override
        public void tick() {
            age++;
            if (fadeFrom >= 0) {
                float u = Math.min(1.0f, (age - fadeFrom) / (float) SWAP_FADE);
                // Smoothstep from fadeStart down to zero. It starts from the level the fade-in had
                // reached, so a track cut off mid fade-in does not jump back to full volume.
                level = fadeStart * (1.0f - u * u * (3.0f - 2.0f * u));
                if (u >= 1.0f) {
                    stop();
                    return;
                }
            } else {
                float u = Math.min(1.0f, age / (float) Math.max(1, kind.fadeIn));
                level = u * u * (3.0f - 2.0f * u); // smoothstep
            }
            // The floor of 0.001 keeps the sound from being at zero volume while it is still meant
            // to play.
            volume = Math.max(0.001f, level * kind.volume);
        }
    }

    private static final RandomSource RNG = RandomSource.create();


    /**
     * Tracks fading out, kept until the sound manager has finished them.
     */
    private static final List<Track> FADING = new ArrayList<>();

    private static Track track;
    private static Kind kind;

    /**
     * Ticks until the next track, or Integer.MAX_VALUE once a one shot is spent.
     */
    private static int wait = -1;

    /**
     * The arrival sequence last seen, to catch the next bump.
     */
    private static int arrivalSeen = -1;

    /**
     * The client clock when the last arrival cue came.
     */
    private static int arrivalAt = -100000;
    private static int clock;

    /**
     * Whether the arrival track has started for the current arrival cue.
     */
    private static boolean arrivalPlayed;

    private static int roll(int lo, int hi) {
        // Both ends are inclusive; a range with hi below lo falls back to lo.
        return lo + RNG.nextInt(Math.max(1, hi - lo + 1));
    }

    /**
     * What the player's place calls for, or null for silence.
     */
    static Kind wanted(Minecraft mc) {
        Player p = mc.player;
        if (p == null || mc.level == null) {
            return null;
        }
        if (Flashback.isLevel(mc.level)) {
            FlashbackLayout.Area a = FlashbackLayout.areaAt(Mth.floor(p.getX()), Mth.floor(p.getZ()));
            return a == FlashbackLayout.Area.WAKANDA_SIEGE ? Kind.DRUMS : a == FlashbackLayout.Area.ANCESTRAL ? Kind.PLANE : null;
        }
        if (Wakanda.isLevel(mc.level)) {
            double mx = p.getX();
            double my = p.getY();
            double mz = p.getZ();
            return DepthsSite.inside(mx, my, mz) && !DepthsSite.inArena(mx, my, mz) ? Kind.MINES : null;
        }
        if (!WakandaPlace.inNation(p)) {
            return null;
        }
        // The arrival kind is wanted while the window after a cue is open and the track has not
        // started, and then for as long as the arrival track itself is still playing unfaded.
        // Without the second half, the window closing mid-track would swap it out for ambience.
        if (!arrivalPlayed && clock - arrivalAt < ARRIVAL_WINDOW || track != null && track.kind == Kind.ARRIVAL && !track.fading() && active(mc, track)) {
            return Kind.ARRIVAL;
        }
        // No ambience while a scene camera is playing.
        if (SceneCamClient.playing()) {
            return null;
        }
        return Kind.AMBIENT;
    }

    private static boolean active(Minecraft mc, Track t) {
        return t != null && !t.isStopped() && mc.getSoundManager().isActive(t);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        clock++;
        Minecraft mc = Minecraft.getInstance();
        SoundManager sm = mc.getSoundManager();
        // A fading track is dropped once the sound manager reports it stopped, or once it is no
        // longer active and older than the fade, so a sound that never started cannot sit in the
        // list for ever. This runs before the pause check so the list is still pruned while
        // paused.
        FADING.removeIf(t -> t.isStopped() || (!sm.isActive(t) && ++t.age > SWAP_FADE));
        if (mc.isPaused()) {
            return;
        }

        // A new arrival cue from the server opens the arrival window again.
        int[] cue = SiegeNet.music;
        // The second slot is a sequence number, so a repeated packet with the same value is
        // ignored. Only a first slot of 1 opens the arrival window.
        if (cue != null && cue[1] != arrivalSeen) {
            arrivalSeen = cue[1];
            if (cue[0] == 1) {
                arrivalAt = clock;
                arrivalPlayed = false;
            }
        }

        Kind want = wanted(mc);
        if (want != kind) {
            if (track != null) {
                track.fadeOut(); // ease out, never a cut
                FADING.add(track);
                track = null;
            }
            kind = want;
            // Every change of wanted kind, null included, rolls a fresh first delay. For AMBIENT
            // that is 200 to 600 ticks; a kind with a zero first delay still plays on the next
            // tick, since the countdown stops at zero or below.
            wait = want == null ? -1 : roll(want.firstMin, want.firstMax);
        }
        if (kind == null) {
            return;
        }
        // The age guard gives a fresh track time to become active in the sound manager; without it
        // a track could be taken as ended on the tick after it was played.
        if (track != null && !active(mc, track) && ++track.age > SWAP_FADE) {
            track = null; // the track has ended
            // A one-shot kind never plays again; the others roll a new gap.
            if (kind.gapMin < 0) {
                wait = Integer.MAX_VALUE;
            } else {
                wait = roll(kind.gapMin, kind.gapMax);
                // Sometimes the ambience gap gets an extra long pause.
                if (kind == Kind.AMBIENT && RNG.nextFloat() < REGAP_CHANCE) {
                    // For ambience, for example, a 1200 to 3600 tick gap becomes 1800 to 5400
                    // ticks when the extra pause is added.
                    wait += roll(600, 1800);
                }
            }
        }
        // The wait only counts down while no track is playing, so gaps are measured from the end
        // of a track. MAX_VALUE is skipped rather than decremented, which keeps a spent one-shot
        // silent until the wanted kind changes.
        if (track == null && wait != Integer.MAX_VALUE && --wait <= 0) {
            track = new Track(kind);
            if (kind == Kind.ARRIVAL) {
                arrivalPlayed = true; // only once per arrival cue
            }
            // Stops whatever vanilla music is already playing, since onPlaySound only blocks new
            // tracks.
            mc.getMusicManager().stopPlaying();
            sm.play(track);
        }
    }

    /**
     * Keeps vanilla music from playing over ours.
     */
    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance s = event.getSound();
        if (s == null || s instanceof Track) {
            return;
        }
        if (s.getSource() != SoundSource.MUSIC || !"minecraft".equals(s.getLocation().getNamespace())) {
            return;
        }
        // Hold vanilla music back while anything of ours is playing or due.
        // Vanilla tracks elsewhere pass untouched.
        Minecraft mc = Minecraft.getInstance();
        // Vanilla music is let through only when none of this music is due, or only the arrival
        // kind was last chosen, and nothing is wanted now.
        if ((kind == null || kind == Kind.ARRIVAL) && wanted(mc) == null) {
            return;
        }
        event.setSound(null);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        WakandaPlace.clientLeft();
        SoundManager sm = Minecraft.getInstance().getSoundManager();
        if (track != null) {
            sm.stop(track);
        }
        for (Track t : FADING) {
            sm.stop(t);
        }
        FADING.clear();
        track = null;
        kind = null;
        wait = -1;
        // Pushing the arrival time far into the past closes the arrival window at once on the next
        // session.
        arrivalAt = -100000;
        SiegeNet.music = null;
    }
}
