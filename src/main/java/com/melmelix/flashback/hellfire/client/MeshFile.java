package com.melmelix.flashback.hellfire.client;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * A compact gzipped vehicle mesh: a bone hierarchy with pivots and rotation
 * axes, the quads owned by each bone, and named sockets attached to bones.
 * Loaded meshes are cached by name; failed ones aren't retried until cleared.
 */
public final class MeshFile {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int MAGIC = 0x56484D31;
    private static final int VERSION = 1;
    /**
     * Two bytes (group and flags) are read as bytes but stored as floats, followed by 4 vertices *
     * 8 floats (position, uv, normal), for 34 slots per quad.
     */
    private static final int STRIDE = 34; // two layer bytes, eight floats per vertex

    public static final int DETAIL = 1;
    public static final int TINTED = 2;

    /** Emissive groups. 0 means the face never glows. */
    public static final int G_EYE = 1;
    public static final int G_CRACK = 2;
    public static final int G_FURNACE = 3;
    public static final int G_MARKER = 4;
    public static final int G_TAIL = 5;
    public static final int GROUPS = 6;

    public static final class Data {
        public float scale;
        public String[] names;
        public int[] parent;
        public float[] pivot;   // 3 per bone
        public float[] axis;    // 3 per bone
        public float[] grow;    // 2 per bone
        /**
         * Indexed by bone, each array a run of 34-float quads.
         */
        public float[][] quads; // 34 floats per quad, group and flags first
        // sockets: the bone each one follows, and its point in that bone's space,
        // resolved against a live pose so it moves with the model
        public final Map<String, Integer> socketBone = new HashMap<>();
        public final Map<String, Vector3f> socketAt = new HashMap<>();

        public int bones() {
            return names.length;
        }

        public int bone(String name) {
            for (int i = 0; i < names.length; i++)
                if (names[i].equals(name))
                    return i;
            return -1;
        }

        /** Propagate per-bone angles and scales into model-space matrices. angles/scales are parallel to the bones. */
        public void pose(float[] angle, float[] scale, Matrix4f[] out) {
            for (int b = 0; b < names.length; b++) {
                int o = b * 3;
                Matrix4f m = out[b];
                if (parent[b] >= 0)
                    m.set(out[parent[b]]);
                else
                    m.identity();
                float a = (angle == null) ? 0 : angle[b];
                float s = (scale == null) ? 1 : scale[b];
                if ((a == 0) && (s == 1))
                    continue;
                // Pivot, rotate and scale, then pivot back: the bone turns about its pivot, not
                // about the model origin.
                m.translate(pivot[o], pivot[o + 1], pivot[o + 2]);
                if (a != 0)
                    m.rotate(a, axis[o], axis[o + 1], axis[o + 2]);
                if (s != 1)
                    m.scale(s);
                m.translate(-pivot[o], -pivot[o + 1], -pivot[o + 2]);
            }
        }

        public Matrix4f[] matrices() {
            Matrix4f[] m = new Matrix4f[names.length];
            for (int i = 0; i < m.length; i++)
                m[i] = new Matrix4f();
            return m;
        }

        /** Where a socket is in model space right now - taken from the bone that owns it, so it follows the pose. */
        public Vector3f socket(Matrix4f[] mats, String name) {
            Integer b = socketBone.get(name);
            // Null for an unknown socket. The bone index comes straight from the file and isn't
            // range-checked here.
            return (b == null) ? null : mats[b].transformPosition(new Vector3f(socketAt.get(name)));
        }
    }

    private static final Map<String, Data> LOADED = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> FAILED = new ConcurrentHashMap<>();

    private MeshFile() {
    }

    public static ResourceLocation texture(String name) {
        return MelmeLixMod.id("textures/entity/vehicles/" + name + ".png");
    }

    public static Data get(String name) {
        Data d = LOADED.get(name);
        // A failed name is remembered, so a broken mesh logs once and returns null on every later
        // call until clear().
        if ((d == null) && !FAILED.containsKey(name))
            try {
                d = load(MelmeLixMod.id("vehicles/" + name + ".mesh.gz"));
                LOADED.put(name, d);
            } catch (IOException | RuntimeException ex) {
                FAILED.put(name, true);
                LOGGER.error("the vehicle mesh {} couldn't be read", name, ex);
            }
        return d;
    }

    public static void clear() {
        LOADED.clear();
        FAILED.clear();
    }

