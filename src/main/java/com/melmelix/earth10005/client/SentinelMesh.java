package com.melmelix.earth10005.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.SentinelLayout;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * The Sentinel mesh ({@code earth_10005/sentinel.mesh}): pre-baked quads
 * grouped by {@link SentinelLayout}'s bones, each drawn under its bone's
 * pose matrix. Vertices can be pushed along their normal.
 */
public final class SentinelMesh {
    public static final ResourceLocation MESH =
            MelmeLixMod.id("earth_10005/sentinel.mesh");
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int MAGIC = 0x534e4d53;
    private static final int VERSION = 2;
    /**
     * Each quad is 25 floats: flags, buried mask, a normal (3), then four corners of x, y, z, u, v
     * (4 x 5 = 20).
     */
    private static final int STRIDE = 25;
    private static final int FLAG_GLOW = 1;
    private static final int FLAG_DETAIL = 2;

    /**
     * Indexed by SentinelLayout bone, never by file order; bones absent from the file hold an
     * empty array.
     */
    private static float[][] data;
    /**
     * Set once a load fails so later frames return null without reading the resource again.
     */
    private static boolean failed;
    private static Matrix4f[][] mats;
    private static Matrix3f[][] normals;

    /**
     * Bones whose name starts with "finger_"; the renderer may drop them when the camera is far
     * and low-performance mode is on.
     */
    private static final boolean[] FINGER = new boolean[SentinelLayout.BONES.length];

    static {
        for (int b = 0; b < FINGER.length; b++) {
            FINGER[b] = SentinelLayout.BONES[b].startsWith("finger_");
        }
    }
    /** Buried set covering all poses: a quad buried in every pose is
     *  hidden unconditionally; the rest switch per pose. */
    private static final int ALL_POSES = (1 << SentinelLayout.POSE.length) - 1;

    private SentinelMesh() {
    }

    /** The mesh, loaded once on first use; null if the file is missing
     *  or malformed. */
    static float[][] data() {
        // A failed load is tried only once; after that every call returns null and callers draw
        // nothing.
        if (data == null && !failed) {
            try {
                data = load();
            } catch (IOException | RuntimeException ex) {
                failed = true;
                LOGGER.error("the Sentinel mesh {} couldn't be read", MESH, ex);
            }
        }
        return data;
    }

