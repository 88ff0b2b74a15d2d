/*
 * Draws the GALAXY page of the nav screen and handles its clicks. render lays out a square chart
 * on the left and a galaxy list to its right. footer rebuilds the same geometry to place the
 * course button under that list, and records the button's rectangle and enabled state.
 * mouseClicked hit-tests the button first, then the chart, then the list rows. Three things are
 * shared state: the browsed galaxy sel, the static lastCourse, and the button rectangle that
 * footer writes and mouseClicked reads.
 */
package com.melmelix.space.galaxy.client;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.galaxy.Galaxy;
import com.melmelix.space.galaxy.GalaxyClientState;
import com.melmelix.space.galaxy.GalaxyNetwork;
import com.melmelix.space.galaxy.JumpPoints;
import com.melmelix.space.ship.SpaceshipEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The nav screen's GALAXY page: a stylised spiral chart of the galaxies with their jump routes,
 * a list of the galaxies with jump counts, the bodies of the browsed galaxy once it is charted,
 * and a control to lay a course to the browsed galaxy.
 */
public final class GalaxyPage {

    /**
     * Colours are ARGB ints with alpha in the top byte, so 0xC0 panels are translucent and 0xFF
     * edges are opaque.
     */
    private static final int PANEL = 0xC0081420, EDGE = 0xFF2A6FB0, EDGE_DIM = 0xFF173A5C;
    private static final int LABEL = 0xFF8FA8C4, VALUE = 0xFFBFF4FF, CYAN = 0xFF5FD8FF;
    private static final int DIM = 0xFF4A5A6C, WARN = 0xFFFF7050, GOLD = 0xFFFFC860;
    private static final int SEL = 0x6036A4E0, HOVER = 0x302A6FB0, OK = 0xFF8FE0A0, VIOLET = 0xFFB48CFF;
    /**
     * Row height in pixels. drawList steps by it and mouseClicked divides by it, so list drawing
     * and list hit-testing stay in step.
     */
    private static final int ROW_H = 11;

    /** Galaxy the player is browsing. */
    private Galaxy sel;
    /** Last galaxy a course was laid to, for the status line. */
    private static Galaxy lastCourse;

    /**
     * Button rectangle and enabled flag, written by footer on each draw. Until footer has run they
     * are all zero and false, so a click can never land on the button.
     */
    private int bx, by, bw, bh;
    private boolean buttonOn;

    /** The galaxy the hull currently hangs in. In space it is read off the position; on a body,
     * off that body. */
    public static Galaxy here(SpaceshipEntity ship) {
        // Inside the SPACE dimension, the galaxy comes from the ship's position.
        if (ship.level().dimension() == SpaceSystem.SPACE) return Galaxy.at(ship.position());
        SpaceSystem.Body b = SpaceSystem.bodyOf(ship.level().dimension());
        // A dimension that maps to no body falls back to MILKY_WAY.
        return b == null ? Galaxy.MILKY_WAY : b.galaxy();
    }

    /**
     * Replaces the alpha byte and masks off whatever top byte rgb carried. For example,
     * argb(0x123456, 0x80) gives 0x80123456.
     */
    private static int argb(int rgb, int a) { return (a << 24) | (rgb & 0xFFFFFF); }

    public void render(GuiGraphics g, Font font, SpaceshipEntity ship, int x, int y, int w, int h,
                       int mx, int my) {
        Galaxy here = here(ship);
        // Only show the course this ship actually carries, from where it actually stands.
        int course = (ship.apPhase() != 0 && lastCourse != null && lastCourse != here)
                ? lastCourse.ordinal() : -1;
        // On the first render the browsed galaxy defaults to the current one. After that it
        // persists in the instance field across frames.
        if (sel == null) sel = here;

        // The chart side is the smaller of the height less 22 (room for the caption) and half the
        // width less 10. With w=300 and h=200 that is min(178, 140) = 140. footer and mouseClicked
        // repeat this formula and must agree with it.
        int mapS = Math.min(h - 22, w / 2 - 10);
        int mapX = x, mapY = y;
        drawChart(g, font, ship, here, mapX, mapY, mapS, course, mx, my);

        int lx = mapX + mapS + 10;
        int lw = (x + w) - lx;
        drawList(g, font, here, lx, y, lw, h, mx, my);
    }

