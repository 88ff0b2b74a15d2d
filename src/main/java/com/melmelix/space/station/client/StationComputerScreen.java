/*
 * Shows a station computer as a fixed 400×248 frame that is scaled down to fit the window and
 * centred, with a tab strip, a body drawn by the current tab, and a status bar. The tabs are built
 * once from the registry, filtered by the station at the computer's position. Server state arrives
 * through the constructor and update and is mirrored in fields, and the screen sends action 0
 * every 40 ticks. Mouse input is mapped into frame coordinates through the scale and offset
 * computed by the last render. Keys and typed characters go to the current tab first.
 */
package com.melmelix.space.station.client;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.StationNames;
import com.melmelix.space.station.StationNetwork;
import com.melmelix.space.station.Stations;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/** Station computer screen: a fixed-size frame hosting the registered station tabs. */
public class StationComputerScreen extends Screen implements StationTab.Context {
    /**
     * Size of the frame in frame pixels; tabs, the tab strip and mouse hit tests all use these
     * coordinates.
     */
    private static final int W = 400;
    private static final int H = 248;

    private final BlockPos pos;
    private final StationUi ui = new StationUi();
    /**
     * Parallel to tabs: index i in entries is the title of index i in tabs, and current indexes
     * both.
     */
    private final List<StationComputerTabs.Entry> entries = new ArrayList<>();
    private final List<StationTab> tabs = new ArrayList<>();
    private int current;
    private int ticks;
    private boolean building;
    private long found;
    private List<Integer> busy = List.of();
    /**
     * Recomputed in every render, so mouse handlers use the last frame's values; before the first
     * render they map the screen one to one.
     */
    private float scale = 1f;
    private int ox;
    private int oy;
    // Values mirrored from the server's station state.
    private int credit;
    private int stash;
    private int storedShips;
    private int buildPct = 100;

    public StationComputerScreen(StationNetwork.State state) {
        super(Component.translatable("gui.melmelix.station.computer"));
        pos = state.pos();
        update(state);
    }

    /**
     * Overwrites every mirrored value from the snapshot; the computer position is kept from the
     * constructor.
     */
    public void update(StationNetwork.State state) {
        building = state.building();
        found = state.found();
        busy = state.busy();
        credit = state.credit();
        stash = state.stash();
        storedShips = state.storedShips();
        buildPct = state.buildPct();
    }

    // ── State accessors ─────────────────
    public int credit()             { return credit; }
    public int stash()              { return stash; }
    public int storedShips()        { return storedShips; }
    public int buildPct()           { return buildPct; }
    public boolean busy(int id)     { return busy.contains(id); }
    public BlockPos pos()           { return pos; }
    public boolean building()       { return building; }

    /**
     * Looks up the client's stations at the centre of the computer's block column, so the result
     * can be null when no station covers it.
     */
    @Override public Station station() { return Stations.atPos(Stations.client(), pos.getX() + 0.5, pos.getZ() + 0.5); }
    @Override public BlockPos computer() { return pos; }
    @Override public int accent() { return 0x3FA9FF; }
    @Override public void button(GuiGraphics g, int x, int y, int w, int h, String label, boolean enabled,
                                 int face, int mx, int my, Runnable action) {
        ui.button(g, x, y, w, h, label, enabled, face, mx, my, action);
    }
    @Override public void text(GuiGraphics g, String s, int x, int y, int maxW, int colour) {
        StationUi.text(g, s, x, y, maxW, colour);
    }
    @Override public void textCentred(GuiGraphics g, String s, int cx, int y, int maxW, int colour) {
        StationUi.textC(g, s, cx, y, maxW, colour);
    }
    @Override public int ticks() { return ticks; }

    /**
     * A null text is sent as an empty string; the position and the constant 1 go with every
     * action.
     */
    void send(int action, int arg, String text) {
        PacketDistributor.sendToServer(new StationNetwork.Action(pos, 1,
            action, arg, text == null ? "" : text));
    }

