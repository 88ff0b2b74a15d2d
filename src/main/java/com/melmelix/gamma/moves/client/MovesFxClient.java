package com.melmelix.gamma.moves.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.gamma.GammaActions;
import com.melmelix.gamma.GammaForm;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.gamma.client.GammaBruteModel;
import com.melmelix.gamma.moves.MovesFx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

/**
 * Client-side rendering of the moves' visual effects: the screen flash and
 * FOV punch on impacts, and the world effects (rings, claps, fissures,
 * bursts) walked out of the {@link MovesFx} registries at
 * {@code AFTER_ENTITIES} and drawn through the LateGlow post-pass with the
 * ENERGY render type. Also draws the brute's glowing cracks.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class MovesFxClient {
    public static final ResourceLocation CRACKS = MelmeLixMod.id("textures/entity/gamma/brute_cracks.png");
    /**
     * Packed light with block and sky levels both at 15.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    private static final long IMPACT_MS = 380;
    private static final long FISSURE_MS = 2800;

    private MovesFxClient() {}

    @SubscribeEvent
    public static void onLoggingOut(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout keeps effects from carrying into the next world.
        MovesFx.clear();
    }

    /** Screen-space impact flash, scaled by {@code impactStrength}: a short
     *  inverted whiteout, a red-tinted ghost, a dimmer tail, a white fade
     *  and shatter lines thrown out from the screen center. */
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        long ms = System.currentTimeMillis() - MovesFx.impactAt;
        // A negative age means impactAt lies ahead of the wall clock; nothing is drawn then.
        if (ms < 0 || ms > IMPACT_MS) return;
        net.minecraft.client.player.LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        GuiGraphics g = event.getGuiGraphics();
        // The vanilla GUI batcher keeps its own blend state — flush our draws
        // out before touching blending or they composite with the WRONG
        // factors.
        g.flush();
        // Every use below caps s at 1 with Math.min. The lower bound keeps a weak hit visible,
        // with a whiteout of 11 ms at s = 0.2.
        float s = net.minecraft.util.Mth.clamp(
                com.melmelix.gamma.moves.MovesFx.impactStrength, 0.2f, 1.5f);
        int w = g.guiWidth(), h = g.guiHeight();
        Matrix4f m = g.pose().last().pose();
        boolean low = LowPerf.on();
        // For s >= 1 the phases end at 55, 100 and 145 ms. For s = 0.5 they end at 28, 73 and 118
        // ms. Strength only shortens the whiteout; the other two phases keep 45 ms each.
        long f1 = Math.round(55 * Math.min(1f, s)); // whiteout
        long f2 = f1 + 45;                          // red ghost
        long f3 = f2 + 45;                          // shatter tail
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.setShader(
                net.minecraft.client.renderer.GameRenderer::getPositionColorShader);
        if (!low && ms < f3) { // low-perf mode skips the whole flash ladder
            if (ms < f1) {
                // The result is src * (1 - dst) + dst * (1 - src). With a white source this
                // becomes 1 - dst, which inverts the screen. The alpha factors write the source
                // alpha unchanged.
                com.mojang.blaze3d.systems.RenderSystem.blendFuncSeparate(
                        com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
                        com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                        com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ONE,
                        com.mojang.blaze3d.platform.GlStateManager.DestFactor.ZERO);
                quad(m, w, h, 255, 255, 255, 255); // inverts the screen
            } else if (ms < f2) {
                // DST_COLOR with ZERO multiplies the screen by the quad colour: red is kept and
                // green and blue are cut to about 16% and 12%.
                com.mojang.blaze3d.systems.RenderSystem.blendFuncSeparate(
                        com.mojang.blaze3d.platform.GlStateManager.SourceFactor.DST_COLOR,
                        com.mojang.blaze3d.platform.GlStateManager.DestFactor.ZERO,
                        com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ONE,
                        com.mojang.blaze3d.platform.GlStateManager.DestFactor.ZERO);
                quad(m, w, h, 255, 40, 30, 255);
            } else {
                // Tail: a weaker inverting pass.
                com.mojang.blaze3d.systems.RenderSystem.blendFuncSeparate(
                        com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
                        com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                        com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ONE,
                        com.mojang.blaze3d.platform.GlStateManager.DestFactor.ZERO);
                // At full strength k is 150. The same inverting blend then lands about 59% of the
                // way from the screen toward its inverse.
                int k = Math.round(150 * Math.min(1f, s));
                quad(m, w, h, k, k, k, 255);
            }
        }
        // The white fade and the blades use ordinary alpha blending, so the flash blend must be
        // reset first.
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        if (ms >= f1) {
            // Goes from 1 at f1 to 0 at IMPACT_MS. The denominator is at least 325 because f1
            // never exceeds 55. At s = 1 the fade starts at 0.75 alpha.
            float k = 1f - (float) (ms - f1) / (IMPACT_MS - f1);
            quadAlpha(m, w, h, 0xFFFFFF, net.minecraft.util.Mth.clamp(k * k * 0.75f * Math.min(1f, s), 0f, 1f));
        }
        // The blades are gone by 266 ms, before the 380 ms flash window closes.
        float lk = 1f - ms / (float) (IMPACT_MS - 114); // lifetime ~266ms
        // Dark blades only appear over the whiteout, and only when the flash ladder ran.
        if (lk > 0) lines(m, w, h, lk, s, ms, ms < f1 && !low);
        // Restores the depth and blend state the rest of the GUI expects.
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
    }

    private static void quad(Matrix4f m, int w, int h, int r, int gr, int b, int a) {
        com.mojang.blaze3d.vertex.BufferBuilder bb = com.mojang.blaze3d.vertex.Tesselator
                .getInstance().begin(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                        com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR);
        bb.addVertex(m, 0, h, 0).setColor(r, gr, b, a);
        bb.addVertex(m, w, h, 0).setColor(r, gr, b, a);
        bb.addVertex(m, w, 0, 0).setColor(r, gr, b, a);
        bb.addVertex(m, 0, 0, 0).setColor(r, gr, b, a);
        MeshDraw.draw(bb);
    }

    private static void quadAlpha(Matrix4f m, int w, int h, int rgb, float a) {
        // Below about 1/255 the alpha would round to 0 or 1, so the draw is skipped.
        if (a <= 0.004f) return;
        quad(m, w, h, (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF,
                Math.round(a * 255));
    }

    /** Radial shatter — thin triangular blades reaching from partway out to
     *  past the screen corners, seeded by the impact time and reseeded every
     *  40ms. */
    private static void lines(Matrix4f m, int w, int h, float k, float s, long ms,
                              boolean dark) {
        float cx = w / 2f, cy = h / 2f;
        // Blade tips reach 5% past the half-diagonal, so they run off the screen corners.
        float reach = (float) Math.hypot(cx, cy) * 1.05f; // center-to-corner
        net.minecraft.util.RandomSource r = net.minecraft.util.RandomSource
                .create(com.melmelix.gamma.moves.MovesFx.impactAt + ms / 40);
        // 26 blades at the weakest clamp up to 48 at s >= 1.
        int n = Math.round(26 + 22 * Math.min(1f, s));
        int c = dark ? 0 : 255; // dark blades over the whiteout
        com.mojang.blaze3d.vertex.BufferBuilder bb = com.mojang.blaze3d.vertex.Tesselator
                .getInstance().begin(com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLES,
                        com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i < n; i++) {
            float ang = r.nextFloat() * net.minecraft.util.Mth.TWO_PI;
            // Blades start between 32% and 62% of reach. As k falls to 0 the start moves in by up
            // to 25%.
            float inner = reach * (0.32f + 0.30f * r.nextFloat())
                    * (1f - 0.25f * (1f - k)); // grows as it fades
            // The half-angle is 0.008π to 0.028π radians, roughly 1.4 to 5 degrees.
            float half = (0.008f + 0.020f * r.nextFloat()) * net.minecraft.util.Mth.PI;
            int a = Math.round(255 * net.minecraft.util.Mth.clamp(
                    k * (0.45f + 0.5f * r.nextFloat()), 0f, 1f));
            float x0 = cx + net.minecraft.util.Mth.cos(ang) * inner;
            float y0 = cy + net.minecraft.util.Mth.sin(ang) * inner;
            bb.addVertex(m, x0, y0, 0).setColor(c, c, c, a);
            bb.addVertex(m, cx + net.minecraft.util.Mth.cos(ang - half) * reach,
                    cy + net.minecraft.util.Mth.sin(ang - half) * reach, 0).setColor(c, c, c, a);
            bb.addVertex(m, cx + net.minecraft.util.Mth.cos(ang + half) * reach,
                    cy + net.minecraft.util.Mth.sin(ang + half) * reach, 0).setColor(c, c, c, a);
        }
        MeshDraw.draw(bb);
    }

    /** A quick FOV punch after an impact, scaled by its strength. */
    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        long ms = System.currentTimeMillis() - MovesFx.impactAt;
        // FOV narrows by up to 9% at strength 1 or more and eases back over 320 ms.
        if (ms < 0 || ms > 320) return;
        float k = 1f - ms / 320f; // quadratic ease back
        event.setFOV(event.getFOV() * (1.0
                - 0.09 * Math.min(1f, MovesFx.impactStrength) * k * k));
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // The event fires once per stage, so this keeps to one stage and stays out of the shadow
        // pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || com.melmelix.client.ShaderCompat.shadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = System.currentTimeMillis();
        prune(now); // cheap upkeep, runs even when nothing is drawn (registries stay bounded)
        // && binds tighter than ||, so this returns when all four registries are empty or when
        // LateGlow is not deferring; the prune above has already run either way.
        if (MovesFx.RINGS.isEmpty() && MovesFx.CLAPS.isEmpty()
                && MovesFx.BURSTS.isEmpty() && MovesFx.FISSURES.isEmpty()
                || !com.melmelix.client.LateGlow.deferring()) return; // nothing to render / no post-pass
        Vec3 cam = event.getCamera().getPosition();
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        boolean low = LowPerf.on();
        // Snapshot the effect sets and defer their draw to the post-pass.
        java.util.List<MovesFx.Ring> rings = java.util.List.copyOf(MovesFx.RINGS);
        java.util.List<MovesFx.Clap> claps = java.util.List.copyOf(MovesFx.CLAPS);
        java.util.List<MovesFx.Fissure> fissures = java.util.List.copyOf(MovesFx.FISSURES);
        java.util.Map<Integer, MovesFx.Burst> bursts = java.util.Map.copyOf(MovesFx.BURSTS);
        // now and cam are captured here, so every deferred effect is timed against the same
        // instant the prune used.
        com.melmelix.client.LateGlow.defer((ps, b) -> {
            // Everything draws into the ENERGY render type.
            com.mojang.blaze3d.vertex.VertexConsumer vc =
                    b.getBuffer(ModRenderTypes.ENERGY);
            org.joml.Matrix4f m = ps.last().pose();
            for (MovesFx.Ring r : rings) ring(m, vc, r, now, cam, low);
            for (MovesFx.Clap c : claps) clap(m, vc, c, now, cam);
            for (MovesFx.Fissure f : fissures) fissure(m, vc, f, now, cam, low);
            for (java.util.Map.Entry<Integer, MovesFx.Burst> e : bursts.entrySet()) {
                // The entity is looked up at draw time. Bursts whose entity is gone or is not a
                // player are skipped but stay until pruned.
                net.minecraft.world.entity.Entity en = mc.level.getEntity(e.getKey());
                if (en instanceof net.minecraft.world.entity.player.Player p) {
                    burst(m, vc, p, e.getKey(), e.getValue(), now, cam, partial, low);
                }
            }
        });
    }

    private static void prune(long now) {
        // Rings live until 10 ticks after reaching full size, and their fade takes 8 of those. For
        // example, radius 12 at speed 1.5 reaches full size at 8 ticks and is dropped after 18
        // ticks (900 ms).
        MovesFx.RINGS.removeIf(r -> (now - r.since()) / 50f > r.radius() / Math.max(0.1f, r.speed()) + 10);
        // Claps live for their draw life of 10 + 4 * strength ticks (14 ticks, 700 ms, at strength 1).
        MovesFx.CLAPS.removeIf(c -> (now - c.since()) / 50f > 10f + 4f * c.strength());
        // FISSURE_MS is also the lifetime fissure() draws over, so pruning and drawing end
        // together.
        MovesFx.FISSURES.removeIf(f -> now - f.since() > FISSURE_MS);
        java.util.Iterator<MovesFx.Burst> it = MovesFx.BURSTS.values().iterator();
        while (it.hasNext()) if (now - it.next().since() > 2400) it.remove();
    }

    /** An expanding ground ring: a flat band bright at its front edge plus a
     *  low wall rising from that edge. Rings with a facing cone draw only the
     *  arc in front. LOW: fewer segments. */
    private static void ring(Matrix4f m, com.mojang.blaze3d.vertex.VertexConsumer vc,
                             MovesFx.Ring r, long now, Vec3 cam, boolean low) {
        float t = (now - r.since()) / 50f; // ticks
        // The floor of 0.1 keeps a zero or negative speed from dividing by zero.
        float grow = r.radius() / Math.max(0.1f, r.speed()); // ticks to full size
        float rad = Math.min(r.radius(), r.speed() * t);
        float fade = t <= grow ? 1f : net.minecraft.util.Mth.clamp(1f - (t - grow) / 8f, 0f, 1f);
        // Alpha drops to 40% once the ring reaches full radius.
        float a = fade * (1f - 0.6f * rad / Math.max(0.1f, r.radius())); // thins as it runs
        if (a <= 0.01f || rad < 0.2f) return; // too faint or too small
        float cr = ((r.rgb() >> 16) & 0xFF) / 255f;
        float cg = ((r.rgb() >> 8) & 0xFF) / 255f;
        float cb = (r.rgb() & 0xFF) / 255f;
        float width = 0.6f + 0.08f * rad; // front width widens with the ring
        float inner = Math.max(0f, rad - width);
        // Height is capped at 2.4. Radius 10 gives 1.4, which halves as the fade reaches zero.
        float height = Math.min(2.4f, 0.6f + r.radius() * 0.08f) * (0.5f + 0.5f * fade);
        int seg = low ? 32 : 72;
        double x = r.x() - cam.x, y = r.y() + 0.12 - cam.y, z = r.z() - cam.z;
        // Any real cone cosine is at least -1, so a value of -1.5 or lower marks a full ring. With
        // cos = -1 every segment passes the filter anyway.
        boolean arc = r.cos() > -1.5f;
        for (int i = 0; i < seg; i++) {
            float a0 = i * net.minecraft.util.Mth.TWO_PI / seg;
            float a1 = (i + 1) * net.minecraft.util.Mth.TWO_PI / seg;
            if (arc) { // facing filter: drop segments outside the cone
                float mid = (a0 + a1) * 0.5f;
                // This is the cosine of the angle to the facing only when (dx, dz) is a unit
                // vector.
                if (net.minecraft.util.Mth.cos(mid) * r.dx()
                        + net.minecraft.util.Mth.sin(mid) * r.dz() < r.cos()) continue;
            }
            float c0 = net.minecraft.util.Mth.cos(a0), s0 = net.minecraft.util.Mth.sin(a0);
            float c1 = net.minecraft.util.Mth.cos(a1), s1 = net.minecraft.util.Mth.sin(a1);
            // Flat band: transparent at the inner edge, bright at the front.
            vertex(vc, m, x + c0 * inner, y, z + s0 * inner, cr, cg, cb, 0f);
            vertex(vc, m, x + c1 * inner, y, z + s1 * inner, cr, cg, cb, 0f);
            vertex(vc, m, x + c1 * rad,   y, z + s1 * rad,   cr, cg, cb, a * 0.9f);
            vertex(vc, m, x + c0 * rad,   y, z + s0 * rad,   cr, cg, cb, a * 0.9f);
            // Wall: rises from the front edge, fading upward.
            vertex(vc, m, x + c0 * rad, y, z + s0 * rad, cr, cg, cb, a * 0.55f);
            vertex(vc, m, x + c1 * rad, y, z + s1 * rad, cr, cg, cb, a * 0.55f);
            vertex(vc, m, x + c1 * rad * 0.97, y + height, z + s1 * rad * 0.97, cr, cg, cb, 0f);
            vertex(vc, m, x + c0 * rad * 0.97, y + height, z + s0 * rad * 0.97, cr, cg, cb, 0f);
        }
    }

    /** A ground crack that snaps open hot and fades out over its lifetime.
     *  A furrow is one seam along its heading; otherwise spokes radiate from
     *  the center. LOW: fewer spokes and no branches. */
    private static void fissure(Matrix4f m, com.mojang.blaze3d.vertex.VertexConsumer vc,
                                MovesFx.Fissure f, long now, Vec3 cam, boolean low) {
        float t = (now - f.since()) / (float) FISSURE_MS;
        if (t >= 1f) return;
        // Fully open at 6% of its life (168 ms). Hot until 12% (336 ms).
        float open = net.minecraft.util.Mth.clamp(t / 0.06f, 0f, 1f); // snap-open
        float hot = Math.max(0f, 1f - t / 0.12f); // hot for the first 12% of its life
        // The squared falloff is scaled by 0.5 to 1.0. The seed offsets the sputter phase so
        // fissures do not flicker in step.
        float a = (1f - t) * (1f - t) * (0.75f + 0.25f * net.minecraft.util.Mth.sin(
                t * 40f + f.seed())); // quadratic settle + sputter
        // A one-element array is the mutable LCG state shared by crack(), its branches and rnd().
        // Seeding it from f.seed() gives the same crack shape every frame, so any change to the
        // order or number of rnd() calls reshapes every fissure.
        int[] rng = {f.seed() * 1103515245 + 12345};
        double ox = f.x() - cam.x, oy = f.y() + 0.04 - cam.y, oz = f.z() - cam.z;
        if (f.furrow()) {
            double ang = Math.atan2(f.dz(), f.dx());
            // Single seam along the fissure's heading.
            crack(m, vc, rng, ox, oy, oz, ang, f.size() * open, 0.32f, 0.25, low ? 0 : 5, a, hot);
        } else {
            // Spokes radiate with a little angular jitter, each may branch.
            int n = low ? 5 : 8;
            for (int i = 0; i < n; i++) {
                // Jitter moves each spoke by up to half the spacing between spokes.
                double ang = (i + 0.5 * rnd(rng)) * Math.PI * 2 / n;
                crack(m, vc, rng, ox, oy, oz, ang, (float) (f.size()
                        * (0.5 * (0.6 + 0.4 * rnd(rng))) * open),
                        0.26f, 0.5, low ? 0 : 2, a, hot);
            }
        }
    }

    /** Walks one jagged seam of six segments, each wandering off the previous
     *  heading and tapering from the root, with optional side branches. */
    private static void crack(Matrix4f m, com.mojang.blaze3d.vertex.VertexConsumer vc,
                              int[] rng, double x, double y, double z, double ang, float len,
                              float width, double jag, int branches, float a, float hot) {
        int seg = 6;
        double px = x, pz = z;
        float step = len / seg;
        // Seams shorter than 0.01 per step are not drawn, including the zero-length first frame
        // before the snap-open.
        for (int i = 0; i < seg && step > 0.01f; i++) {
            // The heading wanders by up to ±jag/2 per segment.
            ang += (rnd(rng) - 0.5f) * jag;
            double nx = px + Math.cos(ang) * step, nz = pz + Math.sin(ang) * step;
            // Width tapers linearly to zero at the tip.
            float w0 = width * (1f - (float) i / seg);
            float w1 = width * (1f - (float) (i + 1) / seg);
            seam(m, vc, px, y, pz, nx, nz, w0, w1, a, hot);
            // Each branch spends one from the budget. Branches are given 0, so recursion is only
            // one level deep.
            if (branches > 0 && rnd(rng) < 0.45) {
                branches--;
                // Branches leave at 0.6 to 1.1 radians to either side.
                double side = (rnd(rng) < 0.5 ? -1 : 1) * (0.6 + 0.5 * rnd(rng));
                crack(m, vc, rng, nx, y, nz, ang + side, len * 0.35f * (1f - (float) i / seg),
                        w1 * 0.8f, jag, 0, a * 0.85f, hot);
            }
            px = nx; pz = nz;
        }
    }

    /** One seam segment: a wide glow band fading linearly to zero at its
     *  edges, plus a bright core strip. The glow tint shifts with
     *  {@code hot}. */
    private static void seam(Matrix4f m, com.mojang.blaze3d.vertex.VertexConsumer vc,
                             double x0, double y, double z0, double x1, double z1,
                             float w0, float w1, float a, float hot) {
        double dx = x1 - x0, dz = z1 - z0, l = Math.sqrt(dx * dx + dz * dz);
        // A near-zero length would give a non-finite perpendicular.
        if (l < 1e-4) return;
        double nx = -dz / l, nz = dx / l; // perpendicular
        // hot = 1 gives white; hot = 0 gives the green tint (0.78, 1, 0.24).
        float cr = 0.78f + 0.22f * hot, cg = 1f, cb = 0.24f + 0.76f * hot;
        // Zero-alpha outer edges so the band fades out; wide rims.
        vertex(vc, m, x0 + nx * w0 * 2.2, y, z0 + nz * w0 * 2.2, cr, cg, cb, 0f);
        vertex(vc, m, x1 + nx * w1 * 2.2, y, z1 + nz * w1 * 2.2, cr, cg, cb, 0f);
        vertex(vc, m, x1, y, z1, cr, cg, cb, a * 0.45f);
        vertex(vc, m, x0, y, z0, cr, cg, cb, a * 0.45f);
        vertex(vc, m, x0, y, z0, cr, cg, cb, a * 0.45f);
        vertex(vc, m, x1, y, z1, cr, cg, cb, a * 0.45f);
        vertex(vc, m, x1 - nx * w1 * 2.2, y, z1 - nz * w1 * 2.2, cr, cg, cb, 0f);
        vertex(vc, m, x0 - nx * w0 * 2.2, y, z0 - nz * w0 * 2.2, cr, cg, cb, 0f);
        // Core strip: slightly raised, white-leaning, drawn over the glow.
        double cw = 0.45, h = 0.004f;
        vertex(vc, m, x0 + nx * w0 * cw, y + h, z0 + nz * w0 * cw, 1f, 1f, 0.85f, a);
        vertex(vc, m, x1 + nx * w1 * cw, y + h, z1 + nz * w1 * cw, 1f, 1f, 0.85f, a);
        vertex(vc, m, x1 - nx * w1 * cw, y + h, z1 - nz * w1 * cw, 1f, 1f, 0.85f, a);
        vertex(vc, m, x0 - nx * w0 * cw, y + h, z0 - nz * w0 * cw, 1f, 1f, 0.85f, a);
    }

    private static double rnd(int[] s) { // tiny deterministic LCG in [0,1]
        // Int overflow wraps in Java, which is what this LCG step relies on. Bits 8..23 are taken
        // and divided by 65535, so the result covers 0 to 1 inclusive.
        s[0] = s[0] * 1664525 + 1013904223;
        return ((s[0] >>> 8) & 0xFFFF) / 65535.0;
    }

    /** Stacked rings streaming off the front over a crisp white burst
     *  at the origin. */
    private static void clap(Matrix4f m, com.mojang.blaze3d.vertex.VertexConsumer vc,
                             MovesFx.Clap c, long now, Vec3 cam) {
        float t = (now - c.since()) / 50f; // ticks
        // For example, strength 1 lasts 14 ticks.
        float life = 10f + 4f * c.strength(); // strong claps linger
        if (t > life) return;
        float fade = 1f - t / life;
        Vec3 dir = new Vec3(c.dx(), 0, c.dz());
        // A zero heading falls back to +Z.
        dir = dir.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : dir.normalize();
        // Rings lie in the plane of u and up, so they face along dir.
        Vec3 u = new Vec3(-dir.z, 0, dir.x), up = new Vec3(0, 1, 0);
        // Strength 1 gives 5 rings, launched 1.2 ticks apart.
        int rings = 2 + Math.round(3f * c.strength()); // stacked ring count scales
        for (int k = 0; k < rings; k++) {
            float tk = t - k * 1.2f; // each ring launches a bit later
            if (tk < 0) continue;
            double along = (1.0 + tk * (1.4 + 1.2 * c.strength())) * c.size(); // travels forward
            float rad = (0.5f + tk * (0.35f + 0.45f * c.strength())) * c.size(); // expands
            // From the eighth ring on this goes negative, and vertex() clamps it to 0.
            float a = fade * (0.7f - 0.1f * k);
            Vec3 o = new Vec3(c.x() - cam.x, c.y() - cam.y, c.z() - cam.z).add(dir.scale(along));
            torus(m, vc, o, u, up, rad, 0.25f * c.size() + rad * 0.12f,
                    0.95f, 1.0f, 0.9f, a); // mint shockwave ring
        }
        // Bright impact flash at the source for the first ticks.
        if (t < 3f) {
            Vec3 o = new Vec3(c.x() - cam.x, c.y() - cam.y, c.z() - cam.z);
            float a = 1f - t / 3f;
            // Two crossed discs keep the flash visible from the side.
            disc(m, vc, o, u, up, (0.8f + 1.8f * c.strength()) * c.size(), 1f, 1f, 1f, a);
            disc(m, vc, o, dir, up, (0.8f + 1.8f * c.strength()) * c.size(), 1f, 1f, 1f, a);
        }
    }

    /** Transformation burst at the player's chest: light needles along
     *  random directions, expanding shells, and an origin bloom. The
     *  player's current form scale enlarges the whole set. */
    private static void burst(Matrix4f m, com.mojang.blaze3d.vertex.VertexConsumer vc,
                              Player p, int id, MovesFx.Burst b, long now, Vec3 cam,
                              float partial, boolean low) {
        float t = (now - b.since()) / 50f; // ticks
        // The larger of the stored size and the current form scale is used.
        float size = Math.max(b.size(), GammaForm.scale(p, partial) / 2.4f); // morphs catch up
        Vec3 c = p.getPosition(partial).add(0, 2.8 * size, 0).subtract(cam); // chest, size-aware
        float grow = net.minecraft.util.Mth.clamp(t / 5f, 0f, 1f); // needles launch fast
        // Full strength until 18 ticks, then zero at 46 ticks (2300 ms).
        float fade = t < 18f ? 1f : net.minecraft.util.Mth.clamp(1f - (t - 18f) / 28f, 0f, 1f);
        if (fade <= 0f) return;
        // Seeding from the id and start time keeps the needle directions stable across frames and
        // different per burst.
        net.minecraft.util.RandomSource r = net.minecraft.util.RandomSource.create(id * 31L + b.since());
        int shafts = low ? 10 : 18;
        float spin = t * 1.8f * net.minecraft.util.Mth.DEG_TO_RAD; // the whole starfield rotates slowly
        for (int i = 0; i < shafts; i++) {
            // Sphere directions biased upward so fewer point into the floor.
            double u = r.nextDouble() * 1.6 - 0.6; // up bias
            double a = r.nextDouble() * net.minecraft.util.Mth.TWO_PI + spin;
            // This horizontal radius makes d a unit vector.
            double s = Math.sqrt(1 - u * u);
            Vec3 d = new Vec3(s * Math.cos(a), u, s * Math.sin(a));
            float len = (10f + 14f * r.nextFloat()) * size * grow; // 10-24 blocks, scaled
            float wd = (0.25f + 0.5f * r.nextFloat()) * size;
            // The flicker ranges from 0.5 to 1.0, with the phase offset per needle.
            float flick = 0.75f + 0.25f * net.minecraft.util.Mth.sin(t * 1.7f + i * 2.3f);
            shaft(m, vc, c, d, len, wd, fade * flick);
        }
        // Push wave: two shells a few ticks apart.
        for (int k = 0; k < 2; k++) {
            // The second shell starts 4 ticks after the first, and each lives 18 ticks.
            float tk = t - k * 4f;
            if (tk < 0 || tk > 18f) continue;
            float rad = (1f + tk * 1.3f) * size;
            float a = (1f - tk / 18f) * 0.7f;
            Vec3 x = new Vec3(1, 0, 0), y = new Vec3(0, 1, 0), z = new Vec3(0, 0, 1);
            torus(m, vc, c, x, z, rad, 0.5f * size, 0.55f, 1f, 0.3f, a); // equator
            torus(m, vc, c, x, y, rad, 0.4f * size, 0.55f, 1f, 0.3f, a * 0.7f);
            torus(m, vc, c, z, y, rad, 0.4f * size, 0.55f, 1f, 0.3f, a * 0.7f);
        }
        // Origin bloom: three crossed sheets, young-through-mid life.
        if (t < 10f) {
            Vec3 u = new Vec3(1, 0, 0), v = new Vec3(0, 1, 0), w = new Vec3(0, 0, 1);
            float a = 1f - t / 10f;
            // The radius grows from 1.5 * size to 4.5 * size as grow goes from 0 to 1.
            disc(m, vc, c, u, v, 3f * size * (0.5f + grow), 0.85f, 1f, 0.6f, a);
            disc(m, vc, c, w, v, 3f * size * (0.5f + grow), 0.85f, 1f, 0.6f, a);
            disc(m, vc, c, u, w, 3f * size * (0.5f + grow), 0.85f, 1f, 0.6f, a);
        }
    }

    /** One light-needle: a streak from {@code o} of length {@code len} along
     *  {@code d}, pale at the root and fading to green at the tip. */
    private static void shaft(Matrix4f m, com.mojang.blaze3d.vertex.VertexConsumer vc,
                              Vec3 o, Vec3 d, float len, float wd, float a) {
        // A reference nearly parallel to d would make the cross product close to zero.
        Vec3 ref = Math.abs(d.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = d.cross(ref).normalize(), v = d.cross(u).normalize(); // side axes
        Vec3 tip = o.add(d.scale(len));
        // Two crossed thin spikes (+), visible from any angle without a full
        // prism.
        for (Vec3 side : new Vec3[]{u, v}) {
            // The root is 15% of the tip width, so each spike widens outward.
            Vec3 s0 = side.scale(wd * 0.15), s1 = side.scale(wd);
            vertex(vc, m, o.x - s0.x, o.y - s0.y, o.z - s0.z, 0.95f, 1f, 0.85f, a * 0.9f);
            vertex(vc, m, o.x + s0.x, o.y + s0.y, o.z + s0.z, 0.95f, 1f, 0.85f, a * 0.9f);
            vertex(vc, m, tip.x + s1.x, tip.y + s1.y, tip.z + s1.z, 0.35f, 1f, 0.15f, 0f);
            vertex(vc, m, tip.x - s1.x, tip.y - s1.y, tip.z - s1.z, 0.35f, 1f, 0.15f, 0f);
        }
    }

    /** Torus band as a cross-section ring sweep (inner fade / crest / outer
     *  fade). */
    private static void torus(Matrix4f m, com.mojang.blaze3d.vertex.VertexConsumer vc,
                              Vec3 o, Vec3 a, Vec3 b, float rad, float th,
                              float cr, float cg, float cb, float alpha) {
        int seg = 40;
        float in = Math.max(0f, rad - th), out = rad + th * 0.4f; // inner band, airier outer
        for (int i = 0; i < seg; i++) {
            float a0 = i * net.minecraft.util.Mth.TWO_PI / seg;
            float a1 = (i + 1) * net.minecraft.util.Mth.TWO_PI / seg;
            Vec3 d0 = a.scale(net.minecraft.util.Mth.cos(a0)).add(b.scale(net.minecraft.util.Mth.sin(a0)));
            Vec3 d1 = a.scale(net.minecraft.util.Mth.cos(a1)).add(b.scale(net.minecraft.util.Mth.sin(a1)));
            // In-band.
            vertex(vc, m, o.x + d0.x * in, o.y + d0.y * in, o.z + d0.z * in, cr, cg, cb, 0f);
            vertex(vc, m, o.x + d1.x * in, o.y + d1.y * in, o.z + d1.z * in, cr, cg, cb, 0f);
            vertex(vc, m, o.x + d1.x * rad, o.y + d1.y * rad, o.z + d1.z * rad, cr, cg, cb, alpha);
            vertex(vc, m, o.x + d0.x * rad, o.y + d0.y * rad, o.z + d0.z * rad, cr, cg, cb, alpha);
            // Out-band.
            vertex(vc, m, o.x + d0.x * rad, o.y + d0.y * rad, o.z + d0.z * rad, cr, cg, cb, alpha);
            vertex(vc, m, o.x + d1.x * rad, o.y + d1.y * rad, o.z + d1.z * rad, cr, cg, cb, alpha);
            vertex(vc, m, o.x + d1.x * out, o.y + d1.y * out, o.z + d1.z * out, cr, cg, cb, 0f);
            vertex(vc, m, o.x + d0.x * out, o.y + d0.y * out, o.z + d0.z * out, cr, cg, cb, 0f);
        }
    }

    private static void disc(Matrix4f m, com.mojang.blaze3d.vertex.VertexConsumer vc,
                             Vec3 o, Vec3 a, Vec3 b, float rad,
                             float cr, float cg, float cb, float alpha) {
        int seg = 24;
        for (int i = 0; i < seg; i++) {
            float a0 = i * net.minecraft.util.Mth.TWO_PI / seg;
            float a1 = (i + 1) * net.minecraft.util.Mth.TWO_PI / seg;
            Vec3 d0 = a.scale(net.minecraft.util.Mth.cos(a0) * rad).add(b.scale(net.minecraft.util.Mth.sin(a0) * rad));
            Vec3 d1 = a.scale(net.minecraft.util.Mth.cos(a1) * rad).add(b.scale(net.minecraft.util.Mth.sin(a1) * rad));
            vertex(vc, m, o.x, o.y, o.z, cr, cg, cb, alpha);
            // The doubled centre vertex turns each quad into a triangle of the fan.
            vertex(vc, m, o.x, o.y, o.z, cr, cg, cb, alpha);
            vertex(vc, m, o.x + d1.x, o.y + d1.y, o.z + d1.z, cr, cg, cb, 0f);
            vertex(vc, m, o.x + d0.x, o.y + d0.y, o.z + d0.z, cr, cg, cb, 0f);
        }
    }

    private static void vertex(com.mojang.blaze3d.vertex.VertexConsumer vc, Matrix4f m,
                               double x, double y, double z, float r, float g, float b, float a) {
        // Callers pass alphas outside 0..1, which are clamped here.
        vc.addVertex(m, (float) x, (float) y, (float) z).setColor(r, g, b,
                net.minecraft.util.Mth.clamp(a, 0f, 1f));
    }

    /**
     * Crack glow luminance (roughly 0..1) for the player. During the apex
     * transform, by action tick:
     *  - 0-12: nothing,
     *  - 12-24: sparse flickers,
     *  - 24-52: a pulse that quickens while the level climbs,
     *  - 52-70: full white,
     *  - then a fade toward 0.3 over 30 ticks with a slow flicker.
     * Outside the transform, apex players keep a faint breathing glow.
     */
    public static float crackGlow(Player p, float partial) {
        // The modulo keeps float precision. The timebase runs 0 to 2000 ticks and jumps back every
        // 100 s.
        float t = System.currentTimeMillis() % 100000L / 50f; // wall-clock idle timebase
        if (GammaActions.current(p) == BruteAction.APEX_TRANSFORM) {
            float at = GammaActions.ticks(p, partial);
            final float hunch = 12f, crack = 24f, arch = 52f;
            if (at < hunch) return 0f;
            // Only the short stretches where the sine is above 0.85 flash to 0.35.
            if (at < crack) return net.minecraft.util.Mth.sin(at * 2.7f) > 0.85f ? 0.35f : 0.05f;
            if (at < arch) {
                float k = (at - crack) / (arch - crack);
                // The rate rises from 0.25 to 1.35 across the phase.
                float rate = 0.25f + 1.1f * k * k; // beats quicken
                float pulse = 0.5f + 0.5f * net.minecraft.util.Mth.sin(at * rate * 2f);
                // The start peaks at 0.44 and the end at 1.1 before clamping.
                return net.minecraft.util.Mth.clamp(0.3f + 0.45f * k + 0.35f * pulse * (0.4f + 0.6f * k), 0f, 1f);
            }
            if (at < arch + 18f) return 1f; // WHITE at the switch
            float k = net.minecraft.util.Mth.clamp((at - arch - 18f) / 30f, 0f, 1f); // then seep out
            // This is not clamped here and can reach 1.08.
            return net.minecraft.util.Mth.lerp(k, 1f, 0.3f) + 0.08f * net.minecraft.util.Mth.sin(t * 0.6f);
        }
        if (com.melmelix.gamma.GammaForm.isApex(p)) {
            // The id offsets the phase so apex players breathe out of step. Range 0.10 to 0.34.
            return 0.22f + 0.12f * net.minecraft.util.Mth.sin(t * 0.25f + p.getId());
        }
        return 0f;
    }

    /**
     * Draws the cracks texture over the brute model as a full-bright eyes()
     * pass tinted by {@link #crackGlow}; above 0.75 a slightly enlarged
     * second pass adds extra glow. Skipped during the shadow pass.
     */
    public static void cracks(Player p, GammaBruteModel model,
                              com.mojang.blaze3d.vertex.PoseStack pose,
                              net.minecraft.client.renderer.MultiBufferSource buffer,
                              float partial) {
        // Not drawn into the shader pack's shadow pass.
        if (com.melmelix.client.ShaderCompat.shadowPass()) return;
        float k = crackGlow(p, partial);
        if (k <= 0.01f) return;
        // Clamped because crackGlow can exceed 1.
        int v = Math.round(net.minecraft.util.Mth.clamp(k, 0f, 1f) * 255f);
        int colour = 0xFF000000 | (v << 16) | (v << 8) | v; // grey level follows the glow
        model.renderToBuffer(pose,
                buffer.getBuffer(RenderType.eyes(CRACKS)),
                FULL_BRIGHT, OverlayTexture.NO_OVERLAY, colour);
        if (k > 0.75f) { // extra glow near full brightness
            // Push and pop keep the enlarged scale out of the caller's pose.
            pose.pushPose();
            pose.scale(1.02f, 1.01f, 1.02f); // slightly larger so it sits over the first pass
            // Reaches 200 at k = 1 and is capped at 255 for larger values.
            int h = Math.min(255, Math.round((k - 0.75f) * 4f * 200f));
            model.renderToBuffer(pose,
                    buffer.getBuffer(RenderType.eyes(CRACKS)),
                    FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    0xFF000000 | (h << 16) | (h << 8) | h);
            pose.popPose();
        }
    }
}
