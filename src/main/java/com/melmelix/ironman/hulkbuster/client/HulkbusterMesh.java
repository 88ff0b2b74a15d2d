/*
 * Reads a binary per-bone quad mesh from a mod resource once, caches it in static state, and draws
 * it by walking a ten-bone tree on a PoseStack. `render` and `renderTinted` both start at the root
 * part, then go down from each index in TOP through CHILDREN, applying every visible ModelPart's
 * transform before emitting that bone's quads. The first call to `data` triggers the load. A load
 * failure is logged, sets `failed`, and leaves `data` null, so later calls skip the load and draw
 * nothing. `render` can push quads outward along their normals and limit drawing to glow-flagged
 * quads. `renderTinted` colours each bone from an array instead.
 */
package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;
import org.slf4j.Logger;

/// The Mark 44 body as quads read from the baked `.mesh` resource.
/// Positions are in pixels, bone-local, so each bone's quads follow the
/// pose of the matching [HulkbusterModel] bone.
public final class HulkbusterMesh {
    public static final ResourceLocation MESH = MelmeLixMod.id("hulkbuster/mark44.mesh");

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The first int of the file must equal this and the second must equal VERSION, or the whole
     * load fails.
     */
    private static final int MAGIC = 0x48424D53;
    private static final int VERSION = 1;
    /**
     * Floats per quad: 1 glow flag + 3 normal + 4 vertices × 5 (x, y, z, u, v) = 24.
     */
    private static final int STRIDE = 24;
    /**
     * Indexed by BONES position and sized to its ten names; it lists which bones are drawn inside
     * a bone's pushed transform.
     */
    private static final int[][] CHILDREN = new int[10][];
    /// The bones walked from the root; forearms and shins are reached
    /// through [#CHILDREN].
    private static final int[] TOP = {0, 1, 2, 4, 6, 8};
    /**
     * Stays null until a load succeeds; once `failed` is set, `data` never retries.
     */
    private static float[][] data;
    private static boolean failed;

    static {
        // Every bone starts with no children so the recursion in `bone` and `tinted` ends, then
        // each arm and leg gets the next index, e.g. right_arm 2 → right_forearm 3.
        for (int bone = 0; bone < 10; bone++) CHILDREN[bone] = new int[0];
        CHILDREN[2] = new int[]{3};
        CHILDREN[4] = new int[]{5};
        CHILDREN[6] = new int[]{7};
        CHILDREN[8] = new int[]{9};
    }

    private HulkbusterMesh() {}

    static float[][] data() {
        if (data == null && !failed) {
            try {
                data = load();
            } catch (IOException | RuntimeException e) {
                failed = true;
                LOGGER.error("the Mark 44 mesh {} couldn't be read", MESH, e);
            }
        }
        return data;
    }

