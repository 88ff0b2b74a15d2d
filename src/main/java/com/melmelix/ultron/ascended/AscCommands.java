package com.melmelix.ultron.ascended;

import com.melmelix.ultron.UltronArena;
import com.melmelix.ultron.finale.FinaleArena;
import com.melmelix.ultron.finale.FinaleBoss;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code /ultron_ua} — test harness for the Ascended and finale fights.
 *  All ops read the caller, so no selector plumbing. */
@EventBusSubscriber(modid = "melmelix")
public final class AscCommands {
    /** Slot used for the test finale. */
    public static final int TEST_SLOT = -1;

    private AscCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent e) {
        // All subcommands require permission level 2.
        e.getDispatcher().register(
                Commands.literal("ultron_ua").requires(s -> s.hasPermission(2))
                        .then(Commands.literal("ascended").executes(c -> ascended(c, false))
                                .then(Commands.literal("here").executes(c -> ascended(c, true))))
                        .then(Commands.literal("awaken").executes(AscCommands::awaken))
                        .then(Commands.literal("finale").executes(AscCommands::finale))
                        .then(Commands.literal("phase")
                                .then(Commands.argument("n", IntegerArgumentType.integer(1, 3))
                                        .executes(c -> phase(c, IntegerArgumentType.getInteger(c, "n")))))
                        // Ultron Clash — dev harness: no cause given falls back to
                        // blow; 0-2 = FORCE a cause (blow/charge/beam).
                        .then(Commands.literal("clash").executes(c -> clash(c, -1))
                                .then(Commands.literal("blow").executes(c -> clash(c, 0)))
                                .then(Commands.literal("charge").executes(c -> clash(c, 1)))
                                .then(Commands.literal("beam").executes(c -> clash(c, 2))))
                        .then(Commands.literal("stop").executes(AscCommands::stop)));
    }

    /** {@code d} blocks out along the caller's horizontal facing. */
    private static Vec3 ahead(ServerPlayer p, double d) {
        Vec3 dir = p.getLookAngle().multiply(1, 0, 1);
        // When the caller looks almost straight up or down, the horizontal look vector nearly
        // vanishes, so the offset falls back to +Z.
        dir = dir.lengthSqr() < 1.0e-3 ? new Vec3(0, 0, 1) : dir.normalize();
        return p.position().add(dir.scale(d));
    }

    private static int ascended(CommandContext<CommandSourceStack> c, boolean here) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerLevel lvl = p.serverLevel();
        // Any existing Ascended fight is aborted before starting, so each run begins with a fresh
        // arena.
        AscendedBoss.abort(lvl); // clean arena every start
        if (here) {
            // a simple arena 8 blocks ahead of the caller, at the caller's floor
            AscendedBoss.start(lvl, UltronArena.simple(ahead(p, 8), 28, Math.floor(p.getY())), List.of(p));
        } else
        AscendedBoss.start(lvl, List.of(p));
        c.getSource().sendSuccess(() -> Component.literal("Ascended Ultron: begun"), true);
        return 1;
    }

    /** Runs the brain's slay on the current Ascended boss. */
    private static int awaken(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        AscendedUltronEntity boss = AscendedBoss.boss(p.serverLevel());
        if (boss == null || boss.brain() == null || !boss.brain().slay(p.serverLevel())) {
            c.getSource().sendFailure(Component.literal("No Ascended fight ready here"));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.literal("Ascended Ultron: true awakening"), true);
        return 1;
    }

    /** A complete finale test scene ahead of the caller: reset, arena, start. */
    private static int finale(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerLevel lvl = p.serverLevel();
        // The test slot is reset before the new arena is built, so a repeated run replaces the
        // previous test finale instead of stacking on it.
        FinaleBoss.reset(lvl, TEST_SLOT, false);
        Vec3 center = ahead(p, 12);
        double floor = Math.floor(p.getY());
        // The centre and spawn share the caller's floor height. The radius is 30.
        FinaleArena arena = new FinaleArena(lvl, TEST_SLOT,
                new Vec3(center.x, floor, center.z), 30, floor,
                new Vec3(center.x, floor, center.z),
                List.of(p.position()),
                ps -> { for (ServerPlayer q : ps) q.sendSystemMessage(Component.literal("[ultron_ua] finale won")); },
                () -> p.sendSystemMessage(Component.literal("[ultron_ua] finale wiped")));
        FinaleBoss.start(arena, List.of(p));
        c.getSource().sendSuccess(() -> Component.literal("Final Ultron: begun"), true);
        return 1;
    }

    /** Shift the test finale to phase n: set the health to the phase start,
     *  resize, and set the phase-3 flag and the music. */
    private static int phase(CommandContext<CommandSourceStack> c, int n) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        AscendedUltronEntity boss = FinaleBoss.boss(p.serverLevel(), TEST_SLOT);
        if (boss == null || boss.brain() == null) {
            c.getSource().sendFailure(Component.literal("No test finale here (/ultron_ua finale)"));
            return 0;
        }
        // These are the health fractions where phases 1, 2 and 3 start. The extra 2 health keeps
        // the boss just above the threshold. The argument range of 1..3 keeps n - 1 in bounds.
        float[] starts = { 1.0f, 0.66f, 0.33f };
        boss.setHealthScripted(boss.getMaxHealth() * starts[n - 1] + 2f);
        boss.phase(n);
        boss.sizeNow(new float[]{ 1.0f, 1.6f, 2.3f }[n - 1]);
        // Flag 64 is set only for phase 3 and is cleared for lower phases, so moving back down
        // undoes it.
        boss.flag(64, n >= 3);
        boss.music(n >= 3 ? 3 : 2);
        c.getSource().sendSuccess(() -> Component.literal("Final Ultron: phase " + n), true);
        return 1;
    }

    /** Force a clash between the caller and the Ascended boss, or else the
     *  test finale boss. A negative {@code cause} means blow. */
    private static int clash(CommandContext<CommandSourceStack> c, int cause) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        AscendedUltronEntity boss = AscendedBoss.boss(p.serverLevel());
        // The Ascended boss takes priority. The test finale boss is used only when no Ascended
        // boss exists.
        if (boss == null) boss = FinaleBoss.boss(p.serverLevel(), TEST_SLOT);
        if (boss == null) {
            c.getSource().sendFailure(Component.literal("No Ultron here"));
            return 0;
        }
        // re-armable on demand: clear any live clash and the cooldown first
        AscendedUltronEntity u = boss;
        // Cancelling and zeroing the cooldown first gets past ready(). begin can still refuse
        // through its own validity checks and the shared gates.
        u.clash.cancel(p.serverLevel());
        u.clash.cooldownOff();
        boolean ok = u.clash.begin(p.serverLevel(), p, cause < 0 ? AscClash.CAUSE_BLOW : cause);
        c.getSource().sendSuccess(() -> Component.literal(ok
                ? "Clash begun (" + ClashPins.describe(u).getString() + ")"
                : "Couldn't begin a clash (survival only, not held by a scene)"), true);
        return ok ? 1 : 0;
    }

    private static int stop(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        AscendedBoss.reset(p.serverLevel());
        // Both the Ascended fight and the test finale slot are reset, whichever one is running.
        FinaleBoss.reset(p.serverLevel(), TEST_SLOT, false);
        c.getSource().sendSuccess(() -> Component.literal("Ascended Ultron: stopped"), true);
        return 1;
    }
}
