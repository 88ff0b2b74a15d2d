package com.melmelix.ironman.lab.computer.client.design;

import com.melmelix.ironman.design.Region;
import com.melmelix.ironman.design.Section;
import com.melmelix.ironman.design.client.ClientDesignTextures;
import com.melmelix.ironman.design.client.DesignLooks;
import com.melmelix.ironman.suit.CoreShape;
import com.melmelix.ironman.suit.client.FaceplatePose;
import com.melmelix.ironman.suit.client.SuitBaseModel;
import com.melmelix.ironman.suit.client.SuitDesign;
import com.melmelix.ironman.suit.client.SuitParams;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.math.Axis;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/// The model editor's viewport: the suit model on a guide grid, seen from one
/// {@link SuitGeometry.View facing} at a time, with zoom and centre gliding toward whatever is
/// isolated.
///
/// Painted textures come from the draft. {@link #upload} rebuilds each layer's display buffer
/// whenever the draft, the isolation or the hover changes: the painted pixels, with sections
/// hidden by the isolation blanked and the hovered region or section lightened.
final class ModelView {
    /// Full-bright — an editor view wants the texture's own colours, not a room's mood.
    private static final int LIGHT = 0x00F000F0;
    /// The closest the view may zoom in.
    private static final float MAX_ZOOM = 14f;

    private final DesignDraft draft;
    private final UUID previewId;

    private SuitGeometry geometry;
    private HumanoidModel<LivingEntity> outer;
    private HumanoidModel<LivingEntity> inner;
    private SuitDesign look;
    private SuitParams builtFor;
    private CoreShape builtCore;
    private boolean builtSegmented;
    /// When the visor started opening, or 0 while it should be shut (drives the cycle animation).
    private long cycleStart;
    /// Visor cycle timing in seconds: the travel each way, and the hold while fully open.
    private static final float CYCLE_MOVE = 0.7f;
    private static final float CYCLE_HOLD = 0.9f;

    SuitGeometry.View view = SuitGeometry.View.FRONT;
    private Region region;
    private Section section;
    private SuitGeometry.Hit hover;

    /**
     * Starts at a value no real key takes in practice, so the first draw always uploads.
     */
    private long uploadedKey = Long.MIN_VALUE;
    /// Display pixels per layer: the draft with hidden sections blanked and the current hover
    /// lightened.
    private final int[][] display = { new int[128 * 64], new int[128 * 64] };

    private float zoom = 5f;
    /**
     * Only centreY is given an initial 10; centreA starts at 0.
     */
    private float centreA, centreY = 10f;
    private float zoomTo = 5f, centreATo, centreYTo = 10f;
    /**
     * True until the first frame has framed the model, so that framing lands at once instead of
     * gliding in from the default zoom.
     */
    private boolean snap = true;
    private long lastNanos;

    private int px, py, pw, ph;

    ModelView(DesignDraft draft, UUID previewId) {
        this.draft = draft;
        this.previewId = previewId;
    }

    // ---- isolation --------------------------------------------------------------------------

    Region region() {
        return region;
    }

    Section section() {
        return section;
    }

    /**
     * 0 when nothing is isolated, 1 for a region, 2 for a section.
     */
    int level() {
        return section != null ? 2 : region != null ? 1 : 0;
    }

    /// Show only the given region and frame it.
    void isolate(Region r) {
        region = r;
        section = null;
        refit();
    }

    void isolate(Section s) {
        // A section always implies its own region, so both fields stay consistent for level() and
        // visible().
        region = s.region;
        section = s;
        refit();
    }

    /// One level up — out of a section, then out of a region.
    /// Returns whether anything changed, so the caller can fall back to closing the editor.
    boolean back() {
        if (section != null) {
            section = null;
        } else if (region != null) {
            region = null;
        } else {
            return false;
        }
        refit();
        return true;
    }

    /// Face a new direction, keeping whatever is isolated in sight.
    void turn(boolean right) {
        view = right ? view.next() : view.previous();
        refit();
    }

    /// Whether a section shows at all in the current isolation.
    boolean visible(Section s) {
        if (section != null) return s == section;
        return region == null || s.region == region;
    }

    // ---- mouse policy -----------------------------------------------------------------------

    /// The hit under the cursor as of the last drawn frame.
    SuitGeometry.Hit hover() {
        return hover;
    }

    Region hoverRegion() {
        return hover != null && hover.section() != null ? hover.section().region : null;
    }

    Section hoverSection() {
        return hover == null ? null : hover.section();
    }

    boolean over(double mx, double my) {
        return Gui.over(mx, my, px, py, pw, ph);
    }

    /// A displayed texel can be picked only when its alpha is above this value (out of 255).
    private static final int ALPHA_PICK_THRESHOLD = 25;

