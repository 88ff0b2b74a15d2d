package com.melmelix.space.station.client;

import com.melmelix.space.station.Station;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;

/**
 * One tab inside the station computer: it draws its own body into the region the shell reserves
 * below the tab strip and reports the input it consumed. The shell owns the chrome (background,
 * title, tab strip, status bar) so every tab sits in the same frame.
 *
 * <p>Coordinates passed to {@link #render} are LOCAL to the shell's fixed 400×248 frame; the shell
 * has already applied its centring + scale, so a tab draws exactly as if the frame were its screen.
 * Mouse input arrives in the same local frame; keyboard events arrive raw.
 */
public interface StationTab {

    /**
     * Draw the tab body. {@code x0,y0} is the top-left of the body region (just under the tab
     * strip); {@code w,h} its size; {@code mx,my} the mouse in shell-local coordinates.
     */
    void render(GuiGraphics g, int x0, int y0, int w, int h, int mx, int my, float partialTick);

    /** Mouse-button callback in shell-local coordinates. Return {@code true} only when
     *  the tab consumed the click. */
    default boolean mouseClicked(double mx, double my, int button) { return false; }

    /** Mouse-wheel callback in shell-local coordinates. A consumed scroll returns
     *  {@code true} so the surrounding screen does not also handle it. */
    default boolean mouseScrolled(double mx, double my, double scrollY) { return false; }

    /** Forward a key press ({@code keyCode} = GLFW code, {@code scanCode} = physical key, {@code
     *  modifiers} = GLFW bitmask) while this tab is current. Return {@code true} to consume it. */
    default boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }

    /** Forward a typed character ({@code modifiers} = GLFW bitmask) while this tab is current. Return
     *  {@code true} to consume it. Tabs with a text box take typing here. */
    default boolean charTyped(char codePoint, int modifiers) { return false; }

    /** Hover tooltip for this tab's body, drawn last in shell-local coordinates so it paints over
     *  the body and the shell's status bar. Default: none. */
    default void tooltips(GuiGraphics g, int mx, int my) {}

    /** Per-tick hook while this tab is current (live data, animation). Default: no-op. */
    default void tick() {}

    /** Cleanup hook invoked on every retained tab when the computer screen closes. */
    default void removed() {}

    /**
     * What a tab can reach of the hosting computer screen: the station, the computer position,
     * the accent colour, a tick counter and drawing helpers.
     */
    interface Context {
        /** The station at the computer, or {@code null} when none is found. */
        Station station();

        /**
         * The block position of the computer that opened this screen.
         */
        BlockPos computer();
        /** The station accent in 0xRRGGBB. */
        int accent();

        /** Draw a themed button; {@code onClick} runs when it is clicked. */
        void button(GuiGraphics g, int x, int y, int w, int h, String label, boolean enabled,
                    int colour, int mx, int my, Runnable onClick);

        /** Single-line station text. */
        void text(GuiGraphics g, String s, int x, int y, int maxW, int colour);
        /** Centred single-line station text. */
        void textCentred(GuiGraphics g, String s, int centreX, int y, int maxW, int colour);

        /** Monotonic tick counter for animation phases / pulsing states. */
        int ticks();
    }
}
