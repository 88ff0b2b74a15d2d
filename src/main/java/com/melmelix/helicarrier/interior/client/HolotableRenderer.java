package com.melmelix.helicarrier.interior.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.helicarrier.interior.HubFixtureBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * The holotable: a floating hologram over the block-entity, drawn entirely in local space
 * from HoloDraw primitives:
 *   - a projector disc with concentric rings, a landmass silhouette and a sweeping wedge,
 *   - a rotating globe with latitude/longitude lines,
 *   - three small orbiting satellites,
 * and an AABB that reaches 2.2 blocks up so frustum culling never snips the globe.
 */
public class HolotableRenderer implements BlockEntityRenderer<HubFixtureBlockEntity> {
    /**
     * These are 0xRRGGBB values; alpha is passed separately to each draw call.
     */
    private static final int CYAN = 0x38D8FF; // globe, rings
    private static final int TEAL = 0x2FE0C0; // landmass in the disc
    private static final int WHITE = 0xE8F8FF;
    private static final int AMBER = 0xFFB347; // accent for one satellite

    private static final float R = 1.42f; // ring radius
    /**
     * The disc sits a hair above the block's top face so it does not z-fight with it. The layers
     * above stack at 1.014, 1.016 and 1.018 for the same reason.
     */
    private static final float TOP = 1.012f; // projector surface, just above the block top
    private static final float GLOBE_Y = 1.95f; // globe centre height
    private static final float GLOBE_R = 0.5f;

    public HolotableRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * Extends the render range so the hologram stays visible from farther away than the default.
     */
    public int getViewDistance() {
        return 64;
    }

    @Override
    public AABB getRenderBoundingBox(HubFixtureBlockEntity be) {
        // Widened by 1.6 blocks horizontally to cover the ring radius R of 1.42, and raised by 2.2
        // so it covers the globe top (1.95 + 0.5) plus satellite bob.
        return new AABB(be.getBlockPos())
                .inflate(1.6, 0.0, 1.6)
                .expandTowards(0.0, 2.2, 0.0);
    }

