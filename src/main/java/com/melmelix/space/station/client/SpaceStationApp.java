/*
 * Draws the station console inside a computer screen and turns its clicks into action packets for
 * the server. Each render first sends a request for fresh station and shuttle state, at most every
 * 40 game ticks, and then draws one of three views. It shows a lock when the shuttle network
 * reports no access, the mega station when one is known on the client, and otherwise a no-signal
 * line. Replies arrive through the static receive hook, which copies them into the console that
 * last rendered, but only if the reply is for this computer's position. Buttons are given
 * callbacks while drawing, so the layout of a frame decides what a later click can do.
 */
package com.melmelix.space.station.client;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.station.Mega;
import com.melmelix.space.station.MegaLayout;
import com.melmelix.space.station.Repairs;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.StationNames;
import com.melmelix.space.station.StationNetwork;
import com.melmelix.space.station.Stations;
import com.melmelix.space.station.Upgrade;
import com.melmelix.space.station.gen.MegaStation;
import com.melmelix.space.station.shuttle.ShuttleActions;
import com.melmelix.space.station.shuttle.ShuttleNet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The space station app on a computer (client side): the shared mega station
 * with its tabs, a locked screen without network access, and the pages for
 * founding and running a player's own base stations.
 */
public final class SpaceStationApp {

    /** The console on screen, so state messages reach it. */
    private static SpaceStationApp current;
    /**
     * Called with a state reply; it reaches only the instance stored in current, which render sets
     * every frame and removed clears.
     */
    static void receive(StationNetwork.State s) {
        SpaceStationApp a = current;
        // State for another computer is ignored.
        if (a == null || !a.computer.equals(s.pos())) return;
        // found is a bitmask with one bit per body ordinal, so body ordinal 3 is allowed when bit
        // value 8 is set.
        a.found = s.found();
        a.building = s.building();
        a.busy = s.busy();
        a.credit = s.credit();
        a.stash = s.stash();
        a.buildPct = s.buildPct();
        // From here on the found button shows its label instead of "..." and can be enabled.
        a.received = true;
    }

    /**
     * The block position that identifies this console in every packet and that state replies must
     * match.
     */
    private final BlockPos computer;
    private final StationUi ui = new StationUi();
    private long found;
    private boolean building;
    private boolean received;      // until the server has spoken, speak of nothing
    /**
     * Index of the schematic part under the pointer at the last draw, or a negative value when
     * none is hovered.
     */
    private int hover = -1;
    private int hmx, hmy;          // where the pointer was when the schematic was drawn
    /**
     * Armed by the first click on release and cleared by the second, so releasing quarters takes
     * two clicks.
     */
    private boolean confirmRelease;

    /**
     * Starts far in the past so the first render sends a request right away.
     */
    private long asked = -1000;
    private SpaceSystem.Body picked = SpaceSystem.Body.EARTH;
    /**
     * Scroll offset shared by the orbit list and the repairs list; the wheel changes it without
     * bounds and the next draw clamps it.
     */
    private int listRow;
    private boolean upgradesView;
    /**
     * Id of the base whose page is shown from the strip; -1 selects none.
     */
    private int shownId = -1;
    private boolean founding;
    /**
     * Ids of stations with work underway, from the last reply.
     */
    private List<Integer> busy = List.of();
    /**
     * buildPct starts at 100 until the server sends a value.
     */
    private int stripScroll, page, credit, stash, buildPct = 100;

    public SpaceStationApp(BlockPos computer) { this.computer = computer; }

    /**
     * Overload for actions that name no station; the empty string goes out as the station field.
     */
    private void send(int action, int upgrade) { send(action, upgrade, ""); }

    /** Bodies a station may orbit, in declaration order. */
    private static List<SpaceSystem.Body> bodies() {
        // Only bodies that pass Station.allowed are kept, so founding offers no other bodies.
        List<SpaceSystem.Body> out = new ArrayList<>();
        for (SpaceSystem.Body b : SpaceSystem.Body.values()) if (Station.allowed(b)) out.add(b);
        return out;
    }