    @Override
    protected void init() {
        // Minecraft calls init again on resize, so this guard keeps the tab instances, and any
        // state they hold, from being rebuilt. With no station found, the visibility filter is
        // skipped and every registered tab is shown.
        if (entries.isEmpty()) {
            Station s = station();
            for (StationComputerTabs.Entry e : StationComputerTabs.all()) {
                if (s != null && !e.visible().test(s)) continue;
                entries.add(e);
                tabs.add(e.factory().apply(this));
            }
        }
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void tick() {
        ticks++;
        LocalPlayer player = Minecraft.getInstance().player;
        // Squared distances are compared, so the screen closes once the player is more than 9
        // blocks from the block centre or has no player.
        if (player == null || player.distanceToSqr(pos.getCenter()) > 9.0 * 9.0) { onClose(); return; }
        if (ticks % 40 == 0) send(0, 0, "");
        if (current < tabs.size()) tabs.get(current).tick();
    }

    /** Screen mouse position mapped to the fixed pixel frame used by the station computer. */
    private double localX(double mx) { return (mx - ox) / scale; }
    private double localY(double my) { return (my - oy) / scale; }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Never scales above 1. A 300×200 window gives min(292/400, 192/248) = min(0.73, 0.774) =
        // 0.73.
        scale = Math.min(1f, Math.min((width - 8) / (float) W, (height - 8) / (float) H));
        // Centres the scaled frame. With width 300 and scale 0.73 the frame is 292 wide, so ox =
        // round(8/2) = 4.
        ox = Math.round((width - W * scale) / 2f);
        oy = Math.round((height - H * scale) / 2f);

        int mx = (int) localX(mouseX);
        int my = (int) localY(mouseY);
        // Called before the tab strip registers its areas and before the tab draws its buttons, so
        // mouseClicked tests the areas laid out in the most recent frame.
        ui.begin();
        g.pose().pushPose();
        g.pose().translate(ox, oy, 0f);
        g.pose().scale(scale, scale, 1f);

        int a = accent();
        Station s = station();
        float t = ticks + partialTick;
        g.fill(-3, -3, W + 3, H + 3, 0xFF0A0C10);
        g.fill(-2, -2, W + 2, H + 2, 0xFF000000 | StationUi.mix(0x10141A, a, 0.35f));
        g.fill(0, 0, W, H, 0xFF070B11);
		g.fillGradient(0, 0, W, 34, 0xFF000000 | StationUi.mix(0x0B1622, a, 0.25f), 0xFF0A1018);

		String name = s == null ? StationUi.tr("gui.melmelix.station.unknown")
				: StationNames.name(s).getString();
		text(g, name, 8, 6, 220, 0xFFFFFFFF);
		if (s != null) {
			String sub = s.shared()
					? StationUi.tr("gui.melmelix.station.mega.orbit", Component.translatable(s.body().langKey()))
					: StationUi.tr("gui.melmelix.station.console.orbit",
							Component.translatable(s.body().langKey()), s.slot() + 1,
							Math.round(Station.orbitRadius(s.body()) - SpaceSystem.atmosphere(s.body())));
			text(g, sub, 8, 18, 220, 0xFF9FB8CC);

			String tier = StationNames.tier(s).getString();
			int tw = Math.min(150, StationUi.font().width(tier));
			text(g, tier, W - 8 - tw, 6, 150, 0xFF000000 | a);

			String rite = s.shared()
					? StationUi.tr("gui.melmelix.station.mega.crew", s.contributors().size(),
							s.quarters().size())
					: StationUi.tr("gui.melmelix.station.owner", s.ownerName());
			text(g, rite, W - 158, 18, 150, 0xFF8FA3B8);
		}

        int tx = 6;
        int ty = 36;
        for (int i = 0; i < entries.size(); i++) {
            String label = entries.get(i).title().getString();
            // Label width plus 16 padding, capped at 90. A 40-pixel label gives a 56-pixel tab.
            int w = Math.min(90, StationUi.font().width(label) + 16);
            boolean on = i == current;
            boolean hover = mx >= tx && mx < tx + w && my >= ty && my < ty + 14;
			g.fill(tx, ty, tx + w, ty + 14, on ? 0xFF000000 | StationUi.mix(0x10161E, a, 0.55f)
					: hover ? 0xFF1C2430 : 0xFF121820);
			if (on) g.fill(tx, ty + 13, tx + w, ty + 14, 0xFF000000 | a);
            StationUi.textC(g, label, tx + w / 2, ty + 3, w - 6, on ? 0xFFFFFFFF : 0xFF9FB3C8);
            // Copied because the lambda needs an effectively final value, and i keeps changing.
            int index = i;
            ui.area(tx, ty, w, 14, () -> current = index);
            tx += w + 3;
        }

        int ax = 6;
        int ay = 52;
        int aw = W - 12;
        int ah = H - 68;
        g.fill(ax, ay, ax + aw, ay + ah, 0xFF0C1118);
        // Scissor takes real screen pixels, so the body rectangle is mapped back through scale and
        // offset. This clips whatever the tab draws to its body area.
        g.enableScissor(Math.round(ox + ax * scale), Math.round(oy + ay * scale),
            Math.round(ox + (ax + aw) * scale), Math.round(oy + (ay + ah) * scale));
        if (current < tabs.size()) tabs.get(current).render(g, ax, ay, aw, ah, mx, my, partialTick);
        // Flushes buffered draws while the scissor is still active; without it, pending tab
        // geometry could be drawn unclipped.
        g.flush();
        g.disableScissor();

        int sy = H - 14;
        g.fill(0, sy, W, H, 0xFF0A0E14);
        g.fill(0, sy, W, sy + 1, 0xFF000000 | StationUi.mix(0x0A0E14, a, 0.6f));
		String status;
		if (building) {
			// Cycles 0 to 3 dots, one step every 8 ticks: ticks 0–7 show none and ticks 24–31 show
			// three.
			int dots = (ticks / 8) % 4;
			status = StationUi.tr("gui.melmelix.station.building") + ".".repeat(dots)
					+ (s != null && s.shared() ? " " + buildPct + "%" : "");
		} else if (s == null || s.log().isEmpty()) {
			status = StationUi.tr("gui.melmelix.station.online");
		} else {
			Station.LogLine l = s.log().get(s.log().size() - 1);
			// A log argument containing a dot is treated as a translation key; otherwise it is
			// shown verbatim.
			status = Component.translatable(l.key(), l.arg().contains(".")
					? Component.translatable(l.arg()) : Component.literal(l.arg())).getString();
		}
		text(g, status, 6, sy + 3, 320, building ? 0xFFF2C14E : 0xFF8FD7FF);
		// Uses the partial-tick time so the indicator switches colour every 10 ticks.
		int blink = ((int) (t / 10f)) % 2 == 0 ? 0xFF5CFF7A : 0xFF2E7A40;
		g.fill(W - 10, sy + 4, W - 5, sy + 9, blink);

        g.pose().popPose();
        // Tooltips are drawn after the scissor is lifted and the pose is popped, with the same
        // transform applied again. This lets them cover the body edges and the status bar.
        if (current < tabs.size()) {
            g.pose().pushPose();
            g.pose().translate(ox, oy, 0f);
            g.pose().scale(scale, scale, 1f);
            tabs.get(current).tooltips(g, mx, my);
            g.pose().popPose();
        }
    }

