/*
 * Draws the part a crafting bench has built so far for one completion set, at the current step and
 * at k, the 0..1 progress within that step. draw chooses a geometry routine by set id. Each
 * routine draws cutout geometry and returns a heat value, and glow uses that heat to draw an
 * emissive overlay plus the per-slot disc glow. All drawing happens inside one pushed pose, which
 * draw pops in a finally. DISC_X is shared by the stamped slots and the disc glow, so both stay
 * aligned.
 */
package com.melmelix.ironman.workshop.cm.client;

import com.melmelix.client.LowPerf;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

/**
 * The bench pieces for the completion sets: each step's part grows on the bench
 * (the makeshift arc reactor, the Mark I frame, the Pym disc slots), and an
 * emissive pass lights whatever is still hot plus any slotted discs.
 */
public final class CmPieces {

    private CmPieces() {
    }

    /** Pym Particle disc slots: kind per slot (0 = empty) and fill 0..1. */
    public record Discs(int[] kind, float[] fill) {

        /**
         * Every slot has kind 0, so glow skips all four. glow reads four entries from each array,
         * matching DISC_X.
         */
        public static final Discs NONE = new Discs(new int[4], new float[4]);
    }

    /** Disc slot x positions on the bench. */
    public static final float[] DISC_X = {-13f, -9f, -5f, -1f};
    public static final float DISC_Z = 1f;

    /**
     * Returns 0 for every set, so draw's origin translation currently moves nothing.
     */
    public static float originX(String set) {
        return 0;
    }

