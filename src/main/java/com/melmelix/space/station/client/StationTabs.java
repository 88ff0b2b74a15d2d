/*
 * Builds the four built-in station computer tabs (overview, upgrades, crew and rooms, fleet) and
 * registers them along with the MegaTabs ones. Each tab holds the shared StationTab.Context. Its
 * render draws one frame from the context's station and wires ctx.button callbacks. The input
 * methods only change tab fields, which the next render reads. Every request to the server goes
 * through StationComputerScreen.send with a numeric code, an int and a string, so the context must
 * be that screen or the cast throws. Editing buttons are enabled through mine, which checks
 * ownership on the client only.
 */
package com.melmelix.space.station.client;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.StationNames;
import com.melmelix.space.station.Stations;
import com.melmelix.space.station.Upgrade;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/**
 * The built-in station computer tabs: overview (the holo-plan), upgrades, crew/rooms and
 * fleet. Each is a plain {@link StationTab} registered through {@link StationComputerTabs}.
 */
public final class StationTabs {

    private StationTabs() {}

    /** Register the built-ins, at given weights, then the {@link MegaTabs} ones. */
    public static void register() {
        // All four built-ins get the same visibility predicate, which is true only when the
        // station's shared() is false; a null station would throw in these lambdas.
        StationComputerTabs.register("station", Component.translatable("gui.melmelix.station.tab.station"), 0,
                s -> !s.shared(), Overview::new);
        StationComputerTabs.register("upgrades", Component.translatable("gui.melmelix.station.tab.upgrades"), 10,
                s -> !s.shared(), Upgrades::new);
        StationComputerTabs.register("crew", Component.translatable("gui.melmelix.station.tab.crew"), 12,
                s -> !s.shared(), Crew::new);
        StationComputerTabs.register("fleet", Component.translatable("gui.melmelix.station.tab.fleet"), 14,
                s -> !s.shared(), Fleet::new);
        // Runs after the built-ins, so the MegaTabs registrations come second in call order.
        MegaTabs.register();
    }

    /** Whether the local player owns the station or is an operator. */
    private static boolean mine(Station s) {
        // There is no local player outside a world, so this can be null and the check below then
        // yields false.
        LocalPlayer p = Minecraft.getInstance().player;
        // Owning the station or having permission level 2 is enough; a null station also yields
        // false, so callers need no null check of their own.
        return p != null && s != null && (s.owner().equals(p.getUUID()) || p.hasPermissions(2));
    }

    // ---- Overview ---------------------------------------------------------------------

    /** The overview: the holo-plan, the facts, the terminal, renaming. */
    static final class Overview implements StationTab {
        private final StationTab.Context ctx;
        /**
         * Switches the lower controls between the rename editor (text field plus OK and Cancel)
         * and the normal Rename and Shuttle buttons; it also routes keys and chars into typed.
         */
        private boolean naming;
        /**
         * The name being edited; the Rename button seeds it with the current name, and it is sent
         * unchanged by commit.
         */
        private String typed = "";

        Overview(StationTab.Context ctx) { this.ctx = ctx; }

