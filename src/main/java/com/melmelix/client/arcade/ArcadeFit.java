package com.melmelix.client.arcade;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Fits wrapped text into a fixed pixel budget. The wrap picks the line count that allows the
 * largest scale (never above {@code 1:1}) and reports that scale to the caller.
 */
public final class ArcadeFit {
    /** Vanilla nominal line pitch, in unscaled pixels. */
    public static final int LINE = 10;

    private ArcadeFit() {
    }

    /**
     * {@code scale} is the largest factor {@code <= 1} at which every line is no wider than the
     * box and the block is no taller than the box. It goes as low as 0.05.
     */
    public record Fit(List<String> lines, float scale) {
        /** Block height in pixels at {@code scale}. */
        public float height() {
            return lines.isEmpty() ? 0f : (lines.size() * LINE - 1) * scale;
        }
    }

    /**
     * Lay {@code text} out across at most {@code maxLines} lines and report the largest scale
     * {@code <= 1} that keeps it inside {@code maxW x maxH}.
     *
     * <p>Split tokens are whitespace runs of at least two spaces, so a phrase written as
     * {@code "USE  THE POWERS"} keeps {@code "THE POWERS"} together. A single token wider than
     * the box is split on any whitespace instead.
     *
     * <p>A standalone {@code |} token is kept as part of the separator between its neighbours.
     */
    public static Fit wrap(String text, ToIntFunction<String> width, float maxW, float maxH,
                           int maxLines, double guiScale) {
        List<String> tokens = new ArrayList<>();
        List<String> seps = new ArrayList<>();
        // Tokens are split on runs of two or more spaces first, so single spaces stay inside a
        // token and keep short phrases together.
        split(text, "\\s{2,}", tokens, seps);
        // Only a text with one double-space token that is still wider than the box is split again
        // on every space; a wide multi-token text keeps its grouping.
        if (tokens.size() < 2 && width.applyAsInt(text) > maxW) {
            tokens.clear();
            seps.clear();
            split(text, "\\s+", tokens, seps);
        }
        // Blank or whitespace-only text yields no lines at 1:1, and height() then reports 0.
        if (tokens.isEmpty()) {
            return new Fit(List.of(), 1f);
        }

        List<String> best = null;
        float bestScale = -1f;
        // Tries every line count from 1 up to maxLines (treated as at least 1), and never more
        // lines than tokens.
        for (int n = 1; n <= Math.min(Math.max(1, maxLines), tokens.size()); n++) {
            List<String> lines = balanced(tokens, seps, n, width);
            int w = 0;
            for (String l : lines) w = Math.max(w, width.applyAsInt(l));
            // Height is n*LINE-1 because the last line has no trailing gap; e.g. 3 lines need 29
            // px, so a 20 px box gives a height limit of 20/29, about 0.69.
            float s = Math.min(1f, Math.min(maxW / Math.max(1, w), maxH / (n * LINE - 1)));
            // A later line count must beat the best scale by more than 1e-4, so on a tie the fewer
            // lines win.
            if (s > bestScale + 1e-4f) {
                bestScale = s;
                best = lines;
            }
        }
        // The 0.05 floor is applied before snapping, so the snapped result can still land on the
        // 1/guiScale grid.
        return new Fit(best, snap(Math.max(0.05f, bestScale), guiScale));
    }

    /**
     * The largest scale {@code <= preferred} that keeps a single line of {@code textW} pixels
     * inside {@code maxW}. Never returns a value below {@code 0.05}.
     */
    public static float scaleToFit(int textW, float maxW, float preferred) {
        // An empty or zero-width line needs no shrinking, and this also avoids dividing by zero.
        if (textW <= 0) return preferred;
        float fit = maxW / textW;
        return Math.max(0.05f, Math.min(preferred, fit));
    }

    /**
     * Round a downscale down onto the {@code 1/guiScale} grid, unless that would lose more than a
     * quarter of the scale, in which case the unsnapped value is kept.
     */
    public static float snap(float s, double guiScale) {
        if (s >= 1f || guiScale <= 0) return s;
        // With guiScale 2, s = 0.8 floors to 0.5; 0.5 is below 0.8*0.75 = 0.6, so 0.8 is kept. s =
        // 0.9 also floors to 0.5 and is kept as 0.9.
        float snapped = (float) (Math.floor(s * guiScale) / guiScale);
        return snapped >= s * 0.75f ? snapped : s;
    }