    /**
     * Draw whatever part step {@code step} has revealed, growth progress {@code k}
     * (0..1 within the step), then its glow.
     */
    public static void draw(String set, int step, float k, Discs discs, long[] masks, PoseStack pose,
            MultiBufferSource buffers, int light, float time) {
        // A null set draws nothing and returns before the pose is pushed.
        if (set == null) return;
        pose.pushPose();
        try {
            CmDraw.at(pose, originX(set), 0, 0);
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(CmDraw.ATLAS));
            // The returned heat feeds glow. Unknown ids give 0, so only the disc sets can still
            // reach glow's slot pass.
            float reactor = switch (set) {
                case "cm:arc_reactor_makeshift" -> reactor(vc, pose, step, k, light, time);
                case "cm:mark1_helmet", "cm:mark1_chest", "cm:mark1_legs", "cm:mark1_boots" ->
                        mark1(vc, pose, set, step, k, light);
                case "cm:pym_discs", "cm:pym_discs_load" -> discs(vc, pose, set, step, k, discs, light);
                default -> 0f;
            };
            // glow gets the same pose as the cutout geometry, so the emissive shapes sit on the
            // parts they light.
            glow(set, step, k, reactor, discs, pose, buffers, time);
        } finally {
            pose.popPose();
        }
    }

    // ---- the makeshift arc reactor: frame, then the housing ring with coils and beads

    private static float reactor(VertexConsumer vc, PoseStack pose, int step, float k, int light, float time) {
        float[] c = CmDraw.WHITE;
        if (step >= 1) {
            // The ring rises during step 1, then holds. For example, k = 0.5 gives 0.3 + 0.55 =
            // 0.85; from step 2 on it stays at 1.4.
            float h = step == 1 ? 0.3f + 1.1f * k : 1.4f;
            CmDraw.block(vc, pose, 0, -4, 0, 0, 2.6f, 0.25f, 2.6f, CmDraw.tint(0.75f, 1f), light);
            CmDraw.ring(vc, pose, 0, -4, 0, 0, 3.0f, 0.6f, h, 14, 14, c, light);
        }
        if (step >= 3 && step < 7) {
            // During step 3, k = 0.5 gives round(8 × 0.65) = 5, which ring receives as round(7.5)
            // = 8 segments. Later steps show 8, i.e. 12 segments. The minimum of 1 keeps a segment
            // visible at k = 0.
            int shown = step == 3 ? Math.max(1, Math.round(8 * Math.min(1, k * 1.3f))) : 8;
            // The small epsilon keeps products such as 0.3 × 10 from truncating to one coil too
            // few.
            int coils = step < 5 ? 0 : step == 5 ? (int) (k * 10 + 0.001f) : 10;
            int beads = step < 6 ? 0 : step == 6 ? (int) (k * 10 + 0.001f) : 0;
            pose.pushPose();
            try {
                CmDraw.at(pose, 4, 0.25f, 1);
                ring(vc, pose, Math.round(shown * 1.5f), coils, beads, light);
            } finally {
                pose.popPose();
            }
        }
        // glow strength: only while steps 1 and 3 are growing
        return step == 1 || step == 3 ? 1.0f - k * 0.6f : 0f;
    }

    /** Housing ring with {@code coils} coil blocks and {@code beads} beads on top of them. */
    public static void ring(VertexConsumer vc, PoseStack pose, int segments, int coils, int beads, int light) {
        float[] c = CmDraw.WHITE;
        CmDraw.ring(vc, pose, 2, 0, 0, 0, 2.1f, 0.55f, 0.6f, 12, segments, c, light);
        for (int i = 0; i < coils; i++) {
            // Each coil pushes its own pose so the rotations do not add up across coils.
            pose.pushPose();
            try {
                pose.translate(0, -0.1f, 0);
                pose.mulPose(Axis.YP.rotation(i * Mth.TWO_PI / 10f + 0.3f));
                CmDraw.box(vc, pose, 3, -0.35f, 0, 1.4f, 0.35f, 0.85f, 2.25f, c, light);
                if (i < beads) {
                    CmDraw.box(vc, pose, 13, -0.2f, 0.85f, 1.7f, 0.2f, 1.05f, 2f, c, light);
                }
            } finally {
                pose.popPose();
            }
        }
    }

    // ---- Mark I: the frame bars rise during step 1

    private static float mark1(VertexConsumer vc, PoseStack pose, String set, int step, float k, int light) {
        // bow is 0 before step 1, eased from 0 to 1 during it, and 1 afterwards. It scales every
        // bar height below.
        float bow = step < 1 ? 0f : step == 1 ? ease(k) : 1f;
        float[] c = CmDraw.WHITE;
        switch (set) {
            case "cm:mark1_helmet" -> {
                // face bars
                if (step >= 1) {
                    for (int i = -2; i <= 2; i++) {
                        // At full bow the centre bar is 0.6 + 3.4 = 4.0 high and the outer bars
                        // 0.6 + 1.6 = 2.2, so the face bars arch.
                        float hgt = 0.6f + bow * (3.4f - Math.abs(i) * 0.9f);
                        CmDraw.box(vc, pose, 0, i * 1.5f - 0.75f, 0, -3.5f + Math.abs(i) * 0.4f,
                                i * 1.5f + 0.75f, hgt, 3.5f - Math.abs(i) * 0.4f, c, light);
                    }
                    // The eye slit appears only once bow reaches 1, which happens from step 2 on
                    // or at k = 1 in step 1.
                    if (bow >= 1f) {
                        CmDraw.box(vc, pose, 0, -3.2f, 0.9f, -3.9f, 3.2f, 1.4f, -3.6f,
                                CmDraw.tint(0.25f, 1f), light); // eye slit
                    }
                }
            }
            case "cm:mark1_chest" -> {
                if (step >= 1) {
                    for (int i = -3; i <= 3; i++) {
                        float hgt = 0.6f + bow * (2.2f - Math.abs(i) * 0.25f);
                        CmDraw.box(vc, pose, 0, i * 1f - 0.5f, 0, -4.5f, i * 1f + 0.5f, hgt, 4f, c, light);
                    }
                }
            }
            case "cm:mark1_legs" -> {
                if (step >= 1) {
                    for (int s = -1; s <= 1; s += 2) {
                        // front and rear bar per leg
                        CmDraw.box(vc, pose, 0, s * 3.5f - 1.6f, 0, -6f, s * 3.5f + 1.6f, 0.6f + bow * 1.6f, -0.6f, c, light);
                        CmDraw.box(vc, pose, 0, s * 3.5f - 1.4f, 0, 0.6f, s * 3.5f + 1.4f, 0.6f + bow * 1.4f, 6f, c, light);
                    }
                }
            }
            // This branch takes any set id other than the three above. draw only sends the boots
            // id here.
            default -> { // boots
                if (step >= 1) {
                    for (int s = -1; s <= 1; s += 2) {
                        CmDraw.box(vc, pose, 0, s * 3.5f - 1.6f, 0, -3.5f, s * 3.5f + 1.6f, 0.8f + bow * 1.8f, 3f, c, light);
                        CmDraw.box(vc, pose, 0, s * 3.5f - 1.4f, 0, 3f, s * 3.5f + 1.4f, 0.6f + bow * 0.8f, 4.6f, c, light);
                    }
                }
            }
        }
        // The heat fades from 1.0 to 0.3 through step 1; the bars do not glow at any other step.
        return step == 1 ? 1.0f - k * 0.7f : 0f;
    }

    // ---- Pym Discs: the slots are stamped one by one; the load set draws none

    private static float discs(VertexConsumer vc, PoseStack pose, String set, int step, float k, Discs d, int light) {
        // The load set stamps no slots and adds no heat; its only light is glow's pass over filled
        // discs.
        boolean load = "cm:pym_discs_load".equals(set);
        if (load) {
            return 0f;
        }
        // Slots appear one at a time. For example, k = 0.6 gives (int) 2.401 = 2 slots, and k = 1
        // gives all four.
        int stamped = step < 1 ? 0 : step == 1 ? (int) (k * 4 + 0.001f) : 4;
        float[] c = CmDraw.WHITE;
        for (int i = 0; i < stamped; i++) {
            float x = DISC_X[i];
            CmDraw.ring(vc, pose, 4, x, 0, 1, 1.8f, 0.6f, 0.55f, 12, 12, c, light); // slot frame
            CmDraw.block(vc, pose, 4, x, 0, 1, 0.9f, 0.3f, 0.9f, CmDraw.tint(0.7f, 1f), light); // core
            for (int j = 0; j < 3; j++) { // three taps ringing the slot
                pose.pushPose();
                try {
                    CmDraw.at(pose, x, 0, 1);
                    pose.mulPose(Axis.YP.rotation(j * Mth.TWO_PI / 3f));
                    CmDraw.box(vc, pose, 4, -0.25f, 0, 0.55f, 0.25f, 0.45f, 1.3f, c, light);
                } finally {
                    pose.popPose();
                }
            }
        }
        // Glow with strength 0.6 only while step 1 is still stamping; once all four slots are out,
        // the heat drops to 0.
        return stamped < 4 && step == 1 ? 0.6f : 0f;
    }

    // ---- the emissive pass

    private static void glow(String set, int step, float k, float hot, Discs d, PoseStack pose,
            MultiBufferSource buffers, float time) {
        boolean discSet = "cm:pym_discs".equals(set) || "cm:pym_discs_load".equals(set);
        // Heat at or below 0.02 is treated as cold. Disc sets still continue so their filled slots
        // can glow.
        if (hot <= 0.02f && !discSet) return;
        VertexConsumer vc = buffers.getBuffer(RenderType.eyes(CmDraw.ATLAS));
        // LowPerf.on holds the pulse steady at 1; otherwise the pulse swings between 0.7 and 1.0
        // over time.
        float pulse = LowPerf.on() ? 1f : 0.85f + 0.15f * Mth.sin(time * 0.35f);
        if (hot > 0.02f) {
            float[] c = CmDraw.tint(hot * pulse, 1f);
            switch (set) {
                case "cm:arc_reactor_makeshift" -> {
                    // In step 1 the glow ring tracks the frame's growing height. The only other
                    // hot reactor step is 3, which lights the housing ring at the offset used in
                    // reactor.
                    if (step == 1) {
                        CmDraw.ring(vc, pose, 1, -4, 0.02f, 0, 3.05f, 0.7f, 0.3f + 1.1f * k, 14, 14, c, LightTexture.FULL_BRIGHT);
                    } else {
                        CmDraw.ring(vc, pose, 1, 4, 0.27f, 1, 2.15f, 0.6f, 0.62f, 12, 12, c, LightTexture.FULL_BRIGHT);
                    }
                }
                default ->
                        CmDraw.box(vc, pose, 1, -5f, 0.01f, -6f, 5f, 0.3f, 6f, c, LightTexture.FULL_BRIGHT);
            }
        }
        if (discSet && d != null) {
            // slotted discs glow in their kind's colour, rising with their fill
            for (int i = 0; i < 4; i++) {
                // Empty or unfilled slots are skipped, and a fill above 1 is capped to 1 below.
                if (d.kind()[i] == 0 || d.fill()[i] <= 0f) continue;
                // Kind 1 glows red; every other nonzero kind glows blue.
                int rgb = d.kind()[i] == 1 ? 0xFF3A3A : 0x3A8CFF;
                float f = Math.min(1f, d.fill()[i]);
                // At fill 0.5 the glow block is 0.05 + 0.175 = 0.225 high, with brightness 0.8 ×
                // pulse.
                CmDraw.block(vc, pose, 7, DISC_X[i], 0.3f, 1f, 0.75f, 0.05f + 0.35f * f, 0.75f,
                        CmDraw.tint(rgb, (0.6f + 0.4f * f) * pulse, 1f), LightTexture.FULL_BRIGHT);
            }
        }
    }

    /**
     * Smoothstep: k is clamped, then 3k² − 2k³ is returned. For example, 0.25 gives 0.15625 and
     * 0.5 gives 0.5.
     */
    private static float ease(float k) {
        k = Mth.clamp(k, 0f, 1f);
        return k * k * (3 - 2 * k);
    }
}
