/*
 * Registers the operator-only chapter 5 commands under /melmelix, each running one story step
 * directly. Those that act on a player use the command's caller and fail when no player runs them.
 * The mount subcommand needs only the server, so it also works from the console.
 */
package com.melmelix.quantum.story;

import com.melmelix.quantum.story.footage.PymFootage;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "melmelix")
public final class StoryCommands {
    private StoryCommands() {}

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        // Permission level 2 is required on the chapter5 node, so every subcommand below inherits
        // it.
        var chapter = Commands.literal("chapter5").requires(s -> s.hasPermission(2))
            .then(Commands.literal("footage").executes(ctx -> {
                PymFootage.play(ctx.getSource().getPlayerOrException(), null);
                // Returning 1 reports one success to the command dispatcher.
                return 1;
            }))
            .then(Commands.literal("mount").executes(ctx -> {
                // Places the mount at once and marks it placed, whatever the story progress.
                ScepterMount.force(ctx.getSource().getServer());
                ctx.getSource().sendSuccess(() -> Component.literal(
                    "Scepter mount placed in Dr. Banner's lab."), true);
                return 1;
            }))
            .then(Commands.literal("call").executes(ctx -> {
                ServerPlayer p = ctx.getSource().getPlayerOrException();
                // Starts the call for the caller only.
                Comms.call(p, "banner", 2, "comms.melmelix.quantum.first.1",
                    "comms.melmelix.quantum.first.2", "comms.melmelix.quantum.first.3");
                return 1;
            }))
            .then(Commands.literal("locator").executes(ctx -> {
                // Works anywhere, though the item itself only reads inside the Quantum Realm.
                QuantumQuest.giveLocator(ctx.getSource().getPlayerOrException());
                return 1;
            }));
        // Registered as a subcommand of /melmelix, so it is written /melmelix chapter5
        // <sub>.
        event.getDispatcher().register(Commands.literal("melmelix").then(chapter));
    }
}
