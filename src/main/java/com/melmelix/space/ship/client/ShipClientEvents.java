package com.melmelix.space.ship.client;

import com.melmelix.space.ship.SpaceshipEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Quaternionf;

/**
 * Client-only hooks for piloting, rider pose, hands and camera distance.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ShipClientEvents {
	/** Riders whose model pose was pushed this frame (consumed on their post event). */
	private static final Set<Integer> PUSHED = new HashSet<>();

	private ShipClientEvents() {
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		ShipControls.tick();
	}

	@SubscribeEvent
	public static void onFov(ViewportEvent.ComputeFov event) {
		// Only the configured FOV is adjusted, so scopes and other overrides are left as they are.
		if (event.usedConfiguredFov()) {
			event.setFOV(ShipControls.fov(event.getFOV(), (float) event.getPartialTick()));
		}
	}

	/** Tilt the rider's model into the hull's flight attitude. Only past a half-degree of
	 *  pitch or bank, so level flight leaves the rider untouched. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRenderPre(RenderLivingEvent.Pre<?, ?> event) {
		LivingEntity e = event.getEntity();
		if (!(e.getVehicle() instanceof SpaceshipEntity ship)) {
			return;
		}
		float pt = event.getPartialTick();
		float yaw = Mth.rotLerp(pt, ship.yRotO, ship.getYRot());
		float pitch = Mth.lerp(pt, ship.xRotO, ship.getXRot());
		float bank = ship.bank(pt);
		if (Math.abs(pitch) < 0.5f && Math.abs(bank) < 0.5f) {
			return;
		}

		// The living renderer already spins the model by (180 - yaw); undo that spin about
		// world up, then apply the ship's full attitude (yaw, pitch and bank) around the seat.
		Quaternionf q = SpaceshipEntity.rotation(yaw, pitch, bank)
				.mul(new Quaternionf().rotationY(-(180f - yaw) * Mth.DEG_TO_RAD));
		Vec3 seat = e.getVehicleAttachmentPoint(ship);
		PoseStack pose = event.getPoseStack();
		pose.pushPose();
		// Translate, rotate, translate back: the rider pivots about the seat, not the entity
		// origin.
		pose.translate(seat.x, seat.y, seat.z);
		pose.mulPose(q);
		pose.translate(-seat.x, -seat.y, -seat.z);
		// Only pushed entities are recorded, so the post handler pops exactly as many poses as
		// were pushed.
		PUSHED.add(e.getId());
	}

	/**
	 * Runs first so the pose is restored before other post listeners use the stack.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRenderPost(RenderLivingEvent.Post<?, ?> event) {
		if (PUSHED.remove(event.getEntity().getId())) {
			event.getPoseStack().popPose();
		}
	}

	@SubscribeEvent
	public static void onRenderHand(RenderHandEvent event) {
		Minecraft mc = Minecraft.getInstance();
		// Hide the hands while the pilot's cockpit view is active.
		if (mc.player != null && mc.player.getVehicle() instanceof SpaceshipEntity ship
				&& ship.getControllingPassenger() == mc.player && CockpitRenderer.active(ship)) {
			event.setCanceled(true);
		}
	}

	/** Detached cameras rest close to the rider; a ship pulls the camera back,
	 *  scaled by size class and further in fast flight. */
	@SubscribeEvent
	public static void onCameraDistance(CalculateDetachedCameraDistanceEvent event) {
		Entity e = event.getCamera().getEntity();
		float dist = e == null ? -1f : ShipControls.cameraDistance(e, event.getCamera().getPartialTickTime());
		if (dist > 0f) {
			// Only lengthens the camera distance; an already-larger distance is kept.
			event.setDistance(Math.max(event.getDistance(), dist));
		}
	}
}
