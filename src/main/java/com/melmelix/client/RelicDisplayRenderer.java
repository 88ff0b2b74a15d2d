/*
 * Draws a relic display entity as boxes on a shared stone plinth, built in pixel units over a
 * texture chosen by the entity's relic. The body is drawn inside a turn by the entity's yaw and a
 * 1/16 scale. Both are undone before the glow pass, which places a camera-facing full-bright halo
 * in block units above some relics. During the shader shadow pass the glow is skipped, and with
 * LowPerf on the pulse is frozen.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.world.asgard.relic.RelicDisplayEntity;
import com.melmelix.world.asgard.relic.RelicDisplayEntity.Relic;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Asgard's relics in the vault, box-built in 1/16-block units over the relic's own texture,
 * with a full-bright part where the relic glows (the Warlock's Eye, the Eternal Flame, the
 * Tablet's runes). {@link #box} is shared with the museum's specimen stands.
 */
public class RelicDisplayRenderer extends EntityRenderer<RelicDisplayEntity> {

    /**
     * One pixel as a fraction of a block, so box coordinates are in pixels: the plinth's -10 to 10
     * spans 1.25 blocks.
     */
    private static final float PX = 0.0625f;
    private static final float[] WHITE = {1, 1, 1, 1};
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");
    /**
     * Texture locations are filled lazily, one per relic, by texture().
     */
    private static final Map<Relic, ResourceLocation> TEXTURES = new EnumMap<>(Relic.class);

