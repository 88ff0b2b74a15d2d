/*
 * Shows a cockpit navigation screen for the ship the player is riding. It draws a live system
 * chart and a destination list, estimates trip time and fuel for the current pick, and sends
 * orbit, land, dock or off commands to the server. Each frame, render() reads NavClientState and
 * rebuilds the row list when its version or the ship's galaxy changes. Drawing also records the
 * tab and button rectangles that mouseClicked hit-tests, so clicks act on the layout of the last
 * frame drawn. The selection lives in selBody and selStation, and the galaxy tab hands drawing and
 * clicks to a GalaxyPage.
 */
package com.melmelix.space.fuel.client;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.fuel.Autopilot;
import com.melmelix.space.fuel.Discovery;
import com.melmelix.space.fuel.NavClientState;
import com.melmelix.space.fuel.NavNetwork;
import com.melmelix.space.fuel.ShipFuel;
import com.melmelix.space.galaxy.Galaxy;
import com.melmelix.space.galaxy.JumpPoints;
import com.melmelix.space.galaxy.client.GalaxyPage;
import com.melmelix.space.ship.SpaceshipEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** The system map + destination picker. Pick a body; the client estimates the transfer
 *  (time + litres) and asks the server to fly it. The map is drawn live from
 *  {@link SpaceSystem#position}, so orbits are exact. */
public class NavScreen extends Screen {

    /**
     * Colours are packed ARGB as GuiGraphics.fill takes them, with alpha in the top byte: BG at E0
     * is nearly opaque, while SEL and HOVER are translucent washes laid over the list panel.
     */
    private static final int BG = 0xE0060E18;
    private static final int PANEL = 0xC0081420;
    private static final int EDGE = 0xFF2A6FB0;
    private static final int EDGE_DIM = 0xFF173A5C;
    private static final int LABEL = 0xFF8FA8C4;
    private static final int VALUE = 0xFFBFF4FF;
    private static final int CYAN = 0xFF5FD8FF;
    private static final int DIM = 0xFF4A5A6C;
    private static final int WARN = 0xFFFF7050;
    private static final int GOLD = 0xFFFFC860;
    private static final int SEL = 0x6036A4E0;
    private static final int HOVER = 0x302A6FB0;
    private static final int OK = 0xFF8FE0A0;

    /**
     * Row height in pixels. Both drawList and the row hit test in mouseClicked divide by it, so
     * the two must keep using the same value.
     */
    private static final int ROW_H = 11;

    /**
     * Layout rectangles are computed in init() from the screen size and reused by drawing and
     * click handling.
     */
    private int px, py, pw, ph;       // panel
    private int mapX, mapY, mapS;     // chart square (left)
    private int listX, listY, listW, listH;

    /**
     * When selStation is 0 or more a station is picked and selBody holds that station's body. When
     * it is -1, selBody alone is the pick, or nothing is picked if selBody is null.
     */
    private SpaceSystem.Body selBody;     // selected body (map + list both follow it)
    private int selStation = -1;          // selected station id, or -1

    /** One list row: a body, or a station beside its body. */
    private record Row(SpaceSystem.Body body, NavNetwork.StationRow station, boolean known, boolean moon) {
        /**
         * Stations are always clickable; a body row is clickable only once discovered, so
         * uncharted rows ignore clicks.
         */
        boolean selectable() { return station != null || known; }
    }
    private final List<Row> rows = new ArrayList<>();
    /**
     * Rebuilt on every footer draw; each entry is x, y, w, h and the action code that press()
     * switches on (0 orbit, 1 land, 2 dock, 3 off).
     */
    private final List<int[]> buttons = new ArrayList<>();   // x, y, w, h, action
    /**
     * Index of the first visible list row. The wheel changes it freely, and drawList clamps it
     * into range on the next frame.
     */
    private int scroll;

    /**
     * Version of the client nav state the rows were last built from; -1 forces a rebuild on the
     * first frame whenever the current version differs.
     */
    private int seenVersion = -1;

    // The galaxy the map is drawn over (the ship's section).
    private Galaxy galaxy = Galaxy.MILKY_WAY;

    /** The map tab: true shows the galaxy chart, false the current system. */
    private boolean galaxyPage;
    /**
     * Draws and hit-tests the galaxy tab; it gets the same map origin and size that mouseClicked
     * passes back.
     */
    private final GalaxyPage page = new GalaxyPage();
    /** The instrument header: the Map/Galaxy tabs. */
    private int tabX, tabW1, tabW2;

    public NavScreen() { super(Component.translatable("gui.melmelix.nav.title")); }

    @Override
    protected void init() {
        // The panel is at most 440 by 250 and keeps an 8 px margin on small screens. On a 480 by
        // 270 screen this gives pw 440, ph 250, px 20 and py 10.
        pw = Math.min(440, width - 16);
        ph = Math.min(250, height - 16);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        // The chart is a square limited by panel height and half the width. For the example above
        // mapS is min(206, 210) = 206, listX is 244, listW is 208 and listH is 178.
        mapS = Math.min(ph - 44, pw / 2 - 10);
        mapX = px + 8;
        mapY = py + 22;
        listX = mapX + mapS + 10;
        listY = py + 22;
        listW = px + pw - 8 - listX;
        listH = ph - 22 - 50;
        // The reply arrives asynchronously, so render and mouseClicked treat a null state as
        // Earth-only discovery with no stations.
        NavNetwork.requestState();   // get the discovery mask + station roster
    }

    @Override
    public boolean isPauseScreen() { return false; }

    private SpaceshipEntity ship() {
        Minecraft mc = Minecraft.getInstance();
        // Null when the player is missing or not seated in a spaceship; render and mouseClicked
        // rely on this to skip work.
        return mc.player != null && mc.player.getVehicle() instanceof SpaceshipEntity s ? s : null;
    }

    @Override
    public void tick() {
        // Leaving the ship closes the map, because the whole screen reads from the ridden ship.
        if (ship() == null) onClose();   // stepped out of the cockpit: close
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // The same key that opens the map closes it, so it behaves as a toggle.
        if (NavKeys.NAV.matches(key, scan)) { onClose(); return true; }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.fill(0, 0, width, height, 0x60000000);   // the game stays readable behind the map
    }

    /**
     * Rows are each planet followed by its moons in the galaxy's body order, then every station in
     * the roster. The sun and loose moons get no row of their own.
     */
    private void rebuild(NavNetwork.State st) {
        rows.clear();
        // Without server state only Earth counts as discovered.
        long mask = st == null ? Discovery.bit(SpaceSystem.Body.EARTH) : st.discovered();
        for (SpaceSystem.Body b : SpaceSystem.bodies(galaxy)) {
            if (b.isSun() || b.isMoon()) continue;
            rows.add(new Row(b, null, Discovery.known(mask, b), false));
            for (SpaceSystem.Body m : b.moons()) rows.add(new Row(m, null, Discovery.known(mask, m), true));
        }
        // The station's body index is clamped into the enum range, so a bad index falls on the
        // first or last body instead of throwing.
        if (st != null) for (NavNetwork.StationRow s : st.stations()) rows.add(new Row(
                SpaceSystem.Body.values()[Mth.clamp(s.body(), 0, SpaceSystem.Body.values().length - 1)], s, true, false));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        renderBackground(g, mouseX, mouseY, partial);
        // May still be null until the server answers the request made in init().
        NavNetwork.State st = com.melmelix.space.fuel.NavClientState.state;
        SpaceshipEntity ship = ship();
        // No ship means tick() is about to close the screen, so nothing is drawn this frame.
        if (ship == null) return;               // about to close
        Galaxy now = GalaxyPage.here(ship);
        // Rows are rebuilt only when new state arrives or the ship changes galaxy, not every
        // frame.
        if (com.melmelix.space.fuel.NavClientState.version != seenVersion || now != galaxy) {
            seenVersion = com.melmelix.space.fuel.NavClientState.version;
            galaxy = now;
            rebuild(st);
        }
        // Adding the partial tick makes orbits advance smoothly between game ticks.
        double t = ship.level().getGameTime() + partial;   // sub-tick smooth

        // Panel frame + header.
        g.fill(px, py, px + pw, py + ph, BG);
        g.renderOutline(px, py, pw, ph, EDGE);
        g.fill(px + 1, py + 1, px + pw - 1, py + 15, 0x80123050);
        g.drawString(font, title, px + 6, py + 4, CYAN, false);
        Component sys = Component.translatable("gui.melmelix.nav.tab_system");
        Component gal = Component.translatable("gui.melmelix.nav.tab_galaxy");
        // Tab positions are saved here because mouseClicked needs them to hit-test the header.
        tabX = px + 6 + font.width(title) + 8;
        tabW1 = font.width(sys) + 8;
        tabW2 = font.width(gal) + 8;
        tab(g, tabX, sys, tabW1, !galaxyPage, mouseX, mouseY);
        tab(g, tabX + tabW1 + 2, gal, tabW2, galaxyPage, mouseX, mouseY);

        // Header status, right-aligned and clipped so a long name can never run under the tabs.
        Autopilot.Phase phase = Autopilot.Phase.of(ship.apPhase());
        Component status = phase == Autopilot.Phase.OFF
            ? Component.translatable("gui.melmelix.nav.manual")
            : Component.translatable("gui.melmelix.nav.autopilot", Component.translatable(phase.langKey()), destination(st));
        // Clip width runs from just past the tabs to the right margin, never below 20 px. The text
        // is then right-aligned inside it.
        String stText = font.plainSubstrByWidth(status.getString(),
            Math.max(20, px + pw - 6 - (tabX + tabW1 + tabW2 + 8)));
        g.drawString(font, stText, px + pw - 6 - font.width(stText), py + 4,
            phase == Autopilot.Phase.OFF ? LABEL : GOLD, false);

        // The galaxy chart reuses mapX and mapY but spans the panel width minus margins, and
        // returns before the system chart, list and footer are drawn.
        if (galaxyPage) {   // the galaxy chart spans the full width, above the footer row
            page.render(g, font, ship, mapX, mapY, pw - 16, ph - 22 - 20, mouseX, mouseY);
            page.footer(g, font, ship, mapX, mapY, pw - 16, ph - 22 - 20, py + ph - 16, mouseX, mouseY);
            return;
        }

        drawMap(g, ship, st, t, mouseX, mouseY);
        drawList(g, ship, t, mouseX, mouseY);
        drawFooter(g, ship, st, t, mouseX, mouseY);
    }

    /**
     * A station target resolves to its roster name, or a generic label if the id is not in the
     * roster. A valid body index gives the body name; anything else falls back to the galaxy
     * course label.
     */
    private Component destination(NavNetwork.State st) {
        if (st == null) return Component.literal("...");
        if (st.station() >= 0) {
            for (NavNetwork.StationRow r : st.stations()) if (r.id() == st.station()) return r.name();
            return Component.translatable("gui.melmelix.nav.station");
        }
        return st.body() >= 0 && st.body() < SpaceSystem.Body.values().length
            ? Component.translatable(SpaceSystem.Body.values()[st.body()].langKey()) : GalaxyPage.courseLabel();
    }

    private void tab(GuiGraphics g, int x, Component label, int w, boolean on, int mx, int my) {
        boolean hover = mx >= x && mx < x + w && my >= py + 2 && my < py + 14;
        g.fill(x, py + 2, x + w, py + 14, on ? 0xC0215A90 : (hover ? 0x80123050 : 0x40101820));
        g.renderOutline(x, py + 2, w, 12, on ? CYAN : EDGE_DIM);
        g.drawCenteredString(font, label, x + w / 2, py + 4, on ? VALUE : LABEL);
    }

    // --- map ---

    /** Map radius for an orbit radius: square-root scale, so inner and outer orbits both read.
     *  Scaled to the system's extent (the gate ring outside the home system). */
    private double mapR(double r) {
        // The chart edge is 4% beyond Neptune's orbit in the home galaxy, and 4% beyond the gate
        // ring elsewhere.
        double max = galaxy == Galaxy.MILKY_WAY ? SpaceSystem.Body.NEPTUNE.orbitRadius * 1.04
            : JumpPoints.gateRadius(galaxy) * 1.04;
        // The square-root scale compresses outer orbits. With mapS 206 the usable radius is 95 px,
        // and an orbit at a quarter of the extent lands at sqrt(0.25) times 95 = 47.5 px. Larger
        // radii clamp to the edge.
        return (mapS / 2.0 - 8) * Math.sqrt(Math.min(r, max) / max);
    }

    /**
     * Works in polar form on the XZ plane around the galaxy origin. The clamped radius from mapR
     * keeps every point within the chart's inner circle.
     */
    private int[] mapPos(Vec3 p) {   // anywhere in the galaxy's frame -> this galaxy's chart square, always inside
        p = p.subtract(galaxy.origin());
        double a = Math.atan2(p.z, p.x);
        double r = mapR(Math.sqrt(p.x * p.x + p.z * p.z));
        return new int[] { mapX + mapS / 2 + (int) Math.round(Math.cos(a) * r),
            mapY + mapS / 2 + (int) Math.round(Math.sin(a) * r) };
    }

    /**
     * The sun sits at the chart centre and planets are placed by true position. A moon recurses to
     * its parent's pixel and keeps only the true direction of its offset.
     */
    private int[] bodyPos(SpaceSystem.Body b, double t) {
        if (b.isSun()) return new int[] { mapX + mapS / 2, mapY + mapS / 2 };
        if (!b.isMoon()) return mapPos(SpaceSystem.position(b, t));
        int[] pp = bodyPos(b.parent, t);
        SpaceSystem.Body[] moons = b.parent.moons();
        int i = 0;
        while (i < moons.length && moons[i] != b) i++;
        Vec3 rel = SpaceSystem.position(b, t).subtract(SpaceSystem.position(b.parent, t));
        double a = Math.atan2(rel.z, rel.x);
        double r = 6 + i * 3;   // a small fan beside the planet, not to the true (sub-pixel) orbit
        return new int[] { pp[0] + (int) Math.round(Math.cos(a) * r), pp[1] + (int) Math.round(Math.sin(a) * r) };
    }

    /**
     * Fills a disc as one horizontal span per row, and the 0.3 slightly widens the edge rows. For
     * r = 2 the spans are 3, 5, 5, 5, 3 pixels wide.
     */
    private void dot(GuiGraphics g, int x, int y, int r, int colour) {
        for (int dy = -r; dy <= r; dy++) {
            int w = (int) Math.round(Math.sqrt(r * r - dy * dy + 0.3));
            g.fill(x - w, y + dy, x + w + 1, y + dy + 1, colour);
        }
    }

    private void drawMap(GuiGraphics g, SpaceshipEntity ship, NavNetwork.State st, double t, int mx, int my) {
        g.fill(mapX, mapY, mapX + mapS, mapY + mapS, PANEL);
        g.renderOutline(mapX, mapY, mapS, mapS, EDGE_DIM);
        // Everything drawn up to disableScissor is clipped to the inside of the chart outline.
        g.enableScissor(mapX + 1, mapY + 1, mapX + mapS - 1, mapY + mapS - 1);

        int cx = mapX + mapS / 2, cy = mapY + mapS / 2;
        for (int i = 1; i < 4; i++) {     // quadrant gridlines
            g.fill(mapX + mapS * i / 4, mapY + 2, mapX + mapS * i / 4 + 1, mapY + mapS - 2, 0x18406080);
            g.fill(mapX + 2, mapY + mapS * i / 4, mapX + mapS - 2, mapY + mapS * i / 4 + 1, 0x18406080);
        }
        // A sparse starfield so the chart has depth — deterministic scatter over a ring band.
        double rb0 = mapR(41000), rb1 = mapR(50000);
        for (int k = 0; k < (galaxy == Galaxy.MILKY_WAY ? 220 : 0); k++) {   // only the home galaxy gets the field
            // Stepping by the golden angle and taking the fractional part of k times 0.618 spreads
            // the points evenly and gives the same pattern every frame.
            double a = k * 2.399963;                   // golden angle
            double rr = rb0 + (rb1 - rb0) * ((k * 0.618034) % 1.0);
            g.fill(cx + (int) (Math.cos(a) * rr), cy + (int) (Math.sin(a) * rr),
                cx + (int) (Math.cos(a) * rr) + 1, cy + (int) (Math.sin(a) * rr) + 1, 0x40807060);
        }

        long mask = st == null ? Discovery.bit(SpaceSystem.Body.EARTH) : st.discovered();
        SpaceSystem.Body[] here = SpaceSystem.bodies(galaxy);
        for (SpaceSystem.Body b : here) {       // orbit guides (faint)
            if (b.isSun() || b.isMoon()) continue;
            double r = mapR(b.orbitRadius);
            // The number of dot slots grows with the ring's pixel radius, with at least 24.
            // Stepping k by 2 draws every other slot, so a 95 px ring gets 152 slots and 76 dots.
            int n = Math.max(24, (int) (r * 1.6));
            for (int k = 0; k < n; k += 2) {
                double a = k * Math.PI * 2 / n;
                int x = cx + (int) Math.round(Math.cos(a) * r), y = cy + (int) Math.round(Math.sin(a) * r);
                g.fill(x, y, x + 1, y + 1, Discovery.known(mask, b) ? 0x904080B0 : 0x40304050);
            }
        }
        // The lane gates on their orbit, so the system-to-galaxy structure reads on first open.
        for (int r : JumpPoints.routes(galaxy)) {
            // Gate markers are clamped 5 px inside the chart so a gate beyond the edge still shows
            // on the border.
            int[] p = mapPos(JumpPoints.gate(r, galaxy));
            GalaxyPage.gateMarker(g, font,
                Mth.clamp(p[0], mapX + 5, mapX + mapS - 6), Mth.clamp(p[1], mapY + 5, mapY + mapS - 6), JumpPoints.ROUTES[r].other(galaxy), ship.tickCount, mapS > 150);
        }

        // the star, in the system's colour
        int sc = galaxy.star().color;
        if (galaxy.hasStar()) {
            dot(g, cx, cy, 4, 0xFF000000 | sc);
            // OR-ing in 0x606060 brightens each colour channel, giving the star a lighter core.
            dot(g, cx, cy, 2, 0xFF000000 | (sc | 0x606060));
        }

        for (SpaceSystem.Body b : here) {
            if (b.isSun()) continue;
            int[] p = bodyPos(b, t);
            boolean known = Discovery.known(mask, b);
            boolean sel = b == selBody && selStation < 0;
            // Moons get a 1 px dot; planets get 3 px when SpaceSystem.size exceeds 600, otherwise
            // 2 px.
            int r = b.isMoon() ? 1 : (SpaceSystem.size(b) > 600 ? 3 : 2);
            if (sel) g.renderOutline(p[0] - r - 3, p[1] - r - 3, r * 2 + 7, r * 2 + 7, GOLD);
            if (known) {
                dot(g, p[0], p[1], r, 0xFF000000 | b.color);
                if (b.hasRing()) g.fill(p[0] - r - 3, p[1], p[0] + r + 4, p[1] + 1, 0xA0E3D19A);
                if (!b.isMoon() && mapS > 150) g.drawString(font, Component.translatable(b.langKey()),
                    p[0] + r + 3, p[1] - 4, sel ? GOLD : 0xB08FA8C4, false);
            } else {      // unvisited: a grey pip, no name — the sector is unexplored to you
                dot(g, p[0], p[1], r, 0xFF2A3440);
                if (!b.isMoon()) g.drawString(font, "?", p[0] + r + 2, p[1] - 4, DIM, false);
            }
        }

        // player stations: a small flag near their body, cyan for your own
        if (st != null) for (NavNetwork.StationRow s : st.stations()) {
            SpaceSystem.Body b = SpaceSystem.Body.values()[Mth.clamp(s.body(), 0, SpaceSystem.Body.values().length - 1)];
            // Only stations whose body is in the charted galaxy get a flag, though the list shows
            // them all.
            if (b.galaxy() != galaxy) continue;   // another section's station isn't on this chart
            int[] p = bodyPos(b, t);
            // Offsetting by id modulo 3 fans up to three stations on one body 0, 2 or 4 px apart.
            int ox = p[0] + 4 + s.id() % 3 * 2, oy = p[1] - 5;
            g.fill(ox, oy, ox + 2, oy + 2, s.mine() ? CYAN : LABEL);
            if (s.id() == selStation) g.renderOutline(ox - 2, oy - 2, 6, 6, GOLD);
        }

        // your track: a dashed line to the destination (autopilot) or to the selection
        int[] sp = shipPos(ship, t);
        // With the autopilot engaged on a body or station, a gold line runs to that target, but
        // only if it is in this galaxy. In manual flight a faint line runs to the current pick
        // instead.
        if (st != null && ship.apPhase() != 0 && (st.body() >= 0 || st.station() >= 0)) {
            SpaceSystem.Body tb = st.body() >= 0
                ? (st.body() < SpaceSystem.Body.values().length ? SpaceSystem.Body.values()[st.body()] : null)
                : stationBody(st, st.station());
            if (tb != null && tb.galaxy() == galaxy) dashed(g, sp[0], sp[1], bodyPos(tb, t), GOLD);
        } else if (selBody != null && ship.apPhase() == 0) {
            dashed(g, sp[0], sp[1], bodyPos(selBody, t), 0x90BFF4FF);
        }
        // the ship: a cross + blink, always the loudest mark on the chart
        g.fill(sp[0] - 2, sp[1], sp[0] + 3, sp[1] + 1, 0xFFFFFFFF);
        g.fill(sp[0], sp[1] - 2, sp[0] + 1, sp[1] + 3, 0xFFFFFFFF);
        // tickCount divided by 10 makes the ring show for 10 ticks and hide for 10.
        if ((ship.tickCount / 10) % 2 == 0) g.renderOutline(sp[0] - 3, sp[1] - 3, 7, 7, CYAN);

        g.disableScissor();
        g.drawString(font, GalaxyPage.chartTitle(galaxy), mapX + 3, mapY + mapS + 3, DIM, false);
    }

    /**
     * Returns null when the id is not in the roster, and callers then skip that station.
     */
    private SpaceSystem.Body stationBody(NavNetwork.State st, int id) {
        for (NavNetwork.StationRow r : st.stations()) if (r.id() == id)
            return SpaceSystem.Body.values()[Mth.clamp(r.body(), 0, SpaceSystem.Body.values().length - 1)];
        return null;
    }

    /**
     * In space the ship is plotted at its real position; otherwise it sits on the body that owns
     * its dimension, or on Earth if none matches.
     */
    private int[] shipPos(SpaceshipEntity ship, double t) {
        if (ship.inSpace()) return mapPos(ship.position());
        SpaceSystem.Body b = SpaceSystem.bodyOf(ship.level().dimension());
        return bodyPos(b != null ? b : SpaceSystem.Body.EARTH, t);
    }

    private void dashed(GuiGraphics g, int x0, int y0, int[] to, int colour) {
        int dx = to[0] - x0, dy = to[1] - y0;
        // The step count is the longer axis span, so every step moves at most one pixel. The index
        // pattern draws steps 0 and 1, skips 2 and 3, and repeats.
        int n = Math.max(Math.abs(dx), Math.abs(dy));
        for (int i = 0; i < n; i++) {
            if ((i / 2) % 2 != 0) continue;    // 2 on, 2 off
            int x = x0 + dx * i / Math.max(1, n), y = y0 + dy * i / Math.max(1, n);
            g.fill(x, y, x + 1, y + 1, colour);
        }
    }

    // --- list ---

    private static Vec3 shipSpacePos(SpaceshipEntity ship, double t) {
        if (ship.inSpace()) return ship.position();
        SpaceSystem.Body b = SpaceSystem.bodyOf(ship.level().dimension());
        return SpaceSystem.position(b != null ? b : SpaceSystem.Body.EARTH, t);
    }

    private static double distanceTo(SpaceshipEntity ship, SpaceSystem.Body b, double t) {
        Vec3 c = SpaceSystem.position(b, t);
        // Distance is measured to the autopilot hold radius rather than the body centre, and never
        // goes below zero.
        return Math.max(0, shipSpacePos(ship, t).distanceTo(c) - Autopilot.holdRadius(b));
    }

    /** The ballistic plan's fuel estimate; returns fuel units. */
    private static float tripFuel(SpaceshipEntity ship, double dist) {
        float f = 0;
        // The ascent cost climbs with depth below 1000. At y = 100 it is 900 / 3 * 0.3 + 90 = 180.
        if (!ship.inSpace()) f += (float) (1000 - Math.min(1000, ship.getY())) / 3 * 0.3f + 90;   // ascent
        double v = Math.min(9, Math.sqrt(dist * 0.07));                  // peak speed, blocks/tick
        f += 1.2f * ((float) (dist / Math.max(1, v)) * 0.15f + (float) (2 * v) * 28);   // cruise burn + brake
        f *= ship.fit().energy().burn();
        if (ship.reactor()) f *= 0.33333334f;
        return f;
    }

    /** The ballistic plan's duration; returns seconds. */
    private static int tripSeconds(SpaceshipEntity ship, double dist) {
        double v = Math.min(9, Math.sqrt(dist * 0.07));
        double ticks = dist / Math.max(1, v) + 2 * v / 0.12;
        if (!ship.inSpace()) ticks += (1000 - Math.min(1000, ship.getY())) / 3;
        return (int) Math.round(ticks / 20);
    }

    /**
     * 12345 becomes 12.3 km, 1500 becomes 1.50 km and 800 becomes 800 m.
     */
    static String km(double d) {
        return d >= 10000 ? String.format("%.1f km", d / 1000) : d >= 1000 ? String.format("%.2f km", d / 1000) : Math.round(d) + " m";
    }

    /**
     * 125 seconds renders as 2m 05s; anything under a minute shows plain seconds.
     */
    static String time(int s) {
        return s >= 60 ? (s / 60) + "m " + String.format("%02d", s % 60) + "s" : s + "s";
    }

    private void drawList(GuiGraphics g, SpaceshipEntity ship, double t, int mx, int my) {
        g.drawString(font, Component.translatable("gui.melmelix.nav.destinations"), listX, listY - 1, LABEL, false);
        int top = listY + 10;
        g.fill(listX, top, listX + listW, top + listH, PANEL);
        g.renderOutline(listX, top, listW, listH, EDGE_DIM);
        // With listH 178, (178 - 4) / 11 = 15 whole rows fit.
        int visible = (listH - 4) / ROW_H;
        scroll = Mth.clamp(scroll, 0, Math.max(0, rows.size() - visible));
        boolean stationsHeader = false;
        // The loop stops once the next row would cross the bottom border, even if rows remain.
        for (int i = scroll, y = top + 2; i < rows.size() && y + ROW_H <= top + listH - 1; y += ROW_H, i++) {
            Row r = rows.get(i);
            // The divider is drawn once, above the first visible station row, since stations
            // always follow the bodies.
            if (r.station() != null && !stationsHeader) {
                stationsHeader = true;
                g.fill(listX + 2, y + 4, listX + listW - 2, y + 5, EDGE_DIM);   // a divider above the flags
            }
            // A body row shows as selected only when no station is picked, so a station pick on
            // the same body does not light up both rows.
            boolean sel = r.station() != null ? r.station().id() == selStation : r.body() == selBody && selStation < 0;
            boolean hover = mx >= listX && mx < listX + listW && my >= y && my < y + ROW_H;
            if (sel) g.fill(listX + 1, y, listX + listW - 1, y + ROW_H, SEL);
            else if (hover && r.selectable()) g.fill(listX + 1, y, listX + listW - 1, y + ROW_H, HOVER);
            // Moon rows are indented 8 px under their planet.
            int x = listX + 4 + (r.moon() ? 8 : 0);
            if (r.station() != null) {
                NavNetwork.StationRow s = r.station();
                g.fill(x, y + 3, x + 3, y + 6, s.mine() ? CYAN : LABEL);
                Component name = Component.empty().append(s.name()).append(" · ").append(Component.translatable(r.body().langKey()));
                // The name is clipped to listW - 70 so it leaves room for the right-aligned
                // distance.
                g.drawString(font, font.plainSubstrByWidth(name.getString(), listW - 70), x + 6, y + 1, sel ? GOLD : VALUE, false);
                Vec3 c = SpaceSystem.position(r.body(), t);
                String d = km(Math.max(0, shipSpacePos(ship, t).distanceTo(c) - Autopilot.holdRadius(r.body())));
                g.drawString(font, d, listX + listW - 4 - font.width(d), y + 1, LABEL, false);
            } else if (r.known()) {
                int col = 0xFF000000 | r.body().color;
                g.fill(x, y + 3, x + 3, y + 6, col);
                g.drawString(font, Component.translatable(r.body().langKey()), x + 6, y + 1, sel ? GOLD : VALUE, false);
                // The body the ship is at reads as here instead of a distance.
                SpaceSystem.Body here = NavNetwork.here(ship, t);
                String d = here == r.body() ? Component.translatable("gui.melmelix.nav.here").getString()
                    : km(distanceTo(ship, r.body(), t));
                g.drawString(font, d, listX + listW - 4 - font.width(d), y + 1, LABEL, false);
            } else {
                g.fill(x, y + 3, x + 3, y + 6, 0xFF2A3440);
                g.drawString(font, Component.translatable("gui.melmelix.nav.uncharted"), x + 6, y + 1, DIM, false);
            }
        }
        if (rows.size() > visible) {   // a thin scroll gutter
            // The thumb is proportional to the visible share and at least 8 px. With 30 rows and
            // 15 visible it is 174 * 15 / 30 = 87 px, sliding over the remaining 87 px as scroll
            // goes from 0 to 15.
            int barH = Math.max(8, (listH - 4) * visible / rows.size());
            int barY = top + 2 + (listH - 4 - barH) * scroll / Math.max(1, rows.size() - visible);
            g.fill(listX + listW - 3, barY, listX + listW - 1, barY + barH, EDGE);
        }
    }

    // --- footer: fuel + trip + buttons ---

    private void drawFooter(GuiGraphics g, SpaceshipEntity ship, NavNetwork.State st, double t, int mx, int my) {
        int fy = py + ph - 38;
        float f = ShipFuel.fraction(ship);
        g.drawString(font, Component.translatable("hud.melmelix.ship.fuel"), listX, fy, LABEL, false);
        int bx = listX + 30, bw = 90;
        g.fill(bx, fy + 1, bx + bw, fy + 7, 0xFF0C1A28);
        // The bar fills in proportion to the clamped fuel fraction and turns to the warning colour
        // below 20%.
        g.fill(bx + 1, fy + 2, bx + 1 + (int) ((bw - 2) * Mth.clamp(f, 0, 1)), fy + 6, f < 0.2f ? WARN : GOLD);
        String l = ShipFuel.label(ship);
        g.drawString(font, l, bx + bw + 5, fy, f < 0.2f ? WARN : VALUE, false);

        Component trip = null;  boolean tooShort = false;
        // A station trip is estimated to its body, since stations have no position of their own
        // here.
        if (selStation >= 0 && st != null) {
            SpaceSystem.Body b = stationBody(st, selStation);
            if (b != null) {
                double d = distanceTo(ship, b, t);
                // Short means the estimate exceeds the fuel on board; the row and the notice then
                // turn red.
                float need = tripFuel(ship, d);  tooShort = need > ShipFuel.fuel(ship);
                trip = Component.translatable("gui.melmelix.nav.trip", time(tripSeconds(ship, d)),
                    Math.max(1, ShipFuel.litres(need)));
            }
        } else if (selBody != null) {
            double d = distanceTo(ship, selBody, t);
            float need = tripFuel(ship, d);  tooShort = need > ShipFuel.fuel(ship);
            trip = Component.translatable("gui.melmelix.nav.trip", time(tripSeconds(ship, d)),
                Math.max(1, ShipFuel.litres(need)));
        }
        if (trip != null) {
            g.drawString(font, trip, listX, fy + 11, tooShort ? WARN : LABEL, false);
            if (tooShort) g.drawString(font, Component.translatable("gui.melmelix.nav.short"),
                px + pw - 8 - font.width(Component.translatable("gui.melmelix.nav.short")), fy + 11, WARN, false);
        } else {
            g.drawString(font, Component.translatable("gui.melmelix.nav.pick"), listX, fy + 11, DIM, false);
        }

        // the four commands
        buttons.clear();
        int by = py + ph - 16;
        int x = listX;
        // With no state the landable mask is 0, so Land shows disabled.
        long landable = st == null ? 0L : st.landable();
        // Each button returns the x for the next one, so they pack left to right.
        if (selStation >= 0) x = button(g, x, by, "gui.melmelix.nav.dock", 2, true, mx, my);
        else if (selBody != null) {
            x = button(g, x, by, "gui.melmelix.nav.orbit", 0, true, mx, my);
            boolean canLand = (landable & Discovery.bit(selBody)) != 0;
            x = button(g, x, by, "gui.melmelix.nav.land", 1, canLand, mx, my);
        }
        // The off button sits at the right edge unless earlier buttons already reach past that
        // point. It is offered whenever the autopilot runs in any phase except GUIDED.
        if (ship.apPhase() != 0 && Autopilot.Phase.of(ship.apPhase()) != Autopilot.Phase.GUIDED)
            button(g, Math.max(x, px + pw - 8 - 92), by, "gui.melmelix.nav.off", 3, true, mx, my);
        // The notice appears under the chart whenever a body is picked that the mask marks as not
        // landable.
        if (selBody != null && selStation < 0 && (landable & Discovery.bit(selBody)) == 0) {
            // why no land button: gas body or unmapped — say so instead of a silently dead control
            Component chart = GalaxyPage.chartTitle(galaxy);
            g.drawString(font, Component.translatable(gasOrNo(selBody)), mapX + 3 + font.width(chart) + 8,
                mapY + mapS + 3, WARN, false);
        }
    }

    /**
     * Three bodies get the gas-giant notice; any other unlandable body gets the general one.
     */
    private static String gasOrNo(SpaceSystem.Body b) {
        return b == SpaceSystem.Body.JUPITER || b == SpaceSystem.Body.SATURN || b == SpaceSystem.Body.URANUS
            ? "gui.melmelix.nav.gas" : "gui.melmelix.nav.no_land";
    }

    private int button(GuiGraphics g, int x, int y, String key, int action, boolean enabled, int mx, int my) {
        Component c = Component.translatable(key);
        // Buttons are at least 56 px wide. Only enabled buttons register a hit box, so a disabled
        // one can never reach press().
        int w = Math.max(56, font.width(c) + 14), h = 13;
        boolean hover = enabled && mx >= x && mx < x + w && my >= y && my < y + h;
        g.fill(x, y, x + w, y + h, !enabled ? 0x80101820 : (hover ? 0xE0215A90 : 0xC0123050));
        g.renderOutline(x, y, w, h, !enabled ? EDGE_DIM : (hover ? CYAN : EDGE));
        g.drawCenteredString(font, c, x + w / 2, y + 3, !enabled ? DIM : (action == 3 ? WARN : VALUE));
        if (enabled) buttons.add(new int[] { x, y, w, h, action });
        return x + w + 4;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The Map/Galaxy tabs always switch.
        if (button == 0 && my >= py + 2 && my < py + 14 && mx >= tabX && mx < tabX + tabW1 + 2 + tabW2) {
            galaxyPage = mx >= tabX + tabW1 + 2;
            Minecraft.getInstance().getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                .forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), 1.3f, 0.3f));
            return true;
        }
        // On the galaxy tab the system chart, list and buttons are not live, so clicks go only to
        // the page.
        if (galaxyPage) return (button == 0 && page.mouseClicked(mx, my, mapX, mapY, pw - 16, ph - 22 - 20))
            || super.mouseClicked(mx, my, button);
        if (button == 0) {
            // These rectangles come from the last drawn frame, which is also what the player sees.
            for (int[] b : buttons) if (mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3]) {
                press(b[4]);
                return true;
            }
            int top = listY + 10;
            if (mx >= listX && mx < listX + listW && my >= top + 2 && my < top + listH - 1) {
                // The row index counts from the first visible row: a click 25 px below the list's
                // inner top maps to scroll + 2.
                int i = scroll + (int) ((my - top - 2) / ROW_H);
                if (i >= 0 && i < rows.size() && rows.get(i).selectable()) {
                    Row r = rows.get(i);
                    if (r.station() != null) { selStation = r.station().id(); selBody = r.body(); }
                    else { selStation = -1; selBody = r.body(); }
                    Minecraft.getInstance().getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                        .forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), 1.6f, 0.25f));
                    return true;
                }
            }
            // A map click picks the nearest discovered body within 8 px, since 64 is the squared
            // limit. Stations cannot be picked here.
            if (mx >= mapX && mx < mapX + mapS && my >= mapY && my < mapY + mapS) {
                SpaceshipEntity ship = ship();
                NavNetwork.State st = com.melmelix.space.fuel.NavClientState.state;
                if (ship != null) {
                    // Unlike render, no partial tick is added here, so positions may differ by up
                    // to a tick of motion.
                    double t = ship.level().getGameTime();
                    long mask = st == null ? Discovery.bit(SpaceSystem.Body.EARTH) : st.discovered();
                    SpaceSystem.Body best = null;  double bd = 64;
                    for (SpaceSystem.Body b : SpaceSystem.bodies(galaxy)) {
                        if (b.isSun() || !Discovery.known(mask, b)) continue;
                        int[] p = bodyPos(b, t);
                        double d = (p[0] - mx) * (p[0] - mx) + (p[1] - my) * (p[1] - my);
                        if (d < bd) { bd = d; best = b; }
                    }
                    if (best != null) { selBody = best; selStation = -1; return true; }
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    private void press(int action) {
        Minecraft.getInstance().getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance
            .forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1));
        switch (action) {
            // Orbit and land send the body ordinal, dock sends the station id, and every other
            // code sends off with 0.
            case 0, 1 -> { if (selBody != null) NavNetwork.send(action, selBody.ordinal()); }
            case 2 -> NavNetwork.send(2, selStation);
            default -> NavNetwork.send(3, 0);
        }
        // Turning the autopilot off keeps the map open; any flight command closes it so the player
        // can watch.
        if (action != 3) onClose();   // flying on: get out of the menu and fly
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel notch moves one row, and scrolling up lowers the index. Range limits are
        // applied in drawList.
        scroll -= (int) Math.signum(sy);
        return true;
    }
}
