package com.melmelix.rider.moves.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Merges every registered head effect contributor into one small drive record.
 */
public final class RiderHeadDrive {

    /** Mouth and eye state for one rendered player. */
    public static final class Drive {
        /** 0 = jaw seated, 1 = fully open. */
        public float mouthOpen;
        /** Corner compression amount. */
        public float compress;
        /** Extra eye-light strength. */
        public float eyeGlow;
        /** Forward mouth-jet amount. */
        public float mouthJet;
        /** Eye-light dimming amount. */
        public float dim;
        /** Eye-light intensity override; 1 means unchanged. */
        public float intensity = 1f;
        /** Burst amount. */
        public float burst;
        /** Eye-jet strength; 1 means unchanged. */
        public float eyeJet = 1f;

        public boolean idle() {
            // eyeJet is left out, so a drive that only changes eye-jet strength still counts as
            // idle and is dropped in favour of the shared idle instance.
            return mouthOpen <= 0.001f && compress <= 0.001f && eyeGlow <= 0.001f && mouthJet <= 0.001f && dim <= 0.001f && burst <= 0.001f && Math.abs(intensity - 1f) < 0.001f;
        }
    }

    /** Adds one effect's mouth and eye contribution. */
    public interface Contributor {
        void apply(AbstractClientPlayer player, float partial, Drive drive);
    }

    /**
     * Copy-on-write lets contributors be added while a render pass is iterating without a
     * concurrent modification failure.
     */
    private static final List<Contributor> CONTRIBUTORS = new CopyOnWriteArrayList<>();
    private static final Drive IDLE = new Drive();

    private RiderHeadDrive() {}

    /** Registers one contributor. */
    public static void add(Contributor contributor) {
        CONTRIBUTORS.add(contributor);
    }

    /** Returns the merged drive, or the shared idle instance when nothing contributes. */
    public static Drive of(AbstractClientPlayer player, float partial) {
        // A null player or an empty registry yields the shared idle drive without allocating.
        if (CONTRIBUTORS.isEmpty() || player == null) {
            return IDLE;
        }
        Drive out = new Drive();
        for (Contributor contributor : CONTRIBUTORS) {
            contributor.apply(player, partial, out);
        }
        // Returning the shared IDLE lets callers skip work for untouched players; it is one
        // instance for everyone, so callers must never write into it.
        return out.idle() ? IDLE : out;
    }

    static void setup() {
    }
}
