package com.melmelix.ironman.suitfx.flight.client;

import com.melmelix.client.flight.FlightClient;
import com.melmelix.ironman.suitfx.flight.SuitFlight;
import com.melmelix.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * A single static set of at most three looping instances, one per kind. The static fields are the
 * shared mix state, and every instance reads its volume and pitch from them each tick.
 */
public final class SuitFlightLoop extends AbstractTickableSoundInstance {

    // =======================================================================
    // TUNABLES — gating, fades, pitch and volume of the flight loops.
    // =======================================================================

    // --- Envelope (ticks) ---
    /** Ramp-in length. */
    public static final int FADE_IN = 5;
    /** Ramp-out length. */
    public static final int FADE_OUT = 10;
    /** Minimum ticks a loop should play before release. */
    public static final int MIN_TICKS = 10;
    /** Grace after a (re)start before an inactive instance counts as lost —
     *  covers the sound engine's delay between play() and actually playing. */
    private static final int GRACE = 3;
    /** Retry cadence when the sound engine didn't start the instance. */
    private static final int RETRY = 10;

    // --- ROAR — the boost loop ---
    //   volume : VOL_BASE + VOL_SPEED*clamp(v²/8), times fade and boost crossfade
    //   pitch  : PITCH_BASE + PITCH_FADE*fade + boost/speed gain, clamped
    public static final float PITCH_BASE  = 0.96f;
    /**
     * With fade 1 and v ≥ 1, the roar pitch reaches 0.96+0.04+0.07+0.03 = 1.10, the ROAR_MAX
     * ceiling.
     */
    public static final float PITCH_FADE  = 0.04f;  // small rise on lift-off
    public static final float PITCH_SPEED = 0.07f;  // the speed payoff
    public static final float PITCH_BOOST = 0.03f;  // + boost blend
    public static final float ROAR_MIN = 0.95f, ROAR_MAX = 1.10f;
    // --- WHINE — pitched thruster layer, driven by speed + boost +
    //   acceleration. Disabled while WHINE is false.
    public static final boolean WHINE = false;
    public static final float WHINE_HOVER = 0.95f, WHINE_SPEED = 0.10f, WHINE_BOOST = 0.04f;
    public static final float WHINE_ACCEL = 2.5f;   // pitch lunge per unit of smoothed acceleration
    /** Whine pitch clamps. */
    public static final float PITCH_MIN = 0.90f, PITCH_MAX = 1.15f;
    public static final float VOL_BASE = 0.65f, VOL_SPEED = 0.30f;   // roar primary
    public static final float WHINE_VOL_BASE = 0.35f, WHINE_VOL_SPEED = 0.15f;

    // ================================================================== //
    //  HOVER LAYER — ambient thruster idle; fades out as boost takes over //
    // ================================================================== //

    /** Hover-layer volume = (HOVER_VOL + HOVER_SPEED·clamp(v²/8)) * fade * hover crossfade. */
    public static final float HOVER_VOL = 0.50f, HOVER_SPEED = 0.15f, HOVER_PITCH = 0.97f;
    public static final float HOVER_PITCH_SPEED = 0.05f;   // hover pitch rise with speed
    /** Boost mix glide: hover ↔ boost crossfade instead of an on/off cut. */
    public static final int XFADE_TICKS = 8;

    // =======================================================================
    // Mechanics
    // =======================================================================

    private static final int ROAR = 0, WHINE_KIND = 1, HOVER = 2;
    private static SuitFlightLoop current;
    private static SuitFlightLoop currentWhine;
    private static SuitFlightLoop currentHover;
    /**
     * Starting far in the past means the RETRY spacing check passes on the very first tick.
     */
    private static int roarAt = -1000, whineAt = -1000, hoverAt = -1000;
    private static int clock, age;
    private static float fade;            // envelope 0..1
    private static float lastSpeed = -1f; // sentinel: no base sample yet
    private static float accel;            // smoothed Δv per tick
    private static float boostMix;         // 0..1 boost crossfade state, eased
    private static float roarVol;
    private static float roarPitch = PITCH_BASE;
    private static float whineVol;
    private static float whinePitch = WHINE_HOVER;
    private static float hoverVol;
    private static float hoverPitch = HOVER_PITCH;

    private static SoundEvent sound(int kind) {
        return (kind == WHINE_KIND ? ModSounds.SUIT_THRUSTER_WHINE
                : kind == HOVER ? ModSounds.SUIT_HOVER_LOOP : ModSounds.SUIT_BOOST_LOOP).get();
    }

    private final int kind;
    private boolean retired;

