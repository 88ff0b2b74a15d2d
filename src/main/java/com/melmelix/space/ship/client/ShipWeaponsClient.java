package com.melmelix.space.ship.client;

import com.melmelix.space.combat.SpaceCombat;
import com.melmelix.space.combat.SpaceTarget;
import com.melmelix.space.ship.ShipNetwork;
import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.ship.SpaceshipEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

/**
 * Client half of fire control: which contact the pilot is tracking and how locked it is.
 * Lock-on follows the view direction: a retained {@linkplain #target() contact} has to be held
 * near the bore for a number of ticks before missiles fire with the lock.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ShipWeaponsClient {

	/** The contact being tracked (entity id), {@code -1} for none. */
	static int target = -1;
	/** Ticks the current contact has been held as the lock. */
	static int held;
	/** Missile lock has been gained on {@link #target}. */
	static boolean locked;

	private ShipWeaponsClient() {}

	/** The ship the local player is flying <em>if</em> it carries weapons, else {@code null}. */
	static SpaceshipEntity armed(LocalPlayer p) {
		SpaceshipEntity ship = ShipControls.piloted(p);
		return ship != null && ship.fit().weapons().armed() ? ship : null;
	}

	/** The tracked contact, resolved from its entity id, or {@code null}. */
	public static Entity target() {
		Minecraft mc = Minecraft.getInstance();
		return target >= 0 && mc.level != null ? mc.level.getEntity(target) : null;
	}

	public static boolean locked() {
		// Lock only counts while a contact is tracked, so a reset target reads as unlocked even
		// before the flag is cleared.
		return locked && target >= 0;
	}

	/** 0-1 progress toward lock. */
	public static float lockProgress(SpaceshipEntity ship) {
		// Clamping the divisor to 1 avoids dividing by zero when lockTicks is 0 or below; such a
		// ship shows full progress after one held tick.
		int need = Math.max(1, ship.fit().weapons().lockTicks());
		return Math.min(1f, (float) held / need);
	}

	@SubscribeEvent
	public static void onTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer p = mc.player;
		if (p == null || !(p.getVehicle() instanceof SpaceshipEntity ride)) {
			// Not riding a ship: drop queued presses so they don't fire on the next flight.
			while (SpaceshipClient.HOLD.consumeClick()) {
			}
		} else {
			// Each press of the hold key is sent as a fire packet with the grab marker (-2),
			// but only for ships with cargo slots and no open screen.
			while (SpaceshipClient.HOLD.consumeClick()) {
				if (mc.screen == null && ride.fit().cargoSlots() > 0) ShipNetwork.sendFire(false, -2);
			}
		}
		// Passing a null player here is fine because armed returns null in that case, which resets
		// all lock state.
		SpaceshipEntity ship = armed(p);
		if (ship == null) {
			target = -1;
			held = 0;
			locked = false;
			return;
		}
		// The cooldown only runs down while an armed ship is piloted; leaving the ship keeps any
		// remaining count.
		if (laserCd > 0) laserCd--;

		ShipTier.Weapons w = ship.fit().weapons();
		track(mc, p, ship);

		// Primary fire: LMB held. The cooldown here keeps the client from sending a packet every tick.
		if (mc.screen == null && mc.options.keyAttack.isDown()
				&& w.guns() > 0 && laserCd == 0 && ship.powered()) {
			// At least one tick, so a zero cooldown still sends at most one fire packet per tick.
			laserCd = Math.max(1, w.laserCooldown());
			ShipNetwork.sendFire(false, target);
		}
	}

	// --- targeting -----------------------------------------------------------------------------

	/** Retained contact: keep what's still on (or near) the bore, else take the best new one. */
	private static void track(Minecraft mc, LocalPlayer p, SpaceshipEntity ship) {
		ShipTier.Weapons w = ship.fit().weapons();
		Vec3 eye = p.getEyePosition();
		Vec3 look = p.getViewVector(1f);
		// The search radius never drops below 180 blocks, so contacts can be tracked beyond the
		// fitted lock range; the lock check further down still uses the raw lockRange.
		double range = Math.max(w.lockRange(), 180.0);

		Entity best = null;
		// The acceptance cone is at least 14 degrees for tracking, while the lock itself must sit
		// within the fitted lockCone.
		float bestAngle = Math.max(w.lockCone(), 14f);
		AABB box = new AABB(eye, eye).inflate(range);
		for (Entity e : mc.level.getEntities(ship, box,
				e -> e.isAlive() && !e.isSpectator() && e != p && !ship.hasPassenger(e) && SpaceCombat.trackable(e))) {
			Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
			if (to.lengthSqr() > range * range) continue;
			float a = SpaceshipEntity.angle(look, to);
			// Dedicated space targets are preferred over other contacts at a similar angle.
			if (e instanceof SpaceTarget) a *= 0.6f;
			// Hysteresis: keeping your contact is easier than switching to a slightly more centred one.
			if (e.getId() == target) a *= 0.75f;
			if (a < bestAngle) {
				bestAngle = a;
				best = e;
			}
		}

		int id = best == null ? -1 : best.getId();
		// Switching to a new contact, or losing every contact, restarts the lock from zero on that
		// tick.
		if (id != target) {
			target = id;
			held = 0;
			locked = false;
			return;
		}
		if (target < 0) return;

		// Count the lock only while the contact stays on the bore and within missile range.
		Vec3 to = best.getBoundingBox().getCenter().subtract(eye);
		boolean can = w.missiles() > 0 && w.lockTicks() > 0
				&& to.lengthSqr() <= w.lockRange() * w.lockRange()
				&& SpaceshipEntity.angle(look, to) <= w.lockCone();
		if (!can) {
			// Losing the bore drains the count at twice the rate it builds, so a brief slip costs
			// two ticks of progress per tick off.
			held = Math.max(0, held - 2);
			locked = false;
			return;
		}
		held++;
		boolean was = locked;
		locked = held >= w.lockTicks();
		// With held counting 1, 2, 3 and so on, the tick sounds on 1, 6, 11, and its pitch climbs
		// from 1.2 toward 2.0 as progress fills.
		if (!locked && held % 5 == 1)
			mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_HAT.value(),
					1.2f + lockProgress(ship) * 0.8f, 0.35f));
		// The lock tone plays only on the tick the lock is first gained, not on every held tick.
		if (locked && !was)
			mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING.value(), 1.9f, 0.6f));
	}

	private static int laserCd;

	// --- input ---------------------------------------------------------------------------------

	/**
	 * Mouse buttons in a piloted cockpit are flight controls, not vanilla: LMB primary (held-fire),
	 * RMB missile. A piloted but unarmed ship still swallows vanilla clicks.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
		Minecraft mc = Minecraft.getInstance();
		SpaceshipEntity piloted = ShipControls.piloted(mc.player);
		// While the hangar prompt is offered, RMB confirms docking.
		if (piloted != null && event.isUseItem() && HangarPrompt.offered()) {
			event.setSwingHand(false);
			event.setCanceled(true);
			ShipNetwork.sendLand(2);
			return;
		}
		SpaceshipEntity ship = armed(mc.player);
		if (ship == null) {
			// Unarmed but piloted still owns the buttons, so clicks don't reach the world.
			if (piloted != null && (event.isUseItem() || event.isAttack())) {
				event.setSwingHand(false);
				event.setCanceled(true);
			}
			return;
		}
		if (event.isAttack()) {
			event.setSwingHand(false);
			event.setCanceled(true);
			// Firing is driven by keyAttack.isDown() in onTick, so cancelling only stops the
			// vanilla attack and swing.
			return; // held-fire loop above owns LMB while piloting an armed ship
		}
		if (!event.isUseItem()) return;
		event.setSwingHand(false);
		event.setCanceled(true);
		// Ships with no missile launchers ignore RMB silently; a fitted but empty rack plays a
		// fail sound instead.
		if (ship.fit().weapons().missiles() <= 0) return;
		if (ship.missiles() > 0)
			ShipNetwork.sendFire(true, locked() ? target : -1);
		else
			mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.DISPENSER_FAIL, 1.4f, 0.6f));
	}

}
