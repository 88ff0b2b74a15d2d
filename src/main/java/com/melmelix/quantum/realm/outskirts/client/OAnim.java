package com.melmelix.quantum.realm.outskirts.client;

import com.melmelix.quantum.realm.outskirts.OutskirtsDemons;
import com.melmelix.quantum.realm.outskirts.OutskirtsFolkEntity;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/** Shared animation helpers for the Outskirts models. */
final class OAnim {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private OAnim() {}

    /**
     * Smoothstep: input is clamped to 0..1, so ease(0.5) = 0.5 and out-of-range t yields 0 or 1.
     */
    static float ease(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Half sine over 0..span that peaks at span/2; bump(4, 8) = 1 and it is 0 outside the range.
     */
    static float bump(float t, float span) {
        return (t < 0 || t > span) ? 0f : Mth.sin(Mth.PI * t / span);
    }

    /** Sustained-ability envelope: eases in, held, eases out. */
    static float hold(float t, float in, float hold, float out) {
        if (t < 0) return 0f;
        if (t < in) return ease(t / in);
        if (t < in + hold) return 1f;
        // The eased-out tail clamps, so beyond in + hold + out the result stays at 0.
        return 1f - ease((t - in - hold) / out);
    }

    /** Reset every part of a parsed (cube-built) model tree. */
    static void reset(ModelPart root) {
        // Restores every part to its baked initial pose so each frame starts from the same base.
        root.getAllParts().forEach(ModelPart::resetPose);
    }

    /** Pull swingAt from any Outskirts mob kind (-100 if N/A). */
    static int swingAt(Entity entity) {
        if (entity instanceof OutskirtsDemons.Demon d) return d.swingAt;
        if (entity instanceof OutskirtsFolkEntity f) return f.swingAt;
        // -100 places any swing far in the past, so attack windows such as t < 22 never open.
        return -100;
    }
}
