package com.melmelix.gamma.client;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Puts the animation core's pose on the brute model: each bone starts from its rest pose and
 * takes the core's rotation and position on top, and its scale outright.
 */
public final class GammaBruteAnimator {

    private GammaBruteAnimator() {
    }

    public static void apply(BruteAnimCore core, GammaBruteModel model) {
        float[] p = core.pose();
        for (int b = 0; b < BruteAnimCore.BONES; b++) {
            ModelPart part = model.bone(BruteBone.ALL[b]);
            // Starting from rest each frame keeps the offsets from piling up across frames.
            part.resetPose();
            // Nine floats per bone: rotation (radians), position, then scale.
            int o = b * BruteAnimCore.FLOATS;
            part.xRot += p[o];
            part.yRot += p[o + 1];
            part.zRot += p[o + 2];
            part.x += p[o + 3];
            part.y += p[o + 4];
            part.z += p[o + 5];
            part.xScale = p[o + 6];
            part.yScale = p[o + 7];
            part.zScale = p[o + 8];
        }
    }
}
