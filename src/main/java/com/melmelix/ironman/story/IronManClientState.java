package com.melmelix.ironman.story;

import net.minecraft.core.BlockPos;

/**
 * Client-side mirror of a player's Iron Man progress, kept current by the
 * state payload handler.
 */
public final class IronManClientState {
    public static volatile int flags;
    public static volatile int suitPieces;
    public static volatile int picked;
    public static volatile int placed;
    public static volatile long closingStart;
    public static volatile BlockPos wall = BlockPos.ZERO;

    /** Client game time the activation flicker started. Negative = idle. */
    public static volatile long activatedAt = -1L;
    
    /** Length of the activation flicker, in client ticks. */
    public static final int FLICKER_TICKS = 40;

    private IronManClientState() {}

    public static void receive(IronManStatePayload p, long gameTime) {
        // ACTIVATED rising edge with all four pieces starts the flicker
        boolean was = (flags & IronManProgress.ACTIVATED) != 0;
        // Fires only on the 0→1 change of ACTIVATED with four pieces; later syncs with the flag
        // still set do not restart it.
        if (!was && (p.flags() & IronManProgress.ACTIVATED) != 0 && p.suitPieces() == 4) {
            activatedAt = gameTime;
        }
        // The flags are stored after the edge check on purpose, since the check needs the previous
        // value.
        flags = p.flags();
        suitPieces = p.suitPieces();
        picked = p.picked();
        placed = p.placed();
        closingStart = p.closingStart();
        wall = p.wall();
    }

    /**
     * The core flicker after activation: stutters over {@link #FLICKER_TICKS} while fading,
     * returning 0..1 (0 outside that window). {@code time} is a continuous client tick.
     */
    public static float coreFlicker(float time) {
        if (activatedAt < 0) return 0f;
        float t = time - activatedAt;
        if (t < 0 || t > FLICKER_TICKS) return 0f;
        float fade = 1f - t / FLICKER_TICKS;
        // stutter: a coarse on/off pattern
        boolean on = ((int) (t / 2f)) * 7919 % 5 < 3;
        return on ? fade : fade * 0.15f;
    }

    public static boolean has(int flag) {
        return (flags & flag) != 0;
    }

    public static void clear() {
        flags = 0;
        suitPieces = 0;
        picked = 0;
        placed = 0;
        closingStart = 0;
        wall = BlockPos.ZERO;
        // Back to -1 so coreFlicker returns 0 until the next activation.
        activatedAt = -1;
    }
}
