package com.melmelix.space.ship.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.space.ship.ShipTier;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * A per-tier hull mesh, loaded once from the resource pack
 * (ships/<tier>.mesh) and drawn quad by quad with the tier's texture.
 *
 * File layout:
 *   header: int magic "SHIP", int version 1, two unused ints,
 *           int quad_count
 *   per quad: u8 layer, u8 stage, then 23 floats: the normal {x,y,z}
 *   followed by 4 x {x,y,z,u,v}.
 */
public final class ShipMesh {

    public static final int HULL  = 0;
    public static final int GLASS = 1;
    public static final int GLOW  = 2;
    public static final int GEAR  = 3;
    /**
     * Layer values match the u8 layer byte of each quad in the mesh file.
     */
    public static final int RAMP  = 4; // rotated about its hinge when opened

    private static final Map<ShipTier, ShipMesh> CACHE = new EnumMap<>(ShipTier.class);
    private static final Logger LOGGER = LogUtils.getLogger();

    public final ShipTier tier;
    public final ResourceLocation texture;

    private final int quads;
    private final byte[] layer;
    private final byte[] stage;
    /**
     * Per quad: 3 normal floats, then 4 corners of 5 floats (x, y, z, u, v); offset o + 3 + c * 5
     * is corner c.
     */
    private final float[] data; // 23 per quad

    /** Gear drop distance: the highest gear-layer vertex Y minus 0.1, at
     *  least 0.2. The renderer lowers gear-layer quads by
     *  (1 - gear) * gearTravel. */
    public final float gearTravel;
    /** {x, y, z, radius} of each glow quad facing backwards (normal z below
     *  -0.9) whose radius exceeds 0.15. */
    public final List<float[]> nozzles = new ArrayList<>();

    // Ramp hinge: the ramp's lowest Y and largest Z; the open angle makes
    // the ramp's bottom reach Y = 0.
    private final float rampY;
    private final float rampZ;
    private final float rampAngle;

    private ShipMesh(ShipTier tier, int quads, byte[] layer, byte[] stage, float[] data) {
        this.tier = tier;
        this.texture = MelmeLixMod.id("textures/entity/ship/" + tier.id() + ".png");
        this.quads = quads;
        this.layer = layer;
        this.stage = stage;
        this.data = data;
        float g = 0.0f;
        // Sentinels: with no ramp quads rMaxY stays below rMinY and the hinge falls to the else
        // branch.
        float rMinY = Float.MAX_VALUE, rMaxY = -Float.MAX_VALUE, rMaxZ = -Float.MAX_VALUE;
        for (int q = 0; q < quads; q++) {
            int o = q * 23;
            if (layer[q] == RAMP) {
                for (int c = 0; c < 4; c++) {
                    rMinY = Math.min(rMinY, data[o + 3 + c * 5 + 1]);
                    rMaxY = Math.max(rMaxY, data[o + 3 + c * 5 + 1]);
                    rMaxZ = Math.max(rMaxZ, data[o + 3 + c * 5 + 2]);
                }
            }
            if (layer[q] == GEAR) {
                // g starts at 0, so a mesh without gear quads gets the 0.2 minimum travel.
                for (int c = 0; c < 4; c++) g = Math.max(g, data[o + 3 + c * 5 + 1]);
            }
            if (layer[q] != GLOW) continue;
            // Only glow quads whose normal points backwards; the radius is
            // read off the quad's bounds.
            if (!(data[o + 2] < -0.9f)) continue;
            float cx = 0.0f, cy = 0.0f, cz = 0.0f;
            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
            float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (int c = 0; c < 4; c++) {
                float x = data[o + 3 + c * 5], y = data[o + 3 + c * 5 + 1], z = data[o + 3 + c * 5 + 2];
                cx += x / 4f; cy += y / 4f; cz += z / 4f;
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minY = Math.min(minY, y); maxY = Math.max(maxY, y);
            }
            // Half the smaller of the X and Y extents; a 0.4 by 0.6 nozzle gets radius 0.2.
            float r = Math.min(maxX - minX, maxY - minY) * 0.5f;
            if (r > 0.15f) nozzles.add(new float[] { cx, cy, cz, r });
        }
        this.gearTravel = Math.max(0.2f, g - 0.1f);
        if (rMaxY > rMinY) {
            this.rampY = rMinY;
            this.rampZ = rMaxZ;
            // Cosine of the angle that lowers the ramp's free end to Y = 0; the 0.1 floor keeps a
            // flat ramp from dividing by almost zero.
            float c = -rMinY / Math.max(0.1f, rMaxY - rMinY);
            // Clamped to -1..1 so acos never returns NaN when the ramp can't reach the ground.
            this.rampAngle = (float) Math.acos(Math.max(-1.0f, Math.min(1.0f, c)));
        } else {
            this.rampAngle = 0.0f;
            this.rampZ = 0.0f;
            this.rampY = 0.0f;
        }
    }

