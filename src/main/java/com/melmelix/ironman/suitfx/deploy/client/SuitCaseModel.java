package com.melmelix.ironman.suitfx.deploy.client;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The suit case, built in code: two shells with stripes and latches, a
 * spine, rails, handle and feet, plus the petal ring, deck, pole and grip
 * used by the deploy scene. Coordinates are in pixels (1/16 block).
 */
public final class SuitCaseModel
{
	// --- shared dims ---
	public static final float W = 12.5f;
	public static final float H = 9.4f;
	public static final float D = 3.5f;
	public static final float RING_IN = 3.6f;
	public static final float PETAL_LEN = 6.0f;
	public static final float DECK = 3.5f;

	private static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/suit_case.png");
	private static final float PX = 1 / 16f;

	private final ModelPart shellL, shellR, stripeL, stripeR, latchL, latchR;
	private final ModelPart spine, railTop, railBottom, handle, feet;
	private final ModelPart petal, deck, pole, grip;

	public SuitCaseModel()
	{
		ModelPart root = createLayer().bakeRoot();
		shellL = root.getChild("shell_l");
		shellR = root.getChild("shell_r");
		stripeL = root.getChild("stripe_l");
		stripeR = root.getChild("stripe_r");
		latchL = root.getChild("latch_l");
		latchR = root.getChild("latch_r");
		spine = root.getChild("spine");
		railTop = root.getChild("rail_top");
		railBottom = root.getChild("rail_bottom");
		handle = root.getChild("handle");
		feet = root.getChild("feet");
		petal = root.getChild("petal");
		deck = root.getChild("deck");
		pole = root.getChild("pole");
		grip = root.getChild("grip");
	}

	public static LayerDefinition createLayer()
	{
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();

		// --- shells, pivoting on their bottom outer edges
		root.addOrReplaceChild("shell_l",
			CubeListBuilder.create().texOffs(0, 0).addBox(0, -7, -1.5f, 5, 7, 3),
			PartPose.offset(-6, 8, 0));
		root.addOrReplaceChild("shell_r",
			CubeListBuilder.create().texOffs(0, 16).addBox(-5, -7, -1.5f, 5, 7, 3),
			PartPose.offset(6, 8, 0));
		root.addOrReplaceChild("stripe_l",
			CubeListBuilder.create().texOffs(0, 48).addBox(0.5f, -3, -1.5f, 4, 1, 3,
				new CubeDeformation(0, 0, 0.1f)), PartPose.offset(-6, 8, 0));
		root.addOrReplaceChild("stripe_r",
			CubeListBuilder.create().texOffs(24, 48).addBox(-4.5f, -3, -1.5f, 4, 1, 3,
				new CubeDeformation(0, 0, 0.1f)), PartPose.offset(6, 8, 0));
		// latches, drawn relative to their shell
		root.addOrReplaceChild("latch_l",
			CubeListBuilder.create().texOffs(48, 0).addBox(1.25f, -0.25f, -0.75f, 2, 2, 1,
				new CubeDeformation(-0.25f)), PartPose.offset(0, -6.8f, 1.95f));
		root.addOrReplaceChild("latch_r",
			CubeListBuilder.create().texOffs(48, 4).addBox(-3.25f, -0.25f, -0.75f, 2, 2, 1,
				new CubeDeformation(-0.25f)), PartPose.offset(0, -6.8f, 1.95f));
		// spine between the shells, grown slightly to avoid z-fighting
		root.addOrReplaceChild("spine",
			CubeListBuilder.create().texOffs(24, 0).addBox(-1, 1, -1.5f, 2, 7, 3,
				new CubeDeformation(0.05f, 0.1f, 0.2f)), PartPose.ZERO);
		// the rails, with a margin against z-fight
		CubeDeformation rail = new CubeDeformation(0.25f, 0.05f, 0.25f);
		root.addOrReplaceChild("rail_top",
			CubeListBuilder.create().texOffs(0, 32).addBox(-6, 0, -1.5f, 12, 1, 3, rail),
			PartPose.ZERO);
		root.addOrReplaceChild("rail_bottom",
			CubeListBuilder.create().texOffs(0, 40).addBox(-6, 8, -1.5f, 12, 1, 3, rail),
			PartPose.ZERO);
		// handle: a bar on two posts
		CubeDeformation post = new CubeDeformation(-0.1f, 0.2f, -0.1f);
		root.addOrReplaceChild("handle",
			CubeListBuilder.create()
				.texOffs(40, 20).addBox(-2.5f, -2.3f, -0.5f, 5, 1, 1, // bar
					new CubeDeformation(0, 0.1f, 0.1f))
				.texOffs(56, 20).addBox(-2.55f, -1.1f, -0.5f, 1, 1, 1, post) // left post
				.texOffs(56, 24).addBox(1.55f, -1.1f, -0.5f, 1, 1, 1, post), // right post
			PartPose.ZERO);
		// feet under the bottom rail, slightly inset
		CubeDeformation foot = new CubeDeformation(-0.25f, -0.3f, -0.25f);
		root.addOrReplaceChild("feet",
			CubeListBuilder.create()
				.texOffs(48, 30).addBox(-5.25f, 8.7f, -1.5f, 2, 1, 3, foot)
				.texOffs(48, 34).addBox(3.25f, 8.7f, -1.5f, 2, 1, 3, foot),
			PartPose.ZERO);

		// --- ring pieces: thin plates
		CubeDeformation plate = new CubeDeformation(0, -0.2f, 0);
		root.addOrReplaceChild("petal",
			CubeListBuilder.create().texOffs(0, 54).addBox(-2.5f, -0.2f, 0, 5, 1, 6, plate),
			PartPose.ZERO);
		// the deck in the middle of the petals
		root.addOrReplaceChild("deck",
			CubeListBuilder.create().texOffs(24, 54).addBox(-3.5f, -0.2f, -3.5f, 7, 1, 7, plate),
			PartPose.ZERO);
		// 1x1 pole, stretched along y when drawn
		root.addOrReplaceChild("pole",
			CubeListBuilder.create().texOffs(56, 28)
				.addBox(-0.5f, 0, -0.5f, 1, 1, 1, new CubeDeformation(-0.1f, 0, -0.1f)), PartPose.ZERO);
		// the grip, centred on its origin
		root.addOrReplaceChild("grip",
			CubeListBuilder.create().texOffs(40, 26)
				.addBox(-0.5f, -0.5f, -1, 1, 1, 2, new CubeDeformation(0, 0, 0.2f)), PartPose.ZERO);

		return LayerDefinition.create(mesh, 64, 64);
	}

