/*
 * Builds the suit-assembly gantry when the kit is used on a block, and stores the kit's colour as
 * a dyed-colour component. On the server, useOn checks the ground and the space via
 * GantryDesign.clear. It then builds the gantry facing the player, passes the kit's stored
 * blueprints to the new block entity, and uses up one kit. The static of and colour methods
 * round-trip the low 24 bits of a colour: the default colour is stored as no component, and a
 * missing component reads back as the default.
 */
package com.melmelix.ironman.lab.gantry;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The gantry kit: used on a clear spot with sturdy ground, it builds the
 * suit-assembly gantry with the kit's colour and stored blueprints.
 */
public class GantryKitItem extends Item {
	public GantryKitItem(Properties properties) {super(properties);}

	/** A kit with the given colour; the default colour leaves it undyed. */
	public static net.minecraft.world.item.ItemStack of(int colour) {
		net.minecraft.world.item.ItemStack stack =
			new net.minecraft.world.item.ItemStack(GantryRegistry.GANTRY_KIT.get());
		// Only the low 24 bits count, so 0xFFE3B21C masks to 0xE3B21C, which equals the default,
		// and the stack stays undyed.
		if ((colour & 0xffffff) != GantryDesign.DEFAULT_COLOUR)
			stack.set(net.minecraft.core.component.DataComponents.DYED_COLOR,
				new net.minecraft.world.item.component.DyedItemColor(colour & 0xffffff, false));
		return stack;
	}

	public static int colour(net.minecraft.world.item.ItemStack stack) {
		var c = stack.get(net.minecraft.core.component.DataComponents.DYED_COLOR);
		// Alpha bits are dropped here too, so results compare equal to values passed to of.
		return c == null ? GantryDesign.DEFAULT_COLOUR : c.rgb() & 0xffffff;
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		Level level = context.getLevel();
		BlockPlaceContext place = new BlockPlaceContext(context);
		BlockPos pos = place.getClickedPos();
		// canPlace requires the clicked cell to be replaceable; without a player there is no one
		// to report to or to own the gantry.
		if (!place.canPlace() || context.getPlayer() == null) return InteractionResult.FAIL;
		// The client reports success without building anything; all checks and the build run on
		// the server.
		if (!(level instanceof ServerLevel sLevel) || !(context.getPlayer() instanceof ServerPlayer player))
			return InteractionResult.SUCCESS;

		// Opposite of the player's look direction, so the gantry's forward axis points back at the
		// player.
		Direction facing = context.getHorizontalDirection().getOpposite();
		BlockPos below = pos.below();
		if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
			AssemblyBlueprintItem.say(player, "message.melmelix.gantry.ground", ChatFormatting.RED);
			return InteractionResult.FAIL;
		}
		// skipCore is false, so the core cell itself must also be replaceable, along with every
		// PARTS slot and the 3×3, two-high space above the base.
		if (!GantryDesign.clear(level, pos, facing, false)) {
			AssemblyBlueprintItem.say(player, "message.melmelix.gantry.no_room", ChatFormatting.RED);
			return InteractionResult.FAIL;
		}

		net.minecraft.world.item.ItemStack stack = context.getItemInHand();
		SuitAssemblyGantryBlock.build(sLevel, pos, facing, player.getUUID(), colour(stack));
		// Hand the kit's stored blueprints to the new gantry.
		if (sLevel.getBlockEntity(pos) instanceof SuitAssemblyGantryBlockEntity be)
			com.melmelix.ironman.fab.BlueprintLibrary.fromKit(stack, be);
		// Creative players keep the kit.
		if (!player.getAbilities().instabuild) stack.shrink(1);
		sLevel.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.9f, 0.7f);
		sLevel.playSound(null, pos, SoundEvents.ANVIL_PLACE, SoundSource.BLOCKS, 0.4f, 1.2f);
		return InteractionResult.CONSUME;
	}

	@Override
	public void appendHoverText(net.minecraft.world.item.ItemStack stack,
	                            net.minecraft.world.item.Item.TooltipContext context,
	                            java.util.List<net.minecraft.network.chat.Component> tooltip, TooltipFlag flag) {
		super.appendHoverText(stack, context, tooltip, flag);
		tooltip.add(Component.translatable("tooltip.melmelix.suit_gantry_kit")
			.withStyle(ChatFormatting.GRAY));
		int saved = com.melmelix.ironman.fab.BlueprintLibrary.kitCount(stack);
		// The blueprint line appears only when the kit holds at least one saved blueprint.
		if (saved > 0) tooltip.add(Component.translatable("tooltip.melmelix.suit_gantry_kit.blueprints", saved)
			.withStyle(ChatFormatting.DARK_AQUA));
	}
}
