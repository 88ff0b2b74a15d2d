/*
 * Draws full-screen GUI effects after the HUD renders while any stare is tracked. onGui hands the
 * local player's own Penance to penance first. It then folds every other non-Penance stare into
 * three strengths (dark, bars and flash), keeping the maximum of each, and paints them over the
 * top. penance renders the vision through a GuiCanvas, which batches textured quads between begin
 * and end and can switch to a private depth pass for 3D actors. The canvas must be ended and its
 * actor pass closed before the GUI state is restored.
 */
package com.melmelix.rider.judgement.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.rider.judgement.JudgementConfig;
import com.melmelix.rider.judgement.PenanceTimeline;
import com.melmelix.rider.judgement.StareTimeline;
import com.melmelix.rider.zarathos.ZarathosPalette;
import com.melmelix.rider.zarathos.client.ZarathosTex;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Screen effects for the stare and the Penance: darkened edges, letterbox bars and a
 * warm flash, plus the Penance vision for the local player.
 */
public final class StareOverlay {
    private StareOverlay() {}

    static void onGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        // Nothing is drawn unless a player and a level exist and at least one stare is tracked.
        if (me == null || mc.level == null || !StareClient.any()) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();

        // ---- the local player's own Penance, if any ----
        StareClient.Stare mine = PenanceClient.stare();
        // The Penance is drawn before the fills below, so the dark, bars and flash layers land on
        // top of it.
        if (mine != null)
            penance(g, mc, mine, PenanceClient.role(), partial, w, h);

        // Each strength only grows through Math.max, so the strongest stare wins instead of
        // stacking; darkRgb switches to a redder tint when the player is a victim.
        float flash = 0f, dark = 0f, bars = 0f;
        int darkRgb = 0x140604;

        for (StareClient.Stare s : StareClient.all()) {
            // Stares whose caster is no longer tracked are skipped, and so are Penance stares.
            if (StareClient.of(s.caster) == null || s.penance()) continue; // the Penance draws itself
            float t = s.u(partial);
            float f = s.fade(partial);
            float fl = StareTimeline.flash(t, s.length) * f;
            if (s.caster == me.getId()) {
                bars = Math.max(bars, StareTimeline.camera(t) * f);
                dark = Math.max(dark, 0.28f * StareTimeline.dim(t) * f);
                flash = Math.max(flash, 0.85f * fl);
            } else if (s.victim == me.getId()) {
                dark = Math.max(dark, (0.25f + 0.30f * StareTimeline.eyes(t)) * StareTimeline.reach(t) * f
                        * (t < 0.8f ? 1f : 0f));
                darkRgb = 0x200402;
                flash = Math.max(flash, 0.95f * fl);
            } else if (fl > 0f) {
                Entity v = s.victimEntity();
                double d = v == null ? 99 : v.distanceTo(me);
                flash = Math.max(flash, 0.5f * (float) Math.max(0, 1.0 - d / 20.0) * fl);
            }
        }

