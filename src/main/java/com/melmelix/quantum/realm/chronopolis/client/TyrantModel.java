package com.melmelix.quantum.realm.chronopolis.client;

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
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * <p>the tyrant's boned mesh: reads the gzipped rig and clip set, samples clips into per-bone
 * rotation and offset arrays, builds bone matrices and draws the quads per {@link #GROUPS group}.</p>
 */
public final class TyrantModel {

    /** the whole mesh + clip set, gzipped. */
    public static final ResourceLocation MESH = MelmeLixMod.id("chronopolis/tyrant.mesh.gz");

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int MAGIC = 0x5459524E;   // "TYRN"
    private static final int VERSION = 1;
    private static final int STRIDE = 25;          // group,flicker + nx,ny,nz + 4×(xyz uv)

    /** the part a quad sits in; {@code glow} in {@link #render} is indexed by these numbers. */
    public static final int G_FACE = 1;
    public static final int G_CORE = 2;
    public static final int G_RING = 3;
    public static final int G_VEIN = 4;
    public static final int G_PALM = 5;
    public static final int GROUPS = 6;

    /** a clip. {@code keys[t]} is a flat {time, x,y,z, easing} run per key; easing is an {@code ease} mode. */
    public record Clip(float length, boolean loop, boolean additive, int[] bone, int[] channel, float[][] keys) {}

    /** the rig and its clips. parent[] holds each bone's parent index, always before the child. */
    public static final class Data {
        public float scale;
        public String[] names;
        public int[] parent;
        public float[] pivot;
        /** {@code [group, flicker, nx, ny, nz, (x y z u v) × 4]} per quad. */
        public float[][] quads;
        public final Map<String, Clip> clips = new HashMap<>();
        public final Map<String, Integer> socketBone = new HashMap<>();
        public final Map<String, Vector3f> socketAt = new HashMap<>();

        public int bones() {return names.length;}
        /** bone index by name, 0 if absent. */
        public int bone(String name) {
            // A name that isn't found gives 0, which can't be told apart from the first bone.
            for (int i = 0; i < names.length; i++) if (names[i].equals(name)) return i;
            return 0;
        }
    }

    private static Data data;
    private static boolean failed;

    private TyrantModel() {}

    /** the rig, read once. null if the mesh couldn't be read. */
    public static Data data() {
        // Once a read fails, failed stays set, and every later call returns null without touching
        // the resource again.
        if (data == null && !failed) {
            try {
                data = load();
            } catch (IOException | RuntimeException ex) {
                // a failed read is remembered and not retried
                failed = true;
                LOGGER.error("the tyrant's mesh {} couldn't be read", MESH, ex);
            }
        }
        return data;
    }

    private static Data load() throws IOException {
        Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(MESH);
        if (res.isEmpty()) throw new IOException("missing " + MESH);

        try (InputStream raw = res.get().open();
             DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {

            // The magic number and the version must both match exactly, otherwise nothing else is
            // read.
            if (in.readInt() != MAGIC || in.readInt() != VERSION) throw new IOException("bad header in " + MESH);

            Data d = new Data();
            d.scale = in.readFloat();

            int nb = in.readInt();
            if (nb < 1 || nb > 256) throw new IOException("bad bone count " + nb);
            d.names = new String[nb];
            d.parent = new int[nb];
            d.pivot = new float[nb * 3];
            for (int b = 0; b < nb; b++) {
                d.names[b] = in.readUTF();
                d.parent[b] = in.readInt();
                // A bone's parent index must be lower than its own, and a root takes a negative
                // index. This is what lets matrices() build every bone in one forward pass.
                if (d.parent[b] >= b) throw new IOException("bone " + d.names[b] + " comes before its parent");
                for (int k = 0; k < 3; k++) d.pivot[b * 3 + k] = in.readFloat();
            }

            d.quads = new float[nb][];
            for (int b = 0; b < nb; b++) {
                int n = in.readInt();
                // Each bone's quads are read into one flat array of n * STRIDE floats. For
                // example, 10 quads take 250 floats.
                if (n < 0 || n > 50_000) throw new IOException("bad quad count " + n);
                float[] q = new float[n * STRIDE];
                for (int i = 0; i < n; i++) {
                    // The group and flicker fields are stored as bytes in the file but widened
                    // into the float array, so the layout keeps a fixed STRIDE.
                    q[i * STRIDE] = in.readByte();
                    q[i * STRIDE + 1] = in.readByte();
                    for (int k = 2; k < STRIDE; k++) q[i * STRIDE + k] = in.readFloat();
                }
                d.quads[b] = q;
            }

            int ns = in.readInt();
            for (int i = 0; i < ns; i++) {
                String name = in.readUTF();
                d.socketBone.put(name, in.readInt());
                d.socketAt.put(name, new Vector3f(in.readFloat(), in.readFloat(), in.readFloat()));
            }

            int nc = in.readInt();
            for (int i = 0; i < nc; i++) {
                String name = in.readUTF();
                float len = in.readFloat();
                boolean loop = in.readByte() != 0, add = in.readByte() != 0;
                int nt = in.readInt();
                int[] bone = new int[nt], chan = new int[nt];
                float[][] keys = new float[nt][];
                for (int t = 0; t < nt; t++) {
                    bone[t] = in.readShort();
                    chan[t] = in.readByte();
                    int nk = in.readInt();
                    // The bone index is checked against the bone count because sample() writes at
                    // bone * 3. Each track also needs at least one key, since sample() reads k[0]
                    // unconditionally.
                    if (nk < 1 || nk > 4096 || bone[t] < 0 || bone[t] >= nb) throw new IOException("bad track in clip " + name);
                    keys[t] = new float[nk * 5];
                    for (int k = 0; k < nk; k++) {
                        for (int c = 0; c < 4; c++) keys[t][k * 5 + c] = in.readFloat();
                        keys[t][k * 5 + 4] = in.readByte();
                    }
                }
                d.clips.put(name, new Clip(len, loop, add, bone, chan, keys));
            }
            return d;
        }
    }

    /* ------------------------------------------------------------------- sampling */

    private static float ease(float u, int mode) {
        return switch (mode) {
            case 1 -> u;
            case 2 -> u * u;
            case 3 -> 1f - (1f - u) * (1f - u);
            default -> u * u * (3f - 2f * u);       // 0 and anything unknown: smoothstep
        };
    }

    /**
     * adds one clip's weighted contribution into two per-bone accumulators — eulers in degrees
     * for rot, pivot-relative offsets for pos. channel 0 tracks go to rot, all others to pos.
     */
    public static void sample(Clip c, float t, float weight, float[] rot, float[] pos) {
        if (c == null || weight == 0f) return;
        if (c.loop) {
            // Java's % keeps the sign of t, so a negative time gives a negative remainder, which
            // is shifted back into range. For example, t = -0.5 with length 2 gives -0.5, then
            // 1.5.
            t %= c.length;
            if (t < 0f) t += c.length;
        }

        for (int i = 0; i < c.bone.length; i++) {
            float[] k = c.keys[i];
            int n = k.length / 5;
            float x, y, z;
            // With a single key, or a time at or before the first key, the first key's value
            // holds. Past the last key, the last value holds, so non-looping clips clamp at both
            // ends.
            if (n == 1 || t <= k[0]) {
                x = k[1]; y = k[2]; z = k[3];
            } else if (t >= k[(n - 1) * 5]) {
                int o = (n - 1) * 5; x = k[o + 1]; y = k[o + 2]; z = k[o + 3];
            } else {
                int j = 1;
                while (j < n - 1 && t > k[j * 5]) j++;
                int a = (j - 1) * 5, b = j * 5;
                // The easing mode comes from the destination key b. The max guards against two
                // keys sharing a time, which would divide by zero.
                float u = ease((t - k[a]) / Math.max(1e-6f, k[b] - k[a]), (int) k[b + 4]);
                x = k[a + 1] + (k[b + 1] - k[a + 1]) * u;
                y = k[a + 2] + (k[b + 2] - k[a + 2]) * u;
                z = k[a + 3] + (k[b + 3] - k[a + 3]) * u;
            }
            // Values are added, never assigned, so several clips can blend into the same arrays.
            // Both arrays need bones() * 3 entries, and nothing here clears them.
            float[] out = c.channel[i] == 0 ? rot : pos;
            int o = c.bone[i] * 3;
            out[o] += x * weight;
            out[o + 1] += y * weight;
            out[o + 2] += z * weight;
        }
    }

    /**
     * model-space matrix per bone from evaluated rot/pos. {@code m = T(pivot+pos) · Rz·Ry·Rx · T(-pivot)}
     * and {@code m_b = m_parent · m_b}.
     */
    public static void matrices(Data d, float[] rot, float[] pos, Matrix4f[] out) {
        for (int b = 0; b < d.bones(); b++) {
            int o = b * 3;
            Matrix4f m = out[b];
            // The parent's matrix is already final here, because parent indices always come first.
            // A negative parent starts the bone from identity instead.
            if (d.parent[b] >= 0) m.set(out[d.parent[b]]);
            else m.identity();

            m.translate(d.pivot[o] + pos[o], d.pivot[o + 1] + pos[o + 1], d.pivot[o + 2] + pos[o + 2]);
            // Rotation is applied as Z, then Y, then X about the pivot, with angles converted from
            // degrees.
            m.rotateZ(rot[o + 2] * RAD).rotateY(rot[o + 1] * RAD).rotateX(rot[o] * RAD);
            m.translate(-d.pivot[o], -d.pivot[o + 1], -d.pivot[o + 2]);
        }
    }

    /* ----------------------------------------------------------------------- render */

    private static final Vector3f NORMAL = new Vector3f();
    private static final float RAD = (float) (Math.PI / 180.0);

    /**
     * <p>draws every bone's quads under its matrix. with {@code glow} null every quad takes {@code argb};
     * otherwise a quad takes a grey of {@code glow[group]}, and group 0 or a near-zero glow is skipped.
     * flickering quads only draw with {@code detail}. {@code push} walks verts out along their normal.</p>
     */
    public static void render(Data d, PoseStack pose, Matrix4f[] mats, VertexConsumer vc,
                              int light, int overlay, float[] glow, float push, int argb, boolean detail) {
        // This scratch matrix receives the 3x3 part of each bone matrix, so the normal matrix
        // follows the same rotation as the positions.
        Matrix3f nm = new Matrix3f();
        for (int b = 0; b < d.bones(); b++) {
            float[] q = d.quads[b];
            if (q.length == 0) continue;

            // Each bone's matrix is multiplied onto a pushed pose and popped afterward, so bones
            // don't compound on each other beyond what matrices() already baked in.
            pose.pushPose();
            PoseStack.Pose p = pose.last();
            p.pose().mul(mats[b]);
            p.normal().mul(mats[b].get3x3(nm));

            for (int o = 0; o < q.length; o += STRIDE) {
                int g = (int) q[o];
                if (!detail && q[o + 1] != 0f) continue;

                int color = argb;
                if (glow != null) {
                    // glow is indexed by group, so it needs GROUPS entries. A glow of 0.004 or
                    // less would give a grey of at most 1, so the quad is dropped.
                    if (g == 0 || glow[g] <= 0.004f) continue;
                    // Glow values above 1 clamp to 255. For example, glow 0.5 gives 127, which is
                    // colour 0xFF7F7F7F.
                    int c = Math.min(255, (int) (glow[g] * 255f));
                    color = 0xFF000000 | (c << 16) | (c << 8) | c;
                }

                float nx = q[o + 2], ny = q[o + 3], nz = q[o + 4];
                // The push is applied along the unrotated normal in bone space, before the bone
                // matrix, so it scales with the model.
                float dx = nx * push, dy = ny * push, dz = nz * push;
                // NORMAL is one static scratch vector shared by every call. The result is copied
                // into locals right away because the next quad overwrites it.
                Vector3f tn = p.transformNormal(nx, ny, nz, NORMAL);
                float tx = tn.x, ty = tn.y, tz = tn.z;

                for (int c = 0; c < 4; c++) {
                    // Corner c starts 5 floats past the quad's header and uses 5 floats each.
                    // Corner 2 of the quad at o therefore sits at o + 15.
                    int k = o + 5 + c * 5;
                    vc.addVertex(p, q[k] + dx, q[k + 1] + dy, q[k + 2] + dz)
                        .setColor(color)
                        .setUv(q[k + 3], q[k + 4])
                        .setOverlay(overlay)
                        .setLight(light)
                        .setNormal(tx, ty, tz);
                }
            }
            pose.popPose();
        }
    }

    /** a socket's position under the given bone matrices, null if there is no such socket. */
    public static Vector3f socket(Data d, Matrix4f[] mats, String name) {
        Integer b = d.socketBone.get(name);
        // The stored offset is copied before transforming, because transformPosition writes into
        // the vector it is given.
        return b == null ? null : mats[b].transformPosition(new Vector3f(d.socketAt.get(name)));
    }
}
