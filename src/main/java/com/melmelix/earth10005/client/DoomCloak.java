/*
 * Draws DoomEntity's cloak as a rippling cloth ball with spiralling ribbon tails, building every
 * quad anew each frame. replacesCape decides when this applies: through the whole FALL pose, and
 * during KNEEL only for its first GATHER ticks. render builds an orthonormal frame from the
 * entity's movement over the last tick, then uses a gather factor rising from 0 to 1 over those
 * KNEEL ticks to tip the frame down, shrink the ball, shorten and narrow the tails and sink the
 * centre. Ball bands and tail segments both pass through quad, which works out a flat normal and
 * emits four corners through vertex.
 */
package com.melmelix.earth10005.client;

import com.melmelix.client.cape.CapeRenderer;
import com.melmelix.earth10005.DoomEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Doom's cloak drawn as a swirling ball of cloth with streaming tails, in
 * place of the cape during poses 5 and 6. It is immediate-mode geometry built
 * each frame, so no model is needed.
 */
public final class DoomCloak {

    private DoomCloak() {}

    private static final ResourceLocation CLOTH = CapeRenderer.DOOM_CAPE;

    /** Ticks of pose 6 over which the cloak gathers in. */
    public static final float GATHER = 8f;
    /**
     * Ribbon count; each tail has TAIL_SEGS + 1 cross-sections and so TAIL_SEGS quads.
     */
    private static final int TAILS = 5;
    private static final int TAIL_SEGS = 12;
    /**
     * The ball has RINGS bands between RINGS + 1 latitude rows, and SEGS columns built from SEGS +
     * 1 points per row.
     */
    private static final int RINGS = 9;
    private static final int SEGS = 16;
    /** Base radius of the cloth ball. */
    private static final float BALL = 0.78f;
    /**
     * Tail length along tailUp before scaling by body and by each tail's own factor.
     */
    private static final float TAIL_LEN = 3.6f;

    public static boolean replacesCape(LivingEntity e, float partialTick) {
        if (!(e instanceof DoomEntity doom)) return false;
        // Once KNEEL reaches GATHER ticks this turns false, so the cloak shows only while
        // gathering in.
        return doom.poseId() == DoomEntity.FALL
                || (doom.poseId() == DoomEntity.KNEEL && doom.poseAge(partialTick) < GATHER);
    }

