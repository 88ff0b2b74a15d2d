/*
 * Holds an editable copy of a SuitDesignData: scalar settings, per-section compositions, fitted
 * actives and passives, and two 128×64 texture layers edited in place. Edits call touch to bump a
 * version counter; dirty compares it with the version recorded by saved, and snapshot rebuilds the
 * immutable design only when the version has moved. Texel edits call beginStroke before changing
 * anything, which pushes copies of both layers onto a bounded undo stack, and endStroke closes the
 * stroke so the next edit starts a new undo step.
 */
package com.melmelix.ironman.lab.computer.client.design;

import com.melmelix.ironman.design.AttachmentFit;
import com.melmelix.ironman.design.Composition;
import com.melmelix.ironman.design.MaskStyle;
import com.melmelix.ironman.design.Passive;
import com.melmelix.ironman.design.Scale;
import com.melmelix.ironman.design.Section;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.SuitTextures;
import com.melmelix.ironman.design.TextureAdapt;
import com.melmelix.ironman.design.Textures;
import com.melmelix.ironman.suit.CoreShape;
import com.melmelix.ironman.suit.client.SuitBaseModel;
import com.melmelix.ironman.suit.client.SuitParams;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** An open draft: the designer works entirely in this, and saves are an immutable {@link #snapshot()}. */
final class DesignDraft {

    /**
     * Undo depth; once 24 snapshots are held the oldest is dropped.
     */
    private static final int UNDO = 24;

    final UUID id;
    final UUID owner;
    String name;
    float scale;
    CoreShape core;
    MaskStyle mask;
    int plateGrade;
    final Map<Section, Composition> compositions = new EnumMap<>(Section.class);
    SuitParams params;
    final List<AttachmentFit> actives = new ArrayList<>();
    final List<AttachmentFit> passives = new ArrayList<>();
    final boolean imported;
    /**
     * Each layer is an argb array indexed y × 128 + x; paint, fill, bucket, mask and mirror all
     * write into these same arrays.
     */
    final int[][] layers; // [0] outer, [1] inner

    private final SuitDesignData origin;
    private int version;          // bumps on any edit; equals savedVersion = saved
    /**
     * Starts below any version, so the first snapshot always builds.
     */
    private int builtVersion = -1;
    private int savedVersion;
    private SuitDesignData built;
    /**
     * Pushed and polled at the front, so the newest snapshot comes back first.
     */
    private final Deque<int[][]> undo = new ArrayDeque<>();
    /**
     * True from beginStroke until endStroke or undo, so every paint call in one drag shares a
     * single snapshot.
     */
    private boolean inStroke;

    DesignDraft(SuitDesignData d) {
        this.origin = d;
        this.id = d.id();
        this.owner = d.owner();
        this.name = d.name();
        this.scale = d.scale();
        this.core = d.core();
        this.mask = d.maskStyle();
        this.plateGrade = d.plateGrade();
        compositions.putAll(d.compositions());
        this.params = d.params();
        actives.addAll(d.actives());
        passives.addAll(d.passives());
        this.imported = d.imported();
        this.layers = d.textures().layers();
    }

    /** The design this draft opened on. */
    SuitDesignData origin() { return origin; }

    int version() { return version; }

    void touch() { version++; }

    boolean dirty() { return version != savedVersion; }

    void saved() { savedVersion = version; }

    /** The saveable design (id-stable); cached per edit version. */
    SuitDesignData snapshot() {
        // Rebuilt only after a touch; field writes made without touch are not reflected until the
        // next one.
        if (built == null || builtVersion != version) {
            built = SuitDesignData.builder()
                .id(id).owner(owner).name(name).scale(scale)
                .core(core).maskStyle(mask).compositions(compositions)
                .textures(SuitTextures.of(layers)).params(params)
                .actives(actives).passives(passives)
                .imported(imported).plateGrade(plateGrade)
                .build();
            builtVersion = version;
        }
        return built;
    }

    /** Params shaped by the design scale. */
    SuitParams renderParams() {
        return Scale.inflate(params, scale);
    }

    /** The draft's shape on the origin's textures, without compositions or fittings. */
    SuitDesignData shape() {
        // Built fresh on each call and on the origin's textures, so texels painted in this draft
        // do not appear in it.
        return SuitDesignData.builder()
            .id(id).owner(owner).name(name).scale(scale)
            .core(core).maskStyle(mask)
            .textures(origin.textures()).params(params)
            .plateGrade(plateGrade)
            .build();
    }

    // --- painting -------------------------------------------------------------

    int pixel(int layer, int x, int y) {
        // Reads outside 128×64 return 0 instead of failing; the layer index is not checked.
        if (x < 0 || y < 0 || x >= 128 || y >= 64) return 0;
        return layers[layer][y * 128 + x];
    }

    /** Snapshot both layers for one stroke; no-op while painting (one undo per session). */
    void beginStroke() {
        if (inStroke) return;
        inStroke = true;
        if (undo.size() >= UNDO) undo.removeLast();
        // Both layers are cloned so later edits cannot alter the saved state.
        undo.push(new int[][] {layers[0].clone(), layers[1].clone()});
    }

    void endStroke() { inStroke = false; }

    boolean canUndo() { return !undo.isEmpty(); }

    void undo() {
        // Undo restores texels only; compositions, mask and fittings keep their current values.
        int[][] prev = undo.poll();
        if (prev == null) return;
        // Copied into the existing arrays, so the final layers field keeps pointing at live data.
        System.arraycopy(prev[0], 0, layers[0], 0, 128 * 64);
        System.arraycopy(prev[1], 0, layers[1], 0, 128 * 64);
        // Ends any open stroke so the next paint takes a fresh snapshot instead of joining the
        // undone one.
        inStroke = false;
        touch();
    }

    /** Paint one texel; false when off-region or unchanged. */
    boolean paint(int layer, int x, int y, int argb) {
        if (x < 0 || y < 0 || x >= 128 || y >= 64) return false;
        // Layer 0 is outer; any other index is treated as inner.
        SuitBaseModel.Layer l = layer == 0 ? SuitBaseModel.Layer.OUTER : SuitBaseModel.Layer.INNER;
        if (Section.at(l, x, y) == null) return false;
        int i = y * 128 + x;
        // An unchanged texel records no undo step and does not bump the version.
        if (layers[layer][i] == argb) return false;
        beginStroke();
        layers[layer][i] = argb;
        touch();
        return true;
    }

    /** The derived finish at a texel (composition over base shade; for swatches). */
    int baseColour(int layer, int x, int y) {
        SuitBaseModel.Layer l = layer == 0 ? SuitBaseModel.Layer.OUTER : SuitBaseModel.Layer.INNER;
        Section s = Section.at(l, x, y);
        if (s == null) return 0;
        // Five shades, dark to light; ramp[2], the middle one, is the fallback when no rect of
        // this layer holds the texel.
        int[] ramp = ramp(s);
        for (Section.Rect r : s.rects()) {
            if (r.layerIndex() == layer && r.contains(x, y)) {
                return Textures.baseShade(s, r, x - r.x(), y - r.y(), ramp, mask);
            }
        }
        return ramp[2];
    }

    /** The ramp a section paints from: dark→light shades. Sections without a
     *  composition get a plain neutral ramp. */
    static final int[] BLANK_RAMP = blankRamp();

    private static int[] blankRamp() {
        // Scales a neutral grey per shade, with index 2 the grey itself; e.g. red 158 × 0.55 ≈ 87,
        // and results above 255 are capped.
        float[] k = {0.55f, 0.78f, 1f, 1.15f, 1.3f};
        int[] out = new int[k.length];
        int rgb = 0x9EA3A8;
        for (int i = 0; i < k.length; i++) {
            int r = Math.min(255, Math.round((rgb >> 16 & 0xFF) * k[i]));
            int g = Math.min(255, Math.round((rgb >> 8 & 0xFF) * k[i]));
            int b = Math.min(255, Math.round((rgb & 0xFF) * k[i]));
            out[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return out;
    }

    int[] ramp(Section s) {
        Composition c = compositions.get(s);
        // The shared blank ramp is cloned so a caller's changes cannot alter it.
        return c == null ? BLANK_RAMP.clone() : c.shades();
    }

    /** Fill the 4-connected same-valued area within one rect. */
    void fill(int layer, int x, int y, int argb) {
        SuitBaseModel.Layer l = layer == 0 ? SuitBaseModel.Layer.OUTER : SuitBaseModel.Layer.INNER;
        Section s = Section.at(l, x, y);
        if (s == null) return;
        // The fill stays inside the one rect holding the start texel, even where another rect of
        // the section touches it in the texture.
        Section.Rect rect = null;
        for (Section.Rect r : s.rects()) {
            if (r.layerIndex() == layer && r.contains(x, y)) { rect = r; break; }
        }
        if (rect == null) return;
        int from = layers[layer][y * 128 + x];
        // Needed: with equal colours the visited test never changes, so the loop would keep
        // refilling the same texels.
        if (from == argb) return;
        beginStroke();
        // An explicit stack rather than recursion, so large areas cannot overflow the call stack;
        // neighbours outside the rect are discarded on pop, which also keeps indices in range.
        Deque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[] {x, y});
        while (!stack.isEmpty()) {
            int[] p = stack.pop();
            int px = p[0], py = p[1];
            if (!rect.contains(px, py) || layers[layer][py * 128 + px] != from) continue;
            layers[layer][py * 128 + px] = argb;
            stack.push(new int[] {px + 1, py});
            stack.push(new int[] {px - 1, py});
            stack.push(new int[] {px, py + 1});
            stack.push(new int[] {px, py - 1});
        }
        touch();
    }

    /** Whether the section has paint beyond its ramp. */
    boolean painted(Section s) {
        int[] ramp = ramp(s);
        for (Section.Rect r : s.rects()) {
            int[] px = layers[r.layerIndex()];
            for (int y = r.y(); y < r.y() + r.h(); y++) {
                for (int x = r.x(); x < r.x() + r.w(); x++) {
                    if (Textures.painted(px[y * 128 + x], ramp)) return true;
                }
            }
        }
        return false;
    }

    // --- compose --------------------------------------------------------------

    /** Adopt a composition for a section. */
    void setComposition(Section s, Composition c, boolean recolour) {
        // Read before the new composition is stored, so adapt can map the old shades onto the new
        // ones.
        int[] from = ramp(s);
        // Snapshot then close the stroke at once, making the whole compose one undo step apart
        // from the next paint.
        beginStroke(); endStroke(); // one undo step for the whole compose
        compositions.put(s, c);
        // If adapt reports false, the section is refilled from the new shades.
        if (recolour && !TextureAdapt.adapt(layers, s, from, c.shades())) {
            Textures.fill(layers, s, c.shades(), mask);
        }
        touch();
    }

    /** The bucket: recolour one area, or a whole section. */
    boolean bucket(Section s, int layer, int x, int y, int argb, boolean wholeSection) {
        if (s == null || x < 0 || y < 0 || x >= 128 || y >= 64) return false;
        // Works on copies, so when nothing changes the layers stay untouched and no undo step is
        // recorded.
        int[][] copy = {layers[0].clone(), layers[1].clone()};
        int changed = TextureAdapt.bucket(copy, s, layer, x, y, argb, wholeSection, ramp(s));
        if (changed == 0) return false;
        // The snapshot is taken before copying back, so undo returns the pre-bucket texels.
        beginStroke();
        System.arraycopy(copy[0], 0, layers[0], 0, 128 * 64);
        System.arraycopy(copy[1], 0, layers[1], 0, 128 * 64);
        touch();
        return true;
    }

    /** Regenerate the face mask in the new style. */
    void setMask(MaskStyle style) {
        // A null or unchanged style does nothing and records no undo step.
        if (style == null || style == mask) return;
        beginStroke(); endStroke();
        mask = style;
        int[] ramp = ramp(Section.MASK);
        for (Section.Rect r : Section.MASK.rects()) {
            // Only rects of the face box are regenerated; other mask rects keep their texels.
            if ("face".equals(r.box())) {
                Textures.maskBox(layers[r.layerIndex()], r, ramp, style);
            }
        }
        touch();
    }

    /** Mirror a section's texels onto its matching other side. False for centre sections. */
    boolean mirror(Section s) {
        Section m = s.mirror();
        // Centre sections are their own mirror.
        if (m == s) return false;
        List<Section.Rect> from = s.rects(), to = m.rects();
        beginStroke(); endStroke();
        for (Section.Rect a : from) {
            for (Section.Rect b : to) {
                // Rects pair only when box, face, rows, size and layer all match; each source rect
                // copies onto its first match, and one without a match is skipped.
                if (!a.box().equals(b.box()) || a.face() != b.face()
                    || !a.rows().equals(b.rows()) || a.w() != b.w() || a.h() != b.h()
                    || a.layer() != b.layer()) continue;
                int[] src = layers[a.layerIndex()], dst = layers[b.layerIndex()];
                for (int y = 0; y < a.h(); y++)
                    for (int x = 0; x < a.w(); x++)
                        dst[(b.y() + y) * 128 + b.x() + x] = src[(a.y() + y) * 128 + a.x() + x];
                break;
            }
        }
        Composition c = compositions.get(s);
        // A missing source composition leaves the mirror's composition as it is.
        if (c != null) compositions.put(m, c);
        touch();
        return true;
    }

    // --- placement ------------------------------------------------------------

    /** The tier a fitting is mounted at, 0 when absent. */
    int tier(String fitId) {
        // Actives are searched first, and the first matching id wins.
        for (AttachmentFit f : actives) if (f.id().equals(fitId)) return f.tier();
        for (AttachmentFit f : passives) if (f.id().equals(fitId)) return f.tier();
        return 0;
    }

    void unfit(String fitId) {
        // Removes every entry with the id from both lists, and bumps the version even when nothing
        // matched.
        actives.removeIf(f -> f.id().equals(fitId));
        passives.removeIf(f -> f.id().equals(fitId));
        touch();
    }

    void fit(AttachmentFit fit, boolean active) {
        // Clearing first lets a refit change the tier or move the fitting between the active and
        // passive lists.
        unfit(fit.id());
        (active ? actives : passives).add(fit);
        touch();
    }

    /** Hold capacity by suitcase tier. */
    int slotLimit() {
        // All three limits follow the suitcase tier, which is 0 when no suitcase is fitted.
        return Passive.suitcaseSlots(tier(Passive.SUITCASE.id()));
    }

    int activeLimit() {
        return Passive.activeSlots(tier(Passive.SUITCASE.id()));
    }

    int passiveLimit() {
        return Passive.passiveSlots(tier(Passive.SUITCASE.id()));
    }

    /** Every section composed. */
    boolean complete() {
        // Section keys are unique in the EnumMap, so the sizes match only when every section has
        // an entry.
        return compositions.size() == Section.values().length;
    }
}