        if (dark > 0.01f) {
            int a = Mth.clamp((int) (dark * 255), 0, 255);
            g.fill(0, 0, w, h, (a / 2) << 24 | darkRgb);
            // Band thickness is a tenth of the screen height, with a floor of 4 pixels.
            int edge = Math.max(4, h / 10);
            // The three nested bands are edge, 2/3 and 1/3 thick with alpha a/4, a/2 and 3a/4, so
            // overlap deepens toward the border; with h = 240 and a = 255 that is 24/16/8 px at
            // 63/127/191. Side fills span e to h - e so corners are not filled twice in one pass.
            for (int i = 0; i < 3; i++) {
                int e = edge * (3 - i) / 3;
                int col = Mth.clamp(a * (i + 1) / 4, 0, 255) << 24 | darkRgb;
                g.fill(0, 0, w, e, col);
                g.fill(0, h - e, w, h, col);
                g.fill(0, e, e, h - e, col);
                g.fill(w - e, e, w, h - e, col);
            }
        }
        if (bars > 0.01f) {
            // Each bar is up to 8.5% of the screen height.
            int bh = (int) (h * 0.085f * bars);
            g.fill(0, 0, w, bh, 0xFF000000);
            g.fill(0, h - bh, w, h, 0xFF000000);
        }
        if (flash > 0.01f) {
            int a = Mth.clamp((int) (flash * 255), 0, 255);
            g.fill(0, 0, w, h, (a << 24) | 0xFFE6B4);
        }
    }

    // Vision textures by index; slot 9 is plain white.
    private static final ResourceLocation[] TEX =
            new ResourceLocation[PenanceVision.NAMES.length];

    static {
        // Paths are built once at class load, so TEX matches PenanceVision.NAMES in length and
        // index order.
        for (int i = 0; i < TEX.length; i++)
            TEX[i] = i == 9
                    ? MelmeLixMod.id("textures/misc/white.png")
                    : MelmeLixMod.id("textures/entity/rider/penance/" + PenanceVision.NAMES[i] + ".png");
    }

    /** {@link PenanceVision.Canvas} that lands every quad on the HUD layer; {@link #actor}
     *  draws the 3D actors in a depth pass of their own. */
    private static final class GuiCanvas implements PenanceVision.Canvas {
        private final Matrix4f pose;
        private final boolean angelic;
        /**
         * Holds the open quad buffer between begin and end, and is null otherwise.
         */
        private BufferBuilder buf;
        private final boolean solid;
        private final Entity victim;
        private final float[] victimBody;
        /**
         * True while an actor depth pass is open; actor sets it and bodiesDone clears it.
         */
        private boolean bodies;

        GuiCanvas(Matrix4f pose, boolean angelic, boolean solid, Entity victim, float[] victimBody) {
            this.pose = pose;
            this.angelic = angelic;
            this.solid = solid;
            this.victim = victim;
            this.victimBody = victimBody;
        }

        @Override
        public boolean solid() {
            return solid;
        }

        @Override
        public float[] victimBody() {
            return victimBody;
        }

        @Override
        public void actor(PenanceVision.Actor a, float t, boolean low) {
            end(); // a batched 2D quad buffer must not bleed into the 3D actor state
            if (!bodies) {
                // a private depth pass: clear depth so the actors test only among themselves
                RenderSystem.depthMask(true);
                RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
                PenanceActors.fresh();
                bodies = true;
            }
            PenanceActors.draw(pose, a, victim, t, low, angelic);
            flat(); // quads after the 3D render: restore the GUI 2D state
        }

        /**
         * Mirrors the state penance sets before PenanceVision.draw, so quads after an actor draw
         * the same way as quads before it.
         */
        private void flat() {
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
        }

        /** Ends the actor depth pass by clearing the depth it left behind. */
        void bodiesDone() {
            // Returns at once when no pass is open, so the calls from begin and from the finally
            // block cost nothing extra.
            if (!bodies) return;
            bodies = false;
            RenderSystem.depthMask(true);
            // Depth writes must be enabled for the depth clear to take effect, and they are
            // switched off again for flat drawing.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
            RenderSystem.depthMask(false);
        }

        @Override
        public void begin(int tex, boolean additive) {
            bodiesDone(); // close any open actor pass first
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.setShaderTexture(0, ZarathosTex.of(angelic, TEX[tex]));
            RenderSystem.enableBlend();
            // Additive mode adds the source scaled by its alpha onto what is already there, so
            // overlaps brighten; otherwise standard alpha blending applies.
            if (additive) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
            else RenderSystem.defaultBlendFunc();
            buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
        }

        @Override
        public void vertex(float x, float y, float u, float v, float r, float g, float b, float a) {
            // In angelic mode each colour is remapped through ZarathosPalette before clamping.
            if (angelic) {
                float[] c = ZarathosPalette.rgb(true, r, g, b);
                r = c[0];
                g = c[1];
                b = c[2];
            }
            // Every channel is clamped to 0–1 so remapped or overdriven colours stay in range, and
            // z is 0 on the GUI plane.
            buf.addVertex(pose, x, y, 0).setUv(u, v)
                    .setColor(Mth.clamp(r, 0, 1), Mth.clamp(g, 0, 1), Mth.clamp(b, 0, 1), Mth.clamp(a, 0, 1));
        }

        @Override
        public void end() {
            // The null check lets end run again from the finally block without drawing twice.
            if (buf != null) {
                MeshDraw.draw(buf);
                buf = null;
            }
        }
    }

    /**
     * The Penance vision for the local player; role 2 also gets the edge vignette and the
     * stronger wince on each hit.
     */
    private static void penance(GuiGraphics g, Minecraft mc, StareClient.Stare s, int role, float partial,
                                int w, int h) {
        float t = s.u(partial);
        float f = s.fade(partial);
        // Nothing is drawn once the effect has faded out or before the timeline starts (negative
        // t).
        if (f <= 0f || t < 0f) return;
        Entity caster = s.casterEntity();
        boolean angelic = ZarathosPalette.on(caster);
        // Ticks since the start plus the partial tick drive the sine motion and the hit timings
        // smoothly between frames.
        float clock = StareClient.now() - s.start + partial;

        // role 2's darkened edges while the grip reaches in
        g.flush();
        if (role == 2 && t < 0.36f) {
            // Fully driven (reach, struggle, eyes and the sine term all 1), this gives a = 0.3 +
            // 0.2 + 0.25 = 0.75 before the fade.
            float a = PenanceTimeline.reach(t) * (0.3f + 0.2f * PenanceTimeline.struggle(t)
                    * (0.6f + 0.4f * Mth.sin(clock * 0.9f)) + 0.25f * PenanceTimeline.eyes(t)) * f;
            int al = Mth.clamp((int) (a * 255), 0, 255);
            int base = ZarathosPalette.rgb(angelic, 0x200402);
            // Bands here are a ninth of the height, with alpha al/3, 2al/3 and al, so the
            // outermost band ends fully at al; al = 255 gives 85/170/255.
            int edge = Math.max(4, h / 9);
            for (int i = 0; i < 3; i++) {
                int e = edge * (3 - i) / 3;
                int col = Mth.clamp(al * (i + 1) / 3, 0, 255) << 24 | base;
                g.fill(0, 0, w, e, col);
                g.fill(0, h - e, w, h, col);
                g.fill(0, e, e, h - e, col);
                g.fill(w - e, e, w, h - e, col);
            }
            // Flushes the batched fills before the raw RenderSystem state changes below.
            g.flush();
        }

        // the vision itself, drawn in flat GUI state
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        Entity victim = s.victimEntity();
        // The VISIONS_3D setting, default true, becomes the canvas's solid flag.
        boolean solid = JudgementConfig.get(JudgementConfig.VISIONS_3D, true);
        // The victim's size comes from its live bounding box when the entity is loaded, and
        // otherwise from the stored victimW and victimH.
        GuiCanvas canvas = new GuiCanvas(g.pose().last().pose(), angelic, solid, victim,
                new float[]{victim != null ? victim.getBbWidth() : s.victimW,
                        victim != null ? victim.getBbHeight() : s.victimH});
        try {
            // s.start is masked to its low 15 bits (0 to 32767) before being passed as an int.
            PenanceVision.draw(canvas, w, h, t, clock, (int) (s.start & 0x7FFFL), f, LowPerf.on());
        } finally {
            // Pending quads are drawn first, then any open actor pass is closed, and only then is
            // the default GUI state restored, even if drawing threw.
            canvas.end();
            canvas.bodiesDone();
            // restore the GUI state the rest of the overlay relies on
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
        }

        // a tinted wince that decays after each hit of a slow burn
        if (s.slowBurn() && !s.released()) {
            // The hit count comes from the PLAYER_HITS setting, default 5.
            int hits = JudgementConfig.get(JudgementConfig.PLAYER_HITS, 5);
            float hurt = 0f;
            for (int i = 0; i < hits; i++) {
                // dt is the time in ticks since hit i; hits not yet reached have a negative dt and
                // are ignored.
                float dt = clock - PenanceTimeline.hitTick(i, hits, s.length);
                // Each hit decays exponentially with a 3.5-tick constant: 1 at the hit, about 0.37
                // after 3.5 ticks, and below the 0.02 cutoff after about 13.7 ticks.
                if (dt >= 0f) hurt = Math.max(hurt, (float) Math.exp(-dt / 3.5f));
            }
            if (hurt > 0.02f) {
                // Peak alpha is 120 for role 2 and 60 otherwise, scaled by the fade.
                int al = Mth.clamp((int) (hurt * (role == 2 ? 120 : 60) * f), 0, 255);
                g.fill(0, 0, w, h, (al << 24) | ZarathosPalette.rgb(angelic, 0xC81808));
            }
        }

        // role 1's blink, then the letterbox bars and the typed-out line
        if (role == 1) {
            int bl = Mth.clamp((int) (PenanceTimeline.blink(t) * f * 255), 0, 255);
            // The fill is black with only the alpha byte set.
            if (bl > 2) g.fill(0, 0, w, h, (bl << 24));
        }
        float bars = PenanceTimeline.bars(t) * f;
        if (bars > 0.01f) {
            // Penance bars are each up to 11% of the screen height.
            int bh = (int) (h * 0.11f * bars);
            g.fill(0, 0, w, bh, 0xFF000000);
            g.fill(0, h - bh, w, h, 0xFF000000);
            // Text alpha rises over t 0.08–0.092 and falls over 0.25–0.29, and the text shows only
            // once the bars are past 0.8.
            float a = PenanceTimeline.smooth(0.08f, 0.08f + 0.012f, t)
                    * (1f - PenanceTimeline.smooth(0.25f, 0.25f + 0.04f, t));
            if (a > 0.03f && bars > 0.8f) {
                String line = Component.translatable("message.melmelix.rider.penance.line").getString();
                // Types 1.4 characters per tick of timeline since t = 0.08; with length 200 and t
                // = 0.13, (0.05 * 200 * 1.4) gives 14 characters, clamped to the line length.
                int shown = Mth.clamp((int) ((t - 0.08f) * s.length * 1.4f), 0, line.length());
                // Text alpha has a floor of 8 before being packed with the tinted colour.
                int col = (Mth.clamp((int) (a * 255), 8, 255) << 24)
                        | (ZarathosPalette.rgb(angelic, 0xFFB43C) & 0xFFFFFF);
                // x centres the full line, so the text stays put as more characters appear.
                int x = (w - mc.font.width(line)) / 2;
                int y = h - bh / 2 - 4;
                g.drawString(mc.font, line.substring(0, shown), x, y, col, true);
            }
        }
        g.flush();
    }
}
