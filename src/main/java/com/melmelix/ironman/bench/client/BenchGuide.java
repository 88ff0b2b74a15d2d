package com.melmelix.ironman.bench.client;

import com.melmelix.ironman.bench.BenchHost;
import com.melmelix.ironman.bench.BenchStep;
import com.melmelix.ironman.bench.CraftSession;
import com.melmelix.ironman.bench.StepType;
import com.melmelix.ironman.bench.Tool;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Mth;

/**
 * The in-world guide: marks, arrows and labels for the current bench step,
 * drawn on the screen from world positions projected through
 * {@link BenchCam#project}. Completed beats paint nothing.
 */
final class BenchGuide {
    private static final String K = "bench.melmelix.guide.";

    private static final int CYAN = 0x8AD6FA;
    private static final int GOLD = 0xFFE6A2;
    private static final int GREEN = 0x7FE08A;
    private static final int WHITE = 0xFFFFFF;
    private static final int INK = 0x0C1218;   // dark edge under bright marks

    private BenchGuide() {}

    private record Label(String text, float x, float y, int colour) {}

    /**
     * Drawing state for one frame. Marks are sized in mark pixels, which
     * are scaled to GUI units once through the pose ({@code unit}).
     */
    private static final class Ctx {
        GuiGraphics g;
        Font font;
        int width;
        int height;
        float unit;   // GUI units per mark pixel
        double now;
        final List<Label> labels = new ArrayList<>();

        /** Filled square of half-size {@code h} mark pixels, centred on a GUI position. */
        void sq(float x, float y, float h, int rgb, float alpha) {
            // Alpha is scaled to 0..255 and clamped, so values above 1 or below 0 are safe.
            // Squares under 8 (about 3% opacity) are skipped as invisible.
            int a = Mth.clamp((int) (alpha * 255), 0, 255);
            if (a < 8) return;
            // Positions arrive in GUI units, but the pose is already scaled by unit, so they are
            // divided back into mark pixels. Example: unit 0.5 turns x = 100 into cx = 200.
            float inv = 1.0f / unit;
            int cx = Math.round(x * inv);
            int cy = Math.round(y * inv);
            // The half-size is at least one mark pixel, so a tiny or zero h still draws a 2×2
            // square.
            int r = Math.max(1, Math.round(h));
            g.fill(cx - r, cy - r, cx + r, cy + r, (a << 24) | (rgb & 0xFFFFFF));
        }

        /** Dark outline under a bright square keeps it readable on any ground. */
        void dot(float x, float y, float h, int rgb, float alpha) {
            // The outline is one mark pixel wider on each side and a little fainter, so the bright
            // square sits on a dark rim.
            sq(x, y, h + 1.0f, INK, alpha * 0.7f);
            sq(x, y, h, rgb, alpha);
        }

        /**
         * Dotted line A→B; when {@code march} is set the dots move along it
         * with the clock so the direction reads.
         */
        void dashed(float ax, float ay, float bx, float by, int rgb, float alpha,
                    float gap, boolean march) {
            float len = (float) Math.hypot(bx - ax, by - ay);
            // The gap is in mark pixels and the line length in GUI units, so the spacing is
            // converted with unit. Lines shorter than half a step draw nothing.
            float step = gap * unit;
            if (len < step * 0.5f) return;
            // The phase cycles from 0 up to gap every 55 × gap ms, so the dots creep from A toward
            // B and wrap around without a jump.
            float phase = march ? (float) ((now / 55.0) % gap) * unit : 0f;
            for (float d = phase; d < len; d += step) {
                float t = d / len;
                dot(ax + (bx - ax) * t, ay + (by - ay) * t, 1, rgb, alpha);
            }
        }

        /** Arrowhead at the tip pointing along (dx, dy). */
        void arrow(float x, float y, float dx, float dy, int rgb, float alpha) {
            float l = (float) Math.hypot(dx, dy);
            // A zero-length direction has no heading and would divide by zero, so no arrowhead is
            // drawn.
            if (l < 1e-3f) return;
            dx /= l;
            dy /= l;
            // Each barb is three dots stepping back from the tip along -d and sideways by 0.8 of
            // the step, which opens the head to about 39° on each side.
            float u = unit * 2.2f;
            for (int i = 1; i <= 3; i++) {
                dot(x - dx * u * i - dy * u * i * 0.8f, y - dy * u * i + dx * u * i * 0.8f,
                        1, rgb, alpha);
                dot(x - dx * u * i + dy * u * i * 0.8f, y - dy * u * i - dx * u * i * 0.8f,
                        1, rgb, alpha);
            }
            dot(x, y, 1.5f, rgb, alpha);
        }

        /** A sign by the mark, drawn after all marks. */
        void label(String text, float x, float y, int colour) {
            labels.add(new Label(text, x, y, colour));
        }
    }

    private static float[] at(float x, float y, float z) {
        return BenchCam.project(x, y, z);
    }

