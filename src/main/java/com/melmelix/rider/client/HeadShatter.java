package com.melmelix.rider.client;

import com.melmelix.client.LowPerf;
import com.melmelix.rider.zarathos.client.ZarathosTex;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The break-out reveal: the head dies as a <b>pixel shatter</b> — the head box is cut into 2px
 * chunks and each one lifts off on its own, drifts, tumbles and dissolves (with little ash puffs
 * where chunks come loose).
 */
final class HeadShatter {
    /** Reveal progress at which the shatter starts. */
    static final float START = 0.25f;
    /** Window in which the chunks are released. */
    private static final float FIRST = START + 0.08f, LAST = 0.72f;
    /**
     * Each chunk takes this much reveal progress to go from seated to gone, so the last one
     * released at LAST is finished by LAST + LIFE, which is 0.89.
     */
    private static final float LIFE = 0.17f;

    /**
     * Bounds are in head-model pixels, x and z in -4..4 and y in -8..0. release is a point in
     * reveal progress, and spin is the total degrees turned over the chunk's life.
     */
    private record Chunk(float x1, float y1, float z1, float x2, float y2, float z2,
                         float release, Vector3f out, Vector3f axis, float spin) {}

    /**
     * There are 56 chunks, the 64 cells of the grid minus the 8 inner core cells. The seeded
     * Random gives every player and every run the same layout and timing.
     */
    private static final Chunk[] CHUNKS;
    /** Last reveal progress seen per player, so puffs fire when a release point is crossed. */
    private static final Map<AbstractClientPlayer, Float> LAST_P = new WeakHashMap<>();

