/*
 * Renders the Loki boss entity in one of two ways. On the normal path, super.render draws the
 * model and its layers. The Staff layer writes the gem's world position into e.gemSeen, and render
 * then reads that value to draw a tether or beam toward e.beamEnd(). Both are built from crossed
 * cards by thread, beam, ribbon and quad. If e.giantIllusion() is true, renderGiant draws the
 * model, cape and staff by hand instead, and no layers run. setupRotations sinks the body by the
 * amount lowered returns. During the shader shadow pass the gem is not recorded, so gemSeen keeps
 * its value from the last normal pass.
 */
package com.melmelix.mischief.loki.client;

import static net.minecraft.util.Mth.clamp;
import static net.minecraft.util.Mth.cos;
import static net.minecraft.util.Mth.rotLerp;
import static net.minecraft.util.Mth.sin;

import com.melmelix.client.LateGlow;
import com.melmelix.client.ShaderCompat;
import com.melmelix.mischief.loki.LokiBossEntity;
import com.melmelix.pointbreak.jotun.client.TricksterModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Both render paths live here: the real Loki's model with his beam or
 * tether, and the translucent giant illusion. During the shader shadow
 * pass ({@link ShaderCompat}) the giant and the beam are skipped.
 */
public class LokiBossRenderer extends HumanoidMobRenderer<LokiBossEntity, LokiBossModel> {

    /** Standalone cape and staff parts, used for the giant's translucent pass. */
    private final ModelPart ghostCape, ghostStaff;

    static final boolean CLOTH_CAPE = true;

