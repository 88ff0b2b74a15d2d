package com.melmelix.cinema;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Client-side receiver for cinema cues. We keep this in one place so
 * render hooks read plain volatile state, and so resetting a cutscene is
 * one call. All writes happen on the client thread from payload
 * {@code enqueueWork}.
 */
public final class CinemaState {

    private CinemaState() {}

    // Fade: a serial-numbered beat so a second fade retrigger restarts cleanly.
    public static volatile int fadeSerial, fadeOut, fadeHold, fadeIn, fadeRgb;

    // Title: serial-numbered; ticks 0 = inactive.
    public static volatile int titleSerial, titleTicks;
    public static volatile boolean titleCard;            // set when the title arrived with negative ticks
    public static volatile Component title = Component.empty();
    public static volatile Component subtitle = Component.empty();

    // Shake: strength clamped to [0, 4].
    public static volatile int shakeSerial, shakeTicks;
    public static volatile float shakeStrength;

    // Grey: the desaturation effect is on while true.
    public static volatile boolean grey;

    // Camera track: the client player's view follows this on its own playhead.
    public static volatile int camSerial, camId, camFollow;
    // Seek: jump the playhead of track seekId to seekTicks.
    public static volatile int seekSerial, seekId, seekTicks;
    public static volatile boolean camLetterbox;
    // Keyframes of the current camera track.
    public static volatile List<SceneCam.Key> camKeys = List.of();

    // ---- payload receivers (client thread) ----

    static void fade(CinemaNetwork.FadeMsg m) {
        fadeOut = Math.max(0, m.out());
        fadeHold = Math.max(0, m.hold());
        fadeIn = Math.max(0, m.in());
        fadeRgb = m.rgb();
        fadeSerial++;
    }

    static void title(CinemaNetwork.TitleMsg m) {
        title = m.title() == null ? Component.empty() : m.title();
        subtitle = m.subtitle() == null ? Component.empty() : m.subtitle();
        titleTicks = Math.abs(m.ticks());
        titleCard = m.ticks() < 0;
        titleSerial++;
    }

    static void shake(CinemaNetwork.ShakeMsg m) {
        shakeTicks = Math.max(0, m.ticks());
        shakeStrength = Math.max(0f, Math.min(4f, m.strength()));
        shakeSerial++;
    }

    static void cam(CinemaNetwork.CamMsg m) {
        camKeys = List.copyOf(m.keys());
        camFollow = m.followId();
        camLetterbox = m.letterbox();
        camId = m.id();
        camSerial++;
    }

    static void seek(CinemaNetwork.CamSeekMsg m) {
        seekId = m.id();
        seekTicks = m.ticks();
        seekSerial++;
    }

    /** Clears every transient cinema effect. */
    public static void reset() {
        fadeIn = 0; fadeHold = 0; fadeOut = 0; fadeSerial++;
        titleTicks = 0; titleCard = false;
        title = Component.empty(); subtitle = Component.empty(); titleSerial++;
        shakeTicks = 0; shakeStrength = 0f; shakeSerial++;
        grey = false;
        camKeys = List.of(); camSerial++;
    }
}