    /** Screen px per meter at (x, y, z) — the perspective scale marks are sized by. */
    private static float scaleAt(float x, float y, float z) {
        // A 0.1 m span straddling the point is projected and the screen width is multiplied by 10
        // to give px per metre. If either end fails to project, 100 px/m is used.
        float[] a = at(x - 0.05f, y, z), b = at(x + 0.05f, y, z);
        return (a == null || b == null) ? 100.0f : Math.abs(b[0] - a[0]) * 10.0f;
    }

    static void draw(GuiGraphics g, Font font, BenchHost host, CraftSession s,
                     int width, int height) {
        BenchStep st = s == null ? null : s.currentStep();
        // Nothing is drawn during auto play, while the camera is still moving, or when StepPlay's
        // cached type does not match this step, since its state then belongs to another step.
        if (host == null || st == null || !s.active() || s.auto()
                || !BenchCam.settled() || StepPlay.type != st.type) return;
        Minecraft mc = Minecraft.getInstance();
        double guiScale = mc.getWindow().getGuiScale();
        Ctx c = new Ctx();
        c.g = g;
        c.font = font;
        c.width = width;
        c.height = height;
        // Mark pixel size follows the window height in device pixels,
        // then is converted to GUI units once.
        int real = Math.max(2, Math.round(mc.getWindow().getHeight() / 420.0f));
        // Dividing by the GUI scale (at least 1) keeps mark pixels a fixed number of device pixels
        // at any GUI scale.
        c.unit = (float) (real / Math.max(1.0, guiScale));
        c.now = BenchClient.now();
        g.pose().pushPose();
        try {
            // Everything inside this scale is in mark pixels; labels are drawn after popPose, in
            // plain GUI units.
            g.pose().scale(c.unit, c.unit, 1.0f);
            switch (st.type) {
                case PLACE -> place(c, host, s, st);
                case INSERT -> insert(c, s, st);
                case HAMMER -> hammer(c, s, st);
                case SCREW -> screw(c, s, st);
                case WIRE -> wire(c, s, st);
                case WRAP -> wrap(c, s, st);
                case SOLDER, WELD -> trace(c, s, st);
                case POUR -> pour(c, host, s, st);
                default -> { }
            }
        } finally {
            // The pose is popped even if a step painter throws, so later screen drawing is not
            // left scaled.
            g.pose().popPose();
        }
        // Signs last, on their own backing, so no mark covers their text.
        for (Label l : c.labels) {
            int w = font.width(l.text) + 6;
            // Labels are centred on x and clamped 2 px inside the screen. The inner max stops the
            // clamp range from inverting when the label is wider than the screen.
            int x = Mth.clamp(Math.round(l.x) - w / 2, 2, Math.max(2, width - w - 2));
            int y = Mth.clamp(Math.round(l.y), 2, Math.max(2, height - 12));
            // A translucent dark plate, 11 px high, with a one-pixel underline in the label's
            // colour.
            g.fill(x, y, x + w, y + 11, 0xD00C1218);
            g.fill(x, y + 10, x + w, y + 11, 0xFF000000 | (l.colour & 0xFFFFFF));
            g.drawString(font, l.text, x + 3, y + 1, 0xFF000000 | (l.colour & 0xFFFFFF), false);
        }
    }

    private static float pulse(Ctx c, double period) {
        // Runs from 0 to 1; one full cycle takes 2π × period ms.
        return 0.5f + 0.5f * Mth.sin((float) (c.now / period));
    }

    /** Bouncing downward arrow above a point. */
    private static void pick(Ctx c, float[] p, int rgb) {
        // The arrow hovers 7 mark pixels above the point and bobs up to 5 more, one bounce every
        // 260·π ms.
        float bob = (float) Math.abs(Math.sin(c.now / 260.0)) * 5.0f * c.unit;
        c.arrow(p[0], p[1] - 7.0f * c.unit - bob, 0, 1, rgb, 1);
    }

    /**
     * Corner brackets of a flat tile in the model's plane: {@code hx}/{@code hz}
     * are the half-extents of the footprint, rotated by {@code rotDeg} about +y.
     */
    private static void tile(Ctx c, float x, float y, float z, float hx, float hz,
                             float rotDeg, int rgb, float alpha) {
        float rot = rotDeg * Mth.DEG_TO_RAD;
        float co = Mth.cos(rot);
        float si = Mth.sin(rot);
        // The four corners of the footprint, in order, are rotated about +y before projecting. If
        // any corner fails to project, the whole tile is skipped.
        float[][] k = {{-hx, -hz}, {hx, -hz}, {hx, hz}, {-hx, hz}};
        float[][] p = new float[4][];
        for (int i = 0; i < 4; i++) {
            p[i] = at(x + k[i][0] * co + k[i][1] * si, y,
                    z - k[i][0] * si + k[i][1] * co);
            if (p[i] == null) return;
        }
        for (int i = 0; i < 4; i++) {
            float[] a = p[i], b = p[(i + 1) % 4], d = p[(i + 3) % 4];
            // n runs 0..3 with t = n/9, so each corner bracket covers the first third of both
            // adjacent edges.
            for (int n = 0; n <= 3; n++) {
                float t = n / 9f;
                c.dot(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, 1, rgb, alpha);
                c.dot(a[0] + (d[0] - a[0]) * t, a[1] + (d[1] - a[1]) * t, 1, rgb, alpha);
            }
        }
    }

