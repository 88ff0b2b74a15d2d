package com.melmelix.flashback.hellfire;

import net.minecraft.server.level.ServerPlayer;

/**
 * Chooses the music cue for the show's current beat and keeps it playing.
 */
final class HfScore {
    static final int TRANSFORM = 8;
    static final int RIDE = 9;
    static final int SAN_VENGANZA = 10;
    static final int WALLOW_CALM = 11;
    static final int WALLOW_PULL = 12;
    static final int CARTER = 13;
    /** The score leaves the music alone. */
    static final int HANDS_OFF = -1;
    /** Ticks after which a playing cue is sent again. */
    private static final int KEEP = 100;

    private HfScore() {}

    /** Start, re-send or stop the cue the current beat wants. */
    static void tick(Hellfire.Show s, ServerPlayer p) {
        // Once the show is over the score stops changing the music entirely.
        if (p == null || p.server == null || s.over) return;
        int want = want(s);
        int now = p.server.getTickCount();
        if (want == HANDS_OFF) {
            // Hands-off only stops a cue that is actually playing, then leaves the music alone.
            if (s.scoreCue > 0) Finale.stopMusic(p);
            s.scoreCue = HANDS_OFF;
            return;
        }
        // A cue is re-sent every KEEP (100) ticks while it stays wanted; a change of cue is sent
        // at once.
        if (want != s.scoreCue || want > 0 && now - s.scoreAt >= KEEP) {
            if (want > 0) {
                Finale.music(p, want);
            } else if (s.scoreCue != 0) {
                Finale.stopMusic(p);
            }
            s.scoreCue = want;
            s.scoreAt = now;
        }
    }

    /** Stop the score's cue, if one is playing. */
    static void stop(Hellfire.Show s, ServerPlayer p) {
        if (p != null && s.scoreCue > 0) Finale.stopMusic(p);
        // The cue is reset to 0, not HANDS_OFF, so the next tick restarts a wanted cue.
        s.scoreCue = 0;
    }

    /** The cue the current beat wants: a cue id, 0 for silence, or {@link #HANDS_OFF}. */
    static int want(Hellfire.Show s) {
        if (s.phase != Hellfire.Phase.CH6 && s.phase != Hellfire.Phase.FINALE && s.phase != Hellfire.Phase.WAIT) {
            // Outside these phases a playing cue is silenced first; on the next tick the score
            // goes hands-off.
            return s.scoreCue > 0 ? 0 : HANDS_OFF;
        }
        int beat = s.beat;
        if (beat >= 9 && beat <= 16) {
            Ch6.State st = s.ch6;
            int sub = st == null ? 0 : st.sub;
            int fight = st == null ? 0 : st.score;
            return switch (beat) {
                // In beat 9, subs 0 and 1 are silent, sub 2 is the ride, and later subs are the
                // transformation.
                case 9 -> sub <= 1 ? 0 : sub == 2 ? RIDE : TRANSFORM;
                case 10 -> sub <= 2 ? TRANSFORM : RIDE;
                // A fight score set on the chapter state takes precedence over the beat's own cue.
                case 11 -> fight > 0 ? fight : sub >= 6 ? RIDE : 0;
                case 12 -> 0;
                case 13 -> sub == 0 ? 0 : RIDE;
                case 14 -> RIDE;
                case 15 -> fight > 0 ? fight : sub == 0 ? RIDE : 0;
                default -> RIDE;
            };
        }
        if (beat >= 20) {
            Finale.State st = s.fin;
            int sub = st == null ? 0 : st.sub;
            return switch (beat) {
                case 20 -> CARTER;
                case 21 -> swamp(s, st, sub);
                // The finale's last beat plays San Venganza only in subs 0 and 1, then leaves the
                // music to the scene.
                case 22 -> sub != 0 && sub != 1 ? HANDS_OFF : SAN_VENGANZA;
                default -> HANDS_OFF;
            };
        }
        return s.scoreCue > 0 ? 0 : HANDS_OFF;
    }

    /** The swamp beat's cue by sub, partly by how far along the player is. */
    private static int swamp(Hellfire.Show s, Finale.State st, int sub) {
        switch (sub) {
            case 0:
                // The first swamp sub switches from the ride to calm once local z is -150 or more.
                return z(s) < -150.0 ? RIDE : WALLOW_CALM;
            case 2:
            case 3:
            case 4:
            case 6:
                return WALLOW_PULL;
            case 5:
                return z(s) > 70.0 ? SAN_VENGANZA : WALLOW_CALM;
            default:
                return WALLOW_CALM;
        }
    }

    /** The show player's local z in the finale, or 0 without one. */
    private static double z(Hellfire.Show s) {
        ServerPlayer p = s.level == null ? null : s.player(s.level.getServer());
        // Index 1 of the finale-local position is z; with no player z reads as 0, which gives calm
        // in both z checks.
        return p == null ? 0.0 : Finale.local(s, p.position())[1];
    }
}
