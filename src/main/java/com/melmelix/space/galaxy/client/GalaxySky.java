package com.melmelix.space.galaxy.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.space.galaxy.Galaxy;
import com.melmelix.space.galaxy.GalaxyClientState;
import com.melmelix.space.galaxy.JumpPoints;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The far galaxies and the jump gates.
 *
 * <p>The gate is a point of light that <em>grows</em> as you close, and inside it the
 * destination galaxy's colour turns.
 *
 * <p>Both are drawn in far-space: positions are scaled onto a fixed shell so any system
 * size renders the same on screen.
 */
public final class GalaxySky {
    private static final String DIR = "textures/environment/galaxy/";

    private GalaxySky() {
    }

    static final ResourceLocation FAR  = MelmeLixMod.id(DIR + "far_spiral.png");
    static final ResourceLocation SWIRL = MelmeLixMod.id(DIR + "swirl.png");
    static final ResourceLocation RIM   = MelmeLixMod.id(DIR + "rim.png");
    static final ResourceLocation EYE   = MelmeLixMod.id(DIR + "eye.png");
    static final ResourceLocation GLOW = MelmeLixMod.id("textures/environment/space/glow.png");

    /** Distance of the impostor cards from the eye. */
    private static final float FAR_R = 55f;

    /**
     * One jump-gate, in world space: where it stands, how far away it is from here,
     * what it leads to, its radius, and how far it has opened, torn and closed.
     * Rifts are read live from {@link GalaxyClientState} on every frame.
     */
    public record Gate(int route, Vec3 pos, double dist, Vec3 facing,
                       Galaxy to, double radius, float open, float tear, float closing) {}

    /** Both planted routes and live Rifts out of {@code here}, on this shell, farthest first. */
    public static java.util.List<Gate> gates(Galaxy here, Vec3 viewer) {
        java.util.List<Gate> out = new java.util.ArrayList<>();
        for (int r : JumpPoints.routes(here)) {
            Vec3 p = JumpPoints.gate(r, here);
            out.add(new Gate(r, p, p.distanceTo(viewer), JumpPoints.facing(r, here),
                    JumpPoints.ROUTES[r].other(here), 90.0, 1.0f, 0.0f, 0.0f));
        }
        long now = System.nanoTime();
        for (GalaxyClientState.RiftView v : GalaxyClientState.RIFTS.values()) {
            if (Galaxy.at(v.pos) != here) continue;
            // Rift ages come from System.nanoTime differences, so openedAt and closedAt must be on
            // that clock; 1e9 turns nanoseconds into seconds.
            float age = (now - v.openedAt) / 1e9f;
            // closedAt of 0 means still open; otherwise closing ramps 0 to 1 over 0.9 s, e.g. 0.45
            // s after closing gives 0.5.
            float closing = v.closedAt == 0 ? 0f
                    : Math.min(1f, (((now - v.closedAt) / 1e9f) / 0.9f));
            // A Rift is dropped once fully shut or past 60 s, even if no close time was ever set.
            if (closing >= 1f || age > 60f) {
                continue; // fully shut or too old — gone from the sky
            }
            // 0..1 open amount, easing out so it races open then holds
            float o = Math.min(1f, Math.max(0f, (age - 0.25f) / 1.4f));
            // At o = 1 the curve is exactly 1; at o = 0.5 it is 1 - 0.275 + 0.3 = 1.025, a slight
            // overshoot before settling. The (1 - closing²) factor shrinks it as the Rift closes,
            // and the Math.max below keeps it from going negative.
            float open = o <= 0f ? 0f : (1f + 2.2f * (float) Math.pow(o - 1, 3) + 1.2f * (float) Math.pow(o - 1, 2)) * (1f - closing * closing);
            // tear runs 1 to 0 over the first 1.2 s, overlapping the start of opening.
            float tear = Math.max(0f, 1f - age / 1.2f);
            // Route -1 marks a live Rift; gate() and the spin offset test for route < 0. Rifts use
            // radius 70, planted routes 90.
            out.add(new Gate(-1, v.pos, v.pos.distanceTo(viewer), v.facing, v.tint, 70.0, Math.max(0f, open), tear, closing));
        }
        // Descending distance, so with blending the nearer gate draws last and over the farther
        // one.
        out.sort((a, b) -> Double.compare(b.dist(), a.dist())); // far first, so near gates draw over them
        return out;
    }

