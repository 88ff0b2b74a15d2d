package com.melmelix.ironman.lab.computer;

import com.melmelix.ironman.lab.generator.ArcGenerators;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Creative-only item that places a lab computer with four monitors around the clicked spot,
 * clears the chair space in front of it and forms the structure.
 */
public class LabComputerEggItem extends Item {
	public LabComputerEggItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult useOn(UseOnContext ctx) {
		if (!(ctx.getLevel() instanceof ServerLevel level) || !(ctx.getPlayer() instanceof ServerPlayer player)) {
			// On the client, or with no server player, SUCCESS is returned without doing anything;
			// all work happens on the server.
			return InteractionResult.SUCCESS;
		}
		// Creative only: refuse before anything is placed.
		if (!player.getAbilities().instabuild) {
			player.displayClientMessage(Component.translatable("message.melmelix.test_egg.creative")
				.withStyle(ChatFormatting.RED), true);
			return InteractionResult.FAIL;
		}
		BlockPos clicked = ctx.getClickedPos();
		// A replaceable clicked block such as grass is taken over; otherwise the computer goes
		// against the clicked face.
		BlockPos tower = level.getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(ctx.getClickedFace());

		// The computer faces the player; monitors sit on both sides of it and one row behind.
		Direction f = player.getDirection().getOpposite();
		Direction back = f.getOpposite();
		BlockPos[] monitors = {
			tower.relative(f.getClockWise()),
			tower.relative(f.getCounterClockWise()),
			tower.relative(back).relative(f.getClockWise()),
			tower.relative(back).relative(f.getCounterClockWise())
		};
		// The monitor spots, the computer spot and the two-block-high chair space in front of the
		// computer, all cleared to air before placement.
		BlockPos[] room = {
			tower,
			monitors[0], monitors[1], monitors[2], monitors[3],
			tower.relative(f), tower.relative(f).above()
		};
		for (BlockPos p : room) {
			BlockState s = level.getBlockState(p);
			// Only unbreakable blocks (negative destroy speed) refuse placement. Every position is
			// checked before any of them is cleared.
			if (!s.isAir() && !s.canBeReplaced() && s.getDestroySpeed(level, p) < 0f) {
				player.displayClientMessage(Component.translatable("message.melmelix.test_egg.blocked")
					.withStyle(ChatFormatting.RED), true);
				return InteractionResult.FAIL;
			}
		}
		for (BlockPos p : room) {
			level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		}

		// Monitors are placed before the computer, so they are already there when the computer's
		// placement updates its neighbours.
		for (BlockPos m : monitors) {
			level.setBlock(m, LabComputerRegistry.LAB_MONITOR.get().defaultBlockState()
				.setValue(LabMonitorBlock.FACING, f), Block.UPDATE_ALL);
		}
		level.setBlock(tower, LabComputerRegistry.LAB_COMPUTER.get().defaultBlockState()
			.setValue(LabComputerBlock.FACING, f), Block.UPDATE_ALL);
		// If forming fails, the placed blocks stay in the world; only the message and FAIL result
		// are returned.
		if (!LabComputers.tryForm(level, tower, player)) {
			player.displayClientMessage(Component.translatable("message.melmelix.test_egg.blocked")
				.withStyle(ChatFormatting.RED), true);
			return InteractionResult.FAIL;
		}

		// The lab is placed either way; only warn when no generator powers it.
		if (!ArcGenerators.powers(level, tower)) {
			player.displayClientMessage(Component.translatable("message.melmelix.test_egg.no_power")
				.withStyle(ChatFormatting.GOLD), true);
		}
		return InteractionResult.CONSUME;
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines,
			TooltipFlag flag) {
		lines.add(Component.translatable("item.melmelix.lab_computer_spawn_egg.tooltip")
			.withStyle(ChatFormatting.GRAY));
	}
}
