package com.melmelix.ironman.fab.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.ironman.design.ArmourPiece;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The bare exoframe: a skeleton of struts, rings, pads and glowing chips
 * built from {@link FxDraw} boxes. Eight parts, grouped by the
 * {@link ArmourPiece} slot they sit under.
 */
final class ExoFrame {
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    /** The frame's colours. */
    private static final float[] STRUT = FxDraw.rgba(0x3a3f46, 1f);   // hoops / longitudinals
    private static final float[] JOINT = FxDraw.rgba(0x23262b, 1f);   // joints / bridging
    private static final float[] COPPER = FxDraw.rgba(0xb5733a, 1f);  // servo struts
    private static final float[] CHIP = FxDraw.rgba(0x6FD3FF, 1f);    // glowing chips (fullbright)
    private static final float[] PAD = FxDraw.rgba(0x4f555d, 1f);     // pads

    private ExoFrame() {}

    /** One drawable part of the frame. */
    enum Part { BOOT_R, BOOT_L, LEG_R, LEG_L, TORSO, ARM_R, ARM_L, HEAD }

    /** The frame parts that live under an {@link ArmourPiece} slot, in a stable order. */
    static Part[] partsOf(ArmourPiece piece) {
        return switch (piece) {
            case BOOTS -> new Part[] {Part.BOOT_R, Part.BOOT_L};
            case LEGS -> new Part[] {Part.LEG_R, Part.LEG_L};
            case CHEST -> new Part[] {Part.TORSO, Part.ARM_R, Part.ARM_L};
            case HELMET -> new Part[] {Part.HEAD};
        };
    }

    /** Draw one frame part, solid, placed at its position on the body. */
    static void draw(PoseStack pose, MultiBufferSource buffers, int light, Part part) {
        draw(pose, buffers, light, part, 1f);
    }

    /** Draw one frame part placed on the body; an alpha below 1 draws it as a translucent ghost. */
    static void draw(PoseStack pose, MultiBufferSource buffers, int light, Part part, float alpha) {
        // Alpha at or above 0.999 counts as opaque, so a value like 0.9995 takes the solid path
        // and skips the tint; only clearly translucent alphas take the ghost path.
        boolean ghost = alpha < 0.999f;
        VertexConsumer vc = buffers.getBuffer(ghost ? RenderType.entityTranslucent(WHITE) : RenderType.entitySolid(WHITE));
        // This static field carries the alpha into every box call below and is never reset here,
        // so a ghost draw leaves later solid draws of any part tinted until some call stores 1
        // again.
        ghostAlpha = ghost ? alpha : 1f;
        switch (part) {
            case BOOT_R -> boot(vc, pose, light, -1.9f, -1);
            case BOOT_L -> boot(vc, pose, light, 1.9f, 1);
            case LEG_R -> leg(vc, pose, light, -1.9f, -1);
            case LEG_L -> leg(vc, pose, light, 1.9f, 1);
            case TORSO -> torso(vc, pose, light);
            case ARM_R -> arm(vc, pose, light, -1);
            case ARM_L -> arm(vc, pose, light, 1);
            case HEAD -> head(vc, pose, light);
        }
    }

    /**
     * One frame part built at the part's own origin, without the body
     * placement. {@code clip} (minX, maxX, minY, maxY, minZ, maxZ) keeps
     * only the geometry inside it; {@code null} draws everything.
     */
    static void drawLocal(PoseStack pose, MultiBufferSource buffers, int light, Part part, float[] clip) {
        drawLocal(pose, buffers, light, part, clip, 1f);
    }

