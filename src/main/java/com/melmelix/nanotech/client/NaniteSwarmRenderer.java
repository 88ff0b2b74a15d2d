package com.melmelix.nanotech.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.PoseBalance;
import com.melmelix.client.ShaderCompat;
import com.melmelix.nanotech.NaniteSwarmEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders the swarm as a loose cloud of nanite "flakes" — small tumbling cubes — each with its own
 * drift speed, phase and size, so the cloud reads as living and unstructured (never a rigid ring or
 * a synchronised bob). A few flakes blink as glowing sparks. When the swarm is wary
 * ({@link NaniteSwarmEntity#wary}) the whole cloud tightens ({@code k}), and while it streaks
 * ({@link NaniteSwarmEntity#streak}) the flakes trail behind its scurry direction. All drift is
 * purely visual; nothing simulates on the client.
 */
public class NaniteSwarmRenderer extends EntityRenderer<NaniteSwarmEntity> {

    public static final ResourceLocation TEXTURE = MelmeLixMod.id("textures/entity/nano/nanite_flake.png");
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    private static final int FLAKES = 54;   // tiny dense articulated swarm

    public NaniteSwarmRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.25F;
        this.shadowStrength = 0.35F;
    }

    /** Cheap deterministic 0..1 hash — varies the drift rate/axis per flake and survives lag without jumping. */
    private static float hash(int i, int k) {
        // The two multipliers scatter neighbouring flake indices and seed offsets; int overflow
        // wraps silently, which the hash relies on.
        int n = i * 374761393 + k * 668265263;
        n = (n ^ (n >>> 13)) * 1274126177;
        n = n ^ (n >>> 16);
        // Keeps the low 24 bits so the result spans 0..1 inclusive; a float represents every
        // 24-bit integer exactly.
        return (n & 0xFFFFFF) / (float) 0xFFFFFF;
    }

    /**
     * One nanite's position in the cloud: different sine frequencies on the three axes give an
     * unstructured, living‑looking volume that shrinks with {@code k}; while streaking, each flake
     * lags a staggered amount behind {@code dir}.
     */
    private static net.minecraft.world.phys.Vec3 flake(int i, int seed, float t, float k, float scurry, net.minecraft.world.phys.Vec3 dir) {
        // Each seed offset (0 to 12) draws an independent value for the same flake, so the phases,
        // rates and size never move together.
        float a1 = hash(i, seed) * Mth.TWO_PI;
        float a2 = hash(i, seed + 1) * Mth.TWO_PI;
        float a3 = hash(i, seed + 2) * Mth.TWO_PI;
        float s1 = 0.05F + hash(i, seed + 3) * 0.09F;   // slow, varied drift
        float s2 = 0.04F + hash(i, seed + 4) * 0.07F;   // vertical drift rate + depth amount
        // Base radius 0.18 to 0.50 before wariness; at full wariness k is 0.65, so the widest
        // orbit falls to about 0.33.
        float r  = (0.18F + hash(i, seed + 5) * 0.32F) * k;
        float x = Mth.cos(a1 + t * s1) * r + Mth.sin(a3 + t * s2 * 1.7F) * 0.08F * k;
        float z = Mth.sin(a1 + t * s1) * r * 0.85F + Mth.cos(a2 + t * s2) * 0.10F * k;
        float y = 0.28F + Mth.sin(a2 + t * s2 * 1.3F) * 0.16F * k + hash(i, seed + 6) * 0.12F;
        // The length check skips a zero or near-zero direction, so a swarm with no scurry heading
        // never trails.
        if (scurry > 0 && dir.lengthSqr() > 1.0e-6) {
            // With scurry at 1 the lag runs 0 to 1.6 blocks per flake, stretching the cloud into a
            // tail.
            float lag = hash(i, seed + 7) * 1.6F * scurry;   // each flake trails by its own amount
            x -= (float) dir.x * lag;
            z -= (float) dir.z * lag;
            y -= 0.05F * lag;
        }
        return new net.minecraft.world.phys.Vec3(x, y, z);
    }

    @Override
    public void render(NaniteSwarmEntity entity, float entityYaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
        // Adding partialTick lets motion advance between ticks; the hash inputs stay fixed, so a
        // lagging frame only advances time.
        float t = entity.tickCount + partialTick;
        // Seeding by entity id gives each swarm its own layout; two swarms with the same id
        // pattern would match.
        int seed = entity.getId() * 31 + 7;
        // wary() is read as ticks: 20 or more means fully wary, and negative values clamp to calm.
        float wary = Mth.clamp(entity.wary() / 20.0F, 0.0F, 1.0F);   // 0 calm → 1 fully wary
        float k = 1.0F - 0.35F * wary;                               // cloud tightens as it focuses
        float scurry = entity.streak(partialTick);                   // how far the flakes trail while streaking
        net.minecraft.world.phys.Vec3 scurryDir = entity.clientScurryDir;
        // Low-performance mode halves the count to 27 flakes; sparks then sample every fifth of
        // those.
        int flakeCount = LowPerf.on() ? (FLAKES / 2) : FLAKES;
        // Depth is recorded before any push, so restore can unwind pushes left unpopped by a
        // failing draw.
        int poseDepth = PoseBalance.depth(pose);

        // Whole swarm bobs; the pose depth is restored afterwards even if drawing fails.
        pose.pushPose();
        try {
            pose.translate(0.0F, entity.bob(partialTick), 0.0F);

            // 1) The nanite-flake cloud itself — textured tumbling cubes of varied size. Different sine
            //    frequencies on the three axes make the cloud an unstructured volume instead of a ringlike
            //    shell; "wary" tightens k for every flake together.
            VertexConsumer flakeVc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
            for (int i = 0; i < flakeCount; i++) {
                net.minecraft.world.phys.Vec3 o = flake(i, seed, t, k, scurry, scurryDir);
                float size = 0.035F + hash(i, seed + 8) * 0.035F;   // flakes vary in size
                pose.pushPose();
                pose.translate(o.x, o.y, o.z);
                // Adding i offsets each flake's starting angle so flakes with similar rates still
                // face different ways.
                pose.mulPose(Axis.YP.rotation(t * (0.10F + hash(i, seed + 9) * 0.30F) + i));    // tumble, varied axes
                pose.mulPose(Axis.XP.rotation(t * (0.08F + hash(i, seed + 10) * 0.20F)));
                // Grey shade spans 170 to 255, so no flake draws fully dark.
                int shade = 170 + (int) (hash(i, seed + 11) * 85);
                // Indices cycle through 16 patches: i=5 gives u0 0.25, v0 0.25.
                float u0 = (i % 4) * 0.25F;     // one of the texture's 4×4 patches
                float v0 = ((i / 4) % 4) * 0.25F;
                cube(flakeVc, pose.last(), size, size * 0.4F, size, u0, v0, shade, packedLight);
                pose.popPose();
            }

            // 2) Blinking sparks on every fifth flake; skipped in the shader shadow pass.
            if (!ShaderCompat.shadowPass()) {
                VertexConsumer spark = buffers.getBuffer(RenderType.eyes(WHITE));
                for (int i = 0; i < flakeCount; i += 5) {
                    float on = Mth.sin(t * (0.25F + hash(i, seed + 12) * 0.30F) + i * 1.7F);
                    // Only the top of the sine lights a spark; at on=1 brightness is full, at 0.55
                    // it is zero.
                    if (on < 0.55F) continue;
                    // The spark recomputes the flake position with the same inputs, so it sits
                    // exactly on its flake.
                    net.minecraft.world.phys.Vec3 o = flake(i, seed, t, k, scurry, scurryDir);
                    float br = (on - 0.55F) / 0.45F;
                    int a = (int) (255 * br);
                    NanoDraw.spark(spark, pose.last(), (float) o.x, (float) o.y, (float) o.z,
                            0.05F + 0.04F * br, 150, 215, 255, a, packedLight);
                }
            }
        } finally {
            pose.popPose();
            PoseBalance.restore(pose, poseDepth);
        }

        // Called after the pose is restored so the base renderer, e.g. the name tag, sees the
        // unbobbed pose.
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /** One UV cube of half-sizes hx/hy/hz, about the local origin, sampling the 0.25×0.25 icon at (u0,v0). */
    private static void cube(VertexConsumer out, PoseStack.Pose pose, float hx, float hy, float hz,
            float u0, float v0, int shade, int light) {
        float u1 = u0 + 0.25F, v1 = v0 + 0.25F;
        int ov = OverlayTexture.NO_OVERLAY;
        // Corners of each face run in one winding so the outward normal matches; au/av map corners
        // 0 to 3 onto the patch.
        float[][] f = {   // 6 faces: 4 corners (x,y,z) + outward normal (nx,ny,nz)
                {-hx, -hy, -hz,  hx, -hy, -hz,  hx, hy, -hz,  -hx, hy, -hz,   0, 0, -1},
                { hx, -hy,  hz, -hx, -hy,  hz, -hx, hy,  hz,   hx, hy,  hz,   0, 0,  1},
                {-hx, -hy,  hz, -hx, -hy, -hz, -hx, hy, -hz,  -hx, hy,  hz,  -1, 0,  0},
                { hx, -hy, -hz,  hx, -hy,  hz,  hx, hy,  hz,   hx, hy, -hz,   1, 0,  0},
                {-hx,  hy, -hz,  hx,  hy, -hz,  hx, hy,  hz,  -hx, hy,  hz,   0, 1,  0},
                {-hx, -hy,  hz,  hx, -hy,  hz,  hx, -hy, -hz,  -hx, -hy, -hz,  0, -1,  0}};
        float[] au = {u0, u1, u1, u0};
        float[] av = {v1, v1, v0, v0};
        for (float[] q : f) {
            for (int c = 0; c < 4; c++) {
                out.addVertex(pose, q[c * 3], q[c * 3 + 1], q[c * 3 + 2])
                        .setColor(shade, shade, shade, 255).setUv(au[c], av[c])
                        .setOverlay(ov).setLight(light).setNormal(pose, q[12], q[13], q[14]);
            }
        }
    }

    @Override
    public ResourceLocation getTextureLocation(NaniteSwarmEntity entity) {
        return TEXTURE;
    }
}