    /**
     * World-unit circle (projected ring of dots). A non-zero {@code spin}
     * rotates it about +y with the clock.
     */
    private static void circle(Ctx c, float x, float y, float z, float r, int dots,
                               int rgb, float alpha, float spin) {
        // The offset grows by spin radians every 900 ms.
        float off = spin == 0 ? 0 : (float) (c.now / 900.0) * spin;
        for (int i = 0; i < dots; i++) {
            // The angle is measured from +x with z negated, so increasing angles turn
            // counter-clockwise when seen from above.
            float a = i * Mth.TWO_PI / dots - off;
            float[] p = at(x + Mth.cos(a) * r, y, z - Mth.sin(a) * r);
            if (p != null) c.dot(p[0], p[1], 1, rgb, alpha);
        }
    }

    /** Arrowhead on a world circle at angle {@code a}, pointing in the spin direction. */
    private static void circleArrow(Ctx c, float x, float y, float z, float r,
                                    float a, float spin, int rgb) {
        float[] p = at(x + Mth.cos(a) * r, y, z - Mth.sin(a) * r);
        // The second point sits 0.25 rad back against the spin, so the arrow from q to p points in
        // the spin direction. A zero spin puts both points together, and arrow then draws nothing.
        float a2 = a - 0.25f * Math.signum(spin);
        float[] q = at(x + Mth.cos(a2) * r, y, z - Mth.sin(a2) * r);
        if (p == null || q == null) return;
        c.arrow(q[0], q[1], q[0] - p[0], q[1] - p[1], rgb, 1);
    }

    /** The beat to point at: a held piece always leads its own step. */
    private static int next(CraftSession s, BenchStep st) {
        // The priority is held piece, then quick pick, then an open hovered beat, then the first
        // required open beat, then any open beat. -1 means every beat is done.
        if (StepPlay.carrying >= 0) return StepPlay.carrying;
        if (StepPlay.quick >= 0) return StepPlay.quick;
        if (StepPlay.hover >= 0 && !StepPlay.done(s, StepPlay.hover)) return StepPlay.hover;
        for (int i = 0; i < st.beats(); i++)
            if (!StepPlay.done(s, i) && !st.optional(i)) return i;
        for (int i = 0; i < st.beats(); i++)
            if (!StepPlay.done(s, i)) return i;     // leftovers are optional
        return -1;
    }

    /**
     * The piece's footprint half-extents {hx, hz} plus a small margin: the
     * look's measured size, else the model piece's bounds, else a default.
     */
    private static float[] footprint(CraftSession s, BenchStep.Target t) {
        String look = s.set() == null ? null : s.set().look;
        float[] sz = t.piece == null ? null : BenchLooks.pieceSize(look, t.piece);
        // The 0.012 margin keeps the brackets just outside the piece's edges.
        if (sz != null) return new float[]{sz[0] + 0.012f, sz[1] + 0.012f};
        BenchModels.Piece m = t.piece == null ? null : BenchModels.piece(look, t.piece);
        // The widest extent on each side is used, so an off-centre model is still fully enclosed
        // by a symmetric footprint.
        if (m != null) return new float[]{
                Math.max(m.maxX(), -m.minX()) + 0.012f,
                Math.max(m.maxZ(), -m.minZ()) + 0.012f};
        return new float[]{0.074f, 0.074f};
    }

    /** The target's own item drawn faded at the ghost position, with its count. */
    private static void ghostIcon(Ctx c, BenchStep.Target t, float[] p, float size, boolean bright) {
        if (t.icon.isEmpty()) return;
        GuiGraphics g = c.g;
        // A 16 px item is scaled to the given size, limited to between half and three times
        // normal.
        float k = Mth.clamp(size / 16.0f, 0.5f, 3.0f);
        float inv = 1.0f / c.unit;
        g.pose().pushPose();
        try {
            // Undo the overlay scale, then centre and size the item.
            g.pose().scale(inv, inv, 1.0f);
            g.pose().translate(p[0], p[1], 0.0f);
            g.pose().scale(k, k, 1.0f);
            g.renderItem(t.icon, -8, -8);
            // The z is raised so the dimming veil and count draw over the rendered item and not
            // under it.
            g.pose().translate(0.0f, 0.0f, 220.0f);
            g.fill(-8, -8, 8, 8, bright ? 0x55101820 : 0x8C101820);
            if (t.count > 1) {
                String n = "x" + t.count;
                // The count is half size, placed at the item's lower right.
                g.pose().scale(0.5f, 0.5f, 1.0f);
                g.drawString(c.font, n, 16 - c.font.width(n), 7, 0xFFE8F4FF, true);
            }
        } finally {
            g.pose().popPose();
        }
    }

    private static String name(BenchStep.Target t, String fallbackKey) {
        if (t.icon.isEmpty()) return I18n.get(fallbackKey);
        String n = t.icon.getHoverName().getString();
        return t.count > 1 ? n + " x" + t.count : n;
    }

