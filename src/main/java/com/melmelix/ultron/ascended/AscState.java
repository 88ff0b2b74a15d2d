package com.melmelix.ultron.ascended;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Client-side mirror of the server's Ascended fight: the effect buffer and the screen states.
 *
 * <p>The net handlers write it, the renderers read it.
 */
public final class AscState {

    private AscState() {
    }

    /* -------- spatial effects ------------------------------------------------------------- */

    /** One live telegraph / effect. */
    public static final class Fx {
        public final int kind;
        public final int ticks;
        public final int extra;
        public final Vec3 a;
        public final Vec3 b;
        public final float size;
        public int age;

        /**
         * Copies a received packet into a live entry, rebuilding the two points as vectors.
         */
        Fx(AscNet.Fx m) {
            this.kind = m.kind();
            this.a = new Vec3(m.ax(), m.ay(), m.az());
            this.b = new Vec3(m.bx(), m.by(), m.bz());
            this.size = m.size();
            // Life is clamped to at least 1 so age-over-life fractions never divide by zero; 0 or
            // a negative value becomes 1.
            this.ticks = Math.max(1, m.ticks());
            this.extra = m.extra();
        }
    }

    /** The live effect buffer, capped at 256 entries. */
    public static final List<Fx> FX = new ArrayList<>();

    /* -------- screen states --------------------------------------------------------------- */

    /** The current music cue. */
    public static int musicCue;

    /** Bumped whenever the cue turns over, so the client sound loop can restart instead of continuing. */
    public static int musicSerial;

    /** How much longer the tint holds. */
    public static int visionTicks;

    /** {@link #visionTicks} at the moment it was set, for the fade. */
    public static int visionMax;

    /** How strongly the vignette carries it. */
    public static float visionK;

    /** The current system line key, or {@code null}. */
    public static String sysKey;

    /** Its total life. */
    public static int sysTicks;

    /** Its age. */
    public static int sysAge;

    /** Its tint. */
    public static int sysColor;

    static void fx(AscNet.Fx m) {
        // Once the buffer holds 256 entries, new effects are dropped rather than evicting old
        // ones.
        if (FX.size() < 256) {
            FX.add(new Fx(m));
        }
    }

    static void vision(AscNet.Vision m) {
        visionTicks = m.ticks();
        // The fade denominator is clamped to 1, so a clear (ticks 0) leaves visionTicks at 0 but
        // visionMax at 1.
        visionMax = Math.max(1, m.ticks());
        visionK = m.strength();
    }

    static void sys(AscNet.Sys m) {
        sysKey = m.key();
        sysTicks = m.ticks();
        sysColor = m.color();
        // Age restarts on every new line, so a repeated key shows for its full time again.
        sysAge = 0;
    }

    /** Clears everything. */
    public static void reset() {
        FX.clear();
        musicCue = 0;
        // Bumped rather than zeroed, so the sound loop notices the turnover even though the cue is
        // back to 0.
        musicSerial++;
        visionTicks = 0;
        sysKey = null;
    }
}
