/*
 * Registers the admin subtree /melmelix mastery with get, master, set and add; each runs on the
 * executing player, or on a named player when one is given. get reads XP through Mastery.xp,
 * master hands the work to Mastery.masterCarried, and set and add edit the XP on the stone itself.
 * Every command returns a count or 1 on success.
 */
package com.melmelix.mastery;

import com.melmelix.gauntlet.GemType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /melmelix mastery — admin mastery commands. Get, set or add a held
 * stone's XP; {@code master} sweeps every carried stone to full. Each can
 * target a named player via the standard {@code EntityArgument}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MasteryCommands {
	private MasteryCommands() {
	}

	@SubscribeEvent
	public static void onRegisterCommands(RegisterCommandsEvent event) {
		// Every subcommand hangs under this node, so this permission level 2 check gates all of
		// them.
		LiteralArgumentBuilder<CommandSourceStack> mastery = Commands.literal("mastery")
				.requires(s -> s.hasPermission(2));

		mastery.then(Commands.literal("get")
				.executes(ctx -> get(ctx.getSource(), ctx.getSource().getPlayerOrException()))
				.then(Commands.argument("player", EntityArgument.player())
						.executes(ctx -> get(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))));

		// master [target] — every carried stone to full through Mastery.masterCarried.
		mastery.then(Commands.literal("master")
				.executes(ctx -> master(ctx.getSource(), ctx.getSource().getPlayerOrException()))
				.then(Commands.argument("player", EntityArgument.player())
						.executes(ctx -> master(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))));

		// One template builds both the set and add branches. add accepts -6000..6000 so XP can
		// also be lowered, while set accepts 0..6000. Each stone type gets its own literal, giving
		// for example /melmelix mastery add <type id> 50 [player].
		for (boolean add : new boolean[]{false, true}) {
			LiteralArgumentBuilder<CommandSourceStack> op = Commands.literal(add ? "add" : "set");
			for (GemType type : GemType.values()) {
				// type and add are fresh variables on each loop pass, so every executes lambda
				// keeps its own stone type and mode.
				op.then(Commands.literal(type.id())
						.then(Commands.argument("xp", IntegerArgumentType.integer(add ? -6000 : 0, 6000))
								.executes(ctx -> change(ctx.getSource(), ctx.getSource().getPlayerOrException(),
										type, IntegerArgumentType.getInteger(ctx, "xp"), add))
								.then(Commands.argument("player", EntityArgument.player())
										.executes(ctx -> change(ctx.getSource(),
												EntityArgument.getPlayer(ctx, "player"), type,
												IntegerArgumentType.getInteger(ctx, "xp"), add)))));
			}
			mastery.then(op);
		}

		event.getDispatcher().register(Commands.literal("melmelix").then(mastery));
	}

	private static int master(CommandSourceStack src, ServerPlayer player) {
		Mastery.masterCarried(player, "message.melmelix.mastery.by_command");
		src.sendSuccess(() -> Component.translatable("commands.melmelix.family_mastery.master",
				player.getDisplayName(), "Stones"), true);
		return 1;
	}

	/**
	 * Mastery.xp gives -1 for a type held in neither the gauntlet nor the paired rod, so such
	 * types are skipped. The returned count is 0 when the player holds nothing, and the none
	 * message is shown instead.
	 */
	private static int get(CommandSourceStack src, ServerPlayer player) {
		int n = 0;
		for (GemType type : GemType.values()) {
			int xp = Mastery.xp(player, type);
			if (xp < 0) continue;
			src.sendSuccess(() -> Component.translatable("commands.melmelix.mastery.get",
					type.displayName(), xp, 6000).withColor(type.color()), false);
			n++;
		}
		if (n == 0) src.sendSuccess(() -> Component.translatable("commands.melmelix.mastery.none"), false);
		return n;
	}

	private static int change(CommandSourceStack src, ServerPlayer player, GemType type, int value, boolean add) {
		// A loose stone of this type in the main hand takes the change first.
		ItemStack loose = player.getMainHandItem();
		if (StoneXp.typeOf(loose) == type) {
			// add is summed with the current XP here, before StoneXp.set. For example, 5990 plus
			// 50 passes 6040 to set. The value reported back is read again afterwards.
			StoneXp.set(loose, add ? StoneXp.get(loose, player.server) + value : value);
			int now = StoneXp.get(loose, player.server);
			src.sendSuccess(() -> Component.translatable("commands.melmelix.mastery.set",
					type.displayName(), now), true);
			return 1;
		}
		// Otherwise the carrier holding the stone; -1 means none was found.
		ItemStack holder = Mastery.sourceFor(player, type);
		int[] now = {-1};
		// The callback returns true only for a gem of this type whose XP it just changed. If
		// several gems match, now ends with the last one visited.
		StoneXp.editGems(holder, gem -> {
			if (StoneXp.typeOf(gem) != type) return false;
			StoneXp.set(gem, add ? StoneXp.get(gem, player.server) + value : value);
			now[0] = StoneXp.get(gem, player.server);
			return true;
		});
		int got = now[0];
		src.sendSuccess(() -> got < 0
				? Component.translatable("commands.melmelix.mastery.none")
				: Component.translatable("commands.melmelix.mastery.set",
						type.displayName(), got), true);
		// The none message still goes out through sendSuccess, so only the result 0 marks that no
		// carrier held the stone.
		return got < 0 ? 0 : 1;
	}
}
