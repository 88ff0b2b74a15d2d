/*
 * Builds the /panther command tree and registers it on the dispatcher when the
 * command-registration event fires. Each leaf is wrapped by target(), which makes it accept either
 * the calling player or a named player. Both forms pass the resolved player to an Act lambda. Each
 * lambda calls into Panther, PantherMastery, Kinetic or TempLoadout, then reports through say().
 */
package com.melmelix.panther;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /panther — the kit, the mastery level, the kinetic charge and the
 * temporary loadout.
 *
 * <pre>
 *   /panther grant  [player]            give or equip the suit
 *   /panther mastery get  [player]      current 0–100
 *   /panther mastery set  &lt;0–100%&gt; [player]
 *   /panther kinetic &lt;0–150%&gt; [player] the charge meter
 *   /panther loadout tchaka [player]    apply the Tchaka loadout
 *   /panther loadout restore [player]   restore the saved loadout
 * </pre>
 *
 * All commands need permission level 2.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PantherCommands {

    private interface Act {
        /**
         * Receives the already-resolved player and returns the command's result count.
         */
        int run(CommandContext<CommandSourceStack> ctx, ServerPlayer player);
    }

    /** Adds the default-self form and an optional named player target to {@code node}. */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T target(T node, Act act) {
        // The bare form uses getPlayerOrException, so running it from a non-player source such as
        // the console without a player argument fails with a command error.
        return node
                .executes(ctx -> act.run(ctx, ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> act.run(ctx, EntityArgument.getPlayer(ctx, "player"))));
    }

    private PantherCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits on the root, so it gates every subcommand below it.
        var root = Commands.literal("panther").requires(s -> s.hasPermission(2));

        root.then(target(Commands.literal("grant"), (ctx, p) -> {
            boolean worn = Panther.grant(p);
            say(ctx, worn ? "commands.melmelix.panther.grant.worn"
                          : "commands.melmelix.panther.grant.given", p.getDisplayName());
            return 1;
        }));

        root.then(Commands.literal("mastery")
                .then(target(Commands.literal("get"), (ctx, p) -> {
                    // Turns the 0..1 level into a percentage with one decimal: a level of 0.12345
                    // becomes 123.45, which rounds to 123 and then divides to 12.3.
                    say(ctx, "commands.melmelix.panther.mastery.get", p.getDisplayName(),
                            Math.round(PantherMastery.level(p) * 1000f) / 10f);
                    return 1;
                }))
                .then(Commands.literal("set")
                        .then(target(Commands.argument("percent", FloatArgumentType.floatArg(0, 100)), (ctx, p) -> {
                            // A percentage maps linearly onto the XP meter: 50 becomes 0.5 × MAX,
                            // which is 5000 XP.
                            float pct = FloatArgumentType.getFloat(ctx, "percent");
                            // Announced, so any unlocks crossed are shown to the player.
                            PantherMastery.set(p, pct / 100f * PantherMastery.MAX, true);
                            // Pushes the value even when set() found no unlock crossing or 10 %
                            // milestone, so the client always shows the new amount.
                            PantherMastery.sync(p, -1);
                            say(ctx, "commands.melmelix.panther.mastery.set", p.getDisplayName(), pct);
                            return 1;
                        }))));

        root.then(Commands.literal("kinetic")
                .then(target(Commands.argument("percent", FloatArgumentType.floatArg(0, 150)), (ctx, p) -> {
                    float pct = FloatArgumentType.getFloat(ctx, "percent");
                    // The percentage is stored as a fraction of one, so 150 becomes 1.5; the
                    // message then reports the value read back through Kinetic.charge rather than
                    // the typed input.
                    Kinetic.set(p, pct / 100f);
                    say(ctx, "commands.melmelix.panther.kinetic", p.getDisplayName(),
                            Math.round(Kinetic.charge(p) * 100f));
                    return 1;
                })));

        root.then(Commands.literal("loadout")
                .then(target(Commands.literal("tchaka"), (ctx, p) -> {
                    TempLoadout.apply(p, TempLoadout.Loadout.TCHAKA);
                    say(ctx, "commands.melmelix.panther.loadout.applied", p.getDisplayName());
                    return 1;
                }))
                .then(target(Commands.literal("restore"), (ctx, p) -> {
                    boolean back = TempLoadout.restore(p);
                    say(ctx, back ? "commands.melmelix.panther.loadout.restored"
                            : "commands.melmelix.panther.loadout.none",
                            p.getDisplayName());
                    // Returns 0 when there was no saved loadout, so the result count shows that
                    // nothing was restored.
                    return back ? 1 : 0;
                })));

        // Registered only after every branch is attached to the root.
        event.getDispatcher().register(root);
    }

    private static void say(CommandContext<CommandSourceStack> ctx, String key, Object... args) {
        // The true flag also relays the feedback to other operators.
        ctx.getSource().sendSuccess(() -> Component.translatable(key, args), true);
    }
}
