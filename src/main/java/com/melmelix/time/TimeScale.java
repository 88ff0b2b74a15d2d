package com.melmelix.time;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * How fast time runs for one player's own powers. Players are never slowed
 * by the world flow themselves (see {@link TimeEffects}), so timed powers ask
 * here: stopped while the player is snared or caught in a freeze, the world
 * rate while it is slowed or sped, and full speed for the time power's own
 * users and for creative and spectator players. The client mirrors this for
 * cooldowns.
 */
@EventBusSubscriber(modid = "melmelix")
public final class TimeScale {

    private TimeScale() {}

    /** Each player's time-scaled clock: ticks they were owed at their rate. */
    private static final Map<UUID, Integer> CLOCK = new ConcurrentHashMap<>();

    /** The player's time rate: 0 stopped, 1 normal. */
    public static float of(Player p) {
        // The client keeps its own estimate; here only the server's level flow counts.
        if (!(p.level() instanceof ServerLevel level) || p.isCreative() || p.isSpectator()) return 1f;
        if (TimeSnare.isSnared(p)) return 0f;
        TimeEffects.Flow flow = TimeEffects.flowIn(level);
        // The power's own users run at full speed in their slowed or stopped world.
        if (flow == TimeEffects.Flow.NORMAL || flow.users().contains(p.getUUID())) return 1f;
        if (flow.frozen()) return 0f;
        return flow.rate();
    }

    /** Whether the player's time is stopped, so they can act on nothing. */
    public static boolean frozen(Player p) {
        return of(p) <= 0f;
    }

    /** Whether this game tick counts for the player's timed powers. */
    public static boolean ticks(Player p) {
        return TimeEffects.ticksAt(of(p), p.level().getGameTime(), p.getId());
    }

    /** The player's time-scaled clock, for cadences that stretch with slowed time. */
    public static int clock(Player p) {
        return CLOCK.getOrDefault(p.getUUID(), 0);
    }

    /** True on the ticks that count and fall on every {@code n}th tick of the player's clock. */
    public static boolean every(Player p, int n) {
        return ticks(p) && Math.floorMod(clock(p), n) == 0;
    }

    /** Tell a frozen player their power did not answer. */
    public static void refuse(Player p) {
        p.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.6f, 0.5f);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        int owed = TimeEffects.ticksFor(of(p), p.serverLevel().getGameTime(), p.getId());
        if (owed > 0) CLOCK.merge(p.getUUID(), owed, Integer::sum);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        CLOCK.remove(event.getEntity().getUUID());
    }
}