        @Override
        public void render(GuiGraphics g, int x, int y, int w, int h, int mx, int my, float pt) {
            Station s = ctx.station();
            // With no station there is nothing to draw, so a centred notice fills the tab and
            // nothing else is rendered.
            if (s == null) {
                ctx.textCentred(g, StationUi.tr("gui.melmelix.station.unknown"),
                        x + w / 2, y + h / 2, w, 0xFF8FA3B8);
                return;
            }
            // Adds the partial tick to the tick count so the hologram animates smoothly between
            // ticks.
            float t = ctx.ticks() + pt;
            int a = ctx.accent();

            // Left: the holo-plan of the station over a grid, with the tier name on top.
            int hw = 196;
            // Grid and plan span the full tab height less 8 px; the width hw is fixed, and the
            // right panel gets the rest.
            int hh = h - 8;
            g.fill(x + 4, y + 4, x + 4 + hw, y + 4 + hh, 0xFF050A10);
            // Grid lines every 12 px in the accent colour at alpha 0x18, a faint tint over the
            // dark backdrop filled just above.
            for (int gx = x + 4; gx < x + 4 + hw; gx += 12)
                g.fill(gx, y + 4, gx + 1, y + 4 + hh, 0x18000000 | a);
            for (int gy = y + 4; gy < y + 4 + hh; gy += 12)
                g.fill(x + 4, gy, x + 4 + hw, gy + 1, 0x18000000 | a);
            // The plan is inset 6 px from the sides and leaves room at the top for the tier name
            // drawn next.
            StationUi.hologram(g, s.planMask(), x + 10, y + 12, hw - 12, hh - 20, a, t);
            ctx.text(g, StationNames.tier(s).getString(), x + 8, y + 7, hw - 8, 0xFF000000 | a);

            // Right: facts, modules, the console, controls.
            int px = x + hw + 12;
            // The right panel takes what the plan leaves: for w = 400 that is 400 - 196 - 16 = 188
            // px.
            int pw = w - hw - 16;
            int ly = y + 6;
            ctx.text(g, StationUi.tr("gui.melmelix.station.fact.body",
                    Component.translatable(s.body().langKey())), px, ly, pw, 0xFFDDE6EE);
            ly += 11;
            // The slot is shown 1-based, and the height is orbit radius minus atmosphere, rounded;
            // for example a radius of 130.6 over an atmosphere of 30 shows 101.
            ctx.text(g, StationUi.tr("gui.melmelix.station.fact.slot", s.slot() + 1,
                    Math.round(Station.orbitRadius(s.body())
                            - SpaceSystem.atmosphere(s.body()))), px, ly, pw, 0xFFDDE6EE);
            ly += 11;

            // Lists only plain modules; tiers are left out and rooms are summed separately below,
            // so the line stays short.
            String mods = s.upgrades().stream()
                    .filter(u -> !u.isTier() && !u.isRoom())
                    .map(u -> Component.translatable(u.langKey()).getString())
                    .collect(Collectors.joining(", "));
            // Rooms appear as one count entry; with no modules the count stands alone without a
            // leading comma.
            long rooms = s.upgrades().stream().filter(Upgrade::isRoom).count();
            if (rooms > 0)
                mods = (mods.isEmpty() ? "" : mods + ", ") + StationUi.tr("gui.melmelix.station.fact.rooms", rooms);
            // Wraps the modules sentence to the panel width, falling back to the "none" text when
            // nothing is installed.
            List<FormattedCharSequence> modLines = StationUi.font().split(Component.translatable(
                    "gui.melmelix.station.fact.modules",
                    mods.isEmpty() ? StationUi.tr("gui.melmelix.station.none") : mods), pw);
            // At most three wrapped lines are drawn, so a long module list is cut off rather than
            // pushing the console down.
            for (int i = 0; i < Math.min(3, modLines.size()); i++) {
                g.drawString(StationUi.font(), modLines.get(i), px, ly, 0xFFDDE6EE, false);
                ly += 10;
            }
            ly += 5;

            // Console: the station's recent log lines, newest first.
            ctx.text(g, StationUi.tr("gui.melmelix.station.console.comms"), px, ly, pw, 0xFF000000 | a);
            ly += 11;
            g.fill(px, ly, px + pw, ly + 59, 0xFF070C12);
            List<Station.LogLine> log = s.log();
            // shown counts drawn rows and sets each row's y; the loop walks from the log's end, so
            // the newest line is first, and stops after five.
            int shown = 0;
            for (int i = log.size() - 1; i >= 0 && shown < 5; i--, shown++) {
                Station.LogLine l = log.get(i);
                // An argument containing a dot is treated as a translation key, anything else as
                // literal text.
                String line = Component.translatable(l.key(), l.arg().contains(".") ? Component.translatable(l.arg())
                        : Component.literal(l.arg())).getString();
                // Age in whole minutes (1200 ticks each), clamped at 0; with no level loaded the
                // age works out as 0. A line logged 3000 ticks ago shows 2.
                long ago = Math.max(0, (Minecraft.getInstance().level == null ? 0
                        : Minecraft.getInstance().level.getGameTime()) - l.time()) / 1200;
                ctx.text(g, "[" + StationUi.tr("gui.melmelix.station.ago", ago) + "] " + line,
                        px + 3, ly + 3 + shown * 11, pw - 6, shown == 0 ? 0xFFBFE6FF : 0xFF8FA3B8);
            }
            // Steps past the fixed 59 px console box plus a gap, whatever the number of log lines.
            ly += 65;

            if (naming) {
                g.fill(px, ly, px + pw, ly + 14, 0xFF000000);
                g.fill(px + 1, ly + 1, px + pw - 1, ly + 13, 0xFF101820);
                // The cursor underscore blinks, on for 6 ticks and off for 6.
                String shownName = typed + (ctx.ticks() / 6 % 2 == 0 ? "_" : "");
                ctx.text(g, shownName, px + 4, ly + 3, pw - 8, 0xFFFFFFFF);
                ly += 17;
                ctx.button(g, px, ly, pw / 2 - 2, 14, StationUi.tr("gui.melmelix.station.rename.ok"),
                        true, 0x2E9E4F, mx, my, this::commit);
                ctx.button(g, px + pw / 2 + 2, ly, pw / 2 - 2, 14, StationUi.tr("gui.cancel"),
                        true, 0x5A6370, mx, my, () -> naming = false);
            } else {
                // Only the owner or an operator can start renaming; starting seeds the field with
                // the current name.
                ctx.button(g, px, ly, pw / 2 - 2, 14, StationUi.tr("gui.melmelix.station.rename"),
                        mine(s), 0x2F6FD0, mx, my, () -> { naming = true; typed = s.name(); });
                // Sends code 3 with no payload and closes the computer screen at once.
                ctx.button(g, px + pw / 2 + 2, ly, pw / 2 - 2, 14,
                        StationUi.tr("gui.melmelix.station.shuttle_home"), true, 0x2A9FD8, mx, my,
                        () -> { ((StationComputerScreen) ctx).send(3, 0, ""); Minecraft.getInstance().setScreen(null); });
            }
        }

