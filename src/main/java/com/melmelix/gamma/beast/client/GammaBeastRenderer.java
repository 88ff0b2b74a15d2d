package com.melmelix.gamma.beast.client;

import com.melmelix.client.ShaderCompat;
import com.melmelix.gamma.beast.GammaBeastEntity;
import com.melmelix.gamma.client.GammaBruteModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Gamma Form beast renderer: a pure driver for the beast model. Every pose
 * decision is the animation core's.
 */
public class GammaBeastRenderer extends EntityRenderer<GammaBeastEntity> {
	private static final int FULL_BRIGHT = 0xF000F0;
	private final GammaBruteModel model;

	public GammaBeastRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.model = new GammaBruteModel(context.bakeLayer(GammaBruteModel.LAYER));
		this.shadowRadius = 1.1f;
	}

	@Override
	public void render(GammaBeastEntity entity, float yaw, float pt, PoseStack pose,
			MultiBufferSource buffers, int packedLight) {
		// Poses the shared model for this entity right before drawing; the model instance is
		// reused across all beasts.
		BeastClient.animate(entity, pt, model);
		float scale = BeastClient.renderScale(entity, pt);
		pose.pushPose();
		// Body yaw, not entity yaw: the animator turns the head relative to
		// the body.
		float bodyYaw = Mth.rotLerp(pt, entity.yBodyRotO, entity.yBodyRot);
		// 180 - yaw turns model space (facing -Z) to the entity's heading.
		pose.mulPose(Axis.YP.rotationDegrees(180f - bodyYaw));
		pose.scale(scale, scale, scale);
		// Flips the model upside down into standard entity model space, where Y points down.
		pose.scale(-1, -1, 1);
		// Just over 1.5 blocks upward so the flipped model's feet sit on the ground rather than
		// sinking slightly.
		pose.translate(0, -1.501f, 0); // feet on the ground
		model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(GammaBruteModel.TEXTURE)),
				packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
		// Emissive eyes are skipped during a shader pack's shadow pass.
		if (!ShaderCompat.shadowPass()) {
			// Glow is a 0..1 level, packed below as a grey vertex tint on the eyes layer.
			int g = Mth.clamp((int) (BeastClient.glow(entity, pt) * 255), 0, 255);
			// Values of 2 or less are treated as dark and skip the extra draw.
			if (g > 2) {
				int glow = 0xFF000000 | (g << 16) | (g << 8) | g;
				model.renderToBuffer(pose, buffers.getBuffer(RenderType.eyes(GammaBruteModel.GLOW)),
						FULL_BRIGHT, OverlayTexture.NO_OVERLAY, glow);
			}
		}
		pose.popPose();
		// Called after popPose so shadow and name handling use the unscaled, unrotated pose.
		super.render(entity, yaw, pt, pose, buffers, packedLight);
	}

	@Override
	protected boolean shouldShowName(GammaBeastEntity entity) {
		return false;
	}

	@Override
	public ResourceLocation getTextureLocation(GammaBeastEntity entity) {
		return GammaBruteModel.TEXTURE;
	}
}