    /** Draw the already-wrapped block centred on {@code cx}, starting at {@code y}. */
    public static void draw(GuiGraphics g, Font font, Fit fit, float cx, float y, int argb,
                            boolean shadow) {
        g.pose().pushPose();
        g.pose().translate(cx, y, 0f);
        g.pose().scale(fit.scale(), fit.scale(), 1f);
        for (int i = 0; i < fit.lines().size(); i++) {
            String l = fit.lines().get(i);
            // Each line is centred at x = 0 and spaced LINE apart; translate and scale are pushed
            // first, so one scale covers the whole block.
            g.drawString(font, l, -font.width(l) / 2, i * LINE, argb, shadow);
        }
        g.pose().popPose();
    }

    /** Draw one centred line that shrinks to fit {@code maxW}, capped at {@code preferred}. */
    public static void drawLine(GuiGraphics g, Font font, String text, float cx, float y,
                                float maxW, float preferred, int argb, boolean shadow) {
        float s = scaleToFit(font.width(text), maxW, preferred);
        g.pose().pushPose();
        g.pose().translate(cx, y, 0f);
        g.pose().scale(s, s, 1f);
        g.drawString(font, text, -font.width(text) / 2, 0, argb, shadow);
        g.pose().popPose();
    }

    private static void split(String text, String sepRegex, List<String> tokens, List<String> seps) {
        String t = text.strip();
        Matcher m = Pattern.compile(sepRegex).matcher(t);
        int at = 0;
        // separator text still waiting to be placed before the next token
        String pendingSep = null;
        while (true) {
            boolean found = m.find();
            String tok = t.substring(at, found ? m.start() : t.length());
            String sep = found ? m.group() : null;
            // A lone "|" is not a token; it is folded into the separator before the next real
            // token, together with the whitespace around it.
            if (tok.equals("|")) {
                pendingSep = (pendingSep == null ? "" : pendingSep) + "|" + (sep == null ? "" : sep);
            } else if (!tok.isEmpty()) {
                if (!tokens.isEmpty()) {
                    // With no pending separator (a text starting with "|" has none before its
                    // first token) two spaces are used, so seps always holds tokens.size()-1
                    // entries.
                    seps.add(pendingSep == null ? "  " : pendingSep);
                }
                tokens.add(tok);
                pendingSep = sep;
            }
            if (!found) break;
            at = m.end();
        }
    }

    /** Best {@code n}-way break by exhaustive balance of the widest line; titles have few tokens. */
    private static List<String> balanced(List<String> tokens, List<String> seps, int n,
                                         ToIntFunction<String> width) {
        int t = tokens.size();
        // Exhaustive search only covers 1, 2 or 3 lines; any n of 3 or more is treated as 3 lines.
        if (n <= 1) return List.of(join(tokens, seps, 0, t));
        List<String> best = null;
        int bestW = Integer.MAX_VALUE;
        if (n == 2) {
            for (int a = 1; a < t; a++) {
                List<String> lines = List.of(join(tokens, seps, 0, a), join(tokens, seps, a, t));
                int w = widest(lines, width);
                // A strict less-than keeps the earliest break among equal widths, so the first
                // line stays the shorter one.
                if (w < bestW) {
                    bestW = w;
                    best = lines;
                }
            }
            return best;
        }
        for (int a = 1; a < t - 1; a++) {
            for (int b = a + 1; b < t; b++) {
                List<String> lines = List.of(
                        join(tokens, seps, 0, a),
                        join(tokens, seps, a, b),
                        join(tokens, seps, b, t));
                int w = widest(lines, width);
                if (w < bestW) {
                    bestW = w;
                    best = lines;
                }
            }
        }
        return best;
    }

    private static int widest(List<String> lines, ToIntFunction<String> width) {
        int w = 0;
        for (String l : lines) w = Math.max(w, width.applyAsInt(l));
        return w;
    }

    private static String join(List<String> tokens, List<String> seps, int from, int to) {
        StringBuilder b = new StringBuilder(tokens.get(from));
        for (int i = from + 1; i < to; i++) {
            // seps.get(i-1) is the separator between token i-1 and token i.
            b.append(seps.get(i - 1)).append(tokens.get(i));
        }
        return b.toString();
    }
}
