package com.melmelix.space.station.client;

import com.melmelix.ironman.lab.computer.LabDesktop;
import com.melmelix.ironman.lab.computer.client.MonitorStyle;
import com.melmelix.space.station.gen.SMat;
import com.melmelix.space.station.gen.StationPlan;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * Minecraft glue for the station screens: hit testing, item icons, tooltips, text
 * fitting and isometric blueprint holograms. Button styling is delegated to
 * {@link MonitorStyle}; this class records the hit regions for those buttons.
 */
public final class StationUi {

    public static final int INK = 0xFF1E2228;
    public static final int PAPER = 0xFFF7F8FA;
    public static final int GOOD = 0xFF2E9E4F;
    public static final int BAD = 0xFFC8423A;
    public static final int TEXT = 0xFFDDE6EE;
    public static final int MUTED = 0xFF8FA3B8;
    public static final int PANEL = 0xFF161B22;
    public static final int PANEL_HI = 0xFF1E2630;
    public static final int BLUE = 0x2F6FD0;
    public static final int CYAN = 0x2A9FD8;
    public static final int GREEN = 0x2E9E4F;
    public static final int GREY = 0x5A6370;

    /** A clickable region captured during render, hit-tested on click. */
    public record Hit(int x, int y, int w, int h, boolean enabled, Runnable action) {
        public boolean over(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private final List<Hit> hits = new ArrayList<>();
    private final List<Object[]> items = new ArrayList<>(); // {x, y, ItemStack}
    public static final float MIN_SCALE = 0.62f;

    public static net.minecraft.client.gui.Font font() {
        return net.minecraft.client.Minecraft.getInstance().font;
    }

    public static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /**
     * Draws text that must fit inside {@code maxW}. Text that fits is drawn as-is; text
     * that doesn't is drawn smaller (never below {@link #MIN_SCALE}), anchored at the same
     * left edge so columns don't shift. Only if even {@link #MIN_SCALE} isn't enough is it
     * trimmed with an ellipsis.
     */
    public static void text(GuiGraphics g, String s, int x, int y, int maxW, int colour) {
        var f = font();
        if (maxW <= 0) return;
        int w = f.width(s);
        if (w <= maxW) {
            g.drawString(f, s, x, y, colour, false);
            return;
        }
        // The scale is the ratio of the available width to the text width. For example, 120 px of
        // text in 90 px gives k = 0.75, which is drawn scaled with no trimming.
        float k = maxW / (float) w;
        if (k < MIN_SCALE) { // too long even scaled to MIN_SCALE — accept the widest fit
            k = MIN_SCALE;
            // At MIN_SCALE the string may take maxW / 0.62 unscaled pixels. For maxW 62 that is
            // 100 px, trimmed with an ellipsis.
            s = fit(s, (int) (maxW / k));
            w = f.width(s);
        }
        g.pose().pushPose();
        // Shrinking about the top-left corner would lift the text, so it is shifted down by half
        // the lost line height.
        g.pose().translate(x, y + f.lineHeight * (1 - k) / 2f, 0); // keep it vertically centred on y
        g.pose().scale(k, k, 1f);
        g.drawString(f, s, 0, 0, colour, false);
        g.pose().popPose();
    }

    /** {@link #text} centred on {@code cx} within {@code maxW}. */
    public static void textC(GuiGraphics g, String s, int cx, int y, int maxW, int colour) {
        // This uses the width clamped to maxW, so overlong text starts at cx - maxW/2 and is
        // scaled or trimmed inside the box.
        int w = Math.min(maxW, font().width(s));
        text(g, s, cx - w / 2, y, maxW, colour);
    }

    /** Trims {@code s} to {@code width} with an ellipsis. */
    public static String fit(String s, int width) {
        var f = font();
        if (f.width(s) <= width) return s;
        String dots = "...";
        // Space for the dots is reserved first, and the width is clamped at zero so a box narrower
        // than the dots gives just the dots.
        String cut = f.plainSubstrByWidth(s, Math.max(0, width - f.width(dots)));
        return cut.stripTrailing() + dots;
    }

    /**
     * Blends the RGB channels linearly and discards alpha, so callers must OR in 0xFF000000
     * themselves. A t of 0 gives a, and a t of 1 gives b.
     */
    public static int mix(int a, int b, float t) {
        a &= 0xFFFFFF; b &= 0xFFFFFF;
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int gg = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bb = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (gg << 8) | bb;
    }

    /**
     * Must be called at the start of each render. Hits and item icons hold this frame's layout
     * only, and old entries would otherwise stay clickable.
     */
    public void begin() {
        hits.clear();
        items.clear();
    }

    /**
     * The shared toolkit's button, with this class recording its hit region.
     * {@code colour} is the fill accent passed on to {@link MonitorStyle}.
     */
    public void button(GuiGraphics g, int x, int y, int w, int h, String label, boolean enabled, int colour, int mx, int my, Runnable action) {
        hits.add(new Hit(x, y, w, h, enabled, action));
        boolean hover = enabled && mx >= x && mx < x + w && my >= y && my < y + h;
        MonitorStyle.button(g, x, y, w, h, label, enabled, hover, colour);
    }

    /**
     * Records a clickable area that isn't a button so the same {@link #click}
     * hit-testing picks it up. Areas are always enabled.
     */
    public void area(int x, int y, int w, int h, Runnable action) {
        hits.add(new Hit(x, y, w, h, true, action));
    }

    /**
     * Tests hits newest first so the control drawn last, and so on top, wins. A disabled hit still
     * consumes the click without acting or playing a sound.
     */
    public boolean click(double mx, double my) {
        for (int i = hits.size() - 1; i >= 0; i--) {
            var h = hits.get(i);
            if (h.over(mx, my)) {
                if (h.enabled()) {
                    Minecraft.getInstance().getSoundManager()
                            .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                    h.action().run();
                }
                return true;
            }
        }
        return false;
    }

    /** A bill of materials: icon + have/need, the count shown in red when short. Returns whether all are met. */
    public boolean costs(GuiGraphics g, java.util.List<LabDesktop.Cost> cost, int x, int y, int w, int colour) {
        var me = Minecraft.getInstance().player;
        boolean creative = me != null && me.getAbilities().instabuild;
        boolean all = true;
        // Each bill entry takes a 62 by 17 cell, with the item icon and a 42 px count. There is
        // always at least one column.
        int cols = Math.max(1, w / 62);
        int i = 0;
        for (var c : cost) {
            int have = me == null ? 0 : LabDesktop.have(me.getInventory(), c.item().get());
            // Creative players meet every cost, but their real inventory count is still shown.
            boolean ok = creative || have >= c.count();
            all &= ok;
            int cx = x + (i % cols) * 62, cy = y + (i / cols) * 17;
            var stack = new ItemStack(c.item().get());
            g.renderItem(stack, cx, cy);
            items.add(new Object[]{cx, cy, stack});
            // The count is capped at 9999 so it fits in the 42 px column.
            text(g, Math.min(have, 9999) + "/" + c.count(), cx + 18, cy + 4, 42, ok ? 0xFF5CD27A : 0xFFE0675C);
            i++;
        }
        return all;
    }

    public void item(GuiGraphics g, ItemStack stack, int x, int y) {
        g.renderItem(stack, x, y);
        items.add(new Object[]{x, y, stack});
    }

    public static void bar(GuiGraphics g, int x, int y, int w, int h, float frac, int rgb) {
        g.fill(x, y, x + w, y + h, 0xFF05080C);
        // The bar leaves a 1 px border, and frac is clamped to 0..1, so out-of-range values draw
        // empty or full.
        int fw = Math.round((w - 2) * Math.max(0f, Math.min(1f, frac)));
        if (fw > 0) {
            g.fill(x + 1, y + 1, x + 1 + fw, y + h - 1, 0xFF000000 | rgb);
            // A 1 px highlight is drawn along the top edge, made by mixing 35% toward white.
            g.fill(x + 1, y + 1, x + 1 + fw, y + 2, 0xFF000000 | mix(rgb, 0xFFFFFF, 0.35f));
        }
    }

    public void tooltips(GuiGraphics g, int mx, int my) {
        // Only the first icon under the cursor shows a tooltip. Icons are 16 by 16.
        for (var it : items) {
            int x = (int) it[0], y = (int) it[1];
            if (mx >= x && mx < x + 16 && my >= y && my < y + 16) {
                g.renderTooltip(font(), (ItemStack) it[2], mx, my);
                return;
            }
        }
    }

    // ------------------------------------------------------------------ 3D holograms

    private record Face(float[] xy, int rgb) {
    }

    private final static java.util.Map<Integer, List<Face>> ISO = new java.util.HashMap<>();
    private final static java.util.Map<Integer, float[]> ISO_BOUNDS = new java.util.HashMap<>();

    static int colour(SMat m) {
        return switch (m) {
            case HULL_WHITE -> 0xDEE1E0; case HULL_GREY -> 0xA6ABAF; case HULL_DARK -> 0x646A72;
            case HULL_BLUE -> 0x3F8CE6; case HULL_SCORCHED -> 0x3A3634; case DECK -> 0x585C62;
            case FIELD -> 0x5ADCFF; case GLASS, TANK_GLASS -> 0x9FD4EA; case HULL_WINDOW, WINDOW -> 0xFFCD5A;
            case PANEL_LIGHT -> 0xD8F6F0;
            case COPPER, COPPER_DARK, LIGHTNING_ROD -> 0xBE6E50; case TITANIUM -> 0x818E9E;
            case IRON_BLOCK -> 0xDCDCDC; case GREEN_LIGHT -> 0x6EDC5A; case RED_LIGHT -> 0xE6643C;
            case SOLAR -> 0x283C78; case SOLAR_BLUE -> 0x2B47B8; case HAZARD -> 0xE2B028;
            case STRIPE_BLACK, PAD_BLACK, DESK, DESK_SLAB, BELT -> 0x1C1C20;
            case STRIPE_YELLOW, PAD_YELLOW -> 0xF0BE1E; case BLUE_PANEL, BLUE_CARPET, BUNK_CARPET -> 0x286EC8;
            case WHITE_PANEL, RADIATOR -> 0xEBEEF0; case GREY_PANEL, IRON_BARS, SMOOTH_STONE -> 0xA0A0A0;
            case DEEPSLATE_TILES, CHISELED_DEEPSLATE -> 0x36363A; case POLISHED_DEEPSLATE, DEEPSLATE_BRICKS -> 0x48484B;
            case LIGHT, END_ROD, BEACON -> 0xD8F6F0; case CORE_GLOW, GLOW_STRIP -> 0x40C8FF;
            case GRASS_BLOCK, LEAVES, MOSS, AZALEA, FLOWERING_AZALEA -> 0x5A7828;
            case TRUSS -> 0x4A4F56; case GRATE -> 0x6A6E74; case DARK_WINDOW -> 0x404850;
            default -> 0x8C8C96;
        };
    }

    /**
     * Builds the faces and screen bounds for one blueprint mask once, then serves them from the
     * static caches. ISO and ISO_BOUNDS are always filled together, so a cached face list always
     * has bounds beside it.
     */
    private static List<Face> iso(int mask) {
        var cached = ISO.get(mask);
        if (cached != null) return cached;

        // Mega plans are downsampled by 2 before projection, keeping the face count down for the
        // largest blueprints.
        var g = StationPlan.isMega(mask) ? StationPlan.downsample(StationPlan.plan(mask), 2) : StationPlan.plan(mask);
        var outside = new StationPlan.Outside(g);

        // Only draw visible voxels (material + outside), painter-sorted back-to-front.
        List<int[]> cells = new ArrayList<>();
        g.forEach((x, y, z, v) -> {
            SMat m = StationPlan.mat(v);
            if (m == SMat.AIR || m == SMat.NONE) return;
            if (!outside.shows(x, y, z)) return; // buried interior — not visible from any angle
            cells.add(new int[]{x, y, z, v});
        });
        // Painter order: cells with a smaller x+y+z sit further from the viewer in this projection
        // and are emitted first, so nearer faces overwrite them. Cells on the same diagonal keep
        // their encounter order because List.sort is stable.
        cells.sort((a, b) -> Integer.compare(a[0] + a[1] + a[2], b[0] + b[1] + b[2]));

        List<Face> faces = new ArrayList<>();
        final float c30 = 0.8660254f, s30 = 0.5f;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;

        for (int[] c : cells) {
            int x = c[0], y = c[1], z = c[2];
            SMat m = StationPlan.mat(c[3]);
            int col = colour(m);
            // The neighbour each face opens onto (the cell just beyond it along that face's direction).
            boolean top = outside.out(x, y + 1, z), east = outside.out(x + 1, y, z), south = outside.out(x, y, z + 1);
            // Only top, east and south faces are drawn because those are the three that face the
            // viewer in this projection. A cell whose three neighbours are all solid adds nothing,
            // yet its corners still widened the bounds.
            if (!top && !east && !south) continue; // no visible face at all

            // Project the 8 cube corners (bit 0 = dx, bit 1 = dy, bit 2 = dz) isometrically.
            float[][] p = new float[8][];
            for (int k = 0; k < 8; k++) {
                int dx = k & 1, dy = (k >> 1) & 1, dz = (k >> 2) & 1;
                // Screen x grows with x and shrinks with z, scaled by cos 30°. For corner (1,0,0)
                // this gives X = 0.866 and Y = 0.5.
                float X = (x + dx - (z + dz)) * c30;
                // Screen y is flipped so higher y draws higher up, and each step in x or z moves
                // down by sin 30°.
                float Y = -(y + dy) + (x + dx + (z + dz)) * s30;
                p[k] = new float[]{X, Y};
                minX = Math.min(minX, X); maxX = Math.max(maxX, X);
                minY = Math.min(minY, Y); maxY = Math.max(maxY, Y);
            }
            // Top = dy 1 {2,3,7,6}; East = dx 1 {1,3,7,5}; South = dz 1 {4,5,7,6}; side faces are shaded darker.
            if (top) quad(faces, p, 2, 3, 7, 6, col);
            // The side faces are darkened by mixing toward black: east keeps 72% of the colour and
            // south keeps 85%.
            if (east) quad(faces, p, 1, 3, 7, 5, mix(0, col, 0.72f));
            if (south) quad(faces, p, 4, 5, 7, 6, mix(0, col, 0.85f));
        }
        ISO.put(mask, faces);
        ISO_BOUNDS.put(mask, new float[]{minX, minY, maxX, maxY});
        return faces;
    }

    private static void quad(List<Face> out, float[][] p, int a, int b, int c, int d, int col) {
        out.add(new Face(new float[]{p[a][0], p[a][1], p[b][0], p[b][1], p[c][0], p[c][1], p[d][0], p[d][1]}, col));
    }

    /** A screen-facing hologram of a blueprint: draws the cached isometric faces with a moving scan-line glow. */
    public static void hologram(GuiGraphics g, int mask, int x, int y, int w, int h, int accent, float time) {
        List<Face> faces = iso(mask);
        float[] b = ISO_BOUNDS.get(mask);
        if (faces.isEmpty() || b == null) return;
        // Uniform scale so the whole projection fits inside w by h. A blueprint that is one cell
        // wide still has a nonzero extent, because each cell spans a full unit.
        float k = Math.min(w / (b[2] - b[0]), h / (b[3] - b[1]));
        float ox = x + (w - (b[2] - b[0]) * k) / 2f - b[0] * k;
        float oy = y + (h - (b[3] - b[1]) * k) / 2f - b[1] * k;
        // The scan line sweeps from 10 above the box to 10 below it and wraps. It moves 0.6 px per
        // unit of time, for a period of (h + 20) / 0.6.
        float scan = y + ((time * 0.6f) % (h + 20)) - 10;

        var vc = g.bufferSource().getBuffer(RenderType.gui());
        var m = g.pose().last().pose();
        for (var f : faces) {
            float[] p = f.xy();
            float fy = oy + 0.5f * (p[1] + p[5]) * k;
            // The glow fades linearly to zero at 10 px from the scan line and peaks at 35% white,
            // using the vertical midpoint of corners 0 and 2.
            float glow = Math.max(0f, 1f - Math.abs(fy - scan) / 10f) * 0.35f;
            int c = 0xFF000000 | mix(mix(f.rgb(), accent, 0.25f), 0xFFFFFF, glow);
            float[][] v = {{p[0], p[1]}, {p[2], p[3]}, {p[4], p[5]}, {p[6], p[7]}};
            // Emit vertices in a consistent winding regardless of how the quad was projected.
            float cross = (v[1][0] - v[0][0]) * (v[2][1] - v[0][1]) - (v[1][1] - v[0][1]) * (v[2][0] - v[0][0]);
            // The face is drawn as one quad, so its four corners go out in one winding direction
            // whichever way the projection turned them; the order is reversed when the signed area
            // of the first three corners is not negative.
            int[] order = cross < 0 ? new int[]{0, 1, 2, 3} : new int[]{3, 2, 1, 0};
            for (int i : order) vc.addVertex(m, ox + v[i][0] * k, oy + v[i][1] * k, 0).setColor(c);
        }
        // The vertices were written straight into the shared buffer, so it is flushed here before
        // anything else is drawn over the hologram.
        g.flush();
    }
}
