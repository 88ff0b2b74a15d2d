/*
 * Draws the suit case entity, coloured by DesignColours looked up from its design id (index 0
 * main, 1 accent). While the entity is in a scene and has an opener, the whole drawing goes to
 * CaseScene.draw, which also gets the opener's packed light. Otherwise the shared SuitCaseModel is
 * drawn closed, turned by the interpolated yaw.
 */
package com.melmelix.ironman.suitfx.deploy.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.suitfx.deploy.SuitCaseEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/** Draws the case on its own, or hands it to the opening scene while a player opens it. */
public class SuitCaseRenderer extends EntityRenderer<SuitCaseEntity>
{
	private static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/suit_case.png");
	private final SuitCaseModel model = new SuitCaseModel();

	public SuitCaseRenderer(EntityRendererProvider.Context context)
	{
		super(context);
		this.shadowRadius = 0.3f;
	}

	/**
	 * In a scene the case is drawn away from its bounding box, so it is only
	 * culled by distance there.
	 */
	@Override
	public boolean shouldRender(SuitCaseEntity entity, Frustum culler,
			double camX, double camY, double camZ)
	{
		// 4096 is 64 squared, so a case in a scene is drawn within 64 blocks of the camera, with
		// no frustum test.
		return entity.inScene()
			? entity.distanceToSqr(camX, camY, camZ) < 4096.0
			: super.shouldRender(entity, culler, camX, camY, camZ);
	}

	@Override
	public void render(SuitCaseEntity entity, float entityYaw, float partialTick,
			PoseStack pose, MultiBufferSource buffers, int light)
	{
		int[] colours = DesignColours.of(entity.designId());
		// A scene without an opener falls through to the plain closed drawing.
		Player opener = entity.inScene() ? entity.opener() : null;
		if (opener == null)
		{
			pose.pushPose();
			// rotLerp blends the previous and current yaw along the shorter way across the wrap.
			SuitCaseModel.face(pose, Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot()));
			// Arguments 1, 0, 1 mean handle fully out, open progress 0 and full scale.
			model.render(pose, buffers, light, 1, 0, 1, colours[0], colours[1]);
			pose.popPose();
		}
		else
		{
			CaseScene.draw(entity, opener, model, pose, buffers, light,
				entityRenderDispatcher.getPackedLightCoords(opener, partialTick),
				partialTick, colours);
		}
		// The super call keeps the base renderer's extras, such as the name tag.
		super.render(entity, entityYaw, partialTick, pose, buffers, light);
	}

	@Override
	public ResourceLocation getTextureLocation(SuitCaseEntity entity)
	{
		return TEX;
	}
}
