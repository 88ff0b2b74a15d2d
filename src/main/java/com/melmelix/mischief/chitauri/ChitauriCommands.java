/*
 * Builds the /melmelix chitauri command tree when commands are registered and sends each
 * subcommand to a static operation on ChitauriInvasion or CityDamage, using the executing source's
 * level and position. Start, stop, sever, beast and squad confirm through say, with a translation
 * key built from the subcommand word. Restore and status send their own messages with arguments.
 * Every executor returns 1 as its success count.
 */
package com.melmelix.mischief.chitauri;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** `/melmelix chitauri ...` */
@EventBusSubscriber(modid = "melmelix")
public final class ChitauriCommands {

    private ChitauriCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Every subcommand requires permission level 2 and is reached through /melmelix
        // chitauri.
        var c = Commands.literal("chitauri")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("start").executes(ctx -> {
                    // The invasion starts with null as the second argument, and the confirmation
                    // is sent after the call without checking any result.
                    ChitauriInvasion.start(ctx.getSource().getLevel(), null);
                    return say(ctx.getSource(), "start");
                }))
                .then(Commands.literal("stop").executes(ctx -> {
                    ChitauriInvasion.stop(ctx.getSource().getLevel());
                    return say(ctx.getSource(), "stop");
                }))
                .then(Commands.literal("sever").executes(ctx -> {
                    ChitauriInvasion.linkSevered(ctx.getSource().getLevel());
                    return say(ctx.getSource(), "sever");
                }))
                // Spawn a beast 40 blocks above the caster.
                .then(Commands.literal("beast").executes(ctx -> {
                    // getPosition is the source's exact position, so a caster at y 64 gets a spawn
                    // point at y 104.
                    Vec3 at = ctx.getSource().getPosition().add(0, 40, 0);
                    ChitauriInvasion.spawnBeast(ctx.getSource().getLevel(), at);
                    return say(ctx.getSource(), "beast");
                }))
                // A squad dropped 8 blocks ahead in the caster's facing direction.
                .then(Commands.literal("squad")
                        .executes(ctx -> squad(ctx.getSource(), 4))
                        .then(Commands.argument("n", IntegerArgumentType.integer(1, 24))
                                .executes(ctx -> squad(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "n")))))
                // Mend all logged city damage and report what is still logged.
                .then(Commands.literal("restore").executes(ctx -> {
                    var level = ctx.getSource().getLevel();
                    // Integer.MAX_VALUE is passed as the second argument. n is what mend returns
                    // and is reported alongside the count still logged afterwards.
                    int n = CityDamage.mend(level, Integer.MAX_VALUE, true);
                    int left = CityDamage.logged(level);
                    // Passing true also broadcasts the result to other operators and the server
                    // log. Status passes false, so only the caller sees it.
                    ctx.getSource().sendSuccess(
                            () -> Component.translatable(
                                    "commands.melmelix.chitauri.restore", n, left), true);
                    return 1;
                }))
                .then(Commands.literal("status").executes(ctx -> {
                    var level = ctx.getSource().getLevel();
                    // The four arguments fill the status translation in order: on or off, soldiers
                    // alive, beasts alive, beasts killed.
                    ctx.getSource().sendSuccess(
                            () -> Component.translatable(
                                    "commands.melmelix.chitauri.status",
                                    ChitauriInvasion.running(level) ? "on" : "off",
                                    ChitauriInvasion.soldiersAlive(level),
                                    ChitauriInvasion.beastsAlive(level),
                                    ChitauriInvasion.beastsKilled(level)),
                            false);
                    return 1;
                }));

        // The chitauri node hangs under a melmelix literal, and Brigadier merges it with any other
        // melmelix children registered on the same dispatcher.
        event.getDispatcher().register(
                Commands.literal("melmelix").then(c));
    }

    /**
     * The bare squad word uses 4 soldiers, and the parser limits the explicit count to between 1
     * and 24.
     */
    private static int squad(CommandSourceStack src, int n) {
        // Pitch is fixed at 0, so the yaw alone gives a horizontal unit vector and looking up or
        // down does not tilt the drop point. At yaw 0 the vector is (0, 0, 1), which puts the
        // squad 8 blocks toward +Z.
        Vec3 look = Vec3.directionFromRotation(0, src.getRotation().y);
        ChitauriInvasion.spawnSquad(src.getLevel(),
                src.getPosition().add(look.scale(8.0)), n);
        return say(src, "squad");
    }

    /**
     * The translation key is commands.melmelix.chitauri plus the subcommand word, so each
     * word needs a matching lang entry.
     */
    private static int say(CommandSourceStack src, String what) {
        // For example, "sever" produces commands.melmelix.chitauri.sever. Passing true broadcasts
        // the message to operators.
        src.sendSuccess(() -> Component.translatable(
                "commands.melmelix.chitauri." + what), true);
        return 1;
    }
}
