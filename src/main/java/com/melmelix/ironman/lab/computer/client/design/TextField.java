package com.melmelix.ironman.lab.computer.client.design;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.StringUtil;

import org.lwjgl.glfw.GLFW;

/**
 * A small click-to-focus text box. It draws itself every frame (border, placeholder or text, and a blinking
 * caret) and, while focused, takes key presses and typed characters, committing the string on Enter or
 * click-away and discarding it on Escape.
 */
final class TextField {
    private final int maxLength;
    private final Consumer<String> onCommit;

    /** The committed value, and — while focused — the in-progress edit the caret sits on. */
    private String text = "";
    /**
     * Null whenever the box is not focused; set from the committed value on focus and cleared on
     * commit, Escape or unfocus.
     */
    private String editing;
    private boolean focused;
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * Counts draw calls, so the caret blink rate follows the frame rate rather than wall time.
     */
    private int blink;

    TextField(int maxLength, Consumer<String> onCommit) {
        this.maxLength = maxLength;
        this.onCommit = onCommit;
    }

    /** Seed the committed value (ignored while an edit is in progress). */
    void set(String s) {
        if (!focused) {
            this.text = s == null ? "" : s;
        }
    }

    /** What to display: the live edit while focused, else the committed value. */
    String text() {
        return focused ? editing : text;
    }

    boolean focused() {
        return focused;
    }

    void draw(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // Bounds are remembered from the last draw so mouseClicked can hit-test; before the first
        // draw they are all zero and no click can land.
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        blink++;
        boolean hot = Gui.over(mx, my, x, y, w, h);
        g.fill(x, y, x + w, y + h, focused ? 0xFF8FB8E8 : hot ? 0xFF5A6472 : 0xFF3A414B);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, focused ? 0xFF0E1218 : 0xFF151920);
        String shown = focused ? editing : text;
        // Centres an 8-pixel-tall text line vertically, e.g. h = 16 gives ty = y + 4.
        int ty = y + (h - 8) / 2;
        if (shown.isEmpty() && !focused) {
            Gui.text(g, "...", x + 3, ty, w - 6, 0xFF6A7683);
        } else {
            Gui.text(g, shown, x + 3, ty, w - 6, 0xFFFFFFFF);
        }
        // The caret only when focused, blinking every ten frames; clamped so it stops at the inner right edge.
        if (focused && (blink / 10) % 2 == 0) {
            // Measures the whole edit, so the caret sits after the last character; it is clamped
            // at w - 7 to keep it inside the border.
            int cx = x + 3 + Math.min(w - 7, Gui.font().width(editing));
            g.fill(cx, ty - 1, cx + 1, ty + 9, 0xFFBFE6FF);
        }
    }

    /**
     * A click either focuses the box (seeding the edit from the committed value) or, if a focused box loses
     * it, commits. Returns true when the click landed on the box.
     */
    boolean mouseClicked(double mx, double my) {
        if (Gui.over(mx, my, x, y, w, h)) {
            if (!focused) {
                focused = true;
                // The edit starts from the committed value, so an unchanged commit is a no-op.
                editing = text;
            }
            return true;
        }
        if (focused) {
            commit();
        }
        return false;
    }

    /** Keys while focused: edit, commit (Enter) or discard (Escape). True when consumed. */
    boolean keyPressed(int key, int scan, int mods) {
        if (!focused) {
            return false;
        }
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> commit();
            // Escape drops the edit without calling onCommit; the committed value stays as it was.
            case GLFW.GLFW_KEY_ESCAPE -> {
                focused = false;
                editing = null;
            }
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (!editing.isEmpty()) {
                    editing = editing.substring(0, editing.length() - 1);
                }
            }
            case GLFW.GLFW_KEY_V -> {
                // Ctrl+V pastes the clipboard through the same character filter as typing.
                if ((mods & GLFW.GLFW_MOD_CONTROL) != 0) {
                    String clip = Minecraft.getInstance().keyboardHandler.getClipboard();
                    for (char c : clip.toCharArray()) {
                        // Each pasted character goes through the chat filter and the length cap,
                        // so an over-long clip is cut at maxLength.
                        charTyped(c);
                    }
                }
            }
            default -> {
            }
        }
        // Every key is reported consumed while focused, so the owning screen gets no shortcuts
        // during an edit.
        return true;
    }

    /** A typed character: appended if it's a normal chat character and there's room. True when consumed. */
    boolean charTyped(char c) {
        if (!focused) {
            return false;
        }
        if (StringUtil.isAllowedChatCharacter(c) && editing.length() < maxLength) {
            editing += c;
        }
        return true;
    }

    /** Commit the edit to the owner — trimmed, non-empty, and only when it actually changed. */
    void commit() {
        if (!focused) {
            return;
        }
        focused = false;
        String s = editing.trim();
        editing = null;
        // A blank or whitespace-only edit, or one equal to the current value, leaves text
        // unchanged and never fires onCommit.
        if (!s.isEmpty() && !s.equals(text)) {
            text = s;
            onCommit.accept(s);
        }
    }

    /** Drop focus without saving the edit. */
    void unfocus() {
        focused = false;
        editing = null;
    }
}
