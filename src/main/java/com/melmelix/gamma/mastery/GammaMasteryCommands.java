/*
 * Registers the admin command tree that reads or sets a player's gamma mastery as a percent. The
 * get branch turns the mastery level into a percent with one decimal. The set branch scales the
 * percent onto the XP bar through GammaMastery.set with announcements, then forces a client sync.
 * Both branches act on the command's own player when no target is named.
 */
package com.melmelix.gamma.mastery;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /melmelix mastery gamma get [player]} and {@code ... set <0-100> [player]} —
 * reads or sets a player's gamma mastery as a percent. Requires permission level 2.
 */
@EventBusSubscriber(modid = "melmelix")
public final class GammaMasteryCommands {

    private GammaMasteryCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent e) {
        LiteralArgumentBuilder<CommandSourceStack> gamma = Commands.literal("gamma");
        // Without a player argument, getPlayerOrException fails for a source that isn't a player,
        // such as the console.
        gamma.then(Commands.literal("get")
                .executes(c -> get(c, c.getSource().getPlayerOrException()))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> get(c, EntityArgument.getPlayer(c, "player")))));
        // The argument type bounds percent to 0..100, so the resulting XP stays within 0..MAX.
        gamma.then(Commands.literal("set")
                .then(Commands.argument("percent", FloatArgumentType.floatArg(0f, 100f))
                        .executes(c -> set(c, c.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> set(c, EntityArgument.getPlayer(c, "player"))))));

        // The permission check sits on the mastery node, so it guards both get and set.
        e.getDispatcher().register(
                Commands.literal("melmelix")
                        .then(Commands.literal("mastery")
                                .requires(s -> s.hasPermission(2))
                                .then(gamma)));
    }

    private static int get(CommandContext<CommandSourceStack> c, ServerPlayer target) {
        // Example: level 0.12345 becomes round(123.45) = 123, then 123 / 10 = 12.3.
        c.getSource().sendSuccess(() -> Component.translatable(
                "commands.melmelix.gamma_mastery.get",
                target.getDisplayName(),
                // percent with one decimal
                Math.round(GammaMastery.level(target) * 1000f) / 10f), false);
        return 1;
    }

    private static int set(CommandContext<CommandSourceStack> c, ServerPlayer target)
            throws CommandSyntaxException {
        float pct = FloatArgumentType.getFloat(c, "percent");
        // Example: 50 becomes 0.5 × 9000 = 4500 XP. With announce set to true, thresholds crossed
        // upward show chat lines.
        GammaMastery.set(target, pct / 100f * GammaMastery.MAX, true);
        // Forces a sync, because set sends none for a small move within one 10% bracket.
        GammaMastery.sync(target, -1, -1);
        final float shown = pct;
        // Passing true also shows this confirmation to other operators.
        c.getSource().sendSuccess(() -> Component.translatable(
                "commands.melmelix.gamma_mastery.set",
                target.getDisplayName(), shown), true);
        return 1;
    }
}
