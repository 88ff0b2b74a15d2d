package com.melmelix.space.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.space.AsteroidBelt;
import com.melmelix.space.SpaceSystem;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The asteroid belt's rocks near the viewer, each drawn as a rotated, stretched,
 * textured box lit from the sun's direction.
 */
final class Asteroids {

    private Asteroids() {}

    /** How far out rocks are drawn; shorter in low-performance mode. */
    static float reach() {
        return LowPerf.on() ? 900.0F : 1700.0F;
    }

    /** One rock, placed relative to the viewer. */
    private record Rock(float x, float y, float z, double dist,
            float sx, float sy, float sz, Quaternionf q, int tex, float tint) {}

    private static long mix(long z) {
        return AsteroidBelt.mix(z);
    }

    private static double unit(long h) {
        return AsteroidBelt.unit(h);
    }

    /**
     * Scatter rocks through the cells around the viewer, shrunk toward the far edge so they
     * dissolve instead of ending. Each comes from a fixed seed; {@link SpaceSystem#beltAngle}
     * turns the whole belt.
     */
    static void draw(Matrix4f m, Vec3 viewer, double t, float fade) {
        double reach = reach();
        double a = SpaceSystem.beltAngle(t), ca = Math.cos(a), sa = Math.sin(a);
        double vx = viewer.x - SpaceSystem.SUN_X, vz = viewer.z - SpaceSystem.SUN_Z;

        // In the belt's still frame.
        double lx = vx * ca + vz * sa, lz = -vx * sa + vz * ca;
        double ly = viewer.y;

        // Nowhere near the band: skip the scatter entirely.
        double rv = Math.sqrt(lx * lx + lz * lz);
        // The belt band lies between radius 41000 and 50000 and within 1440 of y = 0; outside that
        // plus reach, no rock can be seen.
        if (rv < 41000.0 - reach || rv > 50000.0 + reach
                || Math.abs(ly) > 1440.0 + reach) return;

        // Gather every visible rock into one batch.
        List<Rock> rocks = new ArrayList<>();
        // Wrapping time keeps it small enough for float precision in the spin angle.
        float tt = (float) (t % 1_000_000D);
        AsteroidBelt.visit(lx, ly, lz, reach, (px, py, pz, size0, g) -> {
            float size = (float) size0;
            // Back to world space: the belt spins about the sun.
            double wx = px * ca - pz * sa - vx;
            double wy = py - viewer.y;
            double wz = px * sa + pz * ca - vz;
            double dist = Math.sqrt(wx * wx + wy * wy + wz * wz);
            // Rocks closer than a third of their own size would surround the viewer, so they are
            // skipped.
            if (dist > reach || dist < size * 0.3) return;
            // Within the outer fifth of reach, size eases down with smoothstep; at the edge a rock
            // has size 0, 20% in it is full.
            double grow = Math.min(1.0, (reach - dist) / (reach * 0.2));
            float s = (float) (size * grow * grow * (3.0 - 2.0 * grow)) * 0.5F;
            // Each trait draws from its own seed offset of g, so a rock looks the same every
            // frame.
            Vector3f axis = new Vector3f((float) unit(mix(g + 5L)) - .5F, (float) unit(mix(g + 6L)) - .5F,
                    (float) unit(mix(g + 7L)) - .5F).normalize();
            float rate = .002F + .01F * (float) unit(mix(g + 8L));
            Quaternionf q = new Quaternionf().rotateAxis((float) (unit(mix(g + 9L)) * 6.283) + tt * rate, axis);
            int tex = (int) (unit(mix(g + 10L)) * 3);
            float tint = .75F + .35F * (float) unit(mix(g + 11L));
            float sx = s * (.7F + .6F * (float) unit(mix(g + 12L))), sy = s * (.6F + .5F * (float) unit(mix(g + 13L)));
            float sz = s * (.7F + .6F * (float) unit(mix(g + 14L)));
            rocks.add(new Rock((float) wx, (float) wy, (float) wz, dist, sx, sy, sz, q, tex, tint));
            // Half the rocks get a smaller companion, offset along their own rotation and using
            // the next texture.
            if (unit(mix(g + 15L)) < .5) {
                Vector3f off = q.transform(new Vector3f(sx * .7F, sy * .5F, -sz * .3F));
                double d2 = Math.sqrt(Math.pow(wx + off.x, 2) + Math.pow(wy + off.y, 2) + Math.pow(wz + off.z, 2));
                rocks.add(new Rock((float) wx + off.x, (float) wy + off.y, (float) wz + off.z, d2, sx * .6F, sy * .7F, sz * .6F,
                        new Quaternionf(q).rotateY(.6F), (tex + 1) % 3, tint * .95F));
            }
        });
        if (rocks.isEmpty()) return;
        // Back to front.
        rocks.sort((p, q) -> Double.compare(q.dist(), p.dist()));

        // Light comes from the sun's direction.
        Vec3 sd = SpaceSystem.sunDirection(SpaceSystem.Body.MARS, t);
        Vector3f sun = new Vector3f((float) sd.x, (float) sd.y, (float) sd.z);

        RenderSystem.enableCull();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, SpaceSkyRenderer.rocks());
        BufferBuilder b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        Vector3f p = new Vector3f(), n = new Vector3f();
        float[][] st = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (Rock r : rocks) {
            // Project onto the sky sphere around the viewer.
            float k = (float) (40.0 / r.dist());
            float cx = r.x() * k, cy = r.y() * k, cz = r.z() * k;
            for (int f = 0; f < 6; f++) {
                float[][] face = SpaceSkyRenderer.FACES[f];
                // The face's true normal out of its rotation: that is what catches the sun.
                n.set(face[0][0], face[0][1], face[0][2]);
                r.q().transform(n);
                // The +0.25 wraps light a little past the terminator; a face square to the sun
                // reaches full brightness at a dot of 0.65.
                float e = Math.max(0.0F, Math.min(1.0F, (n.dot(sun) + 0.25F) / 0.9F));
                float light = (0.92F * e + 0.08F) * r.tint(); // the dark side is never wholly unlit
                for (float[] c : st) {
                    float x = 2 * c[0] - 1, y = 1 - 2 * c[1];
                    float[] fn = face[0], u = face[1], v = face[2];
                    // The face's corner, stretched to the rock's size.
                    p.set((fn[0] + x * u[0] + y * v[0]) * r.sx(), (fn[1] + x * u[1] + y * v[1]) * r.sy(), (fn[2] + x * u[2] + y * v[2]) * r.sz());
                    r.q()
                            .transform(p);
                    // The texture holds three rock variants side by side; tex picks a third of its
                    // width.
                    b.addVertex(m, cx + p.x * k, cy + p.y * k, cz + p.z * k).setUv((r.tex() + c[0]) / 3, c[1]).setColor(light, light * 0.97F, light * 0.94F, fade);
                }
            }
        }
        MeshDraw.draw(b);
    }
}