    public void render(GuiGraphics g, int x, int y, int w, int h, int c, int mx, int my, float t) {
        current = this;
        // Without a loaded level the time is 0, which with the check below still allows a request.
        long now = Minecraft.getInstance().level == null ? 0
                : Minecraft.getInstance().level.getGameTime();
        // Ask the server for fresh station and shuttle state every two seconds.
        if (now - asked > 40 || now < asked) { asked = now; send(0, 0); shuttle(0); }
        // Called before any button is drawn for the frame.
        ui.begin();

        g.fill(x, y, x + w, y + h, 0xFF0B1017);
        boolean shared = ShuttleNet.clientAccess;
        // The lock screen returns early, so no base or mega page is drawn without access.
        if (!shared) { locked(g, x, y, w, h, c, t); return; }
        Station mega = Mega.client();
        if (mega != null) { shared(g, mega, x, y, w, h, c, mx, my, t); return; }

        StationUi.textC(g, StationUi.tr("gui.melmelix.station.app.no_signal"),
                x + w / 2, y + h / 2 - 4, w - 8, 0xFF8FA3B8);
    }

    /** The ribbon of the player's own bases. Returns its height. */
    private int strip(GuiGraphics g, List<Station> mine, int x, int y, int w, int c, int mx, int my) {
        // bh is the button height, tw the width of a base tab and nw the width of the new button.
        final int bh = 13, gap = 2, tw = 64, nw = 40;
        // How many base tabs fit beside the new button. With w = 300: (300 - 8 - 40 - 2) / 66 = 3.
        // At least one is always kept.
        int fit = Math.max(1, (w - 8 - nw - gap) / (tw + gap));
        // min runs before max, so with fewer bases than fit the negative bound gives way to 0.
        stripScroll = Math.max(0, Math.min(stripScroll, mine.size() - fit));
        g.fill(x, y, x + w, y + bh + 4, 0xFF070C12);
        int tx = x + 3;
        if (stripScroll > 0) {
            // The back arrow takes 12 pixels, so tabs after it move right.
            ui.button(g, tx, y + 2, 10, bh, "<", true, 0x5A6370, mx, my, () -> stripScroll--);
            tx += 12;
        }
        for (int i = stripScroll; i < mine.size() && i < stripScroll + fit; i++) {
            Station st = mine.get(i);
            // A tab is highlighted only when it is the shown base and the founding page is not
            // open.
            boolean on = !founding && st.id() == shownId;
            String label = Component.translatable(st.body().langKey()).getString();
            if (busy.contains(st.id())) label = "* " + label; // work still underway
            // The id is copied into a local so the click callback keeps this row's station.
            int id = st.id();
            ui.button(g, tx, y + 2, tw, bh, label, true, on ? 0x2F6FD0 : 0x5A6370, mx, my,
                    () -> { shownId = id; founding = false; });
            tx += tw + gap;
        }
        // The forward arrow appears only while bases past the visible window remain.
        if (stripScroll + fit < mine.size()) {
            ui.button(g, tx, y + 2, 10, bh, ">", true, 0x5A6370, mx, my, () -> stripScroll++);
            tx += 12;
        }
        ui.button(g, x + w - nw - 3, y + 2, nw, bh,
                StationUi.tr("gui.melmelix.station.app.new"), true,
                founding ? 0x2E9E4F : 0x5A6370, mx, my, () -> founding = true);
        // Five pixels more than the button height, so the caller can start its page below the
        // strip.
        return bh + 5;
    }

