/*
 * Runs every server tick for players who hold four suit pieces but lack progress flag 4. Standing
 * on a gantry block first checks flag 32 and then arc reactor power, showing a throttled message
 * when either is missing. Otherwise the player is centred and frozen, and the game time goes into
 * closingStart. Later ticks play the locking sounds and, once CLOSE_TICKS have passed, fit swaps
 * in the suit, sets flag 4 and clears closingStart. While closingStart is set, Cutscenes treats
 * the player as held through fitting.
 */
package com.melmelix.ironman.story;

import com.melmelix.MelmeLixMod;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.ironman.workshop.ArcReactors;
import com.melmelix.ironman.workshop.SuitGantryBlock;
import com.melmelix.ironman.workshop.SuitRecipe;
import com.melmelix.ironman.workshop.Workshop;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Fits the Mark 1 onto a player who has all four suit pieces and steps onto an activated, powered
 * suit gantry. The player is held in place while the gantry closes, then the suit is equipped.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SuitFitting {
	private SuitFitting() {
	}

	static {
		// A player being fitted counts as held for cutscenes.
		Cutscenes.addHeldSource(SuitFitting::fitting);
	}

	/** The gantry has started closing and the suit has not yet been equipped. */
	public static boolean fitting(net.minecraft.server.level.ServerPlayer player) {
		// A closingStart of 0 means closing has not begun, so only a positive game time counts as
		// closing.
		var rec = IronManProgress.of(player);
		return rec.closingStart > 0 && rec.suitPieces >= 4 && !rec.has(4);
	}

	/**
	 * Ticks from closingStart until the suit is equipped; the sounds at ticks 6, 14 and 22 all
	 * come before it.
	 */
	public static final int CLOSE_TICKS = 30;
	/**
	 * One fixed id lets hold add the modifier only once and remove exactly that modifier later.
	 */
	private static final ResourceLocation HOLD_ID = MelmeLixMod.id("suit_fitting_hold");

	/**
	 * The order must match SuitRecipe.result, which fit calls with each index 0 to 3.
	 */
	private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
	/**
	 * Last game time a gantry warning was shown to each player; both warnings share it, and
	 * entries are never removed.
	 */
	private static final Map<UUID, Long> TOLD = new HashMap<>();

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) {
			return;
		}
		IronManProgress.Rec rec = IronManProgress.of(player);
		if (rec.suitPieces < 4 || rec.has(4)) {
			return;
		}
		long now = player.serverLevel().getGameTime();
		// This branch runs every tick, unlike the gantry check below, so the sound ticks and the
		// closing deadline are never skipped.
		if (rec.closingStart > 0) {
			// Locking sounds while the gantry closes; the suit goes on once closing is done.
			long t = now - rec.closingStart;
			// Reapplied every tick; hold skips attributes that already carry the modifier, so it
			// never stacks.
			hold(player, true);
			if (t == 6 || t == 14 || t == 22) {
				player.level().playSound(null, player.blockPosition(),
						t == 22 ? SoundEvents.ANVIL_LAND : SoundEvents.IRON_DOOR_CLOSE, SoundSource.PLAYERS,
						t == 22 ? 0.5f : 0.9f, t == 22 ? 1.4f : 0.7f);
			}
			// For example, closingStart 1000 fits at now 1030; a negative t means game time is
			// behind closingStart, and fitting happens at once instead of waiting.
			if (t >= CLOSE_TICKS || t < 0) {
				fit(player, rec);
			}
			return;
		}
		// Checks the block underfoot only on every fourth tick.
		if (player.tickCount % 4 != 0) {
			return;
		}
		BlockPos at = player.blockPosition();
		BlockState state = player.level().getBlockState(at);
		if (!state.is(Workshop.SUIT_GANTRY.get())) {
			return;
		}
		if (!rec.has(32)) {
			Long last = TOLD.get(player.getUUID());
			// With last at 100, a warning shows again at 161 but not at 150; now below last also
			// allows one.
			if (last == null || now - last > 60 || now < last) {
				TOLD.put(player.getUUID(), now);
				player.displayClientMessage(Component.translatable("message.melmelix.suit.not_activated")
						.withStyle(ChatFormatting.YELLOW), true);
			}
			return;
		}
		if (!ArcReactors.powered(player)) {
			Long last = TOLD.get(player.getUUID());
			if (last == null || now - last > 60 || now < last) {
				TOLD.put(player.getUUID(), now);
				player.displayClientMessage(Component.translatable("message.melmelix.suit.no_power")
						.withStyle(ChatFormatting.RED), true);
			}
			return;
		}
		float yaw = state.getValue(SuitGantryBlock.FACING).toYRot();
		player.teleportTo(player.serverLevel(), at.getX() + 0.5, player.getY(), at.getZ() + 0.5,
				Set.of(), yaw, 0);
		// Centre the player on the gantry, facing its way, and start closing.
		rec.closingStart = now;
		hold(player, true);
		IronManProgress.changed(player);
		player.level().playSound(null, at, SoundEvents.PISTON_CONTRACT, SoundSource.PLAYERS, 0.8f, 0.7f);
	}

	private static void fit(ServerPlayer player, IronManProgress.Rec rec) {
		// Worn armour goes to the inventory, or is dropped if it does not fit, before suit piece i
		// takes the slot.
		for (int i = 0; i < 4; i++) {
			EquipmentSlot slot = SLOTS[i];
			ItemStack old = player.getItemBySlot(slot);
			if (!old.isEmpty()) {
				player.setItemSlot(slot, ItemStack.EMPTY);
				if (!player.getInventory().add(old)) {
					player.drop(old, false);
				}
			}
			player.setItemSlot(slot, new ItemStack(SuitRecipe.result(i)));
		}
		// Flag 4 stops both onPlayerTick and fitting from acting on this player again.
		rec.set(4, true);
		rec.closingStart = 0;
		hold(player, false);
		IronManProgress.changed(player);

		player.level().playSound(null, player.blockPosition(),
				SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.0f, 0.8f);
		player.level().playSound(null, player.blockPosition(),
				SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.6f, 1.4f);
		player.displayClientMessage(Component.translatable("message.melmelix.suit.on")
				.withStyle(ChatFormatting.GOLD), true);
	}

	private static void hold(ServerPlayer player, boolean on) {
		for (Holder<Attribute> attribute : List.of(Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH)) {
			var inst = player.getAttribute(attribute);
			if (inst == null) {
				continue;
			}
			// ADD_MULTIPLIED_TOTAL with -1.0 multiplies the final value by 1 + -1 = 0, so speed
			// 0.1 becomes 0 and jumping stops.
			if (on && !inst.hasModifier(HOLD_ID)) {
				inst.addTransientModifier(new AttributeModifier(HOLD_ID, -1.0,
						AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
			} else if (!on && inst.hasModifier(HOLD_ID)) {
				inst.removeModifier(HOLD_ID);
			}
		}
	}
}