    /**
     * The constructor bakes the cape and staff layers once. ghostStaff is the same child part the
     * Staff layer uses, because getChild returns the stored child. renderGiant and the Staff layer
     * each set its position and rotation before drawing, so neither relies on what the other left
     * behind.
     */
    public LokiBossRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new LokiBossModel(), 0.5f);
        ModelPart cape = ctx.bakeLayer(LokiArtModels.CAPE);
        ModelPart staff = ctx.bakeLayer(LokiArtModels.STAFF);
        addLayer(new Cape(this, cape));
        addLayer(new Staff(this, staff));
        this.ghostCape = cape.getChild("cape");
        this.ghostStaff = staff.getChild("staff");
    }

    @Override
    public ResourceLocation getTextureLocation(LokiBossEntity e) {
        return TricksterModel.TEXTURE;
    }

    @Override
    protected boolean shouldShowName(LokiBossEntity e) {
        return false;
    }

    @Override
    protected float getShadowRadius(LokiBossEntity e) {
        return e.isClone() ? 0 : super.getShadowRadius(e);
    }

    /**
     * t is the ticks since the act started, including the partial tick. For example, in the
     * superbeam act k is 76, so at t = 80 the body sinks 0.5 * (80 - 76) / 8 = 0.25. The result is
     * 0 when no case matches.
     */
    private static float lowered(LokiBossEntity e, float p) {
        float t = e.tickCount + p - e.actStart;
        if (e.down()) {
            return 0.42f * clamp(t / 10f, 0, 1);
        }
        if (e.act() == LokiBossEntity.A_GIANT && !e.giantIllusion()) {
            return 0.42f * clamp(t / 8f, 0, 1);
        }
        if (e.act() == LokiBossEntity.A_SUPERBEAM) {
            // Sinks only after tick 76 of the act.
            float k = 20 + 4 * 14;
            return 0.5f * clamp((t - k) / 8f, 0, 1);
        }
        return 0;
    }

    /** Lowers the whole body by {@link #lowered}. */
    @Override
    protected void setupRotations(LokiBossEntity e, PoseStack pose, float age,
            float yaw, float p, float scale) {
        super.setupRotations(e, pose, age, yaw, p, scale);
        float y = lowered(e, p);
        // y is never negative: every case clamps its factor to the range 0 to 1 and scales it by
        // 0.42 or 0.5.
        if (y > 0) {
            pose.translate(0, -y, 0);
        }
    }

    @Override
    public void render(LokiBossEntity e, float yaw, float p,
            PoseStack pose, MultiBufferSource buffer, int light) {
        // The shadow-pass flag is read once and reused for every check in this frame.
        boolean sh = ShaderCompat.shadowPass();

        // Clones are not drawn in the shadow pass.
        if (e.isClone() && sh) {
            return;
        }
        // This branch returns before super.render, so the Staff layer never runs and gemSeen is
        // not updated while the illusion shows.
        if (e.giantIllusion()) {
            if (!sh) {
                renderGiant(e, p, pose, buffer);
            }
            return;
        }
        // super.render runs the Staff layer, which refreshes e.gemSeen before the beam code below
        // reads it.
        super.render(e, yaw, p, pose, buffer, light);

        Vec3 tip = e.beamEnd();
        if (tip == null || e.gemSeen == null || e.isInvisible() || sh) {
            return;
        }

        float time = e.tickCount + p;
        float t = time - e.actStart;
        int a = e.act();
        // Act 16 draws a thin pulsing tether; act 19 a thick beam that later
        // becomes a blade held at his side; otherwise a beam that widens in.
        Vec3 start = e.gemSeen;
        boolean tether = a == 16;
        float w;
        if (tether) {
            w = 0.35f + 0.1f * sin(time * 0.7f);
        } else if (a == 19) {
            // k0 is 76, the same tick lowered uses, and k1 is 92. Before k0 the width climbs from
            // 2.4 * 0.15 = 0.36 to the full 2.4 between t = 30 and t = 33. At t = 31.5, for
            // example, it is 2.4 * 0.5 = 1.2.
            int k0 = 20 + 4 * 14, k1 = k0 + 16;
            if (t < k0) {
                w = 2.4f * clamp((t - 30) / 3f, 0.15f, 1f);
            } else {
                // Origin moves to a point beside his body, following its yaw.
                float yr = rotLerp(p, e.yBodyRotO, e.yBodyRot) * (float) (Math.PI / 180);
                Vec3 pos = e.getPosition(p);
                // (-sin, cos) of the body yaw is the horizontal direction the body faces, so the
                // origin sits 1.45 blocks that way and 0.5 up.
                start = pos.add(-sin(yr) * 1.45, 0.5, cos(yr) * 1.45);
                // The width stays 0.18 until t = 104 (k1 + 12) and is 1.15 from then on.
                w = t < k1 + 12 ? 0.18f : 1.15f;
            }
        } else {
            // Other beams start at a minimum of 0.15 and reach full width at t = 18. At t = 16.5
            // the width is 0.5.
            w = clamp((t - 15) / 3f, 0.15f, 1f);
        }
        // Endpoints relative to the current pose origin.
        Vec3 cam = LateGlow.camera();
        // o is the current pose origin in the camera-relative frame. Subtracting the camera
        // position and then o moves both world endpoints into the pose's local frame.
        Vector3f o = pose.last().pose().transformPosition(0, 0, 0, new Vector3f());
        start = start.subtract(cam).subtract(o.x, o.y, o.z);
        Vec3 end = tip.subtract(cam).subtract(o.x, o.y, o.z);
        Vec3 d = end.subtract(start);
        float len = (float) d.length();
        // Very short beams are skipped, since d is divided by len to get the direction.
        if (len < 0.1f) {
            return;
        }

        // flick varies between 0.7 and 1.0, so a full-width beam shimmers between 70% and 100% of
        // its width.
        float flick = 0.85f + 0.15f * sin(time * 1.9f);
        float wf = flick * w;
        pose.pushPose();
        pose.translate(start.x, start.y, start.z);
        // Turn +Z onto the beam direction.
        pose.mulPose(new Quaternionf().rotationTo(0, 0, 1,
                (float) (d.x / len), (float) (d.y / len), (float) (d.z / len)));
        RenderType type = RenderType.lightning();
        LateGlow.energy(pose, buffer, type, (m, vc) -> {
            if (tether) {
                thread(m, vc, len, wf, time);
            } else {
                beam(m, vc, len, wf, time);
            }
        });
        pose.popPose();
    }

    /**
     * The giant illusion: model, cape and staff drawn by hand, scaled,
     * translucent and at full brightness.
     */
    private void renderGiant(LokiBossEntity e, float p, PoseStack pose,
            MultiBufferSource buffer) {
        // Fades in over 14 ticks with a slow alpha pulse.
        float s = e.giantScale();
        float time = e.tickCount + p;
        float fade = clamp(time / 14f, 0f, 1f);
        // Alpha is fade * (150 ± 20), which gives 130 to 170 once fully faded in. At time 7 the
        // fade is 0.5, so alpha is 65 to 85. The fade counts from the entity's tickCount, not from
        // the act. The top byte of col holds alpha and the low 24 bits a fixed tint.
        int a = (int) (fade * (150 + 20 * sin(time * 0.2f)));
        int col = (a << 24) | 0x00B4FFC8;

        LokiBossModel m = getModel();
        pose.pushPose();
        float yaw = rotLerp(p, e.yBodyRotO, e.yBodyRot);
        pose.scale(s, s, s);
        // The steps mirror the standard living-entity transform. The uniform scale is applied
        // first, then the yaw turn, the flip into model space and the -1.501 offset.
        pose.mulPose(Axis.YP.rotationDegrees(180 - yaw)); // face along his body yaw
        pose.scale(-1, -1, 1);                          // into model space
        pose.translate(0, -1.501f, 0);
        // attackTime and limb swing are zeroed so the giant neither swings nor walks. Only the age
        // argument drives its animation, and head yaw and pitch are zero.
        m.attackTime = 0;
        m.prepareMobModel(e, 0, 0, p);
        m.setupAnim(e, 0, 0, time, 0, 0);
        // 0xF000F0 is the packed maximum block and sky light, so the giant ignores world lighting.
        int light = 0xF000F0;
        m.renderToBuffer(pose,
                buffer.getBuffer(RenderType.entityTranslucent(getTextureLocation(e))),
                light, OverlayTexture.NO_OVERLAY, col);
        // Cape hangs from the body part.
        pose.pushPose();
        m.body.translateAndRotate(pose);
        // The cape takes the model's current capeRot, so it sways the same way as on the real
        // model.
        ghostCape.xRot = m.capeRot;
        ghostCape.render(pose,
                buffer.getBuffer(RenderType.entityTranslucent(LokiArtModels.CAPE_TEXTURE)),
                light, OverlayTexture.NO_OVERLAY, col);
        pose.popPose();
        pose.pushPose();
        m.rightArm.translateAndRotate(pose);
        // These offsets must match the ones the Staff layer uses, or the giant's staff will sit
        // somewhere else in his hand.
        ghostStaff.setPos(-1.0f, 9.0f, -2.6f);
        ghostStaff.setRotation(m.staffRot, 0, 0);
        ghostStaff.render(pose,
                buffer.getBuffer(RenderType.entityTranslucent(LokiArtModels.STAFF_TEXTURE)),
                light, OverlayTexture.NO_OVERLAY, col);
        pose.popPose();
        // This pops the outer push made before scaling. The two inner pairs are already balanced.
        pose.popPose();
    }

    /** The tether: three nested green ribbons. */
    private static void thread(Matrix4f m, VertexConsumer vc, float len, float w,
            float time) {
        // Each ribbon is narrower and more opaque than the one before, giving a bright core inside
        // a faint halo.
        ribbon(vc, m, len, 0.30f * w, 40, 220, 90, 70);
        ribbon(vc, m, len, 0.12f * w, 120, 255, 150, 150);
        ribbon(vc, m, len, 0.04f * w, 230, 255, 235, 220);
    }

    /** The beam: three nested blue ribbons plus four spinning cards at the far end. */
    private static void beam(Matrix4f m, VertexConsumer vc, float len, float w,
            float time) {
        ribbon(vc, m, len, 0.30f * w, 40, 110, 255, 90);
        ribbon(vc, m, len, 0.15f * w, 90, 170, 255, 170);
        ribbon(vc, m, len, 0.05f * w, 235, 245, 255, 245);
        // Each card runs through the axis from -r to r. The four cards are π/4 apart, so together
        // they form an eight-pointed star at the far end. The star turns 0.4 radians per tick.
        float r = 0.55f * w;
        for (int i = 0; i < 4; i++) {
            float a = time * 0.4f + i * ((float) Math.PI / 2f) * 0.5f;
            float cx = cos(a) * r, cy = sin(a) * r;
            // Both corners sit at z = len, so quad takes its flat-card branch here.
            quad(vc, m, -cx, -cy, len, cx, cy, len, 120, 190, 255, 160);
        }
    }

    /** Two crossed cards along +Z, from the origin out to {@code len}. */
    private static void ribbon(VertexConsumer vc, Matrix4f m, float len, float w,
            int r, int g, int b, int a) {
        // One card lies in the XZ plane and one in the YZ plane, each 2w wide, so the ribbon looks
        // the same from most angles.
        quad(vc, m, -w, 0, 0, w, 0, len, r, g, b, a);
        quad(vc, m, 0, -w, 0, 0, w, len, r, g, b, a);
    }

    /**
     * quad emits eight vertices: four corners, then the same four in reverse. The lightning render
     * type draws quads, so this gives a front and a back face.
     */
    private static void quad(VertexConsumer vc, Matrix4f m,
            float x0, float y0, float z0, float x1, float y1, float z1,
            int r, int g, int b, int a) {
        float z = z0;
        float z2 = z1;
        // Here (-y, x) is (x, y) turned 90 degrees, so the corners trace a square about the axis.
        // The two given points are opaque and the two turned points fade to zero alpha. For the
        // beam's star cards the corners sit at angles a + π, a - π/2, a and a + π/2.
        if (z0 == z1) { // flat card fading to transparent, drawn with both windings
            vc.addVertex(m, x0, y0, z).setColor(r, g, b, a);
            vc.addVertex(m, -y0, x0, z).setColor(r, g, b, 0);
            vc.addVertex(m, x1, y1, z).setColor(r, g, b, a);
            vc.addVertex(m, -y1, x1, z).setColor(r, g, b, 0);
            vc.addVertex(m, -y1, x1, z).setColor(r, g, b, 0);
            vc.addVertex(m, x1, y1, z).setColor(r, g, b, a);
            vc.addVertex(m, -y0, x0, z).setColor(r, g, b, 0);
            vc.addVertex(m, x0, y0, z).setColor(r, g, b, a);
            return;
        }
        // In the other case the card joins the segment from (x0, y0) to (x1, y1) at z0 with the
        // same segment at z1, in one flat colour.
        vc.addVertex(m, x0, y0, z).setColor(r, g, b, a);
        vc.addVertex(m, x1, y1, z).setColor(r, g, b, a);
        vc.addVertex(m, x1, y1, z2).setColor(r, g, b, a);
        vc.addVertex(m, x0, y0, z2).setColor(r, g, b, a);
        vc.addVertex(m, x0, y0, z2).setColor(r, g, b, a);
        vc.addVertex(m, x1, y1, z2).setColor(r, g, b, a);
        vc.addVertex(m, x1, y1, z).setColor(r, g, b, a);
        vc.addVertex(m, x0, y0, z).setColor(r, g, b, a);
    }

    /** The cape layer; it draws nothing itself. */
    static final class Cape extends RenderLayer<LokiBossEntity, LokiBossModel> {
        private final ModelPart cape;

        Cape(RenderLayerParent<LokiBossEntity, LokiBossModel> parent, ModelPart existing) {
            super(parent);
            this.cape = existing.getChild("cape");
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer,
                int light, LokiBossEntity e, float ls, float lsp, float p,
                float age, float yaw, float pitch) {
            if (!e.isInvisible()) {}
        }
    }

    /** The staff, held in his right arm. */
    static final class Staff extends RenderLayer<LokiBossEntity, LokiBossModel> {
        private final ModelPart staff, gem;

        Staff(RenderLayerParent<LokiBossEntity, LokiBossModel> parent, ModelPart existing) {
            super(parent);
            this.staff = existing.getChild("staff");
            this.gem = staff.getChild("gem");
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer,
                int light, LokiBossEntity e, float ls, float lsp, float p,
                float age, float yaw, float pitch) {
            // When Loki is invisible the layer draws nothing and leaves gemSeen untouched, and
            // render also returns early in that case.
            if (e.isInvisible()) {
                return;
            }
            LokiBossModel m = getParentModel();
            pose.pushPose();
            m.rightArm.translateAndRotate(pose);
            staff.setPos(-1f, 9f, -2.6f);
            staff.setRotation(m.staffRot, 0, 0);
            VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(LokiArtModels.STAFF_TEXTURE));
            // Passing 0 for whiteness still lets the overlay show the hurt tint.
            staff.render(pose, vc, light, LivingEntityRenderer.getOverlayCoords(e, 0));
            if (!ShaderCompat.shadowPass()) {
                // Glowing gem; its world position is stored as the beam's origin.
                staff.translateAndRotate(pose);
                // The eyes render type draws the gem emissive, and it gets full-bright light.
                gem.render(pose, buffer.getBuffer(RenderType.eyes(LokiArtModels.STAFF_TEXTURE)),
                        0xF000F0, OverlayTexture.NO_OVERLAY);
                // The point lies 0.875 units below the staff origin in the staff's frame. The
                // resulting vector is camera-relative, so adding the camera position gives a world
                // position. render reads this value straight after super.render.
                Vector3f g = pose.last().pose().transformPosition(0, -0.875f, 0, new Vector3f());
                e.gemSeen = LateGlow.camera().add(g.x, g.y, g.z);
            }
            pose.popPose();
        }
    }
}
