/*
 * Registers operator commands that read and force a player's serum mastery. They sit under
 * /melmelix mastery serum, which requires permission level 2. get reports the level as a percent
 * with one decimal. set turns a 0..100 percent into the raw bar, writes it through
 * SerumMastery.set with announcing on, then forces a client sync.
 */
package com.melmelix.serum.mastery;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /melmelix mastery serum} — op commands for serum mastery:
 * <ul>
 *   <li>{@code get [player]} — read the bar; defaults to self.</li>
 *   <li>{@code set <percent> [player]} — force the bar; re-syncs the client.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "melmelix")
public final class SerumMasteryCommands {
    private SerumMasteryCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> serum = Commands.literal("serum");

        // get [player]
        LiteralArgumentBuilder<CommandSourceStack> get = Commands.literal("get");
        // With no player argument the command acts on its own source, and getPlayerOrException
        // fails when that source isn't a player.
        get.executes(ctx -> get(ctx, ctx.getSource().getPlayerOrException()));
        get.then(Commands.argument("player", EntityArgument.player())
                .executes(ctx -> get(ctx, EntityArgument.getPlayer(ctx, "player"))));
        serum.then(get);

        // set <percent> [player]
        LiteralArgumentBuilder<CommandSourceStack> set = Commands.literal("set");
        // floatArg(0, 100) rejects out-of-range input while parsing, so set never receives a
        // negative percent or one above 100.
        RequiredArgumentBuilder<CommandSourceStack, Float> percent =
                Commands.argument("percent", FloatArgumentType.floatArg(0f, 100f));
        percent.executes(ctx -> set(ctx, ctx.getSource().getPlayerOrException()));
        percent.then(Commands.argument("player", EntityArgument.player())
                .executes(ctx -> set(ctx, EntityArgument.getPlayer(ctx, "player"))));
        set.then(percent);
        serum.then(set);

        // The serum subtree lives under /melmelix mastery, which needs permission level 2.
        event.getDispatcher().register(Commands.literal("melmelix")
                .then(Commands.literal("mastery").requires(s -> s.hasPermission(2))
                        .then(serum)));
    }

    private static int get(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        // level is 0..1, so times 1000, rounded and over 10, gives a percent with one decimal:
        // 0.12345 becomes 123, then 12.3.
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.melmelix.serum_mastery.get",
                p.getDisplayName(), Math.round(SerumMastery.level(p) * 1000f) / 10f), false);
        return 1;
    }

    private static int set(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx, ServerPlayer p)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        float pct = FloatArgumentType.getFloat(ctx, "percent");
        // A percent maps to the raw bar as 37.5 / 100 × 10000 = 3750. Announcing is on, so
        // crossing an unlock threshold messages the player and plays the level-up sound, as earned
        // mastery would.
        SerumMastery.set(p, pct / 100f * SerumMastery.MAX, true);
        // SerumMastery.set only syncs on an unlock or a new 10% band when announcing, so this
        // pushes the value even when the change stays inside one band.
        SerumMastery.sync(p, -1, -1);
        // Passing true also shows the confirmation to other operators, which get does not.
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.melmelix.serum_mastery.set", p.getDisplayName(), pct), true);
        return 1;
    }

}
