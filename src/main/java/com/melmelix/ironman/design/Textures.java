package com.melmelix.ironman.design;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * A suit's skin: two 128×64 ARGB layers (index 0 and index 1), the per-section base shading that
 * fills them from a colour ramp, and their PNG encoding.
 */
public final class Textures {

    /**
     * 128×64 layers are stored row-major; pixel (x, y) sits at y*W + x.
     */
    public static final int W = 128, H = 64, PIXELS = W * H;

    /** The colour a fresh suit is filled with. */
    public static final int BLANK_GREY = 0x9EA3A8;
    /** The largest PNG {@link #decodePng} accepts. */
    public static final int MAX_PNG_BYTES = 256 * 1024;

    private Textures() {}

    /** A per-channel average of two colours, alpha included. */
    public static int mix(int a, int b) {
        // Alpha is shifted with >>> so that alpha 255 is averaged as unsigned.
        int aa = (((a >>> 24) + (b >>> 24)) / 2) << 24;
        int rr = ((((a >> 16) & 0xFF) + ((b >> 16) & 0xFF)) / 2) << 16;
        int gg = ((((a >> 8) & 0xFF) + ((b >> 8) & 0xFF)) / 2) << 8;
        int bb = (((a & 0xFF) + (b & 0xFF)) / 2);
        return aa | rr | gg | bb;
    }

    /** A full layer of transparency, ready to paint into. */
    public static int[] empty() { return new int[PIXELS]; }

    /** Both layers, every section filled with the blank grey — what a new suit starts as. */
    public static int[][] blank() {
        int[][] layers = { empty(), empty() };
        // Fill order follows Section.values(); where rects of two sections overlap, the later one
        // wins.
        int[] ramp = Material.ramp(BLANK_GREY);
        for (Section s : Section.values()) fill(layers, s, ramp);
        return layers;
    }

    /**
     * The standard model part boxes. Any other box is treated as plating and gets the plate
     * shading in {@link #fill} and {@link #baseShade}.
     */
    private static final Set<String> VANILLA_BOXES = Set.of(
            "head", "hat", "body", "arm", "leg", "waist", "thigh_leg");

    // Mask shades that are not ramp indices 0..4.
    public static final int MASK_OPEN = -2;   // opening, drawn in the darkest shade
    public static final int MASK_CLEAR = -1;  // fully transparent
    public static final int MASK_EYE = -3;    // eye, drawn in the brightest shade
    /** Per-channel distance from a ramp shade below which a pixel still counts as unpainted. */
    public static final int UNPAINTED_TOLERANCE = 40;

    /** The mask-plate shade at logical cell ({@code i},{@code j}) for {@code style}. */
    @SuppressWarnings("unused")
    public static int maskShade(MaskStyle style, int i, int j, int w, int h) {
        // Cells outside the 8×7 plate grid take the base shade 2 instead of querying the style.
        if (i >= 8 || j >= 7) return 2;                  // outside the 8×7 plate grid
        char c = style.at(i, j);
        return switch (c) {
            case '.' -> MASK_CLEAR;
            case 'O' -> MASK_OPEN;
            case 'E' -> MASK_EYE;
            // Digits 0..4 are ramp indices directly; any other character falls back to the base
            // shade 2.
            default -> c >= '0' && c <= '4' ? c - '0' : 2;
        };
    }

    /**
     * Mask-shell shade per {@link Face}: the front carries the style's plate, the other faces take
     * a flat shade, or transparency where the neighbouring plate cell is clear.
     */
    @SuppressWarnings("unused")
    public static int maskBoxShade(MaskStyle style, Face face, int i, int j, int w, int h) {
        MaskStyle st = style == null ? MaskStyle.DEFAULT : style;
        return switch (face) {
            case FRONT -> maskShade(st, i, j, w, h);
            case RIGHT -> st.clear(0, j) ? MASK_CLEAR : (j == 0 ? 3 : 1);
            case LEFT -> st.clear(7, j) ? MASK_CLEAR : (j == 0 ? 3 : 1);
            case TOP -> st.clear(i, 0) ? MASK_CLEAR : 3;
            case BOTTOM -> st.clear(i, 6) ? MASK_CLEAR : 0;
            // The back face reads the front plate mirrored, so column i matches front column 7 -
            // i.
            case BACK -> st.clear(7 - i, j) ? MASK_CLEAR : 0;                  // mirrored front
        };
    }

