package com.melmelix.worthy;

import com.melmelix.gauntlet.GemType;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StoryMode;
import com.melmelix.story.ChapterProgress;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The {@code /melmelix worthiness} tree: inspect and correct worthiness.
 *
 * <p>
 * {@code get} and {@code sources} print the stored value and its sources;
 * {@code set}, {@code add} and {@code remove} change it, and {@code recompute}
 * re-derives it.
 */
@EventBusSubscriber(modid = "melmelix")
public final class WorthinessCommands {
	/** A sub-command handler over an optional {@code <player>} (or self). */
	private interface Act {
		int run(CommandContext<CommandSourceStack> ctx, ServerPlayer target);
	}

	private WorthinessCommands() {
	}

	/**
	 * No cast is needed because executes and then both return the same builder typed as its self
	 * type T.
	 */
	private static <T extends ArgumentBuilder<CommandSourceStack, T>> T target(T node, Act act) {
		// Without a player argument the command targets the source itself, and a non-player source
		// such as the console gets an error instead of a silent no-op.
		return node.executes(ctx -> act.run(ctx, ctx.getSource().getPlayerOrException()))
				.then(Commands.argument("player", EntityArgument.player())
						.executes(ctx -> act.run(ctx, EntityArgument.getPlayer(ctx, "player"))));
	}

	@SubscribeEvent
	public static void onRegisterCommands(RegisterCommandsEvent event) {
		// Only sources at permission level 2 or higher can see or run any sub-command in this
		// tree.
		var w = Commands.literal("worthiness").requires(s -> s.hasPermission(2));

		w.then(target(Commands.literal("get"), WorthinessCommands::get));

		w.then(Commands.literal("set").then(
				target(Commands.argument("value", IntegerArgumentType.integer(0, 1_000_000)),
						(ctx, p) -> {
							Worthiness.set(p, IntegerArgumentType.getInteger(ctx, "value"));
							// Reads the value back after the set, so the message shows what was
							// actually kept, not what was typed.
							int now = Worthiness.stored(p);
							ctx.getSource().sendSuccess(() -> Component.translatable(
									"commands.melmelix.worthy.set", p.getDisplayName(),
									now), true);
							// Runs after the success message, so any note about a lock shows below
							// the new value.
							Worthiness.lockedNote(ctx.getSource(), p);
							return 1;
						})));

		for (String op : new String[] { "add", "remove" }) {
			w.then(Commands.literal(op)
					.then(target(Commands.argument("amount", IntegerArgumentType.integer(0, 1_100_000)),
							(ctx, p) -> {
								int amount = IntegerArgumentType.getInteger(ctx, "amount");
								// The stored value is read and then written back, so remove can
								// ask for a value below zero; any clamping is left to
								// Worthiness.set.
								Worthiness.set(p, Worthiness.stored(p)
										+ (op.equals("add") ? amount : -amount));
								int now = Worthiness.stored(p);
								ctx.getSource().sendSuccess(() -> Component.translatable(
										"commands.melmelix.worthy.set", p.getDisplayName(),
										now), true);
								Worthiness.lockedNote(ctx.getSource(), p);
								// Returns the new stored value, so command blocks and execute
								// store read the result rather than a fixed 1.
								return now;
							})));
		}

		w.then(target(Commands.literal("sources"), WorthinessCommands::sources));

		// recompute [clean]: re-derive the score; `clean` first zeroes the
		// adjust and the floor.
		var re = Commands.literal("recompute");
		// The root literal itself runs a plain recompute; the clean child runs the same path after
		// clearing adjust and floor.
		target(re, (ctx, p) -> recompute(ctx, p, false));
		re.then(target(Commands.literal("clean"), (ctx, p) -> recompute(ctx, p, true)));
		w.then(re);

		event.getDispatcher()
				.register(Commands.literal("melmelix").then(w));
	}

