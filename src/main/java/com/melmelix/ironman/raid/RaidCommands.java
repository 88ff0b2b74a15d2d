package com.melmelix.ironman.raid;

import com.melmelix.quest.QuestAdmin;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Set;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Admin commands for the raid quest: inspect any player's raid, skip it,
 * hand out a paper, reset it, or teleport to their village.
 *
 * <pre>
 *   /raid status [player]   — where they are in the quest
 *   /raid skip  [player]    — skip the quest for them
 *   /raid paper [player]    — give them a raid newspaper
 *   /raid reset [player]    — forget their raid outright
 *   /raid tp    [player]    — teleport yourself to their village
 * </pre>
 *
 * Omit the player to act on yourself. Everything is {@code permission 2}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RaidCommands {

    private RaidCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits on the root, so every subcommand inherits level 2.
        var root = Commands.literal("raid").requires(s -> s.hasPermission(2));

        add(root, "status", p -> RaidQuest.status(p));
        // RaidQuest.skip returns a translation key; the target's name fills its argument.
        add(root, "skip", p -> Component.translatable(RaidQuest.skip(p), p.getGameProfile().getName()));
        add(root, "paper", p -> {
            ItemStack paper = RaidQuest.paper(p.getUUID());
            // A full inventory drops the paper at the target's feet rather than losing it.
            if (!p.getInventory().add(paper)) p.drop(paper, false);
            return Component.translatable("commands.melmelix.raidquest.paper", p.getGameProfile().getName());
        });
        add(root, "reset", p -> {
            RaidQuest.reset(p.server, p.getUUID());
            return Component.translatable("commands.melmelix.raidquest.reset", p.getGameProfile().getName());
        });

        // tp is registered apart from add() because it moves the command source, not the target,
        // and can fail.
        root.then(Commands.literal("tp")
            .executes(ctx -> tp(ctx.getSource(), ctx.getSource().getPlayerOrException()))
            .then(Commands.argument("player", EntityArgument.player())
                .executes(ctx -> tp(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))));

        // The tree is passed through QuestAdmin.under before registration, so its final shape is
        // whatever that returns.
        event.getDispatcher().register(QuestAdmin.under(root));
    }

    private static void add(LiteralArgumentBuilder<CommandSourceStack> root, String name, Action action) {
        root.then(Commands.literal(name)
            .executes(ctx -> run(ctx.getSource(), ctx.getSource().getPlayerOrException(), action))
            .then(Commands.argument("player", EntityArgument.player())
                .executes(ctx -> run(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), action))));
    }

    private static int run(CommandSourceStack source, ServerPlayer target, Action action) {
        // The message is built once here and reused in the success callback.
        Component said = action.apply(target);
        // The true flag broadcasts the result to other operators as well.
        source.sendSuccess(() -> said.copy().withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    private static int tp(CommandSourceStack source, ServerPlayer target) throws CommandSyntaxException {
        BlockPos at = RaidQuest.village(target);
        if (at == null) {
            source.sendFailure(Component.translatable("commands.melmelix.raidquest.no_village",
                target.getGameProfile().getName()));
            return 0;
        }
        // The target's village is looked up first, so a console source gets the no-village failure
        // before the not-a-player error.
        ServerPlayer who = source.getPlayerOrException();
        // Always goes to the overworld, where the raid data lives; +0.5 centres on the block and
        // +1 stands on top of it.
        who.teleportTo(source.getServer().overworld(), at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5,
            Set.of(), who.getYRot(), who.getXRot());
        source.sendSuccess(() -> Component.translatable("commands.melmelix.raidquest.went",
            at.getX(), at.getY(), at.getZ()).withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    private interface Action extends Function<ServerPlayer, Component> {}
}
