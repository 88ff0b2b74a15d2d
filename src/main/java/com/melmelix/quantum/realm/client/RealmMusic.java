package com.melmelix.quantum.realm.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.construct.foundry.client.FoundryMusic;
import com.melmelix.quantum.realm.creature.CreatureRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Quantum Realm music, client-side.
 *
 * <p>The track plays in segments that fade in, play, fade out and leave a gap of silence:
 * the "sound → quiet → sound" rhythm. After a gap the next segment usually starts; otherwise
 * another, shorter wait is rolled.
 *
 * <p>Biomes registered as continuous play their track without gaps. While the player is in the
 * realm, other music is silenced, except foundry music, which this class yields to.
 *
 * <p>All timing constants are in ticks (20 ticks = 1 second):
 *
 * <pre>
 *   FADE_IN / FADE_OUT          100 / 240      segment fade-in and fade-out
 *   LEAVE_FADE / SWAP_FADE      50 / 120       fade when leaving, and when the wanted track changes
 *   SEGMENT_MIN / SEGMENT_MAX   1200 / 2400    playing length, about 1-2 minutes
 *   GAP_MIN / GAP_MAX           6000 / 14400   rest after a segment, about 5-12 minutes
 *   RESTART_CHANCE              0.65           chance a segment starts after the rest
 *   REGAP_MIN / REGAP_MAX       2400 / 6000    further wait if it does not start
 *   ARRIVAL_MIN / ARRIVAL_MAX   60 / 200       delay before the first segment after arriving
 * </pre>
 *
 * Biomes without a registered track fall back to the default realm music.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class RealmMusic {
    /** Overall volume of this music; the game's music slider applies on top. */
    private static final float VOLUME = 1.0f;

    /** Fade-in and fade-out of a finite segment. */
    static final int FADE_IN = 100;
    /**
     * FADE_OUT also sets when a finite segment begins fading: at length - FADE_OUT ticks.
     */
    static final int FADE_OUT = 240;
    /** Fade when leaving the realm or yielding to foundry music. */
    static final int LEAVE_FADE = 50;
    /** Fade of the old segment when the wanted track changes. */
    static final int SWAP_FADE = 120;
    /** Fade-in for continuous tracks. */
    static final int CONTINUOUS_FADE_IN = 160;

    /** Length of a finite segment. */
    static final int SEGMENT_MIN = 1200;
    static final int SEGMENT_MAX = 2400;
    /** Silence after a finite segment ends. */
    static final int GAP_MIN = 6000;
    static final int GAP_MAX = 14400;
    /** Chance a segment starts once the gap is over; otherwise wait REGAP_MIN..REGAP_MAX again. */
    static final float RESTART_CHANCE = 0.65f;
    static final int REGAP_MIN = 2400;
    static final int REGAP_MAX = 6000;
    /** Delay before the first segment after entering the realm. */
    static final int ARRIVAL_MIN = 60;
    static final int ARRIVAL_MAX = 200;
    /** Distance at which a nearby biome with a continuous track already takes over the music. */
    static final int APPROACH = 48;
    /** A segment still not active this many ticks after starting is stopped and retried after RETRY_GAP. */
    private static final int RETRY = 40;
    private static final int RETRY_GAP = 200;

    private RealmMusic() {}

    // ── Biome-aware music ───────────────────────────────────────────────────────────────────
    /** A biome's track, and whether it plays continuously rather than in segments with gaps. */
    private record BiomeTrack(Supplier<SoundEvent> sound, boolean continuous) {}

    /** Registered tracks by biome id; biomes without an entry use the default realm music. */
    private static final Map<ResourceLocation, BiomeTrack> BIOME_TRACKS =
            new ConcurrentHashMap<>();

    static {
        setBiomeTrack(MelmeLixMod.id("quantum_chronopolis"), CreatureRegistry.CHRONOPOLIS_MUSIC::get, true);
    }

    /**
     * Registers the track for a biome, played in segments with gaps. A null sound removes the entry.
     */
    public static void setBiomeTrack(ResourceLocation biomeId,
                                     Supplier<SoundEvent> sound) {
        setBiomeTrack(biomeId, sound, false);
    }

    /**
     * Same as {@link #setBiomeTrack(ResourceLocation, Supplier)}, but a continuous track plays without
     * gaps while the player is in or near the biome.
     */
    public static void setBiomeTrack(ResourceLocation biomeId,
                                     Supplier<SoundEvent> sound, boolean continuous) {
        if (biomeId == null) return;
        if (sound == null) BIOME_TRACKS.remove(biomeId);
        else BIOME_TRACKS.put(biomeId, new BiomeTrack(sound, continuous));
    }

    /**
     * The track for a biome, falling back to {@link CreatureRegistry#REALM_MUSIC} when none is
     * registered or its supplier yields null.
     */
    static SoundEvent trackFor(ResourceLocation biomeId) {
        BiomeTrack t = biomeId == null ? null : BIOME_TRACKS.get(biomeId);
        SoundEvent e = t == null ? null : t.sound().get();
        return e != null ? e : CreatureRegistry.REALM_MUSIC.get();
    }

    /** Whether this biome's track plays continuously. */
    static boolean continuous(ResourceLocation biomeId) {
        BiomeTrack t = biomeId == null ? null : BIOME_TRACKS.get(biomeId);
        return t != null && t.continuous();
    }

    // ── A fading segment ─────────────────────────────────────────────────────────────────────
    /**
     * An ambient segment: fades in, holds, and fades out along a smoothstep curve.
     * Finite segments schedule their own fade-out; endless ones only fade when told to.
     */
    static final class Track extends AbstractTickableSoundInstance {
        final SoundEvent sound;
        /** Endless segments never end on their own; they only fade out when swapped or dropped. */
        final boolean endless;
        private final int length, fadeIn;
        private int age;
        private int fadeFrom = -1;
        private int fadeLen;
        private float level;
        private float fadeStart;

        Track(SoundEvent sound, int length, boolean endless) {
            super(sound, SoundSource.MUSIC,
                    SoundInstance.createUnseededRandom());
            this.sound = sound;
            this.length = length;
            this.endless = endless;
            this.fadeIn = endless ? CONTINUOUS_FADE_IN : FADE_IN;
            this.looping = true;
            this.delay = 0;
            this.relative = true; // Ambient: no position or distance falloff.
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.x = 0.0;
            this.y = 0.0;
            this.z = 0.0;
            this.volume = 0.001f; // above zero so the sound engine still starts it
        }

        /**
         * Fades out over {@code len} ticks. Ignored if an already running fade would end sooner.
         */
        void fadeOut(int len) {
            // A new fade is dropped if it would not end sooner than the running one, so a shorter
            // fade can cut a longer one short.
            if (fadeFrom >= 0 && age + len >= fadeFrom + fadeLen) return;
            // The fade starts from the current loudness, so a fade begun mid-fade-in does not jump
            // in volume.
            fadeStart = level;
            fadeFrom = age;
            fadeLen = Math.max(1, len);
        }

        boolean fading() { return fadeFrom >= 0; }

        @Override
        public void tick() {
            age++;
            // Finite segments schedule their own fade; endless ones only fade when asked to.
            if (!endless && fadeFrom < 0 && age >= length - FADE_OUT) fadeOut(FADE_OUT);
            if (fadeFrom >= 0) {
                float u = Math.min(1f, (float) (age - fadeFrom) / fadeLen);
                level = fadeStart * (1f - smooth(u));
            } else {
                // Fade-in runs over fadeIn ticks, which is 160 for endless tracks and 100
                // otherwise.
                level = smooth(Math.min(1f, (float) age / fadeIn));
            }
            if (fadeFrom >= 0 && age - fadeFrom >= fadeLen) {
                // Once the fade completes, the instance stops and the volume is not updated again.
                stop();
                return;
            }
            // The 0.001 floor keeps the volume above zero while the instance is alive.
            volume = Math.max(0.001f, level * VOLUME);
        }

        /**
         * Smoothstep maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends, so fades
         * start and end without a click.
         */
        private static float smooth(float u) { return u * u * (3f - 2f * u); }
    }

    // ── State ────────────────────────────────────────────────────────────────────────────────
    private static final RandomSource RNG =
            RandomSource.create();

    /** The segment currently playing. */
    private static Track track;
    /** Segments still fading out. */
    private static final List<Track> FADING = new ArrayList<>();
    /** Ticks before the next segment; -1 = none scheduled. */
    private static int wait = -1;
    /** Tick count when the current segment started; used to detect a segment that never became active. */
    private static int playedAt;
    private static int ticks;
    private static boolean inRealm, afterGap, retrying;
    /** The biome whose music we currently want. */
    private static ResourceLocation biome;

    /** Whether realm music should play: the player is in the Quantum Realm. */
    static boolean wanted() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.level != null && QuantumRealm.isLevel(mc.level);
    }

    /**
     * Both bounds are inclusive. If hi < lo, Math.max(1, ...) makes this return lo.
     */
    private static int roll(int lo, int hi) { return lo + RNG.nextInt(Math.max(1, hi - lo + 1)); }

    /** The biome key at a position, or null if the biome has none. */
    private static ResourceLocation biomeAt(Minecraft mc, BlockPos pos) {
        return mc.level.getBiome(pos).unwrapKey()
                .map(ResourceKey::location).orElse(null);
    }

    /**
     * The biome the music follows: the one underfoot, unless it has no continuous track and a loaded
     * spot {@link #APPROACH} blocks away in one of eight directions does, in which case that one.
     */
    private static ResourceLocation wantedBiome(Minecraft mc) {
        BlockPos at = mc.player.blockPosition();
        ResourceLocation here = biomeAt(mc, at);
        // A continuous track underfoot wins. With no tracks registered at all, there is nothing
        // nearby to probe for.
        if (continuous(here) || BIOME_TRACKS.isEmpty()) return here;
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            // Samples eight compass points at APPROACH blocks. Diagonals round to offsets of (34,
            // 34), since cos 45° × 48 ≈ 33.9.
            BlockPos p = at.offset((int) Math.round(Math.cos(a) * APPROACH), 0,
                    (int) Math.round(Math.sin(a) * APPROACH));
            // Positions whose chunk is not loaded are skipped.
            if (!mc.level.hasChunkAt(p)) continue;
            ResourceLocation near = biomeAt(mc, p);
            if (continuous(near)) return near;
        }
        return here;
    }

    private static void startSegment(Minecraft mc) {
        if (track != null) {
            // Fade the old segment out under the new one.
            track.fadeOut(SWAP_FADE);
            // The old segment stays in FADING so the leave and logout paths can still fade or stop
            // it.
            FADING.add(track);
        }
        boolean endless = continuous(biome);
        // Endless tracks get Integer.MAX_VALUE as their length, so length - FADE_OUT is never
        // reached and they only fade when told to.
        track = new Track(trackFor(biome), endless ? Integer.MAX_VALUE : roll(SEGMENT_MIN, SEGMENT_MAX), endless);
        // playedAt is the starting point for the RETRY check in onTick.
        playedAt = ticks;
        wait = -1;
        afterGap = false;
        retrying = false;
        mc.getSoundManager().play(track);
    }

    // ── Clocking ───────────────────────────────────────────────────────────────────────────
    /** Runs the music state machine every client tick. */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        ticks++;
        Minecraft mc = Minecraft.getInstance();
        // Finished fades are pruned first so FADING only holds live instances.
        FADING.removeIf(AbstractTickableSoundInstance::isStopped);

        if (!wanted()) {
            // Left the realm: fade everything out quickly.
            if (track != null) { track.fadeOut(LEAVE_FADE); track = null; }
            for (Track t : FADING) t.fadeOut(LEAVE_FADE);
            inRealm = false;
            retrying = false;
            afterGap = false;
            wait = -1;
            return;
        }
        if (!inRealm) {
            inRealm = true;
            // The first segment comes 60 to 200 ticks (3 to 10 seconds) after arriving.
            wait = roll(ARRIVAL_MIN, ARRIVAL_MAX);
            biome = wantedBiome(mc);
        }
        // Vanilla music is stopped every 10 ticks, which is frequent enough to catch it before it
        // becomes audible.
        if (ticks % 10 == 0) mc.getMusicManager().stopPlaying(); // keep vanilla music from starting

        // Foundry music takes over: step aside and come back shortly after.
        if (FoundryMusic.holdsRealmMusic()) {
            // Foundry music takes over here. The wait is re-rolled every tick while it holds, so
            // the realm track comes back 3 to 10 seconds after the foundry music lets go.
            if (track != null) { track.fadeOut(LEAVE_FADE); FADING.add(track); track = null; }
            retrying = false;
            afterGap = false;
            wait = roll(ARRIVAL_MIN, ARRIVAL_MAX);
            return;
        }
        // Re-check the wanted biome once a second.
        if (ticks % 20 == 0) biome = wantedBiome(mc);

        if (track != null) {
            // This is queried before the stopped check because the retry branch needs it.
            boolean active = mc.getSoundManager().isActive(track);
            if (track.isStopped()) {
                // Segment ended: wait out a gap, or restart at once for a continuous track.
                track = null;
                // Finite tracks rest for GAP_MIN..GAP_MAX, while continuous ones restart on the
                // next pass.
                afterGap = !continuous(biome);
                wait = afterGap ? roll(GAP_MIN, GAP_MAX) : 0;
            } else if (!active && ticks - playedAt > RETRY) {
                // Never became audible: stop it and try again later.
                mc.getSoundManager().stop(track);
                track = null;
                afterGap = false;
                retrying = true;
                wait = RETRY_GAP;
            } else if (!track.fading()
                    && (track.sound != trackFor(biome) || track.endless != continuous(biome))) {
                // The wanted track changed: cross-fade to the new one.
                startSegment(mc);
            }
            // Scheduling only advances while no segment is playing.
            return;
        }
        // Continuous tracks start without waiting, unless a failed start is being retried.
        if (continuous(biome) && !retrying) {
            wait = 0;
            afterGap = false;
        }
        if (wait > 0) { wait--; return; }
        // After a gap, the segment only sometimes resumes.
        if (afterGap && RNG.nextFloat() >= RESTART_CHANCE) {
            wait = roll(REGAP_MIN, REGAP_MAX);
            return;
        }
        startSegment(mc);
    }

    /**
     * Silences other music while in the realm, except our own tracks and foundry music.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlaySound(
            PlaySoundEvent event) {
        SoundInstance s = event.getSound();
        // LOW priority runs this after most listeners. Our own Track instances and foundry music
        // pass through; any other music is cancelled by setting the sound to null.
        if (s == null || s.getSource() != SoundSource.MUSIC
                || s instanceof Track || !wanted() || FoundryMusic.isFoundryMusic(s)) return;
        event.setSound(null);
    }

    @SubscribeEvent
    public static void onLoggingOut(
            ClientPlayerNetworkEvent.LoggingOut event) {
        if (track != null) {
            Minecraft.getInstance().getSoundManager().stop(track);
            track = null;
        }
        // Stop fading segments too so nothing carries over past logout.
        for (Track t : FADING) Minecraft.getInstance().getSoundManager().stop(t);
        FADING.clear();
        inRealm = false;
        retrying = false;
        afterGap = false;
        wait = -1;
        playedAt = 0;
    }
}
