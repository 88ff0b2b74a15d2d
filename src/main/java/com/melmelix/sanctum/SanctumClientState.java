package com.melmelix.sanctum;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Client-side copy of the Sorcerer's fight stage and phase timer, plus the current mirror
 * realm. Loose single-fight static state.
 */
public final class SanctumClientState {

    private static int stage = -1;
    private static int t;
    private static long seen = Long.MIN_VALUE;
    private static MirrorRealmEntity realm;

    private SanctumClientState() {
    }

    static void seen(SorcererEntity s) {
        stage = s.stage();
        t = s.phaseTicks();
        seen = s.level().getGameTime();
    }

    static void seen(MirrorRealmEntity r) {
        realm = r;
    }

    private static boolean fresh(Level level) {
        // The copied stage counts only for 40 game ticks after the last update, so effects stop if
        // the Sorcerer stops being seen.
        return level != null && Math.abs(level.getGameTime() - seen) < 40;
    }

    public static MirrorRealmEntity realm(Level level) {
        // Drops a realm that was removed or belongs to another level so a stale reference isn't
        // returned.
        if (realm != null && (realm.isRemoved() || realm.level() != level)) realm = null;
        return realm;
    }

    /** 0..1 crack intensity during stage 2. */
    public static float crack(Level level, float partial) {
        if (!fresh(level) || stage != 2) return 0;
        float f = t + partial;
        // Cracks rise from phase tick 70 to full at 112, then vanish at 114 as the flash peaks.
        if (f >= 114f) return 0;
        return Mth.clamp((f - 70f) / 42f, 0f, 1f);
    }

    /** 0..1 intensity of the whiteout flash (stages 2 and 4). */
    public static float flash(Level level, float partial) {
        if (!fresh(level)) return 0;
        float f = t + partial;
        if (stage == 2 && f >= 109f && f < 134f) {
            // Stage 2 flash ramps up over ticks 109 to 112, then fades over 22 ticks; at 123 it is
            // 0.5.
            return f < 112f ? (f - 109f) / 3f : 1f - (f - 112f) / 22f;
        }
        if (stage == 4 && f >= 61f && f < 89f) {
            // Stage 4 ramps up over ticks 61 to 64 and fades over 25 ticks.
            return f < 64f ? (f - 61f) / 3f : 1f - (f - 64f) / 25f;
        }
        return 0;
    }

    /** 0..1 shatter progress during stage 4, or negative outside it. */
    public static float shatter(Level level, float partial) {
        if (!fresh(level) || stage != 4) return -1f;
        float f = t + partial;
        // Progress is -1 outside ticks 48 to 94; at 71 it is 0.5.
        if (f < 48f || f > 94f) return -1f;
        return Mth.clamp((f - 48f) / 46f, 0f, 1f);
    }
}
