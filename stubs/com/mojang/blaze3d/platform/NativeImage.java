// Stand-in for the host's NativeImage: only the members this mod calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Reads a PNG; pixels are kept as ABGR ints like the host's RGBA accessors. */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage buffered = ImageIO.read(in);
        if (buffered == null) throw new IOException("Not an image");
        NativeImage img = new NativeImage(buffered.getWidth(), buffered.getHeight(), false);
        for (int y = 0; y < img.height; y++) {
            for (int x = 0; x < img.width; x++) {
                int argb = buffered.getRGB(x, y);
                img.pixels[y * img.width + x] = (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
            }
        }
        return img;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        // There is no bounds check, so an x past the width writes into the next row, while the
        // real class throws.
        pixels[y * width + x] = abgr;
    }

    public void fillRect(int x, int y, int w, int h, int abgr) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                setPixelRGBA(i, j, abgr);
            }
        }
    }

    public void copyFrom(NativeImage other) {
        System.arraycopy(other.pixels, 0, pixels, 0, Math.min(pixels.length, other.pixels.length));
    }

    /**
     * Does nothing, since the pixels sit in a Java array, while the real class frees native memory
     * here.
     */
    @Override
    public void close() {
    }
}
