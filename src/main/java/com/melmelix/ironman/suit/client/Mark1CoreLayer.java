/*
 * Draws the Mark 1 arc reactor as a player render layer, and provides static routines that build
 * the core from coloured rings and quads. The layer's render method skips invisible players and
 * players whose Mark 1 chest slot is empty, then hands the pose, body part and power state to the
 * Mark 1 design. The drawCore overloads all lead to one routine: it pushes a pose, moves onto the
 * socket, turns half round, and lays a steel housing. It then adds a dark disc when unpowered or
 * the lit core when powered, with each layer nudged 0.00125 further along Z to sit on top of the
 * last.
 */
package com.melmelix.ironman.suit.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.suit.CoreShape;
import com.melmelix.ironman.suit.Mark1Armor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Arc reactor drawn on players wearing the Mark 1 chest piece. */
public class Mark1CoreLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * One texture shared by the solid, glow and lens buffers; the visible colour comes from the
     * RGBA values passed to ring and FxDraw per vertex.
     */
    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");
    /**
     * Used only for the halo quad, which is drawn only when low-performance mode is off.
     */
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/misc/soft_glow.png");

    /**
     * One model pixel in block units; toCore multiplies socket height and plate depth by it, so a
     * socket height of 4 becomes 0.25.
     */
    private static final float PX = 1f / 16f;

    public Mark1CoreLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Returns before any buffer is requested, so invisible players get no core at all.
        if (player.isInvisible()) return;
        // The power state read on the next line decides whether drawWornCore gets the dark or the
        // lit variant.
        if (Mark1Armor.chest(player).isEmpty()) return;

        Mark1Model.DESIGN.drawWornCore(pose, buffers, light, ageInTicks,
                Mark1Armor.powered(player), getParentModel().body);
    }

    // ── Core drawing, transform in socket-pixel space ───

    /** Round arc reactor at the default Mark 1 socket. */
    public static void drawCore(PoseStack pose, MultiBufferSource buffers, int light,
                                float age, boolean powered) {
        // Socket height 4 matches Mark1Model.SOCKET_Y; the plate front comes from the Mark 1
        // params.
        drawCore(pose, buffers, light, age, powered, 4f, Mark1Model.PLATE_FRONT);
    }

    /** Round arc reactor at the given socket height and plate front. */
    public static void drawCore(PoseStack pose, MultiBufferSource buffers, int light,
                                float age, boolean powered, float socketY, float plateFront) {
        drawCore(pose, buffers, light, age, powered, socketY, plateFront, CoreShape.CIRCLE);
    }

    /** Steel housing ring, then either a dark aperture (unpowered) or the lit core. */
    public static void drawCore(PoseStack pose, MultiBufferSource buffers, int light,
                                float age, boolean powered, float socketY, float plateFront,
                                CoreShape shape) {
        // Balanced by the pop at the end, so the socket move, the flip and the Z nudges never leak
        // into the caller's pose.
        pose.pushPose();
        toCore(pose, socketY, plateFront);
        // A half turn about Y negates X and Z, so every later +Z nudge moves along the socket
        // frame's −Z.
        pose.mulPose(Axis.YP.rotationDegrees(180f));
        VertexConsumer solid = buffers.getBuffer(RenderType.entitySolid(WHITE));
        // Housing spans radius 0.071875 to 0.109375 (1.15 to 1.75 pixels), lighter grey inside to
        // darker grey outside, lit by world light.
        ring(solid, pose, shape, 0.071875f, 0.109375f,
                FxDraw.rgba(0x9EA3A8, 1f), FxDraw.rgba(0x6B7075, 1f), light);
        // Unpowered draws a dark disc; powered draws the lit core, which is skipped entirely
        // during a shader shadow pass, leaving only the housing.
        if (!powered) {
            // Nudged forward so the disc does not share the housing's plane.
            pose.translate(0f, 0f, 0.00125f);
            float[] dark = FxDraw.rgba(0x1E2328, 1f);
            // Fills from the centre out to exactly the housing's inner radius.
            ring(solid, pose, shape, 0f, 0.071875f, dark, dark, light);
        } else if (!ShaderCompat.shadowPass()) {
            // Gentle pulse, held steady in low-performance mode.
            float k = LowPerf.on() ? 1f : 0.85f + 0.15f * Mth.sin(age * 0.2f);
            // The pulse k swings between 0.7 and 1.0 (age 0 gives 0.85) and is fixed at 1 in
            // low-performance mode. When deferring, the lambda keeps shape, k and light, and
            // LateGlow later calls poweredCore with late set to true.
            if (LateGlow.deferring()) {
                LateGlow.defer(pose.last(), (pp, bb) -> poweredCore(pp, bb, shape, k, light, true));
            } else {
                // The immediate path passes late as false, so the glass uses the ordinary
                // translucent entity type.
                poweredCore(pose, buffers, shape, k, light, false);
            }
        }
        pose.popPose();
    }

    /** Moves the pose onto the core socket (pixel units, just behind the plate front). */
    public static void toCore(PoseStack pose, float socketY, float plateFront) {
        // Depth sits 0.03 pixel behind the plate front: socketY 4 and plateFront 3 give an offset
        // of (0, 0.25, 0.185625).
        pose.translate(0, socketY * PX, (plateFront - 0.03f) * PX);
    }

    /** Lit core: full-bright centre and ring, optional soft halo, glass pane with two highlight streaks. */
    private static void poweredCore(PoseStack pose, MultiBufferSource buffers,
                                    CoreShape shape, float k, int light, boolean late) {
        // Own push so the stacked nudges and the streak transforms are undone before returning.
        pose.pushPose();
        VertexConsumer glowAdd = glow(buffers, WHITE);
        pose.translate(0f, 0f, 0.00125f);
        float[] core = ReactorColours.core(k);
        // Centre disc out to 0.034375 (0.55 pixel) at full-bright light 0xF000F0, coloured by
        // ReactorColours for the current k.
        ring(glowAdd, pose, shape, 0f, 0.034375f, core, core, 0xF000F0);
        // Outer band meets the housing's inner edge at 0.071875 and blends from the inner to the
        // outer colour.
        ring(glowAdd, pose, shape, 0.034375f, 0.071875f,
                ReactorColours.ringInner(k), ReactorColours.ringOuter(k), 0xF000F0);

        // Soft halo, skipped in low-performance mode.
        if (!LowPerf.on()) {
            VertexConsumer halo = glow(buffers, GLOW);
            // Another step forward keeps the halo in front of both bands.
            pose.translate(0f, 0f, 0.00125f);
            FxDraw.quad(halo, pose.last(), 0.25f, ReactorColours.halo(k), 0xF000F0);
        }

        // Glass pane over the core; deferred draws use the decal type.
        VertexConsumer lens = buffers.getBuffer(late
                ? ModRenderTypes.decal(WHITE)
                : RenderType.entityTranslucent(WHITE));
        // The glass is the front-most layer; its radius of 0.075 slightly overlaps the housing's
        // inner edge of 0.071875.
        pose.translate(0f, 0f, 0.00125f);
        // Pale blue at alpha 0.16, lit by world light rather than full-bright.
        float[] pane = {0.78f, 0.9f, 1f, 0.16f};
        ring(lens, pose, shape, 0f, 0.075f, pane, pane, light);

        // Specular streaks on the glass.
        pose.pushPose();
        // The first streak sits left of and below the centre, tilted −35° about Z.
        pose.translate(-0.028125f, -0.034375f, 0.000625f);
        pose.mulPose(Axis.ZP.rotationDegrees(-35f));
        float[] hl1 = {1f, 1f, 1f, 0.42f};
        // A 0.05625 by 0.01125 strip at alpha 0.42, mapped to the whole texture.
        FxDraw.quadUv(lens, pose.last(), -0.028125f, -0.005625f, 0.028125f, 0.005625f,
                0f, 0f, 1f, 1f, hl1, light);
        // Offset applies in the already tilted frame, so the second, fainter and shorter streak
        // follows the same slant.
        pose.translate(0.0075f, 0.01875f, 0f);
        float[] hl2 = {1f, 1f, 1f, 0.22f};
        FxDraw.quadUv(lens, pose.last(), -0.015625f, -0.00375f, 0.015625f, 0.00375f,
                0f, 0f, 1f, 1f, hl2, light);
        pose.popPose();
        // The first pop ends the streak frame and this one ends the push at the top of the method.
        pose.popPose();
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    /** Soft-glow buffer: emissive translucent under shaders, eyes without. */
    private static VertexConsumer glow(MultiBufferSource buffers, ResourceLocation texture) {
        // With a shader pack on, the emissive translucent type is used; without one, the eyes
        // type.
        return buffers.getBuffer(ShaderCompat.shaderPackOn()
                ? RenderType.entityTranslucentEmissive(texture)
                : RenderType.eyes(texture));
    }

    /** Ring between two radii: a round fan when the shape has no outline, else
     *  double-sided quads along the shape's outline. */
    private static void ring(VertexConsumer buf, PoseStack pose, CoreShape shape,
                             float rIn, float rOut, float[] cIn, float[] cOut, int light) {
        // Outline is flat x,y pairs at unit radius, scaled by rIn and rOut; a null outline selects
        // the round 12-segment fan.
        float[] o = shape.outline();
        if (o == null) {
            FxDraw.ring(buf, pose.last(), rIn, rOut, 12, 1f, 0f, cIn, cOut, light);
            return;
        }
        int n = o.length / 2;
        for (int i = 0; i < n; i++) {
            // Wrapping to 0 joins the last outline point back to the first, closing the loop.
            int j = (i + 1) % n;
            // Third value marks inner (0) or outer (1) and is reused as the V coordinate and to
            // pick the colour.
            float[][] p = {
                    {o[2 * i] * rIn, o[2 * i + 1] * rIn, 0f},
                    {o[2 * j] * rIn, o[2 * j + 1] * rIn, 0f},
                    {o[2 * j] * rOut, o[2 * j + 1] * rOut, 1f},
                    {o[2 * i] * rOut, o[2 * i + 1] * rOut, 1f},
            };
            // Order 0-1-2-3 and then 3-2-1-0 emits the same quad in both windings, so each segment
            // shows from either side.
            for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                float[] c = p[k][2] == 0f ? cIn : cOut;
                // U is 1 at the j end and 0 at the i end; Z is flat, since depth comes only from
                // the pose.
                FxDraw.vertex(buf, pose.last(), p[k][0], p[k][1], 0f,
                        k == 1 || k == 2 ? 1f : 0f, p[k][2],
                        c[0], c[1], c[2], c[3], light);
            }
        }
    }
}
