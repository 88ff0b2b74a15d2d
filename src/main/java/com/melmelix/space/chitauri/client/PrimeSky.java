/*
 * Draws a layered custom sky in one call to render: an opaque gradient dome, blended stars, an
 * additive distant star and rain streaks, alpha-blended box meshes for ships and beasts, then
 * additive drive glows and an occasional shot. Ship and beast positions come from pure functions
 * of index and time built on RealmNoise.hash, so no state is kept between frames. Within one call,
 * the projected ship positions and sizes filled in by the fleet pass are reused by the glow and
 * shot pass. Depth writes and face culling are turned off while drawing and turned back on at the
 * end.
 */
package com.melmelix.space.chitauri.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.SkyDraw;
import com.melmelix.world.realm.RealmNoise;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Chitauri Prime sky: a gradient dome with stars, a distant star, falling rain streaks, the
 * circling fleet and beasts, and the drive glows and shots of the ships.
 */
public final class PrimeSky {
    private PrimeSky() {
    }

    /**
     * RGB colours in the 0..1 range; the first three are handed to SkyDraw.dome as the horizon,
     * zenith and below-horizon colours.
     */
    static final float[] HORIZON = {0.20F, 0.060F, 0.130F};
    static final float[] ZENITH = {0.015F, 0.008F, 0.040F};
    static final float[] BELOW = {0.050F, 0.020F, 0.060F};
    static final float[] FOG = {0.085F, 0.040F, 0.090F};

    private static final ResourceLocation RAIN =
            MelmeLixMod.id("textures/environment/chitauri_prime/rain.png");
    private static final ResourceLocation FLEET =
            MelmeLixMod.id("textures/environment/chitauri_prime/fleet.png");
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/environment/space/glow.png");

    /**
     * A fixed seed gives the same 220-star layout on every run.
     */
    private static final float[][] STARS =
            SkyDraw.randomStars(RandomSource.create(2520L), 220, 0.05F);

    private static final int SHIPS = 8;
    private static final int BEASTS = 5;
    private static final int COLUMNS = 56;
    /**
     * Radius of the sky shell around the camera; rain, the star and every projected ship and beast
     * are placed at or scaled to this distance.
     */
    private static final float D = 88.0F;

    /**
     * Circular orbit per ship: radius 420 plus hash times 1300, height 380 plus hash times 420,
     * and an angular speed per tick from a hash. Even indices turn one way and odd ones the other,
     * so ship 0 has sign +1 and ship 1 has sign -1.
     */
    private static Vec3 ship(int i, double t) {
        double r = 420.0 + RealmNoise.hash(i, 1, 201) * 1300.0;
        double a = RealmNoise.hash(i, 2, 201) * Math.PI * 2.0
                + t * (0.00012 + RealmNoise.hash(i, 3, 201) * 0.00022)
                * ((i & 1) == 0 ? 1 : -1);
        return new Vec3(Math.cos(a) * r, 380.0 + RealmNoise.hash(i, 4, 201) * 420.0, Math.sin(a) * r);
    }

    /**
     * Dividing the back distance by r turns an arc length into an angle, and signum(w) makes it
     * trail behind the direction of travel. The sin(a*5+i) term adds a vertical bob of 26 that
     * repeats five times per lap.
     */
    private static Vec3 beast(int i, double t, double back) {
        double r = 260.0 + RealmNoise.hash(i, 1, 202) * 700.0;
        double w = (0.0011 + RealmNoise.hash(i, 3, 202) * 0.0010) * ((i & 1) == 0 ? -1 : 1);
        double a = RealmNoise.hash(i, 2, 202) * Math.PI * 2.0 + t * w - back * Math.signum(w) / r;
        return new Vec3(Math.cos(a) * r, 250.0 + RealmNoise.hash(i, 4, 202) * 260.0
                + Math.sin(a * 5.0 + i) * 26.0, Math.sin(a) * r);
    }