    /** The founding page: the list of orbits with their occupancy, and the
     *  picked body's first-tier station with its cost. */
    private void found(GuiGraphics g, int x, int y, int w, int h, int c, int mx, int my, float t) {
        List<SpaceSystem.Body> list = bodies();
        final int lw = 96, rowH = 13;
        // Rows that fit under the 18-pixel header. With h = 100: 82 / 13 = 6 rows.
        int rows = Math.max(1, (h - 18) / rowH);
        // Clamps the scroll so the last page is full; with 10 bodies and 6 rows, listRow stays
        // between 0 and 4.
        listRow = Math.max(0, Math.min(listRow, list.size() - rows));

        StationUi.text(g, StationUi.tr("gui.melmelix.station.app.orbit_round"),
                x + 4, y + 3, lw, 0xFF9FB3C8);
        for (int i = 0; i < rows && listRow + i < list.size(); i++) {
            SpaceSystem.Body b = list.get(listRow + i);
            int ry = y + 14 + i * rowH;
            // Tests this body's bit in the server's found mask.
            boolean ok = (found & (1L << b.ordinal())) != 0;
            boolean on = b == picked;
            g.fill(x + 3, ry, x + 3 + lw, ry + rowH - 1,
                    on ? 0xFF000000 | StationUi.mix(0x111820, c, 0.45f) : 0xFF111820);
            g.fill(x + 6, ry + 3, x + 12, ry + 9, 0xFF000000 | b.color); // the planet's colour
            // Counts the stations the client knows at this body; the row turns red at 3 or more.
            int taken = Stations.at(Stations.client(), b).size();
            LocalPlayer me = Minecraft.getInstance().player;
            // The star and blue colour mark a body where the local player already owns a station.
            boolean yours = me != null && Stations.byOwner(Stations.client(), me.getUUID(), b) != null;
            StationUi.text(g, (yours ? "★ " : "") + Component.translatable(b.langKey()).getString(),
                    x + 15, ry + 2, lw - 40,
                    yours ? 0xFF8FD7FF : (ok ? 0xFFFFFFFF : 0xFF6A737E));
            StationUi.text(g, taken + "/3", x + lw - 22, ry + 2, 22,
                    taken >= 3 ? 0xFFE0675C : 0xFF8FA3B8);
            SpaceSystem.Body pick = b;
            // A click anywhere on the row picks its body; the body is copied into pick for the
            // callback.
            ui.area(x + 3, ry, lw, rowH - 1, () -> picked = pick);
        }

        // The right panel starts 8 pixels after the 96-pixel list.
        int px = x + lw + 8, pw = w - lw - 12;
        StationUi.text(g, StationUi.tr("gui.melmelix.station.app.found_title",
                Component.translatable(picked.langKey())), px, y + 3, pw, 0xFFFFFFFF);
        g.fill(px, y + 13, px + 92, y + 83, 0xFF050A10);
        // Mask 0 is passed for the preview of a new first-tier station.
        StationUi.hologram(g, 0, px + 4, y + 17, 84, 62, c, t);

        int ix = px + 98, iw = pw - 98;
        StationUi.text(g, StationUi.tr("gui.melmelix.station.tier.1"), ix, y + 15, iw, 0xFF000000 | c);
        List<FormattedCharSequence> lines = StationUi.font().split(
                Component.translatable("gui.melmelix.station.app.found_desc"), iw);
        // Up to five wrapped lines of the description are drawn; the rest is dropped.
        for (int i = 0; i < Math.min(5, lines.size()); i++)
            g.drawString(StationUi.font(), lines.get(i), ix, y + 26 + i * 10, 0xFF8FA3B8, false);

        StationUi.text(g, StationUi.tr("gui.melmelix.station.materials"), px, y + 88, pw, 0xFF9FB3C8);
        // all reports whether ui.costs found every listed material available, and it helps enable
        // the found button.
        boolean all = ui.costs(g, Upgrade.BASE_COST, px, y + 99, pw, c);
        boolean ok = (found & (1L << picked.ordinal())) != 0;
        // Until the server has answered, whether founding is possible is unknown.
        String label = received ? StationUi.tr("gui.melmelix.station.app.found")
                : "...";
        // Enabled only once a reply has come, the picked body's bit is set and every cost is met;
        // a click sends action 1 with the body ordinal.
        ui.button(g, px, y + h - 18, Math.min(120, pw), 15, label, received && ok && all, 0x2E9E4F, mx, my,
                () -> send(1, picked.ordinal()));
        // Say why founding is not possible on the picked body.
        if (received && !ok) {
            LocalPlayer me = Minecraft.getInstance().player;
            // The same ownership test as the list picks which reason text is shown.
            boolean yours = me != null && Stations.byOwner(Stations.client(), me.getUUID(), picked) != null;
            StationUi.text(g, StationUi.tr(yours
                    ? "gui.melmelix.station.app.have_here"
                    : "gui.melmelix.station.app.not_here"),
                    px + 124, y + h - 14, pw - 126, 0xFFE0A55C);
        }
    }

