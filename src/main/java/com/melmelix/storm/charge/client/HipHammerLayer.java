package com.melmelix.storm.charge.client;

import com.melmelix.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Draws the hammer hanging on the main-arm hip of every player flagged via {@link #set(int, boolean)}.
 *
 * <p>The hammer rides a small damped pendulum driven by the player's acceleration and body turning:
 * forward/back acceleration swings it fore-aft, lateral acceleration and turns tilt it outward.
 * The renderer interpolates between the last two physics ticks.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class HipHammerLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

	// Hip anchor in model pixels relative to the torso, and the item scale.
	private static final float HIP_X = 4.4f;
	private static final float HIP_Y = 10f;
	private static final float HIP_Z = 0.8f;
	private static final float SCALE = 0.42f;
	/** Outward tilt band (radians): resting floor and cap. */
	static final float MIN_OUT = 0.22f;
	static final float MAX_OUT = 0.7f;
	/** Base backward pitch of the haft (radians). */
	static final float REST_BACK = 0.25f;
	/** Fore-aft swing floor (radians). */
	static final float MAX_FORWARD = 0.45f;
	/** Fore-aft swing cap used for the rendered pitch (radians). */
	static final float MAX_BACK = 0.7f;
	/** Travel cap of the pendulum (radians). */
	static final float MAX_SWING = 0.7f;
	/** Pendulum stiffness and damping per tick. */
	static final double K = 0.18;
	static final double DAMP = 0.14;
	/** Fore-aft drive from forward acceleration. */
	static final double PUSH = 5.0;
	/** Outward drive from body turning (absolute, rad/tick). */
	static final double TURN = 0.75;
	/** Outward drive from lateral acceleration. */
	static final double SIDE = 2.8;

	/**
	 * Player ids are added and removed through set() while the tick and render threads read it, so
	 * this set is concurrent; SWINGS is only touched from the client thread.
	 */
	private static final Set<Integer> HANGING = ConcurrentHashMap.newKeySet();
	private static final Map<Integer, Swing> SWINGS = new HashMap<>();

	/**
	 * Built lazily on first render, since the registered item is not ready when the class loads.
	 */
	private static ItemStack shown;

	/** Damped hip-hang pendulum. {@code x} = fore-aft swing, {@code z} = outward tilt; {@code px}/{@code pz}
	 *  hold the previous tick's state so the renderer can interpolate. */
	static final class Swing {
		double x, vx;
		double z = MIN_OUT, vz;
		double px, pz = MIN_OUT;
		Vec3 lastPos;
		Vec3 lastVel = Vec3.ZERO;
		float lastYaw;
		boolean fresh = true;

		void step(double fwd, double out, double up, double turn) {
			px = x;
			pz = z;
			// Stiffness follows vertical acceleration.
			double k = K * Mth.clamp(1d + up / 0.08, 0.15, 2.0);
			double ax = -k * Math.sin(x) - DAMP * vx + PUSH * fwd;
			// Outward tilt settles at MIN_OUT; |turn| flares it the same way for left and right turns.
			double az = -k * Math.sin(z - MIN_OUT) - DAMP * vz + SIDE * out + TURN * Math.abs(turn);
			vx += ax;
			vz += az;
			x += vx;
			z += vz;
			// Hard travel clamps; reflect and damp the velocity on a hit.
			if (x > MAX_SWING || x < -MAX_FORWARD) { x = Mth.clamp(x, -MAX_FORWARD, MAX_SWING); vx = -vx * 0.3; }
			if (z < MIN_OUT || z > MAX_OUT) { z = Mth.clamp(z, MIN_OUT, MAX_OUT); vz = -vz * 0.3; }
		}
	}

	public HipHammerLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
		super(parent);
	}

	@SubscribeEvent
	public static void addLayers(EntityRenderersEvent.AddLayers event) {
		// Attach to every player skin model so slim models get the layer too.
		for (PlayerSkin.Model skin : event.getSkins()) {
			if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
				renderer.addLayer(new HipHammerLayer(renderer));
			}
		}
	}

	public static void set(int entity, boolean on) {
		if (on) {
			HANGING.add(entity);
		} else {
			HANGING.remove(entity);
			// Removing the swing makes the next hang start from fresh, so no stale position
			// produces a fake acceleration.
			SWINGS.remove(entity); // reset the swing for the next time it is hung
		}
	}

	/** A reconnect must not inherit the last session's hanging set or swing state. */
	static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		HANGING.clear();
		SWINGS.clear();
	}

	/** Drives every hanging player's pendulum one tick. */
	static void onClientTick(ClientTickEvent.Post event) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || HANGING.isEmpty()) return;
		// Drops swing state for players who were unhung through another path, such as the set
		// being cleared.
		SWINGS.keySet().removeIf(id -> !HANGING.contains(id));
		for (int id : HANGING) {
			// Entities that are not loaded keep their Swing without stepping, and pick up again
			// when they return.
			if (!(level.getEntity(id) instanceof Player p)) continue;
			Swing s = SWINGS.computeIfAbsent(id, i -> new Swing());
			Vec3 pos = p.position();
			float yaw = p.yBodyRot * (float) (Math.PI / 180);
			// On the first tick there is no previous position, so only the reference is recorded;
			// stepping now would read the whole position as velocity.
			if (s.fresh) { s.lastPos = pos; s.lastYaw = yaw; s.fresh = false; continue; }
			// Acceleration in the player's own frame (body yaw).
			Vec3 vel = pos.subtract(s.lastPos);
			Vec3 acc = vel.subtract(s.lastVel);
			s.lastPos = pos;
			s.lastVel = vel;
			// Wrapping degrees keeps a crossing of ±180° small, for example 179° to -179° gives
			// 2°, not -358°.
			float turn = Mth.wrapDegrees((yaw - s.lastYaw) * (180f / (float) Math.PI)) * (float) (Math.PI / 180); // signed
			s.lastYaw = yaw;
			Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
			Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
			boolean onRight = p.getMainArm() == HumanoidArm.RIGHT;
			double fwd = acc.dot(forward);
			// The lateral axis is mirrored for a left main arm so that "outward" always points
			// away from the hammer's hip.
			double side = acc.dot(onRight ? right : right.scale(-1));
			// Teleport guard: a huge jump in position is not movement; skip it instead of flinging the spring.
			if (vel.lengthSqr() > 4.0) { s.lastVel = Vec3.ZERO; continue; }
			// The lateral drive is negated because the outward tilt grows with acceleration toward
			// the opposite side.
			s.step(fwd, -side, acc.y, turn);
		}
	}

	@Override
	public void render(PoseStack pose, MultiBufferSource buffer, int light,
			AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
			float partial, float ageInTicks, float netHeadYaw, float headPitch) {
		if (!HANGING.contains(player.getId()) || player.isInvisible() || player.isSpectator()) return;
		if (shown == null) shown = new ItemStack(ModItems.MJOLNIR.get());

		Swing s = SWINGS.get(player.getId());
		// Interpolate between the last two physics ticks so the swing is smooth at the frame rate.
		double sx = s == null ? 0 : Mth.lerp(partial, s.px, s.x);
		double sz = s == null ? MIN_OUT : Mth.lerp(partial, s.pz, s.z);

		boolean right = player.getMainArm() == HumanoidArm.RIGHT;
		PlayerModel<AbstractClientPlayer> model = getParentModel();
		// This uses the leg on the same side as the hip, so walking adds a small swing even with
		// no acceleration.
		float leg = (right ? model.rightLeg : model.leftLeg).xRot;
		// Pendulum swing plus part of the leg's pitch, clamped, on top of the resting back pitch.
		float swing = REST_BACK + (float) Mth.clamp(sx + leg * 0.30f,
				-MAX_FORWARD, MAX_BACK);
		// Sign of the hip side: negative X for a right main arm, and it also mirrors the outward
		// roll.
		float out = right ? -1f : 1f;

		pose.pushPose();
		model.body.translateAndRotate(pose); // locks us to the torso frame
		pose.translate(out * HIP_X / 16f, HIP_Y / 16f, HIP_Z / 16f);
		// Roll comes first, then pitch, then yaw; a different order changes which axis the swing
		// happens about.
		pose.mulPose(Axis.ZP.rotation((float) (-out * sz)));
		pose.mulPose(Axis.XP.rotation(swing));
		pose.mulPose(Axis.YP.rotationDegrees(90f));
		pose.scale(SCALE, SCALE, SCALE);
		// Offset the item model along its haft so it hangs from the hip.
		pose.translate(0f, 1.15625f, 0f);
		Minecraft.getInstance().getItemRenderer().renderStatic(player, shown, ItemDisplayContext.NONE, false,
				pose, buffer, player.level(), light, OverlayTexture.NO_OVERLAY, player.getId());
		pose.popPose();
	}
}
