package com.melmelix.client.cape;

import com.melmelix.gamma.client.BruteBone;
import com.melmelix.gamma.client.GammaBruteModel;
import com.melmelix.gamma.client.GammaFormClient;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Captures the rig pose of a cape wearer while the player model is rendered and keeps the latest one per entity.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class CapeRigs {

	/** Game ticks after which a stored pose is dropped. */
	private static final long STALE = 10L;

	/**
	 * What one entity's rig looks like this frame.
	 *
	 * <p>Stored against the game time, not a countdown.
	 */
	static final class Pose {
		final CapeRigFit.Rig rig;
		/** The model pose at capture, relative to the player's render pose. */
		final Matrix4f model;
		/** {@code [part][tx, ty, tz, rx, ry, rz]} for the six cloth parts. */
		final float[][] parts;
		/** The head piece's {@code x, y, z, rx, ry, rz}. */
		final float[] hood;
		final long at;

		Pose(CapeRigFit.Rig rig, Matrix4f model, float[][] parts, float[] hood, long at) {
			this.rig = rig;
			this.model = model;
			this.parts = parts;
			this.hood = hood;
			this.at = at;
		}

		/** The head piece at its measured place and scale. */
		Matrix4f hoodModel() {
			// Translation is turned into blocks but scale is applied about the hood's pivot as
			// given.
			return new Matrix4f().translate(hood[0] / 16f, hood[1] / 16f, hood[2] / 16f).scale(rig.hs);
		}

		/** A copy of the parts with the first one replaced by the hood's rotation. */
		float[][] hoodParts() {
			float[][] p = new float[parts.length][];
			for (int k = 0; k < p.length; k++) {
				p[k] = parts[k].clone();
			}
			// Part 0 follows the head, so the hood's rotation stands in for it with no
			// translation.
			p[0] = new float[]{0, 0, 0, hood[3], hood[4], hood[5]};
			return p;
		}

		/** The rig's origin and scale as one matrix. */
		Matrix4f toRig() {
			return new Matrix4f()
					.translate(rig.nx / 16f, rig.ny / 16f, rig.nz / 16f)
					.scale(rig.sx, rig.sy, rig.sz);
		}
	}

	/**
	 * Indices into the bones array passed to mark44; the largest is 8, which is why mark44 needs
	 * at least nine bones.
	 */
	private static final int[] MARK44_BONES = {0, 1, 2, 4, 6, 8};
	/** For each cloth part, the bone chain from the root down to the bone it follows. */
	private static final BruteBone[][] GAMMA_CHAINS = {
			{BruteBone.ROOT, BruteBone.PELVIS, BruteBone.ABDOMEN, BruteBone.CHEST, BruteBone.NECK, BruteBone.HEAD},
			{BruteBone.ROOT, BruteBone.PELVIS, BruteBone.ABDOMEN, BruteBone.CHEST},
			{BruteBone.ROOT, BruteBone.PELVIS, BruteBone.ABDOMEN, BruteBone.CHEST, BruteBone.RIGHT_SHOULDER, BruteBone.RIGHT_ARM},
			{BruteBone.ROOT, BruteBone.PELVIS, BruteBone.ABDOMEN, BruteBone.CHEST, BruteBone.LEFT_SHOULDER, BruteBone.LEFT_ARM},
			{BruteBone.ROOT, BruteBone.PELVIS, BruteBone.RIGHT_THIGH},
			{BruteBone.ROOT, BruteBone.PELVIS, BruteBone.LEFT_THIGH},
	};

	/** Keyed by entity id. */
	private static final Map<Integer, Pose> POSES = new HashMap<>();

	/** Which entity the pose being captured belongs to, -1 between events. */
	private static int current = -1;
	private static CapeRigFit.Rig pendingRig;
	private static Matrix4f pendingModel;
	private static float[][] pendingParts;
	private static float[] pendingHood;

	private CapeRigs() {
	}

	/** The entity's stored pose, or null if there is none or it has gone stale. */
	static Pose of(LivingEntity e) {
		Pose p = POSES.get(e.getId());
		if (p == null) {
			return null;
		}
		// Absolute difference also drops a pose stored under a later game time, as after a world
		// change.
		if (Math.abs(now() - p.at) > STALE) {
			POSES.remove(e.getId());
			return null;
		}
		return p;
	}

	static void forget(LivingEntity e) {
		if (!POSES.isEmpty()) {
			POSES.remove(e.getId());
		}
	}

	static void clear() {
		POSES.clear();
	}

	private static long now() {
		Minecraft mc = Minecraft.getInstance();
		return mc.level == null ? 0L : mc.level.getGameTime();
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void begin(RenderPlayerEvent.Pre event) {
		// Registered at HIGHEST so the entity is known before any model code calls mark44 or gamma
		// in this render.
		current = CapeRenderer.wearsCape(event.getEntity()) ? event.getEntity().getId() : -1;
		// Clears a capture left by an earlier render so end never pairs one player with another's
		// rig.
		pendingRig = null;
	}

	/** Captures the Mark 44 rig from the model's root and bones while a cape wearer is being rendered. */
	public static void mark44(PoseStack pose, ModelPart root, ModelPart[] bones) {
		if (current >= 0 && root != null && bones != null && bones.length >= 9) {
			float[] rootBind = bind(root);
			float[] rootPosed = posed(root);
			float[][] bind = new float[6][];
			float[][] posed = new float[6][];
			for (int k = 0; k < 6; k++) {
				ModelPart b = bones[MARK44_BONES[k]];
				// Each bone is composed under the root, so the whole model's pose is part of the
				// chain.
				bind[k] = CapeRigFit.mul(rootBind, bind(b));
				posed[k] = CapeRigFit.mul(rootPosed, posed(b));
			}
			capture(CapeRigFit.MARK44, pose, bind, posed);
			return;
		}
	}

	/** Captures the Gamma rig by composing each part's bone chain. */
	static void gamma(PoseStack pose, GammaBruteModel model) {
		// Capture only happens between begin and end for a player wearing a cape.
		if (current < 0) {
			return;
		}
		float[][] bind = new float[6][];
		float[][] posed = new float[6][];
		for (int k = 0; k < 6; k++) {
			float[] b = CapeRigFit.identity();
			float[] p = CapeRigFit.identity();
			for (BruteBone bone : GAMMA_CHAINS[k]) {
				ModelPart part = model.bone(bone);
				b = CapeRigFit.mul(b, bind(part));
				p = CapeRigFit.mul(p, posed(part));
			}
			bind[k] = b;
			posed[k] = p;
		}
		capture(CapeRigFit.GAMMA, pose, bind, posed);
	}

	private static void capture(CapeRigFit.Rig rig, PoseStack pose, float[][] bind, float[][] posed) {
		pendingRig = rig;
		// Copied because the stack's top matrix changes after this call returns.
		pendingModel = new Matrix4f(pose.last().pose());
		pendingParts = CapeRigFit.parts(rig, bind, posed);
		// Part 0 is the head chain, so its matrices carry the hood.
		pendingHood = CapeRigFit.hood(rig, bind[0], posed[0]);
	}

	private static float[] posed(ModelPart p) {
		return CapeRigFit.part(p.x, p.y, p.z, p.xRot, p.yRot, p.zRot, p.xScale, p.yScale, p.zScale);
	}

	private static float[] bind(ModelPart p) {
		PartPose i = p.getInitialPose();
		return CapeRigFit.part(i.x, i.y, i.z, i.xRot, i.yRot, i.zRot, 1f, 1f, 1f);
	}

	/**
	 * Runs last, also for canceled renders: stores the captured pose and draws the cape on it, then resets the
	 * capture state.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void end(RenderPlayerEvent.Pre event) {
		Player player = event.getEntity();
		try {
			// Only a canceled render is stored and drawn; an uncanceled one leaves the normal path
			// alone.
			if (current != player.getId() || pendingRig == null || !event.isCanceled()) {
				return;
			}
			// Rejects renders away from the player's world position, so a drawn player outside the
			// world leaves no pose behind.
			if (!inWorld(event)) {
				return;
			}
			// Stores the capture pose relative to the event's pose: render^-1 * captured.
			Matrix4f model = new Matrix4f(event.getPoseStack().last().pose()).invert().mul(pendingModel);
			// A singular render matrix yields NaN on inversion; checking two cells catches it
			// before it is stored.
			if (!Float.isFinite(model.m00()) || !Float.isFinite(model.m30())) {
				return;
			}
			POSES.put(player.getId(), new Pose(pendingRig, model, pendingParts, pendingHood, now()));
			CapeRenderer.drawRig(player, pendingParts, event.getPoseStack(), event.getMultiBufferSource(),
					event.getPackedLight(), event.getPartialTick());
		} finally {
			// Resets in finally so a throw during drawing cannot leave a capture to carry into the
			// next render.
			current = -1;
			pendingRig = null;
			pendingModel = null;
			pendingParts = null;
			pendingHood = null;
		}
	}

	/** Whether the pose stack sits at the player's position relative to the camera, i.e. the player is drawn in the world. */
	private static boolean inWorld(RenderPlayerEvent.Pre event) {
		Player p = event.getEntity();
		Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
		Vec3 at = p.getPosition(event.getPartialTick());
		// Crouching lowers the rendered player by 2/16 block times its scale, and the test has to
		// allow for that.
		double crouch = p.isCrouching() ? p.getScale() * -2.0 / 16.0 : 0.0;
		Vector3f t = event.getPoseStack().last().pose().getTranslation(new Vector3f());
		// Half a block per axis is the margin for counting the stack as at the player.
		return Math.abs(t.x - (at.x - cam.x)) < 0.5 && Math.abs(t.y - (at.y + crouch - cam.y)) < 0.5
				&& Math.abs(t.z - (at.z - cam.z)) < 0.5;
	}

	@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class Setup {
		private Setup() {
		}

		/** Registers the Gamma rig capture as a Gamma form render layer. */
		@SubscribeEvent
		public static void clientSetup(FMLClientSetupEvent event) {
			// enqueueWork runs the add on the main thread after parallel mod setup, not on a setup
			// worker.
			event.enqueueWork(() -> GammaFormClient.LAYERS.add(
					(GammaFormClient.Layer) (player, model, pose, buffers, light, partial) -> CapeRigs.gamma(pose, model)));
		}
	}

}
