package com.melmelix.client.arcade;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Tiny music player built on vanilla note block sounds. A {@link Song} is a set
 * of {@link Track}s (one per instrument), each a string of notes; a
 * {@link Player} walks all tracks in lockstep at the song's BPM and fires
 * {@code SimpleSoundInstance}s whose pitch is the note's semitone offset from
 * the instrument's center note.
 *
 * <p>Playback runs from the player's {@code update}. Notes: letter {@code C D E
 * F G A B} with optional {@code #}/{@code b} and an octave (e.g. {@code G4},
 * {@code F#4}); {@code R}/{@code -} is a rest; the drum tokens {@code K S H}
 * play kick, snare and hat. A token may carry a length in steps after a colon
 * (e.g. {@code C4:2}); {@code |} is ignored.
 */
public final class Chiptune {
    private Chiptune() {}

    public enum Inst {
        HARP(66, () -> SoundEvents.NOTE_BLOCK_HARP.value()),
        BIT(66, () -> SoundEvents.NOTE_BLOCK_BIT.value()),
        PLING(66, () -> SoundEvents.NOTE_BLOCK_PLING.value()),
        BANJO(66, () -> SoundEvents.NOTE_BLOCK_BANJO.value()),
        IRON_XYLOPHONE(66, () -> SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE.value()),
        GUITAR(54, () -> SoundEvents.NOTE_BLOCK_GUITAR.value()),
        BASS(42, () -> SoundEvents.NOTE_BLOCK_BASS.value()),
        DIDGERIDOO(42, () -> SoundEvents.NOTE_BLOCK_DIDGERIDOO.value()),
        FLUTE(78, () -> SoundEvents.NOTE_BLOCK_FLUTE.value()),
        COW_BELL(78, () -> SoundEvents.NOTE_BLOCK_COW_BELL.value()),
        BELL(90, () -> SoundEvents.NOTE_BLOCK_BELL.value()),
        CHIME(90, () -> SoundEvents.NOTE_BLOCK_CHIME.value()),
        XYLOPHONE(90, () -> SoundEvents.NOTE_BLOCK_XYLOPHONE.value()),
        // Drums, fired by the drum tokens at pitch 1.0.
        KICK(66, () -> SoundEvents.NOTE_BLOCK_BASEDRUM.value()),
        SNARE(66, () -> SoundEvents.NOTE_BLOCK_SNARE.value()),
        HAT(66, () -> SoundEvents.NOTE_BLOCK_HAT.value());

        /** MIDI note that plays at pitch 1.0. */
        final int center;
        final Supplier<SoundEvent> sound;

        Inst(int center, Supplier<SoundEvent> sound) {
            this.center = center;
            this.sound = sound;
        }

        /** Repitch an absolute MIDI note to the pitch multiplier for this instrument,
         *  folded by octaves into the range 0.5 to 2. */
        float pitch(int midi) {
            // Semitone offset over twelve gives the frequency ratio: with center 66, MIDI 78 gives
            // 2.0 and MIDI 54 gives 0.5.
            double p = Math.pow(2.0, (midi - center) / 12.0);
            while (p > 2.0 + 0.0001) p /= 2;
            while (p < 0.5 - 0.0001) p *= 2;
            return (float) p;
        }
    }

    /** Fire a single note now. {@code midi < 0} plays the instrument's base pitch. */
    public static void note(Inst inst, int midi, float volume) {
        if (volume <= 0) return;
        Minecraft mc = Minecraft.getInstance();
        // A negative midi means "no note", as drum events carry -1, so the sample plays unpitched.
        float pitch = midi < 0 ? 1f : inst.pitch(midi);
        // Volume is capped at 1 because the track volume times the player volume can be larger.
        mc.getSoundManager().play(new Note(inst.sound.get().getLocation(), Math.min(1f, volume), pitch));
    }

    /** A one-shot, non-positional note in the records sound category. */
    public static final class Note extends SimpleSoundInstance {
        Note(ResourceLocation sound, float volume, float pitch) {
            // Relative to the listener with no attenuation and position 0,0,0, so the note plays
            // at the same loudness wherever the player stands.
            super(sound, SoundSource.RECORDS, volume, pitch, SoundInstance.createUnseededRandom(), false, 0,
                    Attenuation.NONE, 0, 0, 0, true);
        }
    }

    /** Parse a note name ({@code C D E F G A B} +{@code #}/{@code b}, octave) to MIDI. */
    public static int midi(String name) {
        if (name.isEmpty()) return -1;
        int semi = switch (Character.toUpperCase(name.charAt(0))) {
            case 'C' -> 0; case 'D' -> 2; case 'E' -> 4; case 'F' -> 5;
            // The -100 default only marks "not a note letter" for the check below.
            case 'G' -> 7; case 'A' -> 9; case 'B' -> 11; default -> -100;
        };
        if (semi < 0) return -1;
        int i = 1;
        // A lowercase 'b' is a flat only after the first character, so a leading "b" is still read
        // as note B. "Cb4" lands one semitone below C4 and "B#3" lands on C4.
        if (i < name.length() && name.charAt(i) == '#') { semi++; i++; }
        else if (i < name.length() && name.charAt(i) == 'b') { semi--; i++; }
        try {
            int octave = Integer.parseInt(name.substring(i));
            // MIDI puts octave -1 at 0, so C4 = 12 * 5 + 0 = 60 and A4 = 69.
            return 12 * (octave + 1) + semi;
        } catch (NumberFormatException e) {
            // A missing or non-numeric octave, such as "C" or "C#x", makes the token unplayable.
            // The caller then treats it as a rest that still takes up its length.
            return -1;
        }
    }

    /** One instrument's part: per-step note events, pre-bucketed by timestep. */
    public static final class Track {
        final Inst inst;
        final float volume;
        final int length;
        /** step -> (instrument ordinal, midi note) notes to fire at that step. */
        final int[][][] at;

        Track(Inst inst, float volume, String notes) {
            this.inst = inst;
            this.volume = volume;
            List<int[]> events = new ArrayList<>();
            int step = 0;
            // On blank input, split yields one empty token, which is skipped, so the track becomes
            // a single silent step.
            for (String raw : notes.trim().split("\\s+")) {
                if (raw.isEmpty() || raw.equals("|")) continue;
                String tok = raw;
                int len = 1;
                int colon = raw.indexOf(':');
                // colon > 0 means a token that starts with ':' keeps the whole text as its token.
                // It then parses as no note and falls through as a one-step rest.
                if (colon > 0) {
                    tok = raw.substring(0, colon);
                    // Lengths below 1 are raised to 1 so the step count always moves forward. For
                    // example, "C4:0" takes one step.
                    try { len = Math.max(1, Integer.parseInt(raw.substring(colon + 1))); }
                    catch (NumberFormatException ignored) { len = 1; }
                }
                switch (tok) {
                    case "R", "-" -> { } // rest: advance only
                    // Drum tokens fire the percussion sample at its base pitch,
                    // regardless of this track's melodic instrument.
                    case "K" -> events.add(new int[] { step, Inst.KICK.ordinal(), -1 });
                    case "S" -> events.add(new int[] { step, Inst.SNARE.ordinal(), -1 });
                    case "H" -> events.add(new int[] { step, Inst.HAT.ordinal(), -1 });
                    default -> {
                        int m = Chiptune.midi(tok);
                        if (m >= 0) events.add(new int[] { step, inst.ordinal(), m });
                    }
                }
                // An unknown token still uses its length, so a typo shifts no later notes.
                step += len;
            }
            // Length is at least 1 so the modulo in Player.update never divides by zero.
            this.length = Math.max(1, step);
            List<List<int[]>> per = new ArrayList<>();
            for (int i = 0; i < length; i++) per.add(new ArrayList<>());
            // Each event step is below length, since the step was recorded before it was advanced.
            for (int[] e : events) per.get(e[0]).add(new int[] { e[1], e[2] });
            this.at = new int[length][][];
            // Every step gets an array, possibly empty, so playback can index any step without
            // null checks.
            for (int i = 0; i < length; i++) at[i] = per.get(i).toArray(new int[0][]);
        }
    }

    /** A song: a BPM, a resolution (steps per beat), and a set of tracks. */
    public static final class Song {
        final double bpm;
        final int stepsPerBeat;
        final List<Track> tracks = new ArrayList<>();
        boolean loop = true;

        public Song(double bpm, int stepsPerBeat) {
            this.bpm = bpm;
            this.stepsPerBeat = stepsPerBeat;
        }

        public Song track(Inst inst, float volume, String notes) {
            tracks.add(new Track(inst, volume, notes));
            return this;
        }

        public Song once() {
            this.loop = false;
            return this;
        }

        /** Total length in steps (the longest track). */
        public int length() {
            int n = 1;
            // Tracks of different lengths loop on their own length, so a short drum track repeats
            // under a longer melody.
            for (Track t : tracks) n = Math.max(n, t.length);
            return n;
        }

        /** Song duration in seconds at its BPM. */
        public double seconds() {
            // Steps per second is (bpm / 60) * stepsPerBeat. For example, 16 steps at 120 BPM and
            // 4 steps per beat take 16 / 8 = 2 seconds.
            return length() / ((bpm / 60.0) * stepsPerBeat);
        }
    }

    /** Plays one {@link Song} at a time. */
    public static final class Player {
        private Song song;
        private double pos;
        private float tempo = 1f;
        private float volume = 1f;

        public void play(Song s) {
            this.song = s;
            // Starting just below zero makes floor(pos) + 1 equal 0, so step 0 fires on the first
            // update.
            this.pos = -1e-6; // first update lands exactly on step 0
        }

        /** Start the song only if it isn't already the one playing. */
        public void ensure(Song s) {
            // Compares by identity, so an equal but separate Song object restarts playback.
            if (song != s) play(s);
        }

        public void stop() {
            this.song = null;
        }

        public boolean playing() {
            return song != null;
        }

        public Song song() {
            return song;
        }

        /** Global tempo multiplier. Affects BPM, not pitch. */
        public void tempo(float m) {
            // The tempo multiplier is held in the range 0.25 to 4.
            this.tempo = Math.max(0.25f, Math.min(4f, m));
        }

        /** Global volume multiplier, layered on each track's own volume. */
        public void volume(float v) {
            this.volume = Math.max(0f, Math.min(1f, v));
        }

        /** Advance by {@code seconds} of game time and fire the notes crossed. */
        public void update(double seconds) {
            Song s = song;
            if (s == null || seconds <= 0) return;
            // pos counts steps, not seconds, and fractional steps carry over between updates.
            double next = pos + seconds * (s.bpm / 60.0) * s.stepsPerBeat * tempo;
            // A step fires when pos first crosses it. Steps already passed by the old pos are
            // skipped, so none fires twice.
            long from = (long) Math.floor(pos) + 1;
            long to = (long) Math.floor(next);
            // Never play more than a few steps behind (e.g. after a long stall).
            if (to - from > 4) from = to - 4;
            int length = s.length();
            for (long step = from; step <= to; step++) {
                // A one-shot song stops at its first step past the end. Notes in the same update
                // after that point are dropped, and pos is left as it was.
                if (!s.loop && step >= length) { song = null; return; }
                for (Track t : s.tracks) {
                    // floorMod keeps the index non-negative and wraps each track on its own
                    // length.
                    int local = Math.floorMod(step, t.length);
                    for (int[] e : t.at[local]) {
                        note(Inst.values()[e[0]], e[1], t.volume * volume);
                    }
                }
            }
            pos = next;
        }
    }
}
