/*
 * Turns abstract vertices from the FX geometry into real buffer vertices, shifted by a fixed
 * origin, given a constant light value and colored from a packed RGB and an alpha scaled by a
 * gain. It also holds the sheet textures, maps palette indices, element colors and tornado
 * elements to them, and picks the render type per texture. The cloud sheet uses the plain decal
 * with real alpha; every other sheet uses the glow decal, where alpha is folded into the color.
 * The batches in TrialFxArena create one instance per sheet through of and replay stored quads
 * into it.
 */
package com.melmelix.asgard.trial.fx.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.asgard.trial.fx.ElementalTornadoEntity;
import com.melmelix.asgard.trial.fx.FxGeom;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The arena's quad sink: positions offset by an origin, tinted through
 * {@link ModRenderTypes#glowDecal} (color scaled by alpha), except the
 * cloud sheet, which uses the translucent decal with real alpha.
 */
public final class FxDraw implements FxGeom.Sink {
    public static final ResourceLocation FIRE = MelmeLixMod.id("textures/entity/trial/fx/funnel_fire.png");
    public static final ResourceLocation FROST = MelmeLixMod.id("textures/entity/trial/fx/funnel_frost.png");
    public static final ResourceLocation VOLT = MelmeLixMod.id("textures/entity/trial/fx/funnel_lightning.png");
    public static final ResourceLocation STORM = MelmeLixMod.id("textures/entity/trial/fx/funnel_storm.png");
    public static final ResourceLocation BOLT = MelmeLixMod.id("textures/entity/trial/fx/bolt.png");
    public static final ResourceLocation CRYSTAL = MelmeLixMod.id("textures/entity/trial/fx/crystal.png");
    public static final ResourceLocation SHARD = MelmeLixMod.id("textures/entity/trial/fx/shard.png");
    public static final ResourceLocation CRACK = MelmeLixMod.id("textures/entity/trial/fx/crack.png");
    public static final ResourceLocation CLOUD = MelmeLixMod.id("textures/entity/trial/fx/cloud.png");

    private final PoseStack.Pose pose;
    private final VertexConsumer vc;
    private final double ox, oy, oz;
    private final float gain;
    private final boolean translucent;

    public FxDraw(PoseStack.Pose pose, VertexConsumer vc,
                  double ox, double oy, double oz, float gain, boolean translucent) {
        this.pose = pose;
        this.vc = vc;
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        this.gain = gain;
        this.translucent = translucent;
    }

    /**
     * The decal sink for {@code tex}: translucent cloud, glowing sheets.
     */
    public static FxDraw of(PoseStack pose, MultiBufferSource buffers,
                            ResourceLocation tex, double ox, double oy, double oz, float gain) {
        // Translucent mode is chosen by reference equality with the CLOUD constant, so it holds
        // for textures obtained from texture or sheet, not for an equal location built elsewhere.
        return new FxDraw(pose.last(), buffers.getBuffer(type(tex)), ox, oy, oz, gain, tex == CLOUD);
    }

    public static RenderType type(ResourceLocation tex) {
        return tex == CLOUD ? ModRenderTypes.decal(tex) : ModRenderTypes.glowDecal(tex);
    }

    @Override
    public void v(double x, double y, double z, float u, float v, int rgb, float a) {
        // Negative alpha counts as zero. Example: rgb 0x804020, a 0.5, gain 1 gives k 0.5. Glow
        // mode then yields about 0.25, 0.13, 0.06 with alpha 1; translucent mode yields about 0.5,
        // 0.25, 0.13 with alpha 0.5.
        float k = Math.max(0F, a) * gain;
        float r, g, b, al;
        if (translucent) {
            r = ((rgb >> 16) & 0xFF) / 255F;
            g = ((rgb >> 8) & 0xFF) / 255F;
            b = (rgb & 0xFF) / 255F;
            al = Math.min(1F, k);
        } else {
            r = Math.min(1F, ((rgb >> 16) & 0xFF) / 255F * k);
            g = Math.min(1F, ((rgb >> 8) & 0xFF) / 255F * k);
            b = Math.min(1F, (rgb & 0xFF) / 255F * k);
            al = 1F;
        }
        // The origin is subtracted in double before the float cast. The batches pass an origin of
        // zero because their stored positions are already relative.
        vc.addVertex(pose, (float) (x - ox), (float) (y - oy), (float) (z - oz))
                .setColor(r, g, b, al)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0x00F000F0)
                .setNormal(pose, 0F, 1F, 0F);
    }

    /**
     * The sheet a palette index names; other indices pick a funnel sheet
     * by color.
     */
    public static ResourceLocation texture(int sheet, int color) {
        return switch (sheet) {
            case 1 -> BOLT;
            case 2 -> CRYSTAL;
            case 3 -> SHARD;
            case 4 -> CRACK;
            case 5 -> FIRE;
            case 6 -> FROST;
            case 7 -> VOLT;
            case 8 -> STORM;
            case 9 -> CLOUD;
            // Index 0, negative indices and indices above 9 fall back to a sheet picked from the
            // color.
            default -> FxDraw.sheet(color);
        };
    }

    /**
     * The funnel sheet an element color calls for, storm for any other color.
     */
    public static ResourceLocation sheet(int color) {
        // These are exact integer matches only; a color differing in any bit, including set bits
        // above the low 24, falls through to STORM.
        if (color == 16747056 || color == 16747040) {
            return FIRE;
        }
        if (color == 10280191) {
            return FROST;
        }
        if (color == 13144319) {
            return VOLT;
        }
        return STORM;
    }

    /**
     * The funnel sheet of a tornado entity by its live element.
     */
    public static ResourceLocation sheet(ElementalTornadoEntity e) {
        // Elements 1 to 3 map to fire, frost and volt; any other value, including 0, gives storm.
        return switch (e.element()) {
            case 1 -> FIRE;
            case 2 -> FROST;
            case 3 -> VOLT;
            default -> STORM;
        };
    }

    /**
     * Ring resolution: halved (at least 6) in low-performance mode.
     */
    public static int segs(int full) {
        // Example: 32 becomes 16, while 10 becomes 6 rather than 5; in low mode, values below 6
        // are raised to 6.
        return LowPerf.on() ? Math.max(6, full / 2) : full;
    }
}