    /** A mask shade (ramp index or sentinel) as the concrete ARGB it is drawn with. */
    public static int maskColour(int s, int[] ramp) {
        // Sentinels become ramp ends: an opening is the darkest shade 0, an eye the brightest
        // shade 4.
        return s == MASK_CLEAR ? 0x00000000 : ramp[s == MASK_OPEN ? 0 : (s == MASK_EYE ? 4 : s)];
    }

    /** Paint the mask plate into a layer at ({@code x},{@code y}) in the default style. */
    public static void mask(int[] px, int x, int y, int w, int h, int[] ramp) {
        mask(px, x, y, w, h, ramp, MaskStyle.DEFAULT);
    }

    /** Paint the mask plate into a layer at ({@code x},{@code y}) in {@code style}. */
    public static void mask(int[] px, int x, int y, int w, int h, int[] ramp, MaskStyle style) {
        MaskStyle st = style == null ? MaskStyle.DEFAULT : style;
        // The caller must keep (x + w, y + h) inside the layer; nothing is bounds-checked.
        for (int j = 0; j < h; j++) for (int i = 0; i < w; i++)
            px[(y + j) * W + x + i] = maskColour(maskShade(st, i, j, w, h), ramp);
    }

    /** Paint a mask-shell box face with the {@link #maskBoxShade} plan. */
    public static void maskBox(int[] px, Section.Rect r, int[] ramp, MaskStyle style) {
        for (int j = 0; j < r.h(); j++) for (int i = 0; i < r.w(); i++)
            px[(r.y() + j) * W + r.x() + i] = maskColour(
                    maskBoxShade(style, r.face(), i, j, r.w(), r.h()), ramp);
    }

    // ── the part primitives ────

    /**
     * The base colour of the pixel at box face ({@code i},{@code j}) of a rect — the {@link #fill}
     * plan exposed per pixel.
     */
    public static int baseShade(Section section, Section.Rect r, int i, int j, int[] ramp, MaskStyle style) {
        // Checked first to match fill(), which paints the mask shell over the plain shading.
        if (section == Section.MASK && "face".equals(r.box()))
            return maskColour(maskBoxShade(style, r.face(), i, j, r.w(), r.h()), ramp);
        boolean plate = !VANILLA_BOXES.contains(r.box());
        boolean joint = section.name().startsWith("ELBOW") || section.name().startsWith("KNEE");
        // The two studs fill() puts on a plate's front face.
        if (plate && r.face() == Face.FRONT && r.w() >= 4 && r.h() >= 4
                && j == 1 && (i == 1 || i == r.w() - 2)) return ramp[4];
        final int s;
        if (r.face() == Face.TOP)          s = plate && j == r.h() - 1 ? 4 : 3;
        else if (r.face() == Face.BOTTOM)  s = plate ? 0 : 1;
        else if (plate) {
            // A one-row plate takes the rim shade 3 rather than the full highlight.
            if (j == 0)                    s = r.h() > 1 ? 4 : 3;           // top highlight
            else if (j == r.h() - 1)       s = 0;                           // shadowed foot
            else if (j == 1 && r.h() > 3)  s = 3;                           // rim light
            else if (j == r.h() - 2 && r.h() > 4) s = 1;                    // shadow above the foot
            else                           s = 2;
        } else if (joint)                  s = i % 2 == 0 ? 1 : 2;          // pleating
        else   {
            if (r.h() > 2 && j == 0)               s = 3;                   // top highlight
            else if (r.h() > 2 && j == r.h() - 1)  s = 1;                   // bottom shadow
            else                                    s = 2;
        }
        // Every branch must stay in step with fill(), or per-pixel checks will disagree with the
        // painted texture.
        return ramp[s];
    }

    /**
     * Is this pixel painted over, i.e. opaque and more than {@link #UNPAINTED_TOLERANCE} per channel
     * away from every shade of {@code ramp}?
     */
    public static boolean painted(int argb, int[] ramp) {
        // A transparent pixel is never painted, even with no ramp match.
        if (argb >>> 24 == 0) return false;                  // not there at all
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        final int tol = UNPAINTED_TOLERANCE;
        // Any single shade within tolerance on all three channels makes the pixel unpainted.
        for (int s : ramp) {
            if (Math.abs(((s >> 16) & 0xFF) - r) <= tol
                    && Math.abs(((s >> 8) & 0xFF) - g) <= tol
                    && Math.abs((s & 0xFF) - b) <= tol) return false;
        }
        return true;
    }

