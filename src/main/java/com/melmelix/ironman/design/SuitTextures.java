package com.melmelix.ironman.design;

import java.util.Arrays;

/**
 * The two PNG layers a design's look is made of, 128 pixels wide. What the layers show is the
 * renderer's affair.
 *
 * Immutable from outside: every accessor but {@link #pixelsShared} hands out copies.
 *
 * Each layer is kept as its PNG and decoded to pixels on construction; if decoded pixels are
 * missing they are decoded again on first use.
 */
public final class SuitTextures {
    private final byte[] layer1;
    private final byte[] layer2;

    /** Decoded pixels, re-decoded on demand if missing. */
    private int[] pixels1;
    private int[] pixels2;

    /** Lazy and racy on purpose: two threads computing the same int is fine, no need for volatile. */
    private int hash;

    public SuitTextures(byte[] layer1, byte[] layer2) {
        this.layer1 = layer1.clone();
        this.layer2 = layer2.clone();
        this.pixels1 = Textures.decodePng(this.layer1);
        this.pixels2 = Textures.decodePng(this.layer2);
    }

    /** From pixels already in hand, encoded to PNG. */
    public static SuitTextures of(int[] layer1, int[] layer2) {
        return new SuitTextures(Textures.encodePng(layer1), Textures.encodePng(layer2));
    }

    /** Layers 0 and 1 of {@code layers}. */
    public static SuitTextures of(int[][] layers) {
        return of(layers[0], layers[1]);
    }

    /** Where a new design starts: blank layers. */
    public static SuitTextures blank() {
        return of(Textures.blank());
    }

    /** Fresh copies: the caller may write into them safely. */
    public byte[] png(int layer) {
        return (layer == 0 ? layer1 : layer2).clone();
    }

    /** Fresh copies: the caller may write into them safely. */
    public int[] pixels(int layer) {
        return pixelsShared(layer).clone();
    }

    public int[][] layers() {
        return new int[][]{pixels(0), pixels(1)};
    }

    /**
     * The decoded pixels themselves, not a copy. For code that only ever reads and shouldn't
     * allocate a copy to do it.
     */
    int[] pixelsShared(int layer) {
        if (layer == 0) {
            if (pixels1 == null) pixels1 = Textures.decodePng(layer1);
            return pixels1;
        }
        if (pixels2 == null) pixels2 = Textures.decodePng(layer2);
        return pixels2;
    }

    /** The pixel at ({@code x}, {@code y}) in {@code layer}. */
    public int pixel(int layer, int x, int y) {
        return pixelsShared(layer)[y * 128 + x];
    }

    /** Total size of both PNGs in bytes. */
    public int bytes() {
        return layer1.length + layer2.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SuitTextures t
                && Arrays.equals(layer1, t.layer1)
                && Arrays.equals(layer2, t.layer2);
    }

    @Override
    public int hashCode() {
        if (hash == 0) hash = 31 * Arrays.hashCode(layer1) + Arrays.hashCode(layer2);
        return hash;
    }

    @Override
    public String toString() {
        return "SuitTextures[" + layer1.length + " + " + layer2.length + " bytes]";
    }
}
