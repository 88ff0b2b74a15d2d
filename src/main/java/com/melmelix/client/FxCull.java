package com.melmelix.client;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;

/**
 * Range and frustum gating for effects drawn outside vanilla's own entity
 * culling.
 */
public final class FxCull {

    /** How far effects still draw once LowPerf is on. */
    private static final double LOW_PERF_RANGE = 64;

    private FxCull() {}

    /**
     * Whether to draw {@code e}'s effect at all this frame. {@code reach} is the
     * extra radius the effect occupies around its anchor; 0 for a single point.
     */
    public static boolean visible(Entity e, Frustum frustum, double camX, double camY, double camZ,
                                  double reach, double range) {
        // Effects are kept out of shader-pack shadow passes, whatever the range.
        if (ShaderCompat.shadowPass()) return false; // never drawn into the shadow pass
        if (LowPerf.on()) range = Math.min(range, LOW_PERF_RANGE);

        // Squared distances avoid a square root; reach widens the cut-off so large effects don't
        // vanish at the edge.
        if (e.distanceToSqr(camX, camY, camZ) > (range + reach) * (range + reach)) return false;

        // The box is inflated by reach so an effect that spills past its anchor's bounds stays
        // drawn while any part is on screen.
        return frustum.isVisible(e.getBoundingBox().inflate(reach));
    }
}