    private SuitFlightLoop(int kind) {
        super(sound(kind), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
        this.kind = kind;
        this.looping = true;
        this.delay = 0;
        this.relative = true; // plays at the listener
        // The floor of 0.001 keeps a new instance from starting at zero volume, which the sound
        // engine may drop.
        this.volume = Math.max(0.001f, vol(kind));
        this.pitch = pitch(kind);
    }

    private static float vol(int kind) {
        return kind == WHINE_KIND ? whineVol : kind == HOVER ? hoverVol : roarVol;
    }
    private static float pitch(int kind) {
        return kind == WHINE_KIND ? whinePitch : kind == HOVER ? hoverPitch : roarPitch;
    }

    public static void start(LocalPlayer player) {
        // This only resets age and starts no sound. Playback begins when manage next sees the
        // player flying.
        age = 0;
    }

    public static void manage(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) { dropAll(mc); return; }
        // The return comes before clock advances, so a pause also stops the GRACE and RETRY
        // timers.
        if (mc.isPaused()) return; // frozen world → freeze the loop
        clock++; age++;

        boolean on = !p.isRemoved() && SuitFlightClient.flying(p);

        if (on) {
            fade = Math.min(1f, fade + 1f / FADE_IN);
            float v = (float) FlightClient.localVelocity().length();
            float boost = SuitFlightClient.boostBlend(p);
            // Glide the hover ↔ boost crossfade while boosting.
            boostMix = Mth.clamp(boostMix + (SuitFlight.boosting(p) ? 1f : -1f) / XFADE_TICKS, 0f, 1f);
            // Sine and cosine of the same angle make an equal-power crossfade, so toBoost² +
            // toHover² = 1. At boostMix 0.5, each side sits at about 0.707.
            float toBoost = Mth.sin(boostMix * (float) Math.PI * 0.5f);
            float toHover = Mth.cos(boostMix * (float) Math.PI * 0.5f);

            // The speed term saturates at v² = 8, so v ≈ 2.83 blocks per tick gives the full
            // VOL_SPEED and HOVER_SPEED share.
            float speedRatio = v * v / 8f;
            // ---- HOVER layer: fades out as the boost takes over ---
            hoverVol = Math.max(0.001f, (HOVER_VOL + HOVER_SPEED * Mth.clamp(speedRatio, 0f, 1f)) * fade * toHover);
            hoverPitch = Mth.clamp(HOVER_PITCH + HOVER_PITCH_SPEED * Math.min(v, 1f), 0.90f, 1.10f);
            // ---- ROAR (boost loop) ---
            // Volume is v²-eased; pitch rides speed/boost with no per-tick smoothing.
            float vol = VOL_BASE, pit = PITCH_BASE + PITCH_FADE * fade;
            if (v >= 0.01f) { vol += VOL_SPEED * Mth.clamp(speedRatio, 0f, 1f); pit += PITCH_BOOST * boost + PITCH_SPEED * Math.min(v, 1f); } // standing still idles at base
            roarVol = Math.max(0.001f, vol * fade * toBoost);
            roarPitch = Mth.clamp(pit, ROAR_MIN, ROAR_MAX);
            // ---- Acceleration telemetry (whine only): Δv smoothed ---
            accel = Mth.lerp(0.25f, accel, lastSpeed < 0f ? 0f : v - lastSpeed);
            lastSpeed = v;
            // ---- WHINE (velocity scream) ---
            float wp = WHINE_HOVER + WHINE_SPEED * Math.min(v, 1.5f) / 1.5f
                    + WHINE_BOOST * boost + Mth.clamp(accel * WHINE_ACCEL, -0.05f, 0.06f);
            // Volume grows with velocity alone; acceleration lives in the pitch.
            whineVol = Math.max(0.001f, (WHINE_VOL_BASE + WHINE_VOL_SPEED * Mth.clamp(v, 0f, 1f)) * fade);
            whinePitch = Mth.clamp(wp, PITCH_MIN, PITCH_MAX);

            // Leave the sound engine alone while master or player volume is muted.
            if (mc.options.getSoundSourceVolume(SoundSource.MASTER) <= 0f
                    || mc.options.getSoundSourceVolume(SoundSource.PLAYERS) <= 0f) return;
            SoundManager sm = mc.getSoundManager();
            // Restart lost loops, at most once every RETRY ticks.
            if (lost(sm, current, roarAt) && clock - roarAt >= RETRY) { current = replace(sm, current, ROAR); roarAt = clock; }
            // The WHINE gate keeps its instance null, so while it is false the whine telemetry is
            // computed but never heard.
            if (WHINE && lost(sm, currentWhine, whineAt) && clock - whineAt >= RETRY) { currentWhine = replace(sm, currentWhine, WHINE_KIND); whineAt = clock; }
            if (lost(sm, currentHover, hoverAt) && clock - hoverAt >= RETRY) { currentHover = replace(sm, currentHover, HOVER); hoverAt = clock; }
        } else {
            // Not flying: reset the mix when nothing plays, otherwise stop every loop.
            if (current == null && currentWhine == null && currentHover == null) {
                // The reset runs only once everything has already been dropped, so a fresh
                // lift-off always ramps up from silence.
                fade = 0f; boostMix = 0f; lastSpeed = -1f; accel = 0f;
                return;
            }
            dropAll(mc);
        }
    }

    /**
     * True when the instance needs (re)starting: missing, stopped, or no longer
     * active in the sound engine once the GRACE period after its start has passed.
     */
    private static boolean lost(SoundManager sm, SuitFlightLoop s, int playedAt) {
        return s == null || s.isStopped()
                || (clock - playedAt > GRACE && !sm.isActive(s));
    }

    private static SuitFlightLoop replace(SoundManager sm, SuitFlightLoop old, int kind) {
        // The old instance is marked retired before it is stopped, so a late tick() on it stops
        // instead of driving the mix.
        if (old != null) { old.retired = true; sm.stop(old); }
        SuitFlightLoop s = new SuitFlightLoop(kind);
        sm.play(s);
        return s;
    }

    /** Retires and stops every loop, then resets the mix state. */
    private static void dropAll(Minecraft mc) {
        SoundManager sm = mc.getSoundManager();
        for (SuitFlightLoop s : new SuitFlightLoop[] { current, currentWhine, currentHover }) {
            if (s != null) { s.retired = true; sm.stop(s); }
        }
        current = null; currentWhine = null; currentHover = null;
        boostMix = 0f; hoverVol = 0f; whineVol = 0f; roarVol = 0f;
        fade = 0f; lastSpeed = -1f; accel = 0f;
    }

    @Override
    public void tick() {
        // Retired or superseded instances stop themselves.
        if (retired || (this != current && this != currentWhine && this != currentHover)) { stop(); return; }
        volume = vol(kind);   // each layer follows its own envelope
        pitch = pitch(kind);  // and its own pitch
    }
}