    private static void place(Ctx c, BenchHost host, CraftSession s, BenchStep st) {
        int kind = host.benchKind();
        int next = next(s, st);
        // For PLACE, a quick pick also counts as holding the piece, but not in INSERT.
        boolean inHand = StepPlay.carrying >= 0 || StepPlay.quick >= 0;

        for (int k = 0; k < st.targets.size(); k++) {
            BenchStep.Target t = st.targets.get(k);
            if (StepPlay.done(s, k)) continue;   // a laid piece is in the model
            // The ghost is raised 4 mm above the surface so it does not z-fight with the bench
            // top.
            float y = st.height + t.lift + 0.004f;
            float[] p = at(t.x, y, t.z);
            if (p == null) continue;
            boolean me = k == next;
            float[] h = footprint(s, t);
            ghostIcon(c, t, p, scaleAt(t.x, y, t.z) * 0.12f, me);
            tile(c, t.x, y, t.z, h[0], h[1], t.rot,
                    me ? (inHand ? WHITE : GOLD) : CYAN,
                    me ? 0.75f + 0.25f * pulse(c, 200) : (t.optional ? 0.4f : 0.7f));
        }
        if (next < 0) return;
        BenchStep.Target t = st.targets.get(next);
        float y = st.height + t.lift + 0.004f;
        float[] to = at(t.x, y, t.z);
        float[] w = st.waitAt(next, kind);
        float[] box = BenchPick.box(s.set(), t);
        // The anchor is projected; index 0 and 2 are used as screen x and y, and index 1 as the
        // top of the pick arrow.
        float[] an = inHand ? null : BenchPick.anchor(w[0], 0, w[1], t.rot, box);
        // From the carried piece's tip when held, else from the piece's slot.
        float[] from = inHand
                ? at(StepPlay.tip[0], StepPlay.tip[1] - 0.05f + (box[1] + box[4]) * 0.5f, StepPlay.tip[2])
                : (an == null ? null : new float[]{an[0], an[2]});
        // an is only used when !inHand, and that path returns here when an is null.
        if (to == null || from == null) return;
        c.dashed(from[0], from[1], to[0], to[1],
                inHand ? WHITE : GOLD, 0.95f, 5.0f, true);
        c.arrow(to[0], to[1], to[0] - from[0], to[1] - from[1],
                inHand ? WHITE : GOLD, 1.0f);
        if (!inHand) {
            // The pick arrow sits 4 mark pixels below the anchor's top point.
            pick(c, new float[]{an[0], an[1] + 4.0f * c.unit}, GOLD);
            c.label(I18n.get(K + "take"), an[0], an[2] - 5.0f, GOLD);
        }
        c.label(name(t, K + "lay"), to[0], to[1] - 20.0f, inHand ? WHITE : CYAN);
    }

    private static void insert(Ctx c, CraftSession s, BenchStep st) {
        int next = next(s, st);
        boolean inHand = StepPlay.carrying >= 0;

        for (int k = 0; k < st.targets.size(); k++) {
            BenchStep.Target t = st.targets.get(k);
            if (StepPlay.done(s, k)) continue;
            // 6 mm, slightly higher than PLACE, so the ghost clears the seat surface.
            float y = st.height + t.lift + 0.006f;
            float[] p = at(t.x, y, t.z);
            if (p == null) continue;
            boolean me = k == next;
            float[] h = footprint(s, t);
            ghostIcon(c, t, p, scaleAt(t.x, y, t.z) * 0.11f, me);
            tile(c, t.x, y, t.z, h[0], h[1], t.rot,
                    me ? (inHand ? WHITE : GOLD) : CYAN, me ? 0.75f + 0.25f * pulse(c, 200) : 0.7f);
        }
        if (next < 0) return;
        BenchStep.Target t = st.targets.get(next);
        float y = st.height + t.lift + 0.006f;
        float[] to = at(t.x, y, t.z);
        float[] carried = StepPlay.carriedAt();
        // Not held yet: start from the component's rack position.
        float[] box = BenchPick.box(s.set(), t);
        // Insert pieces wait at (x2, z2) with no rotation.
        float[] an = inHand ? null : BenchPick.anchor(t.x2, 0, t.z2, 0, box);
        float[] from = inHand ? at(carried[0], carried[1], carried[2])
                : (an == null ? null : new float[]{an[0], an[2]});
        if (to == null || from == null) return;
        // Over the seat the press gauge takes over.
        if (inHand && StepPlay.overSeat) return;
        c.dashed(from[0], from[1], to[0], to[1],
                inHand ? WHITE : GOLD, 0.95f, 5.0f, true);
        c.arrow(to[0], to[1], to[0] - from[0], to[1] - from[1],
                inHand ? WHITE : GOLD, 1.0f);
        if (!inHand) {
            pick(c, new float[]{an[0], an[1] + 4.0f * c.unit}, GOLD);
            c.label(I18n.get(K + "take"), an[0], an[2] - 5.0f, GOLD);
        }
        c.label(name(t, K + "seat"), to[0], to[1] - 20.0f, inHand ? WHITE : CYAN);
    }