    /** A base station: holo + a console with its communications and upgrades tabs. */
    private void station(GuiGraphics g, Station s, int x, int y, int w, int h, int c, int mx, int my, float t) {
        // Shadows the field: here building means this station's id is in the busy list.
        boolean building = busy.contains(s.id());
        // The id as text is the station argument of actions 2 and 3.
        String sid = Integer.toString(s.id());

        // The hologram height follows the page height but stays between 40 and 84.
        int hw = 118, hh = Math.max(40, Math.min(84, h - 66));
        g.fill(x + 3, y + 3, x + 3 + hw, y + 3 + hh, 0xFF050A10);
        StationUi.hologram(g, s.planMask(), x + 6, y + 6, hw - 6, hh - 6, c, t);
        StationUi.text(g, StationNames.name(s).getString(),
                x + 4, y + hh + 6, hw, 0xFFFFFFFF);
        StationUi.text(g, StationNames.tier(s).getString(),
                x + 4, y + hh + 16, hw, 0xFF000000 | c);
        // The altitude is the orbit radius minus the body's atmosphere, rounded, and the slot is
        // shown counting from 1.
        StationUi.text(g, StationUi.tr("gui.melmelix.station.console.orbit",
                        Component.translatable(s.body().langKey()), s.slot() + 1,
                        Math.round(Station.orbitRadius(s.body())
                                - SpaceSystem.atmosphere(s.body()))),
                x + 4, y + hh + 26, hw, 0xFF8FA3B8);
        // (int) (t / 8) % 4 cycles through zero to three trailing dots.
        if (building)
            StationUi.text(g, StationUi.tr("gui.melmelix.station.building")
                    + ".".repeat((int) (t / 8) % 4), x + 4, y + hh + 36, hw, 0xFFF2C14E);

        // Disabled while work on this station is underway.
        ui.button(g, x + 3, y + h - 18, hw, 15, StationUi.tr("gui.melmelix.station.app.shuttle"),
                !building, 0x2A9FD8, mx, my, () -> {
                    send(3, 0, sid); // the request goes out first
                    Minecraft.getInstance().setScreen(null); // then the screen closes
                });

        // Tabs.
        int px = x + hw + 8, pw = w - hw - 12, tw = (pw - 4) / 2;
        ui.button(g, px, y + 3, tw, 13, StationUi.tr("gui.melmelix.station.console.comms"), true,
                upgradesView ? 0x5A6370 : 0x2F6FD0, mx, my, () -> upgradesView = false);
        ui.button(g, px + tw + 4, y + 3, tw, 13, StationUi.tr("gui.melmelix.station.tab.upgrades"), true,
                upgradesView ? 0x2F6FD0 : 0x5A6370, mx, my, () -> upgradesView = true);

        int py = y + 20;
        if (!upgradesView) {
            g.fill(px, py, px + pw, y + h - 3, 0xFF070C12);
            List<Station.LogLine> log = s.log();
            // Eleven pixels per line fit in the log box; with a 100-pixel box, (100 - 3 - 3) / 11
            // = 8 lines.
            int shown = 0, maxLines = Math.max(1, (y + h - 3 - py - 3) / 11);
            // Walks from the newest entry backwards, so the newest line is on top and brightest.
            for (int i = log.size() - 1; i >= 0 && shown < maxLines; i--, shown++) {
                Station.LogLine l = log.get(i);
                // An argument that contains a dot is translated as a key; any other argument is
                // shown as it is.
                String line = Component.translatable(l.key(), l.arg().contains(".")
                        ? Component.translatable(l.arg()) : Component.literal(l.arg())).getString();
                StationUi.text(g, "> " + line, px + 3, py + 3 + shown * 11, pw - 6,
                        shown == 0 ? 0xFFBFE6FF : 0xFF8FA3B8);
            }
            // This return means the hint below is drawn only in the upgrades view.
            return;
        } else {
            for (Upgrade u : Upgrade.values()) {
                if (!u.remote()) continue; // only upgrades that can be built from here
                boolean have = s.has(u);
                // Whether the upgrades already on the station let this one be built.
                boolean can = u.available(s.upgrades());
                g.fill(px, py, px + pw, py + 40, 0xFF111820);
                StationUi.text(g, Component.translatable(u.langKey()).getString(),
                        px + 3, py + 2, pw - 70, have ? 0xFF5CD27A : (can ? 0xFFFFFFFF : 0xFF7A8490));
                if (have) StationUi.text(g, StationUi.tr("gui.melmelix.station.installed"),
                        px + pw - 64, py + 2, 60, 0xFF5CD27A);
                else {
                    boolean all = ui.costs(g, u.cost(), px + 2, py + 12, pw - 4, c);
                    // A click sends action 2 with the upgrade ordinal and this station's id; the
                    // button stays disabled while building.
                    ui.button(g, px + pw - 52, py + 1, 50, 11,
                            StationUi.tr("gui.melmelix.station.build"),
                            can && all && !building, 0x2E9E4F, mx, my,
                            () -> send(2, u.ordinal(), sid));
                }
                // Each upgrade row is 40 pixels high with a 3-pixel gap.
                py += 43;
                if (py + 40 > y + h - 12) break; // no room for another row
            }
        }
        StationUi.text(g, StationUi.tr("gui.melmelix.station.app.more"),
                px, y + h - 11, pw, 0xFF8FA3B8);
    }

