package com.melmelix.ironman.fab;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.flight.Flight;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.suitfx.weapons.Repulsors;
import com.melmelix.ironman.workshop.ArcReactors;
import com.melmelix.registry.ModSounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Powers granted by a worn exosuit: a held hover ({@link GemAbility#EXO_HOVER}) and a repulsor
 * blast ({@link GemAbility#EXO_REPULSOR}).
 *
 * <p>Hover lends the wearer mayfly while the ability is held and gives it back once the hover
 * ends; falls shortly after a hover are softened.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ExoPowers {

    /** Hover hold height. */
    public static final double HOVER_HEIGHT = 2.6;
    /** Hover bob amount. */
    public static final double HOVER_BOB = 0.12;
    /** Climb rate while below {@link #HOVER_HEIGHT}. */
    public static final double HOVER_CLIMB = 0.2;
    /** Sink rate while too high. */
    public static final double HOVER_SINK = -0.16;
    /** Max horizontal drift while hovering. */
    public static final double HOVER_DRIFT = 0.2;
    /** Ticks after a hover ends during which falls are softened. */
    public static final int SOFT_TICKS = 60;

    /** Ticks between repulsor volleys. */
    public static final int BLAST_GAP = 14;
    /** Exo repulsor damage. */
    public static final float BLAST_DAMAGE = 6.0f;
    /**
     * Horizontal push a repulsor hit gives its target.
     */
    public static final double BLAST_KNOCK = 0.7;
    /**
     * Reach of an exo repulsor shot, in blocks.
     */
    public static final double BLAST_RANGE = 24.0;
    /** Arc-reactor blue-white. */
    public static final int BAR_COLOR = 0x6FD3FF;

    // The exosuit's ability bar
    public static final List<GemAbility> BAR = List.of(GemAbility.EXO_HOVER, GemAbility.EXO_REPULSOR);

    /** Hovering players, keyed by id to the server tick of their last hover tick. */
    private static final Map<UUID, Integer> HOVERING = new HashMap<>();

    /**
     * The ids we granted mayfly to - owed back the moment the hover lets go. Flight granted
     * elsewhere never enters this set, so this class never takes away flight it did not give.
     */
    private static final Set<UUID> LENT_FLY = new HashSet<>();

    /** The player to the game tick their hover ended - the grace window for the soft landing. */
    private static final Map<UUID, Long> HOVER_ENDED = new HashMap<>();

    /**
     * Static holder only; never instantiated.
     */
    private ExoPowers() {}

    public static void register() {
        ServerAbilities.register(GemAbility.EXO_HOVER, new AbilityHandler() {
            @Override
            public void hold(ServerPlayer player, boolean firing) {
                ExoPowers.hover(player);
            }

            @Override
            public void release(ServerPlayer player) {
                ExoPowers.stop(player);
            }

            @Override
            public int state(ServerPlayer player) {
                return HOVERING.containsKey(player.getUUID()) ? 1 : 0;
            }
        });
        ServerAbilities.register(GemAbility.EXO_REPULSOR, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                // The suit check runs first, so no blast is attempted unless the worn suit allows
                // one.
                return ExoWorn.canBlast(player) && Repulsors.exoBlast(player);
            }
        });
    }

    /** True while the player is hovering. */
    public static boolean hovering(Player player) {
        return player != null && HOVERING.containsKey(player.getUUID());
    }

    /** Hold one hover tick. Called every tick the ability is held. */
    private static void hover(ServerPlayer player) {
        // The exosuit must allow hovering, and the wearer must not already be flying by other
        // means - vanilla flying only counts against us when we did not lend it.
        if (!ExoWorn.canHover(player) || Flight.isFlying(player) || Flight.grounded(player)
                || (player.getAbilities().flying && !LENT_FLY.contains(player.getUUID()))
                || player.isPassenger() || player.isSpectator() || player.isFallFlying()
                || ExoSuitUp.active(player)) {
            stop(player);
            return;
        }
        ServerLevel level = player.serverLevel();
        // Checked before the put below, so the lift-off sound, particles and sync happen only on
        // the first tick of a hover.
        boolean rising = !HOVERING.containsKey(player.getUUID());
        // Stamping the server tick on every held tick is what the watchdog in onPlayerTick
        // measures against; a gap of more than 5 ticks ends the hover.
        HOVERING.put(player.getUUID(), player.server.getTickCount());
        // Lend mayfly only where the wearer has none of their own, and remember that we did so it
        // is owed back.
        if (!player.getAbilities().mayfly && !player.isCreative()) {
            player.getAbilities().mayfly = true;
            player.onUpdateAbilities();
            LENT_FLY.add(player.getUUID());
        }
        // Cleared every tick so the height gained while hovering never adds up to a damaging fall.
        player.resetFallDistance();

        if (rising) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.SUIT_FLIGHT_ENABLE.get(), SoundSource.PLAYERS, 0.6f, 1.25f);
            level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 0.05, player.getZ(),
                    6, 0.2, 0.02, 0.2, 0.02);
            // Tells the client the hover state changed; state() reports 1 from this tick on.
            ExoWorn.sync(player);
        } else if (player.tickCount % 12 == 0) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.SUIT_THRUSTER_WHINE.get(), SoundSource.PLAYERS, 0.28f,
                    1.3f + player.getRandom().nextFloat() * 0.08f);
        }

        // Drain the reactor once a second while hovering.
        if (player.tickCount % 20 == 0) ArcReactors.drain(player);
    }

    /** Release the hover and open the soft-landing grace. Safe to call when not hovering. */
    static void stop(ServerPlayer player) {
        // Not hovering means nothing to undo, so repeated calls and calls from the checks in
        // hover() make no second sound or sync.
        if (HOVERING.remove(player.getUUID()) == null) return;
        // Game time, not the server tick count, because onFall compares against level game time.
        HOVER_ENDED.put(player.getUUID(), player.level().getGameTime());
        returnFly(player);
        player.resetFallDistance();
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.SUIT_FLIGHT_DISABLE.get(), SoundSource.PLAYERS, 0.5f, 1.25f);
        ExoWorn.sync(player);
    }

    /**
     * Give lent flight back. Idempotent - it only ever reverts flight this class turned on.
     */
    private static void returnFly(ServerPlayer player) {
        // The set removal comes first, so the ledger entry is dropped even when one of the later
        // checks keeps the player's flight.
        if (!LENT_FLY.remove(player.getUUID())
                || player.isCreative() || player.isSpectator() || Flight.isFlying(player)) return;
        player.getAbilities().mayfly = false;
        player.getAbilities().flying = false;
        player.onUpdateAbilities();
    }

    /** Watchdog + lent-flight return: ends a hover whose button was released or whose suit can no longer hover. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        Integer last = HOVERING.get(id);
        if (last != null
                && (player.server.getTickCount() - last > 5 || !ExoWorn.canHover(player))) {
            stop(player);
        }
        // Return lent flight once not hovering; while hovering, keep vanilla flying off.
        if (LENT_FLY.contains(id)) {
            if (!HOVERING.containsKey(id)) {
                returnFly(player);
            } else if (player.getAbilities().flying) {
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
        }
    }

    /** No fall damage while hovering; falls shortly after a hover are softened. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (HOVERING.containsKey(player.getUUID())) {
            // Zero, not cancel: the fall still happens, it just deals nothing.
            event.setDistance(0);
            return;
        }
        Long ended = HOVER_ENDED.get(player.getUUID());
        // Inclusive window: a hover ending at game time 1000 softens falls up to time 1060.
        if (ended != null && player.level().getGameTime() - ended <= SOFT_TICKS) {
            // Take four blocks off the fall.
            event.setDistance(Math.max(0, event.getDistance() - 4.0f));
        }
    }

    /**
     * Ledger maps are cleared on logout so stale ids never carry lent flight into the next login.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Give lent flight back before the ledger entry is dropped.
        UUID id = event.getEntity().getUUID();
        // stop() returns lent mayfly while the ledger still holds the id; removing first would
        // leave the player with flight they keep.
        if (event.getEntity() instanceof ServerPlayer player) stop(player);
        HOVERING.remove(id);
        LENT_FLY.remove(id);
        HOVER_ENDED.remove(id);
    }
}
