package com.melmelix.ironman.lab.computer.client.design;

import com.melmelix.ironman.lab.computer.client.EnergyTheme;
import com.melmelix.ironman.lab.computer.client.MonitorStyle;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * The turnable view of the draft on the attachments tab: the suit drawn in the middle of the
 * field, dragged round about its axis, optionally overlaid as a hologram. {@link #anchor} places a
 * mount point of the model on screen, so the mount rows can draw leaders to it.
 */
final class HoloView {
    /** Whether the view is overlaid as a hologram; shared by every view. */
    static boolean hologram = true;

    private final DesignDraft draft;
    private final SuitPreview preview = new SuitPreview();

    private float yaw;
    private boolean dragging;
    private double dragX;
    /** The box drawn last frame. */
    private int px, py, pw, ph;

    HoloView(DesignDraft draft) {
        this.draft = draft;
    }

    /** The preview field: a gridded panel with scanlines. */
    static void field(GuiGraphics g, int vx, int vy, int vw, int vh) {
        MonitorStyle.box(g, vx, vy, vx + vw, vy + vh, 0xFF000000 | EnergyTheme.field(),
                MonitorStyle.border(MonitorStyle.accent()));
        for (int gx = vx + 16; gx < vx + vw - 1; gx += 32) {
            g.fill(gx, vy + 1, gx + 1, vy + vh - 1, EnergyTheme.grid());
        }
        for (int gy = vy + 16; gy < vy + vh - 1; gy += 32) {
            g.fill(vx + 1, gy, vx + vw - 1, gy + 1, EnergyTheme.grid());
        }
        MonitorStyle.scan(g, vx + 1, vy + 1, vx + vw - 1, vy + vh - 1, 0.6f);
    }

    /** Draws the draft in the box, turned to the current yaw. */
    void draw(GuiGraphics g, int x, int y, int w, int h, float age) {
        px = x;
        py = y;
        pw = w;
        ph = h;
        preview.draw(g, draft.snapshot(), x, y, w, h, yaw, age);
        if (hologram) MonitorStyle.scan(g, x, y, x + w, y + h, 0.8f);
    }

    /** The current turn, in degrees; 0 faces the front. */
    float yaw() {
        return yaw;
    }

    /** Turns the model back to face the front. */
    void front() {
        yaw = 0f;
    }

    /**
     * Where a mount point (ax, ay, az, model pixels in the frame of {@code part}) shows on screen:
     * {x, y, depth}, depth 0 in front of the model to 1 behind it.
     */
    float[] anchor(AttachmentMount.Part part, float ax, float ay, float az) {
        // The same framing as the preview: a doll about 26 by 36 pixels fitted to the box.
        float k = Math.min(ph / 36f, pw / 26f);
        float mx = part.px + ax, my = part.py + ay;
        float c = Mth.cos(yaw * Mth.DEG_TO_RAD), s = Mth.sin(yaw * Mth.DEG_TO_RAD);
        float rx = mx * c + az * s, rz = -mx * s + az * c;
        float sx = px + pw / 2f + rx * k;
        float sy = py + ph / 2f - 8f * k + my * k;
        return new float[] {sx, sy, Mth.clamp(0.5f + rz / 16f, 0f, 1f)};
    }

    /** Whether the pointer is over the model's box. */
    boolean over(double mx, double my) {
        return Gui.over(mx, my, px, py, pw, ph);
    }

    /** Starts turning the model from the pointer's x. */
    void startDrag(double mx) {
        dragging = true;
        dragX = mx;
    }

    /** Turns the model with the pointer while dragging. */
    void drag(double mx) {
        if (!dragging) return;
        yaw = Mth.wrapDegrees(yaw + (float) (mx - dragX) * 1.5f);
        dragX = mx;
    }

    void release() {
        dragging = false;
    }

    /** Drops the preview's baked models. */
    void close() {
        preview.forget(draft.snapshot().id());
    }
}