    /** The shared mega station: its schematic and status on the left, and the
     *  comms, repairs, quarters and transit tabs on the right. */
    private void shared(GuiGraphics g, Station s, int x, int y, int w, int h, int c, int mx, int my, float t) {
        // As in station, busy membership decides whether the build percentage line is shown.
        boolean building = busy.contains(s.id());

        int hw = 118, hh = Math.max(40, Math.min(90, h - 60));
        g.fill(x + 3, y + 3, x + 3 + hw, y + 3 + hh, 0xFF050A10);
        // The schematic returns the hovered part, and the pointer is saved with it so that
        // tooltips can tell whether the pointer has moved since.
        hover = MegaTabs.schematic(g, s, x + 5, y + 5, hw - 4, hh - 4, c, t, mx, my);
        hmx = mx;
        hmy = my;
        StationUi.text(g, StationNames.name(s).getString(),
                x + 4, y + hh + 6, hw, 0xFFFFFFFF);
        StationUi.text(g, StationNames.tier(s).getString(),
                x + 4, y + hh + 16, hw, 0xFF000000 | c);
        // Overall repair progress as a bar under the name and tier.
        StationUi.bar(g, x + 4, y + hh + 27, hw - 2, 4, Repairs.overall(s), 0x5CD27A);
        if (building)
            StationUi.text(g, StationUi.tr("gui.melmelix.station.building") + " " + buildPct + "%",
                    x + 4, y + hh + 34, hw, 0xFFF2C14E);

        // With beam access the side button beams up and closes the screen; without it, it opens
        // the transit tab.
        if (ShuttleNet.clientBeam) {
            ui.button(g, x + 3, y + h - 18, hw, 15, StationUi.tr("gui.melmelix.station.app.beam_up"),
                    s.builtMask() >= 0, 0x2A9FD8, mx, my, () -> {
                        shuttle(3);
                        Minecraft.getInstance().setScreen(null);
                    });
        } else {
            ui.button(g, x + 3, y + h - 18, hw, 15, StationUi.tr("gui.melmelix.station.app.transit"),
                    true, page == 3 ? 0x2F6FD0 : 0x2A9FD8, mx, my, () -> page = 3);
        }

        // Tabs.
        int px = x + hw + 8, pw = w - hw - 12, tw = (pw - 12) / 4;
        String[] pages = {"gui.melmelix.station.console.comms", "gui.melmelix.station.tab.repairs",
                "gui.melmelix.station.tab.quarters", "gui.melmelix.station.tab.transit"};
        for (int i = 0; i < 4; i++) {
            // A copy of the loop index for the callback.
            int k = i;
            ui.button(g, px + i * (tw + 4), y + 3, tw, 13, StationUi.tr(pages[i]), true,
                    page == i ? 0x2F6FD0 : 0x5A6370, mx, my, () -> page = k);
        }

        int py = y + 20;
        // Unlike station, the text of each log line comes from MegaTabs.logLine, newest first.
        if (page == 0) {
            g.fill(px, py, px + pw, y + h - 3, 0xFF070C12);
            List<Station.LogLine> log = s.log();
            int maxLines = Math.max(1, (y + h - 3 - py - 3) / 11);
            for (int i = 0; i < Math.min(maxLines, log.size()); i++)
                StationUi.text(g, "> " + MegaTabs.logLine(log.get(log.size() - 1 - i)),
                        px + 3, py + 3 + i * 11, pw - 6, i == 0 ? 0xFFBFE6FF : 0xFF8FA3B8);
            return;
        }
        if (page == 1) {
            // Repairs list: one 17-pixel row per stage, scrolled with the shared listRow.
            int n = MegaLayout.stageCount();
            int rowH = 17;
            int rows = Math.max(1, (y + h - 14 - py) / rowH);
            // With 12 stages and 5 rows, listRow stays between 0 and 7.
            listRow = Math.max(0, Math.min(listRow, n - rows));
            for (int i = listRow; i < n && i < listRow + rows; i++) {
                int col = MegaTabs.colour(s, i);
                g.fill(px, py, px + 2, py + rowH - 2, 0xFF000000 | col);
                // Repaired stages are green, open ones white and the rest grey.
                StationUi.text(g, MegaTabs.stageName(i), px + 5, py + 1, pw - 50,
                        s.repaired(i) ? 0xFF8FE0A4 : (Repairs.open(s, i) ? 0xFFFFFFFF : 0xFF7A8490));
                String pct = Math.round(Repairs.fraction(s, i) * 100) + "%";
                // The percentage is right-aligned by measuring its width.
                StationUi.text(g, pct, px + pw - StationUi.font().width(pct) - 2, py + 1, 44, 0xFF8FA3B8);
                StationUi.bar(g, px + 5, py + 10, pw - 7, 4, Repairs.fraction(s, i), col);
                py += rowH;
            }
            StationUi.text(g, StationUi.tr("gui.melmelix.station.app.repair_hint"),
                    px, y + h - 11, pw, 0xFF8FA3B8);
            return;
        }
        if (page == 3) {
            // The transit tab gets the height that is left down to 3 pixels above the bottom.
            transit(g, s, px, py, pw, y + h - py - 3, c, mx, my);
            return;
        }

        // Quarters.
        LocalPlayer me = Minecraft.getInstance().player;
        // Quarters belong to the local player, so nothing is drawn without one.
        if (me == null) return;
        // A negative value means the player holds no quarters.
        int mine = s.quartersOf(me.getUUID());
        if (mine >= 0) {
            Station.Claim cl = s.quarters().get(mine);
            MegaStation.Quarters q = null;
            // Finds the layout entry with the claimed index; if none matches, the name falls back
            // to a number counted from 1.
            for (MegaStation.Quarters candidate : MegaLayout.quarters())
                if (candidate.index() == mine) q = candidate;
            StationUi.text(g, StationUi.tr("gui.melmelix.station.quarters.yours",
                    q == null ? "#" + (mine + 1) : MegaLayout.quartersName(q).getString()),
                    px, py, pw, 0xFF000000 | c);
            py += 11;
            // The guest count is shown against a fixed limit of 8.
            StationUi.text(g, StationUi.tr("gui.melmelix.station.quarters.guests", cl.guests().size(), 8),
                    px, py, pw, 0xFFDDE6EE);
            py += 14;
            // Releasing asks for a second click.
            ui.button(g, px, py, Math.min(150, pw), 14,
                    StationUi.tr(confirmRelease ? "gui.melmelix.station.quarters.release_sure"
                            : "gui.melmelix.station.quarters.release"),
                    true, confirmRelease ? 0xA8423A : 0x5A6370, mx, my, () -> {
                        // The first click only arms; the second sends action 12 and the toggle
                        // disarms again.
                        if (confirmRelease) send(12, 0, "");
                        confirmRelease = !confirmRelease;
                    });
            py += 18;
        } else {
            // Counts quarters that are open for the repaired stages and not yet claimed, and the
            // claim button is enabled only while that count is above zero.
            int free = 0;
            for (MegaStation.Quarters q : MegaLayout.quarters())
                free += MegaLayout.quartersOpen(s.repaired(), q)
                        && !s.quarters().containsKey(q.index()) ? 1 : 0;
            List<FormattedCharSequence> lines = StationUi.font().split(
                    Component.translatable("gui.melmelix.station.quarters.desc"), pw);
            for (int i = 0; i < Math.min(4, lines.size()); i++) {
                g.drawString(StationUi.font(), lines.get(i), px, py, 0xFF8FA3B8, false);
                py += 10;
            }
            py += 2;
            StationUi.text(g, StationUi.tr("gui.melmelix.station.quarters.free", free),
                    px, py, pw, free > 0 ? 0xFF5CD27A : 0xFFE0A55C);
            py += 12;
            ui.button(g, px, py, Math.min(150, pw), 14,
                    StationUi.tr("gui.melmelix.station.quarters.claim"),
                    free > 0, 0x2E9E4F, mx, my, () -> send(11, -1, ""));
            py += 18;
        }
        // Credit and stash lines appear only when positive, stacked under the buttons.
        if (credit > 0) {
            StationUi.text(g, StationUi.tr("gui.melmelix.station.mega.credit", credit),
                    px, py, pw, 0xFFF2C14E);
            py += 11;
        }
        if (stash > 0)
            StationUi.text(g, StationUi.tr("gui.melmelix.station.app.stash", stash),
                    px, py, pw, 0xFF8FA3B8);
    }