        /**
         * Sends the typed name with code 4 and leaves edit mode straight away, without waiting for
         * any reply.
         */
        private void commit() {
            ((StationComputerScreen) ctx).send(4, 0, typed);
            naming = false;
        }

        @Override
        public boolean keyPressed(int key, int scan, int mods) {
            // Outside edit mode the key is not consumed, so other handlers still get it.
            if (!naming) return false;
            // One key deletes the last character when there is one, two keys commit, and another
            // cancels without sending.
            if (key == 259 && !typed.isEmpty()) typed = typed.substring(0, typed.length() - 1);
            else if (key == 257 || key == 335) commit();
            else if (key == 256) naming = false;
            // While editing, every key is consumed, even ones that do nothing here.
            return true;
        }

        @Override
        public boolean charTyped(char c, int mods) {
            if (!naming) return false;
            // Control characters below space and char 127 are dropped, and the name stops growing
            // at 32 characters; the event is still consumed.
            if (c >= ' ' && c != 127 && typed.length() < 32) typed += c;
            return true;
        }
    }

    // ---- Upgrades ---------------------------------------------------------------------

    /** The upgrade list: pick a module, read it, read what it costs, build. */
    static final class Upgrades implements StationTab {
        /**
         * Row pitch of the module list; each row is filled 1 px short, which leaves a gap that
         * mouseClicked treats as a miss.
         */
        private static final int ROW = 12;
        private final StationTab.Context ctx;
        /**
         * Draws material costs, and collects the click and tooltip targets that mouseClicked and
         * tooltips hand back to it.
         */
        private final StationUi costs = new StationUi();
        /**
         * The selected upgrade persists across frames; it is null only until the first render with
         * a station.
         */
        private Upgrade picked;
        /**
         * The list's position is saved by render so that mouseClicked can hit-test rows without
         * layout arguments.
         */
        private int listX, listY, listW;

        Upgrades(StationTab.Context ctx) { this.ctx = ctx; }

