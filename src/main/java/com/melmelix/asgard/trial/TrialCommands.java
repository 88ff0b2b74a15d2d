/*
 * Registers an operator-only trial subcommand that passes a one-word action and a target player to
 * TrialOfTheRelic.command. It offers WHAT as tab completions, and when no player is named it
 * targets the player running the command.
 */
package com.melmelix.asgard.trial;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "melmelix")
public final class TrialCommands {
    private TrialCommands() {}

    /**
     * These words only feed tab completion, because the word argument accepts any single word and
     * passes it on unchanged.
     */
    private static final String[] WHAT = {"start", "end", "unlock", "reset", "arena", "skip"};

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Nested under the "melmelix" literal, so the full form is "/melmelix trial
        // <what> [player]"; requires permission level 2.
        var t = Commands.literal("trial")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.argument("what", StringArgumentType.word())
                                      .suggests((c, b) -> SharedSuggestionProvider.suggest(WHAT, b))
                                      .executes(c -> com.melmelix.asgard.trial.TrialOfTheRelic.command(
                                                      c.getSource().getPlayerOrException(),
                                                      StringArgumentType.getString(c, "what")))
                                      .then(Commands.argument("player", EntityArgument.player())
                                                    .executes(c -> com.melmelix.asgard.trial.TrialOfTheRelic.command(
                                                                    EntityArgument.getPlayer(c, "player"),
                                                                    StringArgumentType.getString(c, "what")))));
        // The trial node is attached as a child of the "melmelix" literal, and Brigadier merges
        // children when that root literal is registered more than once.
        event.getDispatcher().register(Commands.literal("melmelix").then(t));
    }
}