    /** The locked screen, shown without access to the station network:
     *  drifting stars, a padlock and a hint. */
    private void locked(GuiGraphics g, int x, int y,
                        int w, int h, int c, float t) {
        // Horizontal centre for the padlock and texts.
        int cx = x + w / 2;
        // A few drifting stars behind the lock.
        for (int i = 0; i < 18; i++) {
            // Spreads 18 stars by index and shifts them with time; Math.max(1, ...) keeps the
            // modulo from dividing by zero on a tiny screen. At t = 0 with w = 112, star 1 sits at
            // x + 6 + 53 % 100 = x + 59.
            int sx = x + 6 + (i * 53 + (int) (t * 3) * 17) % Math.max(1, w - 12);
            // Vertically the time term is (int) t * 7, so stars move in whole steps of 7 pixels a
            // tick while the horizontal shift is 17 pixels for each third of a tick.
            int sy = y + 6 + (i * 31 + (int) t * 7) % Math.max(1, h - 12);
            // A faint tint of the theme colour.
            g.fill(sx, sy, sx + 3, sy + 1, 0x30000000 | c);
        }
        // The padlock is 20 pixels wide and centred on cx, about 40 pixels above the middle.
        int bx = cx - 10, by = y + h / 2 - 40;
        g.fill(bx, by + 8, bx + 20, by + 22, 0xFF3A4654);   // the lock's body
        g.fill(bx + 1, by + 9, bx + 19, by + 21, 0xFF566475);
        g.fill(bx + 4, by, bx + 16, by + 2, 0xFF8A97A6);    // and the shackle
        g.fill(bx + 4, by, bx + 6, by + 9, 0xFF8A97A6);
        g.fill(bx + 14, by, bx + 16, by + 9, 0xFF8A97A6);
        g.fill(bx + 9, by + 12, bx + 11, by + 18, 0xFF1B222B); // the keyhole
        StationUi.textC(g, StationUi.tr("gui.melmelix.station.app.locked"),
                cx, by + 30, w - 16, 0xFFE0A55C);
        var lines = StationUi.font().split(
                Component.translatable("gui.melmelix.station.app.locked_hint"), Math.min(260, w - 24));
        for (int i = 0; i < Math.min(5, lines.size()); i++) {
            int lw = StationUi.font().width(lines.get(i));
            // Each line is centred by its own width.
            g.drawString(StationUi.font(), lines.get(i), cx - lw / 2, by + 44 + i * 10, 0xFF8FA3B8, false);
        }
    }

