package com.melmelix.mischief.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.mischief.MischiefClientState;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The portal in the sky above the city: a dark disc with two counter-rotating swirl layers over it,
    and lightning forking around its rim. It fades in as the portal opens; the flash is exposed for
    other sky passes to read. */
public final class PortalSky {
    private PortalSky() {}

    static final ResourceLocation SWIRL = MelmeLixMod.id("textures/misc/mischief/portal_swirl.png");
    static final ResourceLocation VOID = MelmeLixMod.id("textures/misc/mischief/portal_void.png");
    static final float ALT = 650f;
    static final float RADIUS = 560f;

    // Openness, eased toward the server's target (1/120 per tick opening, 0.01 per tick closing).
    private static float shown, shownO;
    private static float flash;
    private static int clock;

    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * One lightning fork. It is fixed at spawn except for its remaining life in ticks.
     */
    private static final class Bolt {
        final float angle, reach;
        final long seed;
        int life;

        Bolt(float angle, float reach, long seed, int life) {
            this.angle = angle;
            this.reach = reach;
            this.seed = seed;
            this.life = life;
        }
    }

    private static final List<Bolt> BOLTS = new ArrayList<>();

    /** Interpolated openness, 0..1. */
    public static float open(float partial) {
        return Mth.lerp(partial, shownO, shown);
    }

    /** The portal's smoothstepped openness at the current partial tick. */
    public static float storm() {
        float s = open(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        return s * s * (3f - 2f * s);
    }

    public static float flash() {
        return flash;
    }

    static void tick(boolean inCity) {
        clock++;
        shownO = shown;
        float target = inCity ? MischiefClientState.portalTarget : 0f;
        // Opening and closing run at different rates. Opening from 0 to 1 takes 120 ticks and
        // closing takes 100 ticks, and neither overshoots the target.
        shown = target > shown ? Math.min(target, shown + 1f / 120f) : Math.max(target, shown - 0.01f);
        // The flash decays by a factor of 0.8 per tick, so a full flash of 1.0 falls to about 0.11
        // after 10 ticks.
        flash *= 0.8f;
        Iterator<Bolt> it = BOLTS.iterator();
        while (it.hasNext()) {
            // Life is decremented before the test, so a bolt born with life 3 to 6 is drawn for
            // that many ticks.
            if (--it.next().life <= 0) it.remove();
        }
        // Bolts once the portal is past a quarter open, at a random roll (rarer in low-performance mode),
        // each one brightening the flash and playing thunder above the player.
        if (shown > 0.25f && inCity && RANDOM.nextInt(LowPerf.on() ? 50 : 30) == 0) {
            // Reach is 0.25 to 0.7 of the radius. The seed fixes the bolt's shape for its whole
            // life.
            BOLTS.add(new Bolt(RANDOM.nextFloat() * Mth.TWO_PI, 0.25f + RANDOM.nextFloat() * 0.45f,
                    RANDOM.nextLong(), 3 + RANDOM.nextInt(4)));
            // Each strike adds 0.5 to 0.9 to the flash, capped at 1.
            flash = Math.min(1f, flash + 0.5f + RANDOM.nextFloat() * 0.4f);
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && mc.level != null) {
                // Thunder 60 blocks overhead, with a randomized volume and pitch.
                mc.level.playLocalSound(mc.player.getX(), mc.player.getY() + 60, mc.player.getZ(),
                        SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER,
                        0.6f + RANDOM.nextFloat() * 0.4f, 0.6f + RANDOM.nextFloat() * 0.3f, true);
            }
        }
    }

    static void reset() {
        flash = 0f;
        shownO = shown = 0f;
        BOLTS.clear();
    }

    /** Sky placement: every point is projected onto the same 94-unit shell around the camera,
        whatever its real distance. */
    private static Vector3f sky(Vec3 cam, double x, double y, double z) {
        Vector3f d = new Vector3f((float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z));
        // A point at the camera has no direction, so it falls back to straight up instead of
        // normalizing a zero vector.
        if (d.lengthSquared() < 1e-4f) d.set(0f, 1f, 0f);
        return d.normalize().mul(94f);
    }

