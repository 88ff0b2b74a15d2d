/*
 * Renders a cloak sentry from its client-side loose-cloak state. It draws nothing when that state
 * is missing or the simulation is not ready, or when the cloak would cover a first-person view.
 * Otherwise it shifts from the sentry's interpolated position to the cloak's interpolated origin
 * and builds a body matrix from the cloak's frame. It then draws the rigid groups, the cloth sheet
 * anchored to that frame, and, when glow is deferred outside a shadow pass, a glowing rim.
 */
package com.melmelix.mystic.cloak.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.mystic.cloak.CloakSentryEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws a loose cloak-of-levitation sentry: the rigid body groups plus the
 * simulated cloth sheet, and a glowing rim when late glow is deferred.
 */
public class CloakSentryRenderer extends EntityRenderer<CloakSentryEntity> {

    public CloakSentryRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0F;   // it casts no shadow; it floats
    }

    @Override
    public ResourceLocation getTextureLocation(CloakSentryEntity sentry) {
        return CloakRenderer.TEX;
    }

    @Override
    public boolean shouldRender(CloakSentryEntity sentry, net.minecraft.client.renderer.culling.Frustum frustum,
            double camX, double camY, double camZ) {
        return true;   // it follows; its float position is not its bounds
    }

    @Override
    public void render(CloakSentryEntity sentry, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        CloakSentryClient.Loose entry = CloakSentryClient.get(sentry);
        // Nothing is drawn until the client entry has an origin and its cloth simulation reports
        // ready.
        if (entry == null || entry.origin == null || !entry.c.sim.ready) return;
        Minecraft mc = Minecraft.getInstance();
        // Skip the draw in first person when the cloak is attached to the
        // camera entity, so it doesn't cover the view.
        if (entry.follow >= 0 && (CloakLoose.holding(entry.c.state)
                    || CloakSentryClient.onCamera(entry, partialTick))
                && mc.getCameraEntity() != null
                && mc.getCameraEntity().getId() == entry.follow
                && mc.options.getCameraType().isFirstPerson()) return;
        // Runtime exceptions from the draw go to LateGlow.drawFailed instead of leaving render.
        try {
            draw(sentry, entry, partialTick, pose, buffers, packedLight);
        } catch (RuntimeException ex) {
            LateGlow.drawFailed("cloak of levitation (sentry)", ex);
        }
    }

    private static void draw(CloakSentryEntity sentry, CloakSentryClient.Loose entry, float partialTick, PoseStack pose,
                             MultiBufferSource buffers, int packedLight) {
        CloakLoose c = entry.c;
        // Move from the sentry's interpolated position to the cloak's
        // interpolated origin.
        net.minecraft.world.phys.Vec3 off = entry.originO.lerp(entry.origin, partialTick);
        net.minecraft.world.phys.Vec3 ep = sentry.getPosition(partialTick);
        pose.pushPose();
        // The finally block pops the pose even when drawing throws, so the stack stays balanced.
        try {
        pose.translate(off.x - ep.x, off.y - ep.y, off.z - ep.z);
        float[] model = new float[12];
        float heading = c.frameAt(partialTick, model);

        // The frame is read as a row-major 3x4 matrix with translation in slots 3, 7 and 11;
        // rotation terms are scaled by heading times 16 and translation only by heading, so
        // heading 0.5 gives a rotation factor of 8.
        float k = heading * 16F;
        Matrix4f body = new Matrix4f()
                .m00(model[0] * k).m01(model[4] * k).m02(model[8] * k)
                .m10(model[1] * k).m11(model[5] * k).m12(model[9] * k)
                .m20(model[2] * k).m21(model[6] * k).m22(model[10] * k)
                .m30(model[3] * heading).m31(model[7] * heading).m32(model[11] * heading);
        PoseStack.Pose last = pose.last();
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(CloakRenderer.TEX));

        // Each of the five groups gets its own 12-float interpolated transform from the cloak.
        float[][] group = new float[5][12];
        for (int i = 0; i < 5; i++) c.group(i, partialTick, group[i]);
        CloakRenderer.rigid(vc, last, body, group, c.groups(), 0xFF, packedLight, new Vector3f());

        // Low-performance mode drops the sheet to one column step instead of two; the same value
        // goes to mesh and sheet so they agree.
        int cols = LowPerf.on() ? 1 : 2;
        // Thirteen anchor points with three coordinates each, 39 floats, filled from the body and
        // current frame.
        float[] anchors = new float[13 * 3];
        CloakLoose.anchors(c.body, model, anchors);
        float[] nodes = c.sim.mesh(partialTick, anchors, cols, null);

        CloakRenderer.sheet(vc, last, nodes, c.sim.gi, c.sim.gj, c.sim.normals, heading, 0F, cols, 0xFF, packedLight, 0);
        // Linear blend of last and current glow, so glowO 0.2, glow 0.6 and partialTick 0.5 give
        // 0.4.
        float glow = c.glowO + (c.glow - c.glowO) * partialTick;
        if (glow > 0.01F && LateGlow.deferring() && !ShaderCompat.shadowPass()) {
            // The rim's animation time is the sentry's tick count plus the partial tick.
            CloakRenderer.rim(pose, nodes, c.sim.gi, c.sim.gj, heading, 0F, glow, sentry.tickCount + partialTick);
        }
        } finally {
            pose.popPose();
        }
    }

    /**
     * True only for cloak sentry entities.
     */
    static boolean is(Entity entity) {
        return entity instanceof CloakSentryEntity;
    }
}