    /** As above, with an alpha below 1 drawing the part as a translucent ghost. */
    static void drawLocal(
            PoseStack pose, MultiBufferSource buffers, int light, Part part, float[] clip, float alpha) {
        boolean ghost = alpha < 0.999f;
        VertexConsumer vc = buffers.getBuffer(ghost ? RenderType.entityTranslucent(WHITE) : RenderType.entitySolid(WHITE));
        ghostAlpha = ghost ? alpha : 1f;
        // Clip, local and ghostAlpha are shared static state, so drawLocal cannot nest or run on
        // two threads at once; the finally block restores all three even when a build throws.
        ExoFrame.clip = clip;
        local = true;
        try {
            switch (part) {
                // With local set the x offset is ignored by the builds, so 0 is passed only to
                // fill the argument; the side sign still picks which face the rings open on.
                case BOOT_R -> boot(vc, pose, light, 0f, -1);
                case BOOT_L -> boot(vc, pose, light, 0f, 1);
                case LEG_R -> leg(vc, pose, light, 0f, -1);
                case LEG_L -> leg(vc, pose, light, 0f, 1);
                case TORSO -> torso(vc, pose, light);
                case ARM_R -> arm(vc, pose, light, -1);
                case ARM_L -> arm(vc, pose, light, 1);
                case HEAD -> head(vc, pose, light);
            }
        } finally {
            ExoFrame.clip = null;
            local = false;
            ghostAlpha = 1f;
        }
    }

    /** Draw every frame part that lives under the given armour slot. */
    static void draw(PoseStack pose, MultiBufferSource buffers, int light, ArmourPiece piece) {
        for (Part part : partsOf(piece)) draw(pose, buffers, light, part);
    }

    // ---- the shared build kit ----
    private static float ghostAlpha = 1f;          // below 1: builds draw translucent
    private static final float[] GHOST_TINT = FxDraw.rgba(0x6A9AD0, 1f);

    static final float OUT = 0.04f;       // ring offset outside the body box
    static final float T = 0.26f;
    static final float OUT_HEAD = 0.52f;  // the halo's clearance around the head
    static final float T_HEAD = 0.10f;    // halo slat thickness
    static final float T_RING = 0.24f;    // ring band thickness
    static final float BAR0 = 0.06f;
    static final float T_BAR = 0.16f;     // bar thickness
    static final float LINE0 = 0.07f;
    static final float T_LINE = 0.13f;
    static final float PAD0 = 0.06f;
    static final float OPEN_ARM = 0.05f;
    static final float OPEN_LEG = 0.15f;
    static final float OPEN_TORSO = 0.05f;
    static final float COLLAR = 3.95f;
    static final float CAP_IN = 1f;

    private static float[] clip;   // crop box; non-null only inside drawLocal
    private static boolean local;  // inside drawLocal: parts skip their body placement

    /**
     * An axis-aligned box between two corners, tinted toward the ghost
     * colour when drawing translucent and cropped to {@link #clip} if set.
     */
    private static void box(VertexConsumer vc, PoseStack pose, float x0, float y0, float z0, float x1, float y1, float z1, float[] c, int light) {
        // Each ghost channel is the mean of the part colour and the tint, e.g. red 0.8 with tint
        // red 0.42 gives 0.61, and alpha is replaced rather than multiplied.
        if (ghostAlpha < 0.999f) {
            // ghost draws blend halfway toward the tint and take the ghost alpha
            c = new float[] {(c[0] + GHOST_TINT[0]) * .5f, (c[1] + GHOST_TINT[1]) * .5f, (c[2] + GHOST_TINT[2]) * .5f, ghostAlpha};
        }
        // Corners may arrive in either order, as the mirrored builds pass side-scaled values like
        // outer and outer + side * t, so they are sorted before clipping and drawing.
        float ax = Math.min(x0, x1), ay = Math.min(y0, y1), az = Math.min(z0, z1);
        float bx = Math.max(x0, x1), by = Math.max(y0, y1), bz = Math.max(z0, z1);
        // intersect with the crop box
        if (clip != null) {
            ax = Math.max(ax, clip[0]); bx = Math.min(bx, clip[1]);
            ay = Math.max(ay, clip[2]); by = Math.min(by, clip[3]);
            az = Math.max(az, clip[4]); bz = Math.min(bz, clip[5]);
            // A box cropped thinner than 0.0001 on any axis is dropped so no degenerate or
            // inside-out faces reach the buffer.
            if (bx - ax < 0.0001f || by - ay < 0.0001f || bz - az < 0.0001f) {
                return; // nothing left inside the crop box
            }
        }
        FxDraw.box(vc, pose.last(), ax, ay, az, bx, by, bz, c, light, OverlayTexture.NO_OVERLAY);
    }

    private static void ring(VertexConsumer vc, PoseStack pose, float cx, float cz, float hx, float hz, float y0, float y1, float t, float[] c, int light) {
        ring(vc, pose, cx, cz, hx, hz, y0, y1, t, c, light, 0, 0f);
    }

