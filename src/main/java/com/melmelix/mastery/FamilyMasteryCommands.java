/*
 * Builds the operator-only /melmelix mastery command tree when NeoForge fires its
 * command-registration event, and routes each verb to a per-family mastery store. The target
 * helper gives every verb two forms: one that acts on the player running the command and one that
 * takes a named player. Both forms feed a single handler. The family helper builds the shared get,
 * master and set subtree, and set turns its 0 to 100 argument into a 0..1 share. Handlers write
 * the store, sync it where the family uses a sync call, and report through say; the all verb
 * chains every family's write, ending with the rider setter.
 */
package com.melmelix.mastery;

import com.melmelix.gamma.mastery.GammaMastery;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.panther.PantherMastery;
import com.melmelix.quantum.resize.QuantumMastery;
import com.melmelix.rider.Rider;
import com.melmelix.rider.RiderRegistry;
import com.melmelix.rider.moves.RiderMastery;
import com.melmelix.rider.moves.RiderUnlocks;
import com.melmelix.serum.mastery.SerumMastery;
import com.melmelix.storm.Weapon;
import com.melmelix.storm.mastery.WeaponMastery;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Operator-level (2) commands to inspect and set mastery per family:
 * {@code /melmelix mastery ...}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class FamilyMasteryCommands {

    /**
     * Static holder for command wiring; it is never instantiated.
     */
    private FamilyMasteryCommands() {
    }

    /**
     * These are only tab hints: floatArg(0, 100) still accepts any value in range, such as 12.5.
     */
    private static final SuggestionProvider<CommandSourceStack> PERCENTS =
            (c, b) -> SharedSuggestionProvider.suggest(new String[] {"0", "25", "50", "75", "100"}, b);
    /**
     * The hints match the integer(0, 5) bounds that the quantum level argument enforces.
     */
    private static final SuggestionProvider<CommandSourceStack> LEVELS =
            (c, b) -> SharedSuggestionProvider.suggest(new String[] {"0", "1", "2", "3", "4", "5"}, b);

    /** {@code <verb> <player>?} — self when no player given. */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T target(T node, Act act) {
        // The bare form uses the command source itself, so from the console getPlayerOrException
        // fails the command and a player must be named instead.
        return node.executes(ctx -> act.run(ctx, ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> act.run(ctx, EntityArgument.getPlayer(ctx, "player"))));
    }

    /** A mastery family: get / master / set {@code <percent>}, each with an optional player. */
    private static LiteralArgumentBuilder<CommandSourceStack> family(
            String name, Act get, Act master, Setter set) {
        LiteralArgumentBuilder<CommandSourceStack> n = Commands.literal(name);
        n.then(target(Commands.literal("get"), get));
        n.then(target(Commands.literal("master"), master));
        // The percent is divided by 100 before reaching the setter, so 50 arrives as a share of
        // 0.5; callers build master as the same setter with a share of 1.
        n.then(Commands.literal("set").then(target(
                Commands.argument("percent", FloatArgumentType.floatArg(0, 100)).suggests(PERCENTS),
                (ctx, p) -> set.set(ctx, p, FloatArgumentType.getFloat(ctx, "percent") / 100f))));
        return n;
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits on the mastery node, so every family below it needs level 2,
        // while the bare melmelix literal registered at the end carries no check of its own.
        LiteralArgumentBuilder<CommandSourceStack> mastery = Commands
                .literal("mastery").requires(s -> s.hasPermission(2));

        // Panther — mastery percent.
        mastery.then(family("panther",
                FamilyMasteryCommands::pantherGet,
                (c, p) -> pantherSet(c, p, 1f),
                FamilyMasteryCommands::pantherSet));

        // Quantum — mastery XP and a level shortcut, under three aliases.
        for (String name : new String[] {"quantum", "antman", "resize"}) {
            // Each alias gets its own call to family, which builds a separate subtree with
            // identical behaviour.
            LiteralArgumentBuilder<CommandSourceStack> q = family(name,
                    FamilyMasteryCommands::quantumGet,
                    (c, p) -> quantumSet(c, p, 1f),
                    FamilyMasteryCommands::quantumSet);
            // Only the quantum aliases get this extra level verb next to get, master and set.
            q.then(Commands.literal("level").then(target(
                    Commands.argument("level", IntegerArgumentType.integer(0, 5)).suggests(LEVELS),
                    (ctx, p) -> quantumLevel(ctx, p, IntegerArgumentType.getInteger(ctx, "level")))));
            mastery.then(q);
        }

        // Rider — story XP or step unlocks; `set` warns when the gate is off.
        mastery.then(family("rider",
                FamilyMasteryCommands::riderGet,
                (c, p) -> riderSet(c, p, 1f),
                FamilyMasteryCommands::riderSet));

        // Gamma — master only.
        mastery.then(Commands.literal("gamma").then(target(
                Commands.literal("master"), (ctx, p) -> {
                    GammaMastery.set(p, 9000f, true);
                    GammaMastery.sync(p, -1, -1);
                    return mastered(ctx, p, "Gamma");
                })));

        // Super Soldier — master only.
        mastery.then(Commands.literal("serum").then(target(
                Commands.literal("master"), (ctx, p) -> {
                    SerumMastery.set(p, 10000f, true);
                    SerumMastery.sync(p, -1, -1);
                    return mastered(ctx, p, "Super Soldier");
                })));

        // Weapon masteries — master only, one literal per weapon.
        for (Weapon w : Weapon.values()) {
            // Locale.ROOT keeps the lowercased enum name the same on every server locale, so the
            // literal does not shift under locale-specific case rules.
            mastery.then(Commands.literal(w.name().toLowerCase(Locale.ROOT)).then(target(
                    Commands.literal("master"), (ctx, p) -> {
                        masterWeapon(p, w);
                        // The label is Mjolnir for MJOLNIR and Stormbreaker for any other weapon.
                        return mastered(ctx, p, w == Weapon.MJOLNIR ? "Mjolnir" : "Stormbreaker");
                    })));
        }

        // Everything at once.
        mastery.then(target(Commands.literal("all"), FamilyMasteryCommands::all));

        event.getDispatcher().register(
                Commands.literal("melmelix").then(mastery));
    }

    // --- helpers -------------------------------------------------------------

    private static void say(CommandContext<CommandSourceStack> ctx, String key, Object... args) {
        // The message is built lazily through the supplier, and the true flag also relays it to
        // other operators and the server log.
        ctx.getSource().sendSuccess(() -> Component.translatable(key, args), true);
    }

    /**
     * Returning 1 reports one successful execution to Brigadier, as every handler here does.
     */
    private static int mastered(CommandContext<CommandSourceStack> ctx, ServerPlayer p, String family) {
        say(ctx, "commands.melmelix.family_mastery.master", p.getDisplayName(), family);
        return 1;
    }

    /** A 0..1 share as a percent rounded to one decimal. */
    private static float pct(float share) {
        // The share is scaled to tenths of a percent, rounded, then divided by 10; for example
        // 0.12345 gives 123.45, which rounds to 123 and yields 12.3.
        return Math.round(share * 1000f) / 10f;
    }

    // --- Panther -------------------------------------------------------------

    private static int pantherGet(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        // PantherMastery.level is treated as a 0..1 share here, so pct turns it straight into a
        // percent.
        say(ctx, "commands.melmelix.family_mastery.get", p.getDisplayName(), "Panther",
                pct(PantherMastery.level(p)));
        return 1;
    }

    private static int pantherSet(CommandContext<CommandSourceStack> ctx, ServerPlayer p, float share) {
        // A share maps onto a 0..10000 scale, so 0.5 stores 5000; the sync then pushes the new
        // value.
        PantherMastery.set(p, share * 10000f, true);
        PantherMastery.sync(p, -1);
        say(ctx, "commands.melmelix.family_mastery.set", p.getDisplayName(), "Panther", pct(share));
        return 1;
    }

    // --- Quantum -------------------------------------------------------------

    private static int quantumGet(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        float xp = QuantumMastery.xp(p);
        // XP is reported against an 800 full scale, so 400 XP shows as 50.0.
        say(ctx, "commands.melmelix.family_mastery.quantum_get", p.getDisplayName(),
                QuantumMastery.level(p), pct(xp / 800f));
        return 1;
    }

    private static int quantumSet(CommandContext<CommandSourceStack> ctx, ServerPlayer p, float share) {
        // This is the inverse of quantumGet's scale: a share of 0.25 stores 200 XP.
        QuantumMastery.set(p, share * 800f, true);
        say(ctx, "commands.melmelix.family_mastery.set", p.getDisplayName(), "Quantum", pct(share));
        return 1;
    }

    private static int quantumLevel(CommandContext<CommandSourceStack> ctx, ServerPlayer p, int level) {
        int[] levels = QuantumMastery.LEVELS;
        // The index is clamped into the LEVELS array, so a level past its end uses the last entry,
        // but the message still echoes the level as typed.
        QuantumMastery.set(p, levels[Math.max(0, Math.min(levels.length - 1, level))], true);
        say(ctx, "commands.melmelix.family_mastery.quantum_level", p.getDisplayName(), level);
        return 1;
    }

    // --- Rider ---------------------------------------------------------------

    private static int riderGet(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        // Counts how many abilities in RiderMastery.ORDER the player has opened, out of the total
        // in that order.
        int open = 0, total = 0;
        for (GemAbility a : RiderMastery.ORDER) {
            total++;
            if (!RiderMastery.locked(p, a)) open++;
        }
        // In story mode the report shows story XP and the next locked ability instead of the
        // deepest value.
        if (RiderUnlocks.story(p)) {
            // First ability not yet opened, with its story step.
            String next = "-";
            for (GemAbility a : RiderMastery.ORDER) {
                if (RiderMastery.locked(p, a)) {
                    // The step is shown as a whole percent, so 0.35 reads as 35%; if nothing is
                    // locked, next stays "-".
                    next = a.displayName().getString() + " "
                            + Math.round(RiderUnlocks.storyStep(a) * 100f) + "%";
                    break;
                }
            }
            say(ctx, "commands.melmelix.family_mastery.rider_get_story", p.getDisplayName(),
                    pct(RiderMastery.mastery(p)), Math.round(RiderUnlocks.storyXp(p)),
                    Math.round(10000f), open, total, next);
            return 1;
        }
        say(ctx, "commands.melmelix.family_mastery.rider_get", p.getDisplayName(),
                pct(RiderMastery.mastery(p)), open, total, RiderUnlocks.deepest(p));
        return 1;
    }

    private static int riderSet(CommandContext<CommandSourceStack> ctx, ServerPlayer p, float share) {
        if (RiderUnlocks.story(p)) {
            // Story mode: grant the abilities whose story step the share reaches and
            // set story XP to match.
            List<String> open = new ArrayList<>();
            for (GemAbility a : RiderMastery.ORDER) {
                float st = RiderUnlocks.storyStep(a);
                // Abilities with a zero story step are never granted this way. The 1e-4 slack lets
                // a share such as 25 / 100 still reach a 0.25 step despite float rounding.
                if (st > 0f && st <= share + 1.0e-4f) open.add(a.id());
            }
            RiderUnlocks.Data d = p.getData(RiderRegistry.UNLOCKS.get());
            // The open list replaces the previous one outright, while deepest and xp are carried
            // over from the existing data.
            p.setData(RiderRegistry.UNLOCKS.get(),
                    new RiderUnlocks.Data(open, d.deepest(), true, d.xp(), true));
            // Story XP uses the same 0..10000 scale as the share, so a full share gives 10000.
            RiderUnlocks.setStoryXp(p, share * 10000f);
            say(ctx, "commands.melmelix.family_mastery.set", p.getDisplayName(), "Rider", pct(share));
            return 1;
        }
        // Step mode: unlock the abilities whose fraction the share reaches.
        List<String> ids = new ArrayList<>();
        for (GemAbility a : RiderMastery.ORDER) {
            // Step mode uses the same slack but tests RiderUnlocks.fraction, and it only considers
            // abilities whose RiderMastery.step is above zero.
            if (RiderMastery.step(a) > 0f && RiderUnlocks.fraction(a) <= share + 1.0e-4f) {
                ids.add(a.id());
            }
        }
        int deep = share <= 0f ? 0 : Math.min(-1,
                Math.round(Rider.floor(p) * share));
        // The stored data is replaced before update runs, so update works from the new ids.
        p.setData(RiderRegistry.UNLOCKS.get(), new RiderUnlocks.Data(ids, deep, true));
        RiderUnlocks.update(p, true);
        say(ctx, "commands.melmelix.family_mastery.set", p.getDisplayName(), "Rider", pct(share));
        // The set still takes effect when the gate is off; the player only gets an extra warning.
        if (!RiderUnlocks.enabled()) {
            say(ctx, "commands.melmelix.family_mastery.rider_gate_off");
        }
        return 1;
    }

    // --- Weapons -------------------------------------------------------------

    private static void masterWeapon(ServerPlayer p, Weapon w) {
        // Every weapon is mastered with the same 8000 value, followed by its own sync.
        WeaponMastery.set(p, w, 8000f, true);
        WeaponMastery.sync(p, w, -1, -1);
    }

    private static int all(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        // Carried items are mastered first, with a message key that marks the change as coming
        // from a command.
        Mastery.masterCarried(p, "message.melmelix.mastery.by_command");
        GammaMastery.set(p, 9000f, true);
        GammaMastery.sync(p, -1, -1);
        SerumMastery.set(p, 10000f, true);
        SerumMastery.sync(p, -1, -1);
        for (Weapon w : Weapon.values()) masterWeapon(p, w);
        PantherMastery.set(p, 10000f, true);
        PantherMastery.sync(p, -1);
        // 800 is the full quantum scale used by quantumSet and quantumGet.
        QuantumMastery.set(p, 800f, true);
        // riderSet sends its own set message, and possibly the gate warning, before the summary
        // below; its return value is ignored.
        riderSet(ctx, p, 1f); // unlocks every ability whether or not the gate is on
        say(ctx, "commands.melmelix.family_mastery.all", p.getDisplayName());
        return 1;
    }

    /** The handler shape every mastery verb shares. */
    private interface Act {
        int run(CommandContext<CommandSourceStack> ctx, ServerPlayer target);
    }

    /** Like {@link Act} plus the parsed 0..1 share. */
    private interface Setter {
        int set(CommandContext<CommandSourceStack> ctx, ServerPlayer target, float share);
    }
}