    // ---------------------------------------------------------------- chart -----------------
    private int[] chartPos(Galaxy gx, int mapX, int mapY, int mapS) {
        // mapU and mapV scale into the square inset 10 px on each side. With mapS=140, a value of
        // 0.5 lands at mapX+10+60 = mapX+70, the centre.
        return new int[] { mapX + 10 + (int) (gx.mapU * (mapS - 20)),
                           mapY + 10 + (int) (gx.mapV * (mapS - 20)) };
    }

    private void drawChart(GuiGraphics g, Font font, SpaceshipEntity ship, Galaxy here,
                           int mapX, int mapY, int mapS, int course, int mx, int my) {
        g.fill(mapX, mapY, mapX + mapS, mapY + mapS, PANEL);
        g.renderOutline(mapX, mapY, mapS, mapS, EDGE_DIM);
        // The scissor clips the starfield, routes, spirals and labels to inside the border until
        // disableScissor below.
        g.enableScissor(mapX + 1, mapY + 1, mapX + mapS - 1, mapY + mapS - 1);
        // Faint starfield so the chart is a sky, not a blank.
        for (int k = 0; k < 140; k++) {
            // Stars come from fractional parts of k times fixed constants, so the pattern is the
            // same every frame with no randomness. Every seventh star is drawn brighter.
            int sx = mapX + 2 + (int) (((k * 0.618034) % 1.0) * (mapS - 4));
            int sy = mapY + 2 + (int) (((k * 0.414213 * 1.7) % 1.0) * (mapS - 4));
            g.fill(sx, sy, sx + 1, sy + 1, (k % 7 == 0) ? 0x60BFD8FF : 0x302A4060);
        }

        // Jump routes first, behind the spiral glyphs.
        List<Integer> coursePath = course >= 0
                ? JumpPoints.path(here, Galaxy.byOrdinal(course)) : List.<Integer>of();
        for (int r = 0; r < JumpPoints.ROUTES.length; r++) {
            JumpPoints.Route rt = JumpPoints.ROUTES[r];
            boolean known = GalaxyClientState.charted(rt.a()) && GalaxyClientState.charted(rt.b());
            int[] a = chartPos(rt.a(), mapX, mapY, mapS);
            int[] b = chartPos(rt.b(), mapX, mapY, mapS);
            // A route on the course is gold. A route with both ends charted is violet and solid.
            // Any other route is dim and dotted, with every third pixel drawn.
            int col = coursePath.contains(r) ? GOLD : (known ? 0xC09070F0 : 0x40506080);
            line(g, a[0], a[1], b[0], b[1], col, known || coursePath.contains(r) ? 1 : 3);
        }

        // tickCount turns the spirals. The ordinal*37 offset keeps different galaxies from
        // rotating in phase.
        long t = ship.tickCount;
        for (Galaxy gx : Galaxy.values()) {
            int[] p = chartPos(gx, mapX, mapY, mapS);
            boolean known = GalaxyClientState.charted(gx);
            spiral(g, p[0], p[1], known ? gx.color : 0x3A4658, known ? gx.core : 0x56627A,
                    t + gx.ordinal() * 37L);
            // The current galaxy's outline blinks, on for ten ticks and off for ten.
            if (gx == here && (ship.tickCount / 10 % 2 == 0))
                g.renderOutline(p[0] - 9, p[1] - 9, 19, 19, CYAN);
            if (gx == sel) g.renderOutline(p[0] - 11, p[1] - 11, 23, 23, GOLD);
            Component name = known ? Component.translatable(gx.langKey() + ".short") : Component.literal("?");
            // Labels are cut to max(20, mapS/2) pixels. They are then centred under the point but
            // clamped so they stay inside the chart's horizontal bounds.
            String s = font.plainSubstrByWidth(name.getString(), Math.max(20, mapS / 2));
            int tx = Mth.clamp(p[0] - font.width(s) / 2, mapX + 2, mapX + mapS - 2 - font.width(s));
            g.drawString(font, s, tx, p[1] + 9, known ? (gx == sel ? GOLD : 0xD08FA8C4) : DIM, false);
        }
        g.disableScissor();
        g.drawString(font, Component.translatable("gui.melmelix.nav.galaxy_chart"),
                mapX + 3, mapY + mapS + 3, DIM, false);
    }

