package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.westview.UltronOrbEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * A voxel sphere with a red band around its equator and a glowing eye on
 * its front, firing a ribbon laser. Shares the metal texture with Ultron's
 * arms.
 */
public class UltronOrbRenderer extends EntityRenderer<UltronOrbEntity> {

    public static final ResourceLocation METAL = MelmeLixMod.id("textures/entity/ultron_metal.png");
    public static final ResourceLocation RED = MelmeLixMod.id("textures/entity/ultron_glow.png");
    private static final ResourceLocation SOFT = MelmeLixMod.id("textures/misc/soft_glow.png");

    private static final int N = 3;
    /**
     * N voxels each side of the centre at VOX size gives roughly this radius.
     */
    private static final float R = 1.5f;// radius in blocks at this resolution
    private static final float VOX = 0.42857143f;
    private static final List<float[]> VOXELS = build();

    public UltronOrbRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.2f;
    }

    private static boolean in(int x, int y, int z) {
        // The +1 slackens the sphere test so shell voxels on the axes are not cut to single
        // points.
        return x * x + y * y + z * z <= N * N + 1;
    }

    private static List<float[]> build() {
        List<float[]> out = new ArrayList<>();
        for (int x = -N; x <= N; x++)
            for (int y = -N; y <= N; y++)
                for (int z = -N; z <= N; z++) {
                    if (!in(x, y, z)) continue;
                    // Skip interior voxels - only the shell becomes geometry
                    if (in(x + 1, y, z) && in(x - 1, y, z) && in(x, y + 1, z)
                            && in(x, y - 1, z) && in(x, y, z + 1) && in(x, y, z - 1)) continue;

                    // 0 = metal shell, 1 = red band around the equator, 2 = pupil on the front
                    boolean front = z >= N - 1 && !in(x, y, z + 1);
                    // The pupil takes the front 3x3 patch; the front test takes priority, so the
                    // band row there shows as pupil instead.
                    int kind = front && Math.abs(x) <= 1 && Math.abs(y) <= 1 ? 2 : y == 0 ? 1 : 0;

                    // Hashed per-voxel shade variation across the shell
                    float shade = 0.78f + 0.22f * (((x * 73856093) ^ (y * 19349663) ^ (z * 83492791)) & 7) / 7f;
                    out.add(new float[]{x, y, z, kind, shade});
                }
        return out;
    }

    @Override
    public ResourceLocation getTextureLocation(UltronOrbEntity entity) {
        return METAL;
    }

    /** Keep rendering while the laser is active, even when the body is culled. */
    @Override
    public boolean shouldRender(UltronOrbEntity e, Frustum frustum,
                                double camX, double camY, double camZ) {
        // The beam can reach far from the body, so culling the body alone would also hide the
        // laser.
        return e.laser() >= 0 || super.shouldRender(e, frustum, camX, camY, camZ);
    }

    @Override
    public void render(UltronOrbEntity e, float entityYaw, float partial, PoseStack pose, MultiBufferSource buffer, int light) {
        float t = e.tickCount + partial;
        float h = e.getBbHeight() * 0.5f;

        // The body turns toward its aim point so the eye tracks the target
        Vec3 origin = e.getPosition(partial);
        Vec3 core = origin.add(0, h, 0);
        Vec3 look = e.aim().subtract(core);

        // With the aim on top of the core, atan2 would be meaningless, so the current yaw and a
        // level pitch are used instead.
        float fy = look.lengthSqr() < 1e-4 ? e.getYRot()
                : (float) (Mth.atan2(look.z, look.x) * Mth.RAD_TO_DEG) - 90f;
        float fp = look.lengthSqr() < 1e-4 ? 0f
                : (float) (-Mth.atan2(look.y, Math.sqrt(look.x * look.x + look.z * look.z)) * Mth.RAD_TO_DEG);

        // Shrink while dying
        float dying = e.deathTime > 0 ? Math.max(0.2f, 1f - e.deathTime / 20f) : 1f;
        boolean hurt = e.hurtTime > 0;

        pose.pushPose();
        pose.translate(0, h, 0);// entity origin sits on the ground
        pose.mulPose(Axis.YP.rotationDegrees(-fy));// rotate BEFORE pitch
        pose.mulPose(Axis.XP.rotationDegrees(fp));
        float s = dying * (1f + 0.02f * Mth.sin(t * 0.2f));// a living hum, not a bob
        pose.scale(s, s, s);

        // Metal shell voxels
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(METAL));
        float hv = VOX * 0.5f;

        for (float[] v : VOXELS) {
            if (v[3] != 0) continue;
            float c = v[4];
            float[] col = hurt ? new float[]{1f, c * 0.5f, c * 0.5f, 1f} : new float[]{c, c, c, 1f};
            float x = v[0] * VOX, y = v[1] * VOX, z = v[2] * VOX;
            FxDraw.box(vc, pose.last(), x - hv, y - hv, z - hv, x + hv, y + hv, z + hv, col, light, OverlayTexture.NO_OVERLAY);
        }

        float bright = e.firing() ? 1f : e.charging() ? 0.7f + 0.3f * Mth.sin(t * 1.5f) : 0.75f;
        VertexConsumer glow = buffer.getBuffer(RenderType.eyes(RED));
        for (float[] v : VOXELS) {
            if (v[3] == 0) continue;
            // The pupil runs one step hotter than the equator band
            float b = v[3] == 2 ? bright : bright * 0.6f;
            float x = v[0] * VOX, y = v[1] * VOX, z = v[2] * VOX;
            // The pupil is 4% larger so its faces sit outside the shell and do not z-fight.
            float e2 = hv * (v[3] == 2 ? 1.04f : 1f);// pupil sits proud of the glass
            FxDraw.box(glow, pose.last(), x - e2, y - e2, z - e2, x + e2, y + e2, z + e2,
                    new float[]{b, b, b, 1f}, 15728880, OverlayTexture.NO_OVERLAY);
        }
        pose.popPose();

        // Eye glow and laser, skipped in the shadow pass and while dying
        if (!ShaderCompat.shadowPass() && e.deathTime <= 0) {
            Vec3 dir = look.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : look.normalize();
            Vec3 eyeRel = dir.scale(1.6).add(0, h, 0);

            PoseStack halo = new PoseStack();
            // The halo starts from the entity's matrix after popPose, so eyeRel is relative to the
            // entity origin.
            halo.last().pose().set(pose.last().pose());
            halo.translate(eyeRel.x, eyeRel.y, eyeRel.z);
            halo.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());

            VertexConsumer soft = buffer.getBuffer(RenderType.eyes(SOFT));
            // Assumes the laser counter runs to 22 during charging, growing the halo from 0.8 to
            // 1.4.
            float size = e.firing() ? 1.6f : e.charging() ? 0.8f + 0.6f * (e.laser() / 22f) : 0.7f;
            FxDraw.quad(soft, halo.last(), size, new float[]{1f, 0.15f, 0.08f, 0.85f}, 15728880);
            boolean low = LowPerf.on();
            if (!low) FxDraw.quad(soft, halo.last(), size * 0.4f, new float[]{1f, 0.8f, 0.7f, 1f}, 15728880);

            if (e.laser() < 0) return;// no beam to draw

            Vec3 from = origin.add(eyeRel);
            // from is absolute for the hit test; the end is brought back to origin space to match
            // eyeRel.
            Vec3 to = e.laserEnd(from).subtract(origin);// ORIGIN-relative - the beam is drawn in this entity's PoseStack
            VertexConsumer beam = buffer.getBuffer(RenderType.lightning());
            Matrix4f m = pose.last().pose();

            if (e.charging()) {
                float a = 0.35f + 0.3f * Mth.sin(t * 2.2f);
                RibbonDraw.ribbon(beam, m, eyeRel, to, 0.05f, 1f, 0.2f, 0.1f, a);
            } else if (low) {
                // Low settings: a single ribbon
                RibbonDraw.ribbon(beam, m, eyeRel, to, 0.4f, 1f, 0.3f, 0.18f, 0.85f);
            } else {
                // Three ribbons nested - a hot core inside a coloured skin inside a bloom

                float pulse = 1f + 0.15f * Mth.sin(t * 1.6f);

                RibbonDraw.ribbon(beam, m, eyeRel, to, 0.75f * pulse, 0.85f, 0.05f, 0.03f, 0.30f);
                RibbonDraw.ribbon(beam, m, eyeRel, to, 0.40f * pulse, 1f, 0.18f, 0.08f, 0.55f);
                RibbonDraw.ribbon(beam, m, eyeRel, to, 0.14f * pulse, 1f, 0.85f, 0.75f, 0.95f);
            }

        }
    }
}