        @Override
        public void render(GuiGraphics g, int x, int y, int w, int h, int mx, int my, float pt) {
            Station s = ctx.station();
            // Called before the null-station return, so it runs each frame ahead of any costs
            // call.
            costs.begin();
            if (s == null) return;
            int a = ctx.accent();
            // With nothing picked yet, the first upgrade in declaration order whose requirements
            // are met is chosen, or TIER2 if none is.
            if (picked == null) {   // default to the first available upgrade
                for (Upgrade u : Upgrade.values()) if (u.available(s.upgrades())) { picked = u; break; }
                if (picked == null) picked = Upgrade.TIER2;
            }

            // Left: the module list.
            int lw = 150;
            int ly = y + 4;
            listX = x + 4; listY = ly; listW = lw;
            for (Upgrade u : Upgrade.values()) {
                boolean have = s.has(u);
                boolean can = u.available(s.upgrades());
                boolean on = u == picked;
                boolean hover = mx >= x + 4 && mx < x + 4 + lw && my >= ly && my < ly + ROW - 1;
                g.fill(x + 4, ly, x + 4 + lw, ly + ROW - 1,
                        on ? 0xFF000000 | StationUi.mix(0x111820, a, 0.4f)
                                : hover ? 0xFF18202A : 0xFF111820);
                // The dot is green if installed, accent if it can be built now, grey if locked;
                // the label text uses the same three-way order.
                int dot = have ? 0xFF5CFF7A : can ? 0xFF000000 | a : 0xFF4A525E;
                g.fill(x + 7, ly + 4, x + 11, ly + 8, dot);
                ctx.text(g, Component.translatable(u.langKey()).getString(), x + 15, ly + 2, lw - 15,
                        have ? 0xFF8FE0A4 : can ? 0xFFFFFFFF : 0xFF7A8490);
                ly += ROW;
            }

            // Right: the selected module's name, status and description, then cost + build.
            int px = x + lw + 12;
            int pw = w - lw - 16;
            int py = y + 4;
            // From here on the right panel describes the picked upgrade, not the hovered one.
            Upgrade u = picked;
            ctx.text(g, Component.translatable(u.langKey()).getString(), px, py, pw, 0xFF000000 | a);
            ctx.text(g, StationUi.tr(s.has(u) ? "gui.melmelix.station.installed"
                            : u.available(s.upgrades()) ? "gui.melmelix.station.available"
                            : "gui.melmelix.station.locked"),
                    px + pw - 70, py, 70, s.has(u) ? 0xFF5CD27A
                            : u.available(s.upgrades()) ? 0xFF8FD7FF : 0xFF6A737E);
            py += 12;
            // The description key is the upgrade key plus ".desc", wrapped and cut to four lines.
            List<FormattedCharSequence> lines = StationUi.font().split(Component.translatable(u.langKey() + ".desc"), pw);
            for (int i = 0; i < Math.min(4, lines.size()); i++) {
                g.drawString(StationUi.font(), lines.get(i), px, py, 0xFFDDE6EE, false);
                py += 10;
            }
            py += 4;

            // The missing prerequisites are listed only for an upgrade that is not installed and
            // still lacks at least one of them.
            if (!s.has(u) && !u.requires().stream().allMatch(s::has)) {
                String need = u.requires().stream().filter(r -> !s.has(r))
                        .map(r -> Component.translatable(r.langKey()).getString())
                        .collect(Collectors.joining(", "));
                ctx.text(g, StationUi.tr("gui.melmelix.station.requires", need), px, py, pw, 0xFFE0A55C);
                py += 12;
            }
            ctx.text(g, StationUi.tr("gui.melmelix.station.materials"), px, py, pw, 0xFF8FA3B8);
            py += 11;
            // all is what the cost widget reports after drawing; it feeds the build condition
            // below.
            boolean all = costs.costs(g, u.cost(), px, py, pw, a);
            // Ceiling division of cost entries by pw / 62 per row, floored at 1 per row; for pw =
            // 200 that is 3 per row, so 5 costs take 2 rows and advance py by 40.
            int rows = (u.cost().size() + Math.max(1, pw / 62) - 1) / Math.max(1, pw / 62);
            py += rows * 17 + 6;

            boolean building = ((StationComputerScreen) ctx).building();
            String label = s.has(u) ? StationUi.tr("gui.melmelix.station.installed")
                    : building ? StationUi.tr("gui.melmelix.station.building")
                    : StationUi.tr("gui.melmelix.station.build");
            // Building needs all five: not installed, prerequisites met, all from the costs call,
            // ownership, and no build already running.
            boolean can = !s.has(u) && u.available(s.upgrades()) && all && mine(s) && !building;
            // The button's y is clamped to 20 px above the tab bottom, so long descriptions cannot
            // push it out of view.
            ctx.button(g, px, Math.min(py, y + h - 20), Math.min(140, pw), 16, label, can,
                    0x2E9E4F, mx, my, () -> ((StationComputerScreen) ctx).send(2, u.ordinal(), ""));
            if (!mine(s))
                ctx.text(g, StationUi.tr("gui.melmelix.station.owner_only"),
                        px + Math.min(140, pw) + 6, Math.min(py, y + h - 20) + 4, pw - 146, 0xFF8FA3B8);
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            // Left clicks inside the list column are tested first; anything else goes to the cost
            // widget.
            if (button == 0 && mx >= listX && mx < listX + listW && my >= listY) {
                // Row index from the offset; with ROW 12, an offset of 25 gives row 2 at 1 px in,
                // a hit, while an offset of 23 gives row 1 at 11 px in, the gap, so the picked
                // upgrade stays.
                int i = (int) ((my - listY) / ROW);
                if (i < Upgrade.values().length && my - listY - i * ROW < ROW - 1) {
                    picked = Upgrade.values()[i];
                    Minecraft.getInstance().getSoundManager()
                            .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
                    return true;
                }
            }
            // Clicks that miss the list are passed to the cost widget's targets from the last
            // render.
            return costs.click(mx, my);
        }

