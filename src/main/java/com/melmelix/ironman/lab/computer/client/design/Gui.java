package com.melmelix.ironman.lab.computer.client.design;

import com.melmelix.ironman.lab.computer.client.MonitorStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The shared drawing and click helpers of the lab's design screens: text shrunk to fit,
 * buttons and tabs in the monitor style, colour blends, and the per-frame click areas
 * ({@link Clicks}).
 */
public final class Gui {
    private Gui() {}

    /**
     * The click areas of one frame, rebuilt as the frame draws. The area drawn last is on top, so
     * a click is offered to the areas in reverse order; the first one under the pointer takes it.
     */
    public static final class Clicks {
        private record Hit(int x, int y, int w, int h, boolean enabled, Runnable action) {
            boolean over(double mx, double my) {
                return Gui.over(mx, my, x, y, w, h);
            }
        }

        private final List<Hit> hits = new ArrayList<>();

        public Clicks() {}

        /** Forgets every area; called at the start of each frame. */
        public void clear() {
            hits.clear();
        }

        /** A click area; a disabled one still swallows the click, doing nothing. */
        public void add(int x, int y, int w, int h, boolean enabled, Runnable action) {
            hits.add(new Hit(x, y, w, h, enabled, action));
        }

        /** An area that only swallows clicks, keeping them from what lies beneath. */
        public void block(int x, int y, int w, int h) {
            hits.add(new Hit(x, y, w, h, false, null));
        }

        /** Runs the topmost area under the pointer; returns whether one took the click. */
        public boolean click(double mx, double my) {
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit h = hits.get(i);
                if (!h.over(mx, my)) continue;
                if (h.enabled() && h.action() != null) {
                    Gui.click();
                    h.action().run();
                }
                return true;
            }
            return false;
        }
    }

    /** The client font. */
    public static Font font() {
        return MonitorStyle.font();
    }

    /** Translates a key with arguments to a plain string. */
    public static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /** {@code v} with {@code decimals} places, e.g. fmt(1.25, 1) is "1.3". */
    public static String fmt(double v, int decimals) {
        return String.format(Locale.ROOT, "%." + decimals + "f", v);
    }

    /** The UI click sound. */
    public static void click() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /** Whether the pointer is inside the rectangle. */
    public static boolean over(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Linear blend per channel, alpha dropped; callers OR their own alpha back in. */
    public static int mix(int a, int b, float t) {
        return MonitorStyle.mix(a & 0xFFFFFF, b & 0xFFFFFF, t);
    }

    /** {@code c} lerped toward white by {@code t}. */
    public static int lighten(int c, float t) {
        return mix(c, 0xFFFFFF, t);
    }

    /** Text shrunk to fit {@code maxW}. */
    public static void text(GuiGraphics g, String s, int x, int y, int maxW, int colour) {
        MonitorStyle.text(g, s, x, y, maxW, colour);
    }

    /** Text centred on {@code cx}, shrunk to fit {@code maxW}. */
    public static void textC(GuiGraphics g, String s, int cx, int y, int maxW, int colour) {
        MonitorStyle.textC(g, s, cx, y, maxW, colour);
    }

    /** Text ending at {@code rx}, shrunk to fit {@code maxW}. */
    public static void textR(GuiGraphics g, String s, int rx, int y, int maxW, int colour) {
        int w = Math.min(maxW, font().width(s));
        text(g, s, rx - w, y, maxW, colour);
    }

    /** A single-pixel outline of the rectangle. */
    public static void frame(GuiGraphics g, int x, int y, int w, int h, int argb) {
        MonitorStyle.outline(g, x, y, x + w, y + h, argb);
    }

    /** A button in the monitor style; {@code face} is the action's colour. */
    public static void button(GuiGraphics g, Clicks clicks, int x, int y, int w, int h, String label,
                              boolean enabled, int face, int mx, int my, Runnable action) {
        boolean hover = enabled && over(mx, my, x, y, w, h);
        MonitorStyle.button(g, x, y, w, h, label, enabled, hover, face);
        clicks.add(x, y, w, h, enabled, action);
    }

    /** A tab or on/off choice; the one that is {@code on} is filled with {@code face}. */
    public static void toggle(GuiGraphics g, Clicks clicks, int x, int y, int w, int h, String label,
                              boolean on, boolean enabled, int face, int mx, int my, Runnable action) {
        boolean hover = enabled && over(mx, my, x, y, w, h);
        MonitorStyle.tab(g, x, y, w, h, label, on, enabled, hover, face);
        clicks.add(x, y, w, h, enabled, action);
    }

    /**
     * An item at half size with its count beside it. Returns the width used: the 8 px icon, a
     * 1 px gap, the count and a 3 px gap.
     */
    public static int itemHalf(GuiGraphics g, Item item, int count, int x, int y, int colour) {
        half(g, item, x, y);
        String n = Integer.toString(count);
        g.drawString(font(), n, x + 9, y, colour, false);
        return 9 + font().width(n) + 3;
    }

    /** An item at half size with "have/need", green when enough is held, red otherwise. */
    public static void itemHave(GuiGraphics g, Item item, int have, int need, int x, int y) {
        half(g, item, x, y);
        g.drawString(font(), have + "/" + need, x + 9, y, have >= need ? 0xFF2E9E4F : 0xFFC8423A, false);
    }

    private static void half(GuiGraphics g, Item item, int x, int y) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(0.5F, 0.5F, 1.0F);
        g.renderItem(new ItemStack(item), 0, 0);
        g.pose().popPose();
    }
}