    /**
     * modelView carries the camera rotation, and cam is the camera's world position, used only to
     * make ship and beast positions relative.
     */
    public static void render(Matrix4f modelView, float ticks, Vec3 cam) {
        PoseStack pose = new PoseStack();
        pose.mulPose(modelView);
        Matrix4f m = pose.last().pose();
        boolean low = LowPerf.on();

        // With depth writes off, world geometry drawn later covers the sky. With culling off,
        // quads show whatever their winding.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        SkyDraw.dome(m, HORIZON, ZENITH, BELOW);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        SkyDraw.stars(m, STARS, 0.55F);

        // A distant star: a wide soft halo with a small bright core.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Direction from SkyDraw.dir, pushed 9 units past the D shell.
        Vector3f star = SkyDraw.dir(2.2F, 0.16F).mul(D + 9.0F);
        SkyDraw.sprite(m, GLOW, star, 30.0F, 0.55F, 0.70F, 1.0F, 0.40F);
        SkyDraw.sprite(m, GLOW, star, 6.0F, 0.90F, 0.95F, 1.0F, 0.95F);

        /* Rain streaks on a ring around the camera; each fades in at the top of its fall and out
         * near the bottom, and every fifth one is violet. */
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, RAIN);
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // When LowPerf.on() is true, only 22 columns are drawn instead of 56.
        int cols = low ? 22 : COLUMNS;
        for (int i = 0; i < cols; i++) {
            float az = (float) (RealmNoise.hash(i, 5, 203) * Math.PI * 2.0);
            float speed = 0.004F + (float) RealmNoise.hash(i, 6, 203) * 0.006F;
            // Loops from 0 to 1 through % 1. The hashed offset staggers the columns so they don't
            // fall in step.
            float fall = (ticks * speed + (float) RealmNoise.hash(i, 7, 203)) % 1.0F;
            float len = 22.0F + (float) RealmNoise.hash(i, 8, 203) * 26.0F;
            float w = 0.8F + (float) RealmNoise.hash(i, 9, 203) * 0.9F;
            // The head sinks from y 78 at fall 0 to y -6 at fall 1.
            float headY = 78.0F - fall * 84.0F;
            float topY = headY + len;
            float x = Mth.cos(az) * D;
            float z = Mth.sin(az) * D;
            // Half-width vector at right angles to the radial direction in the horizontal plane,
            // so each strip faces the camera at the ring centre.
            float sx = -Mth.sin(az) * w;
            float sz = Mth.cos(az) * w;
            // Ramps in over the first fifth and out over the last quarter. For example, fall 0.1
            // gives 0.5 × 1 = 0.5, fall 0.5 gives 1, and fall 0.9 gives 1 × 0.4 = 0.4.
            float fade = Mth.clamp(fall * 5.0F, 0.0F, 1.0F)
                    * Mth.clamp((1.0F - fall) * 4.0F, 0.0F, 1.0F);
            boolean violet = i % 5 == 0;
            float r = violet ? 0.75F : 0.45F, g = violet ? 0.55F : 1.0F, bl = violet ? 1.0F : 0.8F;
            float al = 0.55F * fade;
            // A per-column texture offset; adding len/32 stretches the texture with the streak
            // length.
            float v0 = i * 0.37F;
            // The top vertices have zero alpha and the head vertices have al, so each streak fades
            // toward its tail.
            b.addVertex(m, x - sx, topY, z - sz).setUv(0.0F, v0).setColor(r, g, bl, 0.0F);
            b.addVertex(m, x + sx, topY, z + sz).setUv(1.0F, v0).setColor(r, g, bl, 0.0F);
            b.addVertex(m, x + sx, headY, z + sz).setUv(1.0F, v0 + len / 32.0F).setColor(r, g, bl, al);
            b.addVertex(m, x - sx, headY, z - sz).setUv(0.0F, v0 + len / 32.0F).setColor(r, g, bl, al);
        }
        MeshDraw.draw(b);