        @Override
        public void tooltips(GuiGraphics g, int mx, int my) {
            costs.tooltips(g, mx, my);
        }
    }

    // ---- Crew & rooms -----------------------------------------------------------------

    /**
     * People and places: the crew list (with the add-member editor below) beside the room
     * list, showing where each room sits.
     */
    static final class Crew implements StationTab {
        private final StationTab.Context ctx;
        /**
         * Switches the bottom of the crew column between the name editor and the Add Member
         * button.
         */
        private boolean typing;
        private String typed = "";

        Crew(StationTab.Context ctx) { this.ctx = ctx; }

        @Override
        public void render(GuiGraphics g, int x, int y, int w, int h, int mx, int my, float pt) {
            Station s = ctx.station();
            if (s == null) return;
            int a = ctx.accent();
            boolean mine = mine(s);

            // Left half: the crew, by name, capped at 16.
            int lw = w / 2 - 8;
            int ly = y + 6;
            ctx.text(g, StationUi.tr("gui.melmelix.station.crew.members", s.members().size(),
                    16), x + 6, ly, lw, 0xFF000000 | a);
            ly += 12;
            ctx.text(g, StationUi.tr("gui.melmelix.station.crew.owner", s.ownerName()),
                    x + 6, ly, lw, 0xFFDDE6EE);
            ly += 12;
            // An empty crew gets a placeholder line, and the list loop below draws nothing.
            if (s.members().isEmpty()) {
                ctx.text(g, StationUi.tr("gui.melmelix.station.crew.none"), x + 6, ly, lw, 0xFF8FA3B8);
                ly += 12;
            }
            for (Station.Member m : s.members()) {
                // Stops listing members once the next row would reach into the editor area, so a
                // long crew is cut off, not overlapped.
                if (ly > y + h - 40) break;
                g.fill(x + 4, ly - 1, x + 4 + lw, ly + 11, 0xFF111820);
                ctx.text(g, m.name(), x + 8, ly + 1, lw - 60, 0xFFDDE6EE);
                if (mine) {
                    // The member's UUID as text is captured per row, so each Remove button sends
                    // its own member with code 6.
                    String id = m.id().toString();
                    ctx.button(g, x + 4 + lw - 52, ly, 50, 10,
                            StationUi.tr("gui.melmelix.station.crew.remove"),
                            true, 0x5A6370, mx, my, () -> ((StationComputerScreen) ctx).send(6, 0, id));
                }
                ly += 13;
            }
            // The editor sits at a fixed 34 px above the tab bottom, whatever the length of the
            // list.
            int by = y + h - 34;
            if (mine) {
                if (typing) {
                    g.fill(x + 4, by, x + 4 + lw, by + 14, 0xFF000000);
                    g.fill(x + 5, by + 1, x + 3 + lw, by + 13, 0xFF101820);
                    ctx.text(g, typed + (ctx.ticks() / 6 % 2 == 0 ? "_" : ""), x + 8, by + 3, lw - 8, 0xFFFFFFFF);
                    // Add is disabled while the field is empty or only whitespace.
                    ctx.button(g, x + 4, by + 17, lw / 2 - 2, 14, StationUi.tr("gui.melmelix.station.crew.add"),
                            !typed.isBlank(), 0x2E9E4F, mx, my, this::commit);
                    ctx.button(g, x + 4 + lw / 2 + 2, by + 17, lw / 2 - 2, 14, StationUi.tr("gui.cancel"),
                            true, 0x5A6370, mx, my, () -> typing = false);
                } else {
                    // Opening the editor always starts from an empty field; it is disabled once
                    // the crew reaches 16.
                    ctx.button(g, x + 4, by + 17, lw, 14, StationUi.tr("gui.melmelix.station.crew.add_member"),
                            s.members().size() < 16, 0x2F6FD0, mx, my,
                            () -> { typing = true; typed = ""; });
                }
            } else {
                ctx.text(g, StationUi.tr("gui.melmelix.station.owner_only"), x + 6, by + 20, lw, 0xFF8FA3B8);
            }

            // Right half: every room upgrade, built or not.
            int px = x + w / 2 + 4;
            int pw = w / 2 - 10;
            int py = y + 6;
            ctx.text(g, StationUi.tr("gui.melmelix.station.crew.rooms"), px, py, pw, 0xFF000000 | a);
            py += 12;
            List<FormattedCharSequence> lines = StationUi.font().split(Component.translatable("gui.melmelix.station.crew.rooms_desc"), pw);
            for (int i = 0; i < Math.min(5, lines.size()); i++) {
                g.drawString(StationUi.font(), lines.get(i), px, py, 0xFF8FA3B8, false);
                py += 10;
            }
            py += 4;
            // Only room upgrades are listed, each with a dot coloured like the upgrade list's and
            // a location line.
            for (Upgrade u : Upgrade.values()) {
                if (!u.isRoom()) continue;
                boolean have = s.has(u);
                g.fill(px, py + 3, px + 4, py + 7,
                        have ? 0xFF5CFF7A : u.available(s.upgrades()) ? 0xFF000000 | a : 0xFF4A525E);
                // Where the room sits is looked up by key suffix from the upgrade's roomIndex.
                ctx.text(g, Component.translatable(u.langKey()).getString() + "  "
                                + StationUi.tr("gui.melmelix.station.crew.room_where." + u.roomIndex()),
                        px + 8, py + 1, pw - 8, have ? 0xFFDDF6FF : 0xFF7A8490);
                py += 12;
            }
        }

