/*
 * Draws a ship tier's mesh with damage shake and a red tint, plus engine flames at the mesh's
 * nozzles and retro flames at the tier's retro points. All of it sits in a frame raised to the
 * tier's pivot height and rotated by the ship's yaw, pitch and bank. When the cockpit renderer
 * takes over, only the shield effect is drawn in that frame. Flame shapes come from flame(), which
 * the missile renderer also uses.
 */
package com.melmelix.space.ship.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.ship.interior.client.TurretPods;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/** Mesh-driven ship renderer (engine flames at the nozzles, retro puffs). */
public class ShipTierRenderer extends EntityRenderer<SpaceshipEntity> {
    private final ShipTier tier;

    public ShipTierRenderer(EntityRendererProvider.Context context, ShipTier tier) {
        super(context);
        this.tier = tier;
        // Shadow radius is half the tier's hit width.
        this.shadowRadius = tier.size().hitWidth() * 0.5f;
        SpaceshipClient.init();
    }

    @Override
    public boolean shouldRender(SpaceshipEntity e, Frustum frustum, double x,
                                double y, double z) {
        // The frustum box grows by half the larger of length and span, plus 3, so hull and flames
        // beyond the hitbox stay drawn: length 12 and span 8 give 9.
        float reach = Math.max(tier.size().length(), tier.size().span()) * 0.5f + 3;
        return e.shouldRender(x, y, z)
                && frustum.isVisible(e.getBoundingBox().inflate(reach));
    }

    @Override
    public void render(SpaceshipEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        ShipMesh mesh = ShipMesh.get(tier);
        float yRot = Mth.rotLerp(partial, e.yRotO, e.getYRot());
        float xRot = Mth.lerp(partial, e.xRotO, e.getXRot());
        // Positive while hurt, reaching zero as hurtTime runs out; subtracting the partial tick
        // makes the decay smooth between ticks.
        float hurt = e.hurtTime() - partial;
        float pivot = tier.pivotY();

        LandingFx.render(e, pose, buffer, partial);
        // The cockpit path is taken only when CockpitRenderer.render reports true; otherwise the
        // full hull is drawn.
        if (CockpitRenderer.active(e)
                && CockpitRenderer.render(e, partial, pose, buffer, light)) {
            // Cockpit view: no hull or flames, only the shield bubble.
            pose.pushPose();
            pose.translate(0, pivot, 0);
            pose.mulPose(SpaceshipEntity.rotation(
                    yRot, xRot, e.bank(partial)));
            ShieldFx.render(e, pose, buffer, partial, yRot, xRot);
            pose.popPose();
            super.render(e, yaw, partial, pose, buffer, light);
            return;
        }
        pose.pushPose();
        pose.translate(0, pivot, 0);
        pose.mulPose(SpaceshipEntity.rotation(
                yRot, xRot, e.bank(partial)));
        // Roll shake of sin(hurt*1.6)*hurt*0.25 degrees: at hurt 10 it swings up to 2.5°,
        // shrinking to nothing as hurt nears zero.
        if (hurt > 0) pose.mulPose(Axis.ZP.rotationDegrees(
                Mth.sin(hurt * 1.6f) * hurt * 0.25f));

        boolean powered = e.powered();
        // Without a loaded mesh, no hull or flames are drawn, but turret pods and the shield still
        // are.
        if (mesh != null) {
            // Red damage tint while hurt.
            int overlay = OverlayTexture.pack(
                    OverlayTexture.u(0), OverlayTexture.v(hurt > 0));
            mesh.draw(pose, buffer, pivot, light, overlay, e.gear(partial),
                    powered, -1, e.ramp(partial));
            if (powered && !LowPerf.on() && !ShaderCompat.shadowPass()) {
                flames(e, mesh, pose, buffer, partial, pivot);
                if (e.retroFiring()) retros(e, pose, buffer, partial, pivot);
            }
        }
        TurretPods.render(e, pose, buffer, partial, pivot, light);
        ShieldFx.render(e, pose, buffer, partial, yRot, xRot);
        pose.popPose();
        super.render(e, yaw, partial, pose, buffer, light);
    }

