/*
 * Loads one binary ship mesh per hostile kind from resources, recentres it, and draws one layer of
 * quads at a time. get reads and caches each kind on first use, and clear empties the cache so the
 * next get reloads it. The constructor shifts every corner onto the Y and Z mid-lines and picks
 * out large rear-facing glow quads as nozzles. draw then mirrors Z and can bend the stern
 * sideways.
 */
package com.melmelix.space.combat.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.combat.HostileKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * A hostile ship mesh with its quads tagged by layer: HULL, GLASS
 * and GLOW.
 */
public final class HostileMesh {
    /**
     * Layer codes match the byte stored per quad in the file; draw emits only the quads whose byte
     * equals its which argument.
     */
    public static final int HULL = 0, GLASS = 1, GLOW = 2;

    /**
     * Holds one entry per kind, and a kind that failed to load is stored as null.
     */
    private static final Map<HostileKind, HostileMesh> CACHE = new EnumMap<>(HostileKind.class);
    private static final Logger LOGGER = LogUtils.getLogger();

    public final ResourceLocation texture;
    private final int quads;
    private final byte[] layer;
    /**
     * Each quad takes 23 floats: its normal x, y, z, then four corners of x, y, z, u, v.
     */
    private final float[] data;
    /** {x, y, z, radius} of each rear-facing glow quad: the engine
        nozzles, in recentred mesh space. */
    public final List<float[]> nozzles = new ArrayList<>();
    public final float halfLength;

    private HostileMesh(HostileKind kind, int quads, byte[] layer, float[] data) {
        this.texture = MelmeLixMod.id("textures/entity/ship/hostile_" + kind.id() + ".png");
        this.quads = quads;
        this.layer = layer;
        this.data = data;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (int q = 0; q < quads; q++) {
            for (int c = 0; c < 4; c++) {
                int k = q * 23 + 3 + c * 5;
                minY = Math.min(minY, data[k + 1]);
                maxY = Math.max(maxY, data[k + 1]);
                minZ = Math.min(minZ, data[k + 2]);
                maxZ = Math.max(maxZ, data[k + 2]);
            }
        }
        // recentre on the mesh's Y and Z mid-lines
        float cy = (minY + maxY) * 0.5f;
        float cz = (minZ + maxZ) * 0.5f;
        // Example: Z running from -4 to 6 gives cz = 1 and halfLength = 5, so the recentred hull
        // spans -5 to 5.
        halfLength = (maxZ - minZ) * 0.5f;
        for (int q = 0; q < quads; q++) {
            int o = q * 23;
            float sx = 0, sy = 0, sz = 0, loX = Float.MAX_VALUE, hiX = -Float.MAX_VALUE,
                    loY = Float.MAX_VALUE, hiY = -Float.MAX_VALUE;
            for (int c = 0; c < 4; c++) {
                int k = o + 3 + c * 5;
                data[k + 1] -= cy;
                data[k + 2] -= cz;
                // The centroid is summed after recentring, so nozzle positions line up with the
                // drawn mesh.
                sx += data[k] / 4;
                sy += data[k + 1] / 4;
                sz += data[k + 2] / 4;
                loX = Math.min(loX, data[k]); hiX = Math.max(hiX, data[k]);
                loY = Math.min(loY, data[k + 1]); hiY = Math.max(hiY, data[k + 1]);
            }
            // data[o + 2] is the normal's Z. Below -0.9 the quad faces almost straight down -Z.
            // Its radius is half the narrower of its X and Y spans, and quads with a radius of 0.2
            // or less are skipped.
            if (layer[q] == GLOW && data[o + 2] < -0.9f) {
                float r = Math.min(hiX - loX, hiY - loY) * 0.5f;
                if (r > 0.2f) nozzles.add(new float[]{sx, sy, sz, r});
            }
        }
    }

    public static HostileMesh get(HostileKind kind) {
        synchronized (CACHE) {
            // containsKey, not a null check, lets a cached failure return null without another
            // read until clear runs.
            if (CACHE.containsKey(kind)) return CACHE.get(kind);
            HostileMesh m = null;
            try {
                m = load(kind);
            } catch (IOException | RuntimeException ex) {
                LOGGER.error("hostile mesh {} couldn't be read", kind.id(), ex);
            }
            CACHE.put(kind, m);
            return m;
        }
    }

    public static void clear() {
        synchronized (CACHE) { CACHE.clear(); }
    }

    private static HostileMesh load(HostileKind kind) throws IOException {
        ResourceLocation rl = MelmeLixMod.id("ships/hostile_" + kind.id() + ".mesh");
        Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(rl);
        if (res.isEmpty()) throw new IOException("missing " + rl);
        try (InputStream raw = res.get().open(); DataInputStream in = new DataInputStream(raw)) {
            // The first two ints must match exactly, and the next two are read and ignored. A
            // truncated file ends in an EOFException, which get logs.
            if (in.readInt() != 0x53484950 || in.readInt() != 1) throw new IOException("bad header in " + rl);
            in.readInt(); in.readInt();
            int n = in.readInt();
            // The bound is checked before allocating n * 23 floats.
            if (n < 0 || n > 100000) throw new IOException("bad quad count " + n);
            byte[] layer = new byte[n];
            float[] data = new float[n * 23];
            for (int q = 0; q < n; q++) {
                layer[q] = in.readByte();
                // The second byte of each quad is skipped.
                in.readByte();
                for (int k = 0; k < 23; k++) data[q * 23 + k] = in.readFloat();
            }
            return new HostileMesh(kind, n, layer, data);
        }
    }

    /** Draws the quads of layer {@code which}. */
    public void draw(PoseStack.Pose p, VertexConsumer vc, int which, int colour, int light,
                     int overlay, float sway, float t) {
        for (int q = 0; q < quads; q++) {
            if (layer[q] != which) continue;
            int o = q * 23;
            // The normal's Z is negated to match the mirrored vertices.
            Vector3f n = p.transformNormal(data[o], data[o + 1], -data[o + 2], NORMAL);
            float nx = n.x, ny = n.y, nz = n.z;
            // Negating Z flips the winding, so corners go out in reverse to keep each face's
            // original side.
            for (int c = 3; c >= 0; c--) {
                int k = o + 3 + c * 5;
                float x = data[k], z = data[k + 2];
                if (sway != 0) {
                    // sideways wave that grows toward the stern
                    float back = Math.max(0, (halfLength * 0.6f - z) / (halfLength * 1.6f));
                    x += (float) Math.sin(z * 0.16f - t) * sway * back * back;
                }
                vc.addVertex(p, x, data[k + 1], -z)
                        .setColor(colour)
                        .setUv(data[k + 3], data[k + 4])
                        .setOverlay(overlay)
                        .setLight(light)
                        .setNormal(nx, ny, nz);
            }
        }
    }

    /**
     * transformNormal writes into this shared vector, and draw copies its components out at once.
     */
    private static final org.joml.Vector3f NORMAL = new org.joml.Vector3f();
}