    static {
        List<Chunk> list = new ArrayList<>();
        Random rnd = new Random(24301L);
        /* the head cube, cut into a 4x4x4 grid (2px chunks), hollow core dropped */
        for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) for (int k = 0; k < 4; k++) {
            // This drops the 2x2x2 core. What is left are the cells with at least one face on the
            // head's outer surface.
            if (i > 0 && i < 3 && j > 0 && j < 3 && k > 0 && k < 3) continue;
            float x1 = -4 + 2 * i, y1 = -8 + 2 * j, z1 = -4 + 2 * k;
            Vector3f c = new Vector3f(x1 + 1, y1 + 1, z1 + 1);
            // The head centre is at y = -4, so adding 4 to y measures the direction from that
            // centre. No chunk centre is at the origin, so normalize never sees a zero vector.
            Vector3f out = new Vector3f(c.x, c.y + 4, c.z).normalize(); /* outward from the head's centre */
            // h stays in 0..1 because 0.6 + 0.4 = 1.0, so release stays in FIRST..LAST. The top
            // row (j = 3) gets a bonus of 0.4.
            float h = 0.6f * rnd.nextFloat() + 0.4f * (j / 3f);/* upper rows release a touch earlier */
            Vector3f axis = new Vector3f(rnd.nextFloat() - .5f, rnd.nextFloat() - .5f, rnd.nextFloat() - .5f).normalize();
            list.add(new Chunk(x1, y1, z1, x1 + 2, y1 + 2, z1 + 2,
                    FIRST + (LAST - FIRST) * h, out, axis, 120f + 240f * rnd.nextFloat()));
        }
        CHUNKS = list.toArray(new Chunk[0]);
    }

    private HeadShatter() {}

    /** Is the head still drawn at this progress? Off once the last chunk has finished its life. */
    static boolean visible(float p) {
        // This stays true until the latest possible chunk has faded out. render also uses it to
        // skip all three passes once the head is gone.
        return p < LAST + LIFE;
    }

    static void render(AbstractClientPlayer player, PoseStack pose, MultiBufferSource buffers,
                       int light, float p, float age, boolean on) {
        // The puffs run before the visibility check so that LAST_P keeps tracking progress even
        // when nothing is drawn.
        puffs(player, p);
        if (!visible(p)) return;
        ResourceLocation skin = player.getSkin().texture();
        int s = FlameOnLayer.stage(p);
        /* flickering glow strength for the crack mask */
        float pulse = 0.82f + 0.12f * Mth.sin(age * 0.23f) + 0.06f * Mth.sin(age * 1.37f);
        if (!on) pulse *= Mth.clamp(p * 1.6f, 0f, 1f); /* fade the glow in rather than popping it on */
        /* three passes: the skin -> the char overlay -> the glowing crack mask */
        pass(pose, buffers.getBuffer(RenderType.entityTranslucent(skin)), p, age, light, 0, 1f);
        pass(pose, buffers.getBuffer(RenderType.entityTranslucent(FlameOnLayer.charTexture(s))), p, age, light, 1, 1f);
        // The mask pass uses full-bright light (0xF000F0) and the eyes render type, so it glows in
        // the dark. Its strength comes through the vertex colour, not through alpha.
        pass(pose, buffers.getBuffer(RenderType.eyes(ZarathosTex.cur(FlameOnLayer.crackTexture(s)))), p, age, 0xF000F0, 2, pulse);
    }

    /** One full break-out pass. mode 0 = skin, 1 = char overlay, 2 = glowing crack mask. */
    private static void pass(PoseStack pose, VertexConsumer vc, float p, float age, int light, int mode, float pulse) {
        for (int n = 0; n < CHUNKS.length; n++) {
            Chunk c = CHUNKS[n];
            // Before release q is 0 and the chunk sits in place. After release plus LIFE it is 1
            // and the chunk is skipped.
            float q = Mth.clamp((p - c.release) / LIFE, 0f, 1f);/* 0 seated .. 1 gone */
            if (q >= 1f) continue;
            pose.pushPose();
            float cx = (c.x1 + c.x2) * .5f, cy = (c.y1 + c.y2) * .5f,
                  cz = (c.z1 + c.z2) * .5f;/* chunks rotate about their own centre */
            // The exponent 1.4 eases the chunk out slowly at first. At q = 1 it has flown 7 px
            // along out and dropped 5 px.
            float fly = (float) Math.pow(q, 1.4f) * 7f;
            // Seated chunks shake slightly during the 0.07 of progress just before release. The n
            // * 2.3 term puts each chunk's shake out of phase with its neighbours.
            float jit = q <= 0f && p > c.release - .07f ? (0.18f * Mth.sin(age * 9.1f + n * 2.3f)) : 0f;
            pose.translate((cx + c.out.x * fly + jit) / 16f, (cy + c.out.y * fly - q * 5f) / 16f,
                          (cz + c.out.z * fly) / 16f);
            if (q > 0f) {
                pose.mulPose(new Quaternionf().rotationAxis((float) Math.toRadians(c.spin * q), c.axis));
                float sc = 1f - 0.85f * q; pose.scale(sc, sc, sc);
            }
            // Translate to the centre, rotate and scale, then translate back: this makes the spin
            // and shrink happen around the chunk's own centre. Reordering these steps would swing
            // the chunk around the head origin instead.
            pose.translate(-cx / 16f, -cy / 16f, -cz / 16f);

            // Alpha falls off cubically, so it is still about 0.875 at q = 0.5 and drops quickly
            // near the end.
            float fade = 1f - q * q * q;
            int a = (int) (255 * fade);
            int grey = (int) (255 * (1f - 0.55f * q));
            PoseStack.Pose last = pose.last();
            for (int f = 0; f < 6; f++) {
                boolean outer = onSurface(c, f);
                // Inner faces show only in the skin pass, where they are tinted with a molten
                // colour.
                if (mode != 0 && !outer) continue;/* char & mask decorate the outside only */
                int col;
                if (mode == 2) {
                    // The glow is greyscale with alpha forced to 255. Under the eyes render type,
                    // brightness is what controls the strength of the glow.
                    int g = Mth.clamp((int) (255 * pulse * fade), 0, 255);
                    col = 0xFF000000 | (g << 16) | (g << 8) | g;
                } else if (!outer) col = (a << 24) | 0xC0501E; /* molten glow inside the empty head */
                else col = (a << 24) | (grey << 16) | (grey << 8) | grey;
                face(vc, last, c, f, col, light);
            }
            pose.popPose();
        }
    }

    private static boolean onSurface(Chunk c, int f) {
        return switch (f) {
            case 0 -> c.z1 <= -4; case 1 -> c.z2 >= 4; case 2 -> c.x1 <= -4;
            // Face order is 0 = -z, 1 = +z, 2 = -x, 3 = +x, 4 = -y, 5 = +y. The same order is used
            // by face and uv.
            case 3 -> c.x2 >= 4; case 4 -> c.y1 <= -8; default -> c.y2 >= 0; };
    }

    private static void face(VertexConsumer vc, PoseStack.Pose last, Chunk c, int f, int col, int light) {
        float[][] v = switch (f) {
            case 0 -> new float[][]{{c.x1, c.y1, c.z1}, {c.x2, c.y1, c.z1}, {c.x2, c.y2, c.z1}, {c.x1, c.y2, c.z1}};
            case 1 -> new float[][]{{c.x2, c.y1, c.z2}, {c.x1, c.y1, c.z2}, {c.x1, c.y2, c.z2}, {c.x2, c.y2, c.z2}};
            case 2 -> new float[][]{{c.x1, c.y1, c.z2}, {c.x1, c.y1, c.z1}, {c.x1, c.y2, c.z1}, {c.x1, c.y2, c.z2}};
            case 3 -> new float[][]{{c.x2, c.y1, c.z1}, {c.x2, c.y1, c.z2}, {c.x2, c.y2, c.z2}, {c.x2, c.y2, c.z1}};
            case 4 -> new float[][]{{c.x1, c.y1, c.z2}, {c.x2, c.y1, c.z2}, {c.x2, c.y1, c.z1}, {c.x1, c.y1, c.z1}};
            default -> new float[][]{{c.x1, c.y2, c.z1}, {c.x2, c.y2, c.z1}, {c.x2, c.y2, c.z2}, {c.x1, c.y2, c.z2}};
        };
        /* outer surface cells borrow UVs from their face's square, so they show the real
         * texture; inner-cut chunks map to the nearest square only for a stable chip tone */
        float nx = f == 2 ? -1 : f == 3 ? 1 : 0, ny = f == 4 ? -1 : f == 5 ? 1 : 0, nz = f == 0 ? -1 : f == 1 ? 1 : 0;
        for (float[] p : v) {
            float[] uv = uv(f, c, p[0], p[1], p[2]);
            vc.addVertex(last, p[0] / 16f, p[1] / 16f, p[2] / 16f).setColor(col).setUv(uv[0], uv[1])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(last, nx, ny, nz);
        }
    }

    /** vanilla head box uv on a 64x64 skin. */
    private static float[] uv(int f, Chunk c, float x, float y, float z) {
        final float W = 64, H = 64, off = 8;
        int g = f;
        if (!onSurface(c, f)) { /* inner face: nearest outer square's coords, clamped to the face */
            // The fallback order picks the first outer side the chunk touches. Every kept chunk
            // touches at least one, because the core was dropped.
            g = c.z1 <= -4 ? 0 : c.z2 >= 4 ? 1 : c.x1 <= -4 ? 2 : c.x2 >= 4 ? 3 : c.y1 <= -8 ? 4 : 5;
            switch (g) {
                case 0 -> z = -4; case 1 -> z = 4; case 2 -> x = -4; case 3 -> x = 4;
                case 4 -> y = -8; default -> y = 0;
            }
        }
        float u, v;
        switch (g) {
            // These are the offsets of the standard head region: the front at (8,8), the back at
            // (24,8), the sides at (0,8) and (16,8), and top and bottom at 8 and 16 along u.
            case 0 -> { u = off + (x + 4); v = off + (y + 8); }
            case 1 -> { u = off * 3 + (4 - x); v = off + (y + 8); }
            case 2 -> { u = 4 - z; v = off + (y + 8); }
            case 3 -> { u = off * 2 + (z + 4); v = off + (y + 8); }
            case 4 -> { u = off + (x + 4); v = 4 - z; }
            default -> { u = 16 + (x + 4); v = z + 4; }
        }
        return new float[]{u / W, v / H};
    }

    /** Smoke and ash puffs where chunks come loose; fired only when the reveal progress moves
     *  forward past a chunk's puff point. */
    private static void puffs(AbstractClientPlayer player, float p) {
        // put records the new progress before the checks run. Because of this, the first frame for
        // a player only seeds the value, and a progress that runs backwards never fires puffs.
        Float was = LAST_P.put(player, p);
        // Puffs fire only when progress moves forward. A rewind followed by replaying the same
        // range fires them again.
        if (was == null || p <= was || player.level() == null) return;
        final int EVERY = LowPerf.on() ? 3 : 1; /* low-perf mode: only every third chunk puffs */
        Vec3 eye = player.getEyePosition();
        float yaw = (float) Math.toRadians(player.getYHeadRot());
        for (int n = 0; n < CHUNKS.length; n += EVERY) {
            Chunk c = CHUNKS[n];
            // The puff point is 60% of the way through a chunk's life, when it has visibly broken
            // loose.
            float at = c.release + LIFE * 0.6f;
            if (was < at && p >= at) {
                /* chunk centre from model space to a world offset, rotated by the head yaw */
                double lx = -(c.x1 + 1) / 16.0 * 1.6;
                double ly = -(c.y1 + 1 + 4) / 16.0 * 1.6;
                double lz = (c.z1 + 1) / 16.0 * 1.6;
                double wx = lx * Math.cos(yaw) - lz * Math.sin(yaw), wz = lx * Math.sin(yaw) + lz * Math.cos(yaw);
                double x = eye.x + wx, y = eye.y + 0.10 + ly, z = eye.z + wz;
                player.level().addParticle(ParticleTypes.SMOKE, x, y, z, wx * 0.05, 0.03, wz * 0.05);
                player.level().addParticle(ParticleTypes.WHITE_ASH, x, y, z, wx * 0.08, 0.05, wz * 0.08);
            }
        }
    }
}