    /// Start one open-hold-close cycle of the visor, restarting any cycle in flight.
    void cycleMask() {
        cycleStart = System.nanoTime();
    }

    /// How far the visor is open, in 0..1.
    float maskOpen() {
        // A visor that is not segmented cannot open, so any pending cycle is dropped and it stays
        // shut.
        if (cycleStart == 0 || !draft.mask.segmented()) {
            cycleStart = 0;
            return 0f;
        }
        // Elapsed seconds. With a move of 0.7 and a hold of 0.9 the cycle lasts 2.3s: opening
        // until 0.7, fully open until 1.6, closing until 2.3.
        float t = (System.nanoTime() - cycleStart) / 1_000_000_000f;
        if (t >= CYCLE_MOVE * 2 + CYCLE_HOLD) {
            cycleStart = 0;
            return 0f;
        }
        return t < CYCLE_MOVE ? t / CYCLE_MOVE
                : t < CYCLE_MOVE + CYCLE_HOLD ? 1f
                : 1f - (t - CYCLE_MOVE - CYCLE_HOLD) / CYCLE_MOVE;
    }

    /// The surface under the cursor, or null outside the view or while the visor cycles. The gate
    /// is the displayed texel's alpha, so transparent and hidden texels let the pick fall through
    /// to what lies behind them.
    SuitGeometry.Hit pick(double mx, double my) {
        // Picking is suppressed while the visor moves because the geometry's boxes do not follow
        // the faceplate pose.
        if (geometry == null || !over(mx, my) || cycleStart != 0) return null;
        // Screen to model units: offset from the pane centre divided by zoom, plus the current
        // centre.
        float a = (float) ((mx - (px + pw / 2.0)) / zoom + centreA);
        float y = (float) ((my - (py + ph / 2.0)) / zoom + centreY);
        return geometry.pick(view, a, y, (layer, tx, ty) ->
                (display[layer][ty * 128 + tx] >>> 24) > ALPHA_PICK_THRESHOLD);
    }

    // ---- scene ------------------------------------------------------------------------------

    private void ensureModels() {
        SuitParams p = draft.renderParams();
        // Rebuild only when anything that changes the baked mesh changes; the geometry and framing
        // follow the new parameters.
        if (outer == null || !p.equals(builtFor) || draft.core != builtCore
                || draft.mask.segmented() != builtSegmented) {
            builtFor = p;
            builtCore = draft.core;
            builtSegmented = draft.mask.segmented();
            look = DesignLooks.preview(draft.shape(), previewId);
            outer = look.bakeOuter();
            inner = look.bakeInner();
            geometry = new SuitGeometry(p);
            refit();
        }
    }

    /// Frame whatever is currently in sight — the whole model when nothing is isolated, the
    /// isolated part on its own otherwise.
    void refit() {
        if (geometry == null) return;
        Predicate<Section> shown = this::visible;
        // With nothing isolated the whole model frames, including boxes that belong to no section.
        var boxes = level() == 0 ? geometry.boxes : geometry.of(shown);
        float[] b = SuitGeometry.bounds(view, boxes);
        // Three units of margin around the bounds; the max with 1 keeps an empty or flat box from
        // dividing by zero.
        float bw = b[2] - b[0] + 3, bh = b[3] - b[1] + 3;
        float fit = Math.min(pw / Math.max(bw, 1f), ph / Math.max(bh, 1f));
        zoomTo = Mth.clamp(fit, 0.5f, MAX_ZOOM);
        centreATo = (b[0] + b[2]) / 2f;
        centreYTo = (b[1] + b[3]) / 2f;
        if (snap) {
            zoom = zoomTo;
            centreA = centreATo;
            centreY = centreYTo;
        }
    }

