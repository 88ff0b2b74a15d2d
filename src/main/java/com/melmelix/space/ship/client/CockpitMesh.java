/*
 * Reads a per-tier binary quad mesh through the client resource manager. Each quad stores a layer
 * byte, a group byte and 23 floats. The constructor then builds two lookups: corner positions for
 * SCREEN quads, and axis-aligned bounds per layer/group key for the other layers from STICK up.
 * get caches one result per tier under a lock. A failed read is logged once and cached as null, so
 * it is never retried. Package-level code reads the arrays and lookups directly.
 */
package com.melmelix.space.ship.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.ship.ShipTier;
import com.mojang.logging.LogUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Cockpit geometry read from a mesh resource: quads tagged with a layer and a group. One mesh per
 * tier, loaded lazily and cached (a failed load is cached as null).
 */
public final class CockpitMesh {

    /**
     * Layer values at or above STICK count as moving parts and get bounds, except SCREEN, whose
     * quads go to the screens list instead.
     */
    public static final int HULL = 0, GLASS = 1, GLOW = 2, STICK = 4, WHEEL = 5,
            COLUMN = 6, THROTTLE = 7, SCREEN = 8;

    /**
     * An EnumMap is not thread-safe on its own; every access goes through the synchronized block
     * in get.
     */
    private static final Map<ShipTier, CockpitMesh> CACHE = new EnumMap<>(ShipTier.class);
    private static final Logger LOGGER = LogUtils.getLogger();

    public final ShipTier tier;
    /** Texture for this tier's cockpit. */
    public final ResourceLocation texture;

    final int quads;
    final byte[] layer;
    final byte[] group;
    final float[] data; // quads * 23 floats; corner c's x,y,z start at offset 3 + c * 5

    /** Per layer/group key of the moving layers: min corner, then max corner. */
    final Map<Integer, float[]> bounds = new HashMap<>();
    /** Screen quads: group, then the x,y,z of 4 corners (13 floats each). */
    final List<float[]> screens = new ArrayList<>();

    private CockpitMesh(ShipTier tier, int quads, byte[] layer, byte[] group, float[] data) {
        this.tier = tier;
        this.texture = MelmeLixMod.id("textures/entity/ship/cockpit_" + tier.id() + ".png");
        this.quads = quads;
        this.layer = layer;
        this.group = group;
        this.data = data;
        // Only the first three of each corner's five floats, the position, are read here.
        for (int q = 0; q < quads; q++) {
            int o = q * 23;
            if (layer[q] == SCREEN) {
                float[] s = new float[13];
                s[0] = group[q];
                for (int c = 0; c < 4; c++) {
                    s[1 + c * 3] = data[o + 3 + c * 5];
                    s[2 + c * 3] = data[o + 3 + c * 5 + 1];
                    s[3 + c * 3] = data[o + 3 + c * 5 + 2];
                }
                screens.add(s);
            } else if (layer[q] >= STICK) {
                // Each box starts inverted, from MAX to -MAX, so the first corner seen sets both
                // its min and its max.
                float[] b = bounds.computeIfAbsent(key(layer[q], group[q]),
                        k -> new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE});
                for (int c = 0; c < 4; c++) {
                    for (int a = 0; a < 3; a++) {
                        float v = data[o + 3 + c * 5 + a];
                        b[a] = Math.min(b[a], v);
                        b[3 + a] = Math.max(b[3 + a], v);
                    }
                }
            }
        }
    }

    static int key(int layer, int group) {
        // The group is masked to 0..255 so negative bytes don't collide with other layers: layer 4
        // with group byte -1 gives 4*256+255 = 1279.
        return layer * 256 + (group & 0xFF);
    }

    public static CockpitMesh get(ShipTier tier) {
        synchronized (CACHE) {
            // containsKey is used instead of checking get for null, so a cached failure returns
            // null without another load.
            if (CACHE.containsKey(tier)) {
                return CACHE.get(tier);
            }
            CockpitMesh m = null;
            try {
                m = load(tier);
            } catch (IOException | RuntimeException ex) {
                LOGGER.error("cockpit mesh {} couldn't be read", tier.id(), ex);
            }
            CACHE.put(tier, m);
            return m;
        }
    }

    private static CockpitMesh load(ShipTier tier) throws IOException {
        ResourceLocation rl = MelmeLixMod.id("ships/cockpit_" + tier.id() + ".mesh");
        var res = Minecraft.getInstance().getResourceManager().getResource(rl);
        if (res.isEmpty()) throw new IOException("missing " + rl);
        try (InputStream raw = res.get().open(); DataInputStream in = new DataInputStream(raw)) {
            // The file must start with this magic value and version 1.
            if (in.readInt() != 0x53484950 || in.readInt() != 1) {
                throw new IOException("bad header in " + rl);
            }
            in.readInt();
            in.readInt(); // two header fields not used here
            int n = in.readInt();
            // Bounds the allocation below at most 100,000 × 23 floats, before any quad is read.
            if (n < 0 || n > 100_000) throw new IOException("bad quad count " + n);
            byte[] layer = new byte[n];
            byte[] group = new byte[n];
            float[] data = new float[n * 23];
            for (int q = 0; q < n; q++) {
                layer[q] = in.readByte();
                group[q] = in.readByte();
                // Each quad takes 2 bytes plus 23 big-endian floats, 94 bytes in all; a short file
                // ends in an EOFException.
                for (int k = 0; k < 23; k++) data[q * 23 + k] = in.readFloat();
            }
            return new CockpitMesh(tier, n, layer, group, data);
        }
    }
}
