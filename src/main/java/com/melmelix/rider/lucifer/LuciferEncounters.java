package com.melmelix.rider.lucifer;

import com.melmelix.npc.Dialogue;
import com.melmelix.quantum.realm.QuantumOutskirts;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quest.StoryMode;
import com.melmelix.story.ChapterProgress;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "melmelix")
public final class LuciferEncounters {
    private LuciferEncounters() {
    }

    public static final String CALLED = "mephisto.called";

    // Demoras fijadas (ticks): 5 s hasta el primer rumbo y 10 min entre uno
    // y el siguiente.
    private static final int FIRST = 5 * 20;
    private static final int AGAIN = 10 * 60 * 20;

    /**
     * 120 blocks; within this the heading message is skipped.
     */
    private static final double THERE = Lucifer.FAR * 5.0;

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) MephistoName.migrate(sp);
    }

    /**
     * Una vez por segundo: la primera llamada y, cada cierto tiempo, el
     * rumbo a la caldera.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once a second, on tick 7 of each 20, which spreads this work away from other
        // per-second handlers.
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.tickCount % 20 != 7 || sp.server == null) return;
        // Solo con el modo historia apagado.
        if (StoryMode.off(sp.server) && !sp.isSpectator() && !sp.isCreative() && sp.isAlive()
                && !Lucifer.hasContract(sp) && Lucifer.damnedEnough(sp)) {
            // Solo dentro del reino cuántico; fuera de él se olvidan las
            // demoras.
            if (!QuantumRealm.inRealm(sp)) {
                VISITS.remove(sp.getUUID());
                return;
            }
            // setMark is taken to be true only the first time, so the call is spoken once per
            // player.
            if (ChapterProgress.setMark(sp, CALLED)) {
                Component line = Component.translatable("dialogue.melmelix.lucifer.call");
                Dialogue.line(sp, MephistoName.of(sp), line, readTicks(line));
            }
            long now = sp.serverLevel().getGameTime();
            // First time in the realm the heading is due five seconds later; after that, every ten
            // minutes.
            long due = VISITS.computeIfAbsent(sp.getUUID(), k -> now + FIRST);
            if (now < due) return;
            VISITS.put(sp.getUUID(), now + AGAIN);
            heading(sp);
            return;
        }
        // Sin las condiciones, se olvidan las demoras.
        VISITS.remove(sp.getUUID());
    }

    /**
     * Le dice al jugador el rumbo y la distancia aproximada a la caldera.
     */
    static void heading(ServerPlayer sp) {
        QuantumOutskirts.Site c = QuantumOutskirts.site("caldera");
        if (c == null) return;

        double dx = c.x() + 0.5 - sp.getX(), dz = c.z() + 0.5 - sp.getZ();
        double dist = Math.hypot(dx, dz);
        // Ya cerca: sin mensaje.
        if (dist < THERE) return;

        // Redondeado a cincuenta bloques.
        int shown = (int) (Math.round(dist / 50.0) * 50L);
        sp.displayClientMessage(Component.translatable("message.melmelix.lucifer.heading",
                Component.translatable("message.melmelix.quantum.dir." + compass(dx, dz)), shown)
                .withStyle(ChatFormatting.RED, ChatFormatting.ITALIC), false);
    }

    /** Ocho rumbos de cuarenta y cinco grados, por nombre. */
    static String compass(double dx, double dz) {
        // atan2 in the game's X/Z plane; +Z is south, so 90 degrees maps to "south". Adding 360
        // makes the angle non-negative.
        double a = (Math.toDegrees(Math.atan2(dz, dx)) + 360.0) % 360.0;
        String[] names = {"east", "south_east", "south", "south_west", "west", "north_west", "north", "north_east"};
        // The % 8 folds the rounding of 337.5 to 360 degrees back to "east".
        return names[(int) Math.round(a / 45.0) % 8];
    }

    /** Tiempo de lectura aproximado de una línea, con su colchón. */
    public static int readTicks(Component line) {
        int n = line.getString().length();
        // About 1.2 ticks per character plus one second, at least 50, plus a second of slack; 40
        // characters gives 68 + 20 = 88 ticks.
        return Math.max(50, 20 + (int) Math.ceil(n * 1.2)) + 20;
    }

    // Al cambiar de dimensión se olvidan las demoras.
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        VISITS.remove(event.getEntity().getUUID());
    }

    // Las demoras son de esta sesión.
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        VISITS.remove(event.getEntity().getUUID());
    }

    /**
     * Keyed by player UUID, holding the game time when the next heading is due.
     */
    private static final Map<UUID, Long> VISITS = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("melmelix")
                .then(Commands.literal("lucifer")
                        .requires(s -> s.hasPermission(2))
                        .executes(ctx -> run(ctx.getSource(), List.of(ctx.getSource().getPlayerOrException())))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> run(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"))))));
    }

    private static int run(CommandSourceStack source, Collection<ServerPlayer> targets) {
        int n = 0;
        for (ServerPlayer p : targets) {
            if (Lucifer.appear(p) != null) {
                n++;
                source.sendSuccess(() -> Component.translatable("commands.melmelix.lucifer.appeared", p.getDisplayName()).withStyle(ChatFormatting.DARK_RED), true);
            } else {
                source.sendFailure(Component.translatable("commands.melmelix.lucifer.no_spot", p.getDisplayName()));
            }
        }
        // The command's result counts only the players he actually appeared for.
        return n;
    }
}