    private static void hammer(Ctx c, CraftSession s, BenchStep st) {
        float phase = StepPlay.ringPhase(st, c.now);
        // The strike window wraps around the ring phase, covering roughly the last 12% and the
        // first 10% of each cycle.
        boolean window = phase > 0.88f || phase < 0.10f;   // strike now
        int next = next(s, st);
        for (int b = 0; b < st.beats(); b++) {
            if (StepPlay.done(s, b)) continue;
            BenchStep.Target t = st.target(b);
            float y = st.height + 0.012f;
            float[] p = at(t.x, y, t.z);
            if (p == null) continue;
            boolean hot = StepPlay.hover == b;
            int rgb = window ? WHITE : 0xFFD27A;
            float u = c.unit * 3.0f;   // the aim cross
            c.dot(p[0], p[1] - u, 1, rgb, 1);
            c.dot(p[0], p[1] + u, 1, rgb, 1);
            c.dot(p[0] - u, p[1], 1, rgb, 1);
            c.dot(p[0] + u, p[1], 1, rgb, 1);
            // The ring shrinks from about 0.097 to 0.022 as the phase goes from 0 to 1.
            circle(c, t.x, y, t.z, 0.022f + 0.075f * (1.0f - phase), hot ? 16 : 10,
                    rgb, hot ? 1.0f : 0.55f, 0);
            // One dot per remaining hit, in a row below the cross.
            int left = st.hits - Math.round(StepPlay.prog[b] * st.hits);
            for (int h = 0; h < left; h++)
                c.dot(p[0] + (h - (left - 1) * 0.5f) * 4.0f * c.unit,
                        p[1] + 9.0f * c.unit, 1, GOLD, 1);
            // The strike prompt is shown only while no beat is hovered.
            if (b == next && StepPlay.hover < 0) {
                pick(c, p, GOLD);
                c.label(I18n.get(K + "strike"), p[0], p[1] - 30.0f, GOLD);
            }
        }
    }

    private static void screw(Ctx c, CraftSession s, BenchStep st) {
        int next = next(s, st);
        for (int b = 0; b < st.beats(); b++) {
            if (StepPlay.done(s, b)) continue;
            BenchStep.Target t = st.target(b);
            // The mark sinks as the screw is turned in.
            float y = st.height + 0.012f + (1.0f - StepPlay.prog[b]) * 0.03f;
            float[] p = at(t.x, y, t.z);
            if (p == null) continue;
            boolean hot = StepPlay.hover == b;
            float r = 0.034f;
            int dots = 14;
            // The dots light clockwise from 12 o'clock in proportion to progress.
            int lit = Math.round(StepPlay.prog[b] * dots);
            for (int i = 0; i < dots; i++) {
                float a = Mth.HALF_PI - i * Mth.TWO_PI / dots;   // from 12 o'clock
                float[] q = at(t.x + Mth.cos(a) * r, y, t.z - Mth.sin(a) * r);
                if (q != null)
                    c.dot(q[0], q[1], 1, i < lit ? GREEN : hot ? WHITE : CYAN,
                            i < lit || hot ? 1.0f : 0.7f);
            }
            c.dot(p[0], p[1], 1, hot ? WHITE : CYAN, 1.0f);
            // The arrow angle goes clockwise, one full turn every 420·2π ms.
            float a = Mth.HALF_PI - (float) (c.now / 420.0) % Mth.TWO_PI;
            circleArrow(c, t.x, y, t.z, r + 0.02f, a, 1.0f,
                    hot ? WHITE : GOLD);
            if (b == next && StepPlay.hover < 0) {
                pick(c, p, GOLD);
                c.label(I18n.get(K + "turn"), p[0], p[1] - 30.0f, GOLD);
            }
        }
    }

    /** A wire terminal at {@code p}: ink, white rim, then the wire's colour. */
    private static void terminal(Ctx c, float[] p, int rgb, boolean big, float alpha) {
        float h = big ? 3.0f + pulse(c, 150) : 2.0f;
        c.sq(p[0], p[1], h + 1.5f, INK, alpha);
        c.sq(p[0], p[1], h + 0.5f, WHITE, alpha);
        c.sq(p[0], p[1], h - 0.5f, rgb, alpha);
    }