    /**
     * A rectangular band around (cx, cz) of half-size hx by hz. {@code open}
     * leaves the -x side (-1), the +x side (1) or both (2) open, with the
     * band ending {@code m} inside the body box there.
     */
    private static void ring(VertexConsumer vc, PoseStack pose, float cx, float cz, float hx, float hz, float y0, float y1, float t, float[] c, int light, int open, float m) {
        // The band sits OUT beyond the body box half-size; with hx 2 the inner faces are at 2.04
        // and the outer faces at 2.04 + t.
        float ox = hx + OUT, oz = hz + OUT;
        boolean neg = open == -1 || open == 2, pos = open == 1 || open == 2;
        // On an open side the band stops m inside the body face instead of wrapping round it; with
        // cx 0, hx 2, m 0.15 the -x end is at -1.85.
        float lo = neg ? (cx - hx + m) : (cx - ox - t);
        float hi = pos ? (cx + hx - m) : (cx + ox + t);
        // The z walls span lo to hi, so on closed sides they also cover the corner squares and the
        // x walls only fill between the z walls.
        box(vc, pose, lo, y0, cz - oz - t, hi, y1, cz - oz, c, light); // -z wall
        box(vc, pose, lo, y0, cz + oz, hi, y1, cz + oz + t, c, light); // +z wall
        if (neg) {
            // The open end is a short cap t wide placed inside the body box at lo, not the outer
            // side wall.
            box(vc, pose, lo, y0, cz - oz, lo + t, y1, cz + oz, c, light);
        } else {
            box(vc, pose, cx - ox - t, y0, cz - oz, cx - ox, y1, cz + oz, c, light);
        }
        if (pos) {
            box(vc, pose, hi - t, y0, cz - oz, hi, y1, cz + oz, c, light);
        } else {
            box(vc, pose, cx + ox, y0, cz - oz, cx + ox + t, y1, cz + oz, c, light);
        }
    }

    // ---- the part builds ----

    /** Ankle gripper, heel braces, shin ring and pad, instep strut and toe chip. */
    private static void boot(VertexConsumer vc, PoseStack pose, int light, float x, int side) {
        pose.pushPose();
        if (!local) pose.translate(x, 12f, 0f);
        // Side -1 opens on +x and side 1 on -x, which is the face toward the other leg for x
        // offsets of -1.9 and 1.9.
        int open = -side; // the rings open on the inner face
        ring(vc, pose, 0, 0, 2f, 2f, 11.2f, 12.04f, T_RING, JOINT, light, open, 0.15f);   // ankle gripper
        box(vc, pose, -1.6f, 12f, -2.04f, -0.9f, 12.30f, 2.04f, STRUT, light); // heel brace
        box(vc, pose, 0.9f, 12f, -2.04f, 1.6f, 12.30f, 2.04f, STRUT, light);
        ring(vc, pose, 0, 0, 2f, 2f, 8.9f, 9.6f, T_RING, STRUT, light, open, 0.15f);      // shin ring
        box(vc, pose, -0.8f, 9.0f, 2.06f, 0.8f, 10.80f, 2.30f, PAD, light);      // shin pad
        box(vc, pose, -0.8f, 12f, -0.9f, 0.8f, 12.30f, 0.9f, JOINT, light);          // instep strut
        // The chip's bottom sits below the instep strut's top at 12.30, so it reaches only 0.02
        // above it. 0xF000F0 is full block and sky light, so the chip stays bright in the dark.
        box(vc, pose, -0.5f, 12.28f, -0.60f, 0.5f, 12.320001f, 0.60f, CHIP, 0xF000F0);    // toe chip (fullbright)
        pose.popPose();
    }