        /* The fleet circles high above; positions are projected onto the sky radius, so apparent
         * size falls off with distance. */
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderTexture(0, FLEET);
        b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        int ships = low ? 4 : SHIPS;
        Vector3f[] at = new Vector3f[ships];
        float[] size = new float[ships];
        for (int i = 0; i < ships; i++) {
            // The position 40 ticks ahead supplies the heading.
            Vec3 p = ship(i, ticks);
            Vec3 q = ship(i, ticks + 40.0F);
            Vec3 rel = p.subtract(cam);
            // Clamping the distance to 120 caps k at D/120 ≈ 0.73, so ships never balloon when the
            // camera is close.
            double dist = Math.max(120.0, rel.length());
            // Projection scale: at distance 880, k is 0.1, so a 150-long ship is drawn 15 units
            // long on the D shell.
            float k = (float) (D / dist);
            float len = (float) (150.0 + RealmNoise.hash(i, 9, 201) * 130.0);
            Vec3 f = q.subtract(p).normalize();
            at[i] = new Vector3f((float) (rel.x * k), (float) (rel.y * k), (float) (rel.z * k));
            size[i] = len * k;
            // Dims with distance. Distance 1000 gives 1.15 - 0.385 = 0.765. Up to 390 it stays at
            // 1.0, and from 2080 on it bottoms out at 0.35.
            float shade = (float) Mth.clamp(1.15 - dist / 2600.0, 0.35, 1.0);
            hull(b, m, at[i], f, len * k, len * 0.20F * k, len * 0.09F * k, 0.30F, shade);
            // A smaller raised block on top of each hull.
            Vector3f hump = new Vector3f(at[i])
                    .add((float) f.x * len * 0.18F * k, len * 0.12F * k, (float) f.z * len * 0.18F * k);
            hull(b, m, hump, f, len * 0.20F * k, len * 0.07F * k, len * 0.05F * k, 0.60F, shade * 0.9F);
        }

        // Beasts are skipped in low-performance mode but share the buffer that is still open from
        // the ships.
        if (!low) {
            // Beasts: a chain of shrinking segments trailing along each path.
            for (int i = 0; i < BEASTS; i++) {
                for (int s = 0; s < 9; s++) {
                    // Segments sit 7 units apart along the path. q sits 4 units further ahead and
                    // gives the segment's heading.
                    Vec3 p = beast(i, ticks, s * 7.0);
                    Vec3 q = beast(i, ticks, s * 7.0 - 4.0);
                    Vec3 rel = p.subtract(cam);
                    double dist = Math.max(100.0, rel.length());
                    float k = (float) (D / dist);
                    // The radius shrinks from 3.6 at the head to 3.6 - 2.4 = 1.2 at segment 8.
                    float rad = (3.6F - s * 0.3F) * k;
                    Vector3f c = new Vector3f((float) (rel.x * k), (float) (rel.y * k), (float) (rel.z * k));
                    hull(b, m, c, q.subtract(p).normalize(), 3.6F * k, rad, rad * 0.8F,
                            s == 0 ? 0.5F : 0.9F, (float) Mth.clamp(1.1 - dist / 1500.0, 0.30, 0.85));
                }
            }
        }
        // One draw covers both ships and beasts.
        MeshDraw.draw(b);