    /**
     * The other galaxies, as luminous spirals on the shell around you.
     *
     * <p>{@code fade} dissolves them as a jump approaches.
     */
    public static void farGalaxies(Matrix4f m, Vec3 viewer, Galaxy here, float fade) {
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, FAR);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        for (Galaxy g : Galaxy.values()) {
            if (g == here) continue;
            Vec3 rel = g.origin().subtract(viewer);
            double d = rel.length();
            // Skips a galaxy whose origin is within 1 unit, where the direction would be
            // undefined.
            if (d < 1) continue;
            // Every galaxy is projected onto the same FAR_R shell, so only its direction from the
            // viewer matters.
            Vector3f c = new Vector3f((float) (rel.x / d), (float) (rel.y / d), (float) (rel.z / d)).mul(FAR_R);
            // Angular size shrinks with distance, clamped so it never vanishes or fills the sky.
            float s = (float) Math.max(0.012, Math.min(0.08, 120000.0 / d)) * FAR_R;
            // A basis per galaxy, so they are not all the same dish from the same side.
            // Seeded by its ordinal, so a given galaxy keeps its orientation between frames.
            float pitch = 0.35f + 0.9f * (g.ordinal() * 0.618f % 1f);
            float yaw = g.ordinal() * 1.7f;
            Vector3f n = new Vector3f((float) Math.sin(pitch) * (float) Math.cos(yaw),
                                      (float) Math.cos(pitch),
                                      (float) Math.sin(pitch) * (float) Math.sin(yaw));
            // A normal parallel to z gives a near-zero cross product, so x is used as the fallback
            // axis.
            Vector3f u = new Vector3f(n).cross(0, 0, 1);
            if (u.lengthSquared() < 1e-4f) u.set(1, 0, 0);
            u.normalize().mul(s);
            Vector3f v = new Vector3f(n).cross(u).normalize().mul(s);
            // The galaxy's colour, then its core colour drawn again small on top.
            float cr = ((g.color >> 16) & 0xFF) / 255f, cg = ((g.color >> 8) & 0xFF) / 255f, cb = (g.color & 0xFF) / 255f;
            quad(b, m, c, u, v, cr, cg, cb, 0.90f * fade);
            float ir = ((g.core >> 16) & 0xFF) / 255f, ig = ((g.core >> 8) & 0xFF) / 255f, ib = (g.core & 0xFF) / 255f;
            // Scaled into new vectors so u and v are left intact for the outer quad.
            quad(b, m, c, u.mul(0.35f, new Vector3f()), v.mul(0.35f, new Vector3f()), ir, ig, ib, 0.55f * fade);
        }
        MeshDraw.draw(b);
    }

    /**
     * A jump gate on the shell.
     *
     * <p>The portal is a stack of spinning swirls tinted by the other galaxy. Its size is
     * {@code radius / distance}, so it grows as you approach.
     */
    public static void gate(Matrix4f m, Vector3f left, Vector3f up, Vec3 viewer, double t, float fade, float S, Gate gate, Galaxy here) {
        Vec3 rel = gate.pos().subtract(viewer);
        double d = rel.length();
        // Gates within 3 units are skipped, which also keeps S / d from blowing up.
        if (d < 3) return;
        // k maps world distance onto the shell of radius S, so R0 = radius * S / d: a gate grows
        // as you approach.
        float k = (float) (S / d);
        Vector3f c = new Vector3f((float) rel.x * k, (float) rel.y * k, (float) rel.z * k);
        float R0 = (float) gate.radius() * k; // proper radius on the shell
        float R = R0 * Math.max(0f, gate.open()); // 0 = not yet open

        // A real disc in the gate's own plane, so it goes edge-on as you walk around it
        // instead of turning with the camera.
        Vec3 f = gate.facing();
        Vector3f n = new Vector3f((float) f.x, (float) f.y, (float) f.z);
        // The disc basis is built from the gate's own facing, not the camera's left/up; a vertical
        // facing falls back to x.
        Vector3f u = new Vector3f(n).cross(0, 1, 0);
        if (u.lengthSquared() < 1e-6f) u.set(1, 0, 0);
        u.normalize();
        Vector3f v = new Vector3f(n).cross(u).normalize();

        Galaxy to = gate.to();
        float tr = ((to.color >> 16) & 0xFF) / 255f, tg = ((to.color >> 8) & 0xFF) / 255f, tb = (to.color & 0xFF) / 255f;
        // Live Rifts are spun ahead while still opening, so the swirl unwinds as they open.
        float tt = (float) (t % 1_000_000) + (gate.route() < 0 ? 140f * (1f - gate.open()) : 0f);
        // Angular radius in radians, e.g. radius 90 at distance 45000 is 0.002, the cutoff below.
        float ang = (float) (gate.radius() / d); // angular radius, radians

        RenderSystem.disableCull();
        // Additive blending (SRC_ALPHA, ONE) lets the layers brighten each other in any order.
        additive();

        // Live Rifts also show their tearing open and their closing.
        if (gate.route() < 0) rift(m, c, u, v, left, up, R0, gate, fade);

        // unresolved halo — a point of light, before it is a gate
        sprite(m, GLOW, c, left, up, Math.max(R * 3.2f, S * 0.012f * gate.open()),
                0.62f, 0.40f, 1f, 0.35f * fade);
        sprite(m, GLOW, c, left, up, Math.max(R * 1.7f, S * 0.005f * gate.open()),
                tr, tg, tb, 0.45f * fade);

        // Too small on screen or not open yet: the halo is all there is.
        if (ang < 0.002f || R <= 0f) { RenderSystem.defaultBlendFunc(); return; }
        // Inner detail fades in from angular radius 0.002 up to full at 0.01.
        float near = Math.min(1f, ang / 0.01f); // fades the inner detail in as the gate nears

        // dark eye behind the swirls, drawn with normal blending
        RenderSystem.defaultBlendFunc();
        disc(m, EYE, c, u, v, R * 0.62f, 0, 0.02f, 0.00f, 0.04f, 0.85f * fade * near);
        additive();

        // Counter-rotating swirls, the innermost in the destination's colour, then the rim.
        disc(m, SWIRL, c, u, v, R,             tt * 0.010f,        0.55f, 0.32f, 1.0f, 0.95f * fade);
        disc(m, SWIRL, c, u, v, R * 0.86f,    -tt * 0.017f + 1.3f, 0.25f, 0.85f, 1.0f, 0.75f * fade * near);
        disc(m, SWIRL, c, u, v, R * 0.62f,     tt * 0.029f + 2.6f, 1.0f,  0.72f, 0.35f, 0.60f * fade * near);
        disc(m, SWIRL, c, u, v, R * 0.40f,    -tt * 0.045f,        tr,   tg,   tb,   0.70f * fade * near);
        disc(m, RIM,   c, u, v, R * 1.08f,     tt * 0.004f,        0.82f, 0.72f, 1.0f, 0.85f * fade);

        // gate-bright core
        sprite(m, GLOW, c, left, up, R * 0.32f, 1.0f, 0.95f, 1.0f, 0.70f * fade * near);
        // a close gate is alive: sparks spiral down into it
        if (near > 0.20f) sparks(m, c, u, v, left, up, R, tt, fade * near);
        RenderSystem.defaultBlendFunc();
    }

    /**
     * A live Rift in two beats. While it <em>opens</em> it is a hairline of light that
     * widens to a seam; while it <em>closes</em> it pinches down to a bright point and
     * goes out.
     */
    private static void rift(Matrix4f m, Vector3f c, Vector3f u, Vector3f v, Vector3f left, Vector3f up,
                             float R0, Gate gate, float fade) {
        float tear = gate.tear();
        float closing = gate.closing();

        if (tear > 0f) {
            float grow = 1f - tear; // 0 -> 1 as the seam flies open
            // The seam length rises from 0.25·R0 to 1.45·R0, reaching full length at grow ≈ 0.45.
            float len = R0 * (0.25f + 1.2f * Math.min(1f, grow * 2.2f));
            float wid = R0 * (0.02f + 0.12f * grow * grow);
            Vector3f along = new Vector3f(v).mul(len);
            Vector3f across = new Vector3f(u).mul(wid);
            // the seam: a bright core and a wider violet bloom around it
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.setShaderTexture(0, GLOW);
            BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            // The core stays at full brightness until tear falls below 0.5, then fades with it.
            quad(b, m, c, across, along, 1f, 1f, 1f, 0.95f * fade * Math.min(1f, tear * 2f));
            quad(b, m, c, across.mul(3f, new Vector3f()), along.mul(1.1f, new Vector3f()),
                    0.75f, 0.60f, 1.0f, 0.6f * fade * tear);
            MeshDraw.draw(b);
            // a violet glow around the seam, fading as it opens
            sprite(m, GLOW, c, left, up, R0 * (0.6f + 1.8f * grow),
                    0.85f, 0.8f, 1.0f, 0.7f * fade * tear * tear);
        }
        if (closing > 0f) {
            // collapsing to one bright pinch before it is gone
            float pinch = closing * closing;
            sprite(m, GLOW, c, left, up, R0 * (0.35f + 0.4f * (1f - closing)),
                    1.0f, 0.95f, 1.0f, 0.9f * fade * (float) Math.sin(Math.PI * Math.min(1f, closing)));
            sprite(m, GLOW, c, left, up, R0 * (0.2f + 2.6f * pinch),
                    0.7f, 0.55f, 1.0f, 0.6f * fade * pinch * (1f - closing));
        }
    }

    /** Sparks swept down into the gate: small glints, every third one warm. */
    private static void sparks(Matrix4f m, Vector3f c, Vector3f u, Vector3f v, Vector3f left, Vector3f up,
                               float R, float tt, float fade) {
        int n = LowPerf.on() ? 18 : 40;
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, GLOW);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        for (int i = 0; i < n; i++) {
            // The double modulo keeps p in 0..1 even if the sum is negative; the 1.37 offset
            // staggers the sparks along their fall.
            float p = ((tt * 0.006f + i / (float) n * 1.37f) % 1f + 1f) % 1f; // 0 at rim -> 1 at centre
            float rr = R * (1.25f - 1.1f * p);
            // 2.39996 rad is the golden angle, so sparks never line up on the same spokes.
            float a = i * 2.39996f + p * 5.5f; // spiral in as they fall
            float x = (float) Math.cos(a) * rr, y = (float) Math.sin(a) * rr;
            Vector3f at = new Vector3f(c).add(new Vector3f(u).mul(x)).add(new Vector3f(v).mul(y));
            float s = R * 0.035f * (0.6f + p);
            // Alpha is 0 at the rim and at the centre, so sparks appear and vanish without
            // popping.
            float al = (float) Math.sin(p * Math.PI) * 0.9f * fade;
            boolean warm = (i % 3) == 0;
            spriteInto(b, m, at, left, up, s, warm ? 1f : 0.7f, warm ? 0.8f : 0.6f, warm ? 0.5f : 1f, al);
        }
        MeshDraw.draw(b);
    }

    static void additive() {
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
    }

    /** A card in an arbitrary plane, optionally spun about its own axis. */
    private static void disc(Matrix4f m, ResourceLocation tex, Vector3f c, Vector3f u, Vector3f v,
                             float r, float rot, float red, float green, float blue, float a) {
        // The basis is turned by rot within its own plane, so the card spins about the disc's
        // normal.
        float cs = (float) Math.cos(rot), sn = (float) Math.sin(rot);
        Vector3f uu = new Vector3f(u).mul(cs).add(new Vector3f(v).mul(sn)).mul(r);
        Vector3f vv = new Vector3f(v).mul(cs).sub(new Vector3f(u).mul(sn)).mul(r);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, tex);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        quad(b, m, c, uu, vv, red, green, blue, a);
        MeshDraw.draw(b);
    }

    private static void quad(BufferBuilder b, Matrix4f m, Vector3f c, Vector3f u, Vector3f v,
                             float r, float g, float bl, float a) {
        // The corners go counter-clockwise from -u-v, and v = -1 maps to texture row 1.
        b.addVertex(m, c.x - u.x - v.x, c.y - u.y - v.y, c.z - u.z - v.z).setUv(0, 1).setColor(r, g, bl, a);
        b.addVertex(m, c.x + u.x - v.x, c.y + u.y - v.y, c.z + u.z - v.z).setUv(1, 1).setColor(r, g, bl, a);
        b.addVertex(m, c.x + u.x + v.x, c.y + u.y + v.y, c.z + u.z + v.z).setUv(1, 0).setColor(r, g, bl, a);
        b.addVertex(m, c.x - u.x + v.x, c.y - u.y + v.y, c.z - u.z + v.z).setUv(0, 0).setColor(r, g, bl, a);
    }

    private static void sprite(Matrix4f m, ResourceLocation tex, Vector3f c, Vector3f left, Vector3f up,
                               float h, float r, float g, float bl, float a) {
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, tex);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        spriteInto(b, m, c, left, up, h, r, g, bl, a);
        MeshDraw.draw(b);
    }

    private static void spriteInto(BufferBuilder b, Matrix4f m, Vector3f c, Vector3f left, Vector3f up,
                                   float h, float r, float g, float bl, float a) {
        quad(b, m, c, new Vector3f(left).mul(h), new Vector3f(up).mul(h), r, g, bl, a);
    }
}