	// =========================================================================
	// SCRIPTED MOTION — eased curves of the open progress (0..1)
	// =========================================================================

	public static final float SWING_FROM = 0.25f;

	/** Top rail lift in pixels: rises to 2 during the first quarter of opening. */
	public static float railLift(float open)
	{
		// Smoothstep over the first SWING_FROM (0.25) of progress. At open 0.125, k = 0.5 and the
		// lift is 2 * 0.25 * 2 = 1 pixel. From 0.25 on, k stays at 1 and the lift holds at 2.
		float k = Math.min(1, open / SWING_FROM);
		return 2f * k * k * (3 - 2 * k);
	}

	/** Shell swing in radians: 0..75deg over the rest of the opening. */
	public static float shellSwing(float open)
	{
		// Remaps 0.25..1 to 0..1 and clamps it, so the shells stay shut while the rail lifts and
		// the two phases don't overlap. At open 0.625, k = 0.5, giving 37.5 degrees.
		float k = Math.max(0, Math.min(1, (open - SWING_FROM) / (1 - SWING_FROM)));
		return k * k * (3 - 2 * k) * 75f * (float) (Math.PI / 180);
	}

	/** Latch flip in radians: 0..80deg over the first fifth of opening. */
	public static float latchFlip(float open)
	{
		// Done by open = 0.2, before the swing starts at 0.25, so the latches are flipped before
		// the shells move. Values of open above 1 are clamped, but negative ones are not.
		float k = Math.min(1, open / 0.2f);
		return k * k * (3 - 2 * k) * 80f * (float) (Math.PI / 180);
	}

	// =========================================================================
	// DISPLAY
	// =========================================================================