    /// Reads the mesh into one quad array per bone, in [HulkbusterModel#BONES]
    /// order; bones the file leaves out get an empty array.
    private static float[][] load() throws IOException {
        // getResource yields an Optional; an absent resource is turned into an IOException, which
        // `data` catches and logs.
        var res = Minecraft.getInstance().getResourceManager().getResource(MESH);
        if (res.isEmpty()) throw new IOException("missing " + MESH);
        try (var raw = res.get().open(); var in = new DataInputStream(raw)) {
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                throw new IOException("bad header in " + MESH);
            }
            // Two header ints are read past and not used.
            in.readInt(); in.readInt();
            int bones = in.readInt();
            float[][] out = new float[10][];
            for (int b = 0; b < bones; b++) {
                String name = in.readUTF();
                // Capping the count bounds the allocation at 50,000 × 24 = 1,200,000 floats; a
                // negative count would otherwise fail as a negative array size.
                int n = in.readInt();
                if (n < 0 || n > 50_000) {
                    throw new IOException("bad quad count " + n + " for " + name);
                }
                float[] q = new float[n * STRIDE];
                for (int i = 0; i < n; i++) {
                    // The glow flag is stored as one byte and widened to float; the other 23
                    // values are floats.
                    q[i * STRIDE] = in.readByte();
                    for (int v = 1; v < STRIDE; v++) q[i * STRIDE + v] = in.readFloat();
                }
                // The name is matched only after its quads are read, so an unknown name aborts the
                // load; a repeated name overwrites the earlier array.
                int index = Arrays.asList(HulkbusterModel.BONES).indexOf(name);
                if (index < 0) throw new IOException("unknown bone " + name);
                out[index] = q;
            }
            // Bones left out get an empty array, so the draw loops run zero times for them.
            for (int b = 0; b < out.length; b++) if (out[b] == null) out[b] = new float[0];
            return out;
        }
    }

    /// Walk the skeleton, emitting every visible bone's quads. The
    /// position is pushed by `push` pixels along each quad's stored
    /// normal.
    static void render(
        PoseStack pose,
        ModelPart root,
        ModelPart[] bones,
        VertexConsumer vc,
        int light,
        int overlay,
        boolean glowOnly,
        float push
    ) {
        float[][] d = data();
        if (d == null || !root.visible) return;
        pose.pushPose();
        // The root transform is applied once, and each top-level bone nests its own transform
        // inside it.
        root.translateAndRotate(pose);
        for (int bone : TOP) bone(pose, bones, bone, d, vc, light, overlay, glowOnly, push);
        pose.popPose();
    }

    /**
     * A scratch vector shared by both draw paths; its components are copied into locals right
     * after each transformNormal, before it is reused.
     */
    private static final Vector3f NORMAL = new Vector3f();

    /// Like [#render], but every quad of a bone takes that bone's colour
    /// from `argb`.
    static void renderTinted(
        PoseStack pose, ModelPart root, ModelPart[] bones, VertexConsumer vc, int light, int overlay, int[] argb
    ) {
        float[][] d = data();
        if (d == null || !root.visible) return;
        pose.pushPose();
        root.translateAndRotate(pose);
        for (int bone : TOP) tinted(pose, bones, bone, d, vc, light, overlay, argb);
        pose.popPose();
    }

    private static void tinted(
        PoseStack pose, ModelPart[] bones, int bone, float[][] d, VertexConsumer vc, int light, int overlay, int[] argb
    ) {
        ModelPart part = bones[bone];
        // Returning here also skips the children, because they are only visited inside this call.
        if (!part.visible) return;
        pose.pushPose();
        part.translateAndRotate(pose);
        PoseStack.Pose p = pose.last();
        float[] q = d[bone];
        // Both `argb` and `bones` are indexed in BONES order.
        int colour = argb[bone];
        for (int o = 0; o < q.length; o += STRIDE) {
            // The normal is transformed once per quad and shared by its four vertices.
            var n = p.transformNormal(q[o + 1], q[o + 2], q[o + 3], NORMAL);
            float nx = n.x;
            float ny = n.y;
            float nz = n.z;
            for (int c = 0; c < 4; c++) {
                // Vertex c starts at offset 4 + 5c; for c = 3 that is 19, and v sits at 23, the
                // quad's last float.
                int k = o + 4 + c * 5;
                // Positions are stored in pixels and divided by 16 into block units.
                vc.addVertex(p, q[k] / 16f, q[k + 1] / 16f, q[k + 2] / 16f)
                    .setColor(colour)
                    .setUv(q[k + 3], q[k + 4])
                    .setOverlay(overlay)
                    .setLight(light)
                    .setNormal(nx, ny, nz);
            }
        }
        // Children draw while this bone's transform is still pushed, so a forearm or shin follows
        // its parent's pose.
        for (int child : CHILDREN[bone]) tinted(pose, bones, child, d, vc, light, overlay, argb);
        pose.popPose();
    }

    private static void bone(
        PoseStack pose,
        ModelPart[] bones,
        int bone,
        float[][] d,
        VertexConsumer vc,
        int light,
        int overlay,
        boolean glowOnly,
        float push
    ) {
        ModelPart part = bones[bone];
        if (!part.visible) return;
        pose.pushPose();
        part.translateAndRotate(pose);
        quads(pose.last(), d[bone], vc, light, overlay, glowOnly, push);
        for (int child : CHILDREN[bone]) bone(pose, bones, child, d, vc, light, overlay, glowOnly, push);
        pose.popPose();
    }

    private static void quads(
        PoseStack.Pose p, float[] q, VertexConsumer vc, int light, int overlay, boolean glowOnly, float push
    ) {
        for (int o = 0; o < q.length; o += STRIDE) {
            // Each quad: a glow flag, the normal, then four vertices of
            // (x, y, z, u, v). Only flagged quads are drawn in the glow pass.
            float lamp = q[o];
            if (glowOnly && lamp == 0) continue;
            float nx = q[o + 1];
            float ny = q[o + 2];
            float nz = q[o + 3];
            // The push is applied in bone-local pixels using the stored, untransformed normal;
            // push 0.5 with normal (0, 0, 1) moves z by 0.5 px, which is 1/32 block.
            float dx = nx * push;
            float dy = ny * push;
            float dz = nz * push;
            var n = p.transformNormal(nx, ny, nz, NORMAL);
            float lnx = n.x;
            float lny = n.y;
            float lnz = n.z;
            for (int c = 0; c < 4; c++) {
                int k = o + 4 + c * 5;
                // The colour is opaque white, so the texture and light alone shade the quad.
                vc.addVertex(p, (q[k] + dx) / 16f, (q[k + 1] + dy) / 16f, (q[k + 2] + dz) / 16f)
                    .setColor(0xFFFFFFFF)
                    .setUv(q[k + 3], q[k + 4])
                    .setOverlay(overlay)
                    .setLight(light)
                    .setNormal(lnx, lny, lnz);
            }
        }
    }
}
