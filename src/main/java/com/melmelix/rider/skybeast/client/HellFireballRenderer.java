package com.melmelix.rider.skybeast.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.rider.chain.client.ChainDraw;
import com.melmelix.rider.skybeast.HellFireballEntity;
import com.melmelix.rider.zarathos.ZarathosPalette;
import com.melmelix.rider.zarathos.client.ZarathosTex;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The Leviathan's fireball: a hot inner core plus an outer glowing shell, each
 * a rotating fire cube sampling its own frame from {@code hell_fireball.png}, a
 * 4-frame vertical flipbook.
 *
 * <p>The core renders {@code entityCutoutNoCull}, the shell {@code eyes}
 * (self-lit). When the owner is in the Zarathos palette, the texture is swapped
 * via {@code ZarathosPalette} / {@code ZarathosTex}. The shell is skipped on
 * shadow passes. A flame trail is deferred through {@code LateGlow} while the
 * ball moves, with fewer wisps under {@code LowPerf}.
 */
public class HellFireballRenderer extends EntityRenderer<HellFireballEntity> {

    public static final ResourceLocation TEXTURE =
        MelmeLixMod.id("textures/entity/quantum/hell/hell_fireball.png");

    private static final int FRAMES = 4;
    private static final float HEART = 0.9F; // hot inner core (full size)
    private static final float SHELL = 1.5F; // outer shell (full size)

    public HellFireballRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation getTextureLocation(HellFireballEntity ball) {
        return TEXTURE;
    }

    @Override
    protected int getBlockLightLevel(HellFireballEntity ball, BlockPos pos) {
        return 15; // it is the light
    }

