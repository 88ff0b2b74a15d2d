package com.melmelix.xgene.optic.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.ShaderCompat;
import com.melmelix.xgene.optic.OpticOutput;
import com.melmelix.xgene.optic.OpticVisorItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;

import org.joml.Matrix4f;

/**
 * Optic head render layer: draws the glowing visor lens (or the bare glowing
 * eyes when no visor is worn) and the gold level dial on the side of the head.
 */
public class OpticVisorLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    // Model units are 1/16 block; the lens sits on the front (-z) face of the head.
    private static final float PX = 0.0625F;
    private static final float LENS_Y = -3.625F;
    private static final float LENS_HALF = 4.45F;
    private static final float LENS_Z = -5.04F;
    // Gold dial on the -x side of the head.
    private static final float DIAL_Y = -3.7F;
    private static final float DIAL_Z = -1.3F;
    private static final float DIAL_CAP_X = -5.51F;
    private static final float DIAL_DISC_X = -5.21F;
    private static final float CAP_R = 1.26F;
    private static final float MARK_R = 1.7F;

    // After a turn the dial stays fully shown for DIAL_HOLD ticks, then fades
    // out over DIAL_FADE ticks.
    private static final float DIAL_HOLD = 24.0F;
    private static final float DIAL_FADE = 10.0F;

    private static final float[] GOLD = {1.0F, 0.78F, 0.32F};

    public OpticVisorLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffer, int light,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (player.isInvisible() || ShaderCompat.shadowPass()) return;

        float t_drawRaw = OpticClient.visor(player, partialTick);
        boolean rawOn = OpticVisorItem.worn(player);
        // With no visor worn, sinceTurn is forced to 1000, far past DIAL_HOLD + DIAL_FADE, so
        // dialWt falls to 0.
        float sinceTurn = rawOn ? OpticClient.sinceTurn(player, partialTick) : 1000.0F;
        // A negative sinceTurn gives weight 0; up to 24 ticks gives 1; after that it fades over 10
        // ticks, e.g. at 29 ticks it is 1 - smooth(0.5).
        float dialWt = sinceTurn < 0.0F ? 0.0F
                      : sinceTurn <= DIAL_HOLD ? 1.0F
                      : 1.0F - OpticDraw.smooth((sinceTurn - DIAL_HOLD) / DIAL_FADE);
        // The dial also shows, dimmer, while the visor is drawn.
        float dialElite = rawOn ? Math.max(dialWt, Mth.clamp(t_drawRaw, 0.0F, 1.0F) * 0.85F) : 0.0F;

        int outputLevel = OpticClient.outputOf(player);
        float tierCol = OpticOutput.t(outputLevel);
        // Right after a turn the lens glows at least with the turn weight, brighter at higher output.
        float t_drawGlow = dialWt > 0.0F && t_drawRaw < 1.0F
                ? Math.max(t_drawRaw, dialWt * (0.22F + 0.6F * tierCol)) : t_drawRaw;
        // Nothing is pushed onto the pose stack before this early return, so returning here needs
        // no popPose.
        if (t_drawGlow <= 0.01F && dialElite <= 0.01F) return;

        // Above 1 the eyes are firing; the burn output widens the glow.
        boolean firing = t_drawGlow > 1.0F;
        // Below firing, the glow keeps a floor of 0.3, so a nearly closed visor still glows
        // faintly once drawn.
        float t_glow = firing ? 1.0F : 0.3F + 0.7F * t_drawGlow;
        float glowOut = firing ? 1.0F + 0.6F * OpticClient.burnOutput(player) : 1.0F;

        float dialAng = OpticClient.dialAngle(player, partialTick);
        float dialA = dialElite;
        // The output level is used as the dial's lit notch count.
        int revolve = outputLevel;

        // Bare eyes sit further forward when a helmet is worn.
        boolean hasHelm = !rawOn && !player.getItemBySlot(EquipmentSlot.HEAD).isEmpty();
        float layerLensZ = hasHelm ? -4.65F : -4.06F;
        float flick = OpticClient.flicker(player, partialTick);

        pose.pushPose();
        getParentModel().head.translateAndRotate(pose);
        // Locals are copied to effectively final values so the deferred lambda can capture them.
        float fAge = ageInTicks;
        // Deferred glow: the geometry is replayed later into LateGlow's buffers.
        if (LateGlow.deferring()) {
            // The pose matrix is handed over at capture time; the lambda draws with the replayed
            // stack dp, not the live one, which is popped before replay.
            LateGlow.defer(pose.last(), (dp, b) -> {
                boolean ow = LateGlow.emissive();
                // The eyes render type is used with the full vertex format; the LateGlow glow type
                // gets position and colour only, chosen by qd.
                VertexConsumer g = b.getBuffer(ow ? RenderType.eyes(WHITE) : LateGlow.glowType());
                if (t_drawGlow > 0.01F) {
                    draw(g, dp.last().pose(), ow, rawOn, layerLensZ, t_glow * flick, firing, fAge, glowOut);
                }
                dial(g, dp.last().pose(), ow, dialAng, revolve, dialA, fAge);
            });
        } else {
            // Without deferral the eyes type is always used, so qd is passed as true.
            VertexConsumer g = buffer.getBuffer(RenderType.eyes(WHITE));
            if (t_drawGlow > 0.01F) {
                draw(g, pose.last().pose(), true, rawOn, layerLensZ, t_glow * flick, firing, fAge, glowOut);
            }
            dial(g, pose.last().pose(), true, dialAng, revolve, dialA, fAge);
        }
        pose.popPose();
    }

    private static void draw(VertexConsumer g, Matrix4f m, boolean qd, boolean visorOn,
                             float layerLensZ, float t_glow, boolean firing, float ageInTicks,
                             float glowOut) {
        if (visorOn) {
            lens(g, m, qd, LENS_HALF, LENS_Z, t_glow, firing, ageInTicks, glowOut);
            return;
        }
        // No visor: two glowing eyes, each a red halo, a hot square and a white core.
        float fl = 0.9F + 0.1F * Mth.sin(ageInTicks * 2.3F);
        for (int sign = -1; sign <= 1; sign += 2) {
            float cx = sign * 2.0F;
            // Halo, hot square and core step toward -z (the viewer side) by 0.02 each so later
            // layers sit in front and do not z-fight.
            spot(g, m, qd, cx, -3.5F, layerLensZ - 0.02F,
                    (firing ? 3.2F : 1.4F + 1.4F * t_glow) * fl, OpticDraw.RED, 0.8F * t_glow);
            flat(g, m, qd, cx - 1.0F, cx + 1.0F, -4.0F, -3.0F, layerLensZ - 0.04F,
                    OpticDraw.HOT, t_glow);
            spot(g, m, qd, cx, -3.5F, layerLensZ - 0.06F, 0.8F, OpticDraw.WHITE, t_glow);
        }
    }

    /** Visor lens: a soft red corona behind layered pink, hot and white bands;
     *  firing adds two white hotspots over the eyes. */
    private static void lens(VertexConsumer g, Matrix4f m, boolean qd, float half, float z,
                             float t_glow, boolean firing, float ageInTicks, float glowOut) {
        float throb = firing ? 0.9F + 0.1F * Mth.sin(ageInTicks * 1.9F) : 1.0F;
        float t = t_glow * throb;
        float cy = LENS_Y;
        // The corona is widened and heightened by glowOut; the bands inside are not.
        soft(g, m, qd, half * 1.35F * glowOut, cy, 2.6F * glowOut, z - 0.02F, OpticDraw.RED, 0.55F * t);
        flat(g, m, qd, half * 0.92F, cy - 0.6F, cy + 0.6F, z - 0.04F, OpticDraw.PINK, 0.9F * t);
        flat(g, m, qd, half * 0.86F, cy - 0.42F, cy + 0.42F, z - 0.06F, OpticDraw.HOT, 0.85F * t);
        flat(g, m, qd, half * 0.8F, cy - 0.16F, cy + 0.16F, z - 0.08F, OpticDraw.WHITE, t);
        if (firing) {
            for (int sign = -1; sign <= 1; sign += 2) {
                spot(g, m, qd, sign * 2.0F, cy, z - 0.12F, 2.4F * throb, OpticDraw.WHITE, 0.9F);
            }
        }
    }

    /**
     * The gold dial on the -x side of the head: a ring of notch pips in the
     * y-z plane, eight gold spokes and a pointer at the dial angle. Notch
     * pips: WHITE = top level, HOT = current level, RED = lit, DEEP = unlit.
     */
    private static void dial(VertexConsumer g, Matrix4f m, boolean qd, float dialAng,
                             int notch, float t_dial, float ageInTicks) {
        if (t_dial <= 0.01F) return;

        // The ring always has 10 notches; a notch of 10 or more lights them all and turns the last
        // pip WHITE.
        int revolve = 10;
        for (int i = 1; i <= revolve; i++) {
            float a = OpticClient.notch(i);
            // A notch of 0 or less leaves every pip unlit.
            boolean lit = i <= notch;
            float[] col = !lit ? OpticDraw.DEEP
                        : i == revolve ? OpticDraw.WHITE
                        : i == notch ? OpticDraw.HOT : OpticDraw.RED;
            float sz = lit ? 0.2F : 0.13F;
            float a1 = t_dial * (lit ? 0.95F : 0.35F);
            dialSpot(g, m, qd, DIAL_DISC_X, MARK_R, a, sz, col, a1);
            // The halo is offset 0.01 in x so it does not z-fight with the pip it backs.
            if (lit) dialSpot(g, m, qd, DIAL_DISC_X + 0.01F, MARK_R, a, sz * 2.2F, OpticDraw.RED, a1 * 0.35F);
        }

        for (int i = 0; i < 8; i++) {
            float a = dialAng + Mth.TWO_PI * i / 8.0F;
            dialBar(g, m, qd, DIAL_CAP_X, a, CAP_R - 0.30F, CAP_R - 0.05F, 0.1F, GOLD, t_dial * 0.35F);
        }
        // Pointer layers step to more negative x (out from the head side) so each draws over the
        // spokes.
        dialBar(g, m, qd, DIAL_CAP_X - 0.01F, dialAng, 0.0F, CAP_R - 0.08F, 0.34F, OpticDraw.RED, t_dial * 0.6F);
        dialBar(g, m, qd, DIAL_CAP_X - 0.02F, dialAng, 0.1F, CAP_R - 0.15F, 0.16F, OpticDraw.WHITE, t_dial);
        dialSpot(g, m, qd, DIAL_CAP_X - 0.03F, CAP_R - 0.20F, dialAng, 0.28F, OpticDraw.HOT,
                t_dial * (0.8F + 0.2F * Mth.sin(ageInTicks * 0.9F)));

    }

    // ------------------------------------------------------------- quad helpers

    /** Point on the dial: (y, z) on a ring of radius {@code r} at angle
     *  {@code ang} around the dial centre, at x {@code capX}. */
    private static float[] dialAt(float capX, float r, float ang) {
        // At angle 0 the point is r above the centre in screen terms (y is negated in model
        // space); the angle sweeps toward -z.
        return new float[]{capX, DIAL_Y - Mth.cos(ang) * r, DIAL_Z - Mth.sin(ang) * r};
    }

    private static void dialBar(VertexConsumer g, Matrix4f m, boolean qd, float capX, float ang,
                                float r0, float r1, float w, float[] col, float a) {
        // Half-width offset at right angles to the radial direction, so the bar's width lies
        // across the spoke.
        float dy = Mth.sin(ang) * w * 0.5F, dz = -Mth.cos(ang) * w * 0.5F;
        float[] c0 = dialAt(capX, r0, ang), c1 = dialAt(capX, r1, ang);
        quad(g, m, qd, new float[][]{
                        {capX, c0[1] - dy, c0[2] - dz}, {capX, c1[1] - dy, c1[2] - dz},
                        {capX, c1[1] + dy, c1[2] + dz}, {capX, c0[1] + dy, c0[2] + dz}},
                col, new float[]{a, a, a, a});
    }

    private static void dialSpot(VertexConsumer g, Matrix4f m, boolean qd, float capX, float r,
                                 float ang, float rs, float[] col, float a) {
        float[] c = dialAt(capX, r, ang);
        final int segs = 8;
        for (int s = 0; s < segs; s++) {
            float t0 = Mth.TWO_PI * s / segs, t1 = Mth.TWO_PI * (s + 1) / segs;
            quad(g, m, qd, new float[][]{
                            {capX, c[1], c[2]},
                            {capX, c[1] + Mth.cos(t0) * rs, c[2] + Mth.sin(t0) * rs},
                            {capX, c[1] + Mth.cos(t1) * rs, c[2] + Mth.sin(t1) * rs}, {capX, c[1], c[2]}},
                    col, new float[]{a, 0f, 0f, a});
        }
    }

    /**
     * One vertex in 1/16-block units with its colour premultiplied by alpha.
     * The full format also carries UV, overlay, full-bright light and a normal.
     */
    private static void emitVertex(VertexConsumer g, Matrix4f m, boolean qd, float x, float y, float z, float[] col, float a) {
        // Alpha is clamped because callers pass products such as dialWt * 0.95 or t * 0.9 that can
        // leave 0..1.
        a = Mth.clamp(a, 0.0F, 1.0F);
        if (qd) {
            g.addVertex(m, x * PX, y * PX, z * PX)
                    .setColor(col[0] * a, col[1] * a, col[2] * a, 1.0F)
                    .setUv(0.5F, 0.5F)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(0xF000F0)
                    .setNormal(0.0F, 0.0F, -1.0F);
        } else {
            g.addVertex(m, x * PX, y * PX, z * PX)
                    .setColor(col[0] * a, col[1] * a, col[2] * a, 1.0F);
        }
    }

    // The full format is drawn double-sided by emitting the quad in both windings.
    private static void quad(VertexConsumer g, Matrix4f m, boolean qd, float[][] q, float[] col, float[] a) {
        // With qd set, each quad is sent as 0,1,2,3 then 3,2,1,0 so both faces draw; otherwise the
        // four vertices go out once in one winding.
        for (int i : qd ? new int[]{0, 1, 2, 3, 3, 2, 1, 0} : new int[]{0, 1, 2, 3})
            emitVertex(g, m, qd, q[i][0], q[i][1], q[i][2], col, a[i]);
    }

    private static void flat(VertexConsumer g, Matrix4f m, boolean qd, float hw, float y0, float y1, float z,
                             float[] col, float a) {
        flat(g, m, qd, -hw, hw, y0, y1, z, col, a);
    }

    /** A flat axis-aligned sheet from explicit x + y extents at fixed {@code z},
     *  at alpha {@code a} over the whole span. */
    private static void flat(VertexConsumer g, Matrix4f m, boolean qd, float x0, float x1, float y0, float y1, float z,
                             float[] col, float a) {
        quad(g, m, qd, new float[][]{{x0, y0, z}, {x1, y0, z}, {x1, y1, z}, {x0, y1, z}},
                col, new float[]{a, a, a, a});
    }

    /** Soft glow band: alpha {@code a} along {@code cy}, fading to 0 at
     *  {@code cy ± hh}; the outer wings also fade toward {@code ±hw}. */
    private static void soft(VertexConsumer g, Matrix4f m, boolean qd, float hw, float cy, float hh, float z,
                             float[] col, float a) {
        if (a <= 0.002F) return;
        // The inner 70% of the width keeps full alpha along cy; the remaining 30% on each side are
        // wings that fade to the corners.
        float ix = hw * 0.7F;
        for (int sign = -1; sign <= 1; sign += 2) {
            // Drawn for both signs, so the band reaches hh above and below cy.
            float ye = cy + sign * hh;
            // centre band: alpha a at cy, 0 at the edge
            quad(g, m, qd, new float[][]{
                    {-ix, cy, z}, {ix, cy, z}, {ix, ye, z}, {-ix, ye, z}},
                    col, new float[]{a, a, 0.0F, 0.0F});
            // outer wings: alpha a only at the inner corner on cy
            quad(g, m, qd, new float[][]{
                    {ix, cy, z}, {hw, cy, z}, {hw, ye, z}, {ix, ye, z}},
                    col, new float[]{a, 0.0F, 0.0F, 0.0F});
            quad(g, m, qd, new float[][]{
                    {-hw, cy, z}, {-ix, cy, z}, {-ix, ye, z}, {-hw, ye, z}},
                    col, new float[]{0.0F, a, 0.0F, 0.0F});
        }
    }

    /** Radial disc of radius {@code r} at fixed {@code z}: alpha {@code a} at
     *  the centre, fading to 0 at the rim. */
    private static void spot(VertexConsumer g, Matrix4f m, boolean qd, float x, float y, float z,
                             float r, float[] col, float a) {
        int segs = 12;
        for (int s = 0; s < segs; s++) {
            float a0 = Mth.TWO_PI * s / segs, a1 = Mth.TWO_PI * (s + 1) / segs;
            quad(g, m, qd, new float[][]{
                            {x, y, z}, {x + Mth.cos(a0) * r, y + Mth.sin(a0) * r, z},
                            {x + Mth.cos(a1) * r, y + Mth.sin(a1) * r, z}, {x, y, z}},
                    col, new float[]{a, 0f, 0f, a});
        }
    }

}