    /** Lazy load; null for T1 or if the mesh couldn't be read. */
    public static ShipMesh get(ShipTier tier) {
        if (tier == ShipTier.T1) return null;
        synchronized (CACHE) {
            // containsKey, not a null check, because failed tiers are stored as null and must not
            // reload.
            if (CACHE.containsKey(tier)) return CACHE.get(tier);
            ShipMesh m = null;
            try {
                m = load(tier);
            } catch (IOException | RuntimeException ex) {
                LOGGER.error("ship mesh {} couldn't be read", tier.id(), ex);
            }
            CACHE.put(tier, m); // cache failures too: one parse, one error line
            return m;
        }
    }

    private static ShipMesh load(ShipTier tier) throws IOException {
        ResourceLocation rl = MelmeLixMod.id("ships/" + tier.id() + ".mesh");
        Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(rl);
        if (res.isEmpty()) throw new IOException("missing " + rl);
        try (InputStream raw = res.get().open(); DataInputStream in = new DataInputStream(raw)) {
            if (in.readInt() != 0x53484950 /* "SHIP" */
                    || in.readInt() != 1) {
                throw new IOException("bad header in " + rl);
            }
            in.readInt(); // unused
            in.readInt(); // unused
            int n = in.readInt();
            // Bounds the allocation: at most 100,000 quads, 2.3 million floats.
            if (n < 0 || n > 100_000) throw new IOException("bad quad count " + n);
            byte[] layer = new byte[n];
            byte[] stage = new byte[n];
            float[] data = new float[n * 23];
            for (int q = 0; q < n; q++) {
                layer[q] = in.readByte();
                stage[q] = in.readByte();
                // DataInputStream reads big-endian, so the file must be written that way too.
                for (int k = 0; k < 23; k++) data[q * 23 + k] = in.readFloat();
            }
            return new ShipMesh(tier, n, layer, stage, data);
        }
    }

    /** Draws with the ramp closed. */
    public void draw(PoseStack pose, MultiBufferSource buffers,
                     float pivot, int light, int overlay, float gear, boolean powered, int stages) {
        draw(pose, buffers, pivot, light, overlay, gear, powered, stages, 0.0f);
    }

    /** stages < 0 draws all stages, otherwise only quads of lower stages.
     *  The gear layer is lowered by (1 - gear) * gearTravel and hidden at
     *  gear <= 0.02; ramp 0..1 opens the ramp; glow is dimmed when not
     *  powered and skipped in the shadow pass. Vertex Y is shifted down by
     *  pivot. */
    public void draw(PoseStack pose, MultiBufferSource buffers,
                     float pivot, int light, int overlay, float gear, boolean powered,
                     int stages, float ramp) {
        PoseStack.Pose p = pose.last();
        float gearDy = -(1.0f - gear) * gearTravel;
        float down = Math.max(0.0f, Math.min(1.0f, ramp));
        // Smoothstep: at ramp 0.5 the angle is half of rampAngle, with zero speed at both ends.
        float rampA = rampAngle * down * down * (3.0f - 2.0f * down); // eased 0..1
        VertexConsumer hullBuf = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
        for (int q = 0; q < quads; q++) {
            if (layer[q] == RAMP) {
                // Ramp quads always go into the hull buffer, rotated, and are skipped by the later
                // passes.
                if (stages < 0 || stage[q] < stages) rampQuad(p, hullBuf, q, pivot, rampA, light, overlay);
                continue;
            }
            if ((layer[q] == HULL || layer[q] == GEAR && gear > 0.02f)
                    && (stages < 0 || stage[q] < stages)) {
                quad(p, hullBuf, q, pivot, layer[q] == GEAR ? gearDy : 0.0f, 0xFFFFFFFF, light, overlay);
            }
        }
        if (!ShaderCompat.shadowPass()) {
            VertexConsumer glow = buffers.getBuffer(RenderType.entityTranslucentEmissive(texture));
            // Unpowered glow is drawn in a fixed dark tint rather than hidden.
            int c = powered ? 0xFFFFFFFF : 0xFF404850;
            for (int q = 0; q < quads; q++) {
                if (layer[q] != GLOW || stages >= 0 && stage[q] >= stages) continue;
                // Full-bright light so glow ignores world lighting.
                quad(p, glow, q, pivot, 0.0f, c, 0xF000F0, OverlayTexture.NO_OVERLAY);
            }
        }
        VertexConsumer glass = buffers.getBuffer(RenderType.entityTranslucent(texture));
        for (int q = 0; q < quads; q++) {
            if (layer[q] != GLASS || stages >= 0 && stage[q] >= stages) continue;
            quad(p, glass, q, pivot, 0.0f, 0xFFFFFFFF, light, OverlayTexture.NO_OVERLAY);
        }
    }

