/*
 * Draws landing effects for a ship in landing states 2 and 3: a spinning dashed pad ring with two
 * shrinking pulse rings, and in state 3 a tapered beam column with climbing rings. All positions
 * are relative to the ship's interpolated position, and animation runs on tickCount plus partial
 * ticks. Both shapes go through LateGlow.energy with the lightning render type. Every quad is
 * emitted twice with reversed winding, in band and in quad, so the effects show from both sides.
 */
package com.melmelix.space.ship.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.space.ship.SpaceshipEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Landing visuals: a spinning dashed ring on the pad with pulse rings, plus a beam column from the
 * pad to the ship in the final landing state.
 */
public final class LandingFx {

    private LandingFx() {
    }

    /** Draws nothing outside landing states 2 and 3 or during the shadow pass. */
    public static void render(SpaceshipEntity ship, PoseStack pose, MultiBufferSource buffers,
                              float partial) {
        int st = ship.landingState();
        if ((st != 2 && st != 3) || ShaderCompat.shadowPass()) return;

        // The pad becomes an offset from the ship's interpolated position, which is the origin for
        // everything drawn here.
        Vec3 pad = ship.padAt().subtract(ship.getPosition(partial));
        float t = ship.tickCount + partial;
        // A hull length of 10 gives a radius of 4.2; small hulls are raised to a minimum of 3.
        float radius = Math.max(3.0f, ship.tier().size().length() * 0.42f);
        boolean beam = st == 3;

        pose.pushPose();
        // In low-performance mode the rings are skipped only while the beam is showing.
        if (!LowPerf.on() || !beam) {
            // In low-perf mode the rings are skipped while the beam shows.
            LateGlow.energy(pose, buffers, RenderType.lightning(), (m, vc) -> ring(m, vc, pad, radius, t, beam));
        }
        // Beam: a column of light from the pad up to the ship, with climbing rings; drawn in every perf mode.
        if (beam) {
            Vec3 from = pad.add(0, 0.05, 0);
            // The column top sits 0.3 above the ship's origin.
            Vec3 to = new Vec3(0, 0.3, 0);
            // A hit width of 4 gives a width of 1.8, with a minimum of 1.2.
            float w = Math.max(1.2f, ship.tier().size().hitWidth() * 0.45f);
            LateGlow.energy(pose, buffers, RenderType.lightning(), (m, vc) -> column(m, vc, from, to, w, t));
        }
        pose.popPose();
    }

    private static void ring(Matrix4f m, VertexConsumer vc, Vec3 c, float r, float t, boolean beam) {
        // Base ring: dashed segments, spinning slowly.
        int seg = 40;
        // Raised 0.06 so the ring sits just above the pad's height.
        float y = (float) c.y + 0.06f;
        // 0.02 radians per tick, so one full turn takes about 314 ticks.
        float spin = t * 0.02f;
        for (int k = 0; k < seg; k++) {
            // Of 40 segments, every fifth (k = 4, 9, …) is skipped, leaving 32 drawn with 8 gaps.
            if (k % 5 == 4) continue; // skip every fifth segment for the dash gaps
            float a0 = spin + k * Mth.TWO_PI / seg;
            float a1 = spin + (k + 1) * Mth.TWO_PI / seg;
            // A band 0.35 wide, drawn more opaque while the beam is active.
            band(vc, m, c, y, r, r - 0.35f, a0, a1, 90, 200, 255, beam ? 200 : 140);
        }
        // Two pulse rings shrinking inward and fading.
        for (int i = 0; i < 2; i++) {
            // The two rings are half a cycle apart, and one cycle lasts 40 ticks. At f = 0.5 with
            // r = 4: rr = 4·0.5·0.9 + 0.4 = 2.2 and alpha = 80.
            float f = (t * 0.025f + i * 0.5f) % 1.0f;
            // The 0.4 floor keeps the inner edge, rr − 0.18, at 0.22 or more even as f nears 1.
            float rr = r * (1.0f - f) * 0.9f + 0.4f;
            int alpha = (int) (160 * (1.0f - f));
            for (int k = 0; k < seg; k++) {
                float a0 = k * Mth.TWO_PI / seg;
                float a1 = (k + 1) * Mth.TWO_PI / seg;
                band(vc, m, c, y + 0.01f, rr, rr - 0.18f, a0, a1, 140, 230, 255, alpha);
            }
        }
    }

