package com.melmelix.mystic.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.mystic.MysticConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;

/**
 * Draws the spellbook on the HUD: a 3D book model ({@link SpellbookModel})
 * rendered offscreen and composited onto the screen. The low-performance mode
 * (and any failure) keeps the flat screen-space book.
 */
public class SpellbookHud implements LayeredDraw.Layer {
    private static final ResourceLocation PANEL = MelmeLixMod.id("textures/gui/mystic/grimoire.png");

    // ── the panel: a share of the screen height ─────────────────────────
    static final float HEIGHT_SHARE = 0.70f;
    static final float WIDTH_SHARE = 0.46f;
    static final float ASPECT = 0.8f;
    // ── the camera: the hand's field of view ────────────────────────────
    static final float FOV = (float) Math.toRadians(30.0);
    // ── the carry: distance and base angles; bob and tilt are config
    // settings read live in modelMatrix ────────────────────────────────
    static final float DIST = 3.9f;
    static final float YAW = (float) Math.toRadians(22.0);
    static final float ROLL = (float) Math.toRadians(-7.0);

    private static final Logger LOGGER = LogUtils.getLogger();
    private static TextureTarget pagesTarget;  // the leaves: 2×2 spreads
    private static TextureTarget bookTarget;   // the whole book, alpha-composited
    private static final SpellbookModel MODEL = new SpellbookModel();
    private static boolean failed; // one faulty frame disables the 3D rig until release()