    static void render(Matrix4f m, Vec3 cam, float ticks) {
        // Keep only the fractional part of the tick count as the partial tick.
        float partial = ticks - (float) Math.floor(ticks);
        float o = open(partial);
        // Below this openness nothing is visible, so no draw state is touched at all.
        if (o < 0.003f) return;
        double cx = MischiefClientState.portalX, cz = MischiefClientState.portalZ;
        double cy = MischiefClientState.portalY + ALT;
        // Ease the growth (fast first, settling into the full size): the portal opens, it doesn't pop.
        float ease = 1f - (1f - o) * (1f - o) * (1f - o);
        float rad = RADIUS * ease;
        // Time in seconds at 20 ticks per second, used to drive the swirl rotation.
        float t = (clock + partial) / 20f;
        boolean low = LowPerf.on();
        int seg = low ? 32 : 64, rings = low ? 5 : 9;

        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // The dark inner disc, untinted.
        disc(m, cam, cx, cy, cz, rad * 0.62f, seg, rings, VOID, t * 0.02f, 0f, 1f, 1f, 1f,
                Math.min(1f, o * 1.4f));
        // The swirl over it, twice, counter-rotating.
        disc(m, cam, cx, cy, cz, rad, seg, rings, SWIRL, t * 0.09f, 2.4f, 0.78f, 0.88f, 1f,
                Math.min(1f, o * 1.2f));
        // From here on blending is additive (alpha, one), for the second swirl and the bolts. Only
        // the dark disc and the first swirl are alpha-blended over the sky.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        disc(m, cam, cx, cy, cz, rad * 0.92f, seg, rings, SWIRL, -t * 0.06f + 1.3f, -1.6f,
                0.35f, 0.6f, 1f, 0.55f * o);
        // The bolts: ribbons kinked at waypoints, drawn additively.
        bolts(m, cam, cx, cy, cz, rad, o);
        // Restore the default blend state so later passes are not left additive.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    private static void disc(Matrix4f m, Vec3 cam, double cx, double cy, double cz, float rad,
            int seg, int rings, ResourceLocation tex, float rot, float twist,
            float r, float g, float b, float a) {
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, tex);
        BufferBuilder buf = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (int k = 0; k < rings; k++) {
            // f0 and f1 are fractions of the radius. The innermost ring starts at f = 0, so its
            // triangles meet at the centre.
            float f0 = (float) k / rings, f1 = (float) (k + 1) / rings;
            for (int i = 0; i < seg; i++) {
                float a0 = Mth.TWO_PI * i / seg, a1 = Mth.TWO_PI * (i + 1) / seg;
                vtx(buf, m, cam, cx, cy, cz, rad, f0, a0, rot, twist, r, g, b, a);
                vtx(buf, m, cam, cx, cy, cz, rad, f1, a0, rot, twist, r, g, b, a);
                vtx(buf, m, cam, cx, cy, cz, rad, f1, a1, rot, twist, r, g, b, a);
                vtx(buf, m, cam, cx, cy, cz, rad, f0, a0, rot, twist, r, g, b, a);
                vtx(buf, m, cam, cx, cy, cz, rad, f1, a1, rot, twist, r, g, b, a);
                vtx(buf, m, cam, cx, cy, cz, rad, f0, a1, rot, twist, r, g, b, a);
            }
        }
        MeshDraw.draw(buf);
    }

    private static void vtx(BufferBuilder buf, Matrix4f m, Vec3 cam, double cx, double cy,
            double cz, float rad, float f, float ang, float rot, float twist,
            float r, float g, float b, float a) {
        Vector3f p = sky(cam, cx + Math.cos(ang) * rad * f, cy, cz + Math.sin(ang) * rad * f);
        // uv = halved polar coords of the swirl: the center twists more, the rim runs flat.
        float ta = ang + rot + twist * (1f - f);
        buf.addVertex(m, p.x, p.y, p.z).setUv(0.5f + 0.5f * f * Mth.cos(ta),
                0.5f + 0.5f * f * Mth.sin(ta)).setColor(r, g, b, a);
    }

    private static void bolts(Matrix4f m, Vec3 cam, double cx, double cy, double cz,
            float rad, float o) {
        if (BOLTS.isEmpty()) return;
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buf = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (Bolt bolt : BOLTS) {
            RandomSource r = RandomSource.create(bolt.seed);   // same kinks every frame: no wobble
            float ang = bolt.angle, f = 0.95f;
            double px = cx + Math.cos(ang) * rad * f, pz = cz + Math.sin(ang) * rad * f, py = cy;
            int n = 9;
            // A bolt runs either inward or outward from 0.95 of the radius. Outward with reach 0.7
            // it ends near 1.65 radii.
            float dir = r.nextBoolean() ? 1f : -1f;
            // The bolt fades over its last 3 ticks, for example reaching 2/3 alpha at life 2, and
            // is scaled by openness.
            float alpha = Math.min(1f, bolt.life / 3f) * o;
            for (int i = 0; i < n; i++) {
                f += dir * bolt.reach / n;
                ang += (r.nextFloat() - 0.5f) * 0.12f;
                double x = cx + Math.cos(ang) * rad * f, z = cz + Math.sin(ang) * rad * f;
                double y = py - 6 - r.nextFloat() * 22f;   // each segment hangs lower than the last
                // Width tapers from 4.5 at the first segment to about 1.39 at the last.
                ribbon(buf, m, cam, px, py, pz, x, y, z, 3.5f * (1f - (float) i / n) + 1f, alpha);
                px = x; py = y; pz = z;
            }
        }
        MeshDraw.draw(buf);
    }

    /** One kink in a bolt: a sky-space ribbon facing the player. */
    private static void ribbon(BufferBuilder buf, Matrix4f m, Vec3 cam, double x0, double y0,
            double z0, double x1, double y1, double z1, float w, float a) {
        Vector3f p0 = sky(cam, x0, y0, z0), p1 = sky(cam, x1, y1, z1);
        Vector3f d = new Vector3f(p1).sub(p0);
        // Crossing the segment with the view direction to p0 gives a sideways vector. The 1/6
        // factor maps the width into the 94-unit shell.
        Vector3f side = new Vector3f(d).cross(p0).normalize().mul(w * 0.16666667f);  // sideways across the view
        buf.addVertex(m, p0.x - side.x, p0.y - side.y, p0.z - side.z).setColor(0.75f, 0.88f, 1f, a);
        buf.addVertex(m, p0.x + side.x, p0.y + side.y, p0.z + side.z).setColor(0.75f, 0.88f, 1f, a);
        buf.addVertex(m, p1.x + side.x, p1.y + side.y, p1.z + side.z).setColor(0.9f, 0.96f, 1f, a);
        buf.addVertex(m, p1.x - side.x, p1.y - side.y, p1.z - side.z).setColor(0.9f, 0.96f, 1f, a);
    }
}