    /** A couple of spiral arms around a point: schematic, deliberately not starfields. */
    private static void spiral(GuiGraphics g, int cx, int cy, int colour, int core, long t) {
        // Two arms half a turn apart, 14 dots each. Radius grows from 1.5 to 8 and the height is
        // squashed by 0.7 for a tilted look. Alpha fades from 230 down to 74, 12 per dot.
        double turn = t * 0.01;
        for (int arm = 0; arm < 2; arm++) {
            for (int i = 0; i < 14; i++) {
                double r = 1.5 + i * 0.5;
                double ang = turn + arm * Math.PI + i * 0.42;
                int px = cx + (int) Math.round(Math.cos(ang) * r);
                int py = cy + (int) Math.round(Math.sin(ang) * r * 0.7);
                g.fill(px, py, px + 1, py + 1, argb(colour, 230 - i * 12));
            }
        }
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, argb(core, 0xFF));
    }

    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int colour, int every) {
        int dx = x1 - x0, dy = y1 - y0;
        // n is the longer axis span, so an every of 1 gives one dot per pixel. Math.max(1, n)
        // avoids dividing by zero when both ends coincide; then a single dot is drawn. Integer
        // division truncates toward zero.
        int n = Math.max(Math.abs(dx), Math.abs(dy));
        for (int i = 0; i <= n; i += every) {
            int x = x0 + dx * i / Math.max(1, n), y = y0 + dy * i / Math.max(1, n);
            g.fill(x, y, x + 1, y + 1, colour);
        }
    }

    // ----------------------------------------------------------------------- list -----------
    private void drawList(GuiGraphics g, Font font, Galaxy here, int lx, int y, int lw, int h,
                          int mx, int my) {
        g.drawString(font, Component.translatable("gui.melmelix.nav.galaxies"), lx, y - 1, LABEL, false);
        int top = y + 10;
        // One ROW_H per galaxy plus 4 px of padding, 2 above the first row.
        int rowsH = Galaxy.values().length * ROW_H + 4;
        g.fill(lx, top, lx + lw, top + rowsH, PANEL);
        g.renderOutline(lx, top, lw, rowsH, EDGE_DIM);
        int ry = top + 2;
        for (Galaxy gx : Galaxy.values()) {
            boolean known = GalaxyClientState.charted(gx);
            // Hover highlights a row only when it is not the selected row, since the selection
            // fill wins.
            boolean hover = mx >= lx && mx < lx + lw && my >= ry && my < ry + ROW_H;
            if (gx == sel) g.fill(lx + 1, ry, lx + lw - 1, ry + ROW_H, SEL);
            else if (hover) g.fill(lx + 1, ry, lx + lw - 1, ry + ROW_H, HOVER);
            g.fill(lx + 4, ry + 3, lx + 7, ry + 6, known ? argb(gx.color, 0xFF) : 0xFF2A3440);
            String name = known ? Component.translatable(gx.langKey()).getString()
                    : Component.translatable("gui.melmelix.nav.uncharted").getString();
            // The right column shows either the here label or the jump count, taken as the size of
            // the JumpPoints path.
            String right = (gx == here)
                    ? Component.translatable("gui.melmelix.nav.here").getString()
                    : jumps(JumpPoints.path(here, gx).size());
            g.drawString(font, right, lx + lw - 4 - font.width(right), ry + 1, LABEL, false);
            // The name is cut to leave room for the swatch at lx+4..7 and for the right-hand text.
            g.drawString(font, font.plainSubstrByWidth(name, lw - 18 - font.width(right)),
                    lx + 10, ry + 1, gx == sel ? GOLD : (known ? VALUE : DIM), false);
            ry += ROW_H;
        }

        // Bodies in the browsed galaxy, when charted, with their landing and visited state.
        int dy = top + rowsH + 4;
        // The bodies panel runs from just under the list down to 20 px above the page bottom,
        // leaving the footer row free.
        int dh = (y + h - 20) - dy;
        g.fill(lx, dy, lx + lw, dy + dh, PANEL);
        g.renderOutline(lx, dy, lw, dh, EDGE_DIM);
        int ty = dy + 3;
        if (sel == null) return;
        if (!GalaxyClientState.charted(sel)) {
            // For an uncharted galaxy the wrapped notice is drawn line by line. It stops at the
            // first 9 px line that would overflow the panel.
            for (FormattedCharSequence line :
                    font.split(Component.translatable("gui.melmelix.nav.galaxy_unknown"), lw - 8)) {
                if (ty + 9 > dy + dh) break;
                g.drawString(font, line, lx + 4, ty, DIM, false);
                ty += 9;
            }
            return;
        }
        SpaceSystem.Body star = sel.star();
        if (sel.hasStar()) {
            g.drawString(font, font.plainSubstrByWidth(Component.translatable(
                    "gui.melmelix.nav.star", Component.translatable(star.langKey())).getString(), lw - 8),
                    lx + 4, ty, VIOLET, false);
            ty += 10;
        }
        for (SpaceSystem.Body body : sel.bodies()) {
            // Suns are skipped because the star line above covers them. Once the panel is full,
            // continue skips every remaining body.
            if (body.isSun() || ty + 9 > dy + dh) continue;
            boolean visited = GalaxyClientState.visited(body);
            // Tag logic: a body with no dimension gets the no-land tag, otherwise a tick if
            // visited, otherwise the unvisited text.
            boolean land = body.dimension() != null;
            // The body's colour is forced opaque.
            g.fill(lx + 5, ty + 2, lx + 8, ty + 5, 0xFF000000 | body.color);
            String n = Component.translatable(body.langKey()).getString();
            String tag = !land ? Component.translatable("gui.melmelix.nav.no_land_short").getString()
                    : (visited ? "✓" : Component.translatable("gui.melmelix.nav.unvisited").getString());
            g.drawString(font, tag, lx + lw - 4 - font.width(tag), ty, visited ? OK : DIM, false);
            g.drawString(font, font.plainSubstrByWidth(n, lw - 20 - font.width(tag)),
                    lx + 11, ty, visited ? VALUE : LABEL, false);
            ty += 9;
        }
    }

    /**
     * Only exactly one jump uses the singular key. Zero and every other count use the plural key
     * with n.
     */
    private static String jumps(int n) {
        return n == 1 ? Component.translatable("gui.melmelix.nav.jump_one").getString()
                : Component.translatable("gui.melmelix.nav.jumps", n).getString();
    }

    // --------------------------------------------------------------------------- footer -----

    /** The course control, drawn under the galaxy list column. */
    public void footer(GuiGraphics g, Font font, SpaceshipEntity ship, int px, int py, int pw, int ph,
                       int y, int mx, int my) {
        // This is the same chart and list geometry as render, so the button sits under the list
        // column. Its vertical position y comes from the caller.
        int mapS = Math.min(ph - 22, pw / 2 - 10);
        int x = px + mapS + 10;
        int w = (px + pw) - x;

        Galaxy here = here(ship);
        boolean can = ship.fit().jumpCapable();
        boolean known = sel != null && GalaxyClientState.charted(sel);
        // The button is enabled only with a jump-capable fit, a charted selection, and a selection
        // other than the current galaxy.
        buttonOn = can && known && sel != here;

        Component c = Component.translatable("gui.melmelix.nav.set_course");
        // Button width is the text plus 14 px, but never less than 70.
        bw = Math.max(70, font.width(c) + 14);
        bh = 13; bx = x; by = y;
        boolean hover = buttonOn && mx >= bx && mx < bx + bw && my >= by && my < by + bh;
        g.fill(bx, by, bx + bw, by + bh, !buttonOn ? 0x80101820 : (hover ? 0xE0215A90 : 0xC0123050));
        g.renderOutline(bx, by, bw, bh, !buttonOn ? EDGE_DIM : (hover ? CYAN : EDGE));
        g.drawCenteredString(font, c, bx + bw / 2, by + 3, !buttonOn ? DIM : VALUE);

        // Why the course cannot be laid, beside the button.
        Component why = !can ? Component.translatable(ship.fit().jumpBlock() == null
                ? "gui.melmelix.nav.cant_jump" : ship.fit().jumpBlock())
                : (!known ? Component.translatable("gui.melmelix.nav.need_map") : null);
        // The fit's jumpBlock key is used when present, otherwise a generic message; an uncharted
        // target gets need_map. When the target is simply the current galaxy, no reason is shown.
        if (why != null) {
            String s = font.plainSubstrByWidth(why.getString(), w - bw - 8);
            g.drawString(font, s, bx + bw + 6, by + 3, WARN, false);
        }
    }

    public boolean mouseClicked(double mx, double my, int x, int y, int w, int h) {
        // This uses the rectangle from the last footer call. It sends the course and records
        // lastCourse, which feeds courseLabel and the gold path in render.
        if (buttonOn && mx >= bx && mx < bx + bw && my >= by && my < by + bh && sel != null) {
            GalaxyNetwork.course(sel);
            lastCourse = sel;
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
            return true;
        }
        // The panel geometry is passed in again, so the chart side is rebuilt with the same
        // formula render uses.
        int mapS = Math.min(h - 22, w / 2 - 10);
        // Click a galaxy point on the chart.
        if (mx >= x && mx < x + mapS && my >= y && my < y + mapS) {
            // This picks the galaxy point nearest the click within a squared distance of 400, a 20
            // px radius. A click 15 px from a point gives 225 and selects it. A click farther from
            // every point selects nothing and falls through.
            Galaxy best = null; double bd = 400;
            for (Galaxy gx : Galaxy.values()) {
                int[] p = chartPos(gx, x, y, mapS);
                double d = (p[0] - mx) * (p[0] - mx) + (p[1] - my) * (p[1] - my);
                if (d < bd) { bd = d; best = gx; }
            }
            if (best != null) { pick(best); return true; }
        }
        int lx = x + mapS + 10;
        int lw = (x + w) - lx;
        int top = y + 10;
        // Rows start at top+2 and the row index is used as an ordinal. For example, my = top+2+25
        // gives 25/11 = row 2.
        if (mx >= lx && mx < lx + lw && my >= top + 2 && my < top + 2 + Galaxy.values().length * ROW_H) {
            pick(Galaxy.byOrdinal((int) ((my - top - 2) / ROW_H)));
            return true;
        }
        return false;
    }

    /**
     * Selecting plays the click sound at pitch 1.6 and volume 0.25, quieter and higher than the
     * course button's click.
     */
    private void pick(Galaxy g) {
        sel = g;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), 1.6f, 0.25f));
    }

    // --------------------- HUD / star map helpers ------------

    /** A stargate marker toward a galaxy: a turning ring, optionally labelled with the galaxy's name. */
    public static void gateMarker(GuiGraphics g, Font font, int x, int y, Galaxy to, long t,
                                  boolean label) {
        // A ring of radius 3 with ten dots alternating violet and cyan, turning 0.15 radians per
        // tick around a white centre pixel.
        int r = 3;
        for (int k = 0; k < 10; k++) {
            double a = t * 0.15 + k * Math.PI * 2 / 10;
            int px = x + (int) Math.round(Math.cos(a) * r);
            int py = y + (int) Math.round(Math.sin(a) * r);
            g.fill(px, py, px + 1, py + 1, k % 2 == 0 ? VIOLET : CYAN);
        }
        g.fill(x, y, x + 1, y + 1, 0xFFFFFFFF);
        // The name shows only once the galaxy is charted.
        if (label) {
            String s = GalaxyClientState.charted(to) ? Component.translatable(to.langKey()).getString() : "?";
            g.drawString(font, s, x + 5, y - 4, 0xB0B48CFF, false);
        }
    }

    /**
     * lastCourse is static, so every page instance shares it. "-" shows until a course has been
     * laid.
     */
    public static Component courseLabel() {
        return lastCourse == null ? Component.literal("-")
                : Component.translatable(lastCourse.langKey());
    }

    /**
     * The Milky Way gets the plain chart title. Any other galaxy is titled after its star when it
     * has one, otherwise after its short name.
     */
    public static Component chartTitle(Galaxy here) {
        return here == Galaxy.MILKY_WAY
                ? Component.translatable("gui.melmelix.nav.chart")
                : Component.translatable("gui.melmelix.nav.chart_of",
                        Component.translatable(here.hasStar() ? here.star().langKey()
                                : here.langKey() + ".short"));
    }
}