    /**
     * Wires: each open beat shows its two terminals joined by a dotted line;
     * while one is dragged only it is shown, from the hand tip to its far end.
     */
    private static void wire(Ctx c, CraftSession s, BenchStep st) {
        int drag = StepPlay.dragging;
        int next = drag >= 0 ? drag : next(s, st);          // the dragged wire leads
        float y = st.height + 0.02f;
        for (int b = 0; b < st.beats(); b++) {
            if (StepPlay.done(s, b)) continue;
            if (drag >= 0 && drag != b) continue;
            BenchStep.Target t = st.target(b);
            float[] a = at(t.x, y, t.z);
            float[] e = at(t.x2, y, t.z2);
            if (a == null || e == null) continue;
            boolean me = b == next;
            if (drag == b) {
                // Rubber band: hand tip → the terminal still to reach.
                float[] far = StepPlay.dragFromB ? a : e;
                float[] tip = at(StepPlay.tip[0], StepPlay.tip[1], StepPlay.tip[2]);
                if (tip != null) {
                    c.dashed(tip[0], tip[1], far[0], far[1], WHITE, 0.95f, 4.0f, true);
                    c.arrow(far[0], far[1], far[0] - tip[0], far[1] - tip[1], WHITE, 1.0f);
                }
                terminal(c, far, t.colour, true, 1.0f);
                c.label(I18n.get(K + "wire_to"), far[0], far[1] - 22.0f, WHITE);
                continue;
            }
            c.dashed(a[0], a[1], e[0], e[1],
                    me ? WHITE : t.colour, me ? 0.95f : 0.6f, me ? 4.0f : 5.0f,
                    me);          // only the leading wire marches
            terminal(c, a, t.colour, me, 1.0f);
            terminal(c, e, t.colour, me, 1.0f);
            if (me) {
                c.arrow(e[0], e[1], e[0] - a[0], e[1] - a[1], WHITE, 1.0f);
                // Screen y grows downward, so a[1] <= e[1] means A is above. Each label is then
                // put on the side away from the other end.
                boolean aAbove = a[1] <= e[1];      // keep labels off the wire
                c.label(I18n.get(K + "wire_from"), a[0],
                        aAbove ? a[1] - 22.0f : a[1] + 10.0f, GOLD);
                c.label(I18n.get(K + "wire_to"), e[0],
                        aAbove ? e[1] + 10.0f : e[1] - 22.0f, CYAN);
            }
        }
    }

    /**
     * Wrapping: a spinning ring of 26 dots with arrows in the winding
     * direction, the current turn's progress lit just outside it, and a
     * turn counter above.
     */
    private static void wrap(Ctx c, CraftSession s, BenchStep st) {
        BenchStep.Target t = st.target(0);
        float y = st.height + 0.012f;
        // The ring is drawn 4 cm outside the target's radius.
        float r = t.r + 0.04f;
        int doneTurns = 0;
        for (int b = 0; b < st.beats(); b++) doneTurns += StepPlay.done(s, b) ? 1 : 0;
        // Once every turn is done, nothing is drawn.
        if (doneTurns >= st.beats()) return;
        float spin = 1f;
        circle(c, t.x, y, t.z, r, 26, 0xE59A62, 0.95f, spin);
        // The arrow angle matches circle's offset for the same spin, so the three arrows, 120°
        // apart, turn with the ring.
        float a = (float) (c.now / 900.0) * -spin;
        for (int i = 0; i < 3; i++)
            circleArrow(c, t.x, y, t.z, r, a + i * Mth.TWO_PI / 3, spin, WHITE);
        // Progress is lit 1.8 cm outside the ring, going from wrapStart in the spin direction.
        int lit = Math.round(StepPlay.wrapFrac * 26);
        float from = StepPlay.wrapStart();
        for (int i = 0; i < lit; i++) {
            float q = from - i * Mth.TWO_PI / 26 * spin;
            float[] p = at(t.x + Mth.cos(q) * (r + 0.018f), y, t.z - Mth.sin(q) * (r + 0.018f));
            if (p != null) c.dot(p[0], p[1], 1, GREEN, 1.0f);
        }
        float[] top = at(t.x, y, t.z - r - 0.03f);
        if (top != null) c.label(I18n.get(K + "circle", doneTurns, st.beats()), top[0], top[1] - 14.0f, GOLD);
    }

    private static void trace(Ctx c, CraftSession s, BenchStep st) {
        boolean weld = st.type == StepType.WELD;
        int rgb = weld ? 0xFFB070 : 0xBFE8FF;
        int next = StepPlay.active >= 0 ? StepPlay.active : next(s, st);
        float y = st.height + 0.012f;
        for (int b = 0; b < st.beats(); b++) {
            BenchStep.Target t = st.target(b);
            if (StepPlay.done(s, b) || t.path == null) continue;
            boolean me = b == next;
            float pr = StepPlay.prog[b];
            float len = BenchStep.length(t.path);
            int n = Math.max(3, (int) (len / 0.018f));
            // The leading seam's dots scroll along the path.
            float shift = me ? (float) (c.now / 600.0 % 1) / n : 0f;
            for (int i = 0; i <= n; i++) {
                float fr = (float) i / n + shift;
                // Only the part not yet traced is drawn, from current progress to the end.
                if (fr < pr || fr > 1.0f) continue;
                float[] q = BenchStep.along(t.path, fr);
                float[] p = at(q[0], y, q[1]);
                if (p != null) c.dot(p[0], p[1], 1, me ? WHITE : rgb, me ? 1.0f : 0.7f);
            }
            // Arrowhead at the seam's end, ring at the current progress point.
            float[] head = BenchStep.along(t.path, pr);
            float[] end = BenchStep.along(t.path, 1.0f);
            // The arrow direction is taken over the last 8% of the path, or over whatever remains
            // when progress is past that.
            float[] before = BenchStep.along(t.path, Math.max(pr, 0.92f));
            float[] hp = at(head[0], y, head[1]);
            float[] ep = at(end[0], y, end[1]);
            float[] bp = at(before[0], y, before[1]);
            if (hp != null && ep != null && bp != null) {
                c.arrow(ep[0], ep[1], ep[0] - bp[0], ep[1] - bp[1],
                        me ? WHITE : rgb, 1.0f);
                circle(c, head[0], y, head[1], 0.022f + (me ? 0.006f * pulse(c, 180) : 0), 10,
                        me ? GOLD : rgb, 1.0f, 0);
                if (me && StepPlay.active < 0) {
                    pick(c, hp, GOLD);
                    c.label(I18n.get(K + (weld ? "weld" : "solder")), hp[0], hp[1] - 30.0f, GOLD);
                }
            }
        }
    }

