package com.melmelix.kolkata.client;

import com.melmelix.kolkata.KolkataNetwork;
import com.melmelix.kolkata.KolkataTrip;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * A keypad screen: a hand-drawn device with an LCD and twelve keys, usable by mouse or keyboard
 * (digits, Enter, Backspace).
 *
 * <p>Every press is sent to the server; {@link #result} is how the server answers. With prints
 * enabled, a UV overlay shows fingerprints on the keys.
 */
public class KeypadScreen extends Screen {

    private static final int W = 120;
    private static final int H = 176;
    private static final int KEY = 26;
    private static final int GAP = 8;

    private final boolean prints;
    private String code = "";
    private Component message = Component.empty();
    private int messageColor = 0x7CFF8A;
    private int messageUntil;
    private int ticks;
    private boolean granted;

    public KeypadScreen(boolean prints) {
        super(Component.translatable("gui.melmelix.kolkata.keypad"));
        this.prints = prints;
    }

    private int x0() { return (this.width - W) / 2; }
    private int y0() { return (this.height - H) / 2; }

    /** Top-left corner of key i in a 3-column grid. */
    private int[] key(int i) {
        int col = i % 3, row = i / 3;
        int kx = x0() + 13 + col * (KEY + GAP);
        int ky = y0() + 46 + row * 32;
        return new int[]{kx, ky};
    }

    /** Key captions: 1-9, then C, 0 and Enter. */
    private static String label(int i) {
        return i < 9 ? String.valueOf(i + 1) : i == 9 ? "C" : i == 10 ? "0" : "↵";
    }

    /** Bottom row is C, 0, ↵ — C and ↵ carry no digit. */
    private static int digitOf(int i) {
        return i < 9 ? i + 1 : i == 10 ? 0 : -1;
    }

    @Override
    public void tick() {
        ticks++;
        // closeIn is -1 until access is granted, so the countdown only runs after result(true),
        // and then closes the screen after 30 ticks.
        if (closeIn > 0 && --closeIn == 0) {
            onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, this.width, this.height, 0x90000000);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        int x = x0();
        int y = y0();
        // device body: a grayscale shell with faint banding
        g.fill(x - 2, y - 2, x + W + 2, y + H + 2, 0xFF15171A);
        for (int j = 0; j < H; j++) {
            // Each row's grey level wobbles by ±6 with a sine, and the upper half is 6 brighter,
            // which gives the banding.
            int v = 90 + (int) (6 * Math.sin(j * 0.9)) + (j < H / 2 ? 6 : 0);
            g.fill(x, y + j, x + W, y + j + 1, 0xFF000000 | v << 16 | (v + 4) << 8 | (v + 9));
        }
        // four corner screws
        for (int[] s : new int[][]{{5, 5}, {W - 8, 5}, {5, H - 8}, {W - 8, H - 8}}) {
            g.fill(x + s[0], y + s[1], x + s[0] + 3, y + s[1] + 3, 0xFF2A2D31);
            g.fill(x + s[0], y + s[1], x + s[0] + 2, y + s[1] + 1, 0xFF9AA0A8);
        }

        // LCD: dark glass, 5 segments: digits, «-», or one short answer
        int dx = x + 12, dy = y + 12, dw = W - 24, dh = 24;
        g.fill(dx - 1, dy - 1, dx + dw + 1, dy + dh + 1, 0xFF0A0C0D);
        g.fill(dx, dy, dx + dw, dy + dh, granted ? 0xFF0C2A12 : 0xFF0B1A10);
        // While a message is showing, it replaces the digit display until ticks reaches
        // messageUntil.
        boolean showMsg = ticks < messageUntil;
        if (showMsg) {
            int mw = this.font.width(message);
            g.drawString(this.font, message, dx + (dw - mw) / 2, dy + 8, messageColor, false);
        } else {
            StringBuilder seg = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                // Five slots: typed digits, then a cursor that blinks every 10 ticks at the next
                // free slot, then dashes.
                seg.append(i < code.length() ? code.charAt(i)
                        : (ticks / 10) % 2 == 0 && i == code.length() ? '_' : '-');
                if (i < 4) seg.append(' ');
            }
            int sw = this.font.width(seg.toString());
            g.drawString(this.font, seg.toString(), dx + (dw - sw) / 2, dy + 8, 0xFF7CFF8A, false);
        }

        // keys: dark press surface, light top rim, dark bottom edge
        for (int i = 0; i < 12; i++) {
            int[] k = key(i);
            boolean hover = mx >= k[0] && mx < k[0] + KEY && my >= k[1] && my < k[1] + KEY;
            g.fill(k[0] - 1, k[1] - 1, k[0] + KEY + 1, k[1] + KEY + 1, 0xFF121416);
            g.fill(k[0], k[1], k[0] + KEY, k[1] + KEY, hover ? 0xFF4A5058 : 0xFF3A3F45);
            g.fill(k[0], k[1], k[0] + KEY, k[1] + 1, 0xFF6E757E);
            g.fill(k[0], k[1] + KEY - 2, k[0] + KEY, k[1] + KEY, 0xFF23272B);
            String l = label(i);
            int lc = i == 11 ? 0xFF7CFF8A : i == 9 ? 0xFFFF8A6A : 0xFFE6E8EA;
            g.drawString(this.font, l, k[0] + (KEY - this.font.width(l)) / 2, k[1] + 9, lc, false);
            if (prints) print(g, i, k[0], k[1]);
        }
        if (prints) {
            // UV tint over the device
            g.fill(x, y, x + W, y + H, 0x262A0A5A);
            g.drawString(this.font, Component.translatable("gui.melmelix.kolkata.keypad_uv"),
                    x + 8, y + H - 12, 0xFFB48CFF, false);
        }
    }

    /** One key's oil ridges, under UV, scaled by how fresh the print is. */
    private void print(GuiGraphics g, int i, int kx, int ky) {
        // C and Enter give -1 here, which matches no print key unless PRINT_KEYS holds -1.
        int d = digitOf(i);
        float fresh = -1;
        // If a digit appears more than once in PRINT_KEYS, the last freshness wins.
        for (int n = 0; n < KolkataTrip.PRINT_KEYS.length; n++) {
            if (KolkataTrip.PRINT_KEYS[n] == d) fresh = KolkataTrip.PRINT_FRESH[n];
        }
        if (fresh < 0) return; // no print on this key
        // A digit that occurs twice in this string gets the stronger alpha and the second smudge.
        boolean twice = "51962".indexOf((char) ('0' + d))
                != "51962".lastIndexOf((char) ('0' + d));
        float pulse = 0.85F + 0.15F * Mth.sin(ticks * 0.15F + i);
        int cx = kx + KEY / 2 + 3, cy = ky + KEY / 2 + 2; // each key's own whorl
        // concentric oil ridges around the key's core, fading towards the edge
        for (int py = -9; py <= 9; py++) {
            for (int px = -7; px <= 7; px++) {
                double ex = px / 7.0, ey = py / 9.0;
                double r = Math.sqrt(ex * ex + ey * ey);
                // Only pixels inside the 15x19 ellipse are drawn, giving an oval print.
                if (r > 1) continue;
                double ang = Math.atan2(ey, ex);
                double ridge = Math.sin(r * 15 + ang * 0.6 + i); // ring pattern with a swirl
                if (ridge < 0.35) continue;
                // Alpha fades from the centre outward and scales with freshness and pulse, and is
                // limited to 220 after the ×200 step.
                float a = (float) ((1 - r * 0.7) * fresh * pulse * (twice ? 0.9 : 0.75));
                int alpha = (int) Mth.clamp(a * 200, 0, 220);
                g.fill(cx + px, cy + py, cx + px + 1, cy + py + 1, alpha << 24 | 0x39FF6A);
            }
        }
        if (twice) {
            // digit used twice: a second, fainter print beside the first
            for (int py = -7; py <= 7; py += 2) {
                for (int px = -6; px <= 6; px += 2) {
                    if (px * px + py * py < 40) {
                        g.fill(cx + px - 4, cy + py - 3, cx + px - 3, cy + py - 2, 0x6039FF6A);
                    }
                }
            }
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Once access is granted, clicks fall through to the default handling, so the keys are
        // inert.
        if (button == 0 && !granted) {
            for (int i = 0; i < 12; i++) {
                int[] k = key(i);
                if (mx >= k[0] && mx < k[0] + KEY && my >= k[1] && my < k[1] + KEY) {
                    press(i);
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    // Keyboard: digits on the top row or numpad, Backspace = one digit, Enter = submit.
    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (granted) return super.keyPressed(key, scan, mods);
        // 48 to 57 are the GLFW codes for top-row digits; 0 maps to key index 10, and 1 to 9 map
        // to indices 0 to 8.
        if (key >= 48 && key <= 57) {
            int d = key - 48;
            press(d == 0 ? 10 : d - 1);
            return true;
        }
        // 320 to 329 are the GLFW numpad digits, mapped the same way.
        if (key >= 320 && key <= 329) {
            int d = key - 320;
            press(d == 0 ? 10 : d - 1);
            return true;
        }
        // Backspace is handled locally and, unlike other edits, sends nothing to the server.
        if (key == 259) {
            if (!code.isEmpty()) code = code.substring(0, code.length() - 1);
            return true;
        }
        // 257 is Enter and 335 is numpad Enter; both submit like the ↵ key.
        if (key == 257 || key == 335) {
            press(11);
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    private void press(int i) {
        if (i == 9) {
            // C: clear the entry
            this.code = "";
            // Action 0 reports a key press with an empty payload; the server never sees the digits
            // until submit.
            KolkataNetwork.sendAction(0, "");
            return;
        }
        if (i == 11) {
            // Action 1 submits the whole entry; the server answers through result().
            KolkataNetwork.sendAction(1, code);
            return;
        }
        // A sixth digit is dropped silently and is not reported as a press.
        if (code.length() >= 5) return; // at most five digits
        this.code += digitOf(i);
        // Typing hides any verdict message at once, so the new digits are visible.
        this.messageUntil = 0;
        KolkataNetwork.sendAction(0, "");
    }

    /** The server's verdict. Denials may show how many digits were in place. */
    void result(boolean ok, int inPlace) {
        // Granting locks input, keeps the message for 40 ticks and closes the screen after 30.
        if (ok) {
            this.granted = true;
            this.message = Component.translatable("gui.melmelix.kolkata.keypad_granted");
            this.messageColor = 0xFF7CFF8A;
            this.messageUntil = ticks + 40;
            // close on its own shortly after access is granted
            this.closeIn = 30;
        } else {
            this.code = "";
            // A negative inPlace means the server sent no count, so the plain denial text is
            // shown.
            this.message = inPlace >= 0
                    ? Component.translatable("gui.melmelix.kolkata.keypad_denied_n", inPlace)
                    : Component.translatable("gui.melmelix.kolkata.keypad_denied");
            this.messageColor = 0xFFFF5A4A;
            this.messageUntil = ticks + 50;
        }
    }

    private int closeIn = -1;

    @Override
    public void removed() {
        // Tell the server the keypad was left without access.
        if (!granted) KolkataNetwork.sendAction(2, "");
        super.removed();
    }
}
