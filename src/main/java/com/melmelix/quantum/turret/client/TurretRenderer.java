package com.melmelix.quantum.turret.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.turret.ChronoTurretEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/**
 * The turret's skin and moving parts: three {@link TurretMesh} parts posed by the entity's
 * interpolated yaw and pitch, an emissive glow layer, and the {@link TurretFx} effects.
 */
final class TurretRenderer extends EntityRenderer<ChronoTurretEntity> {

    static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/chrono_turret.png");
    /** Emissive layer, drawn over the skin with the same layout. */
    static final ResourceLocation GLOW = MelmeLixMod.id("textures/entity/chrono_turret_glow.png");

    private final ModelPart base = TurretMesh.base();
    private final ModelPart head = TurretMesh.head();
    private final ModelPart barrel = TurretMesh.barrel();

    TurretRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 2.4f;
        this.shadowStrength = 0.6f;
    }

    @Override
    public ResourceLocation getTextureLocation(ChronoTurretEntity e) {
        return TEX;
    }

    @Override
    public void render(ChronoTurretEntity e, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // Mesh units are pixels, and parts turns s into blocks by dividing by 16, so a kind scale
        // of 1 gives a turret twice its pixel size.
        float s = e.kind().scale * 2f;
        // Interpolated aim pose; rotLerp takes the short arc.
        float bYaw = Mth.rotLerp(partial, e.yawO, e.yawC);
        float pitch = Mth.lerp(partial, e.pitchO, e.pitchC);
        boolean shadow = ShaderCompat.shadowPass();
        boolean pack = ShaderCompat.shaderPackOn();
        float glow = TurretFx.coreGlow(e, partial);
        int ov = OverlayTexture.NO_OVERLAY;
        // Under a shader pack the glow brightness goes into alpha; otherwise into the RGB channels.
        int gv = Mth.clamp((int) (glow * 255), 0, 255);
        int gcol = pack
                ? FastColor.ARGB32.color(gv, 255, 255, 255)
                : FastColor.ARGB32.color(255, gv, gv, gv);

        VertexConsumer skin = buffers.getBuffer(RenderType.entityCutoutNoCull(TEX));
        parts(pose, skin, s, bYaw, pitch, light, ov, false);

        // Glow and effects are skipped in the shadow pass so light-only geometry casts no shadow.
        if (!shadow) {
            VertexConsumer lum = buffers.getBuffer(pack
                    ? RenderType.entityTranslucentEmissive(GLOW)
                    : RenderType.eyes(GLOW));
            // The same poses and parts are drawn again so the glow texture lines up with the skin
            // pixel for pixel.
            parts(pose, lum, s, bYaw, pitch, gcol, ov, true);
            TurretFx.render(e, partial, pose, buffers, bYaw, pitch, pack);
        }
    }

    /** Poses base → head → barrel at the pixel pivots and draws all three parts. */
    private void parts(PoseStack pose, VertexConsumer vc, float s, float yaw, float pitch,
            int lightOrColor, int ov, boolean glow) {
        float u = s / 16f; // pixels → blocks
        pose.pushPose();
        part(pose, vc, base, s, lightOrColor, ov, glow);

        pose.translate(0, TurretMesh.HEAD_Y * u, 0);
        // The 180-degree offset turns the model's -z forward to face along the entity's yaw.
        pose.mulPose(Axis.YP.rotationDegrees(180f - yaw)); // head and barrel turn with the yaw
        part(pose, vc, head, s, lightOrColor, ov, glow);

        // The translate comes after the yaw rotation, so the barrel pivot moves with the head.
        pose.translate(0, TurretMesh.BARREL_Y * u, TurretMesh.BARREL_Z * u);
        pose.mulPose(Axis.XP.rotationDegrees(-pitch)); // barrel tilts with the pitch
        part(pose, vc, barrel, s, lightOrColor, ov, glow);
        pose.popPose();
    }

    /** Renders one part at scale {@code s}; glow parts take full light and the given colour. */
    private static void part(PoseStack pose, VertexConsumer vc, ModelPart part, float s,
            int lightOrColor, int ov, boolean glow) {
        pose.pushPose();
        // Flipping y turns the y-down model upright; push and pop keep the scale off the next
        // translate.
        pose.scale(s, -s, s); // model space is y-down
        if (glow) {
            part.render(pose, vc, LightTexture.FULL_BRIGHT, ov, lightOrColor);
        } else {
            part.render(pose, vc, lightOrColor, ov);
        }
        pose.popPose();
    }
}