    public static void render(
            DoomEntity doom,
            PoseStack pose,
            MultiBufferSource buffer,
            int light,
            float partialTick
    ) {
        if (!replacesCape(doom, partialTick)) return;

        float t = doom.tickCount + partialTick;
        // gather is poseAge / GATHER clamped to 0..1: age 4 gives 0.5, age 8 or more gives 1; in
        // FALL it stays 0.
        float gather = doom.poseId() == DoomEntity.KNEEL
                ? Mth.clamp(doom.poseAge(partialTick) / GATHER, 0f, 1f)
                : 0f;

        // Frame from the motion: the cloth trails opposite to movement, tilted upward.
        Vec3 streak = new Vec3(
                doom.getX() - doom.xo,
                doom.getY() - doom.yo,
                doom.getZ() - doom.zo);
        double speed = streak.length();
        // Below 0.05 blocks per tick the tails point straight up; otherwise reversed motion plus
        // 0.6 up, so moving +x at 0.5 gives (-1, 0.6, 0) normalized.
        Vec3 tailUp = speed < 0.05
                ? new Vec3(0, 1, 0)
                : streak.scale(-1 / speed).add(0, 0.6, 0).normalize();
        // The gather tips the frame downward.
        tailUp = tailUp.lerp(new Vec3(0, -1, 0), gather * 0.85).normalize();
        // When tailUp is nearly vertical, crossing with the y axis would give a near-zero vector,
        // so the x axis is used instead.
        Vec3 across = tailUp.cross(Math.abs(tailUp.y) > 0.9
                ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        // With depth added, across, depth and tailUp are mutually perpendicular unit vectors.
        Vec3 depth = tailUp.cross(across).normalize();
        // Stretch grows with speed and vanishes as the gather completes.
        float body = (float) Mth.clamp(0.55 + speed * 0.45, 0.6, 1.25)
                * (1f - gather);

        // A white tint leaves the texture colour unchanged: cr, cg and cb all come out as 1.
        int rgb = 0xFFFFFF;
        float cr = ((rgb >> 16) & 0xFF) / 255f;
        float cg = ((rgb >> 8) & 0xFF) / 255f;
        float cb = (rgb & 0xFF) / 255f;

        // The cloak centre sits above the model origin and sinks during the gather.
        Vec3 origin = new Vec3(0, gather > 0f ? Mth.lerp(gather, 1.044f, 0.55f) : 1.044f, 0);

        // entityCutoutNoCull draws both faces, so quad winding never hides either side of the
        // cloth.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(CLOTH));
        PoseStack.Pose entry = pose.last();

        float spin = t * 0.55f;
        // Full gather shrinks the ball to 65% of BALL.
        float ball = BALL * (1f - gather * 0.35f);

        // The ball: latitude rings of rippling points, swirling around the frame.
        Vec3[][] ring = new Vec3[RINGS + 1][SEGS + 1];
        for (int i = 0; i <= RINGS; i++) {
            // Latitude runs from -1.35 to 1.2 radians, short of both poles, so cos(lat) stays
            // positive and no row collapses to a point.
            float lat = Mth.lerp(i / (float) RINGS, -1.35f, 1.2f);
            for (int j = 0; j <= SEGS; j++) {
                // j = SEGS lands on the same angle as j = 0, so the last column meets the first;
                // the extra 0.18 per row twists the ball.
                float lon = Mth.TWO_PI * j / SEGS + spin + i * 0.18f;
                float ripple = 1f + 0.09f * Mth.sin(t * 1.7f + j * 1.9f + i * 1.3f)
                        + 0.05f * Mth.sin(t * 3.1f + j * 0.7f);
                // Ripple varies only the horizontal radius; the height along tailUp is stretched
                // instead by 1 + 0.25 × body.
                float r = ball * ripple * Mth.cos(lat);
                ring[i][j] = origin
                        .add(across.scale(Mth.cos(lon) * r))
                        .add(depth.scale(Mth.sin(lon) * r))
                        .add(tailUp.scale(ball * Mth.sin(lat) * (1f + 0.25f * body)));
            }
        }
        for (int i = 0; i < RINGS; i++) {
            for (int j = 0; j < SEGS; j++) {
                // Brightness rises from 0.55 on the first row toward 1.0 on the last, plus a small
                // flicker of up to 0.08.
                float shade = 0.55f + 0.45f * (i / (float) RINGS) + 0.08f * Mth.sin(j * 2.1f + t);
                quad(vc, entry, ring[i][j], ring[i][j + 1], ring[i + 1][j + 1], ring[i + 1][j],
                        cr * shade, cg * shade, cb * shade,
                        j / (float) SEGS, (j + 1) / (float) SEGS, i / (float) RINGS, (i + 1) / (float) RINGS,
                        light);
            }
        }

        // The tails: twisting ribbons spiralling out from the top of the ball.
        Vec3 top = origin.add(tailUp.scale(ball * 0.85f));
        for (int k = 0; k < TAILS; k++) {
            float base = Mth.TWO_PI * k / TAILS + spin;
            // The per-tail factor 0.8 + 0.25·sin(2.3k) stays within 0.55 to 1.05, so tails differ
            // in length.
            float len = TAIL_LEN * body * (0.8f + 0.25f * Mth.sin(k * 2.3f));
            Vec3 prevL = null;
            Vec3 prevR = null;
            // The first cross-section only records its edges; quads start at s = 1, each joining
            // the previous section to the current one.
            for (int s = 0; s <= TAIL_SEGS; s++) {
                float f = s / (float) TAIL_SEGS;
                float ang = base + f * 2.4f + Mth.sin(t * 0.9f + k) * 0.4f * f;
                // The distance from the axis grows from 0.32 at the root to about 0.87 at the tip,
                // wobbling by up to 0.18.
                float out = 0.32f + 0.55f * f + 0.18f * f * Mth.sin(t * 2.6f + k * 1.7f + f * 6f);
                // The f² factor keeps the root still while the tip whips sideways by up to 0.35.
                float flap = 0.35f * f * f * Mth.sin(t * 3.4f + k * 2f - f * 9f);
                Vec3 radial = across.scale(Mth.cos(ang)).add(depth.scale(Mth.sin(ang)));
                Vec3 tangent = across.scale(-Mth.sin(ang)).add(depth.scale(Mth.cos(ang)));
                Vec3 spine = top.add(radial.scale(out)).add(tailUp.scale(len * f)).add(tangent.scale(flap));
                // Width narrows from 0.62 at the root to 0.12 at the tip and is halved at full
                // gather.
                float width = Mth.lerp(f, 0.62f, 0.12f) * (1f - gather * 0.5f);
                float twist = f * 1.6f + Mth.sin(t * 2.2f + k) * 0.6f * f;
                // twist turns the ribbon's width direction from tangent toward radial as f grows.
                Vec3 halfWidth = tangent.scale(Mth.cos(twist)).add(radial.scale(Mth.sin(twist)))
                        .scale(width * 0.5);
                Vec3 left = spine.subtract(halfWidth);
                Vec3 right = spine.add(halfWidth);
                if (prevL != null) {
                    float shade = 0.85f - 0.4f * f;
                    // u spans the ribbon's width from 0 to 1; v runs along it by segment fraction.
                    quad(vc, entry, prevL, prevR, right, left, cr * shade, cg * shade, cb * shade,
                            0f, 1f, (s - 1) / (float) TAIL_SEGS, f, light);
                }
                prevL = left;
                prevR = right;
            }
        }
    }

    /** One quad with a flat normal taken from its first corner. */
    private static void quad(
            VertexConsumer vc,
            PoseStack.Pose entry,
            Vec3 p0,
            Vec3 p1,
            Vec3 p2,
            Vec3 p3,
            float r,
            float g,
            float b,
            float u0,
            float u1,
            float v0,
            float v1,
            int light
    ) {
        // The normal comes from edges p0→p1 and p0→p3; when they are collapsed or parallel, its
        // length is near zero and straight up is used instead.
        Vec3 n = p1.subtract(p0).cross(p3.subtract(p0));
        double len = n.length();
        float nx = len < 1.0E-6 ? 0f : (float) (n.x / len);
        float ny = len < 1.0E-6 ? 1f : (float) (n.y / len);
        float nz = len < 1.0E-6 ? 0f : (float) (n.z / len);
        // Corners take (u0,v0), (u1,v0), (u1,v1), (u0,v1), so p0→p1 follows u and p1→p2 follows v.
        vertex(vc, entry, p0, r, g, b, u0, v0, light, nx, ny, nz);
        vertex(vc, entry, p1, r, g, b, u1, v0, light, nx, ny, nz);
        vertex(vc, entry, p2, r, g, b, u1, v1, light, nx, ny, nz);
        vertex(vc, entry, p3, r, g, b, u0, v1, light, nx, ny, nz);
    }

    private static void vertex(
            VertexConsumer vc,
            PoseStack.Pose entry,
            Vec3 pos,
            float r,
            float g,
            float b,
            float u,
            float v,
            int light,
            float nx,
            float ny,
            float nz
    ) {
        vc.addVertex(entry.pose(), (float) pos.x, (float) pos.y, (float) pos.z)
                .setColor(r, g, b, 1f)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(entry, nx, ny, nz);
    }

}