    private static float[][] load() throws IOException {
        Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(MESH);
        if (res.isEmpty()) {
            throw new IOException("missing " + MESH);
        }
        try (InputStream raw = res.get().open();
             DataInputStream in = new DataInputStream(new BufferedInputStream(raw))) {
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                throw new IOException("bad header in " + MESH);
            }
            // These two ints are read only to keep the stream in step with the fields that follow.
            in.readInt(); // unused header field
            in.readInt(); // unused header field
            int bones = in.readInt();
            float[][] out = new float[SentinelLayout.BONES.length][];
            for (int b = 0; b < bones; b++) {
                String name = in.readUTF();
                int n = in.readInt();
                // The cap bounds the allocation below: 50000 quads x 25 floats is 1.25 million
                // floats per bone.
                if (n < 0 || n > 50000) {
                    throw new IOException("bad quad count " + n + " for " + name);
                }
                float[] q = new float[n * STRIDE];
                for (int i = 0; i < n; i++) {
                    // The flags byte is signed, but only bits 1 and 2 are tested, and both survive
                    // the cast back to int.
                    q[i * STRIDE] = in.readByte();
                    // Unsigned: the buried mask uses all 16 bits.
                    q[i * STRIDE + 1] = in.readShort() & 0xFFFF;
                    for (int k = 2; k < STRIDE; k++) {
                        q[i * STRIDE + k] = in.readFloat();
                    }
                }
                // A bone name the layout doesn't know fails the whole load, so a stale mesh is
                // never drawn with the wrong matrices.
                int index = Arrays.asList(SentinelLayout.BONES).indexOf(name);
                if (index < 0) {
                    throw new IOException("unknown bone " + name
                            + " (the mesh and SentinelLayout are out of step)");
                }
                out[index] = q;
            }
            // Fills bones the file skipped, so render() can loop over every bone without null
            // checks.
            for (int b = 0; b < out.length; b++) {
                if (out[b] == null) {
                    out[b] = new float[0];
                }
            }
            return out;
        }
    }

    /** The bone's matrix in a pose, built once from {@link SentinelLayout#POSE}. */
    static Matrix4f matrix(int pose, int bone) {
        // Built lazily on first request and shared by every pose and caller; the returned matrices
        // must not be mutated.
        if (mats == null) {
            int np = SentinelLayout.POSE.length;
            int nb = SentinelLayout.BONES.length;
            Matrix4f[][] m = new Matrix4f[np][nb];
            Matrix3f[][] n = new Matrix3f[np][nb];
            for (int p = 0; p < np; p++) {
                for (int b = 0; b < nb; b++) {
                    float[] r = SentinelLayout.POSE[p][b];
                    // The 12 stored floats are the world 3x4 (row-major).
                    m[p][b] = new Matrix4f(
                            r[0], r[4], r[8], 0,
                            r[1], r[5], r[9], 0,
                            r[2], r[6], r[10], 0,
                            r[3], r[7], r[11], 1);
                    // The upper-left 3x3 of the bone matrix, used to carry vertex normals.
                    n[p][b] = new Matrix3f(m[p][b]);
                }
            }
            // normals is assigned before mats, since a non-null mats marks the whole table as
            // built.
            normals = n;
            mats = m;
        }
        return mats[pose][bone];
    }

    /**
     * Draw every bone in one of the stored poses into the current pose's
     * coordinates. {@code push} moves vertices along their normal;
     * {@code glowOnly} draws only the glowing quads.
     */
    static void render(PoseStack pose, int poseIndex, VertexConsumer vc,
                       int light, int overlay, boolean glowOnly, float push,
                       int argb, boolean fingers, boolean details) {
        matrix(poseIndex, 0); // builds the table
        // The single pose bit hides exactly the quads buried in this pose.
        render(pose, mats[poseIndex], normals[poseIndex], 1 << poseIndex,
                false, vc, light, overlay, glowOnly, push, argb, fingers, details);
    }

    /** Per-pose matrices (index 0 also forces the table build). */
    static Matrix4f[] matrices(int poseIndex) {
        matrix(poseIndex, 0);
        return mats[poseIndex];
    }

    static Matrix3f[] normalMatrices(int poseIndex) {
        matrix(poseIndex, 0);
        return normals[poseIndex];
    }

    /**
     * Draw every bone under an explicit matrix set, such as the rise
     * animation's frames. {@code hideBits} is the current pose's bit for
     * hiding buried quads; {@code moving} uses the every-pose mask instead.
     */
    static void render(PoseStack pose, Matrix4f[] boneMats, Matrix3f[] boneNormals,
                       int hideBits, boolean moving, VertexConsumer vc,
                       int light, int overlay, boolean glowOnly, float push,
                       int argb, boolean fingers, boolean details) {
        float[][] d = data();
        if (d == null) {
            return;
        }
        // d.length equals BONES.length, so boneMats and boneNormals must hold one entry per layout
        // bone.
        for (int b = 0; b < d.length; b++) {
            if (!fingers && FINGER[b]) {
                continue; // finger bones are skipped when the caller asks
            }
            pose.pushPose();
            PoseStack.Pose p = pose.last();
            p.pose().mul(boneMats[b]);
            p.normal().mul(boneNormals[b]);
            quads(p, d[b], vc, light, overlay, glowOnly, push, argb,
                    hideBits, moving, details);
            pose.popPose();
        }
    }

    /**
     * Shared scratch vector: quads() is only safe on one thread and must read its components
     * before the next call.
     */
    private static final Vector3f NORMAL = new Vector3f();

    private static void quads(PoseStack.Pose p, float[] q, VertexConsumer vc,
                              int light, int overlay, boolean glowOnly,
                              float push, int argb, int poseBit, boolean moving,
                              boolean details) {
        for (int o = 0; o < q.length; o += STRIDE) {
            int flags = (int) q[o];
            int buried = (int) q[o + 1];
            if (glowOnly && (flags & FLAG_GLOW) == 0) {
                continue;
            }
            // Detail quads are left out when details are off.
            if (!details && (flags & FLAG_DETAIL) != 0) {
                continue;
            }
            // While moving, a quad is hidden only if it is buried in all poses; at rest, only its
            // bit for the current pose counts.
            if (moving ? (buried & ALL_POSES) == ALL_POSES
                       : (buried & poseBit) != 0) {
                continue;
            }
            float nx = q[o + 2], ny = q[o + 3], nz = q[o + 4];
            // The push is applied in bone space before the pose matrix, so it scales with the bone
            // and the entity's 0.166625 scale.
            float dx = nx * push, dy = ny * push, dz = nz * push;
            Vector3f n = p.transformNormal(nx, ny, nz, NORMAL);
            float tx = n.x, ty = n.y, tz = n.z;
            for (int c = 0; c < 4; c++) {
                int k = o + 5 + c * 5;
                // Every vertex of a quad shares the face normal from the record.
                vc.addVertex(p, q[k] + dx, q[k + 1] + dy, q[k + 2] + dz)
                        .setColor(argb)
                        .setUv(q[k + 3], q[k + 4])
                        .setOverlay(overlay)
                        .setLight(light)
                        .setNormal(tx, ty, tz);
            }
        }
    }

}