        private void commit() {
            // Blank input sends nothing; anything else goes out stripped of outer whitespace with
            // code 5, and the editor closes either way.
            if (!typed.isBlank()) ((StationComputerScreen) ctx).send(5, 0, typed.strip());
            typing = false;
        }

        @Override
        public boolean keyPressed(int key, int scan, int mods) {
            if (!typing) return false;
            if (key == 259 && !typed.isEmpty()) typed = typed.substring(0, typed.length() - 1);
            else if (key == 257 || key == 335) commit();
            else if (key == 256) typing = false;
            return true;
        }

        @Override
        public boolean charTyped(char c, int mods) {
            if (!typing) return false;
            // Only letters, digits and underscores are accepted, up to 16 characters; any other
            // character is consumed but ignored.
            if ((Character.isLetterOrDigit(c) || c == '_') && typed.length() < 16) typed += c;
            return true;
        }
    }

    // ---- Fleet ------------------------------------------------------------------------

    /**
     * All of the player's stations from any console: a roster with each station's status,
     * then the picked station's console log and the upgrades that can be built remotely.
     */
    static final class Fleet implements StationTab {
        /**
         * Two text lines per roster row; the fill is 2 px short of the pitch.
         */
        private static final int ROW = 24;
        private final StationTab.Context ctx;
        private final StationUi costs = new StationUi();
        /**
         * The picked station by id, so the choice holds across frames as the list is rebuilt; -1
         * means none yet.
         */
        private int pickedId = -1;
        /**
         * Index of the first visible roster row; the scroll handler moves it freely and render
         * clamps it.
         */
        private int scroll;

        Fleet(StationTab.Context ctx) { this.ctx = ctx; }

        /**
         * Returns an empty list without a local player; otherwise the client's stations owned by
         * that player's UUID.
         */
        private static java.util.List<Station> mineAll() {
            LocalPlayer p = Minecraft.getInstance().player;
            return p == null ? java.util.List.of()
                    : Stations.ownedBy(Stations.client(), p.getUUID());
        }

