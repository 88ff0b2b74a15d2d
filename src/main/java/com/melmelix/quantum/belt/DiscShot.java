package com.melmelix.quantum.belt;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.quantum.resize.QuantumMastery;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The quantum belt's disc cannon. Right-click draws a disc from the belt and fires it;
 * crouch-right-click flips which disc the belt is set to fire (the preference is kept
 * on the belt). A SHRINK disc is the red one, a GROW disc the blue one.
 */
public final class DiscShot {

	public static final float SPEED = 2.2f;
	public static final float SPREAD = 0.4f;

	private DiscShot() {
	}

	static void register() {
		ServerAbilities.register(GemAbility.QUANTUM_DISC, new AbilityHandler() {
			@Override
			public boolean press(ServerPlayer player) {
				return DiscShot.use(player);
			}
		});
	}

	/** Grow-mode shifts the pitch up, shrink drops it — the disc swap reads by ear. */
	public static boolean use(ServerPlayer player) {
		if (!QuantumBelt.suited(player)) {
			return false;
		}
		// Read before the crouch check so a flip toggles from the belt's stored preference; with
		// no belt worn this is the EMPTY state's value, but suited() above already requires a worn
		// belt.
		boolean grow = QuantumBelt.shotGrow(player);
		if (player.isShiftKeyDown()) {
			grow = !grow; // crouch-right-click flips the preference
			QuantumBelt.setShotGrow(player, grow);
			player.displayClientMessage(Component.translatable(grow
					? "message.melmelix.quantum_disc.grow"
					: "message.melmelix.quantum_disc.shrink")
					.withColor(grow ? 0x6CC0FF : 0xFF7A68), true);
			player.playNotifySound(SoundEvents.LEVER_CLICK, SoundSource.PLAYERS, 0.4f, grow ? 1.6f : 1.3f);
			// Returning false reports that nothing was used, so a flip never counts as a shot.
			return false; // a preference flip fires nothing
		}
		// The disc colour is the inverse of grow mode: shrink mode spends red discs, grow mode
		// spends blue.
		boolean red = !grow;
		// Creative flies free from the belt's stack, like every creative spend.
		if (!player.isCreative()) {
			// consumeDisc writes the decremented count back through setState, which replaces the
			// Core slot stack with a copy, so any stack reference held from before this call is
			// stale afterwards.
			if (!QuantumBelt.consumeDisc(player, red)) {
				player.displayClientMessage(Component.translatable(red
						? "message.melmelix.quantum_resize.no_red"
						: "message.melmelix.quantum_resize.no_blue"), true);
				player.playNotifySound(SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 0.7f, 0.6f);
				return false;
			}
			// Mastery is only awarded for a disc actually spent, so creative shots earn none.
			QuantumMastery.award(player, 6f);
		}
		fire(player, grow);
		return true;
	}

	/** Spawn the disc out of the firing hand and send it along the look direction. */
	static void fire(ServerPlayer p, boolean grow) {
		float s = p.getScale();
		Vec3 look = p.getLookAngle();
		// Horizontal right-hand axis of the look direction; it collapses towards zero when looking
		// straight up or down.
		Vec3 side = look.cross(new Vec3(0, 1, 0));
		// Falls back to +X when the cross product nearly vanishes, since normalizing a near-zero
		// vector would give garbage or NaN.
		side = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : side.normalize();
		// Mirrors the side offset so the disc leaves the main hand for left-handed players too.
		double arm = p.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
		// Offsets scale with the player's size, so a shrunken shooter fires from their own hand;
		// at scale 1 that is 0.45 forward, 0.30 sideways and 0.32 down from the eye.
		Vec3 from = p.getEyePosition()
				.add(look.scale(0.45 * s))
				.add(side.scale(0.30 * s * arm))
				.add(0, -0.32 * s, 0);
		DiscShotEntity e = new DiscShotEntity(BeltRegistry.DISC_SHOT.get(), p.level());
		// The flying item IS the disc — a red plate or a blue one.
		e.setItem(new ItemStack(grow ? BeltRegistry.GROW_DISC.get() : BeltRegistry.SHRINK_DISC.get()));
		e.setOwner(p);
		e.setPos(from.x, from.y, from.z);
		e.shoot(look.x, look.y, look.z, SPEED, SPREAD);
		p.level().addFreshEntity(e);
		p.swing(InteractionHand.MAIN_HAND, true);
		p.serverLevel().playSound(null, from.x, from.y, from.z,
				SoundEvents.CROSSBOW_SHOOT, SoundSource.PLAYERS, 0.45f, grow ? 1.5f : 1.8f);
	}
}
