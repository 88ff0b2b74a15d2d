package com.melmelix.space.ship.client;

import com.melmelix.client.FovGuard;
import com.melmelix.space.combat.ShipStats;
import com.melmelix.space.ship.ShipNetwork;
import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.ship.SpaceshipEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Pilot-side control state:
 *
 * <ul>
 *   <li>Streams the pilot's keys, velocity and throttle to the server each tick.</li>
 *   <li>Flight Assist toggle, kept on the client.</li>
 *   <li>Boost: sprinting drains a tank. Drained completely, the tank locks until it
 *       recharges past {@link #UNLOCK}; the tank and the eased boost kick drive the
 *       FOV and camera pull-back.</li>
 * </ul>
 */
public final class ShipControls {
	/**
	 * Tank rates per tick: DRAIN empties it in 70 ticks and REFILL fills it in 140.
	 */
	static final float DRAIN = 1f / 70f;
	static final float REFILL = 1f / 140f;
	static final float UNLOCK = 0.35f;
	static final int REST = 20;              // grace before the tank recharges

	/** Flight Assist on/off, client-local. */
	public static boolean assist = true;

	static float charge = 1f;    // 0..1 boost tank; drains while ACTIVE, recharges while rested
	static float chargeO = 1f;
	static float kick;           // 0..1 boost-engage feel, eased so FOV shoves decay smoothly
	static float kickO;
	static boolean locked;
	static boolean active;
	private static int rest;
	private static boolean wasPilot;

	private ShipControls() {
	}

	static SpaceshipEntity piloted(LocalPlayer p) {
		return p != null && p.getVehicle() instanceof SpaceshipEntity ship
				&& ship.getControllingPassenger() == p ? ship : null;
	}

	/** Whether boost is burning this tick. */
	static boolean boosting() {
		return active;
	}

	/** Tank fraction, interpolated for rendering. */
	static float charge(float partial) {
		return Mth.lerp(partial, chargeO, charge);
	}

	/** Boost-engage feel, 0..1, eased — the FOV shove keyed to it rises AND decays smoothly. */
	static float kick(float partial) {
		return Mth.lerp(partial, kickO, kick);
	}

	static void tick() {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer p = mc.player;
		SpaceshipEntity ship = piloted(p);
		// Previous values are saved before any change so charge(partial) and kick(partial)
		// interpolate over this tick.
		chargeO = charge;
		kickO = kick;
		HangarPrompt.tick(ship);

		if (ship == null) {
			// Key presses buffered while not piloting are drained so they do not fire on the next
			// boarding.
			while (SpaceshipClient.ASSIST.consumeClick()) {
			}
			while (SpaceshipClient.GEAR.consumeClick()) {
			}
			while (SpaceshipClient.LAND.consumeClick()) {
			}
			while (SpaceshipClient.FLARE.consumeClick()) {
			}
			active = false;
			wasPilot = false;
			// Out of the cockpit the tank recharges at the passive idle rate.
			charge = Math.min(1f, charge + REFILL);
			// The lock lifts only once the tank reaches UNLOCK, the same rule as while piloting.
			locked = locked && charge < UNLOCK;
			kick = Mth.approach(kick, 0f, 0.1f);
			return;
		}
		// wasPilot resets each time the player is not piloting, so the summary shows once per
		// boarding.
		if (!wasPilot) {
			wasPilot = true;
			// Show the control summary once on boarding.
			p.displayClientMessage(Component.translatable("hud.melmelix.ship.controls",
					mc.options.keyJump.getTranslatedKeyMessage(),
					SpaceshipClient.DESCEND.getTranslatedKeyMessage(),
					mc.options.keySprint.getTranslatedKeyMessage(),
					SpaceshipClient.ASSIST.getTranslatedKeyMessage(),
					SpaceshipClient.THROTTLE_CUT.getTranslatedKeyMessage(),
					SpaceshipClient.FLARE.getTranslatedKeyMessage()).withStyle(ChatFormatting.AQUA), true);
		}

		while (SpaceshipClient.ASSIST.consumeClick()) {
			assist = !assist;
			p.displayClientMessage(Component.translatable(assist
					? "hud.melmelix.ship.assist_on" : "hud.melmelix.ship.assist_off")
					.withStyle(assist ? ChatFormatting.AQUA : ChatFormatting.GOLD), true);
			mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK,
					assist ? 1.5f : 1.1f));
		}
		// Gear button: land request mode 0.
		while (SpaceshipClient.GEAR.consumeClick()) {
			ShipNetwork.sendLand(0);
		}
		// Land button: mode 2 while the hangar prompt is offered, otherwise mode 1.
		while (SpaceshipClient.LAND.consumeClick()) {
			ShipNetwork.sendLand(HangarPrompt.offered() ? 2 : 1);
		}
		// Flare button: land request mode 3.
		while (SpaceshipClient.FLARE.consumeClick()) {
			ShipNetwork.sendLand(3);
		}

		// Boost drains a finite tank; running it dry locks boost until it recharges.
		boolean wants = mc.screen == null && mc.options.keySprint.isDown() && p.zza >= 0f && ship.powered()
				&& ship.apPhase() == 0; // no boost while the autopilot phase is active
		if (wants && !locked && charge > 0f) {
			active = true;
			rest = 0;
			// One tick's drain; the floor of 20 ticks caps the rate at 5 percent per tick even if
			// boostTicks is tiny or zero.
			charge -= 1f / Math.max(20, ShipStats.boostTicks(ship));
			// Running dry locks boost and stops it in the same tick.
			if (charge <= 0f) {
				charge = 0f;
				locked = true;
				active = false;
				// Tank ran dry: a low cutoff sound.
				mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BEACON_DEACTIVATE, 1.6f, 0.6f));
			}
		} else {
			active = false;
			// Recharge only after a short rest.
			if (++rest > REST) {
				charge = Math.min(1f, charge + 1f / Math.max(20, ShipStats.boostRefillTicks(ship)));
			}
			// The unlock needs charge at UNLOCK (0.35), so a drained tank cannot boost in short
			// flickers.
			if (locked && charge >= UNLOCK) {
				locked = false;
			}
		}
		// Ease the kick toward the boost state: up quickly, down slowly.
		kick = Mth.approach(kick, active ? 1f : 0f, active ? 0.25f : 0.08f);

		ShipNetwork.send(ship.pilotKeys(p), ship.getDeltaMovement(), ship.throttle());
	}

	/** Pilot FOV: widens with speed and gets a shove while boosting. */
	static double fov(double fov, float partial) {
		SpaceshipEntity ship = piloted(Minecraft.getInstance().player);
		if (ship == null) {
			return fov;
		}
		double speed = ship.getDeltaMovement().length();
		// Applied through FovGuard rather than set directly.
		double fast = Math.min(1.0, speed / Math.max(0.1,
				ship.inSpace() ? ShipStats.spaceMax(ship) : ShipStats.airMax(ship)));
		return FovGuard.widen(fov, 1.0 + 0.16 * kick(partial) + 0.05 * fast);
	}

	/** Detached camera distance for ship riders, scaled by size class and pulled back
	 *  further in fast flight. Returns -1 for entities not riding a ship. */
	static float cameraDistance(Entity cam, float partial) {
		if (cam.getVehicle() instanceof SpaceshipEntity ship) {
			double speed = ship.velocity().length();
			// Only the pilot pulls back under boost.
			float k = ship.getControllingPassenger() == cam ? kick(partial) : 0f;
			// Example: a hull 20 blocks long sits 27 back at rest, up to 4.2 more at speed 6, plus
			// 3 while boosting.
			float base = ship.tier() == ShipTier.T1 ? 10f : 6f + ship.tier().size().length() * 1.05f;
			return (float) (base + Math.min(speed, 6.0) * 0.7 + k * 3.0);
		}
		return -1f;
	}

	/** Chase camera: lifts the detached camera along {@code up}, pulling in short of any
	 *  block in the way. Returns null when it does not apply. */
	public static Vec3 chaseCamera(Entity camEntity, float partial, boolean detached, boolean mirrored,
			Vec3 at, Vector3f up) {
		if (!detached || mirrored || camEntity == null || !(camEntity.getVehicle() instanceof SpaceshipEntity)) {
			return null;
		}
		double lift = camEntity.getVehicle() instanceof SpaceshipEntity s && s.tier() != ShipTier.T1
				? 1.8 + s.tier().size().height() * 0.45
				: 1.8;
		Vec3 want = at.add(up.x() * lift, up.y() * lift, up.z() * lift);
		BlockHitResult hit = camEntity.level().clip(new ClipContext(at, want,
				ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, camEntity));
		if (hit.getType() != HitResult.Type.MISS) {
			Vec3 d = want.subtract(at);
			double len = d.length();
			// The camera stops 0.3 short of the block hit, never behind the start point.
			want = len < 1e-4 ? at : at.add(d.scale(Math.max(0.0, hit.getLocation().distanceTo(at) - 0.3) / len));
		}
		return want;
	}
}
