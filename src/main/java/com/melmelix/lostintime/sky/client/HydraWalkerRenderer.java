/*
 * Draws the walker each frame from vanilla block models that are placed, scaled and rotated on the
 * pose stack. render reads the gait phase, body yaw, death progress and windup from the entity and
 * turns the whole model to the body yaw. For each of the four legs it then works out hip, foot and
 * knee points and joins them with struts and cubes. After the legs, hull draws the tilted hull,
 * roof, barrels and muzzle glow. Every helper pushes and pops its own pose, so the caller's
 * transform is left as it was.
 */
package com.melmelix.lostintime.sky.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.lostintime.sky.HydraWalkerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the four-legged walker entirely from scaled block models on the pose
 * stack: block struts for the legs and a block-built hull on top.
 */
public class HydraWalkerRenderer extends EntityRenderer<HydraWalkerEntity> {
	/**
	 * Texture returned by getTextureLocation; all drawn geometry takes its look from the block
	 * models instead.
	 */
	private static final ResourceLocation NONE = MelmeLixMod.id("textures/misc/soft_glow.png");
	/**
	 * Packed full block and sky light, used in place of the entity's light so the eye lamp and
	 * muzzle glow stay bright in darkness.
	 */
	private static final int FULL = 0xF000F0;

	private static final BlockState PLATE = Blocks.CYAN_TERRACOTTA.defaultBlockState();
	private static final BlockState RIB = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
	private static final BlockState DARK = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
	private static final BlockState STRUT = Blocks.POLISHED_BASALT.defaultBlockState();
	/**
	 * Axis Z lines the pillar texture up with the barrel's long scaled Z side.
	 */
	private static final BlockState BARREL = Blocks.POLISHED_BASALT.defaultBlockState()
			.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);
	private static final BlockState EYE = Blocks.REDSTONE_LAMP.defaultBlockState()
			.setValue(BlockStateProperties.LIT, true);
	private static final BlockState GLOW = Blocks.SEA_LANTERN.defaultBlockState();
	// Stair lip along the bow edge of the hull roof.
	private static final BlockState SLOPE = Blocks.POLISHED_BLACKSTONE_STAIRS.defaultBlockState()
			.setValue(StairBlock.FACING, Direction.SOUTH);
	private static final BlockState GRATE = Blocks.IRON_TRAPDOOR.defaultBlockState();
	// Vision slit beside the eye.
	private static final BlockState SLIT = Blocks.TINTED_GLASS.defaultBlockState();

	public HydraWalkerRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 2.4F;
	}

	@Override
	public void render(HydraWalkerEntity e, float yaw, float partial, PoseStack pose,
			MultiBufferSource buffers, int light) {
		BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
		float phase = e.walkPhase(partial);
		float bodyYaw = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot);
		// 0 while alive, then ramps to 1 over 30 ticks; partial smooths it between ticks. For
		// example, deathTime 15 and partial 0 give 0.5, and the result is clamped at 1 from tick
		// 30 on.
		float dying = e.deathTime > 0 ? Math.min(1F, (e.deathTime + partial) / 30F) : 0F;
		float wind = e.windup();
		boolean rear = e.anim() == HydraWalkerEntity.REAR;
		// Small idle bob; the body sinks as it dies.
		float bob = 0.12F * Mth.sin(phase * 2F) - dying * 2.2F;

		pose.pushPose();
		// Applied once around the legs and hull and popped after the hull.
		pose.mulPose(Axis.YP.rotationDegrees(-bodyYaw));
		for (int i = 0; i < 4; i++) {
			// Leg i maps to corners (sx,sz): 0→(1,1), 1→(-1,1), 2→(1,-1), 3→(-1,-1); legs 0 and 3
			// form one diagonal pair, and legs 1 and 2 run half a cycle (π) behind.
			int sx = (i % 2 == 0) ? 1 : -1;
			int sz = i < 2 ? 1 : -1;
			boolean pairA = sx == sz;
			float ph = phase + (pairA ? 0F : (float) Math.PI);
			float stride = dying > 0 ? 0F : 1.3F; // dying legs stop striding
			Vec3 hip = new Vec3(sx * 2.0, 4.3 + bob, sz * 2.0);
			// Feet lift and swing fore/aft with the gait phase; diagonal pairs alternate.
			Vec3 foot = new Vec3(sx * 4.3,
					Math.max(0D, Mth.cos(ph)) * 0.9 * (stride > 0 ? 1 : 0),
					sz * 3.7 + Mth.sin(ph) * stride);
			// While rearing, the front feet shift forward with the windup.
			if (rear && sz > 0) foot = foot.add(0, 0, 0.6 * wind);
			// Knees: midway between hip and foot, pushed outward and up.
			Vec3 out = new Vec3(sx, 0, sz * 0.4).normalize();
			// Example with bob 0 and ph = π: hip (2,4.3,2), foot (4.3,0,3.7), midpoint
			// (3.15,2.15,2.85). out ≈ (0.93,0,0.37) scaled by 1.7, plus 2.6 up, puts the knee near
			// (4.73,4.75,3.48).
			Vec3 knee = hip.add(foot).scale(0.5).add(out.scale(1.7)).add(0, 2.6, 0);

			strut(blocks, pose, buffers, light, hip, knee, 0.95F);
			// The lower strut ends 0.5 above the foot, at the top face of the foot pad, whose 0.5
			// height is centred at 0.25.
			strut(blocks, pose, buffers, light, knee, foot.add(0, 0.5, 0), 0.75F);
			cube(blocks, pose, buffers, light, RIB, knee, 1.25F, 1.25F, 1.25F); // knee joint
			cube(blocks, pose, buffers, light, RIB, foot.add(0, 0.25, 0), 1.7F, 0.5F, 1.9F); // foot pad
			cube(blocks, pose, buffers, light, DARK, hip, 1.3F, 1.3F, 1.3F); // hip coupling
		}

		// Hull.
		pose.pushPose();
		// Uses the same bob as the hips, so the hull rises and sinks with the legs.
		pose.translate(0, 4.4 + bob, 0);
		// Rearing pitch is 0 at wind 0 and -14° at wind 1; at dying = 1 death adds 18° of pitch
		// and 9° of roll.
		float pitch = rear ? -14F * Mth.sin(wind * (float) Math.PI * 0.5F) : 0F;
		pose.mulPose(Axis.XP.rotationDegrees(pitch + dying * 18F));
		pose.mulPose(Axis.ZP.rotationDegrees(dying * 9F));
		hull(blocks, pose, buffers, light, wind, e.anim() == HydraWalkerEntity.CHARGE);
		pose.popPose();

		pose.popPose();
		// Called after both pops, so the base renderer gets the caller's unrotated pose.
		super.render(e, yaw, partial, pose, buffers, light);
	}

	/** 5x4x6 hull; +Z is the bow (the front it shoots from). */
	private static void hull(BlockRenderDispatcher blocks, PoseStack pose, MultiBufferSource buffers,
			int light, float wind, boolean charging) {
		// Cells x -2..2, y 0..3, z -3..2; the -0.5 offsets centre the hull on x = 0 and place its
		// bow face at z = 2.5.
		for (int x = -2; x <= 2; x++) {
			for (int y = 0; y <= 3; y++) {
				for (int z = -3; z <= 2; z++) {
					boolean shell = Math.abs(x) == 2 || y == 0 || y == 3 || z == -3 || z == 2;
					// Only the outer shell is drawn.
					if (!shell) continue;
					BlockState s;
					// Branch order decides overlaps: the roof layer wins first, and because the
					// slit test runs before the rib test, the bow corners at y 2 are slit glass
					// too.
					if (y == 3) s = DARK;
					else if (z == 2 && y == 2 && x == 0) s = EYE;
					else if (z == 2 && y == 2) s = SLIT;
					else if ((Math.abs(x) == 2 && (z == -3 || z == 2)) ||
							(z == 0 && Math.abs(x) == 2)) s = RIB;
					else if (z == -3 && y == 2 && Math.abs(x) == 1) s = GRATE;
					else if (y == 0) s = RIB; // keel plate
					else s = PLATE;
					// Only the eye gets full light.
					block(blocks, pose, buffers, s == EYE ? FULL : light, s, x - 0.5, y, z - 0.5);
				}
			}
		}
		// Stair lip along the bow and a roof deck over the hull, corners left open.
		for (int x = -2; x <= 2; x++) {
			// Cells at z 2.5 sit just ahead of the bow face, level with the roof layer.
			block(blocks, pose, buffers, light, SLOPE, x - 0.5, 3.0, 2.5);
		}
		for (int x = -2; x <= 2; x++) {
			for (int z = -2; z <= 1; z++) {
				// Covers z -2..1 but skips the four deck corners, leaving 16 blocks, with ribs on
				// the side edges.
				if (Math.abs(x) != 2 || z != -2 && z != 1) {
					block(blocks, pose, buffers, light, (Math.abs(x) == 2) ? RIB : DARK, x - 0.5, 4.0, z - 0.5);
				}
			}
		}
		block(blocks, pose, buffers, light, RIB, -0.5, 5.0, -1.5);

		// Twin barrels; a glow grows at each muzzle while charging.
		for (int side : new int[]{-1, 1}) {
			pose.pushPose();
			// The -0.25 centres the 0.5-wide barrel on x = side·1.1; the barrel runs from z 1.4
			// through 3.6 blocks to z 5.0, where the glow sits.
			pose.translate(side * 1.1 - 0.25, 4.25, 1.4);
			pose.scale(0.5F, 0.5F, 3.6F);
			blocks.renderSingleBlock(BARREL, pose, buffers, light, OverlayTexture.NO_OVERLAY);
			pose.popPose();

			// Below a windup of 0.05 no glow is drawn.
			if (charging && wind > 0.05F) {
				// Glow size grows from 0.25 to 0.65 as wind goes from 0 to 1; subtracting g/2
				// keeps it centred at y 4.5 on the barrel axis.
				float g = 0.25F + 0.4F * wind;
				pose.pushPose();
				pose.translate(side * 1.1 - g * 0.5, 4.5 - g * 0.5, 5.0);
				pose.scale(g, g, g);
				blocks.renderSingleBlock(GLOW, pose, buffers, FULL, OverlayTexture.NO_OVERLAY);
				pose.popPose();
			}
		}
	}

	/**
	 * Draws one unscaled block with its minimum corner at (x, y, z).
	 */
	private static void block(BlockRenderDispatcher blocks, PoseStack pose, MultiBufferSource buffers,
			int light, BlockState s, double x, double y, double z) {
		pose.pushPose();
		pose.translate(x, y, z);
		blocks.renderSingleBlock(s, pose, buffers, light, OverlayTexture.NO_OVERLAY);
		pose.popPose();
	}

	/**
	 * Draws a box of size w×h×d centred on at.
	 */
	private static void cube(BlockRenderDispatcher blocks, PoseStack pose, MultiBufferSource buffers,
			int light, BlockState s, Vec3 at, float w, float h, float d) {
		pose.pushPose();
		pose.translate(at.x - w / 2.0, at.y - h / 2.0, at.z - d / 2.0);
		pose.scale(w, h, d);
		blocks.renderSingleBlock(s, pose, buffers, light, OverlayTexture.NO_OVERLAY);
		pose.popPose();
	}

	/** A chain of scaled blocks spanning two points. */
	private static void strut(BlockRenderDispatcher blocks, PoseStack pose, MultiBufferSource buffers,
			int light, Vec3 a, Vec3 b, float thick) {
		Vec3 d = b.subtract(a);
		double len = d.length();
		// A zero-length span cannot be normalised, so nothing is drawn.
		if (len < 0.001) return;
		// Splits the span into about one segment per block length, with at least one; len 2.6
		// gives 3 segments of about 0.867.
		int n = Math.max(1, (int) Math.round(len));
		float seg = (float) (len / n);
		Vector3f dir = d.normalize().toVector3f();
		pose.pushPose();
		pose.translate(a.x, a.y, a.z);
		// Turns local +Y onto the span, so the segments stack upward from a, each centred on the
		// axis by the -thick/2 offsets.
		pose.mulPose(new Quaternionf().rotationTo(new Vector3f(0, 1, 0), dir));
		for (int i = 0; i < n; i++) {
			pose.pushPose();
			pose.translate(-thick / 2F, i * seg, -thick / 2F);
			pose.scale(thick, seg, thick);
			blocks.renderSingleBlock(STRUT, pose, buffers, light, OverlayTexture.NO_OVERLAY);
			pose.popPose();
		}
		pose.popPose();
	}

	@Override
	public ResourceLocation getTextureLocation(HydraWalkerEntity e) {
		return NONE;
	}
}
