/*
 * Registers the operator-only {@code /melmelix bond} command tree and runs each subcommand against
 * the saved roster, so pets are found by owner and roster name even when they are not loaded.
 * Amounts are turned into ticks, a new age is worked out from the overworld game time, and the
 * pet's tame time is moved back by that age through {@code PetBond.setTamedAt}. Each reply line is
 * rebuilt from the roster record at the moment it is sent.
 */
package com.melmelix.vormir;

import com.melmelix.vormir.PetBond.Pet;
import com.melmelix.vormir.PetBond.Roster;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /melmelix bond} — operator command (permission level 2) to
 * list, inspect and change the bond timers of the roster's pets. {@code set}
 * makes the pet's age the given days or ticks, {@code add} adds them to its
 * current age; {@code complete} and {@code reset} set the age to a full bond
 * or to zero.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PetBondCommand {
    private PetBondCommand() {}

    private static final SimpleCommandExceptionType NO_PET =
        new SimpleCommandExceptionType(Component.translatable("commands.melmelix.bond.no_pet"));

    /** Online players plus every owner on the roster, online or not. */
    private static final SuggestionProvider<CommandSourceStack> PLAYERS = (ctx, builder) -> {
        // The owner set is a case-insensitive TreeSet, so an online player whose name differs from
        // a roster owner only in letter case is not suggested twice.
        Set<String> names = Roster.get(ctx.getSource().getServer()).owners();
        names.addAll(List.of(ctx.getSource().getServer().getPlayerNames()));
        return SharedSuggestionProvider.suggest(names, builder);
    };

    /** The named player's living pets. */
    private static final SuggestionProvider<CommandSourceStack> PETS = (ctx, builder) -> {
        // The player argument is used as typed; petsOf matches it against owners ignoring case,
        // and each pet name is quoted if needed so that spaces or a "#n" suffix survive as one
        // string argument.
        String owner = StringArgumentType.getString(ctx, "player");
        return SharedSuggestionProvider.suggest(
            Roster.get(ctx.getSource().getServer()).petsOf(owner)
                .stream().map(p -> StringArgumentType.escapeIfRequired(p.name())), builder);
    };

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits on the "bond" node, so it covers every subcommand below it;
        // complete and reset pass add=false, which makes the pet's age exactly a full bond or
        // zero.
        event.getDispatcher().register(Commands.literal("melmelix")
            .then(Commands.literal("bond")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("list").then(player()
                    .executes(PetBondCommand::list)))
                .then(Commands.literal("get").then(player().then(pet()
                    .executes(PetBondCommand::get))))
                .then(Commands.literal("set").then(player().then(pet().then(amount(false)))))
                .then(Commands.literal("add").then(player().then(pet().then(amount(true)))))
                .then(Commands.literal("complete").then(player().then(pet()
                    .executes(c -> change(c, PetBond.BOND_TICKS, false)))))
                .then(Commands.literal("reset").then(player().then(pet()
                    .executes(c -> change(c, 0, false)))))));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> player() {
        return Commands.argument("player", StringArgumentType.word()).suggests(PLAYERS);
    }

    /**
     * A quotable string rather than a single word, because custom roster names may contain spaces.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> pet() {
        return Commands.argument("pet", StringArgumentType.string()).suggests(PETS);
    }

    /**
     * Days are multiplied by 24,000 and rounded, so 1.5 days becomes 36,000 ticks; negative
     * amounts are accepted here and clamped in change.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> amount(boolean add) {
        return Commands.argument("amount", DoubleArgumentType.doubleArg())
            .then(Commands.literal("days").executes(c -> change(c,
                Math.round(DoubleArgumentType.getDouble(c, "amount") * 24_000), add)))
            .then(Commands.literal("ticks").executes(c -> change(c,
                Math.round(DoubleArgumentType.getDouble(c, "amount")), add)));
    }

    /** Looks the pet up on the roster, whether it is loaded or not. */
    private static Pet find(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // A null result (unknown owner or name) is reported to the sender as the no_pet error
        // instead of reaching the callers.
        Pet pet = Roster.get(c.getSource().getServer())
            .find(StringArgumentType.getString(c, "player"), StringArgumentType.getString(c, "pet"));
        if (pet == null) throw NO_PET.create();
        return pet;
    }

    private static int list(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        String owner = StringArgumentType.getString(c, "player");
        List<Pet> pets = Roster.get(server).petsOf(owner);
        c.getSource().sendSuccess(() -> Component.translatable(
                "commands.melmelix.bond.header", owner, pets.size())
            .withStyle(ChatFormatting.GOLD), false);
        // The pet count is also the command's result value.
        for (Pet p : pets) c.getSource().sendSuccess(() -> line(server, p), false);
        return pets.size();
    }

    private static int get(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Pet p = find(c);
        c.getSource().sendSuccess(() -> line(c.getSource().getServer(), p), false);
        return 1;
    }

    private static int change(CommandContext<CommandSourceStack> c, long ticks, boolean add)
            throws CommandSyntaxException {
        MinecraftServer server = c.getSource().getServer();
        Pet p = find(c);
        long now = PetBond.now(server);
        // For set the age is just the ticks; for add it is the current age plus the ticks. With
        // now 100,000, tamedAt 40,000 and add -2 days (-48,000), age is 60,000 - 48,000 = 12,000.
        // The clamp keeps the age at zero or more, so the new tame time is never later than now.
        long age = Math.max(0, (add ? now - p.tamedAt() : 0) + ticks);
        // The tame time becomes now - age; setTamedAt marks the roster dirty and also writes the
        // value into a loaded entity's persistent data, keeping both sources for remaining() in
        // step.
        PetBond.setTamedAt(server, p, now - age);
        c.getSource().sendSuccess(() -> Component.translatable("commands.melmelix.bond.changed")
            .append(" ").append(line(server, p)), true);
        return 1;
    }

    private static Component line(MinecraftServer server, Pet p) {
        // Age is floored at zero in case the tame time lies after now; with age 120,000 the time
        // left is 480,000 - 120,000 = 360,000 ticks.
        long age = Math.max(0, PetBond.now(server) - p.tamedAt());
        long left = Math.max(0, PetBond.BOND_TICKS - age);
        boolean loaded = false;
        // Loaded means the pet's UUID resolves to an entity in any server level.
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(p.uuid()) != null) {
                loaded = true;
                break;
            }
        }
        Component name = Component.literal(p.name()).withStyle(ChatFormatting.AQUA);
        Component state = left <= 0
            ? Component.translatable("commands.melmelix.bond.bonded").withStyle(ChatFormatting.GREEN)
            : Component.translatable("commands.melmelix.bond.left", days(left), left)
                .withStyle(ChatFormatting.YELLOW);
        return Component.translatable("commands.melmelix.bond.line", name, p.type(),
            days(age), age, state, Component.translatable(
                loaded ? "commands.melmelix.bond.loaded" : "commands.melmelix.bond.unloaded")
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * One decimal place with Locale.ROOT, so 36,000 ticks always prints as "1.5".
     */
    private static String days(long ticks) {
        return String.format(Locale.ROOT, "%.1f", ticks / 24_000.0);
    }
}
