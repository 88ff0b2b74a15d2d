/*
 * Registers client renderers for two set-piece vehicle kinds and draws each one every frame as
 * stacked coloured boxes. The stretcher draws everything into one solid buffer, and bit 0 of the
 * vehicle state switches its straps between buckled and slack. The gamma cell pushes a pose and,
 * when hooked, tilts that pose about the cable's top point. It then draws its solid shell, the
 * cables and hook, and finally its glow parts at full brightness before popping the pose. The
 * helpers rectX, beam and addVertex write raw four-vertex quads straight into a vertex consumer.
 */
package com.melmelix.kolkata.client;

import com.melmelix.helicarrier.interior.client.HoloDraw;
import com.melmelix.setpiece.SetVehicleEntity;
import com.melmelix.setpiece.SetVehicleKind;
import com.melmelix.setpiece.client.SetVehicleArt;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client bodies for the stretcher and gamma cell set pieces, built from boxes.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SgdArt {

    /** Cold instrument-steel. */
    private static final int STEEL = 0xC4CAD2;
    /**
     * Colours are packed as 0xRRGGBB with no alpha byte; alpha is always passed separately, and
     * addVertex splits the value into three channels.
     */
    private static final int STEEL_DARK = 0x6E747C;
    /** Caster wheels. */
    private static final int CASTER = 0x202226;
    /** Padding. */
    private static final int MATTRESS = 0xBFD0DC;
    private static final int PILLOW = 0xF2F4F6;
    /** Restraints and gear bag. */
    private static final int STRAP = 0x1A1B1E;
    private static final int BUCKLE = 0xD8DCE2;
    private static final int BAG = 0xDDEFF2;
    /** Cell plating. */
    private static final int PLATE = 0x565C64;
    private static final int PLATE_LIGHT = 0x6C737C;
    private static final int RIB = 0xA4ACB6;
    private static final int BAND = 0x868D96;
    private static final int PLINTH = 0x26292D;
    private static final int HAZ_Y = 0xE3BC22;
    private static final int HAZ_K = 0x1C1C1E;
    private static final int FRAME = 0x1A1D21;
    private static final int BOLT = 0xC8CDD4;
    /** Glow colours. */
    private static final int GAMMA = 0x5CFF7A;
    private static final int GAMMA_CORE = 0xC8FFD0;
    private static final int LINE_COL = 0x2B2E33;
    private static final int RED = 0xFF4A4A;

    /**
     * Every member is static, so the class is never instantiated.
     */
    private SgdArt() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The lambda ignores its context and returns a method reference, so each kind is drawn by
        // the matching static method below with its five-argument signature.
        SetVehicleArt.register(SetVehicleKind.STRETCHER, ctx -> SgdArt::stretcher);
        SetVehicleArt.register(SetVehicleKind.GAMMA_CELL, ctx -> SgdArt::cell);
    }

    /**
     * The stretcher: caster posts, cot-frame, mattress and pillow, side rails,
     * a pole with a hanging bag, and restraint straps that are buckled across
     * the bed while the vehicle state's bit 0 is set.
     */
    private static void stretcher(SetVehicleEntity vehicle, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // All stretcher boxes share one solid buffer and one pose entry, since this method never
        // pushes or transforms the pose.
        var vc = buffers.getBuffer(HoloDraw.solid());
        PoseStack.Pose p = pose.last();
        // These are half-spacings, so the four posts stand at x = ±0.38 and z = ±0.88.
        final float w = 0.38f;
        final float l = 0.88f;
        // casters and four corner posts
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                float x = sx * w;
                float z = sz * l;
                HoloDraw.box(vc, p, x - 0.05f, 0.00f, z - 0.06f, x + 0.05f, 0.12f, z + 0.06f,
                        CASTER, 1f, light);
                HoloDraw.box(vc, p, x - 0.02f, 0.12f, z - 0.02f, x + 0.02f, 0.20f, z + 0.02f,
                        STEEL_DARK, 1f, light);
                HoloDraw.box(vc, p, x - 0.03f, 0.20f, z - 0.03f, x + 0.03f, 0.64f, z + 0.03f,
                        STEEL, 1f, light);
            }
            // the cot-frame
            HoloDraw.box(vc, p, sx * w - 0.03f, 0.20f, -l, sx * w + 0.03f, 0.25f, l,
                    STEEL, 1f, light);
        }
        // End cross-members at z = ±l, each 0.06 deep, join the two long frame rails drawn in the
        // loop.
        HoloDraw.box(vc, p, -w, 0.20f, -l - 0.03f, w, 0.25f, -l + 0.03f, STEEL, 1f, light);
        HoloDraw.box(vc, p, -w, 0.20f, l - 0.03f, w, 0.25f, l + 0.03f, STEEL, 1f, light);
        HoloDraw.box(vc, p, -w + 0.05f, 0.30f, -0.5f, w - 0.05f, 0.33f, 0.5f, STEEL_DARK,
                1f, light); // stay bar
        // bed platform, mattress and pillow
        HoloDraw.box(vc, p, -0.45f, 0.62f, -1.02f, 0.45f, 0.68f, 1.02f, STEEL, 1f, light);
        // The mattress sits on the platform top at 0.68 and is 0.02 narrower on each side; the
        // pillow lies on its top at 0.80, toward the +z end where the head bar is.
        HoloDraw.box(vc, p, -0.43f, 0.68f, -1.0f, 0.43f, 0.80f, 1.0f, MATTRESS, 1f, light);
        HoloDraw.box(vc, p, -0.30f, 0.80f, 0.24f, 0.30f, 0.86f, 0.84f, PILLOW, 1f, light);
        // side rails
        for (int sx = -1; sx <= 1; sx += 2) {
            // Rails at x = ±0.50 sit just outside the platform's ±0.45 edge, so they clear the
            // mattress.
            float x = sx * 0.50f;
            // Upper and lower rail bars; the uprights in the next loop run from 0.66 to 1.01 and
            // tie them together.
            HoloDraw.box(vc, p, x - 0.02f, 0.97f, -0.60f, x + 0.02f, 1.01f, 0.55f, STEEL, 1f, light);
            HoloDraw.box(vc, p, x - 0.02f, 0.85f, -0.60f, x + 0.02f, 0.88f, 0.55f, STEEL, 1f, light);
            for (float z : new float[] {-0.55f, 0f, 0.50f}) {
                HoloDraw.box(vc, p, x - 0.02f, 0.66f, z - 0.02f, x + 0.02f, 1.01f, z + 0.02f,
                        STEEL, 1f, light);
            }
            // A short head-end post at z 1.02–1.08 on each side carries the head bar drawn after
            // the loop.
            HoloDraw.box(vc, p, sx * 0.38f - 0.02f, 0.66f, 1.02f, sx * 0.38f + 0.02f, 1.00f,
                    1.08f, STEEL, 1f, light);
        }
        // head bar
        HoloDraw.box(vc, p, -0.40f, 0.96f, 1.06f, 0.40f, 1.02f, 1.12f, STEEL_DARK, 1f, light);
        // pole with a hanging bag
        HoloDraw.box(vc, p, 0.42f, 0.66f, 0.90f, 0.45f, 1.95f, 0.93f, STEEL, 1f, light);
        // The cross-arm at the pole top reaches inward to x = 0.29, and the bag hangs below it,
        // between x 0.26 and 0.36.
        HoloDraw.box(vc, p, 0.29f, 1.90f, 0.90f, 0.45f, 1.93f, 0.93f, STEEL, 1f, light);
        HoloDraw.box(vc, p, 0.26f, 1.60f, 0.88f, 0.36f, 1.88f, 0.95f, BAG, 1f, light);
        // restraint straps: buckled across the bed while state bit 0 is set
        boolean buckled = (vehicle.state() & 1) != 0;
        // Three strap positions along the bed, each 0.12 wide in z.
        for (float z : new float[] {-0.60f, -0.20f, 0.12f}) {
            if (buckled) {
                // Buckled straps cross at 1.02–1.06, above the top rail, and drop down both sides
                // to 0.66, with the buckle centred on top.
                HoloDraw.box(vc, p, -0.49f, 1.02f, z - 0.06f, 0.49f, 1.06f, z + 0.06f,
                        STRAP, 1f, light); // taut across the patient
                HoloDraw.box(vc, p, -0.49f, 0.66f, z - 0.06f, -0.45f, 1.06f, z + 0.06f,
                        STRAP, 1f, light);
                HoloDraw.box(vc, p, 0.45f, 0.66f, z - 0.06f, 0.49f, 1.06f, z + 0.06f,
                        STRAP, 1f, light);
                HoloDraw.box(vc, p, -0.06f, 1.04f, z - 0.07f, 0.06f, 1.08f, z + 0.07f,
                        BUCKLE, 1f, light);
            } else {
                // Slack straps hang below the platform; the right one stops at 0.42, and its
                // buckle sits at its lower end, at 0.40–0.46.
                HoloDraw.box(vc, p, -0.48f, 0.38f, z - 0.05f, -0.45f, 0.80f, z + 0.05f,
                        STRAP, 1f, light); // hanging slack at the sides
                HoloDraw.box(vc, p, 0.45f, 0.42f, z - 0.05f, 0.48f, 0.80f, z + 0.05f,
                        STRAP, 1f, light);
                HoloDraw.box(vc, p, 0.44f, 0.40f, z - 0.06f, 0.49f, 0.46f, z + 0.06f,
                        BUCKLE, 1f, light);
            }
        }
    }

    /**
     * The gamma cell: a plated block on a hazard-striped plinth with a door,
     * side hazard plates and glowing strips. While hooked (state bit 0) it hangs
     * from cables, leaning by state bits 8-15 (offset by 128) plus a slow sway.
     */
    private static void cell(SetVehicleEntity vehicle, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // The state packs hooked in bit 0 and the lean in bits 8–15.
        int state = vehicle.state();
        boolean hooked = (state & 1) != 0;
        // Tick count plus the partial-tick fraction, so sway, pulse and blink move smoothly
        // between ticks.
        float t = vehicle.tickCount + partial;
        // Also used as the pivot height for the lean and as the end of the vertical cable line.
        float top = 9.5f; // height of the cable's upper end

        // Paired with popPose at the end of the method, so the tilt covers every part drawn here,
        // glow included, and does not leak to later renderers.
        pose.pushPose();
        if (hooked) {
            // lean and sway about the hanging point at +top
            float lean = ((state >> 8) & 0xFF) - 128;        // ± degrees
            // The X sway has a period of about 90 ticks (2π/0.07) and an amplitude of 1.4°; the Z
            // sway has about 119 ticks and 1.1°, with a phase offset so the two rarely peak
            // together.
            float swayX = Mth.sin(t * 0.07f) * 1.4f;
            float swayZ = Mth.sin(t * 0.053f + 1.3f) * 1.1f;
            // Translating up, rotating and translating back places the pivot at y = top instead of
            // at the base.
            pose.translate(0, top, 0);
            pose.mulPose(Axis.XP.rotationDegrees(lean + swayX));
            pose.mulPose(Axis.ZP.rotationDegrees(swayZ));
            pose.translate(0, -top, 0);
        }
        // The pose entry is taken after the transforms, so every box below inherits the tilt.
        PoseStack.Pose p = pose.last();
        var vc = buffers.getBuffer(HoloDraw.solid());

        // plinth with hazard stripes
        HoloDraw.box(vc, p, -1.20f, 0.00f, -1.20f, 1.20f, 0.36f, 1.20f, PLINTH, 1f, light);
        // Twelve stripes of 0.20 span exactly -1.20..1.20 and alternate yellow and black on all
        // four faces, standing 0.03 proud of the plinth.
        for (int i = 0; i < 12; i++) {
            float a = -1.20f + i * 0.20f;
            int c = (i & 1) == 0 ? HAZ_Y : HAZ_K;
            HoloDraw.box(vc, p, a, 0.12f, 1.20f, a + 0.20f, 0.26f, 1.23f, c, 1f, light);
            HoloDraw.box(vc, p, a, 0.12f, -1.23f, a + 0.20f, 0.26f, -1.20f, c, 1f, light);
            HoloDraw.box(vc, p, 1.20f, 0.12f, a, 1.23f, 0.26f, a + 0.20f, c, 1f, light);
            HoloDraw.box(vc, p, -1.23f, 0.12f, a, -1.20f, 0.26f, a + 0.20f, c, 1f, light);
        }

        // the plated shell, four corner ribs, bolted bands
        HoloDraw.box(vc, p, -0.82f, 0.36f, -1.08f, 0.82f, 2.96f, 1.08f, PLATE, 1f, light);
        // Two crossed slabs give a stepped footprint whose notched corners are filled by the ribs
        // at ±0.95 (0.85–1.05).
        HoloDraw.box(vc, p, -1.08f, 0.36f, -0.82f, 1.08f, 2.96f, 0.82f, PLATE_LIGHT, 1f, light);
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                float x = sx * 0.95f;
                float z = sz * 0.95f;
                HoloDraw.box(vc, p, x - 0.10f, 0.36f, z - 0.10f, x + 0.10f, 2.96f, z + 0.10f,
                        RIB, 1f, light);
            }
        }
        // Three band heights; each band is a crossed pair of slabs like the shell, 0.05 wider on
        // each side.
        for (float y : new float[] {0.90f, 1.95f, 2.78f}) {
            HoloDraw.box(vc, p, -0.86f, y, -1.13f, 0.86f, y + 0.13f, 1.13f, BAND, 1f, light);
            HoloDraw.box(vc, p, -1.13f, y, -0.86f, 1.13f, y + 0.13f, 0.86f, BAND, 1f, light);
            // k runs from -2 to 2, placing five bolts at -0.64..0.64 in steps of 0.32 on every
            // face of each band.
            for (int k = -2; k <= 2; k++) {
                float a = k * 0.32f;
                HoloDraw.box(vc, p, a - 0.03f, y + 0.04f, 1.13f, a + 0.03f, y + 0.09f, 1.16f,
                        BOLT, 1f, light);
                HoloDraw.box(vc, p, a - 0.03f, y + 0.04f, -1.16f, a + 0.03f, y + 0.09f, -1.13f,
                        BOLT, 1f, light);
                HoloDraw.box(vc, p, 1.13f, y + 0.04f, a - 0.03f, 1.16f, y + 0.09f, a + 0.03f,
                        BOLT, 1f, light);
                HoloDraw.box(vc, p, -1.16f, y + 0.04f, a - 0.03f, -1.13f, y + 0.09f, a + 0.03f,
                        BOLT, 1f, light);
            }
        }

        // front door (+z): frame and bars
        HoloDraw.box(vc, p, -0.60f, 1.12f, 1.08f, 0.60f, 1.18f, 1.16f, FRAME, 1f, light);
        // The door frame stands out to z = 1.16 from the shell face at 1.08; the glow window
        // behind it lies at 1.085.
        HoloDraw.box(vc, p, -0.60f, 1.86f, 1.08f, 0.60f, 1.92f, 1.16f, FRAME, 1f, light);
        HoloDraw.box(vc, p, -0.60f, 1.12f, 1.08f, -0.52f, 1.92f, 1.16f, FRAME, 1f, light);
        HoloDraw.box(vc, p, 0.52f, 1.12f, 1.08f, 0.60f, 1.92f, 1.16f, FRAME, 1f, light);
        for (float x : new float[] {-0.18f, 0.18f}) {
            // door cross-bars
            HoloDraw.box(vc, p, x - 0.025f, 1.18f, 1.10f, x + 0.025f, 1.86f, 1.15f, FRAME, 1f, light);
        }

        // hazard plates on both x sides
        for (int sx = -1; sx <= 1; sx += 2) {
            // Hazard plates at ±1.085 sit just outside the shell's side face at ±1.08.
            float x = sx * 1.085f;
            HoloDraw.box(vc, p, x - 0.02f, 1.30f, -0.28f, x + 0.02f, 1.75f, 0.28f, HAZ_Y, 1f, light);
            HoloDraw.box(vc, p, x - 0.03f, 1.46f, -0.08f, x + 0.03f, 1.60f, 0.08f, HAZ_K, 1f, light);
        }

        // the crown and lifting lug
        HoloDraw.box(vc, p, -0.90f, 2.96f, -0.90f, 0.90f, 3.14f, 0.90f, BAND, 1f, light);
        // The lug tops out at 3.50; the slings are attached lower, at crown height 3.12.
        HoloDraw.box(vc, p, -0.55f, 3.14f, -0.55f, 0.55f, 3.28f, 0.55f, PLATE_LIGHT, 1f, light);
        HoloDraw.box(vc, p, -0.07f, 3.28f, -0.03f, 0.07f, 3.50f, 0.03f, RIB, 1f, light);

        if (hooked) {
            // four slings from the crown corners to the hook, one line up to the top
            float hookY = 4.6f;
            // Cables use their own render type, so beam's raw quads go to a separate buffer from
            // the boxes.
            var cable = buffers.getBuffer(RenderType.entityCutoutNoCull(HoloDraw.WHITE));
            for (int sx = -1; sx <= 1; sx += 2) {
                for (int sz = -1; sz <= 1; sz += 2) {
                    beam(cable, p, sx * 0.78f, 3.12f, sz * 0.78f, 0, hookY, 0, 0.035f,
                            LINE_COL, light);
                }
            }
            // The vertical line starts at the hook block's top (hookY + 0.25) and ends at the
            // pivot height.
            beam(cable, p, 0, hookY + 0.25f, 0, 0, top, 0, 0.05f, LINE_COL, light);
            // The solid buffer is requested again after the cable type rather than reusing the
            // earlier reference, because a batching buffer source can end that earlier builder
            // when a different type is requested.
            vc = buffers.getBuffer(HoloDraw.solid());
            HoloDraw.box(vc, p, -0.12f, hookY - 0.05f, -0.08f, 0.12f, hookY + 0.25f, 0.08f,
                    HAZ_Y, 1f, light); // the hook block
        }

        // --- glowing parts, at full brightness ---
        VertexConsumer glow = buffers.getBuffer(HoloDraw.glow());
        // Pulse swings from 0 to 1 with a period of about 79 ticks (2π/0.08), and it scales the
        // alpha of each glow quad.
        float pulse = 0.5f + 0.5f * Mth.sin(t * 0.08f);
        // Packed light with block and sky both at 0xF0, the maximum, so glow parts ignore world
        // lighting.
        int full = 0x00F000F0;
        // Same entry as p; the glow parts share the tilt.
        PoseStack.Pose g = pose.last();
        // door window and its brighter core
        rectZ(glow, g, -0.52f, 1.18f, 0.52f, 1.86f, 1.085f, GAMMA, 0.7f + 0.25f * pulse, full);
        rectZ(glow, g, -0.22f, 1.36f, 0.22f, 1.68f, 1.090f, GAMMA_CORE, 0.25f + 0.45f * pulse, full);
        // glow strips on both x sides
        for (int sx = -1; sx <= 1; sx += 2) {
            // The strips at ±1.082 lie just outside the shell face, and sx is passed on so rectX
            // winds each quad to face outward.
            float x = sx * 1.082f;
            // Each pair gives the y range of one strip segment, drawn at both z = ±0.58.
            for (float[] seg : new float[][] {{1.05f, 1.88f}, {2.10f, 2.74f}}) {
                rectX(glow, g, x, seg[0], -0.60f, seg[1], -0.56f, GAMMA, 0.55f + 0.30f * pulse,
                        full, sx);
                rectX(glow, g, x, seg[0], 0.56f, seg[1], 0.60f, GAMMA, 0.55f + 0.30f * pulse,
                        full, sx);
            }
        }
        // blinking red lamp and steady green lamp
        boolean blink = ((int) (t / 10f) & 1) == 0;
        // The lamps use the glow buffer with full light, so they stay lit at night.
        HoloDraw.box(glow, g, 0.66f, 2.50f, 1.08f, 0.76f, 2.60f, 1.14f,
                blink ? RED : 0x5A1414, 1f, full);
        HoloDraw.box(glow, g, -0.76f, 2.50f, 1.08f, -0.66f, 2.60f, 1.14f,
                GAMMA, 1f, full);
        pose.popPose();
    }

    /** Vertical glow quad at depth z. */
    private static void rectZ(VertexConsumer vc, PoseStack.Pose p, float x0, float y0,
                              float x1, float y1, float z, int rgb, float a, int light) {
        // A thin pass-through, so both glow orientations have a local helper; facing is left to
        // HoloDraw.rect.
        HoloDraw.rect(vc, p, x0, y0, x1, y1, z, rgb, a, light);
    }

    /** Vertical glow quad on side face x = x (side = ±1), within z span. */
    private static void rectX(VertexConsumer vc, PoseStack.Pose p, float x, float y0,
                              float z0, float y1, float z1, int rgb, float a, int light,
                              int side) {
        // The vertex order is mirrored between the two sides, and the normal is flipped, so each
        // quad's front faces away from the cell centre.
        if (side > 0) {
            addVertex(vc, p, x, y0, z1, rgb, a, light, 1, 0, 0);
            addVertex(vc, p, x, y0, z0, rgb, a, light, 1, 0, 0);
            addVertex(vc, p, x, y1, z0, rgb, a, light, 1, 0, 0);
            addVertex(vc, p, x, y1, z1, rgb, a, light, 1, 0, 0);
        } else {
            addVertex(vc, p, x, y0, z0, rgb, a, light, -1, 0, 0);
            addVertex(vc, p, x, y0, z1, rgb, a, light, -1, 0, 0);
            addVertex(vc, p, x, y1, z1, rgb, a, light, -1, 0, 0);
            addVertex(vc, p, x, y1, z0, rgb, a, light, -1, 0, 0);
        }
    }

    /** Square tube of width w from (x0,y0,z0) to (x1,y1,z1). */
    private static void beam(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0,
                             float x1, float y1, float z1, float w, int rgb, int light) {
        // The direction is normalised in place after the length check.
        float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length tube is skipped, since normalising it would divide by zero.
        if (len < 1e-4f) {
            return;
        }
        dx /= len;
        dy /= len;
        dz /= len;
        float ax, ay, az;
        // Crossing the direction with the Y axis gives (-dz, 0, dx); near-vertical lines would
        // make that tiny, so they cross with X instead, giving (0, dz, -dy).
        if (Math.abs(dy) < 0.9f) {
            ax = -dz; ay = 0; az = dx;
        } else {
            ax = 0; ay = dz; az = -dy;
        }
        float al = Mth.sqrt(ax * ax + ay * ay + az * az);
        ax /= al; ay /= al; az /= al;
        // b = d × a completes a frame perpendicular to the tube. For the vertical cable, d =
        // (0,1,0), which gives a = (0,0,-1) and b = (-1,0,0).
        float bx = dy * az - dz * ay;
        float by = dz * ax - dx * az;
        float bz = dx * ay - dy * ax;
        // Corner offsets are ±h along a and b; for w = 0.05 each corner lies 0.025 along both
        // axes.
        float h = w * 0.5f;
        float[][] c = new float[4][3];
        // The sign pairs run around the square in order, so consecutive corners share a face.
        int[][] sgn = {{1, 1}, {-1, 1}, {-1, -1}, {1, -1}};
        for (int i = 0; i < 4; i++) {
            c[i][0] = (ax * sgn[i][0] + bx * sgn[i][1]) * h;
            c[i][1] = (ay * sgn[i][0] + by * sgn[i][1]) * h;
            c[i][2] = (az * sgn[i][0] + bz * sgn[i][1]) * h;
        }
        // Four side faces joining corners i and i+1 at both ends; the normal is the sum of the two
        // corner offsets, which points outward through the face's middle. No end caps are drawn.
        for (int i = 0; i < 4; i++) {
            float[] a = c[i], b = c[(i + 1) % 4];
            float nx = a[0] + b[0], ny = a[1] + b[1], nz = a[2] + b[2];
            addVertex(vc, p, x0 + a[0], y0 + a[1], z0 + a[2], rgb, 1f, light, nx, ny, nz);
            addVertex(vc, p, x1 + a[0], y1 + a[1], z1 + a[2], rgb, 1f, light, nx, ny, nz);
            addVertex(vc, p, x1 + b[0], y1 + b[1], z1 + b[2], rgb, 1f, light, nx, ny, nz);
            addVertex(vc, p, x0 + b[0], y0 + b[1], z0 + b[2], rgb, 1f, light, nx, ny, nz);
        }
    }

    /**
     * UV is fixed at (0.5, 0.5), so the whole quad samples one texel. The pose-aware setNormal
     * transforms the normal together with the geometry.
     */
    private static void addVertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                                  int rgb, float a, int light, float nx, float ny, float nz) {
        vc.addVertex(p.pose(), x, y, z)
                .setColor((rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f,
                        (rgb & 0xFF) / 255f, a)
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, nx, ny, nz);
    }
}