    // ── Input routing ────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double mx = localX(mouseX);
        double my = localY(mouseY);
        // Left clicks try the registered strip and button areas first, then the current tab, and
        // only then the base screen.
        if (button == 0 && ui.click(mx, my)) return true;
        if (current < tabs.size() && tabs.get(current).mouseClicked(mx, my, button)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (current < tabs.size() && tabs.get(current).mouseScrolled(localX(mouseX), localY(mouseY), scrollY)) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (current < tabs.size() && tabs.get(current).keyPressed(key, scan, mods)) return true;
        // Checked after the tab's own keyPressed, so a tab with a text box can keep the Tab key.
        // positiveModulo wraps both ways: with 3 tabs, Shift+Tab from 0 gives 2.
        if (key == 258 && !tabs.isEmpty()) {                 // Tab key cycles tabs
            current = Mth.positiveModulo(current + (hasShiftDown() ? -1 : 1), tabs.size());
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean charTyped(char c, int mods) {
        if (current < tabs.size() && tabs.get(current).charTyped(c, mods)) return true;
        return super.charTyped(c, mods);
    }

    @Override
    public void removed() {
        // Every built tab is told, not only the current one, because all of them stay alive for
        // the screen's lifetime.
        for (StationTab tab : tabs) tab.removed();
        super.removed();
    }

    public long found() { return found; }
}