    /** Outer longitudinals, front strut, copper servo strut, ankle and knee braces, and the knee cap. */
    private static void leg(VertexConsumer vc, PoseStack pose, int light, float x, int side) {
        pose.pushPose();
        if (!local) pose.translate(x, 12f, 0f);
        // Side scales every x, so one build yields both legs as mirror images; outer is just past
        // the body box's x edge at 2.
        float outer = side * 2.06f;
        float t = T_BAR;
        // longitudinals on the outer face
        box(vc, pose, outer, 0.45f, -1.6f, outer + side * t, 8.9f, -1f, STRUT, light);
        box(vc, pose, outer, 0.45f, 1f, outer + side * t, 8.9f, 1.6f, STRUT, light);
        // front strut
        box(vc, pose, -0.3f, 0.45f, 2.06f, 0.3f, 8.9f, 2.06f + t, STRUT, light);
        // one copper servo strut
        box(vc, pose, side * 0.9f, 1f, 2.07f, side * 1.3f, 8.5f, 2.1999998f, COPPER, light);
        // ankle brace
        ring(vc, pose, 0, 0, 2f, 2f, 0.3f, 0.9f, T_RING, JOINT, light, -side, 0.15f);
        // knee brace
        ring(vc, pose, 0, 0, 2f, 2f, 5.4f, 6.3f, T_RING, JOINT, light, -side, 0.15f);
        // knee cap
        box(vc, pose, -1f, 5.2f, -2.30f, 1f, 6.5f, -2.06f, PAD, light);
        pose.popPose();
    }

    /** Spine bar, chest block, core chip, copper struts, cage rings, shoulder girdle and back ring. */
    private static void torso(VertexConsumer vc, PoseStack pose, int light) {
        // spine bar
        box(vc, pose, -0.7f, 0.2f, 2.06f, 0.7f, 8.7f, 2.22f, STRUT, light);
        // chest block
        box(vc, pose, -1.6f, 3.2f, 2.08f, 1.6f, 7.0f, 2.26f, JOINT, light);
        // core chip (fullbright)
        box(vc, pose, -0.5f, 4.2f, 2.24f, 0.5f, 5.0f, 2.28f, CHIP, 0xF000F0);
        // copper struts either side of the spine bar
        for (int side = -1; side <= 1; side += 2) {
            // Both struts stop at 2.1999998 rather than 2.2, just short of the spine bar's outer
            // face at 2.22.
            box(vc, pose, side * 0.9f, 0.6f, 2.07f, side * 1.3f, 3.2f, 2.1999998f, COPPER, light);
            box(vc, pose, side * 0.9f, 7.0f, 2.07f, side * 1.3f, 8.6f, 2.1999998f, COPPER, light);
        }
        // cage rings, open on both sides
        ring(vc, pose, 0, 0, 4f, 2f, 1.2f, 1.8f, T_RING, STRUT, light, 2, 0.05f);
        ring(vc, pose, 0, 0, 4f, 2f, 5.6f, 6.2f, T_RING, STRUT, light, 2, 0.05f);
        ring(vc, pose, 0, 0, 4f, 2f, 8.3f, 8.9f, T_RING, STRUT, light, 2, 0.05f);
        // shoulder girdle
        box(vc, pose, -3.95f, -0.2f, -1.2f, 3.95f, 0.5f, -0.6f, JOINT, light);
        box(vc, pose, -3.95f, -0.2f, 1.6f, 3.95f, 0.5f, 2.30f, JOINT, light);
        // thin ring on the back
        ring(vc, pose, 0, -2.04f, 1.7f, 0.04f, 2.3f, 5.7f, 0.18f, JOINT, light);
    }