    private void upload() {
        // At level 0 hovering lights a whole region, at level 1 a single section, and at level 2
        // nothing is lit.
        Object hl = level() == 0 ? hoverRegion() : level() == 1 ? hoverSection() : null;
        // The draft version sits in the high 32 bits; region, section and highlight ordinals plus
        // one sit at shifts 8, 12, 20 and 24 in the low bits, with 0 meaning none. Any change to
        // these re-uploads.
        long key = ((long) draft.version()) << 32
                ^ (region == null ? 0 : ((region.ordinal() + 1) << 8))
                ^ (section == null ? 0 : ((section.ordinal() + 1) << 12))
                ^ (hl == null ? 0 : hl instanceof Region r
                ? ((r.ordinal() + 1) << 20) : ((((Section) hl).ordinal() + 1) << 24));
        if (key == uploadedKey) return;
        uploadedKey = key;
        for (int layer = 0; layer < 2; layer++) {
            var l = layer == 0 ? SuitBaseModel.Layer.OUTER : SuitBaseModel.Layer.INNER;
            int[] src = draft.layers[layer];
            int[] dst = display[layer];
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 128; x++) {
                    int i = y * 128 + x;
                    int c = src[i];
                    Section s = Section.at(l, x, y);
                    if (s == null) {
                        // Belongs to no section: shown as it was painted.
                        dst[i] = c;
                    } else if (!visible(s)) {
                        dst[i] = 0; // hidden by the isolation
                    } else {
                        boolean lit = hl != null && (hl == s || hl == s.region);
                        // Alpha is kept from the painted pixel so that lightening never makes a
                        // transparent texel pickable or visible.
                        dst[i] = lit ? (c & 0xFF000000) | Gui.lighten(c, 0.38f) : c;
                    }
                }
            }
        }
        ClientDesignTextures.upload(previewId, display);
    }

    void draw(GuiGraphics g, int x, int y, int w, int h, int mx, int my, float age) {
        px = x;
        py = y;
        pw = w;
        ph = h;
        // Must be read before ensureModels(), which builds the geometry.
        boolean first = geometry == null;
        ensureModels();
        if (first) {
            // Runs again with the pane size now known. Snap is then turned off so later refits
            // glide.
            refit();
            snap = false;
        }

        // Frame-rate independent glide — exponential decay toward the target.
        long now = System.nanoTime();
        // The first frame assumes 50ms; gaps over 100ms are capped so a stall does not jump the
        // view.
        float dt = lastNanos == 0 ? 0.05f : Mth.clamp((now - lastNanos) / 1_000_000_000f, 0f, 0.1f);
        lastNanos = now;
        // Each second closes 99.8% of the remaining gap, whatever the frame rate. At 60fps k is
        // about 0.098.
        float k = 1f - (float) Math.pow(0.002, dt);
        zoom = Mth.lerp(k, zoom, zoomTo);
        centreA = Mth.lerp(k, centreA, centreATo);
        centreY = Mth.lerp(k, centreY, centreYTo);

        // Picking comes before upload() because the hover decides the highlight.
        hover = pick(mx, my);
        upload();

        // The backdrop.
        g.fill(x, y, x + w, y + h, 0xFF0D2A52);
        // Grid: a line every 16 pixels, aligned to the pane's centre.
        for (int gx = x + w / 2 % 16; gx < x + w; gx += 16) g.fill(gx, y, gx + 1, y + h, 0x2890C8FF);
        for (int gy = y + h / 2 % 16; gy < y + h; gy += 16) g.fill(x, gy, x + w, gy + 1, 0x2890C8FF);

        g.enableScissor(x, y, x + w, y + h);
        var pose = g.pose();
        pose.pushPose();
        float s = zoom * 16f;
        // Z of 220 lifts the model above the backdrop and grid; the negative Z scale flips depth
        // for GUI space.
        pose.translate(x + w / 2f - centreA * zoom, y + h / 2f - centreY * zoom, 220f);
        pose.scale(s, s, -s);
        pose.mulPose(Axis.YP.rotationDegrees(view.yaw));

        SuitDesign.adult(outer);
        SuitDesign.adult(inner);
        // Of the inner layer only the body and legs are drawn.
        inner.head.visible = false;
        inner.hat.visible = false;
        inner.rightArm.visible = false;
        inner.leftArm.visible = false;
        float open = maskOpen();
        FaceplatePose.pose(outer.head, open, look.params.head(), look.faceInflation());

        Lighting.setupForEntityInInventory();
        MultiBufferSource.BufferSource buffers = g.bufferSource();
        // An open visor shows the player's own face behind it.
        if (open > 0f && Minecraft.getInstance().player != null) {
            pose.pushPose();
            outer.head.translateAndRotate(pose);
            FaceplatePose.drawFace(pose, buffers, 0x00F000F0,
                    Minecraft.getInstance().player.getSkin().texture(), look.params.head());
            pose.popPose();
        }
        // Hidden sections are already blanked in the uploaded textures, so both layers draw whole.
        outer.renderToBuffer(pose, buffers.getBuffer(RenderType.armorCutoutNoCull(look.outerTexture)),
                LIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        inner.renderToBuffer(pose, buffers.getBuffer(RenderType.armorCutoutNoCull(look.innerTexture)),
                LIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        // The core, only when the chest is in sight.
        if (visible(Section.CHEST)) {
            pose.pushPose();
            outer.body.translateAndRotate(pose);
            look.drawCore(pose, buffers, LIGHT, age, true);
            pose.popPose();
        }
        // Flushes before restoring lighting and leaving the scissor so the batched geometry is
        // drawn under them.
        g.flush();
        Lighting.setupFor3DItems();
        pose.popPose();
        g.disableScissor();
    }

    void close() {
        // Frees the preview texture and look held under previewId; call once when the editor
        // closes.
        ClientDesignTextures.release(previewId);
        DesignLooks.forget(previewId);
    }
}
