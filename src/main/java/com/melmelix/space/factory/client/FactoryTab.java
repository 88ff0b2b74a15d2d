/*
 * Runs the factory panel as a station-computer tab, using an anonymous Ui that forwards the
 * panel's button and text calls to the tab context's own drawing. The panel is created on the
 * first render or tick in which the context reports a station, from that station's id and
 * ctx.computer(). Until then nothing is drawn or ticked.
 */
package com.melmelix.space.factory.client;

import com.melmelix.space.station.Station;
import com.melmelix.space.station.client.StationTab;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The factory panel as a station-computer app - the same {@link FactoryPanel}
 * that {@link FactoryScreen} shows, rendered inside the tab frame.
 */
public class FactoryTab implements StationTab {
    private final Context ctx;
    private final FactoryPanel.Ui ui;
    /**
     * Stays null until a station is known; once created it is kept, even if the context later
     * reports no station.
     */
    private FactoryPanel panel;

    public FactoryTab(Context ctx) {
        this.ctx = ctx;
        this.ui = new FactoryPanel.Ui() {
            @Override public void button(GuiGraphics g, int x, int y, int w, int h, String label,
                                         boolean enabled, int face, int mx, int my, Runnable action) {
                ctx.button(g, x, y, w, h, label, enabled, face, mx, my, action);
            }

            @Override public void text(GuiGraphics g, String s, int x, int y, int maxW, int colour) {
                ctx.text(g, s, x, y, maxW, colour);
            }

            @Override public void textCentred(GuiGraphics g, String s, int cx, int y, int maxW, int colour) {
                ctx.textCentred(g, s, cx, y, maxW, colour);
            }
        };
    }

    private FactoryPanel panel() {
        Station s = ctx.station();
        // Creates the panel lazily, because the station may not be available when the tab is
        // constructed.
        if (panel == null && s != null) panel = new FactoryPanel(s.id(), ctx.computer());
        return panel;
    }

    @Override
    public void render(GuiGraphics g, int x, int y, int w, int h, int mx, int my, float partialTick) {
        FactoryPanel p = panel();
        if (p != null) p.render(g, ui, x, y, w, h, mx, my, partialTick);
    }

    @Override
    public void tooltips(GuiGraphics g, int mx, int my) {
        // Reads the field directly so that asking for tooltips never creates the panel; before the
        // first render or tick nothing is shown.
        if (panel != null) panel.tooltips(g);
    }

    @Override
    public void tick() {
        FactoryPanel p = panel();
        if (p != null) p.tick();
    }
}