    @Override
    public void render(HellFireballEntity ball, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        float age = ball.tickCount + partialTick;
        // Owner palette picks the texture variant.
        boolean angelic = ZarathosPalette.on(ball.getOwner());
        ResourceLocation tex = ZarathosTex.of(angelic, TEXTURE);
        // Advances one flipbook frame every 2 ticks and wraps after 4, so a full cycle takes 8
        // ticks; at age 5.0 the frame is (int)2.5 % 4 = 2.
        int frame = (int) (age * 0.5F) % FRAMES;

        // Size pulse swings between 0.92 and 1.08 of nominal, so cube half-sizes stay positive.
        float pulse = 1.0F + 0.08F * Mth.sin(age * 1.1F);
        pose.pushPose();
        pose.translate(0.0F, 0.5F, 0.0F); // ball centre
        // Inner core: tumbling cutout cube.
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(age * 23.0F));
        pose.mulPose(Axis.XP.rotationDegrees(35.0F + age * 17.0F));
        // The half-size is half the full size: at pulse 1 the core spans 0.9 blocks, from -0.45 to
        // +0.45.
        cube(pose.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(tex)),
            HEART * pulse * 0.5F, frame, 255);
        pose.popPose();
        // Outer shell, counter-spinning and 2 frames ahead in the flipbook;
        // self-lit, and skipped on shadow passes.
        if (!ShaderCompat.shadowPass()) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(-age * 15.0F));
            pose.mulPose(Axis.ZP.rotationDegrees(20.0F + age * 21.0F));
            // The shell uses alpha 170 of 255, so the core shows through it; on the eyes type it
            // stays lit whatever the light level.
            cube(pose.last(), buffers.getBuffer(RenderType.eyes(tex)),
                SHELL * pulse * 0.5F, (frame + 2) % FRAMES, 170);
            pose.popPose();
        }
        pose.popPose();

        // Flame trail behind the moving ball, drawn later through LateGlow in
        // camera-relative coordinates; fewer wisps under LowPerf.
        if (!ShaderCompat.shadowPass()
                && LateGlow.deferring()) {
            Vec3 cam = this.entityRenderDispatcher.camera.getPosition();
            // Position is interpolated by partialTick and made relative to the camera because the
            // deferred callback draws in camera space, not in this entity's pose.
            float hx = (float)(Mth.lerp(partialTick, ball.xo, ball.getX()) - cam.x);
            // The 0.5 lift matches the ball-centre translate above, so the trail leaves from the
            // middle of the cube.
            float hy = (float)(Mth.lerp(partialTick, ball.yo, ball.getY()) - cam.y) + 0.5F;
            float hz = (float)(Mth.lerp(partialTick, ball.zo, ball.getZ()) - cam.z);
            Vec3 mv = ball.getDeltaMovement();
            double sp = mv.length();
            // Below this speed the direction is unreliable and dividing by sp could blow up, so a
            // near-still ball draws no trail.
            if (sp > 0.001) {
                // Unit vector pointing opposite the motion, so the trail extends behind the ball.
                float bx = (float)(-mv.x / sp), by = (float)(-mv.y / sp), bz = (float)(-mv.z / sp);
                int wisps = LowPerf.on() ? 4 : 8;
                // The entity id is captured here so the lambda does not hold a reference to the
                // entity itself.
                int seed = ball.getId();
                LateGlow.defer((fp, fb) -> tail(fp.last(),
                    fb.getBuffer(ChainDraw.flames(angelic)),
                    hx, hy, hz, bx, by, bz, wisps, age, seed));
            }
        }
        // The base render still runs last, which draws things such as the name tag.
        super.render(ball, yaw, partialTick, pose, buffers, light);
    }

    /**
     * Fire ribbons trailing back from the head along the reverse of the motion,
     * using the {@link ChainDraw} flame flipbook. Each wisp gets a flicker and a
     * flipbook frame offset seeded from the ball's id, so neighbouring balls do
     * not pulse in unison. Wisps shrink and dim towards the end of the tail.
     */
    private static void tail(PoseStack.Pose pose,
                             VertexConsumer vc,
                             float hx, float hy, float hz,
                             float bx, float by, float bz,
                             int wisps, float age, int seed) {
        final int frames = 8;    // flipbook frames in the flame texture
        final float span = 2.4F; // flame length behind the head
        for (int w = 0; w < wisps; w++) {
            // t runs from 0 at the head towards (wisps-1)/wisps and never reaches 1; with 8 wisps
            // the last is 0.875.
            float t = (float) w / wisps;
            // Masked to 0..31, so the seed sets a phase offset and a frame offset per wisp; the
            // &31 keeps it non-negative for negative ids.
            int wh = (w * 7 + seed * 13) & 31;
            // Flame breath: this wisp's seeded flicker, keyed off the age.
            float breath = 0.8F + 0.2F * Mth.sin(age * 0.9F + wh);
            // Length falls from 2.3 at the head to near 1.0 at the tail, then is scaled by breath
            // (0.6..1.0).
            float len = (2.3F - 1.3F * t) * breath; // long flame near the head
            float w2 = len * 0.6F;                  // a ribbon, not a needle
            float ax = hx + bx * (0.2F + span * t);
            float ay = hy + by * (0.2F + span * t);
            float az = hz + bz * (0.2F + span * t);
            // The end is lifted by 0.3*len*t, so later wisps curl upward more.
            float ex = ax + bx * len, ey = ay + by * len + 0.3F * len * t,
                  ez = az + bz * len;
            // Ribbon width axis: perpendicular to the trail direction and the
            // camera-relative position.
            float ux = by * az - bz * ay, uy = bz * ax - bx * az, uz = bx * ay - by * ax;
            float il = Mth.sqrt(ux * ux + uy * uy + uz * uz);
            // The cross product vanishes when the trail points straight along the view line, and
            // that wisp is skipped to avoid dividing by zero.
            if (il < 0.0001F) continue;
            // Scales the axis to half the ribbon width, so the two edges sit w2 apart.
            float s = w2 * 0.5F / il;
            ux *= s; uy *= s; uz *= s;
            // Flipbook frame offset by the age and the wisp seed.
            int f = ((int)(age * 1.1F) + wh) & (frames - 1);
            float v1 = f / (float) frames, v2 = (f + 1) / (float) frames;
            // Brightness halves from head to tail and follows breath; flame() caps it at 1.
            float b = (1.0F - 0.5F * t) * breath;
            flame(vc, pose, ax - ux, ay - uy, az - uz, 0.0F, v2, b);
            flame(vc, pose, ax + ux, ay + uy, az + uz, 1.0F, v2, b);
            flame(vc, pose, ex + ux, ey + uy, ez + uz, 1.0F, v1, b);
            flame(vc, pose, ex - ux, ey - uy, ez - uz, 0.0F, v1, b);
        }
    }

    /** Flame vertex: full-bright, brightness in colour and alpha, upward-facing normal. */
    private static void flame(VertexConsumer vc,
                              PoseStack.Pose pose,
                              float x, float y, float z, float u, float v, float b) {
        // Brightness also sets alpha, so dimmer wisps are also more transparent.
        float c = Math.min(1.0F, b);
        vc.addVertex(pose.pose(), x, y, z)
            .setColor(c, c, c, c)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(15728880)
            .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    /** Six faces, each sampling the {@code frame}-th vertical strip. */
    private static void cube(PoseStack.Pose pose,
                             VertexConsumer vc,
                             float h, int frame, int alpha) {
        // With FRAMES = 4, frame 2 samples v from 0.5 to 0.75.
        float v1 = frame / (float) FRAMES, v2 = (frame + 1) / (float) FRAMES;
        // -z / +z / -x / +x / +y / -y faces.
        face(pose, vc, -h, -h, -h, h, -h, -h, h, h, -h, -h, h, -h, 0, 0, -1, v1, v2, alpha);
        face(pose, vc, h, -h, h, -h, -h, h, -h, h, h, h, h, h, 0, 0, 1, v1, v2, alpha);
        face(pose, vc, -h, -h, h, -h, -h, -h, -h, h, -h, -h, h, h, -1, 0, 0, v1, v2, alpha);
        face(pose, vc, h, -h, -h, h, -h, h, h, h, h, h, h, -h, 1, 0, 0, v1, v2, alpha);
        face(pose, vc, -h, h, -h, h, h, -h, h, h, h, -h, h, h, 0, 1, 0, v1, v2, alpha);
        face(pose, vc, -h, -h, h, h, -h, h, h, -h, -h, -h, -h, -h, 0, -1, 0, v1, v2, alpha);
    }

    /** One quad: v1 at the top so the flipbook reads upright on every side. */
    private static void face(PoseStack.Pose pose,
                             VertexConsumer vc,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz,
                             float v1, float v2, int alpha) {
        vert(pose, vc, ax, ay, az, 0.0F, v2, nx, ny, nz, alpha);
        vert(pose, vc, bx, by, bz, 1.0F, v2, nx, ny, nz, alpha);
        vert(pose, vc, cx, cy, cz, 1.0F, v1, nx, ny, nz, alpha);
        vert(pose, vc, dx, dy, dz, 0.0F, v1, nx, ny, nz, alpha);
    }

    private static void vert(PoseStack.Pose pose,
                             VertexConsumer vc,
                             float x, float y, float z, float u, float v,
                             float nx, float ny, float nz, int alpha) {
        vc.addVertex(pose.pose(), x, y, z)
            .setColor(255, 255, 255, alpha)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(15728880) // full-bright
            .setNormal(pose, nx, ny, nz);
    }
}