    private static Data load(ResourceLocation at) throws IOException {
        Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(at);
        if (res.isEmpty())
            throw new IOException("missing " + at);
        try (InputStream raw = res.get().open();
                DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
            if ((in.readInt() != MAGIC) || (in.readInt() != VERSION))
                throw new IOException("bad header in " + at);
            Data d = new Data();
            d.scale = in.readFloat();
            int nb = in.readInt();
            // Bone count is 1..256 and quad counts 0..50000 per bone, which caps what a file can
            // allocate.
            if ((nb < 1) || (nb > 256))
                throw new IOException("bad bone count " + nb);
            d.names = new String[nb];
            d.parent = new int[nb];
            d.pivot = new float[nb * 3];
            d.axis = new float[nb * 3];
            d.grow = new float[nb * 2];
            for (int b = 0; b < nb; b++) {
                d.names[b] = in.readUTF();
                d.parent[b] = in.readInt();
                // Requiring parent < b keeps the order that pose relies on; a negative value marks
                // a root.
                if (d.parent[b] >= b)
                    throw new IOException("bone " + d.names[b] + " comes before its parent");
                for (int k = 0; k < 3; k++)
                    d.pivot[(b * 3) + k] = in.readFloat();
                for (int k = 0; k < 3; k++)
                    d.axis[(b * 3) + k] = in.readFloat();
                d.grow[b * 2] = in.readFloat();
                d.grow[(b * 2) + 1] = in.readFloat();
            }
            d.quads = new float[nb][];
            for (int b = 0; b < nb; b++) {
                int n = in.readInt();
                if ((n < 0) || (n > 50000))
                    throw new IOException("bad quad count " + n);
                float[] q = new float[n * STRIDE];
                for (int i = 0; i < n; i++) {
                    q[i * STRIDE] = in.readByte();
                    q[(i * STRIDE) + 1] = in.readByte();
                    for (int k = 2; k < STRIDE; k++)
                        q[(i * STRIDE) + k] = in.readFloat();
                }
                d.quads[b] = q;
            }
            int ns = in.readInt();
            for (int i = 0; i < ns; i++) {
                String name = in.readUTF();
                d.socketBone.put(name, in.readInt());
                d.socketAt.put(name, new Vector3f(in.readFloat(), in.readFloat(), in.readFloat()));
            }
            return d;
        }
    }

    /**
     * Draw one posed vehicle, emitting the four vertices of every visible quad.
     *
     * @param glow per-group brightness 0..1, or null for a normal pass. When set,
     *        only faces of glowing groups are drawn, in grey at that brightness.
     * @param push outward nudge of every vertex along its normal.
     */
    public static void render(Data d, PoseStack pose, Matrix4f[] mats, VertexConsumer vc,
            int light, int overlay, float[] glow, float push, int argb, int tintArgb, boolean detail, boolean[] hide) {
        Matrix4f pm = new Matrix4f();
        Matrix3f nm = new Matrix3f();
        Vector3f v = new Vector3f();
        Vector3f n = new Vector3f();
        PoseStack.Pose last = pose.last();
        for (int b = 0; b < d.bones(); b++) {
            float[] q = d.quads[b];
            if (q.length == 0 || ((hide != null) && hide[b]))
                continue; // a hidden bone draws nothing
            pm.set(last.pose()).mul(mats[b]);
            // Normals take the bone's rotation and scale too and are normalised after, since
            // scaling changes their length.
            nm.set(last.normal()).mul(mats[b].get3x3(new Matrix3f()));
            for (int o = 0; o < q.length; o += STRIDE) {
                int g = (int) q[o];
                int flags = (int) q[o + 1];
                if (!detail && ((flags & DETAIL) != 0))
                    continue;
                int color = ((flags & TINTED) != 0) ? tintArgb : argb;
                if (glow != null) {
                    // Group 0 never glows, and groups outside the glow array or below about 1/255
                    // brightness are skipped.
                    if ((g == 0) || (g >= glow.length) || (glow[g] <= 0.004f))
                        continue; // unlit groups draw nothing in the glow pass
                    int c = Math.min(255, (int) (glow[g] * 255));
                    color = 0xFF000000 | (c << 16) | (c << 8) | c;
                }
                for (int c = 0; c < 4; c++) {
                    int k = o + 2 + (c * 8);
                    float nx = q[k + 5];
                    float ny = q[k + 6];
                    float nz = q[k + 7];
                    v.set(q[k] + (nx * push), q[k + 1] + (ny * push), q[k + 2] + (nz * push));
                    pm.transformPosition(v);
                    n.set(nx, ny, nz);
                    nm.transform(n);
                    float len = n.length();
                    if (len > 1e-6f)
                        n.div(len);
                    vc.addVertex(v.x, v.y, v.z).setColor(color).setUv(q[k + 3], q[k + 4])
                            .setOverlay(overlay).setLight(light).setNormal(n.x, n.y, n.z);
                }
            }
        }
    }
}
