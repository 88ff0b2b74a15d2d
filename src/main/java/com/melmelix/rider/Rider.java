package com.melmelix.rider;

import com.melmelix.accessory.CoreSlot;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.moves.RiderMovesConfig;
import com.melmelix.rider.moves.RiderUnlocks;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.Worthiness;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Ghost Rider gate + Flame On state.
 *
 * <p>Five tiers at 10%/25%/50%/75%/100% of damnation. Flame On is toggled on and off
 * and runs a swell/recede animation triggered by a server→client payload.
 *
 * <p>Damnation is story XP scaled into {@code [0,1]} -
 * {@code damnation = clamp(xp / 10000, 0, 1)}. While lit, the flame burns for a limited
 * number of ticks (see {@link #flameLimit}) and then goes out on its own.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Rider {
    /** Tier thresholds as fractions of damnation - the 10/25/50/75/100 line. */
    public static final float[] FRACTIONS = { 0.10f, 0.25f, 0.50f, 0.75f, 1.0f };

    public static final int MAX_TIER = FRACTIONS.length;

    /** Tier numbers of the ability stages. */
    public static final int TIER_FLAME = 1;
    public static final int TIER_CHAIN = 2;
    /** Hell-fire body. */
    public static final int TIER_HELLFIRE_BODY = 3;
    /** Burning touch. */
    public static final int TIER_BURNING_TOUCH = 4;
    /** Spirit Vengeance - the top tier. */
    public static final int TIER_VENGEANCE = 5;

    /** Ticks the Flame On swell→recede animation takes. */
    public static final int IGNITE_TICKS = 35;
    /** Fire seconds for a burning touch. */
    public static final int TOUCH_FIRE_SECONDS = 4;

    /** A player's visible flame state - toggled on/off with an animation. */
    public record ClientFlame(boolean on, long since, float from) {}

    /** Client mirror of each known rider's flame state (server only sends on change). */
    public static final Map<UUID, ClientFlame> CLIENT = new ConcurrentHashMap<>();

    private Rider() {}

    /** @param stack an item stack. @return {@code true} if it is the Devil's Contract. */
    public static boolean isContract(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof DevilsContractItem;
    }

    /** @param player the player. @return {@code true} if they wear the contract in the Core slot. */
    public static boolean contractWorn(Player player) {
        return player != null && isContract(CoreSlot.get(player));
    }

    /** The base value the tier thresholds are scaled from. */
    public static int floor(Player player) {
        return Gate.MIN.def;
    }

    /**
     * The threshold for a tier: the floor scaled by the tier's fraction, capped at -1.
     */
    public static int threshold(Player player, int tier) {
        int t = Mth.clamp(tier, 1, MAX_TIER);
        // Math.min(-1, ...) keeps every threshold at -1 or below, so a non-negative floor
        // collapses every tier to -1. Tiers outside 1..MAX_TIER are clamped before indexing
        // FRACTIONS, so tier 0 reads as tier 1 and tier 9 as tier 5.
        return Math.min(-1, Math.round(floor(player) * FRACTIONS[t - 1]));
    }

    /**
     * The Flame On tier a player has reached, from their damnation. Creative players
     * get the top tier.
     *
     * <p>Client side only trusts the tier for the <em>local</em> player; remote players
     * report 0 there.
     */
    public static int tier(Player player) {
        if (player == null) return 0;
        if (player.isCreative()) return MAX_TIER;
        // On the client the story XP of another player is not reliable, so a remote player reports
        // tier 0 rather than a wrong tier.
        if (player.level().isClientSide && !isLocal(player)) return 0;
        float m = damnation(player);
        int tier = 0;
        for (int t = 1; t <= MAX_TIER; t++) {
            // The 1e-4 slack lets float rounding still reach a tier, e.g. 2500 XP gives 0.25f and
            // counts as tier 2 even if the division lands a hair under. FRACTIONS ascend, so the
            // last match wins and no break is needed.
            if (m + 1e-4f >= FRACTIONS[t - 1]) tier = t;
        }
        return tier;
    }

    /**
     * Damnation in {@code [0,1]} - the player's story XP scaled against 10000.
     *
     * <p><b>Creative grants the full state</b>: a creative player always reports 1.
     */
    public static float damnation(Player player) {
        if (player == null) return 0f;
        if (player.isCreative()) return 1f;
        return Mth.clamp(RiderUnlocks.storyXp(player) / 10000.0f, 0f, 1f);
    }

    /** Players whose lit flame the tick handler leaves alone (no burn-down, no auto-extinguish). */
    public static volatile Predicate<ServerPlayer> forced = p -> false;

    /** Tests whether a player is this client's own player (installed on the client). */
    public static Predicate<Player> localPlayer = p -> false;

    private static boolean isLocal(Player player) {
        return localPlayer.test(player);
    }

    /**
     * Live Flame On state. Attachment data on the server; the mirrored flag from
     * {@link #CLIENT} on the client.
     */
    public static boolean isFlameOn(Player player) {
        if (player == null) return false;
        if (player.level().isClientSide) {
            ClientFlame f = CLIENT.get(player.getUUID());
            return f != null && f.on();
        }
        return player.getData(RiderRegistry.FLAME_ON.get());
    }

    /**
     * Render-ready flame amount in [0,1]: eases 0→1 over {@link #IGNITE_TICKS} when
     * lighting, 1→0 backwards when receding.
     */
    public static float flameProgress(Player player, float partialTick) {
        if (player == null) return 0f;
        ClientFlame f = CLIENT.get(player.getUUID());
        if (f == null) return 0f;
        // Progress is elapsed ticks over IGNITE_TICKS added to or taken from the starting amount,
        // e.g. from 0.4 and 7 ticks in while lighting gives 0.4 + 7/35 = 0.6.
        float t = (player.level().getGameTime() - f.since() + partialTick) / (float) IGNITE_TICKS;
        return Mth.clamp(f.on() ? f.from() + t : f.from() - t, 0f, 1f);
    }

    /**
     * Called when the flame-on state actually changes (after {@link #setFlameOn} has
     * set the data). Server-only; a failing listener is logged and skipped.
     */
    private static final List<BiConsumer<ServerPlayer, Boolean>> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addFlameListener(BiConsumer<ServerPlayer, Boolean> listener) {
        LISTENERS.add(listener);
    }

    /**
     * The one toggle path. Server-side. {@code animate=false} is for non-gradual cases
     * (death, resync) → snap, no sounds.
     */
    public static void setFlameOn(ServerPlayer player, boolean on, boolean animate) {
        // Repeated calls with the current state do nothing: no packet, no sound, no listener call
        // and no timer reset.
        if (isFlameOn(player) == on) return; // no change
        player.setData(RiderRegistry.FLAME_ON.get(), on);
        // The burn counter restarts only on lighting, so each new flame gets the full flameLimit.
        if (on) player.setData(RiderRegistry.FLAME_TICKS.get(), 0);
        // The payload goes out before the listeners run, so clients see the change even if a
        // listener fails.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player, new FlameOnPayload(player.getUUID(), on, animate));
        if (animate) {
            ServerLevel level = player.serverLevel();
            double x = player.getX(), y = player.getEyeY(), z = player.getZ();
            if (on) {
                level.playSound(null, x, y, z, SoundEvents.FIRECHARGE_USE,
                        SoundSource.PLAYERS, 0.9f, 0.55f);
                level.playSound(null, x, y, z, SoundEvents.BLAZE_SHOOT,
                        SoundSource.PLAYERS, 0.7f, 0.5f);
                level.playSound(null, x, y, z, SoundEvents.BASALT_BREAK,
                        SoundSource.PLAYERS, 1.0f, 0.6f);
            } else {
                level.playSound(null, x, y, z, SoundEvents.FIRE_EXTINGUISH,
                        SoundSource.PLAYERS, 0.8f, 0.7f);
                level.playSound(null, x, y, z, SoundEvents.LAVA_EXTINGUISH,
                        SoundSource.PLAYERS, 0.5f, 0.6f);
            }
        }
        // LISTENERS is copy-on-write, so a listener added during this loop is not called for this
        // change. One listener throwing does not stop the others.
        for (BiConsumer<ServerPlayer, Boolean> l : LISTENERS) {
            try {
                l.accept(player, on);
            } catch (RuntimeException ex) {
                LogUtils.getLogger().warn("Flame On listener failed", ex);
            }
        }
        // refresh health and the flame timer for the new state
        Worthiness.health(player);
        sendTime(player);
    }

    /**
     * The player's Flame On duration in ticks: base plus a damnation-scaled extension.
     * -1 means unlimited (no player, creative, or a non-positive base).
     */
    public static int flameLimit(Player player) {
        if (player == null || player.isCreative()) return -1;
        int base = RiderMovesConfig.get(RiderMovesConfig.FLAME_BASE_TICKS);
        if (base <= 0) return -1;   // non-positive base = unlimited
        int extra = RiderMovesConfig.get(RiderMovesConfig.FLAME_MASTERY_TICKS);
        // Creative and a non-positive base short-circuit to -1 first, so damnation only scales the
        // extension, e.g. base 600, extra 400 and damnation 0.5 give 800 ticks.
        return base + Math.round(extra * damnation(player));
    }

    private static void sendTime(ServerPlayer player) {
        int limit = isFlameOn(player) ? flameLimit(player) : -1;
        // The remaining time never goes below 0, and -1 for the limit passes through as -1 for the
        // remaining time.
        int left = limit < 0 ? -1 : Math.max(0, limit - player.getData(RiderRegistry.FLAME_TICKS.get()));
        PacketDistributor.sendToPlayer(player, new FlameTimePayload(left, limit));
    }

    // client-side mirror of the local player's remaining flame time
    private static volatile int clientLeft = -1;
    private static volatile int clientTotal = -1;
    private static volatile long clientAt;

    /** Client handler: the server's remaining/total flame ticks for the local player. */
    public static void receiveTime(int left, int total, long now) {
        clientLeft = left;
        clientTotal = total;
        clientAt = now;
    }

    /** Extrapolated remaining ticks (-1 = unlimited / not flaming). */
    public static float flameLeft(Player local, float partial) {
        // A total of 0 or less, or -1 for the remaining time, means no countdown to show.
        if (local == null || clientTotal <= 0 || clientLeft < 0 || !isFlameOn(local)) return -1f;
        // Extrapolates from the last server push, e.g. 100 left stamped at tick 50 reads 90 at
        // tick 60. It is floored at 0 until the next resync.
        return Math.max(0f, clientLeft - (local.level().getGameTime() - clientAt) - partial);
    }

    /** Total ticks the local flame was granted (-1 = unlimited). */
    public static int flameTotal() {
        return clientTotal;
    }

    /** Client handler: apply a received FlameOn. Syncs snap; toggles animate. */
    public static void receive(UUID id, boolean on, boolean animate, long now) {
        ClientFlame old = CLIENT.get(id);
        if (!animate) {
            // snap to the end state: stamped 70 ticks back so the animation
            // window is already fully elapsed
            float from = on ? 1f : 0f;
            // 70 ticks is twice IGNITE_TICKS, so flameProgress already clamps to the end value on
            // the first frame.
            CLIENT.put(id, new ClientFlame(on, now - 70, from));
            return;
        }
        float from;
        if (old == null) {
            from = on ? 0f : 1f; // no previous state: ease from the opposite end
        } else {
            // reverse mid-flight: continue from the current amount, not a snap
            float t = (now - old.since()) / (float) IGNITE_TICKS;
            // Same formula as flameProgress, so a toggle mid-animation starts the reverse ease
            // from the amount shown at that moment.
            from = Mth.clamp(old.on() ? old.from() + t : old.from() - t, 0f, 1f);
        }
        CLIENT.put(id, new ClientFlame(on, now, from));
    }

    /** Every 5 ticks: counts flame ticks while on and extinguishes at the limit. Server. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The handler runs every fifth tick, so the burn counter advances by 5 at a time and the
        // limit can be overshot by up to 4 ticks.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 5 != 0) return;
        // a forced flame is left alone
        if (isFlameOn(player) && forced.test(player)) return;
        // no contract, a locked Flame On, or spectating puts the flame out
        if (isFlameOn(player) && (!contractWorn(player) || RiderBar.locked(player, GemAbility.FLAME_ON)
                || player.isSpectator())) {
            setFlameOn(player, false, true);
            return;
        }
        if (isFlameOn(player)) {
            int burned = player.getData(RiderRegistry.FLAME_TICKS.get());
            int limit = flameLimit(player);
            // limit spent → the flame goes out
            if (limit >= 0) {
                burned += 5;
                player.setData(RiderRegistry.FLAME_TICKS.get(), burned);
                if (burned >= limit) {
                    setFlameOn(player, false, true);
                    return;
                }
            }
            // re-push the remaining time once a second to correct client extrapolation drift
            if (player.tickCount % 20 == 0) sendTime(player);
        }
    }

    /** Death puts Flame On out without animation. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // A canceled death leaves the flame lit.
        if (event.getEntity() instanceof ServerPlayer player && !event.isCanceled()) {
            setFlameOn(player, false, false);
        }
    }

    /** Sync the player's flame state and time on login. Server. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        resend(event.getEntity());
    }

    /** Resync after respawn. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        resend(event.getEntity());
    }

    /** Resync after changing dimension. Server. */
    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        resend(event.getEntity());
    }

    /** A player comes into a viewer's tracking range: send the viewer that player's
     *  flame state without animation. Server. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof Player target && event.getEntity() instanceof ServerPlayer viewer) {
            // Only the new viewer is sent the state, without animation, so a player coming into
            // view does not replay the lighting effect.
            PacketDistributor.sendToPlayer(viewer,
                    new FlameOnPayload(target.getUUID(), isFlameOn(target), false));
        }
    }

    private static void resend(Player player) {
        // These events can also fire for non-server players; only a ServerPlayer is resynced.
        if (player instanceof ServerPlayer sp) {
            sendTime(sp);
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                    sp, new FlameOnPayload(sp.getUUID(), isFlameOn(sp), false));
        }
    }
}
