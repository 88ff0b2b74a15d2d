/*
 * Draws the untextured projectile with the lightning render type, either as a pulsing gem of
 * crossed squares (kind 2) or as a streak that trails behind the shot along its velocity. Nothing
 * is drawn in shadow passes. While LateGlow is deferring, the current pose entry is queued and the
 * same draw runs later through LateGlow's energy buffers. draw chooses the sizes and orientation,
 * streak and square lay out planes, and quad writes every plane twice with reversed vertex order
 * so it shows from both sides.
 */
package com.melmelix.mischief.chitauri.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.mischief.chitauri.ChitauriShotEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** The bolt as a tapered streak: a wide dim-violet halo and a narrow
 *  near-white core, each two crossed planes oriented along the shot's
 *  travel, drawn with the additive lightning render type. */
public class ChitauriShotRenderer extends EntityRenderer<ChitauriShotEntity> {
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    public ChitauriShotRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public boolean shouldRender(ChitauriShotEntity e, Frustum frustum,
                                double x, double y, double z) {
        // The streak extends behind the entity, so the culling box is stretched backwards by 1.5
        // times the velocity and inflated by 0.6; this keeps the tail visible while the entity's
        // own box is off-screen.
        return e.shouldRenderAtSqrDistance(e.distanceToSqr(x, y, z))
                && frustum.isVisible(e.getBoundingBox().expandTowards(e.velocity().scale(-1.5)).inflate(0.6));
    }

    @Override
    public void render(ChitauriShotEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        if (ShaderCompat.shadowPass()) return;
        if (LateGlow.deferring()) {
            // Only the pose entry is captured now; the lambda receives its own pose stack and
            // buffers when the deferred draw runs.
            LateGlow.defer(pose.last(), (ps, b) -> draw(e, partial, ps, LateGlow.energyBuffers(b)));
            return;
        }
        draw(e, partial, pose, buffer);
    }

    private void draw(ChitauriShotEntity e, float partial, PoseStack pose, MultiBufferSource buffer) {
        Vec3 v = e.velocity();
        // A near-zero velocity gives no direction to aim along, and the streak length would be
        // zero.
        if (v.lengthSqr() < 1e-6) return;
        VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
        int kind = e.kind();
        pose.pushPose();
        if (kind == 2) { // kind 2: a pulsing gem of three crossed squares
            // The pulse swings between 0.5 and 1.0, so s ranges from 0.11 to 0.22.
            float pulse = 0.75F + 0.25F * Mth.sin((e.tickCount + partial) * 0.9F);
            float s = 0.22F * pulse;
            for (int k = 0; k < 3; k++) {
                pose.pushPose();
                // The first square lies in the XY plane, the second is turned 90° about Y into the
                // ZY plane, and the third is turned about X into the XZ plane, which gives three
                // mutually crossed squares.
                pose.mulPose(k == 0 ? Axis.YP.rotationDegrees(0F)
                        : k == 1 ? Axis.YP.rotationDegrees(90F) : Axis.XP.rotationDegrees(90F));
                var m = pose.last().pose();
                // LowPerf drops the violet bloom square
                if (!LowPerf.on()) square(vc, m, s * 1.8F, 150, 110, 255, 90);
                square(vc, m, s * 0.7F, 235, 225, 255, 230);
                pose.popPose();
            }
            pose.popPose();
            return;
        }
        // kind 1 is the longer, wider laser; otherwise a short bolt.
        // length grows from the shooter so it doesn't flash at full size
        boolean laser = kind == 1;
        float length = laser ? 4.2F : 2.4F;
        float halo  = laser ? 0.34F : 0.11F;
        float core  = laser ? 0.12F : 0.04F;
        // The length grows with the distance travelled; for example, at speed 0.8 per tick and
        // tickCount 2 with partial 0, len is 1.6 rather than 2.4, and the bolt reaches full length
        // after 3 ticks.
        float len = Math.min(length, (e.tickCount + partial) * (float) v.length());
        // Yaw and then pitch turn local +z onto the velocity, so the negative z used by streak
        // runs back towards where the shot came from.
        pose.mulPose(Axis.YP.rotation((float) Mth.atan2(v.x, v.z)));
        pose.mulPose(Axis.XP.rotation((float) -Mth.atan2(v.y, v.horizontalDistance())));
        var m = pose.last().pose();
        // halo (skipped in LowPerf) and core, each as two crossed flat planes
        if (!LowPerf.on()) streak(vc, m, len, halo, 140, 100, 255, laser ? 140 : 110);
        // The core is 85% of the halo's length, so the dimmer halo reaches past the core at the
        // tail.
        streak(vc, m, len * 0.85F, core, 236, 228, 255, 240);
        pose.popPose();
    }

    private static void streak(VertexConsumer vc, Matrix4f m, float len, float w,
                               int r, int g, int b, int a) {
        // One plane spans x and the other spans y, both running along -z; the tail alpha is a/5,
        // so a core alpha of 240 fades to 48 at the far end.
        quad(vc, m, -w, 0, 0,  w, 0, 0,  w, 0, -len,  -w, 0, -len, r, g, b, a, a / 5);
        quad(vc, m, 0, -w, 0,  0, w, 0,  0, w, -len,   0, -w, -len, r, g, b, a, a / 5);
    }

    private static void square(VertexConsumer vc, Matrix4f m, float s,
                               int r, int g, int b, int a) {
        // Passing a as the tail alpha keeps the square's alpha uniform.
        quad(vc, m, -s, -s, 0,  s, -s, 0,  s, s, 0,  -s, s, 0, r, g, b, a, a);
    }

    /** Double-sided quad; the last two corners use the tail alpha. */
    private static void quad(VertexConsumer vc, Matrix4f m,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             int r, int g, int b, int a, int tail) {
        vc.addVertex(m, x0, y0, z0).setColor(r, g, b, a);
        vc.addVertex(m, x1, y1, z1).setColor(r, g, b, a);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, tail);
        vc.addVertex(m, x3, y3, z3).setColor(r, g, b, tail);
        // The same four corners are written again in reverse order, giving the quad a second face
        // with the opposite winding.
        vc.addVertex(m, x3, y3, z3).setColor(r, g, b, tail);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, tail);
        vc.addVertex(m, x1, y1, z1).setColor(r, g, b, a);
        vc.addVertex(m, x0, y0, z0).setColor(r, g, b, a);
    }

    @Override
    public ResourceLocation getTextureLocation(ChitauriShotEntity e) { return WHITE; }
}