    /**
     * Pouring: before a flask is taken, each source gets a pick-up arrow and
     * its name; every open cup gets a ring, the leading one in white.
     */
    private static void pour(Ctx c, BenchHost host, CraftSession s, BenchStep st) {
        float y = st.height + 0.012f;
        if (StepPlay.flask < 0 && !st.sources.isEmpty()) {
            // Flasks have no set or target, so the default box is used.
            float[] fbox = BenchPick.box(null, null);
            for (int i = 0; i < st.sources.size(); i++) {
                // Source wait spots are indexed after all targets.
                float[] w = st.waitAt(st.targets.size() + i, host.benchKind());
                float[] an = BenchPick.anchor(w[0], 0, w[1], 0, fbox);
                if (an != null) {
                    pick(c, new float[]{an[0], an[1] + 4.0f * c.unit}, StepPlay.hover == i ? WHITE : GOLD);
                    String n = st.sources.get(i).shown().isEmpty()
                            ? I18n.get(K + "flask") : st.sources.get(i).shown().getHoverName().getString();
                    // Alternate labels are shifted 12 px down so neighbouring flask names do not
                    // overlap.
                    c.label(n, an[0], an[2] + 6.0f + (i % 2) * 12.0f, 0xFF000000 | st.sources.get(i).colour());
                }
            }
        }
        int next = pourCup(s, st);
        for (int b = 0; b < st.beats(); b++) {
            if (StepPlay.done(s, b)) continue;
            BenchStep.Target t = st.target(b);
            boolean me = b == next;
            float r = StepPlay.cupRadius(t);
            circle(c, t.x, y, t.z, r, 16, me ? WHITE : CYAN, t.optional && !me ? 0.5f : 0.9f, 0);
        }
    }

    /**
     * The cup POUR points at: the cup being poured into, else the hovered
     * cup while a flask is held, else the next open beat.
     */
    private static int pourCup(CraftSession s, BenchStep st) {
        return StepPlay.pourCup >= 0 ? StepPlay.pourCup
                : StepPlay.hover >= 0 && StepPlay.flask >= 0 ? StepPlay.hover : next(s, st);
    }

    private record Bar(float level, float lo, float hi, int rgb, String title, float[] at) {}

    private static Bar bar(CraftSession s, BenchStep st) {
        return switch (st.type) {
            case INSERT -> {
                int k = StepPlay.carrying;
                // This guards against a carried index outside the step's targets, such as one left
                // over from another step.
                if (k < 0 || k >= st.targets.size()) yield null;
                BenchStep.Target t = st.targets.get(k);
                // Press depth is normalised by 1.1 and capped at 1. The band 0.636..0.873 equals a
                // depth of 0.7..0.96.
                yield new Bar(Math.min(1.0f, StepPlay.pressDepth / 1.1f),
                        0.6363636f, 0.8727272f, CYAN,
                        I18n.get(K + "press"),
                        StepPlay.overSeat ? at(t.x, st.height + t.lift + 0.006f, t.z) : null);   // by the seat
            }
            case HAMMER -> StepPlay.hover < 0 ? null : new Bar(StepPlay.prog[StepPlay.hover], 0, 0, GOLD,
                    I18n.get(K + "strike"), null);
            case SCREW -> StepPlay.hover < 0 ? null : new Bar(StepPlay.prog[StepPlay.hover], 0, 0, GREEN,
                    I18n.get(K + "turn"), null);
            case WRAP -> {
                // Finished turns plus the current turn's fraction.
                int doneTurns = 0;
                for (int b = 0; b < st.beats(); b++) doneTurns += StepPlay.done(s, b) ? 1 : 0;
                if (doneTurns >= st.beats()) yield null;
                yield new Bar((doneTurns + StepPlay.wrapFrac) / st.beats(), 0, 0,
                        0xE59A62, I18n.get(K + "circle", doneTurns, st.beats()), null);
            }
            case SOLDER, WELD -> {
                boolean weld = st.type == StepType.WELD;
                int b = StepPlay.active >= 0 ? StepPlay.active : StepPlay.hover;
                yield b < 0 ? null : new Bar(StepPlay.prog[b], 0, 0,
                        weld ? 0xFFB070 : (st.tool == Tool.SPRAY ? st.target(b).colour : 0xBFE8FF),
                        I18n.get(K + (weld ? "weld" : "solder")), null);
            }
            case POUR -> {
                int cup = pourCup(s, st);
                if (StepPlay.flask < 0 || cup < 0 || cup >= st.targets.size()) yield null;
                BenchStep.Target t = st.targets.get(cup);
                int rgb = st.sources.isEmpty() ? t.colour
                        : st.sources.get(Math.min(StepPlay.flask, st.sources.size() - 1)).colour();
                yield new Bar(Math.min(1.0f, StepPlay.prog[cup]), 0, 0, rgb,
                        I18n.get(K + "pour"),
                        at(t.x, st.height + 0.012f, t.z));   // by the cup being filled
            }
            default -> null;
        };
    }