    @Override
    public void render(
            HubFixtureBlockEntity be,
            float partial,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay) {
        // The game time is read from the level, so there is nothing to draw without one.
        if (be.getLevel() == null) return;
        // Nothing is drawn during the shader shadow pass.
        if (ShaderCompat.shadowPass()) return;
        // In low-perf mode t stays at 0, which freezes every animation and also uses fewer
        // segments.
        boolean low = LowPerf.on();
        // The modulo keeps the float small enough to stay precise. It jumps back every 24000
        // ticks, at which point the sweep and rotation restart.
        float t = low ? 0f : (be.getLevel().getGameTime() % 24000L) + partial;
        VertexConsumer vc = buffers.getBuffer(HoloDraw.glow());

        pose.pushPose();
        // Moves the origin to the block's horizontal centre so all the geometry below is centred.
        pose.translate(0.5, 0.0, 0.5);
        PoseStack.Pose p = pose.last();

        // ---- projector disc + guide rings ----------------------------------------------
        HoloDraw.ringFlat(vc, p, 0f, 0f, 0f, R, 40, TOP, CYAN, 0.16f, HoloDraw.FULL); // face
        // The rim spans 1.35..1.42 and sits slightly above the face so it draws over it.
        HoloDraw.ringFlat(vc, p, 0f, 0f, 1.3499999f, R, 48, 1.0139999f, CYAN, 0.75f, HoloDraw.FULL); // rim
        HoloDraw.ringFlat(
                vc, p, 0f, 0f, 0.8804f, 0.9004f, 40, 1.0139999f, CYAN, 0.35f, HoloDraw.FULL); // inner ring
        // Landmass silhouette glowing in the disc, clipped to a circle.
        final float cell = 0.071875f, x0 = -1.15f, z0 = -cell * HoloDraw.MAP_H / 2f;
        // The map cells, 32 x 0.071875 = 2.3 wide, are centred on the origin: x spans -1.15..1.15
        // and z spans ±0.503.
        for (int r = 0; r < HoloDraw.MAP_H; r++)
            for (int c = 0; c < 32; c++) {
                if (!HoloDraw.land(c, r)) continue;
                float cx = x0 + c * cell, cz = z0 + r * cell;
                // Cells whose centre lies outside a radius of 1.32 (1.32² = 1.7424) are dropped,
                // which keeps the map inside the rim.
                if ((cx + cell / 2f) * (cx + cell / 2f) + (cz + cell / 2f) * (cz + cell / 2f)
                        > 1.7423998f) continue;
                HoloDraw.flat(vc, p, cx + 0.008f, cz + 0.008f, cx + cell - 0.008f, cz + cell - 0.008f, 1.0159999f,
                        TEAL, 0.55f, HoloDraw.FULL);
            }
        // A bright fading wedge sweeping the disc.
        float sweep = t * 0.035f;
        for (int i = 0; i < 8; i++) {
            // The eight slices trail behind the sweep angle, and each one further back is fainter,
            // fading alpha from 0.30 toward 0.
            float a0 = sweep - (i + 1) * 0.08f, a1 = sweep - i * 0.08f;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            float rr = 1.3399999f, al = 0.30f * (1f - i / 8f);
            // Built as fan quads with the centre vertex repeated, so each wedge is a triangle.
            vc.addVertex(p.pose(), 0f, 1.018f, 0f).setColor(0.18f, 0.88f, 0.75f, al).setUv(0, 0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(HoloDraw.FULL).setNormal(p, 0, 1, 0);
            vc.addVertex(p.pose(), c1 * rr, 1.018f, s1 * rr).setColor(0.18f, 0.88f, 0.75f, al).setUv(0, 1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(HoloDraw.FULL).setNormal(p, 0, 1, 0);
            vc.addVertex(p.pose(), c0 * rr, 1.018f, s0 * rr).setColor(0.18f, 0.88f, 0.75f, al).setUv(1, 1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(HoloDraw.FULL).setNormal(p, 0, 1, 0);
            vc.addVertex(p.pose(), 0f, 1.018f, 0f).setColor(0.18f, 0.88f, 0.75f, al).setUv(1, 0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(HoloDraw.FULL).setNormal(p, 0, 1, 0);
        }

        // Diagonal beam lines from the rim up towards the globe, one per quadrant.
        for (int i = 0; i < 4; i++) {
            // The extra 45° puts the beams on the diagonals, between the axes.
            float a = i * Mth.HALF_PI + 0.7853982f;
            pose.pushPose();
            pose.mulPose(Axis.YP.rotation(-a));
            // The beam is drawn in the rotated XY plane, from the rim (r 1.32) at the disc up to r
            // 0.35 at height 1.6.
            HoloDraw.line(vc, pose.last(), 1.3199999f, TOP, 0.35f, 1.6f, 0.025f, 0f, CYAN, 0.25f,
                    HoloDraw.FULL);
            pose.popPose();
        }

        // ---- the globe -------------------------------------------------------------------
        int seg = low ? 16 : 28; // fewer segments in low-perf mode
        pose.pushPose();
        pose.translate(0f, GLOBE_Y, 0f);
        // The rotation is applied before the rings, meridians and satellites, so all of them turn
        // together with the globe.
        pose.mulPose(Axis.YP.rotationDegrees(t * 0.6f));
        // equator + latitude rings
        for (int i = -2; i <= 2; i++) {
            // Latitudes at y = ±1/3 and ±2/3 of the radius, with ring radius sqrt(R² − y²) so they
            // sit on the sphere. Example: y = 1/6 gives rr ≈ 0.471.
            float y = GLOBE_R * i / 3f, rr = Mth.sqrt(GLOBE_R * GLOBE_R - y * y);
            HoloDraw.ringFlat(vc, pose.last(), 0f, 0f, rr - 0.012f, rr, seg, y, i == 0 ? WHITE : CYAN,
                    i == 0 ? 0.70f : 0.45f, HoloDraw.FULL);
        }
        // longitude lines
        int meridians = low ? 4 : 6;
        for (int i = 0; i < meridians; i++) {
            pose.pushPose();
            // Spacing the meridians over only π is enough, because each one is a full circle and
            // so covers both opposite sides.
            pose.mulPose(Axis.YP.rotation(i * Mth.PI / meridians));
            HoloDraw.arc(vc, pose.last(), 0f, 0f, GLOBE_R - 0.012f, GLOBE_R, 0f, Mth.TWO_PI, seg, 0f, CYAN,
                    0.40f, HoloDraw.FULL);
            pose.popPose();
        }

        // ---- orbiting satellites, in the globe's rotating frame ---------------------------
        for (int i = 0; i < 3; i++) {
            // Each satellite has its own speed and a phase offset of 2.1 rad, so the three never
            // line up.
            float a = t * (0.030f + i * 0.012f) + i * 2.1f;
            float rr = 0.68f + i * 0.08f, y = Mth.sin(a * 1.3f + i) * 0.15f;
            HoloDraw.box(vc, pose.last(), Mth.cos(a) * rr - 0.03f, y - 0.03f, Mth.sin(a) * rr - 0.03f,
                    Mth.cos(a) * rr + 0.03f, y + 0.03f, Mth.sin(a) * rr + 0.03f, i == 0 ? AMBER : WHITE, 0.95f,
                    HoloDraw.FULL);
        }

        // Pops the globe frame first, then the centring translate, which balances the two earlier
        // pushes.
        pose.popPose();
        pose.popPose();
    }
}