    private void flames(SpaceshipEntity e, ShipMesh mesh, PoseStack pose,
                        MultiBufferSource buffer, float partial, float pivot) {
        // Bit 1 of engines means thrust and bit 32 the long flame. With no thrust, a piloted
        // airborne ship shows a short idle flame; otherwise there are no flames.
        int engines = e.engines();
        float t = e.tickCount + partial;
        float len;
        if ((engines & 1) != 0) {
            len = (engines & 32) != 0 ? 3.8f : 1.3f;
        } else if (e.getControllingPassenger() != null && !e.onGround()) {
            len = 0.35f; // piloted and airborne without thrust
        } else {
            return;
        }
        // Tier ordinal 2 gives scale 1.7.
        float scale = 1.0f + tier.ordinal() * 0.35f; // bigger engines, bigger flame
        int i = 0;
        for (float[] n : mesh.nozzles) {
            float r = n[3];
            // Each nozzle's phase is offset by its index so the flames do not pulse together;
            // flicker stays within 0.76 to 1.0.
            float flicker = 0.88f + 0.12f * Mth.sin(t * 2.3f + i++);
            float l = len * flicker * scale;
            // Nozzle radius n[3] sets the width, which widens from 0.75r to 0.95r only for the 3.8
            // long flame.
            float w = r * (0.75f + (len > 3 ? 0.2f : 0));
            pose.pushPose();
            // The pose already sits at pivot height, so nozzle y is made relative to it; z is
            // negated.
            pose.translate(n[0], n[1] - pivot, -n[2] + 0.02f);
            LateGlow.energy(pose, buffer, RenderType.lightning(),
                    (m, vc) -> flame(m, vc, l, w));
            pose.popPose();
        }
    }

    private void retros(SpaceshipEntity e, PoseStack pose, MultiBufferSource buffer,
                        float partial, float pivot) {
        float t = e.tickCount + partial;
        // Forward speed 0 gives 0 and 2 or more gives 1, so retro length runs from 0.7 to 1.6
        // before flicker and scale.
        float fast = (float) Mth.clamp(e.forwardSpeed() / 2.0, 0.0, 1.0);
        float scale = 1.0f + tier.ordinal() * 0.25f;
        float w = 0.16f + 0.05f * tier.ordinal();
        int i = 0;
        for (double[] r : tier.retros()) {
            float flicker = 0.8f + 0.2f * Mth.sin(t * 3.1f + i * 1.7f);
            float l = (0.7f + 0.9f * fast) * flicker * scale;
            pose.pushPose();
            pose.translate((float) r[0], (float) r[1] - pivot, (float) -r[2]);
            // Turns each retro flame around and tilts it 14° toward the side of its own x sign:
            // 194° for negative x, 166° otherwise.
            pose.mulPose(Axis.YP.rotationDegrees(180 + (r[0] < 0 ? 14f : -14f)));
            LateGlow.energy(pose, buffer, RenderType.lightning(),
                    (m, vc) -> flame(m, vc, l, w));
            pose.popPose();
            i++;
        }
    }

    /** Two crossed additive ribbons with a smaller bright core. */
    static void flame(Matrix4f m, VertexConsumer vc, float len, float w) {
        // An outer blue-white ribbon, then a core at 55% length and half width in near white at
        // higher alpha.
        ribbon(vc, m, len, w, 90, 200, 255, 190);
        ribbon(vc, m, len * 0.55f, w * 0.5f, 235, 250, 255, 220);
    }

    private static void ribbon(VertexConsumer vc, Matrix4f m, float len, float w,
                               int r, int g, int b, int a) {
        // k = 0 draws the plane spread along X, and k = 1 the plane along Y. Each quad tapers from
        // 2w at z = 0 to 20% of that at z = len, with alpha fading to 0, and is repeated in
        // reverse order to face both ways.
        for (int k = 0; k < 2; k++) {
            float wx = k == 0 ? w : 0, wy = k == 0 ? 0 : w;
            vc.addVertex(m, -wx, -wy, 0).setColor(r, g, b, a);
            vc.addVertex(m, wx, wy, 0).setColor(r, g, b, a);
            vc.addVertex(m, wx * 0.2f, wy * 0.2f, len).setColor(r, g, b, 0);
            vc.addVertex(m, -wx * 0.2f, -wy * 0.2f, len).setColor(r, g, b, 0);
            vc.addVertex(m, -wx * 0.2f, -wy * 0.2f, len).setColor(r, g, b, 0);
            vc.addVertex(m, wx * 0.2f, wy * 0.2f, len).setColor(r, g, b, 0);
            vc.addVertex(m, wx, wy, 0).setColor(r, g, b, a);
            vc.addVertex(m, -wx, -wy, 0).setColor(r, g, b, a);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(
            SpaceshipEntity e) {
        ShipMesh mesh = ShipMesh.get(tier);
        // Falls back to a texture path built from the tier id when no mesh is loaded.
        return mesh != null ? mesh.texture
                : MelmeLixMod.id(
                        "textures/entity/ship/" + tier.id() + ".png");
    }
}
