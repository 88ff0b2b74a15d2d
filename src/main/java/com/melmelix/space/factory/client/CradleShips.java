package com.melmelix.space.factory.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.space.factory.BuildPlan;
import com.melmelix.space.factory.MeshParts;
import com.melmelix.space.factory.ShipBlueprint;
import com.melmelix.space.ship.ShipTier;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;

/**
 * The cradle hulls' meshes ({@code ships/<tier>.mesh}). Parsed once, shared by every cradle.
 */
public final class CradleShips {

    private static final Logger LOGGER = LogUtils.getLogger();

    // Empty value = already looked up and there is no mesh.
    private static final Map<ShipBlueprint, Optional<MeshParts>> CACHE = new HashMap<>();
    // Build plan per blueprint, made on first use.
    private static final Map<ShipBlueprint, BuildPlan> PLANS = new HashMap<>();

    private CradleShips() {}

    /** {@code null} when there is no mesh to show - t1 or a missing or mismatched file. */
    public static MeshParts parts(ShipBlueprint bp) {
        // T1 never has a mesh, so it is neither loaded nor cached.
        if (bp == null || bp.tier() == ShipTier.T1) return null;
        synchronized (CACHE) {
            // A failed load is stored as an empty Optional, so a missing or broken file is looked
            // up and logged only once, not on every frame.
            return CACHE.computeIfAbsent(bp, b -> Optional.ofNullable(load(b))).orElse(null);
        }
    }

    /** {@code null} alongside {@link #parts}. */
    public static BuildPlan plan(ShipBlueprint bp) {
        MeshParts m = parts(bp);
        if (m == null) return null;
        synchronized (PLANS) {
            // The plan is built from the mesh and the stage names on first use and cached per
            // blueprint; it follows parts, so a blueprint without a mesh never gets a plan.
            return PLANS.computeIfAbsent(bp, b -> {
                String[] names = new String[b.stageCount()];
                for (int s = 0; s < names.length; s++) names[s] = b.stage(s).name();
                return BuildPlan.cradle(names, m);
            });
        }
    }

    private static MeshParts load(ShipBlueprint bp) {
        // The path comes from the tier id alone, so blueprints of the same tier share one file.
        ResourceLocation rl = MelmeLixMod.id("ships/" + bp.tier().id() + ".mesh");
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(rl);
            if (res.isEmpty()) { LOGGER.error("ship mesh {} is missing", rl); return null; }
            try (InputStream in = res.get().open()) {
                // The stage count is passed so that the reader can refuse a mesh built for a
                // different number of stages; null means it was refused.
                MeshParts m = MeshParts.read(in, bp.stageCount());
                if (m == null) LOGGER.error("ship mesh {} isn't one", rl);
                return m;
            }
        } catch (IOException | RuntimeException e) {
            // A broken mesh file is logged and shows nothing.
            LOGGER.error("ship mesh {} couldn't be read", rl, e);
            return null;
        }
    }

    /**
     * Draws the built parts in their materials and the unbuilt ones as a glowing outline, the
     * part being worked brighter than the rest.
     */
    public static void draw(ShipBlueprint bp, PoseStack pose, MultiBufferSource buffer, int light,
                            int done, int cur, float t, boolean complete) {
        MeshParts m = parts(bp);
        if (m == null) return;
        ResourceLocation tex = MelmeLixMod.id("textures/entity/ship/" + bp.tier().id() + ".png");
        PoseStack.Pose p = pose.last();
        final boolean shadow = ShaderCompat.shadowPass();
        // Oscillates between 0.7 and 1.0; t=0 gives 0.85, so the outline alpha is 127 for the
        // current part and 39 for the rest.
        float flicker = 0.85F + 0.15F * (float) Math.sin(t * 0.7F);
        int bright = (int) (150 * flicker) << 24 | 0x9FE8FF;
        int faint = (int) (46 * flicker) << 24 | 0x4FA8FF;
        // One pass per render type; a shadow pass only draws the cutout one.
        for (int pass = 0; pass < 4; pass++) {
            // In a shader shadow pass only the opaque cutout pass runs, so translucent layers and
            // outlines cast no shadow.
            if (pass > 0 && shadow) break;
            for (int q = 0; q < m.quads; q++) {
                int s = m.stage[q];
                // A part counts as built once its stage is past done, or it is earlier in the
                // current stage than cur; complete shows every part as built.
                boolean built = complete || s < done || (s == done && m.part[q] < cur);
                int layer = m.layer[q];
                // Layers 0, 3 and 4 are all drawn as cutout, layer 2 as emissive at full
                // brightness, and layer 1 as translucent with world light.
                if (pass == 0 && built && (layer == 0 || layer == 3 || layer == 4))
                    quad(p, buffer.getBuffer(RenderType.entityCutoutNoCull(tex)), m, q, -1, light);
                else if (pass == 1 && built && layer == 2)
                    quad(p, buffer.getBuffer(RenderType.entityTranslucentEmissive(tex)), m, q, -1, LightTexture.FULL_BRIGHT);
                else if (pass == 2 && built && layer == 1)
                    quad(p, buffer.getBuffer(RenderType.entityTranslucent(tex)), m, q, -1, light);
                else if (pass == 3 && !built) {
                    // Only the part now being worked gets the bright outline colour.
                    boolean now = s == done && m.part[q] == cur;
                    quad(p, buffer.getBuffer(RenderType.entityTranslucentEmissive(tex)), m,
                         q, now ? bright : faint, LightTexture.FULL_BRIGHT);
                }
            }
        }
    }

    // Quad layout in m.data: 23 floats - the normal, then four corners of position and uv.
    private static void quad(PoseStack.Pose p, VertexConsumer vc, MeshParts m, int q,
                             int colour, int light) {
        // Each quad takes 23 floats: 3 for the normal and 4 corners of 5 floats (x, y, z, u, v),
        // so corner c starts at o + 3 + c*5.
        int o = q * 23;
        float nx = -m.data[o], ny = m.data[o + 1], nz = m.data[o + 2]; // x is mirrored
        float feet = 0.5f; // centered on the bay's grid center
        // Because x is mirrored, the winding flips; walking the corners in reverse keeps the faces
        // facing outward.
        for (int c = 3; c >= 0; c--) { // corners in reverse order
            int k = o + 3 + c * 5;
            vc.addVertex(p, 0.5f - m.data[k], feet + m.data[k + 1], 0.5f + m.data[k + 2])
              .setColor(colour).setUv(m.data[k + 3], m.data[k + 4])
              .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
              .setNormal(p, nx, ny, nz);
        }
    }
}
