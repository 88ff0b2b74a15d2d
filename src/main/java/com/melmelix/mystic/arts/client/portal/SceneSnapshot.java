package com.melmelix.mystic.arts.client.portal;

import com.melmelix.mystic.arts.ArtsNet;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The client's mirror of a portal destination: the box of block states, packed light and biome
 * tints the server's PortalScene sent, decoded once. Cells are addressed in box coordinates
 * (0..sx-1, 0..sy-1, 0..sz-1) from the origin {@code ox, oy, oz}.
 */
final class SceneSnapshot {

    final int hash, ox, oy, oz, sx, sy, sz, flags;
    /** the biome's sky and fog colours at the destination */
    final int sky, fog;
    /** palette index to state; index 0 is air */
    final BlockState[] palette;
    /** palette index per cell, x fastest, then z, then y */
    private final int[] ids;
    /** sky light in the high nibble, block light in the low, per cell */
    private final byte[] light;
    /** grass, foliage and water colours per 4x4 column, three bytes each */
    private final byte[] tints;
    private final int gx, gz;

    private SceneSnapshot(ArtsNet.Scene m, BlockState[] palette, int[] ids, byte[] light, byte[] tints) {
        this.hash = m.hash();
        this.ox = m.ox();
        this.oy = m.oy();
        this.oz = m.oz();
        this.sx = m.sx();
        this.sy = m.sy();
        this.sz = m.sz();
        this.flags = m.flags();
        this.sky = m.sky();
        this.fog = m.fog();
        this.palette = palette;
        this.ids = ids;
        this.light = light;
        this.tints = tints;
        this.gx = (sx + 3) / 4;
        this.gz = (sz + 3) / 4;
    }

    /** Whether every chunk of the box was loaded when the server took it. */
    boolean complete() {
        return (flags & 2) != 0;
    }

    boolean inside(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < sx && y < sy && z < sz;
    }

    /** The palette index of a cell inside the box. */
    int id(int x, int y, int z) {
        return ids[x + sx * (z + sz * y)];
    }

    /** The packed light of a cell inside the box: sky << 4 | block. */
    int light(int x, int y, int z) {
        return light[x + sx * (z + sz * y)] & 0xFF;
    }

    /**
     * A biome colour at a column, blended between the centres of the 4x4 tint cells round it:
     * {@code which} 0 grass, 1 foliage, 2 water.
     */
    int tintSmooth(int x, int z, int which) {
        // Tint cells are sampled at their centres, 2 blocks into each cell.
        float fx = (x - 1.5f) / 4f, fz = (z - 1.5f) / 4f;
        int i0 = Mth.clamp(Mth.floor(fx), 0, gx - 1), j0 = Mth.clamp(Mth.floor(fz), 0, gz - 1);
        int i1 = Math.min(i0 + 1, gx - 1), j1 = Math.min(j0 + 1, gz - 1);
        float u = Mth.clamp(fx - i0, 0f, 1f), v = Mth.clamp(fz - j0, 0f, 1f);
        int out = 0;
        for (int c = 0; c < 3; c++) {
            float a = Mth.lerp(u, channel(i0, j0, which, c), channel(i1, j0, which, c));
            float b = Mth.lerp(u, channel(i0, j1, which, c), channel(i1, j1, which, c));
            out = out << 8 | Mth.clamp(Math.round(Mth.lerp(v, a, b)), 0, 255);
        }
        return out;
    }

    private int channel(int i, int j, int which, int c) {
        return tints[(i + gx * j) * 9 + which * 3 + c] & 0xFF;
    }

    /**
     * Decodes a scene payload: the palette (size and state ids as varints), one or two bytes of
     * palette index per cell, one light byte per cell, then the tints. Null when it does not
     * decode.
     */
    static SceneSnapshot decode(ArtsNet.Scene m) {
        if (m.sx() <= 0 || m.sy() <= 0 || m.sz() <= 0) return null;
        try {
            byte[] raw = inflate(m.data());
            int[] at = {0};
            int n = varint(raw, at);
            if (n <= 0) return null;
            BlockState[] palette = new BlockState[n];
            for (int i = 0; i < n; i++) palette[i] = Block.stateById(varint(raw, at));
            int cells = m.sx() * m.sy() * m.sz();
            boolean wide = n > 256;
            int p = at[0];
            int gx = (m.sx() + 3) / 4, gz = (m.sz() + 3) / 4;
            if (raw.length < p + cells * (wide ? 3 : 2) + gx * gz * 9) return null;
            int[] ids = new int[cells];
            for (int i = 0; i < cells; i++) {
                int id = wide ? (raw[p + i * 2] & 0xFF) | (raw[p + i * 2 + 1] & 0xFF) << 8 : raw[p + i] & 0xFF;
                // An index past the palette reads as air.
                ids[i] = id < n ? id : 0;
            }
            p += wide ? cells * 2 : cells;
            byte[] light = new byte[cells];
            System.arraycopy(raw, p, light, 0, cells);
            p += cells;
            byte[] tints = new byte[gx * gz * 9];
            System.arraycopy(raw, p, tints, 0, tints.length);
            return new SceneSnapshot(m, palette, ids, light, tints);
        } catch (DataFormatException | RuntimeException e) {
            return null;
        }
    }

    private static int varint(byte[] b, int[] at) {
        int v = 0, shift = 0;
        while (true) {
            int x = b[at[0]++] & 0xFF;
            v |= (x & 0x7F) << shift;
            if ((x & 0x80) == 0) return v;
            shift += 7;
            if (shift > 28) throw new IllegalArgumentException("varint too long");
        }
    }

    private static byte[] inflate(byte[] data) throws DataFormatException {
        Inflater inf = new Inflater();
        try {
            inf.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4 + 256);
            byte[] buf = new byte[8192];
            while (!inf.finished()) {
                int k = inf.inflate(buf);
                // Nothing more can come from truncated data.
                if (k == 0 && (inf.needsInput() || inf.needsDictionary())) throw new DataFormatException("truncated scene");
                out.write(buf, 0, k);
            }
            return out.toByteArray();
        } finally {
            inf.end();
        }
    }
}