    /** Frees the offscreen spreads (resolution change, close); they recreate lazily. */
    static void release() {
        // only on the render thread; GL targets must be freed there
        if (!com.mojang.blaze3d.systems.RenderSystem.isOnRenderThread()) return;
        if (pagesTarget != null) { pagesTarget.destroyBuffers(); pagesTarget = null; }
        if (bookTarget != null) { bookTarget.destroyBuffers(); bookTarget = null; }
        // Clearing the flag lets the next frame try the 3D rig again with fresh targets.
        failed = false; // give the 3D rig another chance
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui || !SpellbookClient.visible()) return;
        // the grimoire screen shows the book itself
        if (mc.screen instanceof GrimoireScreen) return;
        float pt = delta.getGameTimeDeltaPartialTick(false);
        float open = SpellbookClient.open(pt);
        if (open <= 0.001f) return;
        // the book is shown in the world: only its pages texture is rendered
        // here, plus the key hints
        if (SpellbookWorld.ownInWorld()) {
            if (!LowPerf.on() && !failed) {
                try {
                    // flush pending GUI draws before switching framebuffers
                    g.flush();
                    // ps is fixed at 3 here, which gives a 960×1176 target whatever the screen
                    // size.
                    renderPages(mc, 3);
                } catch (RuntimeException e) {
                    failed = true;
                    LOGGER.warn("Infinity Bound: the spellbook's pages could not be drawn", e);
                    // A throw can leave an offscreen target bound, so the screen target is rebound
                    // before any later draws.
                    mc.getMainRenderTarget().bindWrite(true);
                }
            }
            int gw = g.guiWidth(), gh = g.guiHeight();
            hints(g, mc.font, gw - 40f, gh - 60f, open);
            return;
        }
        int gw = g.guiWidth(), gh = g.guiHeight();
        float scale = (float) MysticConfig.get(MysticConfig.BOOK_SCALE);
        // The width is capped by both screen dimensions. For example, gw = 480, gh = 270 and scale
        // 1 give min(220.8, 236.25) = 220.8, so rw = 220.8 and rh = 176.6.
        float rw = scale * Math.min(gw * WIDTH_SHARE, gh * HEIGHT_SHARE / ASPECT);
        float rh = rw * ASPECT;
        // keep clear of the lower right corner when the book stands tall
        float cornerBand = gh * 0.5f + 70f;
        // The inset is 34 px when the book's top, (gh − 0.8·rh), falls below half the height plus
        // 70, which keeps the book clear of the corner.
        float inset = (gh - rh * 0.8f) < cornerBand ? 34f : 0f;
        float x1 = gw - inset + rw * 0.035f + (float) MysticConfig.get(MysticConfig.BOOK_OFFSET_X);
        float y1 = gh + rh * 0.10f + (float) MysticConfig.get(MysticConfig.BOOK_OFFSET_Y);
        // The rise reaches 1 once open ≥ 0.6, and from then on the panel sits at its final y.
        float rise = smooth(Math.min(1, open / 0.6f)); // rises over the first 0.6 of opening
        y1 += (1 - rise) * rh * 0.80f; // from below the bottom edge
        float x0 = x1 - rw, y0 = y1 - rh;
        float time = (SpellbookClient.age + pt) / 20f;
        // The 3D rig, unless low-performance mode, the config (or a prior
        // failure) forces the flat screen-space book below.
        boolean flat = LowPerf.on() || MysticConfig.get(MysticConfig.BOOK_FLAT) || failed;
        if (!flat) {
            try {
                draw3d(g, mc, x0, y0, rw, rh, open, pt, time);
            } catch (RuntimeException e) {
                // The failed flag is cleared only by release(). Until then every frame takes the
                // flat path instead of throwing again.
                failed = true; // one fault in the chain disables the rig until release()
                LOGGER.warn("Infinity Bound: the 3D spellbook could not be drawn; using the flat book", e);
                mc.getMainRenderTarget().bindWrite(true);
            }
        } else {
            drawFlat(g, mc, x0, y0, rw, rh, open, pt);
        }
        hints(g, mc.font, x1 - rw * 0.06f, y0 + rh * (flat ? 0.10f : 0.045f), open);
    }

    private static float smooth(float v) {
        v = Mth.clamp(v, 0, 1);
        // This is the smoothstep curve 3v² − 2v³ on the clamped input. It gives 0 → 0, 0.5 → 0.5
        // and 1 → 1, with zero slope at both ends.
        return v * v * (3 - 2 * v);
    }

    private static SpellbookClient.View slotView(int slot) {
        SpellbookClient.View from = SpellbookClient.flipFrom();
        // Slots 2 and 3 hold the view being turned from. Without a turn they fall back to the
        // current view, although leaves() draws them only while turning.
        return slot >= 2 && from != null ? from : SpellbookClient.view();
    }

    /** The pages texture's GL id, or -1 when there is none or the rig failed. */
    static int pagesTextureId() {
        // After a failure this returns −1, so no caller samples a texture whose contents may be
        // half-drawn.
        return pagesTarget != null && !failed ? pagesTarget.getColorTextureId() : -1;
    }

    /** Renders the leaves into the pages texture at {@code ps} texels per GUI
     *  pixel, then restores the screen target and render state. */
    private static void renderPages(Minecraft mc, int ps) {
        // The texture size is fixed by ps. For example, ps = 3 gives a 960×1176 target, which is
        // reallocated only when ps changes.
        int pw = 320 * ps;
        int ph = 392 * ps;
        if (pagesTarget == null) {
            pagesTarget = new TextureTarget(pw, ph, false, Minecraft.ON_OSX);
            pagesTarget.setFilterMode(GL11.GL_LINEAR);
        } else if (pagesTarget.width != pw || pagesTarget.height != ph) {
            pagesTarget.resize(pw, ph, Minecraft.ON_OSX);
            pagesTarget.setFilterMode(GL11.GL_LINEAR);
        }
        Matrix4f oldProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting oldSort = RenderSystem.getVertexSorting();
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        try {
            leaves(mc, mv);
        } finally {
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProj, oldSort);
            mc.getMainRenderTarget().bindWrite(true);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.colorMask(true, true, true, true);
        }
    }

    /** Draws the leaves' faces into the pages texture, then forces its alpha
     *  channel to opaque. */
    private static void leaves(Minecraft mc, Matrix4fStack mv) {
        // The leaves: a 2×2 spread of pages. The top row is the current view;
        // the bottom row, the view being turned from, only draws during a turn.
        pagesTarget.setClearColor(0, 0, 0, 0);
        pagesTarget.clear(Minecraft.ON_OSX);
        pagesTarget.bindWrite(true);
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0, 320, 392, 0, 1000, 21000), VertexSorting.ORTHOGRAPHIC_Z);
        mv.translation(0, 0, -11000);
        RenderSystem.applyModelViewMatrix();
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        GuiGraphics pg = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        boolean turning = SpellbookClient.flipFrom() != null;
        for (int slot = 0; slot < (turning ? 4 : 2); slot++) {
            pg.pose().pushPose();
            // The slots map to page offsets of 160×196: slot 0 at (0,0), 1 at (160,0), 2 at
            // (0,196) and 3 at (160,196). Odd slots are right-hand pages, and slots 2 and 3 are
            // the bottom row.
            pg.pose().translate((slot & 1) * 160, (slot >> 1) * 196, 0);
            SpellbookPages.draw(pg, mc.font, slotView(slot), (slot & 1) == 0, true);
            pg.pose().popPose();
        }
        pg.flush();
        // Write full alpha over the whole texture; the RGB planes stay masked.
        RenderSystem.colorMask(false, false, false, true);
        RenderSystem.disableBlend();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        BufferBuilder ab = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        float aw = 320;
        float ah = 392;
        ab.addVertex(0, ah, 0).setColor(255, 255, 255, 255);
        ab.addVertex(aw, ah, 0).setColor(255, 255, 255, 255);
        ab.addVertex(aw, 0, 0).setColor(255, 255, 255, 255);
        ab.addVertex(0, 0, 0).setColor(255, 255, 255, 255);
        BufferUploader.drawWithShader(ab.buildOrThrow());
        RenderSystem.colorMask(true, true, true, true);
    }

    private static void draw3d(GuiGraphics g, Minecraft mc, float x0, float y0, float rw, float rh, float open, float pt, float time) {
        // physical-pixel footprint of the panel at the current GUI scale
        double gs = mc.getWindow().getGuiScale();
        // A floor of 32 keeps the offscreen target from being empty or degenerate when the panel
        // is tiny.
        int fw = Math.max(32, (int) Math.round(rw * gs));
        int fh = Math.max(32, (int) Math.round(rh * gs));
        // Roughly 0.4 texel per page pixel per physical pixel, clamped to 2..4. For example, fw =
        // 800 gives ceil(2.0) = 2, fw = 1200 gives 3, and fw = 2000 gives 4.
        int ps = Mth.clamp((int) Math.ceil(fw * 0.40f / 160f), 2, 4); // pages texture scale, 2..4
        int pw = 320 * ps, ph = 392 * ps;
        // flush pending GUI draws before the framebuffer is switched
        g.flush();
        // (re)allocate the two offscreen targets to the current footprint
        if (pagesTarget == null) {
            pagesTarget = new TextureTarget(pw, ph, false, Minecraft.ON_OSX);
            pagesTarget.setFilterMode(GL11.GL_LINEAR);
        } else if (pagesTarget.width != pw || pagesTarget.height != ph) {
            pagesTarget.resize(pw, ph, Minecraft.ON_OSX);
            pagesTarget.setFilterMode(GL11.GL_LINEAR);
        }
        if (bookTarget == null) {
            bookTarget = new TextureTarget(fw, fh, true, Minecraft.ON_OSX);
        } else if (bookTarget.width != fw || bookTarget.height != fh) {
            bookTarget.resize(fw, fh, Minecraft.ON_OSX);
        }
        RenderTarget main = mc.getMainRenderTarget();
        // Save the outer projection and model-view; both are restored after
        // the offscreen passes.
        Matrix4f oldProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting oldSort = RenderSystem.getVertexSorting();
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        try {
            leaves(mc, mv);

            // ── pass 2: the model, double-sided and depth-buffered ──────────
            boolean turning = SpellbookClient.flipFrom() != null;
            // The value stays 0 until open reaches 0.25 and reaches 1 at open = 1. For example,
            // open = 0.625 gives a raw value of 0.5, which smooths to 0.5.
            float bookOpen = smooth((open - 0.25f) / 0.75f); // the sheet fan follows the flattening
            float flip = turning ? SpellbookClient.flip(pt) : -1;
            boolean forward = SpellbookClient.flipDir() > 0;
            MODEL.build(modelMatrix(open, bookOpen, pt, time), bookOpen, thicknessAt(flip),
                    flip, forward, time);
            bookTarget.setClearColor(0, 0, 0, 0);
            bookTarget.clear(Minecraft.ON_OSX);
            bookTarget.bindWrite(true);
            RenderSystem.setProjectionMatrix(
                    new Matrix4f().perspective(FOV, (float) fw / fh, 0.5f, 40f),
                    VertexSorting.DISTANCE_TO_ORIGIN);
            mv.identity();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            // Depth writes are enabled explicitly, because earlier GUI state may have turned them
            // off. Culling is disabled below so that the back faces of the leaves show.
            RenderSystem.depthMask(true);
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.setShaderTexture(0, SpellbookPages.SHEET);
            drawMesh(MODEL.sheet);
            RenderSystem.setShaderTexture(0, pagesTarget.getColorTextureId());
            drawMesh(MODEL.pages);
            RenderSystem.enableCull();
        } finally {
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProj, oldSort);
            main.bindWrite(true);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.colorMask(true, true, true, true);
        }

        // ── pass 3: the halo, the finished book, then ember motes ──
        float a = Mth.clamp(open / 0.35f, 0, 1); // fades in over the first 0.35 of opening
        halo(g, x0 + rw * 0.50f, y0 + rh * 0.60f, rw * 0.52f, rh * 0.40f, a * (0.30f + 0.05f * Mth.sin(time * 2.1f)));
        Matrix4f pose = g.pose().last().pose();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, bookTarget.getColorTextureId());
        RenderSystem.enableBlend();
        // The book target is cleared to 0,0,0,0 and is written already premultiplied, so the
        // source factor is ONE rather than SRC_ALPHA. Using SRC_ALPHA would multiply by alpha a
        // second time and darken the anti-aliased edges.
        RenderSystem.blendFunc(
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // c goes into all four channels, so colour and alpha fade together as premultiplied output
        // requires. For example, a = 0.5 gives c = 128, which draws the book at half strength.
        int c = Math.round(a * 255);
        BufferBuilder bb = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // The framebuffer texture has its origin at the bottom left, so v = 0 sits on the bottom
        // screen edge. Swapping the v values would draw the book upside down.
        bb.addVertex(pose, x0, y0 + rh, 0).setUv(0, 0).setColor(c, c, c, c);
        bb.addVertex(pose, x0 + rw, y0 + rh, 0).setUv(1, 0).setColor(c, c, c, c);
        bb.addVertex(pose, x0 + rw, y0, 0).setUv(1, 1).setColor(c, c, c, c);
        bb.addVertex(pose, x0, y0, 0).setUv(0, 1).setColor(c, c, c, c);
        BufferUploader.drawWithShader(bb.buildOrThrow());
        RenderSystem.defaultBlendFunc();
        embers(g, x0, y0, rw, rh, time, a);
    }

    /** The book's thickness at the current folio, blended during a turn;
     *  {@code flip < 0} means no turn. */
    private static float thicknessAt(float flip) {
        // The floor of 1 avoids a division by zero. The thickness is the folio's share of the last
        // folio, in 0..1 when the folio lies within range.
        float last = Math.max(1, SpellbookClient.lastFolio());
        float to = SpellbookClient.view().folio() / last;
        SpellbookClient.View from = SpellbookClient.flipFrom();
        // With no turn in progress the thickness is the current view's share alone. During a turn
        // it blends from the old view's share to the new one along the smoothed flip.
        if (from == null || flip < 0) return to;
        return Mth.lerp(smooth(flip), from.folio() / last, to);
    }

    // ── the rig ────────────────────────────────────────────────────────────

    /** Book space into the view: {@link #DIST} ahead of the eye, rolled and
     *  yawed toward the holding hand (mirrored for a left-handed holder),
     *  pitched by the configured tilt, with a live idle bob and the kick. While
     *  opening the book swings in from the side and grows; the sheets slide
     *  toward the spine as it opens. */
    static Matrix4f modelMatrix(float open, float bookOpen, float pt, float time) {
        float bob = (float) MysticConfig.get(MysticConfig.BOOK_BOB); // always-on idle sway, tuned live
        float kick = SpellbookClient.kick(pt);
        // in is 1 when closed and 0 once open ≥ 0.8. It drives the swing-in terms, 0.5 rad of roll
        // and −2.2 rad of yaw.
        float in = 1 - smooth(Math.min(1, open / 0.8f));
        float side = handSide();
        Matrix4f m = new Matrix4f();
        m.translate(side * 0.020f * kick, 0.035f * bob * Mth.sin(time * 1.15f)
                - 0.02f * Math.abs(kick), -DIST); // bob amplitude tunable live
        m.rotateZ(side * (ROLL + bob * 0.010f * Mth.sin(time * 0.83f + 1) + 0.5f * in));
        m.rotateY(side * (YAW + bob * 0.022f * Mth.sin(time * 0.52f + 2) - 2.2f * in));
        m.rotateX(pitch() + bob * 0.014f * Mth.sin(time * 0.67f) + 0.020f * kick);
        // The book scales from 0.8 when closed to 1.0 when fully open.
        float s = 0.80f + 0.20f * smooth(open); // grows to full size as the book opens
        m.scale(s);
        m.translate(-(1 - bookOpen) * 0.5f, 0, 0); // the sheet fan slides its roots under the spine
        return m;
    }

    static float pitch() {
        return (float) Math.toRadians(-MysticConfig.get(MysticConfig.BOOK_TILT)); // tilt magnitude read live (tunable)
    }

    /** +1 when the player's main arm is the left one, else -1. The yaw/roll
     *  terms in {@link #modelMatrix} are mirrored by it. */
    static float handSide() {
        Minecraft mc = Minecraft.getInstance();
        // A right arm, or no player, gives −1.
        return mc.player != null && mc.player.getMainArm() == HumanoidArm.LEFT
                ? 1f : -1f;
    }

    /** Draws a mesh of packed vertices (position, uv, color: 8 floats each)
     *  as quads. */
    private static void drawMesh(SpellbookModel.Mesh mesh) {
        // n counts floats rather than vertices: each vertex uses 8 floats, so one quad uses 32.
        if (mesh.n == 0) return;
        BufferBuilder bb = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        float[] d = mesh.d;
        for (int i = 0; i < mesh.n; i += 8) {
            bb.addVertex(d[i], d[i + 1], d[i + 2]).setUv(d[i + 3], d[i + 4])
                    .setColor(Math.min(1, d[i + 5]), Math.min(1, d[i + 6]), Math.min(1, d[i + 7]), 1f);
        }
        // The result is checked for null rather than built with buildOrThrow.
        MeshData md = bb.build();
        if (md != null) BufferUploader.drawWithShader(md);
    }

    /** A glow sprite from the sheet texture, drawn additively behind the book. */
    private static void halo(GuiGraphics g, float cx, float cy, float rx, float ry, float alpha) {
        // Below about one 255th of alpha there is nothing visible to draw.
        if (alpha <= 0.004f) return;
        Matrix4f pose = g.pose().last().pose();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, SpellbookPages.SHEET);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        int a = Math.round(Mth.clamp(alpha, 0, 1) * 255);
        // The halo sprite is a 16×16 cell at (112, 110) in a 128-pixel sheet.
        float u0 = 112f / 128f, u1 = 1f, v0 = 110f / 128f, v1 = 126f / 128f;
        BufferBuilder bb = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        bb.addVertex(pose, cx - rx, cy + ry, 0).setUv(u0, v1).setColor(255, 255, 255, a);
        bb.addVertex(pose, cx + rx, cy + ry, 0).setUv(u1, v1).setColor(255, 255, 255, a);
        bb.addVertex(pose, cx + rx, cy - ry, 0).setUv(u1, v0).setColor(255, 255, 255, a);
        bb.addVertex(pose, cx - rx, cy - ry, 0).setUv(u0, v0).setColor(255, 255, 255, a);
        BufferUploader.drawWithShader(bb.buildOrThrow());
        RenderSystem.defaultBlendFunc();
    }

    /** Procedural embers drifting up over the book in amber shades; their
     *  brightness follows {@code alpha}. */
    private static void embers(GuiGraphics g, float x0, float y0, float rw, float rh, float time, float alpha) {
        int n = 9;
        for (int i = 0; i < n; i++) {
            float seed = i * 0.6180339f;
            // With positive time, life cycles through 0..1. Each ember rises at one of three
            // speeds, chosen by i % 3, and is offset by a golden-ratio seed.
            float life = (time * (0.16f + 0.05f * (i % 3)) + seed) % 1f; // rise cycle
            float fx = (seed * 7.31f) % 1f;                              // horizontal station
            float x = x0 + rw * (0.12f + 0.76f * fx) + Mth.sin(time * 1.3f + i * 2.1f) * rw * 0.012f;
            float y = y0 + rh * (0.78f - 0.55f * life - 0.18f * fx);     // bottom band, rising
            // Because sin(life·π) is 0 at both ends of the cycle and peaks at 0.5, the wrap from
            // top back to bottom is never visible.
            float a = alpha * Mth.sin(life * Mth.PI) * 0.85f;            // fade in/out mid-flight
            if (a < 0.05f) continue;
            int col = life < 0.35f ? 0xFFE9A0
                    : (life < 0.7f ? 0xFFA63A : 0xF07A1C); // smolder → cool to ember-red
            int size = (i % 4 == 0) ? 2 : 1;
            int xi = Math.round(x), yi = Math.round(y);
            // The alpha goes into the top byte and the RGB colour into the low 24 bits.
            g.fill(xi, yi, xi + size, yi + size, (Math.round(a * 255) << 24) | col);
        }
    }

    /** The flat book for low-performance mode, the config or a 3D failure:
     *  fitted to the panel rect in screen space, with a sliding strip during
     *  a turn. */
    private static void drawFlat(GuiGraphics g, Minecraft mc, float x0, float y0, float rw, float rh, float open, float pt) {
        // bitmap metrics fixed: one uniform scale onto the panel
        float k = rw * 0.94f / 320f;
        float px = x0 + rw - 320f * k - rw * 0.05f;
        float py = y0 + rh * 0.90f - 200f * k - 3f;
        g.pose().pushPose();
        g.pose().translate(px, py, 0);
        g.pose().scale(k, k, 1);
        g.blit(PANEL, 0, 0, 0, 0, 320, 200, 320, 200);
        SpellbookClient.View from = SpellbookClient.flipFrom();
        // With no turn, flip is 1 and every leaf is lit with the current view.
        float flip = from == null ? 1 : SpellbookClient.flip(pt);
        boolean forward = SpellbookClient.flipDir() > 0;
        // sweep runs from 0 at the spine side to 1 at the edge in either turn direction. The strip
        // then moves from x = 26 to x = 294.
        float sweep = forward ? 1 - flip : flip; // paper x, spine to edge
        // both leaves at 26/172, 22 px from the top band
        float v = 0.7625f;
        for (int leaf = 0; leaf < 2; leaf++) {
            // a leaf shows the new view once the turn has passed it
            boolean lit = from == null
                    || (forward ? (leaf == 1 ? flip > 0.25f : flip > 0.75f)
                                : (leaf == 0 ? flip > 0.25f : flip > 0.75f));
            g.pose().pushPose();
            g.pose().translate(leaf == 0 ? 26f : 172f, 22f, 0);
            g.pose().scale(v, v, 1);
            SpellbookPages.draw(g, mc.font, lit ? SpellbookClient.view() : from, leaf == 0, false);
            g.pose().popPose();
        }
        if (from != null) { // the turning page: a wide shadow and a narrow band
            int sx = Math.round(26f + sweep * (294f - 26f));
            g.fill(sx - 10, 20, sx + 10, 174, 0x38301808);
            g.fill(sx - 3, 20, sx + 3, 174, 0x50301808);
        }
        g.pose().popPose();
    }

    /** The key hints; they fade out after each key press. */
    private static void hints(GuiGraphics g, Font font, float right, float y, float open) {
        if (!MysticConfig.get(MysticConfig.BOOK_KEY_HINTS) || !SpellbookClient.out()) return;
        int since = SpellbookClient.age - SpellbookClient.lastKey;
        // fade by the key's age; shown only once the book is mostly open
        float a = Mth.clamp((200 - since) / 40f, 0, 1)
                * Mth.clamp((open - 0.6f) / 0.4f, 0, 1);
        if (a < 0.06f) return;
        Component text = Component.translatable("spellbook.melmelix.hint",
                SpellbookClient.keyName(SpellbookClient.KEY_UP),
                SpellbookClient.keyName(SpellbookClient.KEY_DOWN),
                SpellbookClient.keyName(SpellbookClient.KEY_LEFT),
                SpellbookClient.keyName(SpellbookClient.KEY_RIGHT),
                SpellbookClient.keyName(SpellbookClient.KEY_SELECT),
                SpellbookClient.keyName(SpellbookClient.KEY_BACK));
        int w = font.width(text);
        g.pose().pushPose();
        g.pose().translate(right, y, 0);
        g.pose().scale(0.75f, 0.75f, 1);
        int alpha = Math.round(a * 255);
        // The background uses half the text alpha, so it stays fainter than the text throughout
        // the fade.
        g.fill(-w - 4, -2, 4, 10, (Math.round(a * 0x80) << 24) | 0x100804);
        g.drawString(font, text, -w, 0, (alpha << 24) | 0xE0B070, false);
        g.pose().popPose();
    }
}