    /** All layers in one colour, translucent emissive at full brightness. */
    public void drawHologram(PoseStack pose, MultiBufferSource buffers,
                             float pivot, int argb, int stages) {
        PoseStack.Pose p = pose.last();
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(texture));
        for (int q = 0; q < quads; q++) {
            if (stages >= 0 && stage[q] >= stages) continue;
            quad(p, vc, q, pivot, 0.0f, argb, 0xF000F0, OverlayTexture.NO_OVERLAY);
        }
    }

    /** Draws the tier's mesh turned 180 degrees about Y, either as a
     *  hologram or fully built. Returns false when the tier has no mesh. */
    public static boolean drawForFactory(ShipTier tier, PoseStack pose,
            MultiBufferSource buffer, int light, int argb, boolean hologram) {
        ShipMesh mesh = ShipMesh.get(tier);
        if (mesh == null) return false;
        pose.pushPose();
        // Raising by pivotY and shifting vertices down by the same pivot leaves the mesh at its
        // file height.
        pose.translate(0.0f, tier.pivotY(), 0.0f);
        pose.mulPose(Axis.YP.rotationDegrees(180.0f));
        if (hologram) {
            mesh.drawHologram(pose, buffer, tier.pivotY(), argb, -1);
        } else {
            mesh.draw(pose, buffer, tier.pivotY(), light,
                OverlayTexture.NO_OVERLAY, 1.0f, true, -1);
        }
        pose.popPose();
        return true;
    }

    // Scratch vector for transformNormal.
    private static final Vector3f NORMAL = new Vector3f();

    private void quad(PoseStack.Pose p, VertexConsumer vc, int q,
                      float pivot, float dy, int colour, int light, int overlay) {
        int o = q * 23;
        // Mesh Z is flipped into render space.
        Vector3f n = p.transformNormal(data[o], data[o + 1], -data[o + 2], NORMAL);
        float nx = n.x, ny = n.y, nz = n.z;
        // Corners in reverse order: the Z flip mirrors the winding.
        for (int c = 3; c >= 0; c--) {
            int k = o + 3 + c * 5;
            vc.addVertex(p, data[k], data[k + 1] - pivot + dy, -data[k + 2])
              .setColor(colour).setUv(data[k + 3], data[k + 4])
              .setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
        }
    }

    /** A ramp quad rotated by angle a about the X-parallel hinge line at
     *  (rampY, rampZ). */
    private void rampQuad(PoseStack.Pose p, VertexConsumer vc, int q,
                          float pivot, float a, int light, int overlay) {
        int o = q * 23;
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        float ny0 = data[o + 1], nz0 = data[o + 2];
        // The rotated normal gets the same Z flip as in quad().
        Vector3f n = p.transformNormal(data[o], c * ny0 + s * nz0, -(-s * ny0 + c * nz0), NORMAL);
        float nx = n.x, ny = n.y, nz = n.z;
        for (int k3 = 3; k3 >= 0; k3--) {
            int k = o + 3 + k3 * 5;
            float dy = data[k + 1] - rampY, dz = data[k + 2] - rampZ;
            float y = rampY + c * dy + s * dz, z = rampZ - s * dy + c * dz;
            vc.addVertex(p, data[k], y - pivot, -z)
              .setColor(0xFFFFFFFF).setUv(data[k + 3], data[k + 4])
              .setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
        }
    }

    /** Highest stage present plus one. */
    public int stageCount() {
        int s = 0;
        // Bytes are signed, so stage values above 127 read as negative and are not counted.
        for (int q = 0; q < quads; q++) s = Math.max(s, stage[q] + 1);
        return s;
    }
}