    /**
     * Paint one section's rects with the shades of a ramp. Plating boxes (anything not in {@link
     * #VANILLA_BOXES}) get a bevel — bright top row, dark bottom row — and two bright studs on front
     * faces of at least 4×4; joint sections (ELBOW/KNEE) alternate shades per column; other boxes get
     * a highlighted top row and a shaded bottom row. The MASK section's face box gets the mask shell.
     */
    public static void fill(int[][] layers, Section section, int[] ramp) {
        fill(layers, section, ramp, MaskStyle.DEFAULT);
    }

    public static void fill(int[][] layers, Section section, int[] ramp, MaskStyle style) {
        boolean joint = section.name().startsWith("ELBOW") || section.name().startsWith("KNEE");
        for (Section.Rect r : section.rects()) {
            int[] px = layers[r.layerIndex()];
            boolean plate = !VANILLA_BOXES.contains(r.box());
            boolean side = r.face() != Face.TOP && r.face() != Face.BOTTOM;
            for (int j = 0; j < r.h(); j++) for (int i = 0; i < r.w(); i++) {
                final int s;
                // The shade plan below must stay identical to baseShade().
                if (r.face() == Face.TOP)          s = plate && j == r.h() - 1 ? 4 : 3;
                else if (r.face() == Face.BOTTOM)  s = plate ? 0 : 1;
                else if (plate) {
                    if (j == 0)                    s = r.h() > 1 ? 4 : 3;           // top highlight
                    else if (j == r.h() - 1)       s = 0;                           // shadowed foot
                    else if (j == 1 && r.h() > 3)  s = 3;                           // rim light
                    else if (j == r.h() - 2 && r.h() > 4) s = 1;                    // shadow above the foot
                    else                           s = 2;
                } else if (joint)                  s = i % 2 == 0 ? 1 : 2;          // pleating
                else                               s = r.h() > 2 && j == 0 ? 3
                        : r.h() > 2 && j == r.h() - 1 ? 1 : 2;                     // top light, bottom shadow
                px[(r.y() + j) * W + r.x() + i] = ramp[s];
            }
            // Two studs on a plate's front face, if it is large enough
            if (plate && side && r.face() == Face.FRONT && r.w() >= 4 && r.h() >= 4) {
                px[(r.y() + 1) * W + r.x() + 1] = ramp[4];
                px[(r.y() + 1) * W + r.x() + r.w() - 2] = ramp[4];
            }
            // the mask's face box is painted with the mask shell
            if (section == Section.MASK && "face".equals(r.box())) maskBox(px, r, ramp, style);
        }
    }

    // ── PNG transcoding ────────────────────

    /** A 128×64 ARGB layer as PNG bytes. */
    public static byte[] encodePng(int[] argb) {
        // Only full 128×64 layers are encoded, so setRGB never reads past the array.
        if (argb.length != PIXELS) throw new IllegalArgumentException("a layer is 128x64");
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, W, H, argb, 0, W);
        ByteArrayOutputStream out = new ByteArrayOutputStream(PIXELS);
        try {
            // ImageIO.write returns false when no writer handles the format.
            if (!ImageIO.write(img, "png", out)) throw new IllegalStateException("no PNG writer");
        } catch (IOException impossible) {
            throw new IllegalStateException("couldn't encode a suit texture", impossible);
        }
        return out.toByteArray();
    }

    /** A PNG's pixels as a 128×64 ARGB layer. Every failure is an {@link IllegalArgumentException}. */
    public static int[] decodePng(byte[] png) {
        if (png == null || png.length == 0) throw new IllegalArgumentException("empty texture");
        // The size cap is applied before decoding, so oversized input is never parsed.
        if (png.length > MAX_PNG_BYTES) throw new IllegalArgumentException("texture over 256 KB");
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(png));
        } catch (IOException notAnImage) {
            throw new IllegalArgumentException("not a PNG", notAnImage);
        }
        // ImageIO.read returns null when no reader recognises the bytes.
        if (img == null) throw new IllegalArgumentException("not a PNG");
        if (img.getWidth() != W || img.getHeight() != H)
            throw new IllegalArgumentException("texture is " + img.getWidth() + "x" + img.getHeight() + ", not 128x64");
        // getRGB returns default-ARGB ints whatever the PNG's colour type.
        return img.getRGB(0, 0, W, H, null, 0, W);
    }
}
