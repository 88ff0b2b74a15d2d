/*
 * Builds a permission-level-2 command tree with one branch per Weapon constant, each offering get
 * and set that target either a named online player or the command's own player. get reads the
 * mastery fraction and reports it as a percentage, while set turns a percentage into raw XP
 * against WeaponMastery.MAX and then forces a sync to that player.
 */
package com.melmelix.storm.mastery;

import com.melmelix.storm.Weapon;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code /melmelix mastery <mjolnir|stormbreaker> <get|set>} — admin console for the two weapon-mastery bars,
 * for both peeking at and granting progression. Works on yourself or another online player, and {@code set}
 * re-judges every threshold so a jump that passes several unlocks announces them all at once. */
@EventBusSubscriber(modid = "melmelix")
public final class WeaponMasteryCommands {
    private WeaponMasteryCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        var mastery = Commands.literal("mastery").requires(s -> s.hasPermission(2));

        for (Weapon weapon : Weapon.values()) {
            // The literal is the enum name in lower case, so MJOLNIR becomes "mjolnir" and any new
            // Weapon constant gets its own branch.
            var w = Commands.literal(weapon.name().toLowerCase(Locale.ROOT));
            w.then(Commands.literal("get")
                    .executes(c -> get(c, weapon, c.getSource().getPlayerOrException()))
                    .then(Commands.argument("player", EntityArgument.player())
                            .executes(c -> get(c, weapon, EntityArgument.getPlayer(c, "player")))));
            w.then(Commands.literal("set")
                    .then(Commands.argument("percent", FloatArgumentType.floatArg(0f, 100f))
                            .executes(c -> set(c, weapon, c.getSource().getPlayerOrException()))
                            .then(Commands.argument("player", EntityArgument.player())
                                    .executes(c -> set(c, weapon, EntityArgument.getPlayer(c, "player"))))));
            mastery.then(w);
        }

        event.getDispatcher().register(Commands.literal("melmelix").then(mastery));
    }

    private static int get(CommandContext<CommandSourceStack> ctx, Weapon weapon, ServerPlayer p) {
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.melmelix.weapon_mastery.get",
                p.getDisplayName(), Component.translatable(WeaponMastery.nameKey(weapon)),
                Math.round(WeaponMastery.level(p, weapon) * 1000f) / 10f), false);
        return 1;
    }

    private static int set(CommandContext<CommandSourceStack> ctx, Weapon weapon, ServerPlayer p) {
        // floatArg already bounds this to 0..100, so the converted XP stays within 0..MAX; 50
        // gives 0.5 * 8000 = 4000.
        float pct = FloatArgumentType.getFloat(ctx, "percent");
        // set() re-judges every unlock threshold crossed, so the unlocks passed are announced for real.
        WeaponMastery.set(p, weapon, pct / 100f * WeaponMastery.MAX, true);
        // With announce set, set() only syncs when an unlock or a tenth of the bar is crossed, so
        // this send makes sure small changes still reach the client.
        WeaponMastery.sync(p, weapon, -1, -1);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.melmelix.weapon_mastery.set",
                p.getDisplayName(), Component.translatable(WeaponMastery.nameKey(weapon)), pct), true);
        return 1;
    }
}