        // Drive glows at each stern, then now and then a shot fired from one ship.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.setShaderTexture(0, GLOW);
        b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        for (int i = 0; i < ships; i++) {
            // The heading is recomputed here because the fleet pass doesn't keep f.
            Vec3 f = ship(i, ticks + 40.0F).subtract(ship(i, ticks)).normalize();
            // The stern lies half the projected length behind the centre, measured along the
            // horizontal heading.
            Vector3f stern = new Vector3f(at[i]).sub(
                    (float) f.x * size[i] * 0.5F, 0.0F, (float) f.z * size[i] * 0.5F);
            glow(b, m, stern, size[i] * 0.16F, 0.70F, 0.50F, 1.0F,
                    0.80F + 0.15F * Mth.sin(ticks * 0.3F + i));
        }
        // Every 34 ticks a new slot begins. age is the fraction of the slot elapsed, and a shot
        // shows only in the first half.
        int slot = (int) (ticks / 34.0F);
        float age = ticks / 34.0F - slot;
        // Both ships are picked from the slot number, so every frame within a slot agrees. When
        // they coincide, that slot has no shot.
        int from = (int) (RealmNoise.hash(slot, 1, 204) * ships);
        int to = (int) (RealmNoise.hash(slot, 2, 204) * ships);
        if (from != to && age < 0.5F) {
            Vector3f a = at[from];
            // The shot hits either another ship or a point below the firing one.
            Vector3f c = RealmNoise.hash(slot, 3, 204) < 0.5 ? at[to]
                    : new Vector3f(at[from]).add((float) (RealmNoise.hash(slot, 4, 204) - 0.5) * 30.0F,
                    -48.4F, (float) (RealmNoise.hash(slot, 5, 204) - 0.5) * 30.0F);
            // The beam shows for ages under 0.22 (about 7.5 ticks), with alpha falling from 1 to
            // 0.
            if (age < 0.22F) {
                beam(b, m, a, c, 0.22F + size[from] * 0.01F, 0.80F, 0.60F, 1.0F, 1.0F - age / 0.22F);
            }
            // The impact glow's alpha falls from 1 to 0 as age goes from 0 to 0.5. Its base size
            // grows from 1.5 to 4.
            float k = 1.0F - age * 2.0F;
            glow(b, m, c, (1.5F + age * 5.0F) * Math.max(1.0F, size[to] * 0.12F), 1.0F, 0.75F, 0.55F, k);
        }
        MeshDraw.draw(b);

        // Restores the blend, cull and depth-mask state changed at the start.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    /* Texture regions of fleet.png (u0, v0, u1, v1), picked per face by the fifth entry in faces. */
    private static final float[][] UV = {{0, 0.000F, 1, 0.375F}, {0, 0.375F, 1, 0.625F},
            {0, 0.625F, 0.25F, 0.875F}};

