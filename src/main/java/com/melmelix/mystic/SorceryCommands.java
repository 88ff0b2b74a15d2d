/*
 * Registers the operator-only `/melmelix sorcery` command tree: `mastery get|set|add`, `learn`,
 * `unlearn`, `reset` and `combos`. Each executor resolves the target player and the typed spell
 * through `def`, checks the tier against that spell's own maximum through `tier`, then reads or
 * rewrites the player's data through `Mystic`. `unlearn` and `reset` store the new `MysticData`,
 * then call `MysticServer.dismissAll` and `dirty`. `SPELLS` and `TIERS` feed tab completion, and
 * `TIERS` reads the spell argument already typed.
 */
package com.melmelix.mystic;

import com.melmelix.mystic.spell.Gesture;
import com.melmelix.mystic.spell.SpellDef;
import com.melmelix.mystic.spell.SpellRegistry;
import com.melmelix.mystic.spell.SpellTiers;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * {@code /melmelix sorcery ...} - view, teach, and reset
 * mastery. Requires permission level 2.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SorceryCommands {

    /**
     * Thrown by `def` when the registry has no spell with the typed id.
     */
    private static final SimpleCommandExceptionType UNKNOWN =
            new SimpleCommandExceptionType(Component.translatable(
                    "commands.melmelix.sorcery.unknown_spell"));
    /**
     * Thrown by `tier` when a number parses but falls outside 1..max for the chosen spell; the
     * argument ranges (1..9, or 0..1_000_000 for `tier_or_value`) are wider than any single
     * spell's tiers.
     */
    private static final SimpleCommandExceptionType BAD_TIER =
            new SimpleCommandExceptionType(Component.translatable(
                    "commands.melmelix.sorcery.bad_tier"));

    /**
     * Reads the registry on every completion request, so it lists whatever spells are registered
     * at that moment.
     */
    private static final SuggestionProvider<CommandSourceStack> SPELLS =
            (ctx, b) -> SharedSuggestionProvider.suggest(
                    SpellRegistry.all().stream().map(SpellDef::id), b);

    private SorceryCommands() {}

    /**
     * Every subcommand builds its spell argument here; `word()` reads one unquoted token, so spell
     * ids must use only characters brigadier accepts unquoted.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> spell() {
        return Commands.argument("spell", StringArgumentType.word()).suggests(SPELLS);
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The check runs each time commands are registered; a `RuntimeException` from it is only
        // logged, so the commands are still registered.
        try { SpellTiers.logArmedCheck(); } catch (RuntimeException e) {
            LogUtils.getLogger()
                    .warn("Infinity Bound: incantation check failed", e);
        }
        // The permission check sits on the `sorcery` node, so every subcommand attached below it
        // needs level 2.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("sorcery")
                .requires(s -> s.hasPermission(2));

        // The tier is an optional argument following the spell.
        LiteralArgumentBuilder<CommandSourceStack> mastery = Commands.literal("mastery");
        // With no tier, `get` receives 0, which it treats as every tier of the spell.
        mastery.then(Commands.literal("get").then(Commands.argument("player", EntityArgument.player())
                .then(spell().executes(ctx -> get(ctx, 0)) // 0 = all tiers
                        .then(Commands.argument("tier", IntegerArgumentType.integer(1, 9))
                                .suggests(TIERS)
                                .executes(ctx -> get(ctx, IntegerArgumentType.getInteger(ctx, "tier")))))));
        // `set` and `add` build identical trees; only the `add` flag passed to `set` differs.
        for (String op : new String[] { "set", "add" }) {
            boolean add = op.equals("add");
            // One number sets tier 1: `set Steve fireball 40` writes 40 to tier 1. Two numbers
            // read the first as the tier: `set Steve fireball 2 40` writes 40 to tier 2. A first
            // number such as 0 or 50 followed by a value is then rejected by `tier`.
            mastery.then(Commands.literal(op).then(Commands.argument("player", EntityArgument.player())
                    .then(spell()
                            // `set <spell> <tier> <value>`, and `set <spell> <value>`
                            // for the first tier.
                            .then(Commands.argument("tier_or_value",
                                            IntegerArgumentType.integer(0, 1_000_000))
                                    .suggests(TIERS)
                                    .executes(ctx -> set(ctx, add, 1,
                                            IntegerArgumentType.getInteger(ctx, "tier_or_value")))
                                    .then(Commands.argument("value", IntegerArgumentType.integer(0, 1_000_000))
                                            .executes(ctx -> set(ctx, add,
                                                    IntegerArgumentType.getInteger(ctx, "tier_or_value"),
                                                    IntegerArgumentType.getInteger(ctx, "value"))))))));
        }
        root.then(mastery);
        // With no tier, `learn` teaches tier 1 only.
        root.then(Commands.literal("learn")
                .then(Commands.argument("player", EntityArgument.player())
                        .then(spell().executes(ctx -> learn(ctx, 1)) // default: the first tier
                                .then(Commands.argument("tier", IntegerArgumentType.integer(1, 9))
                                        .suggests(TIERS)
                                        .executes(ctx -> learn(ctx, IntegerArgumentType.getInteger(ctx, "tier")))))));
        // With no tier, `unlearn` uses tier 1, which forgets the whole spell.
        root.then(Commands.literal("unlearn")
                .then(Commands.argument("player", EntityArgument.player())
                        .then(spell().executes(ctx -> unlearn(ctx, 1))
                                .then(Commands.argument("tier", IntegerArgumentType.integer(1, 9))
                                        .suggests(TIERS)
                                        .executes(ctx -> unlearn(ctx, IntegerArgumentType.getInteger(ctx, "tier")))))));
        // Reset: everything (no spell), or one spell's lines (with spell -
        // sorcery reset <player> <spell>).
        root.then(Commands.literal("reset")
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> reset(ctx, null))
                        .then(spell().executes(ctx -> reset(ctx, def(ctx))))));
        // Every spell, every tier, both incantations.
        root.then(Commands.literal("combos").executes(SorceryCommands::combos));

        // Attaching `root` under the `melmelix` literal makes the full command `/melmelix sorcery
        // ...`.
        event.getDispatcher().register(Commands.literal("melmelix").then(root));

    }

    /** Every spell, every tier, both incantations, followed by any armed
     *  conflicts. Returns the number of combo rows sent. */
    private static int combos(CommandContext<CommandSourceStack> ctx) {
        // Counts one row per spell and tier; it becomes the command's result.
        int n = 0;
        for (SpellDef d : SpellRegistry.all())
            for (int t = 1; t <= SpellTiers.max(d.id()); t++) {
                // Lambdas need effectively final values, so the loop counter is copied before the
                // message lambda captures it.
                final int tt = t;
                // `shortCombo` may return null; the row then shows "-" in place of a quick combo.
                final int[] quick = SpellTiers.shortCombo(d.id(), t);
                ctx.getSource().sendSuccess(() -> Component.translatable(
                                "commands.melmelix.sorcery.combo",
                                SpellTiers.def(d.id(), tt).displayName(), tt,
                                Gesture.sequence(SpellTiers.fullCombo(d.id(), tt)),
                                quick == null ? "-" : Gesture.sequence(quick)), false);
                n++;
            }
        // After the table, one `combos_ok` line is sent when there are no conflicts; otherwise one
        // `combos_bad` line is sent per conflict string.
        final List<String> bad = SpellTiers.armedConflicts();
        if (bad.isEmpty())
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    "commands.melmelix.sorcery.combos_ok"), false);
        for (String b : bad) ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.melmelix.sorcery.combos_bad", b), false);
        // With no registered spells this returns 0 after sending only the conflict lines.
        return n;
    }

    /**
     * Resolves the `spell` argument to a definition, or fails the command with `UNKNOWN`.
     */
    private static SpellDef def(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        SpellDef d = SpellRegistry.get(StringArgumentType.getString(ctx, "spell"));
        if (d == null) throw UNKNOWN.create();
        return d;
    }

    /** Suggests the tier numbers of the spell typed so far. */
    private static final SuggestionProvider<CommandSourceStack> TIERS =
            (ctx, b) -> {
                // The number of THIS spell's tiers, not the highest one that
                // exists anywhere.
                int max = 3;
                // When the typed id is not a known spell, `d` is null and the default of three
                // suggestions stays.
                try {
                    SpellDef d = SpellRegistry.get(StringArgumentType.getString(ctx, "spell"));
                    if (d != null) max = SpellTiers.max(d.id());
                } catch (IllegalArgumentException none) { /* no spell argument yet: default of three */ }
                List<String> out = new ArrayList<>();
                // Suggestions are the strings "1" through `max`, e.g. "1", "2", "3" for a
                // three-tier spell.
                for (int t = 1; t <= max; t++) out.add(Integer.toString(t));
                return SharedSuggestionProvider.suggest(out, b);
            };

    /**
     * `only` is 0 for all tiers, or one tier to show. For a spell with three tiers, 0 shows tiers
     * 1..3 and 2 shows only tier 2; 4 fails in `tier`.
     */
    private static int get(CommandContext<CommandSourceStack> ctx,
                           int only) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
        SpellDef d = def(ctx);
        int from = only == 0 ? 1 : tier(d, only);
        int to = only == 0 ? SpellTiers.max(d.id()) : only;
        int shown = 0;
        for (int t = from; t <= to; t++) {
            final int tt = t;
            int need = SpellTiers.shortNeeded(d.id(), t);
            final int[] quick = SpellTiers.shortCombo(d.id(), t);
            // Casts are read outside the lambda, so each row reports the count at the moment the
            // command ran.
            int casts = Mystic.casts(p, d.id(), t);
            ctx.getSource().sendSuccess(() -> Component.translatable(
                            "commands.melmelix.sorcery.get", p.getDisplayName(),
                            SpellTiers.def(d.id(), tt).displayName(), tt,
                            Component.translatable(Mystic.knowsTier(p, d.id(), tt)
                                    ? "commands.melmelix.sorcery.known"
                                    : "commands.melmelix.sorcery.not_known"),
                            casts, need,
                            quick == null ? "-" : Gesture.sequence(quick),
                            Gesture.sequence(SpellTiers.fullCombo(d.id(), tt))), false);
            shown += casts;
        }
        // Returns the total casts shown across the rows, but at least 1, so a player with no casts
        // still yields a positive result.
        return Math.max(1, shown);
    }

    /**
     * Validates a tier against this spell's `SpellTiers.max`, not the global 1..9 range.
     */
    private static int tier(SpellDef d, int t) throws CommandSyntaxException {
        if (t < 1 || t > SpellTiers.max(d.id())) throw BAD_TIER.create();
        return t;
    }

    private static int set(CommandContext<CommandSourceStack> ctx,
                           boolean add, int tier, int v)
            throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
        SpellDef d = def(ctx);
        int t = tier(d, tier);
        // For `add`, the new count is the stored casts plus `v`: 30 stored plus 15 gives 45. For
        // `set` it is `v` itself. The result is never below 0.
        int now = Math.max(0, add ? Mystic.casts(p, d.id(), t) + v : v);
        // force: an operator's write goes through.
        Mystic.setCasts(p, d.id(), t, now, true);
        // Passing true to `sendSuccess` also reports the change to other operators, as `learn`,
        // `unlearn` and `reset` do.
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.melmelix.sorcery.set", p.getDisplayName(),
                SpellTiers.def(d.id(), t).displayName(), t, now), true);
        // The new cast count is the command's result.
        return now;
    }

    private static int learn(CommandContext<CommandSourceStack> ctx, int tier)
            throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
        SpellDef d = def(ctx);
        int t = tier(d, tier);
        for (int i = 1; i <= t; i++) Mystic.learnTier(p, d.id(), i); // tiers 1..t: learning T2 implies T1
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.melmelix.sorcery.learn", p.getDisplayName(),
                SpellTiers.def(d.id(), t).displayName(), t), true);
        // The learned tier is the command's result.
        return t;
    }

    // Forgets the given tier and every tier above it; tier 1 forgets the spell.
    private static int unlearn(CommandContext<CommandSourceStack> ctx, int tier)
            throws CommandSyntaxException {
        // Tier 1 forgets the spell's own key. A higher tier forgets the per-tier keys from `t` up
        // to the max: with three tiers and `t = 2`, tiers 2 and 3 go and the spell stays known.
        ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
        SpellDef d = def(ctx);
        int t = tier(d, tier);
        MysticData data = Mystic.data(p);
        if (t <= 1) data = data.forget(d.id());
        else for (int i = t; i <= SpellTiers.max(d.id()); i++) data = data.forget(SpellTiers.key(d.id(), i));
        // If the player's chosen tier is one being removed, the chosen value is reset to 0 so it
        // does not point at a forgotten tier.
        if (Mystic.chosenTier(p, d.id()) >= t)
            data = data.withTierValue(SpellTiers.chosenKey(d.id()), 0);
        // `forget` and `withTierValue` return new data, so nothing changes for the player until
        // this store.
        Mystic.data(p, data);
        MysticServer.dismissAll(p);
        MysticServer.dirty(p);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.melmelix.sorcery.unlearn", p.getDisplayName(),
                SpellTiers.def(d.id(), t).displayName(), t), true);
        return 1;
    }

    /**
     * `only` null resets everything; otherwise only the given spell's per-tier values.
     */
    private static int reset(CommandContext<CommandSourceStack> ctx,
                             SpellDef only) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
        MysticData data = Mystic.data(p);
        if (only == null) {
            // A full reset keeps `energy` and `destinations` and empties the other two components.
            data = new MysticData(Set.of(), data.energy(), data.destinations(), Map.of());
        } else {
            // Casts and mastery are zeroed for every tier. Only tiers above 1 are forgotten, so
            // the spell itself stays known at tier 1.
            for (int t = 1; t <= SpellTiers.max(only.id()); t++) { // every tier
                data = data.withTierValue(SpellTiers.castsKey(only.id(), t), 0)
                        .withTierValue(SpellTiers.masteryKey(only.id(), t), 0);
                if (t > 1) data = data.forget(SpellTiers.key(only.id(), t));
            }
            // The chosen tier returns to 0 because tiers above 1 were just forgotten.
            data = data.withTierValue(SpellTiers.chosenKey(only.id()), 0);
        }
        Mystic.data(p, data);
        MysticServer.dismissAll(p);
        MysticServer.dirty(p);
        // `reset_all` still gets a second argument, an empty component, so both messages take the
        // same argument list.
        ctx.getSource().sendSuccess(() -> Component.translatable(
                only == null ? "commands.melmelix.sorcery.reset_all"
                        : "commands.melmelix.sorcery.reset",
                p.getDisplayName(), only == null ? Component.empty() : only.displayName()), true);
        return 1;
    }
}