	public void render(PoseStack pose, MultiBufferSource buffers, int light, float handleOut,
		float open, float scale, int main, int accent)
	{
		// Below this scale the case would be too small to see, so nothing is drawn and the pose
		// stack is left untouched.
		if (scale <= 0.001f)
			return;
		pose.pushPose();
		// scale about the case's middle height
		pose.translate(0, 0.29375f, 0);
		pose.scale(scale, scale, scale);
		pose.translate(0, -0.29375f, 0);
		// move to the model origin and flip into model space (y down)
		pose.translate(0, 0.5875f, 0);
		pose.scale(-1f, -1f, 1f);
		VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEX));
		int noTint = 0xFFFFFFFF;
		// The tints are used as ARGB, so the alpha is forced to opaque; main and accent only need
		// to carry RGB.
		int mainC = 0xFF000000 | main, accentC = 0xFF000000 | accent;

		// Only these parts get resetPose, since their pose fields are set below; railBottom and
		// feet are never posed, and petal, deck, pole and grip are posed by the PoseStack instead.
		ModelPart[] face = { shellL, shellR, stripeL, stripeR, latchL, latchR, spine, railTop, handle };
		for (ModelPart p : face)
			p.resetPose();
		float swing = shellSwing(open), lift = railLift(open);
		// The shells turn in opposite directions about their outer bottom edges, so they open
		// outward like a clamshell. Each stripe shares its shell's offset and turns with it.
		shellL.zRot = -swing;
		stripeL.zRot = -swing;
		shellR.zRot = swing;
		stripeR.zRot = swing;

		// shells (painted), accents over them
		shellL.render(pose, vc, light, OverlayTexture.NO_OVERLAY, mainC);
		shellR.render(pose, vc, light, OverlayTexture.NO_OVERLAY, mainC);
		stripeL.render(pose, vc, light, OverlayTexture.NO_OVERLAY, accentC);
		stripeR.render(pose, vc, light, OverlayTexture.NO_OVERLAY, accentC);

		// latches: flip, and ride with their side's shell
		latchL.xRot = latchFlip(open);
		latchR.xRot = latchL.xRot;
		// Each latch's offset is relative to its shell, so the shell's transform is applied first.
		// The push and pop keep that transform from reaching the next part.
		pose.pushPose();
		shellL.translateAndRotate(pose);
		latchL.render(pose, vc, light, OverlayTexture.NO_OVERLAY, noTint);
		pose.popPose();
		pose.pushPose();
		shellR.translateAndRotate(pose);
		latchR.render(pose, vc, light, OverlayTexture.NO_OVERLAY, noTint);
		pose.popPose();

		// spine stretches upward with the rail lift, keeping its base in place
		float k = 1 + lift / 7.2f;
		spine.yScale = k;
		spine.y = 8.1f * (1 - k);
		spine.render(pose, vc, light, OverlayTexture.NO_OVERLAY, noTint);
		railBottom.render(pose, vc, light, OverlayTexture.NO_OVERLAY, noTint);
		feet.render(pose, vc, light, OverlayTexture.NO_OVERLAY, noTint);
		// Negative y moves the rail up in model space, which runs y-down.
		railTop.y = -lift;
		railTop.render(pose, vc, light, OverlayTexture.NO_OVERLAY, noTint);

		if (handleOut > 0.01f)
		{
			// handle slides out of the case and follows the top rail
			handle.y = 2.6f * (1 - handleOut) - lift;
			handle.render(pose, vc, light, OverlayTexture.NO_OVERLAY, noTint);
		}
		pose.popPose();
	}

	/**
	 * Draws the deck and the petals around it. Petal i sits at 22.5 + 45 * i
	 * degrees; unfold goes from 0 (upright) to 1 (flat), size scales it.
	 */
	public void renderRing(PoseStack pose, MultiBufferSource buffers, int light,
			float deckScale, float[] unfold, float[] size, int main, int accent)
	{
		VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEX));
		int mainC = 0xFF000000 | main;
		if (deckScale > 0.001f) // keep the Y: the ground height
		{
			pose.pushPose();
			pose.translate(0, 0.01f, 0);
			pose.scale(deckScale, 1, deckScale);
			deck.render(pose, vc, light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
			pose.popPose();
		}
		// size must be at least as long as unfold, or size[i] throws. Petals at 45 degree steps
		// mean eight entries make a full ring.
		for (int i = 0; i < unfold.length; i++)
		{
			if (size[i] <= 0.001f)
				continue;
			pose.pushPose();
			pose.mulPose(Axis.YP.rotationDegrees(22.5f + 45f * i));
			// odd petals sit slightly higher so neighbours don't z-fight
			pose.translate(0, 0.02f + ((i & 1) == 0 ? 0 : 0.009375f), 0.225f * size[i]);
			// unfold: 90deg -> flat
			pose.mulPose(Axis.XP.rotationDegrees(-90f * (1 - unfold[i])));
			pose.scale(size[i], size[i], size[i]);
			petal.render(pose, vc, light, OverlayTexture.NO_OVERLAY,
				(i & 1) == 0 ? mainC : 0xFF000000 | accent);
			pose.popPose();
		}
	}

	/** Draws the pole and the grip at (gx, gy, gz), given in pixels. */
	public void renderHandle(PoseStack pose, MultiBufferSource buffers, int light,
			float gx, float gy, float gz, float poleLen, float size)
	{
		VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEX));
		if (poleLen > 0.05f)
		{
			pose.pushPose();
			pose.translate(gx * PX, gy * PX, gz * PX);
			// The pole box is 1 pixel tall from y = 0, so poleLen is its length in pixels. The
			// pole is drawn without the y flip, so it grows upward.
			pose.scale(1, poleLen, 1); // grows from its base along y
			pole.render(pose, vc, light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
			pose.popPose();
		}
		if (size > 0.001f)
		{
			pose.pushPose();
			pose.translate(gx * PX, gy * PX, gz * PX);
			pose.scale(size, size, size);
			grip.render(pose, vc, light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
			pose.popPose();
		}
	}

	/** Height of the case's middle, in blocks. */
	public static float middle() { return 0.29375f; }

	public static void face(PoseStack pose, float yaw)
	{
		pose.mulPose(Axis.YP.rotationDegrees(-yaw));
	}
}