        @Override
        public void render(GuiGraphics g, int x, int y, int w, int h, int mx, int my, float pt) {
            // Runs before the empty-list return, so each frame starts it ahead of the area and
            // costs calls.
            costs.begin();
            Station here = ctx.station();
            List<Station> list = mineAll();
            int a = ctx.accent();
            int lw = 140;
            if (list.isEmpty()) {
                List<FormattedCharSequence> lines = StationUi.font().split(
                        Component.translatable("gui.melmelix.station.fleet.none"), w - 16);
                for (int i = 0; i < Math.min(6, lines.size()); i++)
                    g.drawString(StationUi.font(), lines.get(i), x + 8, y + 8 + i * 10, 0xFF8FA3B8, false);
                return;
            }
            Station picked = null;
            // Looks up the remembered id in the current list; a station no longer owned drops the
            // pick.
            for (Station st : list) if (st.id() == pickedId) picked = st;
            if (picked == null) {
                // With no valid pick, this console's station is preferred if the player owns it,
                // otherwise the first in the list.
                picked = here != null && list.contains(here) ? here : list.get(0);
                pickedId = picked.id();
            }

            // Left: the roster (scrolls when there are many stations).
            ctx.text(g, StationUi.tr("gui.melmelix.station.fleet.title", list.size()),
                    x + 6, y + 5, lw, 0xFF000000 | a);
            // Visible rows from the height under the title, at least 1; h = 190 gives 168 / 24 = 7
            // rows.
            int rows = Math.max(1, (h - 22) / ROW);
            // Clamps scroll so the last page is full; with 10 stations and 7 rows the most is 3,
            // and with fewer stations than rows it is 0.
            scroll = Math.max(0, Math.min(scroll, list.size() - rows));
            int ly = y + 17;
            for (int i = scroll; i < list.size() && i < scroll + rows; i++) {
                Station st = list.get(i);
                boolean on = st.id() == pickedId;
                boolean isHere = here != null && st.id() == here.id();
                boolean hover = mx >= x + 4 && mx < x + 4 + lw && my >= ly && my < ly + ROW - 2;
                g.fill(x + 4, ly, x + 4 + lw, ly + ROW - 2,
                        on ? 0xFF000000 | StationUi.mix(0x111820, a, 0.4f)
                                : hover ? 0xFF18202A : 0xFF111820);
                g.fill(x + 7, ly + 4, x + 13, ly + 10, 0xFF000000 | st.body().color);
                ctx.text(g, Component.translatable(st.body().langKey()).getString(),
                        x + 16, ly + 3, lw - 52, 0xFFDDE6EE);
                // The local station is tagged as here, and only other stations show a busy tag.
                if (isHere) ctx.text(g, StationUi.tr("gui.melmelix.station.fleet.here"),
                        x + lw - 34, ly + 3, 34, 0xFF5CFF7A);
                else if (((StationComputerScreen) ctx).busy(st.id()))
                    ctx.text(g, StationUi.tr("gui.melmelix.station.building"),
                            x + lw - 40, ly + 3, 40, 0xFFF2C14E);
                ctx.text(g, StationNames.name(st).getString() + " · "
                        + StationNames.tier(st).getString(), x + 16, ly + 12, lw - 16, 0xFF8FA3B8);
                int id = st.id();
                // Registers the whole row as a click target that repicks by captured id; clicks
                // arrive through costs.click in mouseClicked.
                costs.area(x + 4, ly, lw, ROW - 2, () -> pickedId = id);
                ly += ROW;
            }

            // Right: the picked station's console + reachable builds.
            int px = x + lw + 12;
            int pw = w - lw - 16;
            int py = y + 5;
            Station s = picked;
            boolean isHere = here != null && s.id() == here.id();
            ctx.text(g, StationNames.name(s).getString(), px, py, pw - 80, 0xFFFFFFFF);
            ctx.text(g, StationUi.tr(isHere ? "gui.melmelix.station.fleet.local"
                            : "gui.melmelix.station.fleet.remote"),
                    px + pw - 78, py, 78, isHere ? 0xFF5CFF7A : 0xFF8FD7FF);
            py += 11;
            ctx.text(g, StationUi.tr("gui.melmelix.station.console.orbit",
                    Component.translatable(s.body().langKey()), s.slot() + 1,
                    Math.round(Station.orbitRadius(s.body())
                            - SpaceSystem.atmosphere(s.body())))
                    + "  ·  " + StationNames.tier(s).getString(), px, py, pw, 0xFF8FA3B8);
            py += 13;

            // The local station gets a description only, and returning here also skips remote
            // builds and the shuttle button.
            if (isHere) {
                // The local station only gets a description here.
                List<FormattedCharSequence> lines = StationUi.font().split(
                        Component.translatable("gui.melmelix.station.fleet.local_desc"), pw);
                for (int i = 0; i < Math.min(4, lines.size()); i++) {
                    g.drawString(StationUi.font(), lines.get(i), px, py, 0xFFDDE6EE, false);
                    py += 10;
                }
                return;
            }
            // The console: this station's three newest log lines.
            ctx.text(g, StationUi.tr("gui.melmelix.station.console.comms"), px, py, pw, 0xFF000000 | a);
            py += 10;
            g.fill(px, py, px + pw, py + 36, 0xFF070C12);
            List<Station.LogLine> log = s.log();
            // The three newest log lines are shown, newest first and highlighted, without the age
            // shown on the overview.
            for (int i = 0; i < Math.min(3, log.size()); i++) {
                Station.LogLine l = log.get(log.size() - 1 - i);
                String line = Component.translatable(l.key(), l.arg().contains(".")
                        ? Component.translatable(l.arg()) : Component.literal(l.arg())).getString();
                ctx.text(g, "> " + line, px + 3, py + 3 + i * 11, pw - 6,
                        i == 0 ? 0xFFBFE6FF : 0xFF8FA3B8);
            }
            py += 41;

            // While that station is busy, both its build buttons and its shuttle button are
            // disabled.
            boolean busyThere = ((StationComputerScreen) ctx).busy(s.id());
            String sid = Integer.toString(s.id());
            for (Upgrade u : Upgrade.values()) {
                // Only upgrades marked remote are offered here; each gets a 31 px card with name,
                // costs and a build button.
                if (!u.remote()) continue;
                boolean have = s.has(u);
                boolean can = u.available(s.upgrades());
                g.fill(px, py, px + pw, py + 31, 0xFF111820);
                ctx.text(g, Component.translatable(u.langKey()).getString(), px + 3, py + 2, pw - 64,
                        have ? 0xFF5CD27A : can ? 0xFFFFFFFF : 0xFF7A8490);
                if (have) {
                    ctx.text(g, StationUi.tr("gui.melmelix.station.installed"),
                            px + pw - 58, py + 2, 56, 0xFF5CD27A);
                } else {
                    // The cost widget is only drawn for upgrades not yet installed; its result
                    // gates the build.
                    boolean all = costs.costs(g, u.cost(), px + 2, py + 12, pw - 4, a);
                    // Remote builds send code 7 with the upgrade ordinal and the target station's
                    // id as text.
                    ctx.button(g, px + pw - 52, py + 1, 50, 10, StationUi.tr("gui.melmelix.station.build"),
                            can && all && !busyThere && mine(s), 0x2E9E4F, mx, my,
                            () -> ((StationComputerScreen) ctx).send(7, u.ordinal(), sid));
                }
                py += 34;
                // Checked after each card, so listing stops once the next card would reach into
                // the shuttle footer 34 px above the bottom.
                if (py + 31 > y + h - 34) break;
            }

            // The shuttle to the picked station.
            ctx.text(g, StationUi.tr("gui.melmelix.station.fleet.more"), px, y + h - 30, pw, 0xFF8FA3B8);
            // Sends code 8 with the picked station's id and closes the screen; it is shown for
            // every station except the local one.
            ctx.button(g, px, y + h - 18, Math.min(150, pw), 14,
                    StationUi.tr("gui.melmelix.station.fleet.shuttle"), !busyThere, 0x2A9FD8, mx, my,
                    () -> { ((StationComputerScreen) ctx).send(8, 0, sid); Minecraft.getInstance().setScreen(null); });
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            // Only left clicks go to the targets the last render registered, both roster rows and
            // cost entries.
            return button == 0 && costs.click(mx, my);
        }

        @Override
        public boolean mouseScrolled(double mx, double my, double scrollY) {
            // Scrolling up moves one row towards the top, and down one row further; out-of-range
            // values are clamped on the next render.
            if (scrollY != 0) { scroll += scrollY > 0 ? -1 : 1; return true; }
            return false;
        }

        @Override
        public void tooltips(GuiGraphics g, int mx, int my) {
            costs.tooltips(g, mx, my);
        }
    }
}