    /** The mega station's transit tab: the shuttle and the beam. */
    private void transit(GuiGraphics g, Station s,
                         int px, int py, int pw, int ph, int c, int mx, int my) {
        // The top is kept so the beam section can be placed from the bottom of the tab.
        int y0 = py;
        StationUi.text(g, StationUi.tr("gui.melmelix.station.transit.shuttle"),
                px, py, pw, 0xFF000000 | c);
        py += 12;
        // The shuttle state code from the shuttle network: 1 parked, with detail text, 2 docked, 3
        // in flight, anything else none.
        int st = ShuttleNet.clientShuttle;
        String status = switch (st) {
            case 1 -> StationUi.tr("gui.melmelix.station.transit.parked",
                    ShuttleNet.clientDetail);
            case 2 -> StationUi.tr("gui.melmelix.station.transit.docked");
            case 3 -> StationUi.tr("gui.melmelix.station.transit.flight");
            default -> StationUi.tr("gui.melmelix.station.transit.none");
        };
        StationUi.text(g, status, px, py, pw, st == 0 ? 0xFF8FA3B8 : 0xFFDDE6EE);
        py += 12;
        // With no shuttle the tab offers printing one; otherwise it offers a recall.
        if (st == 0) {
            StationUi.text(g, StationUi.tr("gui.melmelix.station.materials"),
                    px, py, pw, 0xFF9FB3C8);
            py += 11;
            boolean all = ui.costs(g, ShuttleActions.SHUTTLE_COST, px, py, pw, c);
            // The cost grid is laid out with cells about 62 pixels wide. With pw = 130 and 5
            // costs: 2 columns, 3 rows, so py moves down by 3 * 17 + 2 = 53.
            int cols = Math.max(1, pw / 62), n = ShuttleActions.SHUTTLE_COST.size();
            py += ((n + cols - 1) / cols) * 17 + 2;
            ui.button(g, px, py, Math.min(170, pw), 14,
                    StationUi.tr("gui.melmelix.station.transit.print"), all, 0x2E9E4F, mx, my, () -> shuttle(1));
            py += 17;
        } else {
            ui.button(g, px, py, Math.min(170, pw), 14,
                    StationUi.tr("gui.melmelix.station.transit.recall"),
                    st != 3, 0x2A9FD8, mx, my, () -> shuttle(2));
            py += 17;
        }
        var lines = StationUi.font().split(
                Component.translatable("gui.melmelix.station.transit.how"), pw);
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            g.drawString(StationUi.font(), lines.get(i), px, py, 0xFF8FA3B8, false);
            py += 10;
        }
        // The beam section sits 36 pixels above the bottom, or lower if the text above runs past
        // that.
        py = Math.max(py + 4, y0 + ph - 36);
        g.fill(px, py - 3, px + pw, py - 2, 0x40000000 | c);
        StationUi.text(g, StationUi.tr("gui.melmelix.station.transit.beam"),
                px, py, pw, 0xFF000000 | c);
        py += 12;
        if (ShuttleNet.clientBeam) {
            ui.button(g, px, py, Math.min(170, pw), 14,
                    StationUi.tr("gui.melmelix.station.app.beam_up"),
                    s.builtMask() >= 0, 0x2A9FD8, mx, my, () -> {
                        shuttle(3);
                        Minecraft.getInstance().setScreen(null);
                    });
        } else {
            StationUi.text(g, StationUi.tr("gui.melmelix.station.transit.beam_locked"),
                    px, py, pw, 0xFF8FA3B8);
        }
    }


    /**
     * Shuttle packets carry the computer position, a 0 and the action code.
     */
    private void shuttle(int action) {
        PacketDistributor.sendToServer(
                new ShuttleNet.Action(computer, 0, action));
    }

    /**
     * Station packets carry the computer position, a 0, the action, an upgrade or body value, and
     * a station id as text.
     */
    private void send(int action, int upgrade, String station) {
        PacketDistributor.sendToServer(
                new StationNetwork.Action(computer, 0, action, upgrade, station));
    }

    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button is passed on to the click targets drawn in the last frame.
        return button == 0 && ui.click(mx, my);
    }

    public boolean mouseScrolled(double mx, double my, double scrollY) {
        // Only consume the scroll when there is one.
        if (scrollY == 0) return false;
        // Scrolling up moves the list up one row; the next draw clamps the value.
        listRow += scrollY > 0 ? -1 : 1;
        return true;
    }

    public void tooltips(GuiGraphics g, int mx, int my) {
        ui.tooltips(g, mx, my);
        // The schematic's hover card, only while the pointer is where the
        // schematic was last drawn.
        Station mega = Mega.client();
        // The exact pointer must equal the one saved at draw time, so any pointer movement hides
        // the card until the next draw.
        if (mega != null && hover >= 0 && mx == hmx && my == hmy)
            MegaTabs
                    .schematicTip(g, mega, hover, mx, my);
    }

    /** The app's icon: a small satellite over a horizon, drawn from rectangles. */
    public static void drawIcon(GuiGraphics g, int ix, int iy, int ticks) {
        // Draws a 32-by-32 icon from its top-left corner.
        g.fill(ix, iy, ix + 32, iy + 32, 0xFF07101E);
        // Stars.
        for (int k = 0; k < 6; k++) {
            // Six fixed star positions in the top 18 rows.
            int sx = ix + (k * 11 + 3) % 30, sy = iy + (k * 7 + 2) % 18;
            g.fill(sx, sy, sx + 1, sy + 1, 0xFFDDE6EE);
        }
        // A horizon band with a lighter line on its edge.
        g.fill(ix, iy + 25, ix + 32, iy + 32, 0xFF2C6FD0);
        g.fill(ix, iy + 24, ix + 32, iy + 25, 0xFF7FC4FF);
        // The mini ship, and its blinking light.
        int bob = (ticks / 20) % 2;
        // The ship bobs down one pixel every other second of 20 ticks.
        int cx = ix + 16, cy = iy + 12 + bob;
        g.fill(cx - 4, cy - 3, cx + 4, cy + 3, 0xFFC9D2DC);
        g.fill(cx - 4, cy - 1, cx + 4, cy, 0xFF2C6FD0);
        g.fill(cx - 13, cy - 1, cx - 4, cy, 0xFF8A949E);
        g.fill(cx + 4, cy - 1, cx + 13, cy, 0xFF8A949E);
        g.fill(cx - 13, cy - 4, cx - 7, cy + 3, 0xFF29407E);
        g.fill(cx + 7, cy - 4, cx + 13, cy + 3, 0xFF29407E);
        // The antenna light changes every 10 ticks.
        boolean blink = (ticks / 10) % 2 == 0;
        g.fill(cx - 1, cy - 6, cx + 1, cy - 3, 0xFF8A949E);
        g.fill(cx - 1, cy - 7, cx + 1, cy - 6, blink ? 0xFFFF5C4A : 0xFF6A2A22);
    }

    /** Stops this console from receiving state updates. */
    public void removed() { if (current == this) current = null; }
}