    /**
     * The step's progress as a horizontal bar at the bottom of the view and,
     * when the bar has a screen position, a vertical gauge beside it. A bar
     * with a band ({@code hi > lo}) marks the target range.
     */
    static void gauges(GuiGraphics g, Font font, CraftSession s, int width, int height,
                       int bottom, int panelRight, int panelBottom) {
        BenchStep st = s == null ? null : s.currentStep();
        if (st == null || !s.active() || s.auto() || !BenchCam.settled()
                || StepPlay.type != st.type) return;
        Bar bar = bar(s, st);
        if (bar == null) return;
        boolean band = bar.hi() > bar.lo();
        boolean in = band && bar.level() >= bar.lo() && bar.level() <= bar.hi();
        boolean over = band && bar.level() > bar.hi();
        // With a band, the fill is white inside it, red past it, and the bar colour below it.
        // Without a band, the bar colour is always used.
        int fill = 0xFF000000 | (in ? WHITE : over ? 0xFF7060 : bar.rgb() & 0xFFFFFF);
        g.pose().pushPose();
        try {
            // The z is raised so the gauges draw above items and the guide.
            g.pose().translate(0.0f, 0.0f, 380.0f);
            // Centred bar above the bottom edge.
            int w = Mth.clamp(width / 3, 96, 190), h = 9;
            int x = width / 2 - w / 2;
            // The bar is kept at least 40 px from the top on short screens.
            int y = Math.max(40, bottom - h - 8);
            int tw = font.width(bar.title());
            g.fill(x - 4, y - 14, x + w + 4, y + h + 4, 0xE00C1218);
            g.fill(x - 4, y - 14, x + w + 4, y - 13, 0xFF6FC3F0);
            g.drawString(font, bar.title(), width / 2 - tw / 2, y - 11, in ? 0xFF7FE08A : 0xFFE6EDF5, false);
            g.fill(x, y, x + w, y + h, 0xFF26303A);
            if (band) {
                int b0 = x + Math.round(w * bar.lo()), b1 = x + Math.round(w * bar.hi());
                g.fill(b0, y, b1, y + h, 0xFF2E7D46);
                g.fill(b0, y - 2, b1, y, 0xFF7FE08A);
                g.fill(b0, y + h, b1, y + h + 2, 0xFF7FE08A);
            } else g.fill(x + w - 2, y - 2, x + w, y + h + 2, 0xFF7FE08A);   // end mark
            int lv = Math.round(w * Mth.clamp(bar.level(), 0f, 1f));
            g.fill(x, y + 1, x + lv, y + h - 1, fill);
            // Only banded bars get a white needle at the level.
            if (band && lv > 0) g.fill(x + lv - 1, y - 3, x + lv + 1, y + h + 3, -1);

            // Vertical gauge beside the bar's screen position.
            float[] p = bar.at();
            if (p != null) {
                int gh = 46, gw = 7;
                int gx = Math.round(p[0]) + 22;
                int gy = Math.round(p[1]) - gh / 2;
                // The gauge flips to the left of the point when it would run off the right edge.
                if (gx + gw + 6 > width - 4) gx = Math.round(p[0]) - 22 - gw;
                // The gauge stays clear of the top and above the bottom bar. The inner max keeps
                // the clamp range valid on short screens.
                gy = Mth.clamp(gy, 30, Math.max(30, y - 20 - gh));
                // Keep it clear of the side panel.
                if (gx < panelRight + 6 && gy < panelBottom + 4) gx = panelRight + 6;
                g.fill(gx - 2, gy - 2, gx + gw + 2, gy + gh + 2, 0xE00C1218);
                g.fill(gx, gy, gx + gw, gy + gh, 0xFF26303A);
                if (band) {
                    // The vertical gauge fills upward, so hi maps to the smaller y.
                    int b0 = gy + gh - Math.round(gh * bar.hi());
                    int b1 = gy + gh - Math.round(gh * bar.lo());
                    g.fill(gx, b0, gx + gw, b1, 0xFF2E7D46);
                    g.fill(gx + gw, b0, gx + gw + 2, b1, 0xFF7FE08A);   // post on the right
                } else g.fill(gx - 2, gy - 2, gx + gw + 2, gy, 0xFF7FE08A);
                int l = Math.round(gh * Mth.clamp(bar.level(), 0f, 1f));
                g.fill(gx + 1, gy + gh - l, gx + gw - 1, gy + gh, fill);
            }
        } finally {
            g.pose().popPose();
        }
    }

}