    /**
     * Emits the visible faces of a box centred on c. Its length lies along the horizontal heading,
     * its beam lies across it, and its height is vertical. In each corner index, bit 0 picks back
     * or front, bit 1 bottom or top, and bit 2 the side. The front end is narrowed to taper of the
     * width and 0.6 + 0.4 × taper of the height; taper 0.3 gives 30% width and 72% height.
     */
    private static void hull(BufferBuilder b, Matrix4f m, Vector3f c, Vec3 fwd, float len,
                             float beam, float height, float taper, float shade) {
        float fx = (float) fwd.x, fz = (float) fwd.z;
        float fl = Mth.sqrt(fx * fx + fz * fz);
        // A near-vertical heading has almost no horizontal length, so +x is used instead to avoid
        // dividing by zero.
        if (fl < 1.0e-4F) {
            fx = 1;
            fz = 0;
            fl = 1;
        }
        fx /= fl;
        fz /= fl;
        float rx = -fz, rz = fx;
        Vector3f[] p = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            float sx = (i & 1) == 0 ? -1.0F : 1.0F;
            float sy = (i & 2) == 0 ? -1.0F : 1.0F;
            float sz = (i & 4) == 0 ? -1.0F : 1.0F;
            float w = sx > 0 ? taper : 1.0F, h = sx > 0 ? 0.6F + 0.4F * taper : 1.0F;
            p[i] = new Vector3f(
                    c.x + fx * len * 0.5F * sx + rx * beam * 0.5F * sz * w,
                    c.y + height * 0.5F * sy * h,
                    c.z + fz * len * 0.5F * sx + rz * beam * 0.5F * sz * w);
        }
        // Each face lists four corner indices, followed by a row of UV.
        int[][] faces = {
                {2, 3, 7, 6, 0}, {0, 4, 5, 1, 0}, {4, 6, 7, 5, 1},
                {1, 3, 2, 0, 1}, {5, 7, 3, 1, 2}, {0, 2, 6, 4, 2}};
        // A fixed brightness per face, multiplied by shade, gives a simple lit look.
        float[] lit = {1.0F, 0.40F, 0.72F, 0.60F, 0.80F, 0.50F};
        Vector3f e1 = new Vector3f(), e2 = new Vector3f(), n = new Vector3f(), mid = new Vector3f();
        for (int k = 0; k < 6; k++) {
            int[] q = faces[k];
            p[q[1]].sub(p[q[0]], e1);
            p[q[3]].sub(p[q[0]], e2);
            e1.cross(e2, n);
            mid.set(p[q[0]]).add(p[q[2]]).mul(0.5F);
            // Point the normal away from the box centre; the camera is at the origin, so faces
            // whose normal points away from it are culled.
            mid.sub(c, e1);
            if (n.dot(e1) < 0) n.negate();
            // Because GL culling is off, back faces are dropped here: a face whose outward normal
            // has a non-negative dot with its centre points away from the camera at the origin.
            if (n.dot(mid) >= 0) continue;
            float[] uv = UV[q[4]];
            float l = lit[k] * shade;
            b.addVertex(m, p[q[0]].x, p[q[0]].y, p[q[0]].z).setUv(uv[0], uv[1]).setColor(l, l, l, 1.0F);
            b.addVertex(m, p[q[1]].x, p[q[1]].y, p[q[1]].z).setUv(uv[2], uv[1]).setColor(l, l, l, 1.0F);
            b.addVertex(m, p[q[2]].x, p[q[2]].y, p[q[2]].z).setUv(uv[2], uv[3]).setColor(l, l, l, 1.0F);
            b.addVertex(m, p[q[3]].x, p[q[3]].y, p[q[3]].z).setUv(uv[0], uv[3]).setColor(l, l, l, 1.0F);
        }
    }

    /**
     * Adds one camera-facing quad from SkyDraw.billboard, with alpha clamped to 0..1.
     */
    private static void glow(BufferBuilder b, Matrix4f m, Vector3f c, float h,
                             float r, float g, float bl, float a) {
        Vector3f[] q = SkyDraw.billboard(c, h);
        float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        for (int i = 0; i < 4; i++) {
            b.addVertex(m, q[i].x, q[i].y, q[i].z).setUv(uv[i][0], uv[i][1])
                    .setColor(r, g, bl, Mth.clamp(a, 0.0F, 1.0F));
        }
    }

    // A flat strip between two points: a wide outer quad at zero alpha and a narrower inner quad
    // at the given alpha.
    private static void beam(BufferBuilder b, Matrix4f m, Vector3f a, Vector3f c, float w,
                             float r, float g, float bl, float al) {
        Vector3f along = new Vector3f(c).sub(a);
        // Crossing with a makes the strip perpendicular both to the beam and to the line of sight
        // to its start. If the two are parallel or the beam has zero length, nothing is drawn.
        Vector3f side = new Vector3f(along).cross(a);
        if (side.lengthSquared() < 1.0e-6F) return;
        side.normalize().mul(w);
        b.addVertex(m, a.x - side.x, a.y - side.y, a.z - side.z).setUv(0.5F, 0).setColor(r, g, bl, 0);
        b.addVertex(m, a.x + side.x, a.y + side.y, a.z + side.z).setUv(0.5F, 1).setColor(r, g, bl, 0);
        b.addVertex(m, c.x + side.x, c.y + side.y, c.z + side.z).setUv(0.5F, 1).setColor(r, g, bl, 0);
        b.addVertex(m, c.x - side.x, c.y - side.y, c.z - side.z).setUv(0.5F, 0).setColor(r, g, bl, 0);
        // The inner quad has half the outer width.
        Vector3f s2 = new Vector3f(side).mul(0.5F);
        b.addVertex(m, a.x - s2.x, a.y - s2.y, a.z - s2.z).setUv(0.3F, 0.5F).setColor(r, g, bl, al);
        b.addVertex(m, a.x + s2.x, a.y + s2.y, a.z + s2.z).setUv(0.7F, 0.5F).setColor(r, g, bl, al);
        b.addVertex(m, c.x + s2.x, c.y + s2.y, c.z + s2.z).setUv(0.7F, 0.5F).setColor(r, g, bl, al);
        b.addVertex(m, c.x - s2.x, c.y - s2.y, c.z - s2.z).setUv(0.3F, 0.5F).setColor(r, g, bl, al);
    }
}