    /** Flank bars, copper line, shoulder block, elbow and wrist rings, elbow pad, hand plate and chip. */
    private static void arm(VertexConsumer vc, PoseStack pose, int light, int side) {
        pose.pushPose();
        if (!local) {
            // Body placement moves the arm to its shoulder and tilts it 0.35 radians outward about
            // z; the sign keeps the two arms mirrored.
            pose.translate(side * 5f, 2f, 0f);
            pose.mulPose(Axis.ZP.rotation(-side * 0.35f));
        }

        float cx = side * 1f;
        float outer = side * 3.06f;
        float line = side * 3.07f;
        float t = T_BAR;
        // flank bars
        box(vc, pose, outer, -1.5f, -1.5f, outer + side * t, 9.5f, -0.9f, STRUT, light);
        box(vc, pose, outer, -1.5f, 0.9f, outer + side * t, 9.5f, 1.5f, STRUT, light);
        // copper line between the flank bars
        box(vc, pose, line, 0f, -0.2f, line + side * 0.13f, 8f, 0.2f, COPPER, light);
        // shoulder block across the arm top
        box(vc, pose, cx + side * 2.04f, -2.30f, -2.04f, cx - side * 1f, -2.04f, 2.04f, JOINT, light);
        // elbow ring, open toward the body
        ring(vc, pose, cx, 0, 2f, 2f, 3.6f, 4.4f, T_RING, JOINT, light, -side, 0.05f);
        // wrist ring
        ring(vc, pose, cx, 0, 2f, 2f, 8.6f, 9.3f, T_RING, STRUT, light, -side, 0.05f);
        // elbow pad
        box(vc, pose, cx - 0.8f, 3.4f, 2.06f, cx + 0.8f, 4.8f, 2.30f, PAD, light);
        // hand plate
        box(vc, pose, cx - 1f, 10.04f, -1f, cx + 1f, 10.30f, 1f, JOINT, light);
        box(vc, pose, cx - 0.6f, 10.28f, -0.60f, cx + 0.6f, 10.320001f, 0.60f, CHIP, 0xF000F0); // palm chip
        // copper servo strut at the wrist
        box(vc, pose, cx - 0.3f, 9.3f, 2.07f, cx + 0.3f, 10.3f, 2.1999998f, COPPER, light);
        pose.popPose();
    }

    /** The head halo: a hoop, crown bridge, side joints and lenses, and a jaw strap. */
    private static void head(VertexConsumer vc, PoseStack pose, int light) {
        // Halo half-size is the 4 head half-size plus clearance, 4.52, and slats add t outside
        // that to 4.62.
        float h = 4f + OUT_HEAD, t = T_HEAD;
        // the halo hoop
        hoop(vc, pose, h, -4.6f, -3.9f, t, STRUT, light);
        // crown bridge over the top of the head
        box(vc, pose, -0.5f, -8f - OUT_HEAD - t, -4f - OUT_HEAD, 0.5f, -8f - OUT_HEAD, 4f + OUT_HEAD, STRUT, light);
        // front and back uprights from the crown bridge down to the hoop
        box(vc, pose, -0.5f, -8f - OUT_HEAD - t, -4f - OUT_HEAD - t, 0.5f, -4.6f, -4f - OUT_HEAD, STRUT, light);
        box(vc, pose, -0.5f, -8f - OUT_HEAD - t, 4f + OUT_HEAD, 0.5f, -4.6f, 4f + OUT_HEAD + t, STRUT, light);
        // side joints and fullbright lenses
        for (int side = -1; side <= 1; side += 2) {
            float x = side * (4f + OUT_HEAD);
            box(vc, pose, x, -3.9f, 0.6f, x + side * t, -2.5f, 1.3f, JOINT, light);
            box(vc, pose, x, -5.6f, -1.4f, x + side * t, -4.8f, -0.6f, CHIP, 0xF000F0);
        }
        // jaw strap
        box(vc, pose, -3.9f, -0.55f, -4f - OUT_HEAD - t, 3.9f, -0.38f, -4f - OUT_HEAD, JOINT, light);
        box(vc, pose, -3.9f, -0.55f, 4f + OUT_HEAD, 3.9f, -0.38f, 4f + OUT_HEAD + t, JOINT, light);
        // These two side slats sit inside the front and back slats' span at x ±3.64 to ±3.9,
        // closing the strap into a loop under the halo.
        box(vc, pose, -3.9f, -0.55f, -4f - OUT_HEAD, -3.64f, -0.38f, 4f + OUT_HEAD, JOINT, light);
        box(vc, pose, 3.64f, -0.55f, -4f - OUT_HEAD, 3.9f, -0.38f, 4f + OUT_HEAD, JOINT, light);
    }

    /** A square hoop of half-size {@code h} and slat thickness {@code t} between y0 and y1. */
    private static void hoop(VertexConsumer vc, PoseStack pose, float h, float y0, float y1, float t, float[] c, int light) {
        // The front and back slats run the full width including corners, so the side slats only
        // span -h to h in z.
        box(vc, pose, -h - t, y0, -h - t, h + t, y1, -h, c, light);
        box(vc, pose, -h - t, y0, h, h + t, y1, h + t, c, light);
        box(vc, pose, -h - t, y0, -h, -h, y1, h, c, light);
        box(vc, pose, h, y0, -h, h + t, y1, h, c, light);
    }
}