	/** The display name for a chapter id, via its translation key. */
	private static Component chapter(String id) {
		// Both a null and an empty chapter id show as "-" instead of a blank translation key.
		return id == null || id.isEmpty() ? Component.literal("-")
				: Component.translatable("questbook.melmelix.chapter." + id);
	}

	private static int get(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
		WorthState st = Worthiness.state(p);
		PowerProfile.Profile pf = PowerProfile.of(p);
		int now = Worthiness.stored(p);
		// Only the displayed points are affected; the stored value and gains print unchanged.
		boolean off = StoryMode.off(p.server);
		// With story mode off, the points are shown as 0.
		ctx.getSource().sendSuccess(() -> Component.translatable(
				"commands.melmelix.worthiness.get2", p.getDisplayName(), now,
				off ? 0 : st.points(), st.gains(), st.adjust(), st.floor(),
				st.relicCount()), false);
		// The resulting combat profile.
		ctx.getSource().sendSuccess(() -> Component.translatable(
				"commands.melmelix.worthiness.profile",
				Math.round(pf.maxHealth()), Math.round(pf.defence()),
				Math.round(pf.reduction() * 100),
				String.format(Locale.ROOT, "%.2f", pf.damage()), pf.worth(),
				pf.source().isEmpty() ? "-" : pf.source()).withStyle(ChatFormatting.GRAY), false);
		return now;
	}

	/**
	 * Lists one line per progression tier (its chapter, grant and whether its
	 * {@code wq.r236.g.*} mark is set) and then the paid gain keys.
	 */
	private static int sources(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
		for (Progression.Tier t : Progression.TIERS) {
			boolean paid = ChapterProgress.hasMark(p, "wq.r236.g." + t.chapter());
			ctx.getSource().sendSuccess(() -> Component.translatable(
					"commands.melmelix.worthiness.tier2",
					chapter(t.chapter()), t.grant(), paid ? "paid" : "-").withStyle(
							ChatFormatting.GRAY),
					false);
		}
		// Every known gain key; the ones already paid are listed.
		List<String> keys = new ArrayList<>();
		// These fixed keys come before the boss, relic and family keys, which sets the order of
		// the paid list.
		for (String v : new String[] { "v.warden", "v.wither", "v.dragon", "trial" })
			keys.add(v);
		for (String b : Gains.STONE_BOSSES)
			keys.add("boss." + b);
		for (GemType g : GemType.values())
			keys.add("relic." + g.name().toLowerCase(Locale.ROOT));
		for (Gains.Family f : Gains.Family.values())
			keys.add("family." + f.key());
		StringBuilder got = new StringBuilder();
		for (String k : keys)
			if (Gains.paid(p, k))
				got.append(got.length() == 0 ? "" : ", ").append(k);
		String list = got.length() == 0 ? "-" : got.toString();
		ctx.getSource().sendSuccess(() -> Component.translatable(
				"commands.melmelix.worthiness.gains", p.getDisplayName(),
				Worthiness.state(p).gains(), list), false);
		return 1;
	}

	/**
	 * Re-derives the worthiness score now (see {@link QuestProgress#update});
	 * `clean` first drops the floor and adjust.
	 */
	private static int recompute(CommandContext<CommandSourceStack> ctx, ServerPlayer p,
			boolean clean) {
		// The value is captured before anything is cleared, so refresh can compare the old score
		// with the recomputed one.
		int before = Worthiness.get(p);
		if (clean) {
			// Adjust and floor are zeroed before the update, so the new score is derived without
			// them.
			Worthiness.putState(p, Worthiness.state(p).withAdjust(0).withFloor(0));
		}
		QuestProgress.update(p, true);
		Worthiness.refresh(p, before);
		int now = Worthiness.stored(p);
		ctx.getSource().sendSuccess(() -> Component.translatable(
				"commands.melmelix.worthiness.recomputed2", p.getDisplayName(), now), true);
		return now;
	}
}