    private static void band(VertexConsumer vc, Matrix4f m, Vec3 c, float y,
                             float r0, float r1, float a0, float a1,
                             int r, int g, int b, int a) {
        float cx = (float) c.x, cz = (float) c.z;
        // r0 sets the outer edge and r1 the inner edge, and each corner sits at angle a0 or a1
        // around the centre.
        float x00 = cx + Mth.cos(a0) * r0, z00 = cz + Mth.sin(a0) * r0;
        float x01 = cx + Mth.cos(a1) * r0, z01 = cz + Mth.sin(a1) * r0;
        float x10 = cx + Mth.cos(a0) * r1, z10 = cz + Mth.sin(a0) * r1;
        float x11 = cx + Mth.cos(a1) * r1, z11 = cz + Mth.sin(a1) * r1;
        vc.addVertex(m, x00, y, z00).setColor(r, g, b, a);
        vc.addVertex(m, x01, y, z01).setColor(r, g, b, a);
        vc.addVertex(m, x11, y, z11).setColor(r, g, b, a);
        vc.addVertex(m, x10, y, z10).setColor(r, g, b, a);
        // Same quad wound the other way, so it shows from both sides.
        vc.addVertex(m, x10, y, z10).setColor(r, g, b, a);
        vc.addVertex(m, x11, y, z11).setColor(r, g, b, a);
        vc.addVertex(m, x01, y, z01).setColor(r, g, b, a);
        vc.addVertex(m, x00, y, z00).setColor(r, g, b, a);
    }

    private static void column(Matrix4f m, VertexConsumer vc, Vec3 from, Vec3 to,
                               float w, float t) {
        // d points from just above the pad up to the ship.
        Vec3 d = to.subtract(from);
        double len = d.length();
        // Columns shorter than 0.2 are skipped, which also keeps the division below away from
        // zero.
        if (len < 0.2) return;
        Vec3 dir = d.scale(1 / len);
        // u and v form a basis perpendicular to the column. X is used as the helper when dir is
        // nearly vertical, so the cross product doesn't vanish.
        Vec3 u = dir.cross(Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0))
                .normalize();
        Vec3 v = dir.cross(u).normalize();
        int seg = 14;
        // Side wall.
        for (int k = 0; k < seg; k++) {
            double a0 = k * Math.PI * 2 / seg;
            double a1 = (k + 1) * Math.PI * 2 / seg;
            Vec3 o0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
            Vec3 o1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
            // A taper from 0.55·w at the pad to w at the ship. Alpha goes from 110 at the bottom
            // edge to 60 at the top.
            quad(vc, m, from.add(o0.scale(w * 0.55)), from.add(o1.scale(w * 0.55)),
                    to.add(o1.scale(w)), to.add(o0.scale(w)), 90, 190, 255, 110, 60);
        }
        // Rings climbing the column.
        for (int i = 0; i < 4; i++) {
            // Four rings a quarter cycle apart, with one cycle of about 33 ticks. Radius grows
            // with height from 0.55·w to w, following the wall's taper.
            double f = (t * 0.03 + i * 0.25) % 1.0;
            Vec3 c = from.add(d.scale(f));
            double r = w * (0.55 + 0.45 * f);
            for (int k = 0; k < seg; k++) {
                double a0 = k * Math.PI * 2 / seg;
                double a1 = (k + 1) * Math.PI * 2 / seg;
                Vec3 o0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
                Vec3 o1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
                // Each ring is a band 0.14 tall along the column axis.
                quad(vc, m, c.add(o0.scale(r)), c.add(o1.scale(r)),
                        c.add(o1.scale(r)).add(dir.scale(0.14)),
                        c.add(o0.scale(r)).add(dir.scale(0.14)),
                        160, 225, 255, 150, 150);
            }
        }
    }

    private static void quad(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             int r, int g, int bl, int a0, int a1) {
        // a and b take alpha a0, while c and d take a1, giving a gradient across the quad; the
        // last four vertices repeat it in reverse order.
        vc.addVertex(m, (float) a.x, (float) a.y, (float) a.z).setColor(r, g, bl, a0);
        vc.addVertex(m, (float) b.x, (float) b.y, (float) b.z).setColor(r, g, bl, a0);
        vc.addVertex(m, (float) c.x, (float) c.y, (float) c.z).setColor(r, g, bl, a1);
        vc.addVertex(m, (float) d.x, (float) d.y, (float) d.z).setColor(r, g, bl, a1);
        vc.addVertex(m, (float) d.x, (float) d.y, (float) d.z).setColor(r, g, bl, a1);
        vc.addVertex(m, (float) c.x, (float) c.y, (float) c.z).setColor(r, g, bl, a1);
        vc.addVertex(m, (float) b.x, (float) b.y, (float) b.z).setColor(r, g, bl, a0);
        vc.addVertex(m, (float) a.x, (float) a.y, (float) a.z).setColor(r, g, bl, a0);
    }
}
