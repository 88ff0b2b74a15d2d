package com.melmelix.client.arcade;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Immediate-mode canvas in <b>logical pixels</b>: the game draws at its designed resolution and this
 * wraps a {@link GuiGraphics} so it never has to think in screen pixels. Batched flat fills go
 * through {@link #batch}; textured draws enable blending explicitly.
 *
 * <p>A small, game-agnostic primitive layer (rect/frame/sprite/text/push/pop/batch).
 */
public final class ArcadeCanvas {

    /**
     * Wrapped graphics target; every draw and transform below goes through its pose stack.
     */
    public final GuiGraphics g;
    public final Font font;
    public final int width;
    public final int height;

    /**
     * Package-private: only this package creates canvases, sized to the game's logical resolution.
     */
    ArcadeCanvas(GuiGraphics g, Font font, int width, int height) {
        this.g = g;
        this.font = font;
        this.width = width;
        this.height = height;
    }

    public PoseStack pose() { return g.pose(); }

    // --- transform (the game owns shake/tilt/zoom; this just applies it) ---

    public void push() { g.pose().pushPose(); }
    /**
     * Each pop must pair with an earlier push, or later draws inherit a stray transform.
     */
    public void pop() { g.pose().popPose(); }
    public void translate(float x, float y) { g.pose().translate(x, y, 0); }
    public void scale(float sx, float sy) { g.pose().scale(sx, sy, 1); }
    /** Rotates by {@code degrees} around the point {@code (cx, cy)}. */
    public void rotate(float degrees, float cx, float cy) {
        // Translate to the pivot, rotate, translate back, so the turn happens about (cx, cy)
        // rather than the origin.
        g.pose().translate(cx, cy, 0);
        g.pose().mulPose(Axis.ZP.rotationDegrees(degrees));
        g.pose().translate(-cx, -cy, 0);
    }

    // --- flat fills ---

    public void rect(int x, int y, int w, int h, int argb) {
        // Zero or negative sizes draw nothing, which also makes frame safe for rects 1px high,
        // where h - 2 goes negative.
        if (w <= 0 || h <= 0) return;
        g.fill(x, y, x + w, y + h, argb);
    }

    /** 1px outline of a rect. */
    public void frame(int x, int y, int w, int h, int argb) {
        // Top and bottom edges span the full width; the sides skip the corner pixels so they are
        // not filled twice.
        rect(x, y, w, 1, argb);
        rect(x, y + h - 1, w, 1, argb);
        rect(x, y + 1, 1, h - 2, argb);
        rect(x + w - 1, y + 1, 1, h - 2, argb);
    }

    /** Run many {@link #rect} fills as one managed batch. */
    public void batch(Runnable fills) {
        g.drawManaged(fills);
    }

    // --- text ---

    public void text(String s, int x, int y, int argb) {
        g.drawString(font, s, x, y, argb, false);
    }

    /** Text with a darkened copy drawn one pixel down-right as a shadow. */
    public void textShadow(String s, int x, int y, int argb) {
        // Masking with 0xFCFCFC clears the two low bits of each channel before the shift, so no
        // bits spill between channels; each channel ends at a quarter, e.g. 0xFFFFFF becomes
        // 0x3F3F3F, forced fully opaque.
        g.drawString(font, s, x + 1, y + 1, 0xFF000000 | ((argb & 0xFCFCFC) >> 2), false);
        g.drawString(font, s, x, y, argb, false);
    }

    /** Text centered on {@code cx}. */
    public void textCentered(String s, int cx, int y, int argb) {
        text(s, cx - font.width(s) / 2, y, argb);
    }

    public void textRight(String s, int right, int y, int argb) {
        text(s, right - font.width(s), y, argb);
    }

    /** Big text: shadowed, drawn at integer {@code scale}, centered on cx. */
    public void textBig(String s, int cx, int y, int argb, int scale) {
        push();
        // Centering uses the scaled width, e.g. a width of 40 at scale 3 starts 60 to the left of
        // cx.
        translate(cx - (font.width(s) * scale) / 2f, y);
        scale(scale, scale);
        textShadow(s, 0, 0, argb);
        pop();
    }

    public int textWidth(String s) {
        return font.width(s);
    }

    // --- textures ---

    /** Draw a named rect from a loaded sprite sheet at {@code (x,y)} at its native logical size. */
    public void sprite(Sprites.Sheet sheet, String id, float x, float y) {
        Sprites.Rect r = sheet.rect(id);
        // An unknown sprite id draws nothing instead of failing.
        if (r == null) return;
        blit(sheet.location, x, y, r.w(), r.h(), r.u(), r.v(), r.w(), r.h(),
                sheet.width, sheet.height);
    }

    /** Draw a sprite scaled to {@code (w,h)} logical pixels. */
    public void sprite(Sprites.Sheet sheet, String id, float x, float y, float w, float h) {
        Sprites.Rect r = sheet.rect(id);
        if (r == null) return;
        blit(sheet.location, x, y, w, h, r.u(), r.v(), r.w(), r.h(), sheet.width, sheet.height);
    }

    /** Draw a whole bitmap at {@code (x,y)} at 1:1, uploading it first. */
    public void bitmap(Sprites.Bitmap bmp, float x, float y) {
        // Uploaded before every draw so the texture is in place before the blit.
        bmp.upload();
        blit(bmp.location, x, y, bmp.width, bmp.height, 0, 0, bmp.width, bmp.height,
                bmp.width, bmp.height);
    }

    /**
     * The primitive: blit a {@code (uw x vh)} source region from {@code texture} (texture is
     * {@code texW x texH}) to {@code (w x h)} logical pixels at {@code (x,y)}, with blending enabled
     * around the draw.
     */
    public void blit(ResourceLocation texture, float x, float y, float w, float h,
                     int u, int v, int uw, int vh, int texW, int texH) {
        // An empty source region would divide by zero in the scale below, so it is skipped.
        if (uw <= 0 || vh <= 0) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        push();
        // Negative w = horizontal mirror: the flipped quad faces away and would be culled,
        // so culling is turned off around the draw when mirroring.
        boolean mirrored = w < 0;
        if (mirrored) {
            RenderSystem.disableCull();
            // With negative w the quad extends leftward from the origin, so shifting by x - w
            // keeps the image covering x..x+|w|.
            translate(x - w, y);
        } else {
            translate(x, y);
        }
        // The ratio maps source texels to logical pixels, e.g. a 16px source at w = 32 scales by
        // 2.
        scale(w / uw, h / vh); // negative = mirror, e.g. facing left
        g.blit(texture, 0, 0, u, v, uw, vh, texW, texH);
        pop();
        // Cull is restored only when it was disabled above, and after pop, so the state matches
        // the draw's entry.
        if (mirrored) RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    public void tint(int argb) {
        // Unpacks ARGB into 0..1 floats; the unsigned shift keeps alpha positive for values at or
        // above 0x80000000.
        g.setColor(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f,
                (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
    }

    public void untint() {
        // Resets the colour multiplier; after tint, call it or every later draw keeps the tint.
        g.setColor(1, 1, 1, 1);
    }
}