    public RelicDisplayRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.6f;
    }

    /**
     * The path is built from the relic's key on first use and reused on every later frame.
     */
    private static ResourceLocation texture(Relic relic) {
        return TEXTURES.computeIfAbsent(relic, r -> MelmeLixMod.id("textures/entity/relic/" + r.key() + ".png"));
    }

    @Override
    public ResourceLocation getTextureLocation(RelicDisplayEntity e) {
        return texture(e.relic());
    }

    /** An axis-aligned box in the current pose's units, the texture whole on each face. */
    public static void box(VertexConsumer vc, PoseStack pose, float x0, float y0, float z0,
                           float x1, float y1, float z1, float[] rgba, int light) {
        // No overlay is passed, so the boxes never take the red hurt tint.
        FxDraw.box(vc, pose.last(), x0, y0, z0, x1, y1, z1, rgba, light, OverlayTexture.NO_OVERLAY);
    }

    @Override
    public void render(RelicDisplayEntity e, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        Relic relic = e.relic();
        // A frozen time of 0 leaves the glow pulse fixed at 0.8.
        float t = LowPerf.on() ? 0f : e.tickCount + partialTick;
        boolean shadow = ShaderCompat.shadowPass();
        pose.pushPose();
        // The yaw is negated so the relic turns with the entity.
        pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
        // The second push keeps the pixel scale separate, so both can be popped before the glow.
        pose.pushPose();
        pose.scale(PX, PX, PX);
        // All boxes of one relic share this single cutout buffer, and no culling means faces are
        // drawn from either side.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(texture(relic)));
        // Every relic stands on the same stone plinth, 4 px tall.
        box(vc, pose, -10, 0, -8, 10, 4, 8, WHITE, light);
        switch (relic) {
            case WARLOCKS_EYE -> {
                // A stone frame holding the eye between two uprights.
                box(vc, pose, -16, 4, -3, -12, 34, 3, WHITE, light);
                box(vc, pose, 12, 4, -3, 16, 34, 3, WHITE, light);
                box(vc, pose, -16, 34, -3, 16, 37, 3, WHITE, light);
            }
            case TUNING_FORK -> {
                // A 3 px stem up to 24 px, a crossbar, then two tines rising to 46 px.
                box(vc, pose, -1.5f, 4, -1.5f, 1.5f, 24, 1.5f, WHITE, light);
                box(vc, pose, -8, 24, -1.5f, 8, 27, 1.5f, WHITE, light);
                box(vc, pose, -8, 27, -1.5f, -5, 46, 1.5f, WHITE, light);
                box(vc, pose, 5, 27, -1.5f, 8, 46, 1.5f, WHITE, light);
            }
            case CASKET_OF_ANCIENT_WINTERS -> {
                box(vc, pose, -1.5f, 4, -1.5f, 1.5f, 16, 1.5f, WHITE, light);
                box(vc, pose, -8, 16, -6, 8, 28, 6, WHITE, light);
                box(vc, pose, -6, 28, -4, 6, 30, 4, WHITE, light);
            }
            // A single slab 24 px wide, 50 px tall and 4 px thick.
            case TABLET_OF_LIFE_AND_TIME -> box(vc, pose, -12, 4, -2, 12, 54, 2, WHITE, light);
            case CROWN_OF_SURTUR -> {
                // A broad horned crown on a low cushion.
                box(vc, pose, -14, 4, -10, 14, 12, 10, WHITE, light);
                // Two horns on either side of the cushion, each rising from 12 to 40 px.
                box(vc, pose, -22, 12, -4, -14, 40, 4, WHITE, light);
                box(vc, pose, 14, 12, -4, 22, 40, 4, WHITE, light);
            }
            case ETERNAL_FLAME -> {
                // A brazier on a column.
                box(vc, pose, -3, 4, -3, 3, 18, 3, WHITE, light);
                // The bowl spans 18 px square on the 6 px column, topping out at 23 px.
                box(vc, pose, -9, 18, -9, 9, 23, 9, WHITE, light);
            }
            case GAUNTLET_REPLICA -> {
                box(vc, pose, -4, 4, -3, 4, 16, 3, WHITE, light);
                box(vc, pose, -4, 16, -2, 4, 24, 2, WHITE, light);
            }
        }
        // Both the scale and the turn are popped here, so the halo heights below are in blocks
        // from the entity's origin.
        pose.popPose();
        pose.popPose();
        // The glow faces the camera, so it is drawn outside the relic's turn.
        if (!shadow) glow(relic, pose, buffers, t);
        // The superclass call adds the vanilla extras such as the name tag.
        super.render(e, yaw, partialTick, pose, buffers, light);
    }

    /** The glowing part of a relic, drawn full bright. */
    private void glow(Relic relic, PoseStack pose, MultiBufferSource buffers, float t) {
        // The pulse swings between 0.6 and 1.0 around 0.8, and it scales each halo's size.
        float pulse = 0.8f + 0.2f * Mth.sin(t * 0.1f);
        switch (relic) {
            // 1.55 blocks is about 25 px, between the frame's uprights; the flame's 1.75 (28 px)
            // sits above its 23 px brazier.
            case WARLOCKS_EYE -> halo(pose, buffers, 1.55f, 0.7f * pulse, new float[]{0.95f, 0.75f, 0.25f, 1f});
            case ETERNAL_FLAME -> halo(pose, buffers, 1.75f, 0.9f * pulse, new float[]{1f, 0.55f, 0.15f, 1f});
            case TABLET_OF_LIFE_AND_TIME -> halo(pose, buffers, 2.2f, 0.6f * pulse, new float[]{0.45f, 0.8f, 1f, 1f});
            case CASKET_OF_ANCIENT_WINTERS -> halo(pose, buffers, 1.45f, 0.55f * pulse, new float[]{0.6f, 0.85f, 1f, 1f});
            // The tuning fork, crown and gauntlet have no glow.
            default -> { }
        }
    }

    private void halo(PoseStack pose, MultiBufferSource buffers, float y, float size, float[] rgba) {
        pose.pushPose();
        pose.translate(0, y, 0);
        // Applying the camera orientation after the lift turns the quad to face the viewer.
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        // The eyes render type with full-bright light keeps the halo lit in darkness.
        FxDraw.quad(buffers.getBuffer(RenderType.eyes(GLOW)), pose.last(), size, rgba, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }
}
