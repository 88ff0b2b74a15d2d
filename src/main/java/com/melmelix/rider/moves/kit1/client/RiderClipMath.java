package com.melmelix.rider.moves.kit1.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

public final class RiderClipMath {
    private RiderClipMath() {}

    /**
     * Smoothstep: 0 at or below edge0, 1 at or above edge1, eased between. edge0 must differ from
     * edge1 or the divide gives NaN or infinity.
     */
    public static float smooth(float edge0, float edge1, float x) {
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** Ease-out with a fixed slight overshoot past 1. */
    public static float backOut(float x) {
        // t runs -1..0; the curve overshoots 1 part way through and lands exactly on 1 at x = 1,
        // and x = 0 gives 0.
        float t = Mth.clamp(x, 0f, 1f) - 1f;
        float overshoot = 1.9f;
        return 1f + t * t * ((overshoot + 1f) * t + overshoot);
    }

    /**
     * Hip lean by rad, with matching offsets on the joints that follow it.
     * keepEyes: how much of the lean the head (slot 0) takes back;
     * 0 = the head leans with the body, 1 = the head stays level.
     */
    public static void hipLean(float[] a, float rad, float keepEyes) {
        // Joint offsets scale with sin and 1 - cos of the lean, so a zero lean adds nothing and
        // small leans move the joints almost only sideways.
        float s = Mth.sin(rad), c = Mth.cos(rad);
        a[2] += rad;
        a[27] += -12f * s;
        a[26] +=  12f * (1f - c);
        a[29] += -12f * s;
        a[28] +=  12f * (1f - c);
        a[18] += -10f * s;
        a[21] += -10f * s;
        a[17] +=  10f * (1f - c);
        a[20] +=  10f * (1f - c);
        // Applied last, after the hip slot (2) has taken the full rad.
        a[0] -= rad * keepEyes;
    }

    /**
     * Pull one whole arm's three rotation slots toward a pose by k.
     */
    public static void arm(float[] a, boolean right, float x, float y, float z, float k) {
        // Right arm uses slots 4..6, left arm slots 7..9; k = 0 leaves the pose unchanged, k = 1
        // sets it exactly.
        int b = right ? 4 : 7;
        a[b]     = Mth.lerp(k, a[b],     x);
        a[b + 1] = Mth.lerp(k, a[b + 1], y);
        a[b + 2] = Mth.lerp(k, a[b + 2], z);
    }

    /**
     * Pulls a fixed set of joints toward a bracing stance by k.
     */
    public static void brace(float[] a, float k) {
        a[13] = Mth.lerp(k, a[13], -0.32f);
        a[10] = Mth.lerp(k, a[10],  0.28f);
        a[15] = Mth.lerp(k, a[15], -0.12f);
        a[12] = Mth.lerp(k, a[12],  0.12f);
        a[14] = Mth.lerp(k, a[14], -0.10f);
        a[11] = Mth.lerp(k, a[11],  0.10f);
    }

    /** 1 standing still, eases to 0 with horizontal speed; 1 for no player. */
    public static float still(Player player) {
        // A null player counts as fully still.
        if (player == null) return 1f;
        double dx = player.getX() - player.xo, dz = player.getZ() - player.zo;
        float hSpeed = (float) Math.sqrt(dx * dx + dz * dz);
        // Speed is per tick: below 0.03 gives 1, at 0.15 and above gives 0, e.g. 0.09 gives 0.5.
        return 1f - Mth.clamp((hSpeed - 0.03f) / 0.12f, 0f, 1f);
    }
}
